/*
 * Keeps the session token, device id and a credential epoch in SharedPreferences, and runs every
 * read and write of them under the one static LOCK. Callers capture a Snapshot of identity plus
 * epoch and later pass it back as a guard. The guarded operations proceed only while the stored
 * token, device id and epoch are unchanged. Each commit bumps the epoch and wipes the request and
 * authority sequences plus cc_/cb_ keys, so earlier snapshots stop matching. Methods ending in
 * Locked take no lock and expect the caller to hold LOCK already.
 */
package com.ixrolio.user;

import android.content.SharedPreferences;

/** Guards the stored control-plane identity with a single process-wide lock. */
final class SessionCredentialStore {
    static final String PREF_CREDENTIAL_EPOCH = "sessionCredentialEpoch";
    static final String PREF_CONTROL_PLANE_REQUEST_SEQ = "controlPlaneRequestSeq";
    static final String PREF_CONTROL_PLANE_AUTHORITY_SEQ = "controlPlaneAuthoritySeq";
    /**
     * Holding this lock makes a match check and the write that follows it one atomic step, both
     * here and for callers of the Locked methods.
     */
    static final Object LOCK = new Object();

    private SessionCredentialStore() {}

    static Snapshot capture(SharedPreferences prefs) {
        // With no preferences the result is an empty identity at epoch 0.
        if (prefs == null) return new Snapshot(new ControlPlaneSessionSnapshot("", ""), 0);
        synchronized (LOCK) {
            return new Snapshot(new ControlPlaneSessionSnapshot(
                    safeString(prefs, "token"), safeString(prefs, "deviceId")),
                    safeEpoch(prefs));
        }
    }

    static int currentEpoch(SharedPreferences prefs) {
        if (prefs == null) return 0;
        synchronized (LOCK) { return safeEpoch(prefs); }
    }

    /** Applies the mutation and advances the epoch under the same lock. */
    static int commitCredentialMutation(SharedPreferences prefs, Runnable mutation) {
        if (prefs == null) return 0;
        synchronized (LOCK) {
            // Unconditional: it applies even if the identity changed since any snapshot, and
            // returns the new epoch, or 0 when prefs is null.
            return commitCredentialMutationLocked(prefs, safeEpoch(prefs), mutation);
        }
    }

    /** CAS-style commit: only applies when identity and epoch still match the guard; -1 otherwise. */
    static int commitCredentialMutationIfMatches(SharedPreferences prefs,
                                                 ControlPlaneSessionSnapshot guard,
                                                 int guardedEpoch,
                                                 Runnable mutation) {
        if (prefs == null || guard == null || guardedEpoch < 0) return -1;
        synchronized (LOCK) {
            // Re-checking under the lock means no other commit can slip in between the guard test
            // and this write; a caller with a stale snapshot gets -1 and its mutation never runs.
            if (!matchesLocked(prefs, guard, guardedEpoch)) return -1;
            return commitCredentialMutationLocked(prefs, guardedEpoch, mutation);
        }
    }

    /** Verifies that the stored identity and epoch still match the given snapshot. */
    static boolean matches(SharedPreferences prefs,
                           ControlPlaneSessionSnapshot guard,
                           int guardedEpoch) {
        if (prefs == null || guard == null || guardedEpoch < 0) return false;
        synchronized (LOCK) { return matchesLocked(prefs, guard, guardedEpoch); }
    }

    static boolean matchesLocked(SharedPreferences prefs,
                                 ControlPlaneSessionSnapshot guard,
                                 int guardedEpoch) {
        // Caller must hold LOCK. The epoch is compared first, then the identity through
        // guard.unchanged, with missing or mistyped stored values read as empty strings.
        return prefs != null && guard != null && guardedEpoch >= 0
                && safeEpoch(prefs) == guardedEpoch
                && guard.unchanged(safeString(prefs, "token"), safeString(prefs, "deviceId"));
    }

    static long allocateControlPlaneRequest(SharedPreferences prefs,
                                            ControlPlaneSessionSnapshot guard,
                                            int guardedEpoch) {
        if (prefs == null || guard == null || guardedEpoch < 0) return -1;
        synchronized (LOCK) {
            if (!matchesLocked(prefs, guard, guardedEpoch)) return -1;
            // The read, the advance and the store all happen under LOCK, so callers going through
            // here each see the value the previous one stored; a negative stored value is read as
            // 0.
            long next = ControlPlaneAuthorityPolicy.nextRequest(
                    safeLong(prefs, PREF_CONTROL_PLANE_REQUEST_SEQ));
            // A non-positive result from the policy is reported as -1 and leaves the stored
            // sequence untouched.
            if (next <= 0) return -1;
            prefs.edit().putLong(PREF_CONTROL_PLANE_REQUEST_SEQ, next).apply();
            return next;
        }
    }

