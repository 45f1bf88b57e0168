/*
 * Stand-in for the game's Tonic server (a game server is not rebuilt): a Java-WebSocket server on
 * 127.0.0.1 at the port of game_domain.tonic in stubs/data/gate.json. A request is
 * [requestUri, {header}, {body}], its answer [requestUri, {"resultCode", "resultMessage"}, {body}].
 * auth://1.0/login signs the connection in (playerKey derived from the provider and its user id,
 * firstLogin true the first time per playerKey); every other path needs a signed-in connection.
 * push://1.1/register and allow keep each player's consent; promotion://whitewine/1.0/get answers
 * stubs/data/promotion.json without the promotions the player closed; close, log/expose, click
 * and action check their ids against that data and count what each player sent.
 */
package com.valdaria.standin;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

final class TonicServer {
    static final long INVALID_REQUEST = 4000;
    static final long INVALID_AUTH = 4001;
    static final long NOT_SIGNED_IN = 4003;
    static final long UNKNOWN_PATH = 4004;

    private static final Map<String, String> USER_ID_KEYS = Map.of("facebook", "fbUserId", "google", "googleUserId",
            "naver", "naverUserId", "twitter", "twitterUserId", "kakao", "kakaoUserId", "weme", "wemeMemberNo");

    private TonicServer() {
    }

    static void start() throws Exception {
        JSONObject gate = (JSONObject) JSONValue.parse(Files.readString(GateServer.DATA.resolve("gate.json")));
        URI tonic = new URI((String) ((JSONObject) gate.get("game_domain")).get("tonic"));
        Server server = new Server(new InetSocketAddress("127.0.0.1", tonic.getPort()));
        server.start();
        if (!server.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Tonic stand-in did not start on " + tonic);
        }
    }

    private static final class Server extends WebSocketServer {
        private final CountDownLatch started = new CountDownLatch(1);
        private final Set<String> players = ConcurrentHashMap.newKeySet();
        private final Map<String, String> notifyYn = new ConcurrentHashMap<String, String>();
        private final Set<String> closed = ConcurrentHashMap.newKeySet();
        private final Map<String, Integer> counts = new ConcurrentHashMap<String, Integer>();

        private Server(InetSocketAddress address) {
            super(address);
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            ex.printStackTrace();
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onMessage(WebSocket conn, String message) {
            JSONArray request = (JSONArray) JSONValue.parse(message);
            String requestUri = (String) request.get(0);
            JSONObject body = (JSONObject) request.get(2);
            JSONObject header = new JSONObject();
            JSONObject answer = new JSONObject();
            long code;
            try {
                code = handle(conn, requestUri.replaceFirst("\\?.*$", ""), body, answer);
            } catch (RuntimeException e) {
                code = INVALID_REQUEST;
            }
            header.put("resultCode", code);
            header.put("resultMessage", code == 0 ? "success" : "error " + code);
            JSONArray reply = new JSONArray();
            reply.add(requestUri);
            reply.add(header);
            reply.add(code == 0 ? answer : new JSONObject());
            conn.send(reply.toJSONString());
        }

        @SuppressWarnings("unchecked")
        private long handle(WebSocket conn, String path, JSONObject body, JSONObject answer) {
            if (path.equals("auth://1.0/login")) {
                String provider = (String) body.get("authProvider");
                Map<String, Object> authData = (Map<String, Object>) body.get("authData");
                String userIdKey = USER_ID_KEYS.get(String.valueOf(provider));
                if (userIdKey == null || authData == null || isEmpty(authData.get("accessToken")) || isEmpty(authData.get(userIdKey))) {
                    return INVALID_AUTH;
                }
                String seed = provider + ":" + authData.get(userIdKey);
                String playerKey = Long.toString(UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() & Long.MAX_VALUE);
                conn.setAttachment(playerKey);
                answer.put("playerKey", playerKey);
                answer.put("firstLogin", players.add(playerKey));
                return 0;
            }
            String playerKey = conn.getAttachment();
            if (playerKey == null) {
                return NOT_SIGNED_IN;
            }
            switch (path) {
                case "push://1.1/register":
                    if (isEmpty(body.get("deviceToken"))) {
                        return INVALID_REQUEST;
                    }
                    answer.put("notifyYn", notifyYn.computeIfAbsent(playerKey, k -> "Y"));
                    return 0;
                case "push://1.1/allow":
                    String notification = (String) body.get("notification");
                    if (!"Y".equals(notification) && !"N".equals(notification)) {
                        return INVALID_REQUEST;
                    }
                    notifyYn.put(playerKey, notification);
                    answer.put("notifyYn", notification);
                    return 0;
                case "promotion://whitewine/1.0/get":
                    JSONObject data = promotionData();
                    JSONArray exposes = new JSONArray();
                    for (Object expose : (JSONArray) data.get("exposeList")) {
                        if (!closed.contains(playerKey + "|" + ((JSONObject) expose).get("promoId"))) {
                            exposes.add(expose);
                        }
                    }
                    answer.put("actionList", data.get("actionList"));
                    answer.put("completeList", data.get("completeList"));
                    answer.put("exposeList", exposes);
                    return 0;
                case "promotion://whitewine/1.0/close":
                    checkPromoId(body.get("promoId"));
                    closed.add(playerKey + "|" + body.get("promoId"));
                    return 0;
                case "promotion://whitewine/1.0/log/expose":
                    JSONArray promoIds = (JSONArray) body.get("promoIdList");
                    if (promoIds.isEmpty()) {
                        return INVALID_REQUEST;
                    }
                    for (Object promoId : promoIds) {
                        checkPromoId(promoId);
                        count(playerKey, "expose", promoId);
                    }
                    answer.put("promoIdList", promoIds);
                    return 0;
                case "promotion://whitewine/1.0/click":
                    checkPromoId(body.get("promoId"));
                    answer.put("count", count(playerKey, "click", body.get("promoId")));
                    return 0;
                case "promotion://whitewine/1.0/action":
                    String actionCode = (String) body.get("actionCode");
                    boolean known = false;
                    for (Object action : (JSONArray) promotionData().get("actionList")) {
                        known |= ((JSONObject) action).get("actionCode").equals(actionCode);
                    }
                    if (!known) {
                        return INVALID_REQUEST;
                    }
                    answer.put("count", count(playerKey, "action", actionCode));
                    return 0;
                default:
                    return UNKNOWN_PATH;
            }
        }

        private static JSONObject promotionData() {
            try {
                return (JSONObject) JSONValue.parse(Files.readString(GateServer.DATA.resolve("promotion.json")));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Throws for an id that is not a promoId of the promotion data. */
        private static void checkPromoId(Object promoId) {
            for (Object expose : (JSONArray) promotionData().get("exposeList")) {
                if (((JSONObject) expose).get("promoId").equals(promoId)) {
                    return;
                }
            }
            throw new IllegalArgumentException("unknown promoId: " + promoId);
        }

        private int count(String playerKey, String kind, Object id) {
            return counts.merge(playerKey + "|" + kind + "|" + id, 1, Integer::sum);
        }

        private static boolean isEmpty(Object value) {
            return value == null || value.toString().isEmpty();
        }
    }
}
