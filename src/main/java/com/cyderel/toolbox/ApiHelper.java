/*
 * Holds the server and model base URLs, read from system properties with fixed defaults, and a
 * blocking HTTP helper that the shown classes send their requests through. The helper returns the
 * response body as text, or null on any failure.
 */
package com.cyderel.toolbox;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 服务器地址与请求
 * 服务器地址读系统属性 toolbox.server（默认 http://203.0.113.10），各处的服务器地址都指向这里
 */
public class ApiHelper {

    public static String server() {
        return System.getProperty("toolbox.server", "http://203.0.113.10");
    }

    /** 模型下载服务器，读系统属性 toolbox.models（默认 http://203.0.113.10:8888） */
    public static String models() {
        return System.getProperty("toolbox.models", "http://203.0.113.10:8888");
    }

    /** GET 服务器/api + path，阻塞，返回响应内容，失败返回 null */
    public static String get(Context context, String path) {
        return get(context, path, null);
    }

    /** query 已编码，接在 ? 之后 */
    public static String get(Context context, String path, String query) {
        // For example, get(ctx, "/user", "a=1") requests server() + "/api/user?a=1"; a null or
        // empty query adds no '?'.
        return request("GET", "/api" + path + (query == null || query.isEmpty() ? "" : "?" + query), null, null);
    }

    /** 阻塞请求 服务器 + path，body 为 JSON（可为 null），token 非空时带 Bearer；失败返回 null */
    static String request(String method, String path, String body, String token) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(server() + path).openConnection();
            conn.setRequestMethod(method);
            // The connect and read steps each time out after 10 seconds, so a stalled server
            // yields null instead of hanging.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes("UTF-8"));
                }
            }
            // getInputStream throws for HTTP error statuses of 400 and above, so those also return
            // null rather than the error body.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                // The bytes are collected first and decoded once as UTF-8, so a multibyte
                // character split across 4096-byte reads still decodes correctly.
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on both the success path and the failure path.
            if (conn != null) conn.disconnect();
        }
    }
}
