/*
 * Runs the activity's side of a VPN connect. A tap either stops a running or preparing connect,
 * or, once VPN consent is granted, begins an attempt: it captures the network, reads or probes the
 * filter verdict, and submits a control-plane task that fetches the connect bundle from one
 * endpoint, moving to another network or endpoint after a transport failure. A watchdog copy of
 * the same task reports a timeout if the attempt has not resolved. A successful result is applied
 * on the main thread, claiming control-plane authority under SessionCredentialStore.LOCK, caching
 * the bundle and starting the service. Later runtime publications close the Attempt with one
 * connection report, which is queued when sending fails and flushed before the next connect.
 */
package com.ixrolio.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * The activity's side of connecting: VPN consent, network verdict, the control-plane attempt
 * ({@link ControlPlaneAttemptTask}) and its main-thread apply ({@link ControlPlaneResultApply}) that starts
 * the service, then one connection report per attempt ({@link ConnectionReportTask}) and the flush of
 * queued ones ({@link QueuedReportSend}).
 */
final class ConnectFlow {
    /**
     * onConsent is the expected receiver of the result of this request.
     */
    static final int REQUEST_VPN_CONSENT = 4101;
    /**
     * The service receives this action together with the region and the user's settings.
     */
    static final String ACTION_CONNECT = "com.ixrolio.user.action.REFRESH_AND_CONNECT_VPN";
    static final String REPORT_PATH = "/v1/reports/connection";
    private static final String TAG = "ConnectFlow";

    private final UserReleaseActivity a;
    private final SharedPreferences prefs;
    /** Bumped by every connect or cancel; older attempts and their results are dropped. */
    private volatile int generation;
    /**
     * Holds the generation whose attempt ended, with either a bundle or a failure; the watchdog
     * does nothing once it matches.
     */
    private volatile int resolvedGeneration;
    /**
     * Holds the sequence of the newest attempt. applyResult claims authority with it, and the
     * watchdog fires only for its own sequence.
     */
    private volatile long runningSeq;
    /**
     * True from begin until the attempt resolves or is cancelled; a tap while it is true cancels.
     */
    private boolean preparing;
    /**
     * Empty means no failure to show. It is cleared by a new connect and by any newer state
     * publication.
     */
    private String lastFailure = "";
    /** The newest state publication seen; a newer one outdates {@link #lastFailure}. */
    private long seenSeq;
    /**
     * This stays null when a cached verdict made the probe unnecessary.
     */
    private Future<WhitelistModeProbe.Result> probe;
    /** The running control-plane attempt, cancelled with the connect. */
    private Future<?> worker;
    private NetworkFingerprint.Snapshot network;
    private ConnectionPolicy.NetworkFilterVerdict verdict = ConnectionPolicy.NetworkFilterVerdict.UNKNOWN;
    /**
     * Reports measure connect time from this moment.
     */
    private long startedAtMs;
    /** The service run this activity started and still owes a report for. */
    private Attempt attempt;

    /**
     * afterSeq is the state publication sequence seen before the service start, and only later
     * publications decide the outcome.
     */
    private static final class Attempt {
        int generation;
        int epoch;
        ControlPlaneSessionSnapshot session;
        long afterSeq;
        List<ConnectionPolicy.Rung> rungs;
        boolean wasActive;
    }

    ConnectFlow(UserReleaseActivity activity) {
        a = activity;
        prefs = activity.prefs;
    }

    boolean preparing() {
        return preparing;
    }

    String lastFailure() {
        return lastFailure;
    }

    // ------------------------------------------------------------ tap, consent

