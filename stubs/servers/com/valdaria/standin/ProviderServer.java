/*
 * Stand-in for the sign-in services the login dialogs and token refresh services call: HTTPS on
 * 127.0.0.1:443 for Google (accounts.google.com token endpoint, www.googleapis.com profile),
 * Facebook (graph.facebook.com profile), Naver (nid.naver.com token endpoint, openapi.naver.com
 * profile), Twitter (api.twitter.com OAuth 1.0a request and access tokens) and the Weme auth hosts
 * (token refresh at /oauth/authenticate). Ids and tokens are hashes of what was sent; tokens it
 * issued are remembered, and an unknown one gets the service's error answer. The key store is the
 * PKCS12 file the build makes, the same one the test JVM trusts.
 */
package com.valdaria.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONObject;

final class ProviderServer {
    private static final long EXPIRES_IN = 3600;

    /** access token -> user id, per service ("google:" / "naver:" prefix). */
    private static final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
    /** refresh token -> user id, per service. */
    private static final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();
    /** Twitter request token -> its consumer key. */
    private static final Map<String, String> requestTokens = new ConcurrentHashMap<String, String>();
    private static final AtomicInteger issued = new AtomicInteger();

    private ProviderServer() {
    }

    static void start() throws Exception {
        char[] password = "stand-in".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ProviderServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = GateServer.parseQuery(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        params.putAll(GateServer.parseQuery(body));
        try {
            if (host.equals("accounts.google.com") && path.equals("/o/oauth2/token")) {
                googleToken(exchange, params);
            } else if (host.equals("www.googleapis.com") && path.equals("/plus/v1/people/me")) {
                profile(exchange, "google:" + params.get("access_token"), false);
            } else if (host.equals("graph.facebook.com") && path.equals("/me")) {
                facebookMe(exchange, params);
            } else if (host.equals("nid.naver.com") && path.equals("/oauth2.0/token")) {
                naverToken(exchange, params);
            } else if (host.equals("openapi.naver.com") && path.equals("/v1/nid/me")) {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                profile(exchange, "naver:" + (authorization == null ? "" : authorization.replaceFirst("^Bearer ", "")), true);
            } else if (host.equals("api.twitter.com") && path.startsWith("/oauth/")) {
                twitterToken(exchange, path, params);
            } else if (host.contains("auth") && host.endsWith("service.example") && path.equals("/oauth/authenticate")) {
                wemeAuthenticate(exchange, params);
            } else {
                json(exchange, 404, error("not_found", host + path));
            }
        } catch (RuntimeException e) {
            json(exchange, 500, error("server_error", e.toString()));
        }
    }

    /** authorization_code: the code names the user; refresh_token: only one issued here. */
    private static void googleToken(HttpExchange exchange, Map<String, String> params) throws IOException {
        String clientId = params.get("client_id");
        String grantType = params.get("grant_type");
        if (isEmpty(clientId) || isEmpty(params.get("client_secret"))) {
            json(exchange, 401, error("invalid_client", "The OAuth client was not found."));
        } else if ("authorization_code".equals(grantType) && !isEmpty(params.get("code")) && !isEmpty(params.get("redirect_uri"))) {
            String userId = digits(clientId + "|" + params.get("code"));
            JSONObject answer = tokens("google:", userId, clientId, true);
            answer.put("expires_in", EXPIRES_IN);
            json(exchange, 200, answer);
        } else if ("refresh_token".equals(grantType) && refreshTokens.containsKey("google:" + params.get("refresh_token"))) {
            JSONObject answer = tokens("google:", refreshTokens.get("google:" + params.get("refresh_token")), clientId, false);
            answer.put("expires_in", EXPIRES_IN);
            json(exchange, 200, answer);
        } else {
            json(exchange, 400, error("invalid_grant", "Bad Request"));
        }
    }

    /** Naver answers errors with status 200 and an error field, and gives expires_in as a string. */
    private static void naverToken(HttpExchange exchange, Map<String, String> params) throws IOException {
        String clientId = params.get("client_id");
        String grantType = params.get("grant_type");
        if (isEmpty(clientId) || isEmpty(params.get("client_secret"))) {
            json(exchange, 200, error("invalid_request", "no client"));
        } else if ("authorization_code".equals(grantType) && !isEmpty(params.get("code")) && !isEmpty(params.get("state"))) {
            JSONObject answer = tokens("naver:", digits(clientId + "|" + params.get("code")), clientId, true);
            answer.put("expires_in", String.valueOf(EXPIRES_IN));
            json(exchange, 200, answer);
        } else if ("refresh_token".equals(grantType) && refreshTokens.containsKey("naver:" + params.get("refresh_token"))) {
            JSONObject answer = tokens("naver:", refreshTokens.get("naver:" + params.get("refresh_token")), clientId, false);
            answer.put("expires_in", String.valueOf(EXPIRES_IN));
            json(exchange, 200, answer);
        } else {
            json(exchange, 200, error("invalid_request", "invalid refresh_token or code"));
        }
    }

    @SuppressWarnings("unchecked")
    private static JSONObject tokens(String service, String userId, String clientId, boolean withRefresh) {
        JSONObject answer = new JSONObject();
        String accessToken = hash("access|" + clientId + "|" + userId + "|" + issued.incrementAndGet());
        accessTokens.put(service + accessToken, userId);
        answer.put("access_token", accessToken);
        answer.put("token_type", "Bearer");
        if (withRefresh) {
            String refreshToken = hash("refresh|" + clientId + "|" + userId + "|" + issued.incrementAndGet());
            refreshTokens.put(service + refreshToken, userId);
            answer.put("refresh_token", refreshToken);
        }
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static void profile(HttpExchange exchange, String token, boolean naver) throws IOException {
        String userId = accessTokens.get(token);
        JSONObject answer = new JSONObject();
        if (userId == null) {
            answer.put(naver ? "resultcode" : "error", naver ? "024" : "invalid_token");
            answer.put("message", "Authentication failed");
            json(exchange, 401, answer);
        } else if (naver) {
            JSONObject response = new JSONObject();
            response.put("id", userId);
            answer.put("resultcode", "00");
            answer.put("message", "success");
            answer.put("response", response);
            json(exchange, 200, answer);
        } else {
            answer.put("id", userId);
            json(exchange, 200, answer);
        }
    }

    /** The token came from Facebook's page, not from here: the id is a hash of it. */
    @SuppressWarnings("unchecked")
    private static void facebookMe(HttpExchange exchange, Map<String, String> params) throws IOException {
        String token = params.get("access_token");
        if (isEmpty(token)) {
            json(exchange, 400, error("OAuthException", "An active access token must be used"));
        } else {
            JSONObject answer = new JSONObject();
            answer.put("id", digits("facebook|" + token));
            json(exchange, 200, answer);
        }
    }

    /**
     * OAuth 1.0a: the Authorization header must be a complete HMAC-SHA1 signed one (the consumer
     * secret is not known here, so the signature's form is checked, not its value); an access
     * token needs a request token issued here and the user's verifier, which names the user.
     */
    private static void twitterToken(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        Map<String, String> oauth = new HashMap<String, String>();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("OAuth ")) {
            for (String part : authorization.substring(6).split(",\\s*")) {
                String[] keyValue = part.split("=", 2);
                if (keyValue.length == 2) {
                    oauth.put(keyValue[0], URLDecoder.decode(keyValue[1].replace("\"", ""), "UTF-8"));
                }
            }
        }
        params.putAll(oauth);
        String consumerKey = params.get("oauth_consumer_key");
        String signature = params.get("oauth_signature");
        boolean signed = !isEmpty(consumerKey) && "HMAC-SHA1".equals(params.get("oauth_signature_method"))
                && !isEmpty(params.get("oauth_nonce")) && !isEmpty(params.get("oauth_timestamp"))
                && signature != null && signature.matches("[A-Za-z0-9+/]{27}="); // base64 of a 20-byte HMAC-SHA1
        String token = params.get("oauth_token");
        if (!signed) {
            text(exchange, 401, "Could not authenticate you.");
        } else if (path.equals("/oauth/request_token") && !isEmpty(params.get("oauth_callback"))) {
            String requestToken = hash("request|" + consumerKey + "|" + params.get("oauth_nonce"));
            requestTokens.put(requestToken, consumerKey);
            text(exchange, 200, "oauth_token=" + requestToken + "&oauth_token_secret=" + hash("secret|" + requestToken)
                    + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/access_token") && token != null && consumerKey.equals(requestTokens.remove(token))
                && !isEmpty(params.get("oauth_verifier"))) {
            String userId = digits("twitter|" + consumerKey + "|" + params.get("oauth_verifier"));
            String accessToken = userId + "-" + hash("access|" + token);
            text(exchange, 200, "oauth_token=" + accessToken + "&oauth_token_secret=" + hash("secret|" + accessToken)
                    + "&user_id=" + userId + "&screen_name=" + URLEncoder.encode("user" + userId, "UTF-8"));
        } else {
            text(exchange, 401, "Invalid request token.");
        }
    }

    /** The Weme refresh: the access token and member number it is sent give a new token. */
    @SuppressWarnings("unchecked")
    private static void wemeAuthenticate(HttpExchange exchange, Map<String, String> params) throws IOException {
        JSONObject answer = new JSONObject();
        String memberNumber = params.get("member_number");
        if (isEmpty(params.get("client_id")) || isEmpty(params.get("uuid")) || isEmpty(params.get("access_token")) || isEmpty(memberNumber)) {
            answer.put("error_no", 100L);
            answer.put("error_msg", "invalid parameter");
        } else {
            answer.put("error_no", 0L);
            answer.put("error_msg", "");
            answer.put("access_token", hash("weme|" + params.get("client_id") + "|" + params.get("access_token") + "|" + issued.incrementAndGet()));
            answer.put("member_number", memberNumber);
            answer.put("expires_in", EXPIRES_IN);
        }
        json(exchange, 200, answer);
    }

    @SuppressWarnings("unchecked")
    private static JSONObject error(String error, String description) {
        JSONObject answer = new JSONObject();
        answer.put("error", error);
        answer.put("error_description", description);
        return answer;
    }

    private static void json(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        GateServer.send(exchange, status, "application/json", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void text(HttpExchange exchange, int status, String answer) throws IOException {
        GateServer.send(exchange, status, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A numeric user id of 15 digits from the hash of the value. */
    private static String digits(String value) {
        return new BigInteger(hash(value), 16).toString().substring(0, 15);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
