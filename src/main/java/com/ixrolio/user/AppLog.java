/*
 * Writes diagnostic lines to logcat and, through a bounded queue, to a rotating file under the
 * app's files directory. i, w and e log to logcat at once, then offer an entry to a 1024-slot
 * queue; a full queue drops the entry and counts it. One daemon writer thread, started on the
 * first accepted entry, drains the queue in batches. It redacts each message and appends the
 * batch, rotating the file into .1 and .2. tail and clear wait briefly for the queue off the main
 * thread, then hold the writer's lock, so file reads, deletes and writes do not interleave.
 */
package com.ixrolio.user;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/** Lossy, sanitized diagnostic logging; appending never blocks the caller. */
final class AppLog {
    /**
     * The size is checked once per batch before writing, so the active file can pass this by up to
     * one batch before it rotates.
     */
    private static final long MAX_FILE_BYTES = 512L * 1024L;
    /**
     * tail and clear walk suffixes 1 to ROTATIONS, while rotate renames to .1 and .2 by name.
     */
    private static final int ROTATIONS = 2;
    private static final int QUEUE_LIMIT = 1024;
    /**
     * Serialises file access between the writer thread and tail or clear.
     */
    private static final Object LOCK = new Object();
    private static final BlockingQueue<Entry> QUEUE = new LinkedBlockingQueue<>(QUEUE_LIMIT);
    /**
     * Entries refused by the full queue since the last batch; the writer reads and zeroes it, then
     * writes one summary line.
     */
    private static final AtomicInteger DROPPED = new AtomicInteger();
    /**
     * volatile so the unlocked first check in startWriter sees a started writer; the synchronized
     * re-check settles races.
     */
    private static volatile boolean writerStarted;

    private AppLog() {}

    static void i(Context context, String tag, String message) {
        String normalizedTag = safeTag(tag);
        Log.i(normalizedTag, message);
        append(context, "I", normalizedTag, message);
    }

    static void w(Context context, String tag, String message) {
        String normalizedTag = safeTag(tag);
        Log.w(normalizedTag, message);
        append(context, "W", normalizedTag, message);
    }

    static void e(Context context, String tag, String message) {
        String normalizedTag = safeTag(tag);
        Log.e(normalizedTag, message);
        append(context, "E", normalizedTag, message);
    }

