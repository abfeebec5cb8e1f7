// Stand-in for the compliance server: real-name verification, anti-addiction config, heartbeat and payment limits on loopback.
package complianceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.taptap.sdk.login.TapTapLogin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Period;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ComplianceServer {
    private static final String P = "/real-name/v1/anti-addiction-token";
    private static final DateTimeFormatter BIRTH = DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);
    /** Birth date kept for a player verified through the account: recorded as an adult (age_limit 18). */
    private static final LocalDate ADULT = LocalDate.MIN;

    private final String[] taptapAuth = {"快速认证", "使用账号中已登记的实名信息一键完成认证。"};
    private final String[] manualAuth = {"实名认证", "根据国家规定，游戏用户需使用有效身份证件进行实名认证。"};
    private final String[] authWaiting = {"认证中", "您的实名信息正在核验中，请稍候。"};
    private final String[] authFailed = {"认证失败", "您填写的实名信息有误，请核对后重新提交。"};
    private final String[] timeTip = {"健康游戏提示", "当前时段未成年人不能进行游戏，请合理安排游戏时间。"};
    private final String[] playTip = {"健康游戏提示", "您今日的游戏时长已用完，请注意休息。"};
    private final String[] payUnder8 = {"健康消费提示", "根据国家规定，未满8周岁的用户不能充值。"};
    private final String[] paySingle = {"健康消费提示", "本次充值超出了您单笔可充值的额度。"};
    private final String[] payMonth = {"健康消费提示", "本次充值将超出您本月可充值的额度。"};

    private record Tok(String user, LocalDate birth, long exp) {
    }

    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String error) {
            super(error);
            this.code = code;
        }
    }

    private final String clientId;
    private final SecureRandom random = new SecureRandom();
    /**
     * Verifications, tokens, played time and payments live only in these in-memory maps of this
     * instance, so a new server starts empty, whereas the real server keeps them across restarts.
     */
    private final Map<String, Integer> counts = new HashMap<>();
    private final Map<String, LocalDate> kept = new HashMap<>();
    private final Map<String, Tok> tokens = new HashMap<>();
    private final Map<String, Long> lastBeat = new HashMap<>();
    private final Map<String, Long> playedMs = new HashMap<>();
    private final Map<String, Long> paid = new HashMap<>();
    private HttpServer server;
    private String timeStart = "20:00", timeEnd = "21:00";
    private List<String> holidays = new ArrayList<>();
    private long ttl = 7 * 86400, skew, minorDaily = 86400;
    private boolean failing;

    public ComplianceServer(String clientId) {
        this.clientId = clientId;
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        // Outside the lock: a request in flight holds it while it is answered.
        if (running != null) running.stop(0);
    }

    public synchronized void setTimeRange(String startHHmm, String endHHmm) { timeStart = startHHmm; timeEnd = endHHmm; }

    public synchronized void setHolidays(List<String> dates) { holidays = new ArrayList<>(dates); }

    public synchronized void setTokenTtlSeconds(long s) { ttl = s; }

    /** Shifts the server's clock (the MAC time check and the envelope's "now"). */
    public synchronized void setClockSkewSeconds(long s) { skew = s; }

    public synchronized void setMinorDailyPlaySeconds(long s) { minorDaily = s; }

    public synchronized void setFailing(boolean f) { failing = f; }

    public synchronized int requestCount(String path) { return counts.getOrDefault(path, 0); }

    private long now() {
        return System.currentTimeMillis() / 1000 + skew;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        counts.merge(path, 1, Integer::sum);
        int code = 200;
        JSONObject data;
        try {
            if (failing) throw new Fail(500, "server_error");
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            String uid = body.optString("user_identifier", q.getOrDefault("user_identifier", ""));
            data = switch (path) {
                case "/real-name/v1/get-global-config" -> new JSONObject().put("real_name_text", new JSONObject()
                        .put("taptap_auth", prompt(taptapAuth)).put("manual_auth", prompt(manualAuth))
                        .put("auth_waiting", prompt(authWaiting)).put("auth_failed", prompt(authFailed)));
                case "/anti-addiction/v1/get-config-by-token" -> new JSONObject().put("age_limit", ageLimit(auth(ex).birth))
                        .put("time_range", new JSONObject().put("time_start", timeStart).put("time_end", timeEnd)
                                .put("text", prompt(timeTip)).put("holidays", new JSONArray(holidays)));
                case P + "-manual" -> manual(uid, body.optString("name"), body.optString("id_card"));
                case P + "-taptap" -> {
                    checkMac(ex.getRequestHeaders().getFirst("Authorization"), uid);
                    // Every account verification is recorded as an adult, whereas the real quick
                    // verification takes the age from the real-name data registered on the
                    // account.
                    yield issue(uid, ADULT);
                }
                case P -> {
                    if (!kept.containsKey(uid)) throw new Fail(404, "not_found");
                    yield issue(uid, kept.get(uid));
                }
                case P + "-upgrade" -> {
                    Tok old = tokens.get(body.optString("token"));
                    if (old == null) throw new Fail(404, "not_found");
                    yield issue(uid, old.birth);
                }
                case "/anti-addiction/v1/heartbeat" -> heartbeat(auth(ex), body.optString("session_id"));
                case "/anti-addiction/v1/payable" -> payable(auth(ex), Long.parseLong(q.get("amount")));
                case "/anti-addiction/v1/payment-submit" -> {
                    Tok t = auth(ex);
                    long amount = body.getLong("amount");
                    if (limit(t, amount) != null) throw new Fail(400, "payment_limit");
                    paid.merge(t.user + "|" + YearMonth.now(), amount, Long::sum);
                    yield new JSONObject();
                }
                default -> throw new Fail(404, "not_found");
            };
        } catch (Fail f) {
            code = f.code;
            data = error(code, f.getMessage());
        } catch (JSONException | IllegalArgumentException e) {
            code = 400;
            data = error(code, "bad_request");
        } catch (Exception e) {
            code = 500;
            data = error(code, "server_error");
        }
        byte[] out;
        try {
            out = new JSONObject().put("success", code == 200).put("now", now()).put("data", data).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static JSONObject error(int code, String error) {
        try {
            return new JSONObject().put("code", code).put("error", error).put("msg", error.replace('_', ' '));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject prompt(String[] p) throws JSONException {
        return new JSONObject().put("title", p[0]).put("description", p[1]);
    }

    private static int ageLimit(LocalDate birth) {
        return birth == ADULT ? 18 : Math.min(18, Period.between(birth, LocalDate.now()).getYears());
    }

    private Tok auth(HttpExchange ex) {
        Tok t = tokens.get(ex.getRequestHeaders().getFirst("X-TAP-Anti-Addiction-Token"));
        if (t == null || t.exp <= System.currentTimeMillis()) throw new Fail(401, "invalid_token");
        return t;
    }

    /** Keeps the verification for this id and answers it with a fresh token. */
    private JSONObject issue(String uid, LocalDate birth) throws JSONException {
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        kept.put(uid, birth);
        tokens.put(token, new Tok(uid, birth, System.currentTimeMillis() + ttl * 1000));
        return new JSONObject().put("identify_state", "success").put("anti_addiction_token", token).put("age_limit", ageLimit(birth));
    }

    private JSONObject manual(String uid, String name, String id) throws JSONException {
        LocalDate birth = null;
        // Accepts any name of 2 to 20 Han or Latin letters or middle dots together with any
        // 18-character id whose check character and birth date are valid, and answers only success
        // or failed, never verifying. The real service checks the pair against official identity
        // records.
        if (name.matches("[\\p{IsHan}A-Za-z·]{2,20}") && id.matches("\\d{17}[\\dXx]")) {
            int sum = 0;
            for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * ((1 << (17 - i)) % 11);
            try {
                LocalDate d = LocalDate.parse(id.substring(6, 14), BIRTH);
                if ("10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17)) && !d.isAfter(LocalDate.now())) birth = d;
            } catch (RuntimeException ignored) {
            }
        }
        return birth == null ? new JSONObject().put("identify_state", "failed") : issue(uid, birth);
    }

    /** Account verification: the MAC must be signed with a pair the sign-in stand-in issued, within 300 s of our clock. */
    private void checkMac(String header, String uid) throws Exception {
        Map<String, String> m = new HashMap<>();
        if (header != null && header.startsWith("MAC ")) {
            Matcher mm = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
            while (mm.find()) m.put(mm.group(1), mm.group(2));
        }
        String key = TapTapLogin.macKeyFor(m.get("id")), ts = m.get("ts");
        if (key == null || ts == null || m.get("nonce") == null || m.get("mac") == null) throw new Fail(401, "invalid_mac");
        String uri = P + "-taptap?" + (uid.isEmpty() ? "" : "user_identifier=" + enc(uid) + "&") + "client_id=" + enc(clientId);
        String norm = ts + "\n" + m.get("nonce") + "\nGET\n" + uri + "\n127.0.0.1\n" + server.getAddress().getPort() + "\n\n";
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        if (!Base64.getEncoder().encodeToString(mac.doFinal(norm.getBytes(StandardCharsets.UTF_8))).equals(m.get("mac"))) {
            throw new Fail(401, "invalid_mac");
        }
        if (Math.abs(Long.parseLong(ts) - now()) > 300) throw new Fail(401, "invalid_time");
    }

    /** Encodes as android.net.Uri.Builder.appendQueryParameter does. */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("%21", "!")
                .replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
    }

    private JSONObject heartbeat(Tok t, String session) throws JSONException {
        JSONObject r = new JSONObject().put("can_play", true).put("restrict_type", 0).put("remain_time", 86400);
        if (ageLimit(t.birth) >= 18) return r;
        long nowMs = System.currentTimeMillis();
        String day = t.user + "|" + LocalDate.now();
        Long last = lastBeat.put(t.user + "|" + session, nowMs);
        if (last != null) playedMs.merge(day, nowMs - last, Long::sum);
        long left = minorDaily - playedMs.getOrDefault(day, 0L) / 1000;
        int sec = LocalTime.now().toSecondOfDay(), s = secs(timeStart), e = secs(timeEnd);
        boolean inRange = s <= e ? sec >= s && sec < e : sec >= s || sec < e;
        String[] tip = !inRange && !holidays.contains(LocalDate.now().toString()) ? timeTip : left <= 0 ? playTip : null;
        if (tip != null) {
            return r.put("can_play", false).put("restrict_type", tip == timeTip ? 1 : 2).put("remain_time", 0)
                    .put("title", tip[0]).put("description", tip[1]);
        }
        long untilEnd = inRange ? (e - sec + 86400) % 86400 : 86400 - sec;
        return r.put("remain_time", (int) Math.min(left, untilEnd));
    }

    private static int secs(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60;
    }

    /** The prompt refusing this payment, or null when it may go through. Amounts are in fen. */
    private String[] limit(Tok t, long amount) {
        int age = ageLimit(t.birth);
        if (age >= 18) return null;
        if (age < 8) return payUnder8;
        long single = age < 16 ? 5000 : 10000;
        if (amount > single) return paySingle;
        return paid.getOrDefault(t.user + "|" + YearMonth.now(), 0L) + amount > single * 4 ? payMonth : null;
    }

    private JSONObject payable(Tok t, long amount) throws JSONException {
        String[] p = limit(t, amount);
        return p == null ? new JSONObject().put("status", true) : prompt(p).put("status", false);
    }
}