    static boolean canClaimControlPlaneAuthorityLocked(SharedPreferences prefs,
                                                       ControlPlaneSessionSnapshot guard,
                                                       int guardedEpoch,
                                                       long requestSequence) {
        // Caller must hold LOCK; a stale guard refuses the claim before the stored authority
        // sequence is consulted.
        if (!matchesLocked(prefs, guard, guardedEpoch)) return false;
        long current = safeLong(prefs, PREF_CONTROL_PLANE_AUTHORITY_SEQ);
        return ControlPlaneAuthorityPolicy.canClaim(current, requestSequence);
    }

    static boolean authorityMatches(SharedPreferences prefs,
                                    ControlPlaneSessionSnapshot guard,
                                    int guardedEpoch,
                                    long requestSequence) {
        if (prefs == null || guard == null || guardedEpoch < 0 || requestSequence <= 0) return false;
        synchronized (LOCK) {
            return authorityMatchesLocked(prefs, guard, guardedEpoch, requestSequence);
        }
    }

    static boolean authorityMatchesLocked(SharedPreferences prefs,
                                          ControlPlaneSessionSnapshot guard,
                                          int guardedEpoch,
                                          long requestSequence) {
        if (!matchesLocked(prefs, guard, guardedEpoch)) return false;
        long current = safeLong(prefs, PREF_CONTROL_PLANE_AUTHORITY_SEQ);
        return ControlPlaneAuthorityPolicy.owns(current, requestSequence);
    }

    static long currentControlPlaneAuthorityLocked(SharedPreferences prefs) {
        return prefs == null ? 0 : safeLong(prefs, PREF_CONTROL_PLANE_AUTHORITY_SEQ);
    }

    private static int commitCredentialMutationLocked(SharedPreferences prefs,
                                                      int current,
                                                      Runnable mutation) {
        // The mutation and the epoch bump both happen inside the lock, so a reader holding LOCK
        // never sees the new identity paired with the old epoch.
        if (mutation != null) mutation.run();
        // Wraps instead of overflowing and never yields 0: epoch 5 becomes 6, and
        // Integer.MAX_VALUE becomes 1.
        int next = current == Integer.MAX_VALUE ? 1 : current + 1;
        // Dropping the request and authority sequences restarts them from 0 for the new identity;
        // cc_ and cb_ keys present after the mutation go in the same apply.
        SharedPreferences.Editor edit = prefs.edit()
                .putInt(PREF_CREDENTIAL_EPOCH, next)
                .remove(PREF_CONTROL_PLANE_REQUEST_SEQ)
                .remove(PREF_CONTROL_PLANE_AUTHORITY_SEQ);
        for (String key : prefs.getAll().keySet()) {
            if (key != null && (key.startsWith("cc_") || key.startsWith("cb_"))) {
                edit.remove(key);
            }
        }
        edit.apply();
        return next;
    }

    private static int safeEpoch(SharedPreferences prefs) {
        // A negative stored epoch reads as 0, and so does a value of another type, so guards
        // always compare against a non-negative number.
        try { return Math.max(0, prefs.getInt(PREF_CREDENTIAL_EPOCH, 0)); }
        catch (ClassCastException ignored) { return 0; }
    }

    private static long safeLong(SharedPreferences prefs, String key) {
        try { return Math.max(0, prefs.getLong(key, 0)); }
        catch (ClassCastException ignored) { return 0; }
    }

    private static String safeString(SharedPreferences prefs, String key) {
        try {
            String value = prefs.getString(key, "");
            return value == null ? "" : value;
        } catch (ClassCastException ignored) { return ""; }
    }

    static final class Snapshot {
        final ControlPlaneSessionSnapshot identity;
        final int credentialEpoch;

        Snapshot(ControlPlaneSessionSnapshot identity, int credentialEpoch) {
            this.identity = identity;
            // Clamping keeps a Snapshot's epoch non-negative, so it passes the guardedEpoch >= 0
            // precondition.
            this.credentialEpoch = Math.max(0, credentialEpoch);
        }
    }
}
