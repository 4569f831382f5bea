/*
 * Keeps pending connection reports as a JSON array in one file in the app's files directory, and
 * every read or rewrite of it happens under one static lock. The Context overloads resolve the
 * files directory and delegate to the File overloads, logging or swallowing their exceptions.
 * enqueue replaces an entry that has the same report id, pending prunes stale or malformed entries
 * and returns those matching the device and binding, and drop removes entries by id. Each rewrite
 * goes through a synced temporary file, and an empty queue deletes the file.
 */
package com.ixrolio.user;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConnectionReportQueue {
    /**
     * Twenty-four hours, 86,400,000 ms; it is the expiry window and, for entries without evidence,
     * also how far ahead of now an observation time may lie.
     */
    static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;
    /**
     * When the queue grows past this, the entries at the front, which are the oldest, are removed
     * first.
     */
    static final int MAX_ENTRIES = 64;

    static final String FILE_NAME = "connection-reports-pending.json";
    private static final String TAG = "ReportQueue";
    /**
     * A queue file that is empty or larger than 512 KiB reads as an empty queue, so the next write
     * replaces it.
     */
    private static final long MAX_FILE_BYTES = 512L * 1024L;
    /**
     * This lock is shared by all directories and serializes access only within this process.
     */
    private static final Object LOCK = new Object();

    private ConnectionReportQueue() {}

    static void enqueue(Context context, String clientReportId, String deviceId, JSONObject body) {
        enqueue(context, clientReportId, deviceId, body, "");
    }

    static void enqueue(
        Context context, String clientReportId, String deviceId, JSONObject body, String ownerBinding
    ) {
        // A null context makes the call a no-op, and failures are logged by exception class name
        // only.
        if (context == null) {
            return;
        }
        try {
            enqueue(context.getFilesDir(), clientReportId, deviceId, body, ownerBinding);
        } catch (Exception exception) {
            AppLog.w(context, TAG, "enqueue failed: " + exception.getClass().getSimpleName());
        }
    }

    static List<Entry> pending(Context context, String deviceId) {
        return pending(context, deviceId, "");
    }

    static List<Entry> pending(Context context, String deviceId, String ownerBinding) {
        if (context == null) {
            return Collections.emptyList();
        }
        try {
            // Uses the current wall clock as now; any failure yields an empty list rather than an
            // exception.
            return pending(context.getFilesDir(), deviceId, System.currentTimeMillis(), ownerBinding);
        } catch (Exception exception) {
            AppLog.w(context, TAG, "read failed: " + exception.getClass().getSimpleName());
            return Collections.emptyList();
        }
    }

    static void drop(Context context, String clientReportId) {
        if (context == null) {
            return;
        }
        try {
            drop(context.getFilesDir(), clientReportId);
        } catch (Exception exception) {
            AppLog.w(context, TAG, "drop failed: " + exception.getClass().getSimpleName());
        }
    }

    static int size(Context context) {
        if (context == null) {
            return 0;
        }
        try {
            // Returns 0 both for an empty queue and for an unreadable one.
            return size(context.getFilesDir());
        } catch (Exception ignored) {
            return 0;
        }
    }

    static void enqueue(File directory, String clientReportId, String deviceId, JSONObject body)
        throws Exception {
        enqueue(directory, clientReportId, deviceId, body, "");
    }

    static void enqueue(
        File directory, String clientReportId, String deviceId, JSONObject body, String ownerBinding
    ) throws Exception {
        // Without a body, report id or device id, nothing is queued.
        if (directory == null || body == null || clientReportId == null || clientReportId.isEmpty()
            || deviceId == null || deviceId.isEmpty()) {
            return;
        }
        synchronized (LOCK) {
            // A corrupt file makes enqueue throw, whereas pending resets such a file.
            JSONArray queue = readArray(directory);
            JSONArray next = new JSONArray();
            for (int i = 0; i < queue.length(); i++) {
                JSONObject item = queue.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                // An entry carrying control-plane evidence is never replaced; any other one is.
                if (clientReportId.equals(item.optString("clientReportId", ""))) {
                    JSONObject existing = item.optJSONObject("body");
                    if (existing != null && existing.has("controlPlaneEvidence")) {
                        return;
                    }
                    // The old entry is dropped here and the new record is appended at the end, so
                    // a replaced report moves to the newest position.
                    continue;
                }
                next.put(item);
            }
            // Entries without evidence are timestamped at enqueue time.
            long observedAtMs = System.currentTimeMillis();
            boolean evidence = body.has("controlPlaneEvidence");
            if (evidence) {
                ControlPlaneEvidence.Event contained = ControlPlaneEvidence.fromWire(
                    body.optString("resultCode"), body.optJSONObject("controlPlaneEvidence"),
                    body.optString("networkType"), ""
                );
                // An evidence body is discarded unless its binding and reconstructed event are
                // valid at this moment; returning before write also leaves any earlier entry with
                // the same id in place.
                if (!ControlPlaneEvidence.validBinding(ownerBinding) || contained == null
                    || !contained.valid(observedAtMs)) {
                    return;
                }
                // The stored observation time is taken from the event so that pending's equality
                // check against originalObservedAtMs holds.
                observedAtMs = contained.originalObservedAtMs;
            }
            JSONObject record = new JSONObject()
                .put("clientReportId", clientReportId)
                .put("deviceId", deviceId)
                .put("observedAtMs", observedAtMs)
                .put("body", body);
            if (evidence) {
                // The queue time is a separate clock reading, and pending ages evidence entries
                // from it.
                record.put("ownerBinding", ownerBinding).put("enqueuedAtMs", System.currentTimeMillis());
            }
            next.put(record);
            // With 64 entries already held, adding one gives 65 and removes index 0 once.
            while (next.length() > MAX_ENTRIES) {
                next.remove(0);
            }
            write(directory, next);
        }
    }

    static List<Entry> pending(File directory, String deviceId, long nowMs) throws Exception {
        return pending(directory, deviceId, nowMs, "");
    }

    static List<Entry> pending(
        File directory, String deviceId, long nowMs, String ownerBinding
    ) throws Exception {
        if (directory == null || deviceId == null || deviceId.isEmpty()) {
            return Collections.emptyList();
        }
        synchronized (LOCK) {
            JSONArray queue;
            try {
                queue = readArray(directory);
            } catch (Exception ignored) {
                // An unreadable queue file is replaced by an empty queue (the file is deleted) and
                // its entries are lost.
                write(directory, new JSONArray());
                return Collections.emptyList();
            }
            ArrayList<Entry> entries = new ArrayList<>();
            JSONArray kept = new JSONArray();
            // Records whether anything was pruned, so the file is rewritten only when its contents
            // changed.
            boolean changed = false;
            for (int i = 0; i < queue.length(); i++) {
                JSONObject item = queue.optJSONObject(i);
                if (item == null) {
                    changed = true;
                    continue;
                }
                long observedAtMs = item.optLong("observedAtMs", 0L);
                String itemDeviceId = item.optString("deviceId", "");
                JSONObject body = item.optJSONObject("body");
                boolean evidence = body != null && body.has("controlPlaneEvidence");
                // A body whose resultCode counts as a control-plane result is pruned when it lacks
                // evidence.
                if (!evidence && body != null && ControlPlaneEvidence.isResult(
                    body.optString("resultCode"))) {
                    changed = true;
                    continue;
                }
                // Evidence entries age from when they were queued, others from when they were observed.
                long pruneBase = evidence ? item.optLong("enqueuedAtMs", 0L) : observedAtMs;
                // A missing timestamp counts as expired; for example, an entry observed 25 h ago
                // gives 90,000,000 > 86,400,000 and is pruned.
                boolean expired = pruneBase <= 0 || nowMs - pruneBase > MAX_AGE_MS
                    || observedAtMs <= 0;
                // Evidence entries may not be dated after now at all, while other entries tolerate
                // up to a day ahead; observed at now + 1 h is kept, at now + 25 h it is pruned.
                boolean implausiblyFarInFuture = evidence
                    ? observedAtMs > nowMs || pruneBase > nowMs
                    : observedAtMs > nowMs + MAX_AGE_MS;
                if (expired || implausiblyFarInFuture || body == null) {
                    changed = true;
                    continue;
                }
                if (evidence) {
                    ControlPlaneEvidence.Event contained = ControlPlaneEvidence.fromWire(
                        body.optString("resultCode"), body.optJSONObject("controlPlaneEvidence"),
                        body.optString("networkType"), ""
                    );
                    // Evidence is rechecked only for shape, not for time validity, and it must
                    // still match the stored observation time and carry a valid binding.
                    if (contained == null || !contained.validShape()
                        || contained.originalObservedAtMs != observedAtMs
                        || !ControlPlaneEvidence.validBinding(item.optString("ownerBinding"))) {
                        changed = true;
                        continue;
                    }
                }
                // Entries for other devices or bindings stay in the file but are not returned.
                kept.put(item);
                // Entries without evidence match on the device alone, while evidence entries also
                // need an owner binding exactly equal to the caller's.
                if (deviceId.equals(itemDeviceId) && (!evidence
                        || item.optString("ownerBinding").equals(ownerBinding))) {
                    entries.add(new Entry(
                        item.optString("clientReportId", ""),
                        itemDeviceId, isoUtc(observedAtMs), body,
                        item.optString("ownerBinding", "")
                    ));
                }
            }
            if (changed) {
                write(directory, kept);
            }
            return entries;
        }
    }

    static void drop(File directory, String clientReportId) throws Exception {
        if (directory == null || clientReportId == null || clientReportId.isEmpty()) {
            return;
        }
        synchronized (LOCK) {
            JSONArray queue = readArray(directory);
            JSONArray next = new JSONArray();
            for (int i = 0; i < queue.length(); i++) {
                JSONObject item = queue.optJSONObject(i);
                // Besides entries with the given id, null items are removed too, and the file is
                // rewritten even when nothing matched.
                if (item != null && !clientReportId.equals(item.optString("clientReportId", ""))) {
                    next.put(item);
                }
            }
            write(directory, next);
        }
    }

    static int size(File directory) throws Exception {
        if (directory == null) {
            return 0;
        }
        synchronized (LOCK) {
            try {
                // Counts raw items, including expired or malformed ones that pending would prune.
                return readArray(directory).length();
            } catch (Exception ignored) {
                return 0;
            }
        }
    }

    static String isoUtc(long millis) {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe; for
        // example, 0 formats as 1970-01-01T00:00:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static File file(File directory) {
        return new File(directory, FILE_NAME);
    }

    private static JSONArray readArray(File directory) throws Exception {
        File source = file(directory);
        // A missing file means an empty queue.
        if (!source.isFile()) {
            return new JSONArray();
        }
        long length = source.length();
        if (length <= 0 || length > MAX_FILE_BYTES) {
            return new JSONArray();
        }
        byte[] bytes = new byte[(int) length];
        try (FileInputStream input = new FileInputStream(source)) {
            int offset = 0;
            // The read loops because a single read may return fewer bytes; it stops early if the
            // file ended sooner, and only the bytes actually read are parsed.
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            if (offset <= 0) {
                return new JSONArray();
            }
            // Invalid JSON throws here, which callers handle differently.
            return new JSONArray(new String(bytes, 0, offset, StandardCharsets.UTF_8));
        }
    }

    private static void write(File directory, JSONArray queue) throws IOException {
        File target = file(directory);
        // An empty queue deletes the file instead of writing an empty array; readArray treats the
        // missing file as empty.
        if (queue.length() == 0) {
            if (target.isFile() && !target.delete()) {
                throw new IOException("delete failed");
            }
            return;
        }
        // Write to a synced temporary file first, then swap it in place of the queue file.
        File temporary = new File(target.getAbsolutePath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(queue.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        // The old file is deleted before the rename because File.renameTo onto an existing file is
        // platform-dependent; if it cannot be removed, the temporary file is cleaned up and the
        // write fails.
        if (!target.delete() && target.isFile()) {
            if (!temporary.delete()) {
                throw new IOException("temp cleanup failed");
            }
            throw new IOException("replace failed");
        }
        // A failed rename also removes the temporary file before reporting the failure.
        if (!temporary.renameTo(target)) {
            if (!temporary.delete()) {
                throw new IOException("temp cleanup failed");
            }
            throw new IOException("rename failed");
        }
    }

    /**
     * A snapshot of one queued report as returned by pending; its body is the object parsed from
     * the file on that read.
     */
    static final class Entry {
        final String clientReportId;
        final String deviceId;
        final String observedAt;
        final JSONObject body;
        final String ownerBinding;

        /**
         * Creates an entry with an empty owner binding.
         */
        Entry(String clientReportId, String deviceId, String observedAt, JSONObject body) {
            this(clientReportId, deviceId, observedAt, body, "");
        }

        Entry(
            String clientReportId, String deviceId, String observedAt, JSONObject body,
            String ownerBinding
        ) {
            this.clientReportId = clientReportId;
            this.deviceId = deviceId;
            this.observedAt = observedAt;
            this.body = body;
            this.ownerBinding = ownerBinding;
        }
    }
}
