/*
 * Keeps a Socket.IO websocket open to the push server while the service runs, and turns incoming
 * "chat" and "remove" events into app-wide broadcasts. startService packs the credentials into an
 * intent. onStartCommand copies them into the static fields, drops any earlier socket, builds a
 * signed URL and connects with the listeners attached. The connect and disconnect listeners and
 * onDestroy keep CommonUtils.isInitialized matching the connection state. stopService ends the
 * service through onDestroy, which disconnects the socket.
 */
package com.zenlanor.gameassistant.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.zenlanor.gameassistant.bean.IMMessageData;
import com.zenlanor.gameassistant.common.CommonUtils;
import com.google.gson.Gson;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

/**
 * 消息推送Service
 */

public class MessagePushService extends Service {

    public static final String TAG = MessagePushService.class.getSimpleName();

    /**
     * The current connection; every start command replaces it, and the old one is disconnected
     * first.
     */
    public Socket socket;

    /**
     * Static so the latest credentials can be read elsewhere in the process; each start command
     * overwrites all five, storing null for any missing extra.
     */
    public static String appKey;
    public static String roleId;
    public static String tenantId;
    public static String serviceKey;
    public static String serviceSecret;

    /**
     * 启动Service
     *
     * @param context       context
     * @param appKey        appKey
     * @param roleId        roleId
     * @param tenantId      tenantId
     * @param serviceKey    serviceKey
     * @param serviceSecret serviceSecret
     */
    public static void startService(Context context, String appKey, String roleId, String tenantId, String serviceKey, String serviceSecret) {
        // These extra keys must match the ones read back in onStartCommand; calling this while the
        // service runs reaches onStartCommand again and reconnects with the new values.
        Intent intent = new Intent(context, MessagePushService.class);
        intent.putExtra("APPKEY", appKey);
        intent.putExtra("TENANTID", tenantId);
        intent.putExtra("ROLEID", roleId);
        intent.putExtra("SERVICEKEY", serviceKey);
        intent.putExtra("SERVICESECRET", serviceSecret);
        context.startService(intent);
    }

