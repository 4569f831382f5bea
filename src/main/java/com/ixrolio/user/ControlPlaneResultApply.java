/*
 * Freezes a parsed control-plane result, together with the generation, epoch and session of the
 * attempt that produced it, into a Runnable for the main thread. The constructor takes values in
 * the target method's parameter order and run() replays that order, so the field declaration order
 * plays no part. The JSONObject and JSONArray values are held by reference, so changes made to
 * them before run() executes are what the target receives.
 */
package com.ixrolio.user;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable that applies a control-plane result on the main thread: forwards the bundle, the
 * subscription and the attempt's values to UserReleaseActivity.applyControlPlaneResult.
 */
public final class ControlPlaneResultApply implements Runnable {
    /**
     * Fields are not declared in parameter order. The call in run() passes them in the order of the
     * target's parameters.
     */
    public final UserReleaseActivity activity;
    public final int generation;
    public final String plan;
    public final String apiUrls;
    public final String verdictName;
    public final String endpointLabel;
    public final boolean adblockAllowed;
    public final String firstRungId;
    public final String regionName;
    public final JSONObject bundle;
    public final JSONObject subscription;
    public final JSONObject networkJson;
    public final int epoch;
    public final boolean directFirst;
    public final JSONObject reminders;
    public final int rungCount;
    public final JSONArray candidates;
    /**
     * The credential as read for this attempt. ControlPlaneSessionSnapshot.unchanged and matches
     * allow it to be compared with the credential in force when run() executes, since the session
     * may change between posting and running.
     */
    public final ControlPlaneSessionSnapshot session;
    public final String endpoint;
    public final String bundleJson;
    public final String region;
    public final String networkType;
    public final boolean connectAllowed;
    public final boolean accountAdmin;

    /**
     * Each assignment mirrors a parameter by name. With four Strings in a row from plan to
     * endpointLabel, swapped arguments at a call site would not be caught by the compiler.
     */
    public ControlPlaneResultApply(UserReleaseActivity activity, int generation, int epoch,
            ControlPlaneSessionSnapshot session, String endpoint, String bundleJson, String region,
            String networkType, boolean connectAllowed, boolean accountAdmin, String plan, String apiUrls,
            String verdictName, String endpointLabel, boolean adblockAllowed, String firstRungId, String regionName,
            JSONObject bundle, JSONObject subscription, JSONObject networkJson, boolean directFirst,
            JSONObject reminders, int rungCount, JSONArray candidates) {
        this.activity = activity;
        this.generation = generation;
        this.epoch = epoch;
        this.session = session;
        this.endpoint = endpoint;
        this.bundleJson = bundleJson;
        this.region = region;
        this.networkType = networkType;
        this.connectAllowed = connectAllowed;
        this.accountAdmin = accountAdmin;
        this.plan = plan;
        this.apiUrls = apiUrls;
        this.verdictName = verdictName;
        this.endpointLabel = endpointLabel;
        this.adblockAllowed = adblockAllowed;
        this.firstRungId = firstRungId;
        this.regionName = regionName;
        this.bundle = bundle;
        this.subscription = subscription;
        this.networkJson = networkJson;
        this.directFirst = directFirst;
        this.reminders = reminders;
        this.rungCount = rungCount;
        this.candidates = candidates;
    }

    @Override
    public final void run() {
        // Any change to applyControlPlaneResult's signature has to be mirrored in both the
        // constructor and this call, since both follow its parameter order.
        UserReleaseActivity.applyControlPlaneResult(activity, generation, epoch, session, endpoint, bundleJson,
                region, networkType, connectAllowed, accountAdmin, plan, apiUrls, verdictName, endpointLabel,
                adblockAllowed, firstRungId, regionName, bundle, subscription, networkJson, directFirst, reminders,
                rungCount, candidates);
    }
}
