/*
 * A stand-in for the control-plane API the app talks to (accounts, TV/QR sign-in, content, surveys,
 * promo codes, connection bundles, reports, app updates and ad-block filters). It runs on this
 * machine only: HTTPS on 127.0.0.1 with the project CA's server certificate (keys/server.p12),
 * state in memory, every answer computed from that state. Tests set state through its methods.
 */
package com.ixrolio.user.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ControlPlaneServer {
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** An account: plan, paid-until time, flags, devices, and a revision bumped on every change. */
    public static final class Account {
        public final String id;
        public String plan = "premium";
        public long paidUntilMs;
        public boolean admin;
        public int deviceLimit = 5;
        long revision = 1;
        final Set<String> devices = new LinkedHashSet<>();
        final Set<String> answeredSurveys = new HashSet<>();

        Account(String id) {
            this.id = id;
        }
    }

    private static final class Session {
        final String token;
        final String deviceId;
        final String accountId;

        Session(String token, String deviceId, String accountId) {
            this.token = token;
            this.deviceId = deviceId;
            this.accountId = accountId;
        }
    }

    /** A sign-in request: a code shown as QR; approved by a signed-in device. */
    private static final class LoginRequest {
        final String requestToken = hex(16);
        final String code = code();
        final String method;
        final long expiresAtMs;
        String accountId;
        boolean used;

        LoginRequest(String method, long ttlSec) {
            this.method = method;
            this.expiresAtMs = System.currentTimeMillis() + ttlSec * 1000L;
        }

        boolean expired() {
            return System.currentTimeMillis() >= expiresAtMs;
        }
    }

    private static final class Promo {
        final int days;
        final int maxUses;
        final long expiresAtMs;
        final Set<String> usedBy = new HashSet<>();

        Promo(int days, int maxUses, long expiresAtMs) {
            this.days = days;
            this.maxUses = maxUses;
            this.expiresAtMs = expiresAtMs;
        }
    }

    /** A request refused with {code, description}. */
    static final class Refusal extends Exception {
        final int status;
        final String code;

        Refusal(int status, String code, String description) {
            super(description);
            this.status = status;
            this.code = code;
        }
    }

    private final File keys;
    private HttpsServer server;
    private ExecutorService executor;

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, LoginRequest> loginRequests = new HashMap<>();
    private final Map<String, Promo> promos = new HashMap<>();
    private final List<JSONObject> news = new ArrayList<>();
    private final Map<String, List<JSONObject>> messages = new HashMap<>();
    private final List<JSONObject> surveys = new ArrayList<>();
    private final Map<String, JSONObject> reports = new LinkedHashMap<>();
    private final Map<String, JSONObject> answers = new LinkedHashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private long contentRevision = 1;
    private static final int LOGIN_TTL_SEC = 300;
    private final List<String[]> nodes = new ArrayList<>();
    private static final int NODE_PORT = 8443;
    private String bundleBody;
    private int failing;
    private int failStatus;
    private int requests;

    private byte[] apk;
    private String apkSha256;
    private String updateManifestText;
    private String updateSignatureB64;
    private String updateArtifactFile;

    private byte[] rules;
    private String rulesSha256;
    private byte[] adblockManifest;
    private byte[] adblockSignature;
    private String adblockEtag;

    public ControlPlaneServer() {
        this(new File(System.getProperty("ixrolio.serverKeys", "stubs/server/keys")));
    }

    public ControlPlaneServer(File keys) {
        this.keys = keys;
        nodes.add(new String[] {"fi", "FI", "Финляндия", "Finland"});
        nodes.add(new String[] {"nl", "NL", "Нидерланды", "Netherlands"});
        nodes.add(new String[] {"fr", "FR", "Франция", "France"});
    }

    // ------------------------------------------------------------------ lifecycle

    /** Starts on 127.0.0.1 at the given port (0 = any free one). */
    public synchronized ControlPlaneServer start(int port) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(keys, "server.p12"))) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "control-plane-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public ControlPlaneServer start() throws Exception {
        return start(0);
    }

    /** The API origin, e.g. {@code https://127.0.0.1:40123}: the value for {@code -Dixrolio.api}. */
    public String origin() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    // ------------------------------------------------------------------ state for tests

    public synchronized Account createAccount(String id) {
        return accounts.computeIfAbsent(id, Account::new);
    }

    public synchronized Account account(String id) {
        return accounts.get(id);
    }

    /** A session for the account, as if a device had signed in: {token, deviceId}. */
    public synchronized String[] issueSession(String accountId) throws Refusal {
        Session s = register(accounts.get(accountId), "dev-" + hex(6));
        return new String[] {s.token, s.deviceId};
    }

    /** Approves the sign-in request behind a pairing code for the account (a signed-in phone's scan). */
    public synchronized void approve(String code, String accountId) throws Refusal {
        pair(code, accounts.get(accountId));
    }

    /** The pairing code of the newest pending sign-in request ("" when none). */
    public synchronized String latestPairingCode() {
        LoginRequest latest = null;
        for (LoginRequest r : loginRequests.values()) {
            if (r.accountId == null && (latest == null || r.expiresAtMs >= latest.expiresAtMs)) latest = r;
        }
        return latest == null ? "" : latest.code;
    }

    public synchronized void publishNews(JSONObject item) {
        news.add(item);
        contentRevision++;
    }

    /** A message for one account, or for all when accountId is null. */
    public synchronized void publishMessage(String accountId, JSONObject item) {
        messages.computeIfAbsent(accountId == null ? "*" : accountId, k -> new ArrayList<>()).add(item);
        contentRevision++;
    }

    public synchronized void publishSurvey(JSONObject survey) {
        surveys.add(survey);
        contentRevision++;
    }

    public synchronized void publishMedia(String id, byte[] image) {
        media.put(id, image);
    }

    public synchronized void addPromo(String code, int days, int maxUses, long expiresAtMs) {
        promos.put(code.toUpperCase(Locale.ROOT), new Promo(days, maxUses, expiresAtMs));
    }

    /** Bundle requests get this body as is (a spoiled bundle); null restores the real one. */
    public synchronized void serveBundle(String body) {
        bundleBody = body;
    }

    /** The next {@code count} requests fail with {@code status} (an outage of this origin). */
    public synchronized void failNext(int count, int status) {
        failing = count;
        failStatus = status;
    }

    /** Requests received so far. */
    public synchronized int requestCount() {
        return requests;
    }

    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports.values());
    }

    public synchronized Map<String, JSONObject> surveyAnswers() {
        return new LinkedHashMap<>(answers);
    }

    /** Publishes an app release: the manifest is built from the APK and signed with the update key. */
    public synchronized void publishRelease(int versionCode, String versionName, byte[] apkBytes, boolean mandatory)
            throws Exception {
        apk = apkBytes.clone();
        apkSha256 = sha256(apk);
        updateArtifactFile = "orbitavpn-" + versionCode + "-" + apkSha256.substring(0, 16) + ".apk";
        long now = System.currentTimeMillis();
        JSONObject m = new JSONObject()
                .put("schema", "ixrolio.androidUpdate").put("schemaVersion", 1)
                .put("product", "orbitavpn-android").put("channel", "stable")
                .put("applicationId", "com.ixrolio.user")
                .put("generatedAt", iso(now)).put("expiresAt", iso(now + 30L * DAY_MS))
                .put("versionCode", versionCode).put("versionName", versionName)
                .put("artifactSha256", apkSha256).put("artifactSizeBytes", apk.length)
                .put("artifactFile", updateArtifactFile).put("mandatory", mandatory)
                .put("minInstallableVersionCode", 1);
        updateManifestText = m.toString();
        updateSignatureB64 = Base64.getEncoder().encodeToString(
                sign("update-key.pk8.der", updateManifestText.getBytes(StandardCharsets.UTF_8)));
    }

    /** Publishes an ad-block rule set: manifest built from the file and signed with the adblock key. */
    public synchronized void publishFilter(String filterVersion, int ruleCount, byte[] srs) throws Exception {
        rules = srs.clone();
        rulesSha256 = sha256(rules);
        long now = System.currentTimeMillis();
        JSONObject m = new JSONObject()
                .put("schemaVersion", 1).put("channel", "stable").put("profile", "balanced")
                .put("keyId", "orbita-adblock-p256-v1").put("signatureAlgorithm", "SHA256withECDSA")
                .put("signatureEncoding", "ASN.1 DER").put("sha256", rulesSha256)
                .put("artifactFile", "rules-" + rulesSha256 + ".srs").put("sizeBytes", rules.length)
                .put("ruleCount", ruleCount).put("filterVersion", filterVersion)
                .put("minAppVersion", 1).put("minCoreVersion", "1.13.14")
                .put("generatedAt", iso(now)).put("expiresAt", iso(now + 7L * DAY_MS));
        adblockManifest = m.toString().getBytes(StandardCharsets.UTF_8);
        adblockSignature = sign("adblock-key.pk8.der", adblockManifest);
        adblockEtag = "\"" + sha256(adblockManifest).substring(0, 32) + "\"";
    }

    /**
     * Publishes a filter as publishFilter does, then spoils it: {@code field} set to {@code value}
     * (none when null), signed with the wrong key when {@code wrongKey}, and {@code servedRules}
     * served under the manifest's artifact name when not null.
     */
    public synchronized void publishSpoiledFilter(String filterVersion, int ruleCount, byte[] srs, String field,
                                                  Object value, boolean wrongKey, byte[] servedRules) throws Exception {
        publishFilter(filterVersion, ruleCount, srs);
        JSONObject m = new JSONObject(new String(adblockManifest, StandardCharsets.UTF_8));
        if (field != null) m.put(field, value);
        adblockManifest = m.toString().getBytes(StandardCharsets.UTF_8);
        adblockSignature = sign(wrongKey ? "update-key.pk8.der" : "adblock-key.pk8.der", adblockManifest);
        adblockEtag = "\"" + sha256(adblockManifest).substring(0, 32) + "\"";
        if (servedRules != null) rules = servedRules.clone();
    }

    // ------------------------------------------------------------------ HTTP

    private static final Pattern LOGIN_REQUEST = Pattern.compile("/v1/auth/login-requests/([0-9a-f]+)(/register)?");
    private static final Pattern SURVEY_ANSWERS = Pattern.compile("/v1/surveys/([^/]+)/answers");
    private static final Pattern MEDIA = Pattern.compile("/v1/media/([^/]+)");
    private static final Pattern UPDATE_ARTIFACT = Pattern.compile("/v1/app/update/artifacts/([^/]+)");
    private static final Pattern ADBLOCK = Pattern.compile("/v1/artifacts/adblock/stable/([^/]+)");

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readBody(ex);
            synchronized (this) {
                requests++;
                if (failing > 0) {
                    failing--;
                    throw new Refusal(failStatus, "unavailable", "Temporarily unavailable");
                }
                route(ex, ex.getRequestMethod(), ex.getRequestURI().getRawPath(), body);
            }
        } catch (Refusal r) {
            send(ex, r.status, error(r.code, r.getMessage()));
        } catch (JSONException malformed) {
            send(ex, 400, error("bad_request", "Malformed JSON body"));
        } catch (Exception e) {
            send(ex, 500, error("internal", String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, byte[] body) throws Exception {
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        Matcher m;
        if (post && path.equals("/v1/auth/login-requests")) {
            send(ex, 200, startLogin(ex, json(body)));
        } else if ((m = LOGIN_REQUEST.matcher(path)).matches() && (get || post)) {
            LoginRequest r = loginRequests.get(m.group(1));
            if (r == null) throw new Refusal(404, "login_request_not_found", "Unknown sign-in request");
            if (get && m.group(2) == null) {
                send(ex, 200, new JSONObject().put("status", status(r)));
            } else if (post && m.group(2) != null) {
                send(ex, 200, registerLogin(r, json(body)));
            } else {
                throw new Refusal(405, "method_not_allowed", "Method not allowed");
            }
        } else if (post && path.equals("/v1/auth/pair")) {
            send(ex, 200, pairRequest(ex, json(body)));
        } else if (get && path.equals("/v1/account/live")) {
            Account a = account(ex);
            long revision = a.revision + contentRevision;
            String etag = "\"live-" + a.id.hashCode() + "-" + revision + "\"";
            ex.getResponseHeaders().set("ETag", etag);
            if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
                ex.sendResponseHeaders(304, -1);
            } else {
                send(ex, 200, new JSONObject().put("revision", revision));
            }
        } else if (get && path.equals("/v1/account/subscription")) {
            send(ex, 200, subscription(account(ex)));
        } else if (get && path.equals("/v1/news")) {
            account(ex);
            send(ex, 200, new JSONObject().put("news", new JSONArray(news)));
        } else if (get && path.equals("/v1/messages")) {
            Account a = account(ex);
            JSONArray out = new JSONArray();
            for (String key : new String[] {"*", a.id}) {
                for (JSONObject item : messages.getOrDefault(key, new ArrayList<>())) out.put(item);
            }
            send(ex, 200, new JSONObject().put("messages", out));
        } else if (get && path.equals("/v1/surveys")) {
            Account a = account(ex);
            JSONArray out = new JSONArray();
            for (JSONObject s : surveys) {
                String id = s.optString("id");
                if (!a.answeredSurveys.contains(id)) out.put(s);
            }
            send(ex, 200, new JSONObject().put("surveys", out));
        } else if (get && (m = MEDIA.matcher(path)).matches()) {
            account(ex);
            byte[] image = media.get(m.group(1));
            if (image == null) throw new Refusal(404, "media_not_found", "No such media");
            sendBytes(ex, 200, "image/png", image);
        } else if (post && (m = SURVEY_ANSWERS.matcher(path)).matches()) {
            send(ex, 200, answerSurvey(account(ex), m.group(1), json(body)));
        } else if (post && path.equals("/v1/promo/redeem")) {
            send(ex, 200, redeem(account(ex), json(body).optString("code", "")));
        } else if (get && path.equals("/v1/locations")) {
            account(ex);
            send(ex, 200, locations());
        } else if (get && path.equals("/v1/connect/bundle")) {
            JSONObject real = bundle(account(ex), query(ex));
            if (bundleBody != null) sendBytes(ex, 200, "application/json", bundleBody.getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, real);
        } else if (post && path.equals("/v1/reports/connection")) {
            send(ex, 200, report(session(ex), json(body)));
        } else if (get && path.equals("/v1/app/update/check")) {
            account(ex);
            if (updateManifestText == null) {
                ex.sendResponseHeaders(204, -1);
            } else {
                send(ex, 200, new JSONObject().put("manifest", new JSONObject(updateManifestText))
                        .put("manifestText", updateManifestText).put("signatureB64", updateSignatureB64)
                        .put("notes", new JSONObject().put("title", "Update")
                                .put("changelog", new JSONArray().put("Fixes and improvements")))
                        .put("artifactPath", "/v1/app/update/artifacts/" + updateArtifactFile));
            }
        } else if (get && (m = UPDATE_ARTIFACT.matcher(path)).matches()) {
            account(ex);
            if (apk == null || !m.group(1).equals(updateArtifactFile)) {
                throw new Refusal(404, "artifact_not_found", "No such artifact");
            }
            sendArtifact(ex);
        } else if (get && (m = ADBLOCK.matcher(path)).matches()) {
            adblock(ex, m.group(1));
        } else {
            throw new Refusal(404, "not_found", "No such endpoint");
        }
    }

    // ------------------------------------------------------------------ sign-in

    private JSONObject startLogin(HttpExchange ex, JSONObject req) throws Exception {
        String method = "telegram".equals(req.optString("method")) ? "telegram" : "app";
        LoginRequest r = new LoginRequest(method, "telegram".equals(method) ? Math.max(LOGIN_TTL_SEC, 600) : LOGIN_TTL_SEC);
        // Asked by a signed-in device: the request is its account's offer to a new device.
        if (bearer(ex) != null) r.accountId = session(ex).accountId;
        loginRequests.put(r.requestToken, r);
        String qr = "telegram".equals(method) ? "https://t.me/ixrolio_stand_in_bot?start=" + r.code
                : "ixrolio://pair/" + r.code;
        return new JSONObject().put("requestToken", r.requestToken).put("qrUrl", qr)
                .put("ttlSec", (r.expiresAtMs - System.currentTimeMillis() + 999) / 1000);
    }

    private static String status(LoginRequest r) {
        if (r.used) return "used";
        if (r.expired()) return "expired";
        return r.accountId == null ? "pending" : "approved";
    }

    private JSONObject registerLogin(LoginRequest r, JSONObject req) throws Refusal, JSONException {
        String status = status(r);
        if ("expired".equals(status)) throw new Refusal(410, "login_expired", "The sign-in code has expired");
        if ("used".equals(status)) throw new Refusal(409, "login_used", "The sign-in code was already used");
        if ("pending".equals(status)) throw new Refusal(409, "login_pending", "The sign-in code is not confirmed yet");
        Account a = accounts.get(r.accountId);
        String deviceId = req.optString("deviceId", "").trim();
        Session s = register(a, deviceId.isEmpty() || deviceId.length() > 64 ? "dev-" + hex(6) : deviceId);
        r.used = true;
        return new JSONObject().put("token", s.token).put("deviceId", s.deviceId);
    }

    private Session register(Account a, String deviceId) throws Refusal {
        if (!a.devices.contains(deviceId) && a.devices.size() >= a.deviceLimit) {
            throw new Refusal(403, "device_limit_reached", "The account's device limit is reached");
        }
        // One session per device: signing in again replaces the old token.
        sessions.values().removeIf(s -> s.deviceId.equals(deviceId));
        a.devices.add(deviceId);
        a.revision++;
        Session s = new Session(hex(24), deviceId, a.id);
        sessions.put(s.token, s);
        return s;
    }

    /** Signed in: approve the code's request. Signed out: take over a request another device offered. */
    private JSONObject pairRequest(HttpExchange ex, JSONObject req) throws Exception {
        String code = req.optString("code", "").trim();
        if (bearer(ex) != null) {
            pair(code, account(ex));
            return new JSONObject().put("status", "approved");
        }
        LoginRequest r = byCode(code);
        if (r.accountId == null) {
            throw new Refusal(403, "account_required", "Sign in on a device that has an account first");
        }
        return new JSONObject().put("requestToken", r.requestToken).put("status", status(r));
    }

    private void pair(String code, Account a) throws Refusal {
        LoginRequest r = byCode(code);
        if (r.accountId != null && !r.accountId.equals(a.id)) {
            throw new Refusal(409, "pair_code_used", "The code was confirmed by another account");
        }
        r.accountId = a.id;
    }

    private LoginRequest byCode(String code) throws Refusal {
        for (LoginRequest r : loginRequests.values()) {
            if (r.code.equalsIgnoreCase(code)) {
                if (r.expired()) throw new Refusal(410, "pair_code_expired", "The code has expired; show a new one");
                if (r.used) throw new Refusal(409, "pair_code_used", "The code was already used");
                return r;
            }
        }
        throw new Refusal(404, "pair_code_invalid", "No such code; check it and try again");
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") && h.length() > 7 ? h.substring(7).trim() : null;
    }

    private Session session(HttpExchange ex) throws Refusal {
        String token = bearer(ex);
        if (token == null) throw new Refusal(401, "auth_required", "Sign in first");
        Session s = sessions.get(token);
        if (s == null) throw new Refusal(401, "session_invalid", "The session has ended; sign in again");
        return s;
    }

    private Account account(HttpExchange ex) throws Refusal {
        return accounts.get(session(ex).accountId);
    }

    // ------------------------------------------------------------------ account and content

    private JSONObject subscription(Account a) throws JSONException {
        long now = System.currentTimeMillis();
        boolean active = a.paidUntilMs > now;
        long daysLeft = active ? (a.paidUntilMs - now + DAY_MS - 1) / DAY_MS : 0;
        String plan = active ? a.plan : "none";
        JSONObject out = new JSONObject()
                .put("effectivePlanCode", plan)
                .put("adblockAllowed", a.admin || "premium".equals(plan) || "family".equals(plan))
                .put("accountAdmin", a.admin)
                .put("connectAllowed", active)
                .put("daysLeft", daysLeft)
                .put("deviceLimit", a.deviceLimit)
                .put("devices", a.devices.size());
        if (a.paidUntilMs > 0) out.put("expiresAt", iso(a.paidUntilMs));
        // Renewal reminders while the paid time runs low.
        JSONArray items = new JSONArray();
        if (daysLeft <= 3) {
            items.put(new JSONObject().put("id", "renew-" + a.paidUntilMs / DAY_MS)
                    .put("title", active ? "Подписка скоро закончится" : "Подписка закончилась")
                    .put("text", active ? "Осталось дней: " + daysLeft + ". Продлите подписку." : "Продлите подписку, чтобы подключаться.")
                    .put("everyDays", 1).put("hourFrom", 10).put("hourTo", 21).put("active", true));
        }
        return out.put("reminders", new JSONObject().put("enabled", items.length() > 0).put("items", items));
    }

    private JSONObject answerSurvey(Account a, String id, JSONObject req) throws Exception {
        JSONObject survey = null;
        for (JSONObject s : surveys) if (s.optString("id").equals(id)) survey = s;
        if (survey == null) throw new Refusal(404, "survey_not_found", "No such survey");
        if (a.answeredSurveys.contains(id)) throw new Refusal(409, "survey_already_answered", "Already answered");
        JSONArray given = req.optJSONArray("answers");
        if (given == null || !answersValid(survey.optJSONArray("questions"), given)) {
            throw new Refusal(400, "survey_invalid_answers", "The answers do not fit the survey");
        }
        a.answeredSurveys.add(id);
        a.revision++;
        answers.put(id + "/" + a.id, new JSONObject().put("answers", given));
        JSONObject reward = survey.optJSONObject("reward");
        String kind = reward == null ? "none" : reward.optString("kind", "none");
        JSONObject out = new JSONObject();
        if ("days".equals(kind) && reward.optInt("days", 0) > 0) {
            extend(a, reward.optInt("days"));
            out.put("reward", new JSONObject().put("kind", "days").put("days", reward.optInt("days")));
        } else if ("promo".equals(kind) && reward.optInt("days", 0) > 0) {
            String promo = "SURVEY" + code();
            promos.put(promo, new Promo(reward.optInt("days"), 1, System.currentTimeMillis() + 30L * DAY_MS));
            out.put("reward", new JSONObject().put("kind", "promo").put("days", reward.optInt("days"))
                    .put("promoCode", promo).put("note", reward.optString("note", "")));
        }
        return out;
    }

    /** The survey's rules: known questions, required ones answered, single = one option, lengths. */
    private static boolean answersValid(JSONArray questions, JSONArray given) {
        Map<String, JSONObject> byId = new HashMap<>();
        for (int i = 0; questions != null && i < questions.length(); i++) {
            JSONObject q = questions.optJSONObject(i);
            if (q != null && !q.optString("id").isEmpty()) byId.put(q.optString("id"), q);
        }
        Set<String> answered = new HashSet<>();
        for (int i = 0; i < given.length(); i++) {
            JSONObject a = given.optJSONObject(i);
            JSONObject q = a == null ? null : byId.get(a.optString("questionId"));
            if (q == null || !answered.add(a.optString("questionId"))) return false;
            String type = q.optString("type", "single");
            String text = a.optString("text", "").trim();
            if ("text".equals(type)) {
                if (text.isEmpty() || text.length() > bound(q.optInt("maxLen", 500), 500)) return false;
                continue;
            }
            JSONArray picked = a.optJSONArray("optionIds");
            if (picked == null || picked.length() == 0 || (!"multi".equals(type) && picked.length() != 1)) return false;
            Set<String> known = new HashSet<>();
            JSONArray options = q.optJSONArray("options");
            for (int j = 0; options != null && j < options.length(); j++) {
                String oid = options.optJSONObject(j) == null ? "" : options.optJSONObject(j).optString("id");
                if (!oid.isEmpty()) known.add(oid);
            }
            JSONObject other = q.optJSONObject("other");
            if (other != null && other.optBoolean("enabled")) known.add("__other");
            Set<String> seen = new HashSet<>();
            for (int j = 0; j < picked.length(); j++) {
                if (!known.contains(picked.optString(j)) || !seen.add(picked.optString(j))) return false;
            }
            if (seen.contains("__other")) {
                int max = other.optInt("maxLen", 200) >= 1 ? Math.min(other.optInt("maxLen", 200), 500) : 200;
                if (text.isEmpty() || text.length() > max) return false;
            }
        }
        for (JSONObject q : byId.values()) {
            if (q.optBoolean("required") && !answered.contains(q.optString("id"))) return false;
        }
        return true;
    }

    private static int bound(int value, int max) {
        return value >= 1 ? Math.min(value, max) : max;
    }

    private JSONObject redeem(Account a, String code) throws Exception {
        Promo p = promos.get(code.trim().toUpperCase(Locale.ROOT));
        if (p == null) throw new Refusal(404, "promo_invalid", "No such promo code");
        if (p.expiresAtMs > 0 && p.expiresAtMs <= System.currentTimeMillis()) {
            throw new Refusal(410, "promo_expired", "The promo code has expired");
        }
        if (p.usedBy.contains(a.id) || p.usedBy.size() >= p.maxUses) {
            throw new Refusal(409, "promo_used", "The promo code was already used");
        }
        p.usedBy.add(a.id);
        extend(a, p.days);
        return new JSONObject().put("days", p.days).put("subscription", subscription(a));
    }

    private static void extend(Account a, int days) {
        a.paidUntilMs = Math.max(a.paidUntilMs, System.currentTimeMillis()) + days * DAY_MS;
        a.revision++;
    }

    // ------------------------------------------------------------------ locations and bundle

    private JSONObject locations() throws JSONException {
        double[][] points = {{60.17, 24.94}, {52.37, 4.90}, {48.86, 2.35}};
        JSONArray regions = new JSONArray();
        JSONArray nodeList = new JSONArray();
        for (int i = 0; i < nodes.size(); i++) {
            String[] n = nodes.get(i);
            regions.put(new JSONObject().put("id", n[0]).put("country", n[1])
                    .put("name", new JSONObject().put("ru", n[2]).put("en", n[3]))
                    .put("lat", points[i % points.length][0]).put("lon", points[i % points.length][1])
                    .put("available", true));
            nodeList.put(new JSONObject().put("id", "node-" + n[0]).put("code", n[0] + "-1").put("role", "exit")
                    .put("regionPool", n[0]).put("countryCode", n[1]));
        }
        return new JSONObject().put("regions", regions).put("nodes", nodeList);
    }

    private JSONObject bundle(Account a, Map<String, String> query) throws Exception {
        if (!subscription(a).getBoolean("connectAllowed")) {
            throw new Refusal(403, "plan_disabled", "No active subscription");
        }
        String region = query.getOrDefault("region", "");
        long now = System.currentTimeMillis();
        long ttl = 600;
        JSONArray candidates = new JSONArray();
        String firstRegion = null;
        for (String[] n : nodes) {
            if (!region.isEmpty() && !region.equalsIgnoreCase(n[0])) continue;
            if (firstRegion == null) firstRegion = n[0];
            candidates.put(candidate(a, n));
        }
        // The first candidate also offers a chained runtime, to its own node, for whitelist-filtered networks.
        if (firstRegion != null) {
            candidates.getJSONObject(0).put("clientRuntimeWhitelist", runtime(a, firstRegion, true))
                    .put("chainPolicy", new JSONObject().put("minAppVersion", "0.9.0")
                            .put("applyOn", new JSONArray().put("whitelist")));
        }
        return new JSONObject().put("generatedAt", iso(now)).put("expiresAt", iso(now + ttl * 1000L))
                .put("ttlSeconds", ttl).put("region", region).put("network", query.getOrDefault("network", ""))
                .put("candidates", candidates);
    }

    private JSONObject candidate(Account a, String[] n) throws JSONException {
        return new JSONObject().put("id", "cand-" + n[0]).put("protocol", "vless-reality")
                .put("transport", "tcp").put("transportFamily", "tcp")
                .put("serverId", "srv-" + n[0]).put("endpointId", "ep-" + n[0])
                .put("server", new JSONObject().put("id", "srv-" + n[0]).put("countryCode", n[1])
                        .put("regionPool", n[0]).put("name", new JSONObject().put("ru", n[2]).put("en", n[3]))
                        .put("whitelistedIp", false))
                .put("endpoint", new JSONObject().put("host", "127.0.0.1").put("port", NODE_PORT))
                .put("relayPolicy", new JSONObject().put("mode", "direct").put("relayEndpointIds", new JSONArray()))
                .put("relayEndpoints", new JSONArray())
                .put("clientRuntime", runtime(a, n[0], false));
    }

    /** A sing-box client config: TUN in, VLESS-Reality proxy out to the node, direct and block. */
    private JSONObject runtime(Account a, String region, boolean chained) throws JSONException {
        JSONObject proxy = new JSONObject().put("type", "vless").put("tag", "proxy")
                .put("server", "127.0.0.1").put("server_port", NODE_PORT)
                .put("uuid", java.util.UUID.nameUUIDFromBytes((a.id + "/" + region).getBytes(StandardCharsets.UTF_8)).toString())
                .put("flow", "xtls-rprx-vision")
                .put("tls", new JSONObject().put("enabled", true).put("server_name", "www.microsoft.com")
                        .put("utls", new JSONObject().put("enabled", true).put("fingerprint", "chrome"))
                        .put("reality", new JSONObject().put("enabled", true)
                                .put("public_key", "stand-in-" + region).put("short_id", "0123abcd")));
        JSONArray outbounds = new JSONArray().put(proxy);
        if (chained) {
            // Whitelist-filtered networks reach the node through an entry relay (the Xray sidecar's chain).
            outbounds.put(new JSONObject(proxy.toString()).put("tag", "whitelist-entry").put("server_port", NODE_PORT + 1)
                    .put("uuid", java.util.UUID.nameUUIDFromBytes((a.id + "/entry").getBytes(StandardCharsets.UTF_8)).toString()));
            proxy.put("detour", "whitelist-entry");
        }
        outbounds.put(new JSONObject().put("type", "direct").put("tag", "direct"))
                .put(new JSONObject().put("type", "block").put("tag", "block"));
        JSONObject singBox = new JSONObject()
                .put("log", new JSONObject().put("level", "warn"))
                .put("dns", new JSONObject()
                        .put("servers", new JSONArray().put(new JSONObject().put("tag", "remote").put("type", "tcp")
                                .put("server", "127.0.0.1").put("detour", "proxy")))
                        .put("final", "remote"))
                .put("inbounds", new JSONArray().put(new JSONObject().put("type", "tun").put("tag", "tun-in")
                        .put("address", new JSONArray().put("172.19.0.1/30")).put("mtu", 1500)
                        .put("auto_route", true).put("stack", "system")))
                .put("outbounds", outbounds)
                .put("route", new JSONObject().put("final", "proxy").put("auto_detect_interface", true)
                        // The ad-block rule set the app keeps in its working folder and updates.
                        .put("rule_set", new JSONArray().put(new JSONObject().put("tag", "orbita-adblock")
                                .put("type", "local").put("format", "binary").put("path", "rulesets/adblock-active.srs")))
                        .put("rules", new JSONArray().put(new JSONObject().put("protocol", "dns").put("action", "hijack-dns"))
                                .put(new JSONObject().put("rule_set", "orbita-adblock").put("outbound", "block"))));
        return new JSONObject().put("status", "ready").put("engine", "sing-box").put("singBox", singBox);
    }

    // ------------------------------------------------------------------ reports

    private JSONObject report(Session s, JSONObject body) throws Exception {
        String id = body.optString("clientReportId", "").trim();
        String deviceId = body.optString("deviceId", "").trim();
        if (id.isEmpty() || deviceId.isEmpty()) {
            throw new Refusal(400, "report_invalid", "clientReportId and deviceId are required");
        }
        if (!deviceId.equals(s.deviceId)) throw new Refusal(403, "report_device_mismatch", "Not this session's device");
        String key = deviceId + "/" + id;
        boolean duplicate = reports.containsKey(key);
        if (!duplicate) reports.put(key, body.put("receivedAt", iso(System.currentTimeMillis())));
        return new JSONObject().put("accepted", true).put("duplicate", duplicate);
    }

    // ------------------------------------------------------------------ artifacts

    private void sendArtifact(HttpExchange ex) throws IOException {
        String etag = "\"" + apkSha256 + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        String ifRange = ex.getRequestHeaders().getFirst("If-Range");
        Matcher r = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range.trim());
        if (r != null && r.matches() && (ifRange == null || ifRange.equals(etag))) {
            long from = Long.parseLong(r.group(1));
            if (from >= apk.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + apk.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
            byte[] tail = java.util.Arrays.copyOfRange(apk, (int) from, apk.length);
            sendBytes(ex, 206, "application/vnd.android.package-archive", tail);
        } else {
            sendBytes(ex, 200, "application/vnd.android.package-archive", apk);
        }
    }

    private void adblock(HttpExchange ex, String name) throws Exception {
        if (adblockManifest == null) throw new Refusal(404, "filter_not_published", "No filter is published");
        if ("manifest.json".equals(name)) {
            ex.getResponseHeaders().set("ETag", adblockEtag);
            if (adblockEtag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
                ex.sendResponseHeaders(304, -1);
            } else {
                sendBytes(ex, 200, "application/json", adblockManifest);
            }
        } else if ("manifest.sig".equals(name)) {
            sendBytes(ex, 200, "application/octet-stream", adblockSignature);
        } else if (("rules-" + rulesSha256 + ".srs").equals(name)) {
            sendBytes(ex, 200, "application/octet-stream", rules);
        } else {
            throw new Refusal(404, "artifact_not_found", "No such artifact");
        }
    }

    // ------------------------------------------------------------------ helpers

    private static JSONObject error(String code, String description) {
        try {
            return new JSONObject().put("code", code).put("description", description == null ? "" : description);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        sendBytes(ex, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                if (out.size() + n > 1024 * 1024) throw new IOException("request body too large");
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static JSONObject json(byte[] body) throws JSONException {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private byte[] sign(String keyFile, byte[] data) throws Exception {
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(
                new PKCS8EncodedKeySpec(Files.readAllBytes(new File(keys, keyFile).toPath())));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key);
        signer.update(data);
        return signer.sign();
    }

    static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    private static String hex(int bytes) {
        byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        StringBuilder out = new StringBuilder();
        for (byte b : raw) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    /** Eight characters that read unambiguously off a screen. */
    private static String code() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 8; i++) out.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return out.toString();
    }
}
