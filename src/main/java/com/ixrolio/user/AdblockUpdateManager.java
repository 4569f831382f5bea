/*
 * Downloads a signed ad-block rule artifact from the first API endpoint that completes a pass,
 * verifies it, and hands it to LocalTrafficPolicyStore for staging and promotion. update gates on
 * shouldCheck, walks the endpoint list through updateFromEndpoint, and records success or a
 * jittered failure backoff in the "ixrolio-user" preferences. Each pass fetches the manifest and
 * checks its contract and ECDSA signature. It then rejects downgrades and quarantined hashes,
 * fetches the artifact, checks its size and SHA-256, and runs the caller's validator before
 * promotion. Keys written here are read back by shouldCheck and later passes.
 */
package com.ixrolio.user;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

final class AdblockUpdateManager {
    private static final String TAG = "AdblockUpdate";
    /**
     * Minimum gap between successful checks; failures are governed instead by the backoff
     * constants through adblockUpdateNextAttemptAtMs.
     */
    private static final long CHECK_INTERVAL_MS = 24L * 60L * 60L * 1000L;
    private static final long FAILURE_BACKOFF_1_MS = 15L * 60L * 1000L;
    private static final long FAILURE_BACKOFF_2_MS = 60L * 60L * 1000L;
    private static final long FAILURE_BACKOFF_MAX_MS = 6L * 60L * 60L * 1000L;
    /**
     * These caps bound each response in readBounded; the artifact cap also bounds the manifest's
     * declared sizeBytes.
     */
    private static final int MAX_MANIFEST_BYTES = 32 * 1024;
    private static final int MAX_SIGNATURE_BYTES = 1024;
    private static final int MAX_ARTIFACT_BYTES = 4 * 1024 * 1024;
    private static final String KEY_ID = "orbita-adblock-p256-v1";
    private static final String PUBLIC_KEY_ASSET = "adblock/public-key.spki.der";
    private static final String BASE_PATH = "/v1/artifacts/adblock/stable/";

    private AdblockUpdateManager() {}

    /**
     * Three gates apply in order: the feature must be enabled and allowed, any failure backoff
     * must have elapsed, and a day must have passed since the last successful check unless none
     * has been recorded.
     */
    static boolean shouldCheck(SharedPreferences prefs, long nowMs) {
        if (prefs == null) return false;
        if (!LocalTrafficPolicyStore.isAdblockEnabled(prefs) || !LocalTrafficPolicyStore.isAdblockAllowed(prefs)) return false;
        long nextAttemptAt = prefs.getLong("adblockUpdateNextAttemptAtMs", 0L);
        if (nextAttemptAt > nowMs) return false;
        long lastCheckedAt = prefs.getLong("adblockUpdateLastCheckedAtMs", 0L);
        return lastCheckedAt <= 0L || nowMs - lastCheckedAt >= CHECK_INTERVAL_MS;
    }