    void onConnectTap() {
        IxroLioService.RuntimeState runtime = IxroLioService.currentRuntimeState(a);
        // A preparing connect or a live runtime turns the tap into a stop. Bumping the generation
        // makes queued results, watchdogs and retries of the old attempt drop out.
        if (preparing || (runtime != null && IxroLioService.isRuntimeAliveState(runtime.state))) {
            preparing = false;
            generation++;
            // Only a worker that exists and is not yet done is cancelled.
            if (ConnectionPolicy.shouldCancelControlPlaneWorker(worker != null, worker != null && worker.isDone())) {
                worker.cancel(true);
            }
            IxroLioService.requestStopFromApp(a);
            a.onRuntimeState();
            return;
        }
        // Without a complete identity the tap leads to the account screen instead of connecting.
        if (!a.session().identity.complete()) {
            a.toasts.show(a.loc("Войдите в аккаунт"), a.loc("Чтобы подключиться, войдите в аккаунт."), "warning");
            a.showAccount();
            return;
        }
        Intent consent;
        try {
            // VpnService.prepare returns null when consent is already held, and otherwise returns
            // the system consent intent. A throw is only logged.
            consent = VpnService.prepare(a);
        } catch (RuntimeException e) {
            AppLog.w(a, TAG, "VpnService.prepare threw " + e.getClass().getSimpleName());
            return;
        }
        if (consent != null) {
            a.startActivityForResult(consent, REQUEST_VPN_CONSENT);
        } else {
            begin();
        }
    }

    void onConsent(boolean granted) {
        if (granted) {
            begin();
        } else {
            a.toasts.show(a.loc("Нет разрешения на VPN"), a.loc("Разрешите подключение, чтобы включить VPN."), "warning");
        }
    }

    private void begin() {
        SessionCredentialStore.Snapshot session = a.session();
        int gen = ++generation;
        preparing = true;
        lastFailure = "";
        // Dropping the previous Attempt means its outcome is never reported.
        attempt = null;
        // Flushing first sends older queued reports before new ones are made.
        flushQueuedReports();
        startedAtMs = System.currentTimeMillis();
        network = NetworkFingerprint.capture(a);
        // The verdict cached for this network and time is used if present; only UNKNOWN starts a
        // probe.
        verdict = NetworkFilterVerdictCache.read(prefs, network, startedAtMs);
        // A verdict cached for this network spares the probe; else it runs while the bundle loads.
        probe = verdict == ConnectionPolicy.NetworkFilterVerdict.UNKNOWN ? WhitelistModeProbe.startDetached(a) : null;
        // The home screen's region is preferred, with the stored preference as the fallback.
        String region = a.home != null ? a.home.region()
                : prefs.getString(HomeScreen.PREF_REGION, "");
        AppLog.i(a, TAG, "connect gen=" + gen + " region=" + region + " network=" + network.networkType
                + " verdict=" + verdict);
        // Every connect starts at network index 0 and endpoint index 0.
        startAttempt(gen, session, region, DirectFirstPolicy.enabled(prefs, network.networkType),
                network.networkType, 0, 0, verdict.name());
        a.onRuntimeState();
    }

    /** One control-plane attempt against one endpoint, with its watchdog. */
    private void startAttempt(int gen, SessionCredentialStore.Snapshot session, String region, boolean directFirst,
                              String networkType, int networkIndex, int endpointIndex, String verdictName) {
        List<String> endpoints = ContentSync.apiEndpoints(prefs);
        // Each attempt takes a fresh request sequence for this identity and epoch.
        long seq = SessionCredentialStore.allocateControlPlaneRequest(prefs, session.identity, session.credentialEpoch);
        // With no endpoints, an index past the end or no sequence, preparing ends with
        // control_plane_unreachable and no report is sent.
        if (endpoints.isEmpty() || endpointIndex >= endpoints.size() || seq <= 0) {
            preparing = false;
            lastFailure = "control_plane_unreachable";
            a.onRuntimeState();
            return;
        }
        String endpoint = endpoints.get(endpointIndex);
        ControlPlaneEvidence.Request request = new ControlPlaneEvidence.Request(session.credentialEpoch, seq,
                label(endpoint), System.currentTimeMillis());
        // Each client is limited to this one endpoint, so a failure belongs to it and the retry
        // logic picks the next.
        UserReleaseActivity.ApiClient api = new UserReleaseActivity.ApiClient(
                Collections.singletonList(endpoint), PinnedApiTls.socketFactory(a));
        // Set before submitting, so that the watchdog and applyResult compare against this
        // attempt.
        runningSeq = seq;
        try {
            worker = a.io.submit(new ControlPlaneAttemptTask(a, gen, request, api,
                    session.identity, session.credentialEpoch, region, directFirst, networkType, networkIndex,
                    endpointIndex, seq, verdictName, 0));
        } catch (RejectedExecutionException ignored) {
            // The activity is gone.
        }
        // The watchdog is the same task with watchdog=1, posted on main after the per-endpoint
        // budget and then run on io.
        ControlPlaneAttemptTask watchdog = new ControlPlaneAttemptTask(
                a, gen, request, api, session.identity, session.credentialEpoch, region, directFirst, networkType,
                networkIndex, endpointIndex, seq, verdictName, 1);
        a.main.postDelayed(() -> execute(watchdog),
                ConnectionPolicy.controlPlaneWatchdogDelayMs(ConnectionPolicy.perEndpointBudgetMs()));
    }

