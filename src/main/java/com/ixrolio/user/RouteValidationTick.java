package com.ixrolio.user;

import android.content.SharedPreferences;

/**
 * Same forwarding pattern as RouteValidationDeadline, but with a different parameter order. The two
 * boolean arrays, recovery and done, are separate references, and swapping them at construction
 * would still compile.
 */
public final class RouteValidationTick implements Runnable {
    public final IxroLioService service;
    public final boolean[] recovery;
    public final IxroLioService.RouteValidationOwner owner;
    public final boolean finalRoute;
    public final String[] code;
    public final SharedPreferences.Editor[] editor;
    public final Runnable[] self;
    public final int previousFailures;
    public final long startedAtMs;
    /**
     * deadline is shared by reference, so writes made during run are visible to whoever built this
     * Runnable.
     */
    public final long[] deadline;
    public final boolean[] done;

    public RouteValidationTick(IxroLioService service, boolean[] recovery,
            IxroLioService.RouteValidationOwner owner, boolean finalRoute, String[] code,
            SharedPreferences.Editor[] editor, Runnable[] self, int previousFailures, long startedAtMs,
            long[] deadline, boolean[] done) {
        this.service = service;
        this.recovery = recovery;
        this.owner = owner;
        this.finalRoute = finalRoute;
        this.code = code;
        this.editor = editor;
        this.self = self;
        this.previousFailures = previousFailures;
        this.startedAtMs = startedAtMs;
        this.deadline = deadline;
        this.done = done;
    }

    @Override
    public final void run() {
        IxroLioService.onRouteValidationTick(this.service, this.recovery, this.owner, this.finalRoute, this.code,
                this.editor, this.self, this.previousFailures, this.startedAtMs, this.deadline, this.done);
    }
}
