/*
 * Fixed limits and predicates for re-evaluating the default network after a handover: how many
 * rescans are allowed and how far apart, which capabilities a default network needs, and when a
 * stored generation no longer matches.
 */
package com.ixrolio.user;

import android.net.NetworkCapabilities;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

final class AndroidHandoverPolicy {
    static final int RESCAN_MAX_ATTEMPTS = 10;
    static final long RESCAN_DELAY_MS = 500L;
    static final long DNS_TOTAL_BUDGET_MS = 3_500L;
    static final long DNS_RESCAN_STEP_MS = 250L;
    static final int DNS_RESCAN_MAX_ATTEMPTS = 12;

    /**
     * The Android NetworkCapabilities a default network must have.
     */
    static final int CAP_INTERNET = NetworkCapabilities.NET_CAPABILITY_INTERNET;
    static final int CAP_NOT_VPN = NetworkCapabilities.NET_CAPABILITY_NOT_VPN;
    static final int CAP_NOT_RESTRICTED = NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED;

    private AndroidHandoverPolicy() {
    }

    static long rescanDelayMs(int attemptsRemaining) {
        // Returns -1 as the stop signal, so callers must test for a negative delay.
        return shouldRescan(attemptsRemaining) ? RESCAN_DELAY_MS : -1L;
    }

    /**
     * Accepts a remaining count from 0 to 9; 10 or more, or any negative count, stops rescanning.
     */
    static boolean shouldRescan(int attemptsRemaining) {
        return attemptsRemaining >= 0 && attemptsRemaining < RESCAN_MAX_ATTEMPTS;
    }

    static int[] requiredDefaultCapabilities() {
        return new int[]{CAP_INTERNET, CAP_NOT_VPN, CAP_NOT_RESTRICTED};
    }

    /**
     * Builds a new unmodifiable set on each call, in the same order as the array.
     */
    static Set<Integer> requiredDefaultCapabilitiesSet() {
        Set<Integer> result = new LinkedHashSet<>();
        for (int capability : requiredDefaultCapabilities()) result.add(capability);
        return Collections.unmodifiableSet(result);
    }

    static boolean isStale(int expectedGeneration, int observedGeneration) {
        // Any difference counts as stale, including an observed generation greater than expected.
        return expectedGeneration != observedGeneration;
    }
}
