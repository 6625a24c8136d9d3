package com.zenlanor.stubs;

import com.corundumstudio.socketio.AckCallback;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.HandshakeData;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the socket.io push server (not available here): netty-socketio on 127.0.0.1, on a
 * free port. It keeps a connection only when its URL is signed by the known app, pushes "chat"
 * and "remove" events (IMMessageData JSON) to a connected role asking for an ack, and records
 * the msgIds acked.
 */
public class PushServer {
    public final KnownApp app;
    /** Connected roles (the URL's user). */
    public final Map<String, SocketIOClient> roles = new ConcurrentHashMap<>();
    public final List<String> ackedMsgIds = new CopyOnWriteArrayList<>();

    private final AtomicLong seq = new AtomicLong();
    private SocketIOServer server;

    public PushServer(KnownApp app) {
        this.app = app;
    }

    /** Starts the server; returns its address. */
    public String start() throws IOException {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Configuration configuration = new Configuration();
        configuration.setHostname("127.0.0.1");
        configuration.setPort(port);
        server = new SocketIOServer(configuration);
        server.addConnectListener(client -> {
            HandshakeData handshake = client.getHandshakeData();
            Map<String, String> query = new HashMap<>();
            // the client adds its own EIO and transport parameters: only the app's are signed
            for (String name : new String[]{"appkey", "serviceKey", "tenantId", "time", "user", "sign"}) {
                query.put(name, handshake.getSingleUrlParam(name));
            }
            if (app.refusal(query) != null) {
                client.disconnect();
            } else {
                roles.put(query.get("user"), client);
            }
        });
        server.addDisconnectListener(client -> roles.values().remove(client));
        server.start();
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        server.stop();
    }

    /** Pushes an event ("chat" or "remove") with one text message to a connected role; returns its msgId. */
    public String push(String role, String event, String applicationType, String text) {
        String msgId = UUID.randomUUID().toString();
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("applicationType", applicationType);
        header.put("seq", seq.incrementAndGet());
        header.put("msgId", msgId);
        header.put("fromId", "customer-service");
        header.put("toId", role);
        header.put("tenantId", Long.parseLong(app.tenantId));
        header.put("appkey", app.appKey);
        Map<String, Object> property = new LinkedHashMap<>();
        property.put("qos", 1);
        property.put("createdTime", System.currentTimeMillis());
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("type", "text");
        content.put("content", text);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("content", Collections.singletonList(content));
        body.put("size", 1);
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("imMsgHeader", header);
        message.put("imMsgProperty", property);
        message.put("imMsgBody", body);
        roles.get(role).sendEvent(event, new AckCallback<String>(String.class, 5) {
            @Override
            public void onSuccess(String ackedMsgId) {
                ackedMsgIds.add(ackedMsgId);
            }
        }, message);
        return msgId;
    }
}
