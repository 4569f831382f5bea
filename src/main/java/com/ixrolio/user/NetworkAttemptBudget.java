/*
 * Splits what remains of an overall network time budget into connect and read timeouts for the
 * next attempt. `remaining` gives each remaining attempt an equal share, capped at the nominal
 * connect plus read total, and divides that cap in the nominal connect:read ratio.
 * `Timeouts.attemptDeadlineMs` then turns the pair into an absolute end time that never passes the
 * budget's end.
 */
package com.ixrolio.user;

final class NetworkAttemptBudget {
    static final class Timeouts {
        final int connectMs;
        final int readMs;

        Timeouts(int connectMs, int readMs) {
            this.connectMs = connectMs;
            this.readMs = readMs;
        }

        /**
         * Adds connect and read to `phaseNowMs`, saturating at `Long.MAX_VALUE` instead of
         * wrapping, and clips the result to `budgetEndMs`; e.g. now 1000 with 600+1400 gives 3000,
         * cut to 2500 if the budget ends there.
         */
        long attemptDeadlineMs(long phaseNowMs, long budgetEndMs) {
            long requestedMs = (long) connectMs + (long) readMs;
            long phaseAttemptEndMs = phaseNowMs > Long.MAX_VALUE - requestedMs
                    ? Long.MAX_VALUE
                    : phaseNowMs + requestedMs;
            return Math.min(budgetEndMs, phaseAttemptEndMs);
        }
    }

    private NetworkAttemptBudget() {
    }

    /**
     * @return null when the deadline cannot leave both the connect and read ends one millisecond of use.
     */
    static Timeouts remaining(
            long totalBudgetMs,
            long elapsedMs,
            int nominalConnectMs,
            int nominalReadMs,
            int attemptsLeft
    ) {
        if (nominalConnectMs < 1 || nominalReadMs < 1) {
            throw new IllegalArgumentException("timeouts must be positive");
        }
        long remainingMs = totalBudgetMs - elapsedMs;
        if (remainingMs < 2) {
            return null;
        }
        // An `attemptsLeft` of zero or less counts as one attempt, so all that remains goes to
        // this attempt.
        long evenShareMs = remainingMs / Math.max(1, attemptsLeft);
        if (evenShareMs < 2) {
            return null;
        }

        long nominalTotalMs = (long) nominalConnectMs + (long) nominalReadMs;
        long attemptCapMs = Math.min(evenShareMs, nominalTotalMs);
        // Worked example: 6000 ms left over 3 attempts gives a 2000 ms share; with nominal
        // 3000/7000 the cap is 2000, connect is 2000*3000/10000 = 600 and read is 1400.
        int connectMs = (int) Math.max(
                1L,
                Math.min(nominalConnectMs, attemptCapMs * nominalConnectMs / nominalTotalMs)
        );
        int readMs = (int) Math.max(1L, Math.min(nominalReadMs, attemptCapMs - connectMs));
        // Keeps connect plus read within the cap even after the floors of 1 ms raise either part.
        if ((long) connectMs + (long) readMs > attemptCapMs) {
            readMs = Math.max(1, (int) attemptCapMs - connectMs);
        }
        return new Timeouts(connectMs, readMs);
    }
}
