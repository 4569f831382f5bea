/*
 * Bundles a route-validation attempt's identifiers with array references it shares with other
 * code. When posted and run, it reports the deadline on that attempt's live state rather than on
 * copies taken at construction.
 */
package com.ixrolio.user;

import android.content.SharedPreferences;

/**
 * Runnable that holds its constructor arguments and passes them unchanged, in the same order, to
 * IxroLioService.onRouteValidationDeadline each time it runs.
 */
public final class RouteValidationDeadline implements Runnable {
    public final IxroLioService service;
    public final IxroLioService.RouteValidationOwner owner;
    public final String[] code;
    public final boolean finalRoute;
    public final int attemptId;
    public final int generation;
    /**
     * self is kept as an array, so it may be filled in after this object is built; the target
     * receives whatever the array holds at run time.
     */
    public final Runnable[] self;
    public final long startedAtMs;
    public final SharedPreferences.Editor[] editor;
    /**
     * done, like code and editor, is passed by reference, so a flag written through it by the
     * target is seen by every other holder of the same array.
     */
    public final boolean[] done;

    public RouteValidationDeadline(IxroLioService service, IxroLioService.RouteValidationOwner owner,
            String[] code, boolean finalRoute, int attemptId, int generation, Runnable[] self, long startedAtMs,
            SharedPreferences.Editor[] editor, boolean[] done) {
        this.service = service;
        this.owner = owner;
        this.code = code;
        this.finalRoute = finalRoute;
        this.attemptId = attemptId;
        this.generation = generation;
        this.self = self;
        this.startedAtMs = startedAtMs;
        this.editor = editor;
        this.done = done;
    }

    @Override
    public final void run() {
        IxroLioService.onRouteValidationDeadline(this.service, this.owner, this.code, this.finalRoute,
                this.attemptId, this.generation, this.self, this.startedAtMs, this.editor, this.done);
    }
}
