/*
 * Each request goes through handle, which parses the body as JSON, sends the three report paths to
 * report without any sign check, checks gameid and sign for every other path, and then hands it to
 * answer; ok and error build the JSON reply, and ok calls encrypt for SECRET or TOKEN data. The
 * login path stores a fresh token per user id in tokens. Later login-only calls must send that
 * token back, and the TOKEN key is built from it, so a user has to log in before any of those
 * calls. A failure chosen inside answer or report still reaches the client as HTTP 200, with its
 * code in the body; only 400, 403 and 404 are sent as HTTP statuses. The server binds to a free
 * loopback port, so install must run after construction for UrlConfig to point at it.
 */
package gameserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solnevik.api.config.UrlConfig;
import com.solnevik.core.utils.MD5Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Stand-in for the game's own backend (a game's server is not rebuilt): an HTTP server on
 * 127.0.0.1 that answers ApiManager's calls. A signed call whose sign (MD5 of its values but the
 * sign, plus the game secret, sorted and joined by '&') or game id does not match gets 403, an
 * unknown path 404. Otherwise the answer is code 200 with data computed from the request and kept
 * in memory (users, archives, scores, redeemed codes, reports), encrypted with DES where
 * ApiManager decrypts it: with token[0..4] + secret[0..4] or with secret[0..8]. A call that needs
 * a login and carries a wrong token gets code 401. Purchase validation is refused (code 402)
 * unless setAcceptPurchases(true) was called.
 */
public class GameServer {
    private enum Key {PLAIN, SECRET, TOKEN}

    private final HttpServer server;
    private final String gameId;
    private final String gameSecret;
    private volatile boolean acceptPurchases;
    private final AtomicInteger counter = new AtomicInteger();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> archives = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Integer>> scores = new ConcurrentHashMap<>();
    private final Set<String> redeemed = ConcurrentHashMap.newKeySet();
    private final Set<String> validatedOrders = ConcurrentHashMap.newKeySet();
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();

