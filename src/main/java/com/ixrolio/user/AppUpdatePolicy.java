/*
 * Decides, from a signed update manifest, whether an update is available, absent or rejected.
 * evaluate first checks its inputs and verifies the signature over the raw bytes with any trusted
 * EC key. Only then does it parse the JSON and check identity fields, timestamps, version, hash,
 * size and artifact name in that order, returning the first failure as a reason code. Only a
 * manifest that passes every check is compared against the installed and already-seen version
 * codes. Helpers derive the expected artifact name, parse timestamps and extract a bounded
 * changelog.
 */
package com.ixrolio.user;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pure update-trust logic with no Android or network dependency: a failure
 * here must be a rejection, never an install.
 */
public final class AppUpdatePolicy {
    public static final String SCHEMA = "ixrolio.androidUpdate";
    public static final String PRODUCT = "orbitavpn-android";
    public static final String CHANNEL = "stable";
    public static final String APPLICATION_ID = "com.ixrolio.user";

    /**
     * AVAILABLE and NONE both carry the parsed release; REJECTED carries null and a reason code.
     */
    public enum Decision { AVAILABLE, NONE, REJECTED }

    public static final class Release {
        public final int versionCode;
        public final String versionName;
        public final String artifactSha256;
        public final long artifactSizeBytes;
        public final String artifactFile;
        public final boolean mandatory;
        public final int minInstallableVersionCode;

        /**
         * Missing fields default to 0, empty or false; evaluate rejects those defaults for
         * version, hash, size and name, while a missing floor stays 0.
         */
        Release(JSONObject artifact) {
            versionCode = artifact.optInt("versionCode", 0);
            versionName = artifact.optString("versionName", "");
            artifactSha256 = artifact.optString("artifactSha256", "");
            artifactSizeBytes = artifact.optLong("artifactSizeBytes", 0);
            artifactFile = artifact.optString("artifactFile", "");
            mandatory = artifact.optBoolean("mandatory", false);
            minInstallableVersionCode = artifact.optInt("minInstallableVersionCode", 0);
        }
    }

    public static final class Result {
        public final Decision decision;
        public final Release release;
        public final String reason;

        Result(Decision decision, Release release, String reason) {
            this.decision = decision;
            this.release = release;
            this.reason = reason;
        }
    }

    private AppUpdatePolicy() {}

    /**
     * Authenticates the exact manifest bytes against the trusted keys before
     * trusting any field of them.
     */
    public static Result evaluate(byte[] manifestBytes,
                                  byte[] signature,
                                  List<byte[]> trustedKeys,
                                  int installedVersionCode,
                                  int seenVersionCode,
                                  long nowMs) {
        if (manifestBytes == null || manifestBytes.length == 0) {
            return reject("empty_manifest");
        }
        if (signature == null || signature.length == 0) {
            return reject("no_signature");
        }
        if (trustedKeys == null || trustedKeys.isEmpty()) {
            return reject("no_trusted_keys");
        }
        // The cheap checks above run first, and no manifest is parsed unless some trusted key
        // verifies these exact bytes.
        if (!signatureValid(manifestBytes, signature, trustedKeys)) {
            return reject("bad_signature");
        }

        JSONObject manifest;
        try {
            // Parses the same bytes that were verified, decoded as UTF-8, so every field read
            // below is exactly what was signed.
            manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
        } catch (Exception unparsable) {
            return reject("unparsable");
        }
        // Identity: an authentic manifest for some OTHER target must not update
        // this one.
        if (!SCHEMA.equals(manifest.optString("schema"))) return reject("wrong_schema");
        // Accept exactly the one layout this build understands, so a future
        // version can never be fed to this parser as if it were v1.
        if (manifest.optInt("schemaVersion", 0) != 1) return reject("wrong_schema");
        if (!PRODUCT.equals(manifest.optString("product"))) return reject("wrong_product");
        if (!CHANNEL.equals(manifest.optString("channel"))) return reject("wrong_channel");
        if (!APPLICATION_ID.equals(manifest.optString("applicationId"))) return reject("wrong_package");

        // parseInstant gives 0 for a missing or malformed value, which the next check rejects;
        // expiry must also fall strictly after generation.
        long expiresAt = parseInstant(manifest.optString("expiresAt"));
        long generatedAt = parseInstant(manifest.optString("generatedAt"));
        if (expiresAt <= 0 || generatedAt <= 0 || expiresAt <= generatedAt) {
            return reject("bad_timestamps");
        }
        // An expiry equal to nowMs already counts as expired.
        if (expiresAt <= nowMs) return reject("expired");

        Release release = new Release(manifest);
        if (release.versionCode <= 0 || release.versionName.isEmpty()) {
            return reject("bad_version");
        }
        // Only lowercase hex passes here, while download compares hashes case-insensitively.
        if (!release.artifactSha256.matches("[0-9a-f]{64}")) return reject("bad_sha256");
        if (release.artifactSizeBytes <= 0) return reject("bad_size");
        if (!release.artifactFile.equals(artifactFileName(release.versionCode, release.artifactSha256))) {
            // The artifact name must be the one derived from version and hash.
            return reject("bad_artifact_name");
        }

        // A build older than the floor is not updated in place.
        if (installedVersionCode < release.minInstallableVersionCode) {
            // For example, installed 10 with a floor of 12 is rejected even when the offered
            // versionCode 15 is newer.
            return reject("revoked_path");
        }
        // Checked after the floor, so an equal or older release yields NONE with the release
        // attached, not a rejection.
        if (release.versionCode <= installedVersionCode) {
            return new Result(Decision.NONE, release, "not_newer");
        }
        // For example, with installed 10 and seen 12, an offer of 12 gives NONE and an offer of 13
        // gives AVAILABLE.
        if (release.versionCode <= seenVersionCode) {
            // Already offered (possibly dismissed): do not re-nag.
            return new Result(Decision.NONE, release, "already_seen");
        }
        return new Result(Decision.AVAILABLE, release, "ok");
    }

