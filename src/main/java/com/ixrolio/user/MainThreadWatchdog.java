package com.ixrolio.user;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Detects stalls of the main (UI) thread.
 *
 * <p>A daemon thread posts a no-op to the main looper and polls every {@link #TICK_MS} until it
 * has run. Once the main thread has not run the ping for {@link #STALL_THRESHOLD_MS}, a stack
 * dump of all threads is logged via {@link AppLog}, throttled to one per
 * {@link #DUMP_THROTTLE_MS}. When the stall ends it is recorded in a bounded history.
 *
 * <p>Several owners may call {@link #start}/{@link #stop}; the thread runs while at least one
 * owner is registered.
 */
final class MainThreadWatchdog {
    /**
     * Poll interval and the granularity of stall timing: a stall is noticed at most one tick after
     * it reaches the threshold.
     */
    static final long TICK_MS = 250L;
    /** Time the main thread must stay unresponsive before it counts as a stall. */
    static final long STALL_THRESHOLD_MS = 2_000L;
    /** At most one all-threads dump per this many ms. */
    static final long DUMP_THROTTLE_MS = 30_000L;
    /** Bounded ring of recent stalls; oldest evicted first. */
    static final int STALL_HISTORY = 16;
    /** Top-down frames kept per thread of an all-threads snapshot. */
    static final int MAX_FRAMES = 20;
    /** Marker for "no dump yet". */
    static final long NEVER = -1L;

    /** One captured stall. {@code mainTopFrame} is the main thread's top frame from the last
     * dump of this stall ("" if none); {@code dumped} says whether a dump was logged. */
    static final class StallRecord {
        final long atEpochMs;
        final long durationMs;
        final boolean dumped;
        final String mainTopFrame;

        StallRecord(long atEpochMs, long durationMs, boolean dumped, String mainTopFrame) {
            this.atEpochMs = atEpochMs;
            this.durationMs = durationMs;
            this.dumped = dumped;
            this.mainTopFrame = mainTopFrame == null ? "" : mainTopFrame;
        }
    }

    /** One thread of an all-threads snapshot (see {@link #captureThreads}); {@code frames} is
     * top-down. */
    static final class ThreadSnapshot {
        final String name;
        final String state;
        final boolean main;
        final List<String> frames;

        ThreadSnapshot(String name, String state, boolean main, List<String> frames) {
            this.name = name == null ? "" : name;
            this.state = state == null ? "" : state;
            this.main = main;
            this.frames = frames == null ? Collections.<String>emptyList() : frames;
        }
    }

    private static final String TAG = "MainThreadWatchdog";
    private static final Object LOCK = new Object();
    private static final Set<String> OWNERS = new HashSet<>();
    private static final ArrayDeque<StallRecord> STALLS = new ArrayDeque<>(STALL_HISTORY);

    /**
     * Non-null exactly while a loop thread has been started and not yet stopped; start() uses it
     * to avoid starting a second thread. Guarded by LOCK.
     */
    private static Thread thread;
    // volatile: written under LOCK, read lock-free by the watchdog loop.
    private static volatile boolean running;
    // volatile: written by start(), read by the watchdog loop.
    private static volatile Context appContext;

    private MainThreadWatchdog() {}

    /**
     * Registers {@code owner} as needing the watchdog and starts it if not already running.
     * A non-null {@code context} replaces the stored application context.
     */
    static void start(Context context, String owner) {
        synchronized (LOCK) {
            if (context != null) {
                appContext = context.getApplicationContext();
            }
            // Owners form a set. A null owner and "" share one slot, and repeated start() calls by
            // one owner are undone by a single stop().
            OWNERS.add(owner == null ? "" : owner);
            if (thread != null) {
                return;
            }
            // Set before the thread starts so the loop's first check of running sees true.
            running = true;
            Thread t = new Thread(MainThreadWatchdog::loop, "ixrolio-main-watchdog");
            // Daemon, so a live watchdog never keeps the process from exiting.
            t.setDaemon(true);
            t.start();
            thread = t;
        }
    }

    /** Releases {@code owner}'s slot and stops the watchdog if no other owner remains. */
    static void stop(String owner) {
        synchronized (LOCK) {
            OWNERS.remove(owner == null ? "" : owner);
            if (!OWNERS.isEmpty()) {
                return;
            }
            if (thread != null) {
                // Cleared before the interrupt so a loop woken from sleep gets false from pause()
                // and exits.
                running = false;
                thread.interrupt();
                thread = null;
            }
        }
    }

    private static void loop() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Kept across stalls for the life of this thread, so the throttle spans separate stalls; a
        // restarted thread begins at NEVER again.
        long lastDumpAt = NEVER;

        while (running) {
            // A fresh flag per ping; the inner loop waits only on this one.
            final AtomicBoolean ran = new AtomicBoolean(false);
            long start = SystemClock.uptimeMillis();
            if (!mainHandler.post(() -> ran.set(true))) {
                // Post refused (looper quitting); retry after a tick.
                if (!pause(TICK_MS)) break;
                continue;
            }

            boolean dumpedThisStall = false;
            String thisStallMainFrame = "";
            // Ends when this ping has run or when stop() clears running.
            while (running && !ran.get()) {
                long beforeSleep = SystemClock.uptimeMillis();
                if (!pause(TICK_MS)) {
                    return;
                }
                long now = SystemClock.uptimeMillis();
                if (looksSuspended(TICK_MS, now - beforeSleep)) {
                    // The watchdog itself was held up, not only the main thread:
                    // restart the stopwatch instead of counting it as a stall.
                    start = now;
                    continue;
                }
                long stuckMs = now - start;
                // The first dump comes once stuckMs reaches 2,000. In a long stall further dumps
                // follow only every 30,000 ms, and thisStallMainFrame keeps the frame from the
                // latest one.
                if (shouldDump(stuckMs, now, lastDumpAt)) {
                    thisStallMainFrame = dump(stuckMs);
                    dumpedThisStall = true;
                    lastDumpAt = now;
                }
            }

            // Measured after the last tick, so the duration can run up to one tick past the moment
            // the ping actually ran.
            long totalStuckMs = SystemClock.uptimeMillis() - start;
            // Pings answered within the threshold leave no record.
            if (totalStuckMs >= STALL_THRESHOLD_MS) {
                // Recorded once the stall has ended, with its full duration.
                record(new StallRecord(System.currentTimeMillis(), totalStuckMs, dumpedThisStall, thisStallMainFrame));
                Context ctx = appContext;
                if (ctx != null) {
                    AppLog.i(ctx, TAG, "STALL " + totalStuckMs + "ms ended; main thread responsive again");
                }
            }
            // One tick between pings, so a responsive main thread gets about four posts a second.
            if (!pause(TICK_MS)) {
                break;
            }
        }
    }

    /** Sleeps {@code ms}; returns false if interrupted or stopped. */
    private static boolean pause(long ms) {
        try {
            Thread.sleep(ms);
            // Returning running lets a stop() that lands mid-sleep end the loop even without the
            // interrupt.
            return running;
        } catch (InterruptedException e) {
            // Restores the interrupt status that throwing InterruptedException cleared.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Bounded insert, evicting the oldest beyond STALL_HISTORY. */
    private static void record(StallRecord record) {
        // STALLS has its own monitor, separate from LOCK, so readers never wait on start() or
        // stop().
        synchronized (STALLS) {
            // Trims to STALL_HISTORY - 1 before adding, so the size never exceeds STALL_HISTORY.
            while (STALLS.size() >= STALL_HISTORY) {
                STALLS.pollFirst();
            }
            STALLS.addLast(record);
        }
    }

    /** The most recent stalls, oldest first (bounded by {@link #STALL_HISTORY}). */
    static List<StallRecord> recentStalls() {
        synchronized (STALLS) {
            // Copied under the lock; callers may keep the list while recording continues.
            return new ArrayList<>(STALLS);
        }
    }

    /** Logs an all-threads stack dump through {@link AppLog} (a summary at WARN, one line per
     * thread with frames at INFO). Returns the main thread's top frame ("" when unavailable). */
    private static String dump(long stuckMs) {
        Context ctx = appContext;
        List<ThreadSnapshot> threads = captureThreads();
        // Found before the context check so the stall record gets the frame even when nothing can
        // be logged.
        String mainTopFrame = "";
        for (ThreadSnapshot snapshot : threads) {
            if (snapshot.main && !snapshot.frames.isEmpty()) {
                mainTopFrame = snapshot.frames.get(0);
                break;
            }
        }
        if (ctx == null) {
            return mainTopFrame;
        }
        AppLog.w(ctx, TAG, "STALL " + stuckMs + "ms main thread unresponsive; threads="
                + threads.size() + " main@" + (mainTopFrame.isEmpty() ? "?" : mainTopFrame));
        // One log entry per thread that has frames.
        for (ThreadSnapshot t : threads) {
            if (t.frames.isEmpty()) {
                continue;
            }
            // Example entry: "STALL 2250 [name RUNNABLE] top < caller < ...", with frames joined
            // top-down.
            StringBuilder line = new StringBuilder(256)
                    .append("STALL ").append(stuckMs).append(" [").append(t.name).append(' ').append(t.state).append("] ");
            for (int i = 0; i < t.frames.size(); i++) {
                if (i > 0) {
                    line.append(" < ");
                }
                line.append(t.frames.get(i));
            }
            AppLog.i(ctx, TAG, line.toString());
        }
        return mainTopFrame;
    }

    /** Snapshots every live thread's name/state and up to {@link #MAX_FRAMES} top-down frames,
     * names and frames passed through {@link DiagnosticSanitizer}. The main thread comes first,
     * followed by the rest sorted by name. Empty if the stacks cannot be read. */
    static List<ThreadSnapshot> captureThreads() {
        Map<Thread, StackTraceElement[]> traces;
        try {
            traces = Thread.getAllStackTraces();
        } catch (RuntimeException e) {
            return Collections.emptyList();
        }
        Thread main = mainThreadOrNull();
        ThreadSnapshot mainSnapshot = null;
        List<ThreadSnapshot> others = new ArrayList<>(traces.size());
        for (Map.Entry<Thread, StackTraceElement[]> entry : traces.entrySet()) {
            Thread t = entry.getKey();
            if (t == null) {
                continue;
            }
            boolean isMain = t == main;
            ThreadSnapshot snapshot = new ThreadSnapshot(
                    DiagnosticSanitizer.redact(t.getName()),
                    String.valueOf(t.getState()),
                    isMain,
                    frames(entry.getValue()));
            if (isMain) {
                mainSnapshot = snapshot;
            } else {
                others.add(snapshot);
            }
        }
        // Sorted by the redacted name, so the order matches what is logged.
        Collections.sort(others, (a, b) -> a.name.compareTo(b.name));
        if (mainSnapshot != null) {
            // Main thread goes first; if it was not found, the list holds only the others.
            others.add(0, mainSnapshot);
        }
        return others;
    }

    private static Thread mainThreadOrNull() {
        try {
            Looper mainLooper = Looper.getMainLooper();
            return mainLooper == null ? null : mainLooper.getThread();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static List<String> frames(StackTraceElement[] stack) {
        if (stack == null || stack.length == 0) {
            return Collections.emptyList();
        }
        int n = Math.min(MAX_FRAMES, stack.length);
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            StackTraceElement element = stack[i];
            // Null elements are skipped, so a thread may show fewer than MAX_FRAMES frames.
            if (element != null) {
                out.add(DiagnosticSanitizer.redact(element.toString()));
            }
        }
        return out;
    }

    /** True when a sleep of {@code sleepRequestedMs} took at least {@link #STALL_THRESHOLD_MS}
     * longer than requested ({@code spanMs} is the measured span). */
    static boolean looksSuspended(long sleepRequestedMs, long spanMs) {
        // Example: 250 requested and 2,300 measured is 2,050 over, giving true; 2,200 measured is
        // 1,950 over, giving false.
        return spanMs - sleepRequestedMs >= STALL_THRESHOLD_MS;
    }

    /** Has the current stall reached the stall threshold, and has {@link #DUMP_THROTTLE_MS}
     * elapsed since the last dump (or was there none yet)? */
    static boolean shouldDump(long stuckMs, long now, long lastDumpAt) {
        if (stuckMs < STALL_THRESHOLD_MS) {
            return false;
        }
        if (lastDumpAt == NEVER) {
            return true;
        }
        // Example: with the last dump at 10,000, the next is allowed once now reaches 40,000.
        return now - lastDumpAt >= DUMP_THROTTLE_MS;
    }
}
