package com.ixrolio.user;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Runs one {@link ContentSync#runOnce} on its own thread and finishes the
 * job; {@link #onStopJob(JobParameters)} interrupts the worker. Any Throwable
 * is swallowed and the job is reported finished.
 */
public final class ContentSyncJobService extends JobService {

    private volatile Thread worker;
    private volatile boolean cancelled;

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Cleared on every start because the same service instance may handle later jobs.
        cancelled = false;
        Thread thread = new Thread(() -> {
            try {
                if (!cancelled) {
                    ContentSync.runOnce(getApplicationContext());
                }
            } catch (Throwable ignored) {
                // A failed sync just ends the run.
            }
            worker = null;
            // False leaves the periodic schedule alone, so a failed run is not retried before the
            // next period.
            jobFinished(params, false);
        }, "ixrolio-content-sync");
        thread.setDaemon(true);
        worker = thread;
        thread.start();
        // True means the work continues on the worker thread, so jobFinished must always be called
        // there.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        cancelled = true;
        Thread running = worker;
        if (running != null) running.interrupt();
        return true;
    }
}