    public static void stopService(Context context) {
        Intent intent = new Intent(context, MessagePushService.class);
        context.stopService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        //断开链接
        socket.disconnect();
        // Cleared here as well as in disconnectListener, so the flag is false as soon as the
        // service is destroyed.
        CommonUtils.isInitialized = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        appKey = intent.getStringExtra("APPKEY");
        tenantId = intent.getStringExtra("TENANTID");
        roleId = intent.getStringExtra("ROLEID");
        serviceKey = intent.getStringExtra("SERVICEKEY");
        serviceSecret = intent.getStringExtra("SERVICESECRET");

        // Without this the earlier socket would stay connected and keep firing its listeners
        // alongside the new one.
        if (socket != null) {
            //断开之前的链接
            socket.disconnect();
        }
        try {
            IO.Options opts = new IO.Options();
            // reconnection lets the client retry after drops on its own; forceNew gives this
            // socket its own manager instead of reusing the one behind a disconnected socket; a
            // websocket-only transport skips the HTTP long-polling start.
            opts.reconnection = true;
            opts.forceNew = true;
            opts.secure = false;
            opts.transports = new String[]{"websocket"};

            // One timestamp feeds both the signature and the query, so the two always agree.
            long currentTimeMillis = System.currentTimeMillis();

            // The signed string holds the raw, unencoded values in this fixed order with
            // serviceSecret last, and is then MD5-hashed; the secret enters only the hash, never
            // the URL.
            String sign = CommonUtils.md5(String.format("appkey=%s&serviceKey=%s&tenantId=%s&time=%s&user=%s&serviceSecret=%s",
                    appKey, serviceKey, tenantId, currentTimeMillis, roleId, serviceSecret));
            StringBuilder sb = new StringBuilder();
            sb.append(CommonUtils.isDebug ? CommonUtils.pushTestUrl : CommonUtils.pushUrl);
            // The query carries Uri.encode'd values while the signature used raw ones; for example
            // a role id "a b" is signed as "a b" but sent as "a%20b".
            sb.append(String.format("?appkey=%s&serviceKey=%s&tenantId=%s&time=%s&user=%s&sign=%s",
                    Uri.encode(appKey), Uri.encode(serviceKey), Uri.encode(tenantId), currentTimeMillis, Uri.encode(roleId), sign));
            socket = IO.socket(sb.toString(), opts);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        //监听
        socket.on(Socket.EVENT_CONNECT, connectListener);
        // All listeners are attached before connect(), so the connect event cannot fire before
        // connectListener is registered.
        socket.on(Socket.EVENT_DISCONNECT, disconnectListener);
        socket.on(Socket.EVENT_CONNECT_ERROR, connectErrorListener);
        socket.on(Socket.EVENT_CONNECT_TIMEOUT, connectTimeoutListener);
        socket.on(Socket.EVENT_RECONNECT, reconnectListener);
        socket.on(Socket.EVENT_PING, pingListener);
        socket.on(Socket.EVENT_PONG, pongListener);
        socket.on("chat", chatListener);
        socket.on("remove", removeIconListener);

        socket.connect();

        // START_REDELIVER_INTENT makes the system restart a killed service with this same intent,
        // so the credentials are read again and the socket is rebuilt.
        return START_REDELIVER_INTENT;
    }


    /**
     * Handles "chat" events, where args[0] is the message JSON; only messages whose header
     * applicationType is "IM_CHAT" cause the newMsg broadcast and an acknowledgement, and any
     * other type is dropped without an ack.
     */
    public Emitter.Listener chatListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (!TextUtils.isEmpty(args[0].toString())) {
                IMMessageData messageData = new Gson().fromJson(args[0].toString(), IMMessageData.class);
                if (messageData.getImMsgHeader().getApplicationType().equals("IM_CHAT")) {
                    //发送新消息广播
                    Intent intent = new Intent("com.zenlanor.gameassistant.receiver.newMsg");
                    sendBroadcast(intent);
                    //回传信息
                    try {
                        // Socket.IO passes the ack callback as the last argument when the server
                        // asked for one; if it did not, the cast fails, the catch swallows the
                        // error and only the broadcast has happened.
                        Ack ack = (Ack) args[args.length - 1];
                        ack.call(messageData.getImMsgHeader().getMsgId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Handles "remove" events by broadcasting removeIcon for any non-empty payload, with no
     * applicationType check, then acking with the message id; the parsed message is used only for
     * that id.
     */
    public Emitter.Listener removeIconListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (!TextUtils.isEmpty(args[0].toString())) {
                IMMessageData messageData = new Gson().fromJson(args[0].toString(), IMMessageData.class);
                //发送移除客服图标广播
                Intent intent = new Intent("com.zenlanor.gameassistant.receiver.removeIcon");
                sendBroadcast(intent);
                //回传信息
                try {
                    Ack ack = (Ack) args[args.length - 1];
                    ack.call(messageData.getImMsgHeader().getMsgId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };


    //连接
    public Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Set true on every successful connection, including automatic reconnects.
            CommonUtils.isInitialized = true;
        }
    };

    //连接中断
    public Emitter.Listener disconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            CommonUtils.isInitialized = false;
        }
    };

    //连接错误
    public Emitter.Listener connectErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Only Throwable arguments are logged; any other error payload is ignored.
            for (Object object : args) {
                if (object instanceof Throwable) {
                    ((Throwable) object).printStackTrace();
                }
            }
        }
    };

    //连接超时
    public Emitter.Listener connectTimeoutListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
        }
    };

    //重新连接
    public Emitter.Listener reconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
        }
    };

    //ping
    public Emitter.Listener pingListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
        }
    };

    //心跳包
    public Emitter.Listener pongListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
        }
    };

}