    /**
     * Takes at most the first 16 characters of the hash; a null or short hash yields a short or
     * empty prefix rather than an exception.
     */
    public static String artifactFileName(int versionCode, String sha256) {
        String hex = sha256 == null ? "" : sha256;
        String prefix = hex.substring(0, Math.min(16, hex.length()));
        return "orbitavpn-" + versionCode + "-" + prefix + ".apk";
    }

    private static Result reject(String reason) {
        return new Result(Decision.REJECTED, null, reason);
    }

    /**
     * Each non-empty entry is decoded as an X.509-encoded EC public key and tried with
     * SHA256withECDSA; the first key that verifies returns true.
     */
    private static boolean signatureValid(byte[] bytes, byte[] signature, List<byte[]> keys) {
        // Any key in the list may verify; the caller never learns WHICH key
        // matched.
        for (byte[] spki : keys) {
            if (spki == null || spki.length == 0) continue;
            try {
                PublicKey publicKey = KeyFactory.getInstance("EC")
                        .generatePublic(new X509EncodedKeySpec(spki));
                Signature verifier = Signature.getInstance("SHA256withECDSA");
                verifier.initVerify(publicKey);
                verifier.update(bytes);
                if (verifier.verify(signature)) return true;
            } catch (Exception notThis) {
                // Try the next key; a bad key in the set must not block the rest.
            }
        }
        return false;
    }

    /**
     * Parses only the first 19 characters as a UTC yyyy-MM-dd'T'HH:mm:ss value and does not read
     * the rest; anything shorter than 20 characters or unparsable gives 0.
     */
    static long parseInstant(String value) {
        if (value == null || value.length() < 20) return 0;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(value.substring(0, 19)).getTime();
        } catch (Exception invalid) {
            return 0;
        }
    }

    /**
     * Trims each changelog entry in order, drops blank ones and cuts each to 200 characters; null
     * notes or a missing array give an empty list.
     */
    public static List<String> changelogFrom(JSONObject notes) {
        List<String> lines = new ArrayList<>();
        if (notes == null) return lines;
        JSONArray entries = notes.optJSONArray("changelog");
        if (entries == null) return lines;
        for (int i = 0; i < entries.length(); i++) {
            String line = entries.optString(i, "").trim();
            if (!line.isEmpty()) {
                lines.add(line.length() > 200 ? line.substring(0, 200) : line);
            }
        }
        return lines;
    }
}
