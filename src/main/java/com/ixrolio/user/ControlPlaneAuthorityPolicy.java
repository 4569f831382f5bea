package com.ixrolio.user;

/**
 * Request-generation rules for cancellation authority: a new request takes
 * the next generation number, a claimant may take over when its generation
 * is at least the current one, and a cancel may only act when it still owns
 * the current generation. Generation 0 or less means never started.
 */
final class ControlPlaneAuthorityPolicy {

    private ControlPlaneAuthorityPolicy() {
    }

    /** Next generation number from the current one, or -1 when it would overflow. */
    static long nextRequest(long currentGeneration) {
        // Returns -1 at Long.MAX_VALUE instead of wrapping around. For example, 7 gives 8.
        if (currentGeneration >= Long.MAX_VALUE) return -1L;
        // A negative current value counts as 0. For example, -5 gives 1.
        return Math.max(0L, currentGeneration) + 1L;
    }

    /** True when a claimant with desiredGeneration may take over. */
    static boolean canClaim(long currentGeneration, long desiredGeneration) {
        // With current 3, a claim of 3 or 4 succeeds and 2 fails. A claim of 0 or less never
        // succeeds.
        return desiredGeneration > 0L && desiredGeneration >= Math.max(0L, currentGeneration);
    }

    /** True when requestGeneration is still the current generation. */
    static boolean owns(long currentGeneration, long requestGeneration) {
        // With current 3 only request 3 owns. A current of 0 or less is owned by no request.
        return requestGeneration > 0L && requestGeneration == Math.max(0L, currentGeneration);
    }
}