    /**
     * Returns true only when a new artifact was promoted; applyWhenInstalled runs only in that
     * case, synchronously on the calling thread.
     */
    static boolean update(Context context, CandidateValidator validator, Runnable applyWhenInstalled) {
        if (context == null) return false;
        SharedPreferences prefs = context.getSharedPreferences("ixrolio-user", Context.MODE_PRIVATE);
        // Wall-clock time gates the check, seeds the backoff jitter, and is compared with manifest
        // expiry parsed as UTC.
        long now = System.currentTimeMillis();
        if (!shouldCheck(prefs, now)) return false;
        Exception endpointFailure = null;
        for (String endpoint : HostOverrides.apiEndpoints(ConnectionPolicy.parseApiEndpoints(
                "https://api.vpn-service.example,https://203.0.113.10:9443,https://api-mirror-1.vpn-service.example",
                "https://api.vpn-service.example"))) {
            try {
                UpdateResult result = updateFromEndpoint(context, prefs, endpoint, now, validator);
                // Any normal return, including not-modified, quarantined or up-to-date, counts as
                // a successful check: it clears the failure count and backoff and stores the
                // status string.
                prefs.edit()
                    .putLong("adblockUpdateLastCheckedAtMs", now)
                    .putInt("adblockUpdateFailureCount", 0)
                    .remove("adblockUpdateNextAttemptAtMs")
                    .putString("adblockUpdateStatus", result.status)
                    .apply();
                if (result.installed && applyWhenInstalled != null) {
                    applyWhenInstalled.run();
                }
                return result.installed;
            } catch (Exception ex) {
                endpointFailure = ex;
                // A status outside the fail-over set is a definite answer, so the remaining
                // endpoints are skipped; every other exception, including signature, hash or
                // downgrade failures, moves on to the next endpoint.
                if (ex instanceof NonRetryableResponse) break;
                // Otherwise try the next endpoint.
            }
        }
        // The count is capped at 16; failureBackoffMs treats every count from 3 upward alike, so
        // the cap only keeps the stored value bounded.
        int failures = Math.min(16, prefs.getInt("adblockUpdateFailureCount", 0) + 1);
        prefs.edit()
            .putLong("adblockUpdateLastAttemptAtMs", now)
            .putInt("adblockUpdateFailureCount", failures)
            .putLong("adblockUpdateNextAttemptAtMs", now + failureBackoffMs(failures, now))
            .putString("adblockUpdateStatus", "failed")
            .apply();
        AppLog.w(context, TAG, "Signed filter update failed: " +
                (endpointFailure == null ? "unknown" : endpointFailure.getClass().getSimpleName()));
        return false;
    }

