/*
 * Fetches signed update offers and downloads update artifacts, trying each endpoint from
 * endpoints() in order until one answers usefully. check() hands back the raw manifest text bytes
 * and signature for AppUpdatePolicy.evaluate to authenticate. download() then takes the accepted
 * Release and writes the artifact into a per-version file under the app's files directory. It
 * resumes a partial file with a Range request and returns the file only when both size and SHA-256
 * match. Every request goes through open(), which applies pinned TLS, timeouts, no redirects and
 * an optional bearer token, and trustedKeys supplies the keys evaluate verifies against.
 */
package com.ixrolio.user;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Network adapter for update checks and artifact download. Trust is decided
 * by AppUpdatePolicy over bytes this class hands it.
 */
final class AppUpdateManager {

    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 60_000;
    /**
     * Upper bound on artifact size, 300 MiB or 314,572,800 bytes; download refuses any release
     * claiming more, even from an accepted manifest.
     */
    private static final long HARD_SIZE_CEILING = 300L * 1024 * 1024;

    private final Context context;

    AppUpdateManager(Context context) {
        // Keeps the application context rather than the caller's, so a long-lived manager does not
        // hold on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * check and download walk this list front to back, so its order is the failover order.
     */
    static List<String> endpoints() {
        return HostOverrides.apiEndpoints(ConnectionPolicy.parseApiEndpoints(
                "https://primary.example,https://203.0.113.10:9443,https://backup.example",
                "https://primary.example"
        ));
    }

    /**
     * If pinned TLS setup throws, the connection is disconnected before rethrowing, so no
     * half-configured connection is returned; with redirects off, a 3xx reaches the caller as a
     * plain status.
     */
    private HttpURLConnection open(String endpoint, String path, String bearerToken) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + path).openConnection();
        try {
            PinnedApiTls.configure(connection, endpoint, PinnedApiTls.socketFactory(context));
        } catch (Exception tlsError) {
            connection.disconnect();
            throw tlsError;
        }
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(false);
        // A null or empty token sends no Authorization header at all.
        if (bearerToken != null && !bearerToken.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
        }
        return connection;
    }

    // Returns null when there is no signed offer (204) or the status is not one
    // to fail over on; other failures try the next endpoint.
    Offer check(String bearerToken) {
        for (String endpoint : endpoints()) {
            HttpURLConnection connection = null;
            try {
                connection = open(endpoint, "/v1/app/update/check", bearerToken);
                connection.setRequestMethod("GET");
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_NO_CONTENT) return null;
                if (status != HttpURLConnection.HTTP_OK) {
                    if (!ConnectionPolicy.shouldFailOverHttpStatus(status)) return null;
                    continue;
                }
                // The body is capped at 256 KiB (262,144 bytes); a larger body throws in readAll
                // and the next endpoint is tried.
                String body = readAll(connection.getInputStream(), 256 * 1024);
                JSONObject response = new JSONObject(body);
                JSONObject manifest = response.optJSONObject("manifest");
                String signatureB64 = response.optString("signatureB64", "");
                // A response without a manifest object or signature is treated like a failed
                // endpoint, not like "no update".
                if (manifest == null || signatureB64.isEmpty()) continue;
                String manifestText = response.optString("manifestText", "");
                if (manifestText.isEmpty()) continue; // signature needs the exact bytes
                // Only manifestText becomes the bytes passed on; notes and artifactPath sit
                // outside that text. A malformed base64 signature throws here and falls through to
                // the next endpoint.
                return new Offer(
                        manifestText.getBytes("UTF-8"),
                        Base64.decode(signatureB64, Base64.DEFAULT),
                        response.optJSONObject("notes"),
                        response.optString("artifactPath", "")
                );
            } catch (Exception ignored) {
                // try the next endpoint
            } finally {
                // Runs on every path, including the returns inside the try.
                if (connection != null) connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Called on the downloading thread after each written chunk, with bytes on disk so far and the
     * release's declared size.
     */
    interface ProgressListener {
        void onProgress(long downloadedBytes, long totalBytes);
    }

    /**
     * Resumes into a partially downloaded artifact file when one exists and
     * verifies size and SHA-256 once the whole artifact is present.
     */
    File download(AppUpdatePolicy.Release release, String artifactPath, String bearerToken,
                  ProgressListener progress, AtomicBoolean cancelled) {
        // A zero, negative or over-ceiling size is refused before any file is touched.
        if (release.artifactSizeBytes <= 0 || release.artifactSizeBytes > HARD_SIZE_CEILING) {
            return null;
        }
        File target = downloadFile(context, release);
        // Bytes already in the per-version file become the resume point; for example, 40 MiB on
        // disk produces the header bytes=41943040-.
        long offset = target.exists() ? target.length() : 0;
        // A file longer than the artifact cannot be a prefix of it, so it is deleted and the
        // download restarts from zero; if the delete fails, nothing is appended to it.
        if (offset > release.artifactSizeBytes) {
            if (!target.delete()) return null;
            offset = 0;
        }
        // A file of the whole size has nothing left to ask for: it is verified as it is, and only
        // one that fails verification is downloaded again.
        if (offset == release.artifactSizeBytes) {
            if (release.artifactSha256.equalsIgnoreCase(sha256Of(target))) return target;
            if (!target.delete()) return null;
            offset = 0;
        }
        for (String endpoint : endpoints()) {
            HttpURLConnection connection = null;
            try {
                connection = open(endpoint, artifactPath, bearerToken);
                connection.setRequestMethod("GET");
                if (offset > 0) {
                    connection.setRequestProperty("Range", "bytes=" + offset + "-");
                    // The expected hash is sent as the If-Range entity tag, so a server that
                    // answers 200 instead of 206 is sending the whole artifact from byte zero.
                    connection.setRequestProperty("If-Range", "\"" + release.artifactSha256 + "\"");
                }
                int status = connection.getResponseCode();
                boolean resuming = status == HttpURLConnection.HTTP_PARTIAL;
                if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                    if (!ConnectionPolicy.shouldFailOverHttpStatus(status)) return null;
                    continue;
                }
                if (!resuming) offset = 0; // the server sent the whole artifact
                // The append flag equals resuming: a 206 appends after the existing bytes, while a
                // 200 truncates the file and rewrites it.
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(target, resuming)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = input.read(buffer)) > 0) {
                        // Cancellation is checked once per 64 KiB chunk, before writing; the
                        // partial file stays on disk, so a later call resumes from it.
                        if (cancelled != null && cancelled.get()) return null;
                        output.write(buffer, 0, read);
                        offset += read;
                        // Writing past the declared size leaves an oversized file, which the next
                        // call deletes before starting over.
                        if (offset > release.artifactSizeBytes) return null; // lying server
                        if (progress != null) progress.onProgress(offset, release.artifactSizeBytes);
                    }
                    output.flush();
                }
                // The file length is checked after the stream closes, so a short response moves on
                // to the next endpoint, resuming from whatever is on disk.
                if (target.length() != release.artifactSizeBytes) {
                    offset = target.length();
                    continue; // truncated stream; next endpoint resumes via Range
                }
                // sha256Of returns an empty string when it cannot read the file, which never
                // equals a 64-digit hash, so an unreadable file counts as corrupt too.
                if (!release.artifactSha256.equalsIgnoreCase(sha256Of(target))) {
                    target.delete(); // corrupt cannot be resumed from
                    return null;
                }
                return target;
            } catch (Exception ignored) {
                // Bytes written before the failure stay on disk, so the next endpoint resumes
                // after them.
                offset = target.exists() ? target.length() : 0;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        return null;
    }

    /**
     * The name depends only on versionCode, so every endpoint and every retry for one release
     * share a single partial file.
     */
    static File downloadFile(Context context, AppUpdatePolicy.Release release) {
        File dir = new File(context.getFilesDir(), "updates");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, "orbitavpn-" + release.versionCode + ".apk");
    }

    /**
     * Deletes cached artifacts for every build other than the one to keep.
     */
    static void forgetDownloads(Context context, int keepVersionCode) {
        // listFiles gives null when the directory is absent or unreadable, which here means there
        // is nothing to delete.
        File[] files = new File(context.getFilesDir(), "updates").listFiles();
        if (files == null) return;
        for (File file : files) {
            // The name is built the same way as in downloadFile, so only the kept version's file
            // survives; failed deletes are ignored.
            if (!file.getName().equals("orbitavpn-" + keepVersionCode + ".apk")) {
                file.delete();
            }
        }
    }

    /**
     * Streams the file in 64 KiB chunks and returns 64 lowercase hex characters; any failure
     * returns an empty string instead of throwing.
     */
    static String sha256Of(File file) {
        try (FileInputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0) digest.update(buffer, 0, read);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
            return hex.toString();
        } catch (Exception failed) {
            return "";
        }
    }

    /**
     * Reads both key assets in a fixed order and skips any that are missing, unreadable or empty,
     * so the list holds zero to two keys; evaluate rejects when it is empty.
     */
    static List<byte[]> trustedKeys(Context context) {
        List<byte[]> keys = new ArrayList<>();
        for (String asset : Arrays.asList("public-key.spki.der", "public-key-v2.spki.der")) {
            try (InputStream input = context.getAssets().open("app-update/" + asset)) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
                if (output.size() > 0) keys.add(output.toByteArray());
            } catch (Exception ignored) {
                // A missing key is simply not trusted.
            }
        }
        return keys;
    }

    /**
     * Throws once more than limit bytes are buffered, checked after each 8 KiB chunk, so at most
     * limit plus one chunk is held before the UTF-8 decode.
     */
    private static String readAll(InputStream input, int limit) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) > 0) {
            output.write(buffer, 0, read);
            if (output.size() > limit) throw new IllegalStateException("too large");
        }
        return output.toString("UTF-8");
    }

    /**
     * Nothing in an Offer is relied on until evaluate accepts manifestBytes with signature.
     */
    static final class Offer {
        final byte[] manifestBytes;
        final byte[] signature;
        final JSONObject notes;
        final String artifactPath;

        Offer(byte[] manifestBytes, byte[] signature, JSONObject notes, String artifactPath) {
            this.manifestBytes = manifestBytes;
            this.signature = signature;
            this.notes = notes;
            this.artifactPath = artifactPath;
        }
    }
}
