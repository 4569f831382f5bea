/*
 * Packs one connection report into a Runnable so it can be posted to another thread or queue and
 * sent later. The constructor captures every value in a final field, and run() hands them, with
 * the activity, to UserReleaseActivity.sendConnectionReport. Each run() call sends again with the
 * same values, so a caller that posts the task twice reports twice.
 */
package com.ixrolio.user;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Runnable that sends one connection-attempt report: carries the report's twenty-eight values to
 * UserReleaseActivity.sendConnectionReport in one call.
 */
public final class ConnectionReportTask implements Runnable {
    public final UserReleaseActivity activity;
    public final int generation;
    public final int epoch;
    public final int hasRung;
    public final ControlPlaneSessionSnapshot session;
    public final boolean success;
    /**
     * Stored by reference, not copied, so puts made to this JSONObject before run() executes end
     * up in what is sent.
     */
    public final JSONObject extra;
    public final long startedAt;
    /** The API endpoints as they were when the report was made. */
    public final ArrayList<String> apiEndpoints;
    public final String profileId;
    public final long connectMs;
    public final String serverId;
    /**
     * Evidence for the control_plane_ result codes that ControlPlaneEvidence.isResult accepts; for
     * other codes it has no counterpart in that class.
     */
    public final ControlPlaneEvidence.Event event;
    /**
     * The attempt's owner. Its finish() gives elapsedMs as max(0, now - startedAtMs), so an
     * attempt begun at 1000 ms and finished at 1250 ms reports 250, and a clock step backwards
     * reports 0.
     */
    public final ControlPlaneEvidence.Request request;
    public final UserReleaseActivity.ApiClient api;
    public final String actualEndpointId;
    public final int unused;
    public final NetworkFingerprint.Snapshot network;
    public final boolean wasActive;
    public final String resultCode;
    public final boolean coreActive;
    public final boolean tunEstablished;
    public final String phase;
    public final String appVersion;
    public final ConnectionPolicy.Rung rung;
    public final String clientReportId;
    public final ConnectionPolicy.NetworkFilterVerdict verdict;
    public final long observedAt;
    /**
     * ControlPlaneEvidence.validBinding accepts only exactly 64 lowercase hex characters, so null,
     * uppercase or a shorter value fails that check.
     */
    public final String ownerBinding;

    public ConnectionReportTask(UserReleaseActivity activity, int generation, int epoch, int hasRung,
            ControlPlaneSessionSnapshot session, boolean success, JSONObject extra, long startedAt,
            ArrayList<String> apiEndpoints, String profileId, long connectMs, String serverId,
            ControlPlaneEvidence.Event event, ControlPlaneEvidence.Request request, UserReleaseActivity.ApiClient api,
            String actualEndpointId, int unused, NetworkFingerprint.Snapshot network, boolean wasActive,
            String resultCode, boolean coreActive, boolean tunEstablished, String phase, String appVersion,
            ConnectionPolicy.Rung rung, String clientReportId, ConnectionPolicy.NetworkFilterVerdict verdict,
            long observedAt, String ownerBinding) {
        this.activity = activity;
        this.generation = generation;
        this.epoch = epoch;
        this.hasRung = hasRung;
        this.session = session;
        this.success = success;
        this.extra = extra;
        this.startedAt = startedAt;
        this.apiEndpoints = apiEndpoints;
        this.profileId = profileId;
        this.connectMs = connectMs;
        this.serverId = serverId;
        this.event = event;
        this.request = request;
        this.api = api;
        this.actualEndpointId = actualEndpointId;
        this.unused = unused;
        this.network = network;
        this.wasActive = wasActive;
        this.resultCode = resultCode;
        this.coreActive = coreActive;
        this.tunEstablished = tunEstablished;
        this.phase = phase;
        this.appVersion = appVersion;
        this.rung = rung;
        this.clientReportId = clientReportId;
        this.verdict = verdict;
        this.observedAt = observedAt;
        this.ownerBinding = ownerBinding;
    }

    @Override
    public final void run() {
        // Arguments follow the constructor's parameter order. Many neighbours share a type
        // (several Strings, booleans and longs), so a mismatch with the target's order would still
        // compile and silently swap values.
        UserReleaseActivity.sendConnectionReport(activity, generation, epoch, hasRung, session, success, extra,
                startedAt, apiEndpoints, profileId, connectMs, serverId, event, request, api, actualEndpointId,
                unused, network, wasActive, resultCode, coreActive, tunEstablished, phase, appVersion, rung,
                clientReportId, verdict, observedAt, ownerBinding);
    }
}
