/*
 * Debounces tile taps. claim lets one START or STOP through and turns any START or STOP in the
 * next 1.5 s into NOOP. recentIntent reports the claimed intent while that window lasts, and
 * release ends the window early. All three share lastIntent and lastIssuedAtMs under the instance
 * lock.
 */
package com.ixrolio.user;

/** Suppresses repeated tile start/stop clicks that arrive within a short window,
 *  plus an ordering guard for published sequences. */
final class TileInteractionPolicy {
    static final long DUPLICATE_CALLBACK_WINDOW_MS = 1_500;

    enum UserIntent { NONE, CONNECT, DISCONNECT }

    private UserIntent lastIntent = UserIntent.NONE;
    private long lastIssuedAtMs;

    synchronized TilePolicy.Click claim(TilePolicy.Click click, long nowMs) {
        if (click != TilePolicy.Click.START && click != TilePolicy.Click.STOP) return click;
        // The window blocks both directions: a START at 10000 followed by a STOP at 11000 gives
        // NOOP, while a STOP at 11500 passes.
        if (isRecent(nowMs)) return TilePolicy.Click.NOOP;
        lastIntent = click == TilePolicy.Click.START ? UserIntent.CONNECT : UserIntent.DISCONNECT;
        lastIssuedAtMs = nowMs;
        return click;
    }

    synchronized UserIntent recentIntent(long nowMs) {
        return isRecent(nowMs) ? lastIntent : UserIntent.NONE;
    }

    synchronized void release(TilePolicy.Click claimed) {
        UserIntent claimedIntent = claimed == TilePolicy.Click.START ? UserIntent.CONNECT
                : claimed == TilePolicy.Click.STOP ? UserIntent.DISCONNECT : UserIntent.NONE;
        // A release for a different action than the latest claim is ignored, so it cannot cancel
        // that claim's window.
        if (lastIntent != claimedIntent) return;
        lastIntent = UserIntent.NONE;
        lastIssuedAtMs = 0;
    }

    private boolean isRecent(long nowMs) {
        if (lastIntent == UserIntent.NONE) return false;
        // A clock that moved backwards counts as still being inside the window.
        if (nowMs < lastIssuedAtMs) return true;
        return nowMs - lastIssuedAtMs < DUPLICATE_CALLBACK_WINDOW_MS;
    }

    /** Accepts only sequences newer than any seen so far; non-positive sequences always pass. */
    static final class PublicationGate {
        private long newestSequence;

        synchronized void observe(long sequence) {
            // This raises the watermark without accepting anything, so a later accept of the same
            // sequence returns false.
            if (sequence > newestSequence) newestSequence = sequence;
        }

        synchronized boolean accept(long sequence) {
            if (sequence <= 0) return true;
            if (sequence <= newestSequence) return false;
            newestSequence = sequence;
            return true;
        }
    }
}
