/*
 * Runs blocking HTTP work under a deadline, either by timing an operation on the caller's thread
 * or by running it on a bounded worker pool. With arm, the caller stays on its own thread: a
 * watchdog timer fires the given disconnect after the timeout unless close cancels it first. With
 * call, the operation runs on the pool for its lane while the caller waits; on timeout or
 * interrupt, the worker is cancelled and disconnect runs. All disconnects go through one small
 * shared pool and never run on the watchdog or the caller's thread. The pools are static, so every
 * guard and call in the process shares them.
 */
package com.ixrolio.user;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

final class HttpDeadlineGuard implements AutoCloseable {
    /**
     * One daemon thread runs every deadline set by arm. Its task only hands the disconnect to
     * DISCONNECTS, so a slow disconnect does not hold up later timers.
     */
    private static final ScheduledExecutorService WATCHDOG = Executors.newSingleThreadScheduledExecutor(
            new DaemonThreadFactory("watchdog"));
    /**
     * Each lane has its own pool, so a burst on one lane cannot use up another lane's threads; the
     * maximum sizes are 12, 4, 8 and 3.
     */
    private static final ExecutorService CONTROL_PLANE_ATTEMPTS = attemptExecutor(12, "control");
    private static final ExecutorService REPORT_ATTEMPTS = attemptExecutor(4, "report");
    private static final ExecutorService DIAGNOSTIC_ATTEMPTS = attemptExecutor(8, "diagnostic");
    private static final ExecutorService LIVE_ATTEMPTS = attemptExecutor(3, "live");
    /**
     * Has the same shape as the attempt pools, with at most four disconnects running at once; when
     * all four are busy, disconnectAsync drops the request.
     */
    private static final ExecutorService DISCONNECTS = new ThreadPoolExecutor(
            0,
            4,
            30L,
            TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            new DaemonThreadFactory("disconnect"),
            new ThreadPoolExecutor.AbortPolicy());

    /**
     * With a core size of 0 and a SynchronousQueue, nothing waits in a queue: a task goes to an
     * idle thread or a new one up to maximumPoolSize, and otherwise AbortPolicy throws
     * RejectedExecutionException, which call turns into IOException. Idle threads exit after 30 s,
     * so a quiet lane holds no threads.
     */
    private static ExecutorService attemptExecutor(int maximumPoolSize, String role) {
        return new ThreadPoolExecutor(
                0,
                maximumPoolSize,
                30L,
                TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                new DaemonThreadFactory("attempt-" + role),
                new ThreadPoolExecutor.AbortPolicy());
    }

    enum Lane {
        CONTROL_PLANE,
        REPORT,
        DIAGNOSTIC,
        LIVE
    }

    private final ScheduledFuture<?> future;

    private HttpDeadlineGuard(ScheduledFuture<?> future) {
        this.future = future;
    }

    /**
     * Schedules disconnect to run once timeoutMs has passed unless close is called first, which
     * suits try-with-resources around a blocking call. A zero or negative timeout becomes 1 ms, so
     * it fires almost at once.
     */
    static HttpDeadlineGuard arm(Runnable disconnect, long timeoutMs) {
        if (disconnect == null) throw new IllegalArgumentException("disconnect is required");
        long delay = Math.max(1L, timeoutMs);
        ScheduledFuture<?> future = WATCHDOG.schedule(() -> disconnectAsync(disconnect), delay, TimeUnit.MILLISECONDS);
        return new HttpDeadlineGuard(future);
    }

    /**
     * Uses the control-plane lane.
     */
    static <T> T call(Callable<T> operation, Runnable disconnect, long timeoutMs) throws IOException {
        return call(Lane.CONTROL_PLANE, operation, disconnect, timeoutMs);
    }

    /**
     * Waits at most timeoutMs on the calling thread. The operation's result, its IOException,
     * runtime exceptions and errors pass through unchanged; other checked exceptions are wrapped
     * as http_attempt_failed.
     */
    static <T> T call(Lane lane, Callable<T> operation, Runnable disconnect, long timeoutMs) throws IOException {
        if (operation == null) throw new IllegalArgumentException("operation is required");
        if (disconnect == null) throw new IllegalArgumentException("disconnect is required");
        long budget = Math.max(1L, timeoutMs);
        Future<T> attempt;
        try {
            attempt = executorFor(lane).submit(operation);
        } catch (RejectedExecutionException e) {
            throw new IOException("http_attempt_capacity", e);
        }
        try {
            return attempt.get(budget, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the worker, and disconnect also runs because a thread
            // blocked in socket I/O may not react to an interrupt.
            attempt.cancel(true);
            disconnectAsync(disconnect);
            throw new SocketTimeoutException("http_attempt_deadline");
        } catch (InterruptedException e) {
            attempt.cancel(true);
            disconnectAsync(disconnect);
            // Restoring the interrupt flag lets callers further up still see the interruption.
            Thread.currentThread().interrupt();
            InterruptedIOException ioException = new InterruptedIOException("http_attempt_interrupted");
            ioException.initCause(e);
            throw ioException;
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) throw (IOException) cause;
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IOException("http_attempt_failed", cause);
        }
    }

    private static ExecutorService executorFor(Lane lane) {
        // A null lane falls back to the control-plane pool.
        Lane effective = lane == null ? Lane.CONTROL_PLANE : lane;
        switch (effective) {
            case REPORT: return REPORT_ATTEMPTS;
            case DIAGNOSTIC: return DIAGNOSTIC_ATTEMPTS;
            case LIVE: return LIVE_ATTEMPTS;
            case CONTROL_PLANE:
            default:
                return CONTROL_PLANE_ATTEMPTS;
        }
    }

    /**
     * Returns true only for the exceptions that call throws after a timeout or an interrupt; both
     * paths have already passed disconnect to disconnectAsync, so a caller can skip disconnecting
     * again. The match is on message text, so both messages must stay in step with the ones thrown
     * in call.
     */
    static boolean disconnectAlreadyScheduled(Throwable throwable) {
        String message = throwable == null ? "" : throwable.getMessage();
        return "http_attempt_deadline".equals(message) || "http_attempt_interrupted".equals(message);
    }

    private static void disconnectQuietly(Runnable disconnect) {
        try {
            disconnect.run();
        } catch (RuntimeException ignored) {
            // Cleanup is best-effort.
        }
    }

    private static void disconnectAsync(Runnable disconnect) {
        try {
            DISCONNECTS.execute(() -> disconnectQuietly(disconnect));
        } catch (RejectedExecutionException ignored) {
            // The bounded disconnect lane is full; the disconnect is skipped
            // rather than adding threads.
        }
    }

    @Override
    public void close() {
        // cancel(false) stops a pending deadline but does not interrupt a disconnect that is
        // already running.
        future.cancel(false);
    }

    private static final class DaemonThreadFactory implements ThreadFactory {
        private final String role;
        private final AtomicInteger sequence = new AtomicInteger();

        DaemonThreadFactory(String role) {
            this.role = role;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            // Threads are numbered per factory starting at 1, and they are daemons so that idle
            // pools never keep the JVM from exiting.
            Thread thread = new Thread(runnable, "ixrolio-http-" + role + "-" + sequence.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