    private static UpdateResult updateFromEndpoint(Context context, SharedPreferences prefs,
                                                   String endpoint, long now, CandidateValidator validator)
            throws Exception {
        boolean currentKnownFresh = prefs.getBoolean("adblockCurrentVerified", false)
                && prefs.getLong("adblockCurrentManifestExpiresAtMs", 0L) > now;
        // A stale signed manifest must be refetched even if its current ETag matches;
        // otherwise a healthy origin would suppress the replacement indefinitely.
        String oldEtag = currentKnownFresh ? prefs.getString("adblockUpdateManifestEtag", "") : "";
        HttpResult manifest = get(context, endpoint, BASE_PATH + "manifest.json",
                MAX_MANIFEST_BYTES, oldEtag);
        // A 304 returns without touching any stored version or expiry, and update still records it
        // as a successful check.
        if (manifest.status == HttpURLConnection.HTTP_NOT_MODIFIED) return new UpdateResult(false, "not-modified");
        if (manifest.status != HttpURLConnection.HTTP_OK) throw new IOException("Manifest HTTP " + manifest.status);
        // Contract checks run on the raw bytes before the signature is fetched, so a failing
        // manifest costs no further request; the signature is then verified over exactly these
        // bytes.
        JSONObject meta = new JSONObject(new String(manifest.body, StandardCharsets.UTF_8));
        validateManifest(meta, now);
        HttpResult signature = get(context, endpoint, BASE_PATH + "manifest.sig", MAX_SIGNATURE_BYTES, "");
        if (signature.status != HttpURLConnection.HTTP_OK) throw new IOException("Signature HTTP " + signature.status);
        verifySignature(context, manifest.body, signature.body);
        String filterVersion = meta.getString("filterVersion");
        String sha256 = meta.getString("sha256").toLowerCase(Locale.ROOT);
        // The downgrade floor is the highest version ever accepted, or the local policy's filter
        // version when none has been recorded; a lower signed version throws, which update handles
        // as a retryable endpoint failure.
        String highest = prefs.getString("adblockHighestAcceptedVersion", "");
        if (highest.isEmpty()) highest = prefs.getString("localPolicyAdblockFilterVersion", "");
        if (!highest.isEmpty() && compareVersions(filterVersion, highest) < 0) {
            throw new IOException("Signed filter downgrade is not allowed");
        }
        // A hash recorded as rejected is reported as quarantined and is never downloaded again.
        if (sha256.equalsIgnoreCase(prefs.getString("adblockCurrentRejectedSha256", ""))) {
            return new UpdateResult(false, "quarantined");
        }
        // Only a verified install counts as current; with an unverified one the version is empty,
        // so any version not below the floor is downloaded.
        String currentVersion = prefs.getBoolean("adblockCurrentVerified", false)
                ? prefs.getString("adblockCurrentVersion", "") : "";
        // Equal or older than the installed version means no download, but the ETag is stored so
        // the next fresh check can get a 304.
        if (!currentVersion.isEmpty() && compareVersions(filterVersion, currentVersion) <= 0) {
            SharedPreferences.Editor edit = prefs.edit();
            if (!manifest.etag.isEmpty()) edit.putString("adblockUpdateManifestEtag", manifest.etag);
            // A re-signed manifest of the installed artifact renews its expiry.
            if (filterVersion.equals(currentVersion)
                    && sha256.equalsIgnoreCase(prefs.getString("adblockCurrentSha256", ""))) {
                // validateManifest already required a future expiry, so the stored value is always
                // later than now.
                edit.putLong("adblockCurrentManifestExpiresAtMs", parseIsoMs(meta.optString("expiresAt", "")));
            }
            edit.apply();
            return new UpdateResult(false, "up-to-date");
        }
        // artifactFile was constrained to rules-<sha256>.srs, so it cannot add path segments to
        // BASE_PATH.
        HttpResult artifact = get(context, endpoint, BASE_PATH + meta.getString("artifactFile"),
                MAX_ARTIFACT_BYTES, "");
        if (artifact.status != HttpURLConnection.HTTP_OK) throw new IOException("Artifact HTTP " + artifact.status);
        long expectedSize = meta.getLong("sizeBytes");
        // Both the byte length and the SHA-256 named in the signed manifest must match before the
        // candidate is staged.
        if (artifact.body.length != expectedSize || !sha256.equals(LocalTrafficPolicyStore.sha256Bytes(artifact.body))) {
            throw new IOException("Downloaded filter hash/size mismatch");
        }
        if (validator == null) throw new IOException("Filter candidate validator is missing");
        LocalTrafficPolicyStore.stageVerifiedCandidate(context, artifact.body, sha256, expectedSize);
        // The finally block discards the candidate whether validation and promotion succeed or
        // throw; an exception still propagates to update as an endpoint failure.
        try {
            validator.validate(LocalTrafficPolicyStore.ADBLOCK_CANDIDATE_FILE);
            LocalTrafficPolicyStore.promoteVerifiedCandidate(context, sha256, expectedSize,
                    filterVersion, meta.getInt("ruleCount"));
        } finally {
            LocalTrafficPolicyStore.discardCandidate(context);
        }
        // The highest accepted version and expiry are recorded only after promotion succeeded, so
        // a rejected candidate never raises the downgrade floor.
        SharedPreferences.Editor edit = prefs.edit()
            .putString("adblockHighestAcceptedVersion", filterVersion)
            .putLong("adblockCurrentManifestExpiresAtMs", parseIsoMs(meta.optString("expiresAt", "")));
        if (!manifest.etag.isEmpty()) edit.putString("adblockUpdateManifestEtag", manifest.etag);
        edit.apply();
        return new UpdateResult(true, "installed-pending-reconnect");
    }