    /** "host:port" of an endpoint, the evidence's endpoint label. */
    static String label(String endpoint) {
        return ConnectionPolicy.endpointLabel(endpoint).replaceFirst("^[a-z]+://", "").toLowerCase();
    }

    /**
     * If the executor rejects the task, it is dropped without effect.
     */
    private void execute(Runnable task) {
        try {
            a.io.execute(task);
        } catch (RejectedExecutionException ignored) {
            // The activity is gone.
        }
    }

    // ------------------------------------------------------------ control-plane attempt (io)

    void controlPlaneAttempt(int gen, ControlPlaneEvidence.Request request, UserReleaseActivity.ApiClient api,
                             ControlPlaneSessionSnapshot session, int epoch, String region, boolean directFirst,
                             String networkType, int networkIndex, int endpointIndex, long seq, String verdictName,
                             int watchdog) {
        // The watchdog acts only when shouldFireControlPlaneTimeout accepts its generation, the
        // resolved one and a matching running sequence.
        if (watchdog == 1) {
            if (ConnectionPolicy.shouldFireControlPlaneTimeout(gen, generation, resolvedGeneration,
                    runningSeq == seq, true)) {
                controlPlaneFailed(gen, request, session, epoch, networkType, 0, "", "", "control_plane_timeout");
            }
            return;
        }
        // A cancelled connect or a changed session ends the attempt without evidence.
        if (gen != generation || !SessionCredentialStore.matches(prefs, session, epoch)) return;
        String path;
        try {
            path = "/v1/connect/bundle?region=" + URLEncoder.encode(region, "UTF-8")
                    + "&network=" + URLEncoder.encode(networkType, "UTF-8")
                    + ChosenPath.capabilityQuery(true) + ChosenPath.directFirstQuery(directFirst);
        } catch (java.io.UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this is not expected to run.
            throw new IllegalStateException(e);
        }
        JSONObject bundle;
        try {
            bundle = api.get(path, session.token);
        } catch (UserReleaseActivity.ApiClient.ApiError e) {
            // A 5xx counts as a server error, and any other HTTP refusal counts as a rejection;
            // both go into the evidence.
            controlPlaneFailed(gen, request, session, epoch, networkType, e.status, e.code, e.description,
                    e.status >= 500 ? "control_plane_http_error" : "control_plane_rejected");
            return;
        } catch (JSONException e) {
            controlPlaneFailed(gen, request, session, epoch, networkType, 200, "", "", "control_plane_malformed");
            return;
        } catch (Exception e) {
            // A transport failure moves to the next usable underlying network while one remains,
            // then to the next endpoint, and otherwise fails closed.
            List<String> endpoints = ContentSync.apiEndpoints(prefs);
            List<?> networks = IxroLioService.orderedUsableUnderlyingNetworks(a, null);
            ConnectionPolicy.ControlPlaneAttemptAction action = ConnectionPolicy.controlPlaneAttemptAction(
                    networkIndex + 1 < networks.size(), endpointIndex + 1 < endpoints.size());
            AppLog.w(a, TAG, "control plane " + request.endpoint + " failed: " + e.getClass().getSimpleName()
                    + " -> " + action);
            if (action == ConnectionPolicy.ControlPlaneAttemptAction.FAIL_CLOSED) {
                controlPlaneFailed(gen, request, session, epoch, networkType, 0, "", "", "control_plane_unreachable");
                return;
            }
            boolean nextNetwork = action == ConnectionPolicy.ControlPlaneAttemptAction.NEXT_NETWORK;
            // startAttempt takes a Snapshot, so one is rebuilt from the identity and epoch this
            // attempt used.
            SessionCredentialStore.Snapshot snapshot = new SessionCredentialStore.Snapshot(session, epoch);
            a.main.post(() -> {
                if (gen != generation) return;
                // The retry runs on main only if the connect is still current. A network step
                // keeps the endpoint index, and an endpoint step advances it.
                startAttempt(gen, snapshot, region, directFirst, networkType,
                        nextNetwork ? networkIndex + 1 : networkIndex,
                        nextNetwork ? endpointIndex : endpointIndex + 1, verdictName);
            });
            return;
        }
        // A failed subscription call is not fatal: the empty object makes the apply use its
        // defaults, including connectAllowed=true.
        JSONObject subscription = new JSONObject();
        try {
            subscription = api.get("/v1/account/subscription", session.token);
        } catch (Exception e) {
            AppLog.w(a, TAG, "subscription failed: " + e.getClass().getSimpleName());
        }
        // A bundle without ready rungs is treated like an unreadable one.
        List<ConnectionPolicy.Rung> rungs = ConnectionBundleParser.parseReadyRungs(bundle, region, networkType);
        if (rungs.isEmpty()) {
            controlPlaneFailed(gen, request, session, epoch, networkType, 200, "", "", "control_plane_malformed");
            return;
        }
        // Marking the generation resolved before posting stops the watchdog from reporting a
        // timeout.
        resolvedGeneration = gen;
        JSONArray candidates = bundle.optJSONArray("candidates");
        // A stored language of 1 selects English names, and any other value selects Russian.
        String lang = prefs.getInt("selectedLanguage", 0) == 1 ? "en" : "ru";
        String regionName = ConnectionBundleParser.candidateRegionName(candidates, rungs.get(0).profileId, lang);
        // The index is clamped in case the endpoint list shrank during the request.
        String endpoint = ContentSync.apiEndpoints(prefs).get(Math.min(endpointIndex,
                ContentSync.apiEndpoints(prefs).size() - 1));
        a.main.post(new ControlPlaneResultApply(a, gen, epoch, session,
                endpoint, bundle.toString(), region, networkType,
                subscription.optBoolean("connectAllowed", true),
                subscription.optBoolean("accountAdmin", false),
                subscription.optString("effectivePlanCode", subscription.optString("plan", "")),
                joined(subscription.opt("apiUrls")), verdictName, request.endpoint,
                subscription.optBoolean("adblockAllowed", false),
                rungs.get(0).profileId, regionName == null ? "" : regionName,
                bundle, subscription, network == null ? new JSONObject() : network.toSafeJson(), directFirst,
                subscription.optJSONObject("reminders") == null ? new JSONObject() : subscription.optJSONObject("reminders"),
                rungs.size(), candidates == null ? new JSONArray() : candidates));
    }

