/*
 * Holds every value for one queued report send in final fields and hands them, in constructor
 * order, to UserReleaseActivity.sendQueuedReport when run. The fields are fixed at construction,
 * so running the same instance again repeats the same call with the same arguments.
 */
package com.ixrolio.user;

import org.json.JSONObject;

/**
 * Runnable that sends one queued connection report: forwards the report and the session it was
 * made in to UserReleaseActivity.sendQueuedReport and decides nothing itself.
 */
public final class QueuedReportSend implements Runnable {
    public final UserReleaseActivity activity;
    public final ControlPlaneSessionSnapshot session;
    public final int generation;
    public final int epoch;
    public final UserReleaseActivity.ApiClient api;
    /**
     * The constructor stores this reference, not a copy, so edits made to the JSONObject before
     * run are what sendQueuedReport receives.
     */
    public final JSONObject body;
    public final String clientReportId;
    public final String deviceId;
    public final String ownerBinding;
    public final boolean hasEvidence;
    /**
     * Nothing here checks index against count, or either against zero; both reach the target as
     * given.
     */
    public final int index;
    public final int count;

    public QueuedReportSend(UserReleaseActivity activity, ControlPlaneSessionSnapshot session, int generation,
            int epoch, UserReleaseActivity.ApiClient api, JSONObject body, String clientReportId, String deviceId,
            String ownerBinding, boolean hasEvidence, int index, int count) {
        this.activity = activity;
        this.session = session;
        this.generation = generation;
        this.epoch = epoch;
        this.api = api;
        this.body = body;
        this.clientReportId = clientReportId;
        this.deviceId = deviceId;
        this.ownerBinding = ownerBinding;
        this.hasEvidence = hasEvidence;
        this.index = index;
        this.count = count;
    }

    @Override
    public final void run() {
        UserReleaseActivity.sendQueuedReport(activity, session, generation, epoch, api, body, clientReportId,
                deviceId, ownerBinding, hasEvidence, index, count);
    }
}
