/*
 * Computes route-validation deadlines and budgets in milliseconds on a clock the caller passes in.
 * A deadline of 0 or less means none was set (see hasExplicitDeadline). The functions are pure and
 * keep no state.
 */
package com.ixrolio.user;

final class RouteValidationDeadlinePolicy {
    private RouteValidationDeadlinePolicy() {}

    static boolean canStartRecovery(long nowMs, long deadlineMs, long minRemainingMs) {
        // Needs a future deadline with at least minRemainingMs left, treating the minimum as at
        // least 1. For example, now 1000, deadline 1500 and min 600 give false.
        return deadlineMs > nowMs && deadlineMs - nowMs >= Math.max(1L, minRemainingMs);
    }

    /**
     * An explicit deadline already past is moved up to now; otherwise now plus the fallback is
     * used, with a negative fallback treated as 0.
     */
    static long initialDeadlineMs(long nowMs, long bridgeDeadlineMs, long fallbackDelayMs) {
        return hasExplicitDeadline(bridgeDeadlineMs)
            ? Math.max(nowMs, bridgeDeadlineMs)
            : nowMs + Math.max(0L, fallbackDelayMs);
    }

    static long earlyFailureGraceDeadlineMs(long nowMs, long enabledDeadlineMs, long graceMs) {
        long graceDeadline = nowMs + Math.max(0L, graceMs);
        // A set enabled deadline can cut the grace short: now 0, grace 5000 and enabled 3000 give
        // 3000.
        return enabledDeadlineMs > 0L ? Math.min(graceDeadline, enabledDeadlineMs) : graceDeadline;
    }

    static long probeBudgetMs(
        long nowMs,
        long lastPossibleFailureAtMs,
        boolean absentDeadlineAllowsFreshProbe,
        long lifecycleBeforeDeadlineMs,
        long fallbackProbeBudgetMs,
        long finishReserveMs) {
        long availableMs;
        // With a future failure point, the gap less the reserve is used, floored at the fallback
        // and capped at the lifecycle. For example, gap 10000, reserve 2000, fallback 3000 and
        // lifecycle 7000 give 7000.
        if (lastPossibleFailureAtMs > nowMs) {
            availableMs = lastPossibleFailureAtMs - nowMs;
        } else if (absentDeadlineAllowsFreshProbe) {
            // With no future failure point, a fresh probe gets the smaller of lifecycle and
            // fallback, but at least 1 ms.
            return Math.max(1L, Math.min(lifecycleBeforeDeadlineMs, fallbackProbeBudgetMs));
        } else {
            availableMs = lifecycleBeforeDeadlineMs;
        }
        long probeBudgetMs = Math.max(fallbackProbeBudgetMs, availableMs - Math.max(0L, finishReserveMs));
        return Math.min(lifecycleBeforeDeadlineMs, probeBudgetMs);
    }

    static long recoveryDeadlineMs(
        long nowMs,
        long currentEnabledDeadlineMs,
        boolean supersedesCurrent,
        long earlyFailureGraceMs,
        long defaultDeadlineMs,
        long authorizedDeadlineUpperBoundMs) {
        // A superseding recovery gets now plus default; otherwise an explicit current deadline is
        // kept (never before now), and failing that, now plus grace is used.
        long defaultLifecycleDeadline = supersedesCurrent
            ? nowMs + defaultDeadlineMs
            : hasExplicitDeadline(currentEnabledDeadlineMs)
            ? Math.max(nowMs, currentEnabledDeadlineMs)
            : nowMs + earlyFailureGraceMs;
        long authorizedUpperBound = nowMs + defaultDeadlineMs;
        long authorizedLifecycleDeadline = Math.min(defaultLifecycleDeadline, authorizedUpperBound);
        // The result never exceeds now plus default, nor a positive authorized upper bound.
        return authorizedDeadlineUpperBoundMs > 0L
            ? Math.min(authorizedLifecycleDeadline, authorizedDeadlineUpperBoundMs)
            : authorizedLifecycleDeadline;
    }

    static boolean hasExplicitDeadline(long deadlineMs) {
        return deadlineMs > 0L;
    }

    static boolean shouldDeferEarlyFailure(
        boolean recoveryInProgress,
        boolean recoveryFinished,
        long nowMs,
        long deadlineMs) {
        // Deferral holds only before any recovery starts or finishes and while the deadline is
        // still ahead.
        return !recoveryInProgress && !recoveryFinished && nowMs < deadlineMs;
    }
}