    public GameServer(String gameId, String gameSecret) throws IOException {
        this.gameId = gameId;
        this.gameSecret = gameSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Points ApiManager's three roots at this server.
     */
    public void install() {
        UrlConfig.URL_ROOT = root();
        UrlConfig.CMS_ROOT = root();
        UrlConfig.LOG_ROOT = root();
    }

    public void setAcceptPurchases(boolean accept) {
        acceptPurchases = accept;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject body;
        try {
            body = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            body = null;
        }
        int status = 200;
        String answer;
        if (body == null) {
            status = 400;
            answer = "bad json";
        } else if (path.equals("/api/KeyData") || path.equals("/api/CheckParameter") || path.equals(UrlConfig.datareport)) {
            answer = report(path, body);
        } else if (!body.containsKey("sign")) {
            status = path.startsWith("/api/") ? 403 : 404;
            answer = "no sign";
        } else if (!gameId.equals(body.getString("gameid")) || !sign(body).equals(body.getString("sign"))) {
            status = 403;
            answer = "bad sign";
        } else {
            answer = answer(path, body);
            if (answer == null) {
                status = 404;
                answer = "unknown path";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String sign(JSONObject body) {
        List<String> values = new ArrayList<>();
        for (Map.Entry<String, Object> entry : body.entrySet()) {
            if (!entry.getKey().equals("sign")) {
                values.add(String.valueOf(entry.getValue()));
            }
        }
        values.add(gameSecret);
        Collections.sort(values);
        return MD5Util.getMD5String(String.join("&", values));
    }

    private String report(String path, JSONObject body) {
        reports.add(body);
        if (path.equals("/api/KeyData")) {
            String userId = body.getString("Userid");
            if (!tokens.containsKey(userId)) {
                return error(404, "unknown user");
            }
            JSONObject data = new JSONObject();
            data.put("userid", userId);
            data.put("saved", body.size());
            return ok(data, Key.TOKEN, userId);
        }
        JSONObject data = new JSONObject();
        data.put("received", reports.size());
        return ok(data, Key.PLAIN, null);
    }

    private String answer(String path, JSONObject body) {
        String userId = body.getString("userid");
        JSONObject data = new JSONObject();
        switch (path) {
            case UrlConfig.UserLogin:
                userId = "u" + MD5Util.getMD5String(body.getString("type") + "/" + body.getString("markid")).substring(0, 10);
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(userId, token);
                data.put("userid", userId);
                data.put("tokenid", token);
                data.put("name", body.getString("name"));
                return ok(data.toJSONString(), Key.PLAIN, null);
            case UrlConfig.ChannelpayGetAppVersion:
                data.put("channel", body.getString("channel"));
                data.put("version", "1.0.0");
                return ok(data, Key.PLAIN, null);
            case UrlConfig.ConfigSync:
                data.put("appVer", body.getString("appVer"));
                data.put("lastVer", body.getIntValue("lastVer"));
                data.put("configs", new ArrayList<>());
                return ok(data, Key.SECRET, null);
            case UrlConfig.DedeemConsume:
            case UrlConfig.RedeemConsume:
            case UrlConfig.RedeemUserConsume:
                String code = body.getString("redeemcode");
                if (code == null || code.isEmpty() || !redeemed.add(code)) {
                    return error(409, "redeem code used or empty");
                }
                data.put("redeemcode", code);
                data.put("channel", body.getString("channel"));
                return ok(data, Key.SECRET, null);
            case UrlConfig.getActivitiesWithChannel:
            case UrlConfig.gameAnoncementsWithChannel:
                data.put("channel", body.getString("channel"));
                data.put("language", body.getString("language"));
                data.put("list", new ArrayList<>());
                return ok(data, Key.SECRET, null);
            case UrlConfig.GoogleValidate:
            case UrlConfig.UserGoogleValidate:
                if (!acceptPurchases) {
                    return error(402, "purchase not verified");
                }
                data.put("sku", body.getString("sku"));
                data.put("orderstate", 1);
                data.put("uploadstate", validatedOrders.add(body.getString("gporderid")) ? 0 : 1);
                return ok(data, Key.SECRET, null);
            case UrlConfig.Serverinfo:
                data.put("servertime", System.currentTimeMillis() / 1000);
                return ok(data, Key.SECRET, null);
            case UrlConfig.feedback:
                data.put("feedbackid", counter.incrementAndGet());
                return ok(data, Key.PLAIN, null);
            case UrlConfig.FeedbackAddExtraData:
                data.put("clientuserid", body.getString("clientuserid"));
                return ok(data, Key.PLAIN, null);
            default:
                break;
        }
        if (!isLoginCall(path)) {
            return null;
        }
        if (userId == null || !body.getString("token").equals(tokens.get(userId))) {
            return error(401, "not logged in");
        }
        switch (path) {
            case UrlConfig.ChannelpayOrder:
                data.put("orderid", "order" + counter.incrementAndGet());
                data.put("goodsid", body.getString("goodsid"));
                return ok(data, Key.TOKEN, userId);
            case UrlConfig.UserSync:
            case UrlConfig.UserSyncStream:
                JSONObject stored = archives.get(userId);
                if (stored == null || body.getIntValue("archiveVersion") > stored.getIntValue("archiveVersion")) {
                    stored = new JSONObject();
                    stored.put("archive", body.getString("archive"));
                    stored.put("archiveVersion", body.getIntValue("archiveVersion"));
                    archives.put(userId, stored);
                }
                return ok(stored, Key.TOKEN, userId);
            case UrlConfig.UserHeartbeat:
                data.put("userid", userId);
                return ok(data, Key.PLAIN, null);
            case UrlConfig.UserUploadScore:
                Map<String, Integer> board = scores.computeIfAbsent(body.getString("rankingid"), k -> new ConcurrentHashMap<>());
                board.merge(userId, body.getIntValue("score"), Math::max);
                data.put("score", board.get(userId));
                return ok(data, Key.PLAIN, null);
            case UrlConfig.UserGetUserRank:
                Map<String, Integer> ranking = scores.getOrDefault(body.getString("rankingid"), Collections.emptyMap());
                Integer score = ranking.get(userId);
                data.put("rankingid", body.getString("rankingid"));
                data.put("score", score == null ? 0 : score);
                data.put("rank", score == null ? 0 : 1 + ranking.values().stream().filter(s -> s > score).count());
                return ok(data, Key.TOKEN, userId);
            default:
                data.put("infodata", body.getString("infodata"));
                return ok(data, Key.SECRET, null);
        }
    }

    private static boolean isLoginCall(String path) {
        return path.equals(UrlConfig.ChannelpayOrder) || path.equals(UrlConfig.UserSync)
                || path.equals(UrlConfig.UserSyncStream) || path.equals(UrlConfig.UserHeartbeat)
                || path.equals(UrlConfig.UserUploadScore) || path.equals(UrlConfig.UserGetUserRank)
                || path.equals(UrlConfig.GamekeyinfoUpload);
    }

    private String ok(Object data, Key key, String userId) {
        JSONObject answer = new JSONObject();
        answer.put("code", 200);
        if (key == Key.PLAIN) {
            answer.put("data", data);
        } else {
            String text = data instanceof String ? (String) data : JSON.toJSONString(data);
            String password = key == Key.TOKEN ? tokens.get(userId).substring(0, 4) + gameSecret.substring(0, 4)
                    : gameSecret.substring(0, 8);
            answer.put("data", encrypt(password, text));
        }
        return answer.toJSONString();
    }

    private static String error(int code, String msg) {
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        answer.put("msg", msg);
        return answer.toJSONString();
    }

    private static String encrypt(String password, String text) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(password.getBytes(StandardCharsets.UTF_8))));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