    private static void validateManifest(JSONObject meta, long now) throws IOException {
        // Every contract field must match exactly; a missing field reads as 0 or an empty string
        // and so fails.
        if (meta.optInt("schemaVersion", 0) != 1
                || !"stable".equals(meta.optString("channel", ""))
                || !"balanced".equals(meta.optString("profile", ""))
                || !KEY_ID.equals(meta.optString("keyId", ""))
                || !"SHA256withECDSA".equals(meta.optString("signatureAlgorithm", ""))
                || !"ASN.1 DER".equals(meta.optString("signatureEncoding", ""))) {
            throw new IOException("Unsupported signed filter contract");
        }
        String sha256 = meta.optString("sha256", "").toLowerCase(Locale.ROOT);
        String artifact = meta.optString("artifactFile", "");
        // Tying the name to the hash means the name alone fixes which bytes are acceptable, and
        // the fixed pattern allows no slashes or extra dots in the request path.
        if (!sha256.matches("[a-f0-9]{64}") || !isSafeArtifactFile(artifact)
                || !artifact.equals("rules-" + sha256 + ".srs")) {
            throw new IOException("Unsafe filter artifact name");
        }
        long size = meta.optLong("sizeBytes", 0L);
        int rules = meta.optInt("ruleCount", 0);
        // filterVersion must be four dot-separated digit groups of 4, 2, 2 and one or more digits;
        // a missing minAppVersion defaults to Integer.MAX_VALUE and is rejected, and
        // minCoreVersion must equal one exact string.
        if (!meta.optString("filterVersion", "").matches("\\d{4}\\.\\d{2}\\.\\d{2}\\.\\d+")
                || size <= 0L || size > MAX_ARTIFACT_BYTES || rules <= 0
                || meta.optInt("minAppVersion", Integer.MAX_VALUE) > 216
                || !"1.13.14".equals(meta.optString("minCoreVersion", ""))) {
            throw new IOException("Incompatible filter artifact");
        }
        // parseIsoMs returns 0 for a missing or malformed timestamp, which this check treats as
        // expired.
        long expiresAt = parseIsoMs(meta.optString("expiresAt", ""));
        if (expiresAt <= now) throw new IOException("Signed filter manifest expired");
    }

    private static void verifySignature(Context context, byte[] manifest, byte[] signature)
            throws Exception {
        byte[] spki;
        // The key is a DER SubjectPublicKeyInfo bundled as an asset and read under the same 1 KiB
        // cap as the signature.
        try (InputStream in = context.getAssets().open(PUBLIC_KEY_ASSET)) {
            spki = readBounded(in, MAX_SIGNATURE_BYTES);
        }
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(manifest);
        // The raw downloaded bytes are verified, so any re-encoding of the JSON by a mirror
        // invalidates the signature.
        if (!verifier.verify(signature)) throw new IOException("Filter signature is invalid");
    }

