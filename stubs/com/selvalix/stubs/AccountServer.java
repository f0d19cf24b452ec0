/*
 * Stand-in for the account/pay server (a sign-in and billing service that can't be had here): a
 * small HTTP server on 127.0.0.1 that serves what AccountApi calls, at the port of the
 * selvalix.api.base_url system property that ApiConfig.BASE_URL reads (the build sets it).
 * The phone's part, scanning a log-in QR, is the scan call; an order stays unpaid (code 0) until a
 * test's own call of markPaid or markFailed, and setDown makes it answer as a server out of service.
 */
package com.selvalix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a single shared instance, created on the first call of start, and every read or change of
 * its maps and last-issued ids happens under that instance's lock, so a test's calls such as scan,
 * expire or markPaid and the HTTP handler thread see one state. A log-in QR answers code 99 until
 * scanned, then hands out a token once and is removed; an unknown token makes answer give null,
 * which the handler sends as a 401.
 */
public final class AccountServer {

    private static final String URL_PROPERTY = "selvalix.api.base_url";

    private static AccountServer instance;

    private final HttpServer server;
    /** uid -> username once scanned, "" before */
    private final Map<String, String> qrLogins = new HashMap<>();
    /** token -> username */
    private final Map<String, String> tokens = new HashMap<>();
    /** order_no -> code that /pay/query answers */
    private final Map<String, Integer> orders = new HashMap<>();
    private String lastUid;
    private String lastOrderNo;
    private boolean down;

    public static synchronized AccountServer start() throws IOException {
        if (instance == null) {
            instance = new AccountServer(URI.create(System.getProperty(URL_PROPERTY)).getPort());
        }
        return instance;
    }

    private AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (isDown()) {
                    exchange.sendResponseHeaders(503, -1);
                    exchange.close();
                    return;
                }
                int status = 200;
                JSONObject body;
                try {
                    synchronized (AccountServer.this) {
                        body = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI()),
                                token(exchange.getRequestHeaders().getFirst("Authorization")));
                    }
                    if (body == null) {
                        status = 401;
                        body = new JSONObject().put("code", 401).put("error", "token is invalid");
                    }
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        server.start();
    }

    /** The phone's part: the user scans the QR of uid and confirms the log-in. */
    public synchronized void scan(String uid, String username) {
        if (qrLogins.containsKey(uid)) {
            qrLogins.put(uid, username);
        }
    }

    /** The QR of uid runs out: queries of it answer code 1 from now on. */
    public synchronized void expire(String uid) {
        qrLogins.remove(uid);
    }

    public synchronized void markPaid(String orderNo) {
        orders.put(orderNo, 200);
    }

    public synchronized void markFailed(String orderNo) {
        orders.put(orderNo, 1);
    }

    /** While down, every request gets a 503. */
    public synchronized void setDown(boolean down) {
        this.down = down;
    }

    private synchronized boolean isDown() {
        return down;
    }

    public synchronized String lastUid() {
        return lastUid;
    }

    public synchronized String lastOrderNo() {
        return lastOrderNo;
    }

    /** null means 401: the request's token is unknown */
    private JSONObject answer(String path, Map<String, String> query, String token) throws JSONException {
        String username = tokens.get(token);
        switch (path) {
            case "/login/wxqr":
                lastUid = UUID.randomUUID().toString();
                qrLogins.put(lastUid, "");
                return ok().put("uid", lastUid).put("ticket", "selvalix-login:" + lastUid);
            case "/login/qrquery":
                String scanned = qrLogins.get(query.get("uid"));
                if (scanned == null) {
                    return new JSONObject().put("code", 1).put("error", "qr is invalid");
                }
                if (scanned.isEmpty()) {
                    return new JSONObject().put("code", 99);
                }
                qrLogins.remove(query.get("uid"));
                return user(scanned).put("token", newToken(scanned));
            case "/login/refresh_token":
                return username == null ? null : ok().put("token", newToken(username));
            case "/login/userinfo2":
                return username == null ? null : user(username);
            case "/login/logout":
                tokens.remove(token);
                return ok();
            case "/pay/wxqr":
                if (username == null) {
                    return null;
                }
                lastOrderNo = UUID.randomUUID().toString();
                orders.put(lastOrderNo, 0);
                return ok().put("order_no", lastOrderNo).put("ticket", "selvalix-pay:" + lastOrderNo);
            case "/pay/query":
                if (username == null) {
                    return null;
                }
                Integer code = orders.get(query.get("order_no"));
                return new JSONObject().put("code", code == null ? 1 : code);
            default:
                return new JSONObject().put("code", 404).put("error", "no such path");
        }
    }

    private String newToken(String username) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, username);
        return token;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 0);
    }

    private static JSONObject user(String username) throws JSONException {
        return ok().put("username", username).put("nickname", "nick_" + username)
                .put("avatar", "").put("avatar_larger", "").put("sex", 1).put("obb", 0);
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    /** "Basic base64(token:)" as AccountApi sends it */
    private static String token(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        return pair.endsWith(":") ? pair.substring(0, pair.length() - 1) : pair;
    }
}
