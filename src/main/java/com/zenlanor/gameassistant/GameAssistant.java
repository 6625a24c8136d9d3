/*
 * Holds the SDK's process-wide state in one lazily created instance. init stores the keys and
 * creates the HTTP client, then registerSDK fetches the customer-service config. That config
 * decides whether the push service starts and whether a receiver listens for its broadcasts. Calls
 * must come in that order: registerSDK refuses to run before a successful init, and open does
 * nothing until a config has arrived. The unread count is kept here: the server's count seeds it,
 * each new-message broadcast adds one, and open resets it. unRegisterSDK stops the service, drops
 * the receiver and clears the config.
 */
package com.zenlanor.gameassistant;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.zenlanor.gameassistant.bean.SdkConfigInfo;
import com.zenlanor.gameassistant.callback.InitCallback;
import com.zenlanor.gameassistant.callback.RegisterSDKCallback;
import com.zenlanor.gameassistant.common.CommonUtils;
import com.zenlanor.gameassistant.model.ConfigModel;
import com.zenlanor.gameassistant.model.ConfigResponseCallback;
import com.zenlanor.gameassistant.model.ResultListener;
import com.zenlanor.gameassistant.net.HttpClientHolder;
import com.zenlanor.gameassistant.service.MessagePushService;
import com.zenlanor.gameassistant.ui.acitvity.WebviewActivity;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 游戏助手SDK入口
 */
public class GameAssistant {

    // MessagePushService 发出的广播
    public static final String ACTION_NEW_MSG = "com.zenlanor.gameassistant.receiver.newMsg";
    public static final String ACTION_REMOVE_ICON = "com.zenlanor.gameassistant.receiver.removeIcon";

    private static GameAssistant instance;

    /**
     * Created on the first call and kept for the life of the process. Every field below belongs to
     * this one instance.
     */
    public static GameAssistant getInstance() {
        if (instance == null)
            instance = new GameAssistant();
        return instance;
    }

    public Application application;
    public String appKey;
    public String serviceKey;
    public String serviceSecret;
    public String tenantId;
    public boolean isInternational;
    /**
     * Set true only by a successful init. A later init with an empty key sets it back to false, so
     * that failure also blocks registerSDK.
     */
    public boolean isInit;

    public Activity activity;
    public String roleId;
    /**
     * Non-null only between a successful register and unRegisterSDK. open and onResume both check
     * it first.
     */
    public SdkConfigInfo configInfo;
    public int unreadMsgCount;
    public BroadcastReceiver messageReceiver;