    /**
     * Reads oldest first (.2, .1, then the active file) through a deque capped at maxLines, so the
     * result is the newest lines in order. With maxLines 3 and two lines in each file, it returns
     * the last line of .1 and both active lines.
     */
    static List<String> tail(Context context, int maxLines) {
        if (context == null || maxLines <= 0) return Collections.emptyList();
        // Gives queued entries up to 250 ms to reach disk; on the main thread it returns at once,
        // so recent lines may be missing.
        awaitDrain(250L);
        synchronized (LOCK) {
            ArrayDeque<String> lines = new ArrayDeque<>(maxLines);
            File active = logFile(context);
            for (int number = ROTATIONS; number >= 0; number--) {
                File source = number == 0 ? active : new File(active.getAbsolutePath() + "." + number);
                if (!source.isFile()) continue;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(source), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (lines.size() >= maxLines) lines.removeFirst();
                        lines.addLast(line);
                    }
                } catch (Exception ignored) {
                }
            }
            return new ArrayList<>(lines);
        }
    }

    /**
     * Entries still queued when the wait ends are written after the deletion and start a new
     * active file.
     */
    static void clear(Context context) {
        if (context == null) return;
        awaitDrain(250L);
        synchronized (LOCK) {
            File active = logFile(context);
            deleteQuietly(active);
            for (int number = 1; number <= ROTATIONS; number++) {
                deleteQuietly(new File(active.getAbsolutePath() + "." + number));
            }
        }
    }

    /**
     * The timestamp and target file are captured at call time, not when the writer runs.
     */
    private static void append(Context context, String level, String tag, String message) {
        if (context == null) return;
        File file = logFile(context);
        // offer never blocks, so a full queue drops the entry instead of stalling the caller.
        if (!QUEUE.offer(new Entry(System.currentTimeMillis(), level, safeTag(tag), message, file))) {
            DROPPED.incrementAndGet();
            return;
        }
        // Reached only after an entry was queued, so the writer thread starts with work waiting.
        startWriter();
    }

    private static void startWriter() {
        if (writerStarted) return;
        synchronized (AppLog.class) {
            if (writerStarted) return;
            writerStarted = true;
            Thread writer = new Thread(AppLog::drainForever, "ixrolio-applog");
            writer.setDaemon(true);
            writer.setPriority(Thread.MIN_PRIORITY);
            writer.start();
        }
    }

    private static void drainForever() {
        // SimpleDateFormat is not thread-safe, so this instance is used only by the writer thread.
        // Times are written in UTC with a literal Z.
        SimpleDateFormat timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        timestamp.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<Entry> batch = new ArrayList<>(64);
        while (true) {
            try {
                batch.clear();
                // take blocks until one entry exists, and drainTo adds up to 255 more, so a batch
                // holds 1 to 256 entries.
                batch.add(QUEUE.take());
                QUEUE.drainTo(batch, 255);
                writeBatch(batch, timestamp);
            } catch (InterruptedException interrupted) {
                // Interruption is the only way out of the loop; other failures are swallowed and
                // the next batch is tried.
                Thread.currentThread().interrupt();
                return;
            } catch (Exception ignored) {
            }
        }
    }

    private static void writeBatch(List<Entry> batch, SimpleDateFormat timestamp) {
        if (batch.isEmpty()) return;
        // The whole batch is written to the file recorded in its last entry.
        File file = batch.get(batch.size() - 1).file;
        // Read and zeroed before taking the lock, so drops counted after this point are reported
        // with the next batch.
        int dropped = DROPPED.getAndSet(0);
        synchronized (LOCK) {
            try {
                File parent = file.getParentFile();
                if (parent != null) parent.mkdirs();
                if (file.length() >= MAX_FILE_BYTES) rotate(file);
                StringBuilder block = new StringBuilder(batch.size() * 128);
                if (dropped > 0) {
                    block.append(timestamp.format(new Date()))
                            .append(" W/OrbitaVPN потеряно строк журнала: ")
                            .append(dropped).append('\n');
                }
                for (Entry entry : batch) {
                    block.append(timestamp.format(new Date(entry.at))).append(' ')
                            .append(entry.level).append('/').append(entry.tag).append(' ')
                            .append(DiagnosticSanitizer.redact(entry.message)).append('\n');
                }
                // The block is built first so each batch is a single append; the stream is opened
                // and closed once per batch.
                try (FileOutputStream output = new FileOutputStream(file, true)) {
                    output.write(block.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Polls every 5 ms until the queue is empty or time runs out. An empty queue does not mean the
     * writer has finished the batch it already took.
     */
    private static void awaitDrain(long timeoutMillis) {
        if (onMainThread()) return;
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!QUEUE.isEmpty() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(5L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * A RuntimeException from Looper counts as not being on the main thread.
     */
    private static boolean onMainThread() {
        try {
            Looper looper = Looper.getMainLooper();
            return looper != null && looper.getThread() == Thread.currentThread();
        } catch (RuntimeException unavailable) {
            return false;
        }
    }

    /**
     * Deletes .2, moves .1 to .2 and the active file to .1, so the next write creates a fresh
     * active file.
     */
    private static void rotate(File base) {
        deleteQuietly(new File(base.getAbsolutePath() + "." + ROTATIONS));
        File previous = new File(base.getAbsolutePath() + ".1");
        if (previous.isFile()) previous.renameTo(new File(base.getAbsolutePath() + ".2"));
        if (base.isFile()) base.renameTo(new File(base.getAbsolutePath() + ".1"));
    }

    private static File logFile(Context context) {
        // Resolves to files/debug/connection.log inside the app's private storage.
        File directory = new File(context.getFilesDir(), "debug");
        return new File(directory, "connection.log");
    }

    private static void deleteQuietly(File file) {
        try {
            if (file != null && file.exists()) file.delete();
        } catch (RuntimeException ignored) {
        }
    }

    private static String safeTag(String tag) {
        // A null tag becomes "OrbitaVPN". Tags are trimmed and cut to their first 23 characters,
        // so a 30-character tag keeps 23.
        String value = tag == null ? "OrbitaVPN" : tag.trim();
        return value.length() > 23 ? value.substring(0, 23) : value;
    }

    /**
     * Immutable queued record: call time, level letter, tag, unredacted message and target file.
     */
    private static final class Entry {
        final long at;
        final String level;
        final String tag;
        final String message;
        final File file;

        Entry(long at, String level, String tag, String message, File file) {
            this.at = at;
            this.level = level;
            this.tag = tag;
            this.message = message;
            this.file = file;
        }
    }
}
