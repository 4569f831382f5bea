/*
 * Captures one control-plane attempt's inputs in final fields so the attempt can be posted to a
 * worker or scheduled later; run() passes them unchanged to
 * UserReleaseActivity.runControlPlaneAttempt. The task keeps the activity reachable for as long as
 * the task itself is held.
 */
package com.ixrolio.user;

/**
 * Runnable that runs one control-plane attempt, or its watchdog: forwards the attempt's values to
 * UserReleaseActivity.runControlPlaneAttempt.
 */
public final class ControlPlaneAttemptTask implements Runnable {
    public final UserReleaseActivity activity;
    public final int generation;
    public final ControlPlaneEvidence.Request request;
    public final UserReleaseActivity.ApiClient api;
    /**
     * The credential as read when the attempt was set up. ControlPlaneSessionSnapshot.matches lets
     * it be compared with the credential in force when the task finally runs.
     */
    public final ControlPlaneSessionSnapshot session;
    public final int epoch;
    public final String region;
    public final boolean directFirst;
    public final String networkType;
    public final int networkIndex;
    public final int endpointIndex;
    public final long seq;
    public final String verdictName;
    public final int watchdog;

    public ControlPlaneAttemptTask(UserReleaseActivity activity, int generation, ControlPlaneEvidence.Request request,
            UserReleaseActivity.ApiClient api, ControlPlaneSessionSnapshot session, int epoch, String region,
            boolean directFirst, String networkType, int networkIndex, int endpointIndex, long seq,
            String verdictName, int watchdog) {
        this.activity = activity;
        this.generation = generation;
        this.request = request;
        this.api = api;
        this.session = session;
        this.epoch = epoch;
        this.region = region;
        this.directFirst = directFirst;
        this.networkType = networkType;
        this.networkIndex = networkIndex;
        this.endpointIndex = endpointIndex;
        this.seq = seq;
        this.verdictName = verdictName;
        this.watchdog = watchdog;
    }

    @Override
    public final void run() {
        // Same order as the constructor. networkIndex, endpointIndex and watchdog are adjacent
        // ints, so a swap here would compile unnoticed.
        UserReleaseActivity.runControlPlaneAttempt(activity, generation, request, api, session, epoch, region,
                directFirst, networkType, networkIndex, endpointIndex, seq, verdictName, watchdog);
    }
}
