/*
 * Maps service state strings and route flags to decisions without side effects: whether to start a
 * VPN cycle, wait on one already underway or stop one the diagnostic owns, and how to classify
 * each poll as an Observation.
 */
package com.ixrolio.user;

/** Pure policy deciding how diagnostics start, wait for, observe and stop a VPN cycle. */
final class DiagnosticVpnCyclePolicy {
    private DiagnosticVpnCyclePolicy() {}

    enum Observation { WAITING, ACTIVE, FAILED, STOPPED, OWNERSHIP_LOST, TIMED_OUT }

    static boolean shouldStart(String state, boolean activeRoute) {
        return !activeRoute && ("stopped".equals(state) || "failed".equals(state));
    }

    /**
     * Only connecting and validating count as a cycle already under way.
     */
    static boolean shouldWaitForExisting(String state, boolean activeRoute) {
        return "connecting".equals(state) || "validating".equals(state);
    }

    /**
     * Owner ids are compared after trimming, and a blank owner never matches, so a cycle that was
     * not started here is never stopped. A matching owner is stopped after a drain failure, while
     * its runtime is alive, or once it has failed.
     */
    static boolean shouldStopOwned(String owner, String ownedAttempt, String state, boolean drainFailure) {
        final String left = owner == null ? "" : owner.trim();
        final String right = ownedAttempt == null ? "" : ownedAttempt.trim();
        return !left.isEmpty() && left.equals(right)
            && (drainFailure || IxroLioService.isRuntimeAliveState(state) || "failed".equals(state));
    }

    /**
     * A failure counts as terminal only when no retry is allowed; otherwise polling keeps waiting.
     */
    private static boolean terminalFailure(String state, boolean retryAllowed) {
        return "failed".equals(state) && !retryAllowed;
    }

    /** A timeout outranks every other observation; a matching owner decides by its own state. */
    static Observation observeOwned(String expected, String current, String state,
                                    boolean activeRoute, boolean ownerUnavailable,
                                    boolean retryAllowed, boolean timedOut) {
        if (timedOut) return Observation.TIMED_OUT;
        final String left = expected == null ? "" : expected.trim();
        final String right = current == null ? "" : current.trim();
        if (!left.isEmpty() && left.equals(right)) {
            if (activeRoute && "active".equals(state)) return Observation.ACTIVE;
            if (terminalFailure(state, retryAllowed)) return Observation.FAILED;
            if ("stopped".equals(state)) return Observation.STOPPED;
            return Observation.WAITING;
        }
        // If the owner no longer matches, a stopped service without a route after the owner has
        // gone means the cycle ended. A route or live runtime with the owner unavailable, or
        // another cycle going active while the owner is available, means ownership was lost.
        if (ownerUnavailable && "stopped".equals(state) && !activeRoute) return Observation.STOPPED;
        if (ownerUnavailable
            && (activeRoute || IxroLioService.isRuntimeAliveState(state))) return Observation.OWNERSHIP_LOST;
        if (!ownerUnavailable && activeRoute && "active".equals(state)) return Observation.OWNERSHIP_LOST;
        return Observation.WAITING;
    }

    /**
     * Applies the same order as the owned case, with no owner check, for a cycle that was already
     * running.
     */
    static Observation observeExisting(String state, boolean activeRoute, boolean retryAllowed, boolean timedOut) {
        if (timedOut) return Observation.TIMED_OUT;
        if (activeRoute && "active".equals(state)) return Observation.ACTIVE;
        if (terminalFailure(state, retryAllowed)) return Observation.FAILED;
        if ("stopped".equals(state)) return Observation.STOPPED;
        return Observation.WAITING;
    }
}
