/*
 * Packages one sign-in poll's state, including the remaining attempt count and the last response
 * and error, into final fields and passes them to UserReleaseActivity.pollSignIn on each run.
 * Every field is final, so a poll with changed values needs a new instance, and rerunning this one
 * repeats the same snapshot.
 */
package com.ixrolio.user;

import android.widget.TextView;

import org.json.JSONObject;

/**
 * Runnable that runs one poll of a sign-in request: forwards the request's values, the status
 * TextView and the ApiClient to UserReleaseActivity.pollSignIn.
 */
public final class SignInPoll implements Runnable {
    public final UserReleaseActivity activity;
    public final int generation;
    public final String requestToken;
    public final boolean telegram;
    public final String deviceId;
    public final String platform;
    public final String content;
    public final String qrUrl;
    public final String requestPath;
    /**
     * started and last are stored as references, so changes made to those JSONObjects after
     * construction are visible when run passes them on.
     */
    public final JSONObject started;
    public final JSONObject last;
    public final String lastError;
    /**
     * attemptsLeft is fixed at construction, and this class never decrements it.
     */
    public final int attemptsLeft;
    /**
     * The TextView is held strongly along with the activity, so a pending instance keeps both
     * reachable until it runs or is dropped.
     */
    public final TextView status;
    public final UserReleaseActivity.ApiClient api;

    public SignInPoll(UserReleaseActivity activity, int generation, String requestToken, boolean telegram,
            String deviceId, String platform, String content, String qrUrl, String requestPath, JSONObject started,
            JSONObject last, String lastError, int attemptsLeft, TextView status, UserReleaseActivity.ApiClient api) {
        this.activity = activity;
        this.generation = generation;
        this.requestToken = requestToken;
        this.telegram = telegram;
        this.deviceId = deviceId;
        this.platform = platform;
        this.content = content;
        this.qrUrl = qrUrl;
        this.requestPath = requestPath;
        this.started = started;
        this.last = last;
        this.lastError = lastError;
        this.attemptsLeft = attemptsLeft;
        this.status = status;
        this.api = api;
    }

    @Override
    public final void run() {
        UserReleaseActivity.pollSignIn(activity, generation, requestToken, telegram, deviceId, platform, content,
                qrUrl, requestPath, started, last, lastError, attemptsLeft, status, api);
    }
}