    private static HttpResult get(Context context, String base, String path, int maxBytes, String etag)
            throws IOException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(base + path);
            conn = (HttpURLConnection) url.openConnection();
            PinnedApiTls.configure(conn, base, PinnedApiTls.socketFactory(context));
            // With redirects disabled, a 3xx comes back as a plain status for the checks below.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(ConnectionPolicy.PER_ENDPOINT_CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(ConnectionPolicy.PER_ENDPOINT_READ_TIMEOUT_MS);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json, application/octet-stream");
            // The ETag is trimmed and sent only when non-blank, so an empty stored ETag always
            // requests the full manifest.
            if (etag != null && !etag.trim().isEmpty()) conn.setRequestProperty("If-None-Match", etag.trim());
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new HttpResult(status, new byte[0], safe(conn.getHeaderField("ETag")));
            }
            // Statuses outside 2xx that ConnectionPolicy does not mark for fail-over raise
            // NonRetryableResponse, which stops the endpoint loop in update.
            if ((status < 200 || status >= 300) && !ConnectionPolicy.shouldFailOverHttpStatus(status)) {
                throw new NonRetryableResponse(status);
            }
            // Fail-over statuses are returned with their error body so the caller can try another endpoint.
            InputStream in = status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream();
            // A missing error stream becomes an empty body.
            byte[] body = in == null ? new byte[0] : readBounded(in, maxBytes);
            return new HttpResult(status, body, safe(conn.getHeaderField("ETag")));
        } finally {
            // disconnect runs on every path, including the early 304 return and thrown exceptions.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Closes the stream it is given; the size check runs before each write, so under a 32 KiB cap
     * 32,768 bytes pass and 32,769 throw.
     */
    private static byte[] readBounded(InputStream in, int maxBytes) throws IOException {
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = input.read(buf)) >= 0) {
                // A zero-length read does not end the loop; only -1 does.
                if (n == 0) continue;
                if (out.size() + n > maxBytes) {
                    throw new IOException("Artifact response is too large");
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    static boolean isSafeArtifactFile(String value) {
        return value != null && value.matches("rules-[a-f0-9]{64}\\.srs");
    }

    /**
     * Compares dot-separated parts numerically, padding the shorter side with zeros: "1.2.3"
     * against "1.2" compares 3 with 0 and returns 1, and "1.10" against "1.9" returns 1 where
     * string order would not.
     */
    static int compareVersions(String left, String right) {
        String[] a = safe(left).split("\\.");
        String[] b = safe(right).split("\\.");
        int length = Math.max(a.length, b.length);
        for (int i = 0; i < length; i++) {
            long av = numericPart(i < a.length ? a[i] : "0");
            long bv = numericPart(i < b.length ? b[i] : "0");
            if (av != bv) return av < bv ? -1 : 1;
        }
        return 0;
    }

    /**
     * The base is 15 minutes for the first failure, 60 for the second and 6 hours from the third
     * on, shifted by up to a tenth of the base either way. For one failure the result lies between
     * 810,000 and 990,000 ms. Equal nowMs and failures give equal delays, and the result never
     * drops below one minute.
     */
    static long failureBackoffMs(int failures, long nowMs) {
        long base = failures <= 1 ? FAILURE_BACKOFF_1_MS
                : failures == 2 ? FAILURE_BACKOFF_2_MS : FAILURE_BACKOFF_MAX_MS;
        long jitterBound = Math.max(1L, base / 10L);
        long mixed = nowMs ^ (failures * 0x9E3779B97F4A7C15L);
        // floorMod keeps the remainder in 0..2*jitterBound even when mixed is negative, so the
        // offset stays within plus or minus jitterBound.
        long offset = Math.floorMod(mixed, 2L * jitterBound + 1L) - jitterBound;
        return Math.max(60_000L, base + offset);
    }

    /**
     * Non-digits are stripped first; a part with no digits, or one too long for a long, counts as
     * 0.
     */
    private static long numericPart(String part) {
        try {
            return Long.parseLong(part == null ? "" : part.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * Only the first 19 characters are parsed, as a UTC date-time to the second, so fractional
     * seconds and any zone suffix are ignored; shorter or unparseable input yields 0.
     */
    private static long parseIsoMs(String value) {
        if (value == null || value.length() < 19) return 0L;
        try {
            // A new formatter is built per call because SimpleDateFormat keeps mutable parse
            // state.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = fmt.parse(value.substring(0, 19));
            return date == null ? 0L : date.getTime();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Also trims, so ETags and version parts are compared without surrounding whitespace.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Receives the staged candidate file name and must throw to reject it; promotion happens only
     * when it returns normally.
     */
    interface CandidateValidator {
        void validate(String file) throws Exception;
    }

    private static final class UpdateResult {
        final boolean installed;
        final String status;

        UpdateResult(boolean installed, String status) {
            this.installed = installed;
            this.status = status;
        }
    }

    private static final class HttpResult {
        final int status;
        final byte[] body;
        final String etag;

        HttpResult(int status, byte[] body, String etag) {
            this.status = status;
            this.body = body;
            this.etag = etag;
        }
    }

    /**
     * Marks a definite non-fail-over status so that update stops trying further endpoints.
     */
    private static final class NonRetryableResponse extends IOException {
        NonRetryableResponse(int status) {
            super("Artifact HTTP " + status);
        }
    }
}
