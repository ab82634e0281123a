// Stand-in for the union server that verifies logins, which can't be had: it serves the config's
// "serverUrl" in-process and checks the posted username and token against the 277 stand-in's session.
package com.elbeto.sdk.union.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sy277.sdk.model.SY277Model;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in: answers {"code", "msg", "data": {"uid", "username", "token"}} to a token verification.
 */
public final class UnionServer {

    private static final Map<String, String> UIDS = new HashMap<>();
    private static HttpServer sServer;

    private UnionServer() {
    }

    public static synchronized void start(String serverUrl) throws IOException {
        URL url = new URL(serverUrl);
        sServer = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        sServer.createContext(url.getPath(), UnionServer::verify);
        sServer.start();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    private static void verify(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
            }
        }
        JSONObject answer = new JSONObject();
        try {
            SY277Model session = SY277Model.getInstance();
            String username = form.get("username");
            if (session.isLogin() && session.getUsername().equals(username)
                    && session.getToken().equals(form.get("token"))) {
                JSONObject data = new JSONObject();
                data.put("uid", uidOf(username));
                data.put("username", username);
                data.put("token", UUID.randomUUID().toString());
                answer.put("code", 0).put("msg", "ok").put("data", data);
            } else {
                answer.put("code", 1).put("msg", "token verify failed");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static synchronized String uidOf(String username) {
        String uid = UIDS.get(username);
        if (uid == null) {
            uid = String.valueOf(10000 + UIDS.size() + 1);
            UIDS.put(username, uid);
        }
        return uid;
    }
}