    /**
     * 初始化SDK：保存应用的key，创建网络请求客户端
     */
    public static void init(Application application, String appKey, String serviceKey, String serviceSecret, String tenantId, boolean isInternational, InitCallback callback) {
        GameAssistant assistant = getInstance();
        // tenantId may be empty; only the three keys are checked. On failure the method returns
        // before any key field is written, so keys from an earlier init remain but isInit is
        // false.
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(serviceKey) || TextUtils.isEmpty(serviceSecret)) {
            assistant.isInit = false;
            callback.initError("appKey, serviceKey and serviceSecret must not be empty");
            return;
        }
        assistant.application = application;
        assistant.appKey = appKey;
        assistant.serviceKey = serviceKey;
        assistant.serviceSecret = serviceSecret;
        assistant.tenantId = tenantId;
        assistant.isInternational = isInternational;
        // Every successful init replaces the shared client.
        HttpClientHolder.client = new OkHttpClient();
        assistant.isInit = true;
        callback.initSuccess();
    }

    /**
     * 服务注册：向配置服务器请求客服配置
     */
    public void registerSDK(Activity activity, String roleId, RegisterSDKCallback callback) {
        if (!isInit) {
            callback.registerError("GameAssistant is not initialized");
            return;
        }
        this.activity = activity;
        this.roleId = roleId;
        // One time string goes into both the hashed text and the query, so both carry the
        // identical value.
        String time = String.valueOf(System.currentTimeMillis());
        // Signed like the push URL: sorted key=value pairs, then serviceSecret.
        String sign = CommonUtils.md5(String.format("appkey=%s&roleId=%s&serviceKey=%s&tenantId=%s&time=%s&serviceSecret=%s",
                appKey, roleId, serviceKey, tenantId, time, serviceSecret));
        // The query carries the same values as the hashed text, in the same order. The secret
        // appears only inside the hash and is never added to the URL. The international flag
        // chooses which config URL is used.
        HttpUrl url = HttpUrl.get(isInternational ? CommonUtils.configInternationalUrl : CommonUtils.configUrl).newBuilder()
                .addQueryParameter("appkey", appKey)
                .addQueryParameter("roleId", roleId)
                .addQueryParameter("serviceKey", serviceKey)
                .addQueryParameter("tenantId", tenantId)
                .addQueryParameter("time", time)
                .addQueryParameter("sign", sign)
                .build();
        // The call runs asynchronously, so registerSDK returns at once. ResultListenerImpl later
        // receives either the parsed config or the error.
        HttpClientHolder.client.newCall(new Request.Builder().url(url).build())
                .enqueue(new ConfigResponseCallback(new ConfigModel(), new ResultListenerImpl(callback)));
    }

    /**
     * 打开客服页面，未读消息清零
     */
    public void open() {
        // Before a successful register there is nothing to show, so the call is silently ignored.
        if (configInfo == null) {
            return;
        }
        WebviewActivity.start(activity, appKey, tenantId, roleId, serviceKey, serviceSecret, configInfo);
        // Reset after the page starts, so the next new-message broadcast reports 1.
        unreadMsgCount = 0;
    }

    /**
     * 注销：停止消息推送，不再监听消息
     */
    public void unRegisterSDK() {
        // application is set only by a successful init, so unregistering before one does nothing.
        if (application == null) {
            return;
        }
        MessagePushService.stopService(application);
        unregisterMessageReceiver();
        // Clearing the config turns open and onResume into no-ops until the next register.
        configInfo = null;
    }

    /**
     * 推送连接已断开时重新启动推送服务
     */
    public void onResume() {
        // Restarts only when the config offered customer service and CommonUtils reports the push
        // connection as not initialized. A connected service is left alone.
        if (configInfo != null && configInfo.isHasCs() && !CommonUtils.isInitialized) {
            MessagePushService.startService(application, appKey, roleId, tenantId, serviceKey, serviceSecret);
        }
    }

    public void onDestroy() {
        unRegisterSDK();
    }

    private void registerMessageReceiver(final RegisterSDKCallback callback) {
        // Dropping any earlier receiver first stops a second register from counting every
        // broadcast twice.
        unregisterMessageReceiver();
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ACTION_NEW_MSG.equals(intent.getAction())) {
                    unreadMsgCount++;
                    callback.onNewMessage(unreadMsgCount);
                } else {
                    // The filter admits only two actions, so anything other than ACTION_NEW_MSG is
                    // ACTION_REMOVE_ICON.
                    callback.onRemoveServiceIconMessage();
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_NEW_MSG);
        filter.addAction(ACTION_REMOVE_ICON);
        // From API 33 a receiver registered at runtime must state whether it is exported.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts sent within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            application.registerReceiver(messageReceiver, filter);
        }
    }

    private void unregisterMessageReceiver() {
        if (messageReceiver != null) {
            // Setting the field to null makes a repeated call a no-op. Unregistering the same
            // receiver twice would throw.
            application.unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
    }

    /**
     * 配置请求的结果
     */
    public class ResultListenerImpl implements ResultListener {

        public final RegisterSDKCallback callback;

        public ResultListenerImpl(RegisterSDKCallback callback) {
            this.callback = callback;
        }

        /**
         * The server's unread count replaces the local one before the caller hears of it, so a
         * count of 2 from the server reaches registerSuccess as 2. Without customer service the
         * config is still stored, but no push service or receiver starts.
         */
        public void onRegisterSuccess(SdkConfigInfo sdkConfigInfo) {
            configInfo = sdkConfigInfo;
            unreadMsgCount = sdkConfigInfo.getUnreadMsgCount();
            if (sdkConfigInfo.isHasCs()) {
                MessagePushService.startService(application, appKey, roleId, tenantId, serviceKey, serviceSecret);
                registerMessageReceiver(callback);
            }
            callback.registerSuccess(sdkConfigInfo.isHasCs(), unreadMsgCount);
        }

        public void onRegisterError(Exception e) {
            // Only the exception's message is passed on, and that message may be null.
            callback.registerError(e.getMessage());
        }
    }
}
