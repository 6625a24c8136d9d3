package com.zenlanor.stubs;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the server stand-ins (the config and push servers can't be had here): the one app
 * both know, and the request check they share. A request is signed with the md5 of its
 * parameters sorted by name as key=value joined by '&', then '&serviceSecret=' and the secret.
 */
public class KnownApp {
    public final String appKey;
    public final String serviceKey;
    public final String serviceSecret;
    public final String tenantId;

    public KnownApp(String appKey, String serviceKey, String serviceSecret, String tenantId) {
        this.appKey = appKey;
        this.serviceKey = serviceKey;
        this.serviceSecret = serviceSecret;
        this.tenantId = tenantId;
    }

    /** Why the request is refused, or null when it comes from this app and is signed. */
    public String refusal(Map<String, String> query) {
        if (!appKey.equals(query.get("appkey")) || !serviceKey.equals(query.get("serviceKey"))
                || !tenantId.equals(query.get("tenantId"))) {
            return "unknown app";
        }
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> param : new TreeMap<>(query).entrySet()) {
            if (!param.getKey().equals("sign")) {
                signed.append(param.getKey()).append('=').append(param.getValue()).append('&');
            }
        }
        signed.append("serviceSecret=").append(serviceSecret);
        return md5(signed.toString()).equals(query.get("sign")) ? null : "sign error";
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