    /**
     * A JSON array becomes comma-joined text, for example ["a","b"] becomes "a,b". A string passes
     * as it is, and anything else gives "".
     */
    private static String joined(Object urls) {
        if (urls instanceof JSONArray) {
            List<String> parts = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) urls).length(); i++) parts.add(((JSONArray) urls).optString(i));
            return String.join(",", parts);
        }
        return urls instanceof String ? (String) urls : "";
    }

    /** Ends the attempt with evidence; a terminal session failure signs out. */
    private void controlPlaneFailed(int gen, ControlPlaneEvidence.Request request, ControlPlaneSessionSnapshot session,
                                    int epoch, String networkType, int status, String code, String description,
                                    String resultCode) {
        // Resolving here keeps the watchdog from reporting this attempt a second time.
        resolvedGeneration = gen;
        AppLog.w(a, TAG, "control plane failed: " + resultCode + " status=" + status + " code=" + code);
        // This runs on the io thread before the main-thread post, and signs out on a terminal
        // failure.
        a.endSessionIfTerminal(session, epoch, status, code, description);
        ControlPlaneEvidence.Event event = request.finish(resultCode, networkType, status, System.currentTimeMillis());
        a.main.post(() -> {
            if (gen != generation) return;
            // An answer from the server (2xx-4xx) outdates the cached bundle; 5xx or no answer keep it.
            if (ConnectionPolicy.shouldInvalidateConnectionCachesForHttpStatus(status)) {
                prefs.edit().remove("cb_bundle").apply();
            }
            preparing = false;
            // The server's error code is shown when present, and the attempt's result code
            // otherwise.
            lastFailure = code == null || code.isEmpty() ? resultCode : code;
            a.onRuntimeState();
            // A control-plane failure is reported with no rung, its evidence event and the phase
            // "control-plane".
            sendReport(gen, epoch, session, false, null, resultCode, "control-plane", false, false, event, request);
        });
    }

    // ------------------------------------------------------------ apply (main)

    void applyResult(int gen, int epoch, ControlPlaneSessionSnapshot session, String endpoint, String bundleJson,
                     String region, String networkType, boolean connectAllowed, boolean accountAdmin, String plan,
                     String apiUrls, String verdictName, String endpointLabel, boolean adblockAllowed,
                     String firstRungId, String regionName, JSONObject bundle, JSONObject subscription,
                     JSONObject networkJson, boolean directFirst, JSONObject reminders, int rungCount,
                     JSONArray candidates) {
        // The authority check compares runningSeq, read once here, against the stored state.
        long seq = runningSeq;
        synchronized (SessionCredentialStore.LOCK) {
            // The apply claims the control-plane authority for its request; a stale or superseded one writes nothing.
            if (gen != generation
                    || !SessionCredentialStore.canClaimControlPlaneAuthorityLocked(prefs, session, epoch, seq)) return;
            // The claimed sequence is written in the same commit as the subscription fields, so a
            // later claim can see it.
            SharedPreferences.Editor edit = prefs.edit()
                    .putLong(SessionCredentialStore.PREF_CONTROL_PLANE_AUTHORITY_SEQ, seq)
                    .putBoolean("connectAllowed", connectAllowed)
                    .putBoolean("accountAdmin", accountAdmin)
                    .putBoolean("adblockAllowed", adblockAllowed)
                    .putString("effectivePlanCode", plan);
            // An empty URL list keeps the previously stored list.
            if (!apiUrls.isEmpty()) edit.putString("cc_apiUrls", apiUrls);
            edit.apply();
        }
        IxroLioService.cacheBundle(prefs, endpoint, bundleJson);
        preparing = false;
        AppLog.i(a, TAG, "bundle from " + endpointLabel + ": " + rungCount + " rungs, first " + firstRungId
                + " (" + regionName + ")");
        // A refused subscription stops here, after the state was stored, and never starts the
        // service.
        if (!connectAllowed) {
            lastFailure = a.loc("нужна подписка");
            a.onRuntimeState();
            return;
        }
        // A probe verdict that is known by now replaces the current one and is cached for this
        // network.
        ConnectionPolicy.NetworkFilterVerdict probed = ConnectionPolicy.NetworkFilterVerdict.fromName(
                WhitelistModeProbe.verdictIfReady(probe).name());
        if (probed != ConnectionPolicy.NetworkFilterVerdict.UNKNOWN) {
            verdict = probed;
            NetworkFilterVerdictCache.write(prefs, network, probed, System.currentTimeMillis());
        }
        IxroLioService.RuntimeState before = IxroLioService.currentRuntimeState(a);
        // Only the rungs parsed from the same bundle are kept on the Attempt to match the reported
        // rung.
        Attempt started = new Attempt();
        started.generation = gen;
        started.epoch = epoch;
        started.session = session;
        started.afterSeq = before == null ? 0 : before.statePublicationSeq;
        started.rungs = ConnectionBundleParser.parseReadyRungs(bundle, region, networkType);
        Intent intent = IxroLioService.withUserSettings(new Intent(a, IxroLioService.class)
                .setAction(ACTION_CONNECT).putExtra("region", region), prefs);
        try {
            // The Attempt is recorded only after the start succeeds, so a failed start owes no
            // report.
            ApiLevelCalls.startForegroundService(a, intent);
            attempt = started;
            AppLog.i(a, TAG, "service started for " + region);
        } catch (RuntimeException e) {
            AppLog.w(a, TAG, "service start failed: " + e.getClass().getSimpleName());
            lastFailure = "service_start_failed";
        }
        a.onRuntimeState();
    }

    // ------------------------------------------------------------ outcome → report

    /** A published state ends the pending attempt: active, stopped, or failed with the ladder finished. */
    void onRuntimeState(IxroLioService.RuntimeState runtime) {
        // Any newer publication clears the shown failure, whether or not an attempt is pending.
        if (runtime != null && runtime.statePublicationSeq > seenSeq) {
            seenSeq = runtime.statePublicationSeq;
            lastFailure = "";
        }
        Attempt at = attempt;
        // Publications from before the service start say nothing about this attempt.
        if (at == null || runtime == null || runtime.statePublicationSeq <= at.afterSeq) return;
        if ("active".equals(runtime.state)) at.wasActive = true;
        // A failure counts only after the ladder has finished; a failed rung while it runs keeps
        // waiting.
        boolean failed = "failed".equals(runtime.state) && !runtime.ladderActive;
        boolean stopped = "stopped".equals(runtime.state);
        // Intermediate states leave the Attempt pending.
        if (!"active".equals(runtime.state) && !failed && !stopped) return;
        attempt = null;
        // A stop before the outcome (cancel, tile, notification) ends the attempt unreported.
        if (stopped) return;
        ConnectionPolicy.Rung rung = null;
        // Matching is by profileId, and the last rung that matches wins.
        for (ConnectionPolicy.Rung candidate : at.rungs) {
            if (candidate.profileId.equals(runtime.rungId)) rung = candidate;
        }
        // Success and failure each send exactly one report. A failed report carries the runtime's
        // reason as its phase, and a success carries "steady-state".
        sendReport(at.generation, at.epoch, at.session, !failed, rung, failed ? "failed" : "connected",
                failed ? runtime.reason : "steady-state", at.wasActive, runtime.coreActive, null, null);
    }

    private void sendReport(int gen, int epoch, ControlPlaneSessionSnapshot session, boolean success,
                            ConnectionPolicy.Rung rung, String resultCode, String phase, boolean wasActive,
                            boolean coreActive, ControlPlaneEvidence.Event event, ControlPlaneEvidence.Request request) {
        // The network captured at connect is preferred, and a fresh capture is only the fallback.
        NetworkFingerprint.Snapshot net = network == null ? NetworkFingerprint.capture(a) : network;
        long now = System.currentTimeMillis();
        // hasRung is 1 only with a matched rung. The connect time is clamped to zero, and each
        // report gets a new clientReportId.
        execute(new ConnectionReportTask(a, gen, epoch, rung == null ? 0 : 1, session,
                success, new JSONObject(), startedAtMs, new ArrayList<>(ContentSync.apiEndpoints(prefs)),
                rung == null ? "" : rung.profileId, Math.max(0, now - startedAtMs),
                rung == null ? "" : rung.serverId, event, request, a.api(),
                rung == null ? "" : rung.actualEndpointId, 0, net, wasActive, resultCode, coreActive, wasActive,
                phase, a.versionName(), rung, UUID.randomUUID().toString(),
                // The service probes the same network when the activity's probe had not finished.
                verdict == ConnectionPolicy.NetworkFilterVerdict.UNKNOWN
                        ? NetworkFilterVerdictCache.read(prefs, net, now) : verdict, now, ownerBinding(session)));
    }

    /** A hash tying queued evidence to this session without the token itself. */
    static String ownerBinding(ControlPlaneSessionSnapshot session) {
        // This key is compared by flushOne before queued evidence is sent.
        return AdaptiveFailureEvidence.pathKey("connection-report", session.token, session.deviceId);
    }

    static String bucket(long ms) {
        // Example: 2500 ms gives "1-3s", 1000 gives "1-3s", and 999 gives "lt1s".
        return ms < 1000 ? "lt1s" : ms < 3000 ? "1-3s" : ms < 10000 ? "3-10s" : ms < 30000 ? "10-30s" : "gte30s";
    }

    // ------------------------------------------------------------ report (io)

    void report(int gen, int epoch, int hasRung, ControlPlaneSessionSnapshot session, boolean success,
                JSONObject extra, long startedAt, List<String> apiEndpoints, String profileId, long connectMs,
                String serverId, ControlPlaneEvidence.Event event, ControlPlaneEvidence.Request request,
                UserReleaseActivity.ApiClient api, String actualEndpointId, int unused,
                NetworkFingerprint.Snapshot net, boolean wasActive, String resultCode, boolean coreActive,
                boolean tunEstablished, String phase, String appVersion, ConnectionPolicy.Rung rung,
                String clientReportId, ConnectionPolicy.NetworkFilterVerdict verdictNow, long observedAt,
                String binding) {
        // A report belongs to the session it was made in; after a sign-out or switch it is dropped.
        if (!SessionCredentialStore.matches(prefs, session, epoch)) return;
        // The owner binding is carried only when there is control-plane evidence.
        ActivityConnectionReportSnapshot snapshot = new ActivityConnectionReportSnapshot(apiEndpoints,
                PinnedApiTls.socketFactory(a), session.token, session.deviceId, profileId, serverId,
                actualEndpointId, net.networkType, net.toSafeJson().toString(), resultCode, bucket(connectMs),
                phase, appVersion, clientReportId, event, event == null ? "" : binding);
        // A snapshot that cannot dispatch is dropped without being queued.
        if (!snapshot.canDispatch()) return;
        JSONObject body;
        try {
            body = new JSONObject()
                    .put("clientReportId", snapshot.clientReportId)
                    .put("deviceId", snapshot.deviceId)
                    .put("profileId", snapshot.profileId)
                    .put("serverId", snapshot.serverId)
                    .put("actualEndpointId", snapshot.actualEndpointId)
                    .put("networkType", snapshot.networkType)
                    .put("networkFingerprint", new JSONObject(snapshot.networkFingerprintJson))
                    .put("resultCode", snapshot.resultCode)
                    .put("connectTimeMsBucket", snapshot.connectTimeMsBucket)
                    .put("phase", snapshot.phase)
                    .put("appVersion", snapshot.appVersion)
                    .put("success", success)
                    .put("wasActive", wasActive)
                    .put("coreActive", coreActive)
                    .put("verdict", verdictNow == null ? "unknown" : verdictNow.name().toLowerCase());
            if (snapshot.controlPlaneEvidence != null) {
                body.put("controlPlaneEvidence", snapshot.controlPlaneEvidence.toWire());
            }
        } catch (JSONException e) {
            // A body that cannot be built is dropped.
            return;
        }
        try {
            api.post(REPORT_PATH, snapshot.authToken, body);
            AppLog.i(a, TAG, "report " + snapshot.resultCode + " sent");
        } catch (Exception e) {
            // A failed send queues the same body under its clientReportId, so a later flush
            // resends it.
            AppLog.w(a, TAG, "report " + snapshot.resultCode + " queued: " + e.getClass().getSimpleName());
            ConnectionReportQueue.enqueue(a, snapshot.clientReportId, snapshot.deviceId, body,
                    snapshot.controlPlaneOwnerBinding);
        }
    }

    // ------------------------------------------------------------ queued reports

    /** Sends the reports queued for the current session (on start and before each connect). */
    void flushQueuedReports() {
        SessionCredentialStore.Snapshot session = a.session();
        // Queued reports are tied to a session, so nothing is sent while signed out.
        if (!session.identity.complete()) return;
        UserReleaseActivity.ApiClient api = a.api();
        int gen = generation;
        String binding = ownerBinding(session.identity);
        execute(() -> {
            List<ConnectionReportQueue.Entry> entries =
                    ConnectionReportQueue.pending(a, session.identity.deviceId, binding);
            for (int i = 0; i < entries.size(); i++) {
                ConnectionReportQueue.Entry entry = entries.get(i);
                // Entries are sent one after another inside a single io task.
                new QueuedReportSend(a, session.identity, gen,
                        session.credentialEpoch, api, entry.body, entry.clientReportId, entry.deviceId,
                        entry.ownerBinding, entry.body.has("controlPlaneEvidence"), i, entries.size()).run();
            }
        });
    }

    void flushOne(ControlPlaneSessionSnapshot session, int gen, int epoch, UserReleaseActivity.ApiClient api,
                  JSONObject body, String clientReportId, String deviceId, String binding, boolean hasEvidence,
                  int index, int count) {
        // Each entry is sent only while the captured session is still stored and the entry's
        // device matches it.
        if (!SessionCredentialStore.matches(prefs, session, epoch) || !session.deviceId.equals(deviceId)) return;
        // Entries with evidence also need the same owner binding, so they go only with the session
        // that made them.
        if (hasEvidence && !ownerBinding(session).equals(binding)) return;
        try {
            api.post(REPORT_PATH, session.token, body);
            // The entry is removed only after a successful send; a failure keeps it for the next
            // flush.
            ConnectionReportQueue.drop(a, clientReportId);
            AppLog.i(a, TAG, "queued report " + (index + 1) + "/" + count + " sent");
        } catch (Exception e) {
            AppLog.w(a, TAG, "queued report kept: " + e.getClass().getSimpleName());
        }
    }
}
