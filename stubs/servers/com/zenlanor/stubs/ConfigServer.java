package com.zenlanor.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the customer-service config server (not available here): the JDK's HTTP server on
 * 127.0.0.1, on a free port. It knows one app and each role's unread count; a signed request from
 * that app gets code 1 and the role's config (hasCs when the role has customer service), any
 * other gets code 0 and the reason.
 */
public class ConfigServer {
    public final KnownApp app;
    /** Roles with customer service, and their unread message count. */
    public final Map<String, Integer> unreadCounts = new ConcurrentHashMap<>();
    /** The page and its layout (gameLayout, showName, picPath, visitUrl) sent to every role. */
    public String baseUrl;
    public final Map<String, String> gameLayout = new ConcurrentHashMap<>();

    private HttpServer server;

    public ConfigServer(KnownApp app) {
        this.app = app;
    }

    /** Starts the server; returns its address. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/config";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String param : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] pair = param.split("=", 2);
            query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        byte[] body = new Gson().toJson(answer(query)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> answer(Map<String, String> query) {
        Map<String, Object> answer = new LinkedHashMap<>();
        String refusal = app.refusal(query);
        if (refusal != null) {
            answer.put("code", 0);
            answer.put("message", refusal);
            return answer;
        }
        Integer unread = unreadCounts.get(query.get("roleId"));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("hasCs", unread != null);
        data.put("unreadMsgCount", unread == null ? 0 : unread);
        data.put("baseUrl", baseUrl);
        data.put("gameLayout", gameLayout);
        answer.put("code", 1);
        answer.put("message", "ok");
        answer.put("data", data);
        return answer;
    }
}
