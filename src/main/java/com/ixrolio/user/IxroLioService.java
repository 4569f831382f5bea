/*
 * Runs the VPN: a connect intent is turned into an ordered ladder of route rungs, and each rung is
 * started and validated in turn until one proves healthy or the last one fails. A single-thread
 * worker builds the ladder, tears down and starts cores, and the main handler publishes states and
 * applies results. The validation HandlerThread runs blocking probe ticks, while a deadline task
 * on the main handler bounds each rung. The attempt, generation, ladder, owner and runner fields
 * are shared under monitor. Every posted callback carries the attempt and generation it was made
 * for and does nothing once either has moved on, so work from a superseded connect or rung is
 * dropped.
 */
package com.ixrolio.user;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The VPN service: goes foreground, runs the route ladder through ProtocolCoreRunner, validates
 * each rung and publishes its state to the activity and the tile.
 */
public class IxroLioService extends VpnService {
    private static final String TAG = "IxroLioService";

    /**
     * The last state passed to publish, read through currentRuntimeState; null until the first
     * publish in this process, and written only under PUBLISH_LOCK.
     */
    private static volatile RuntimeState current;

    /** One published state of the service; immutable. */
    static final class RuntimeState {
        final String state;
        final boolean ladderActive;
        final boolean coreActive;
        /**
         * Taken from SEQ, so it grows with every publication in the process; the state broadcast
         * carries only this number, letting a receiver tell whether the current state it reads is
         * at least as new as the broadcast.
         */
        final long statePublicationSeq;
        final String region;
        /** The failure phase or code of a failed state, else "". */
        final String reason;
        /** The candidate id of the current (or last) rung, else "". */
        final String rungId;

        /**
         * A null reason or rungId is stored as "", so readers can test isEmpty without a null
         * check.
         */
        RuntimeState(String state, boolean ladderActive, boolean coreActive, long statePublicationSeq,
                     String region, String reason, String rungId) {
            this.state = state;
            this.ladderActive = ladderActive;
            this.coreActive = coreActive;
            this.statePublicationSeq = statePublicationSeq;
            this.region = region;
            this.reason = reason == null ? "" : reason;
            this.rungId = rungId == null ? "" : rungId;
        }
    }

    /** The identity of one route-validation run: the owner ints plus the rung it validates. */
    static final class RouteValidationOwner {
        /**
         * attemptId and generation are the pair that owns() compares against the service, so a
         * stale owner stops acting as soon as a newer connect or rung begins.
         */
        final int attemptId;
        final int generation;
        final int restartGeneration;
        final int credentialEpoch;
        final int networkGeneration;
        final Ladder ladder;
        final ConnectionPolicy.Rung rung;
        final String configJson;
        final int socksPort;
        final long startedAtMs;
        /**
         * Shared with the tick and the deadline: index 0 is true only while recover() runs, and
         * index 1 becomes true once a recovery has finished; the deadline uses both to decide
         * whether to wait longer.
         */
        final boolean[] recovery = new boolean[2];
        /**
         * One-element array holding the validation deadline in elapsedRealtime milliseconds, so
         * the tick can push it back and the deadline task sees the new value.
         */
        final long[] deadline = new long[1];
        /**
         * Volatile because a TUN recovery on the validation thread swaps in a new runner that the
         * main thread reads in markActive.
         */
        volatile ProtocolCoreRunner runner;
        volatile ProtocolCoreRunner.TunnelSettings settings;
        volatile boolean active;
        /**
         * The RouteValidationDeadline posted on the main handler; kept here so cancelValidation,
         * markActive and a failing tick can remove it.
         */
        Runnable deadlineTask;
        /**
         * The DNS and TUN restart counts are passed to VpnRouteHealth.decideRecovery, which uses
         * them when choosing the next recovery action.
         */
        int dnsRestarts;
        int tunRestarts;
        /**
         * Starts from the connect intent's preset and is moved on by each DNS restart through
         * VpnRouteHealth.nextDnsPreset.
         */
        String dnsPreset;

        RouteValidationOwner(int attemptId, int generation, int restartGeneration, int credentialEpoch,
                int networkGeneration, Ladder ladder, ConnectionPolicy.Rung rung, String configJson,
                int socksPort, ProtocolCoreRunner runner, ProtocolCoreRunner.TunnelSettings settings,
                long startedAtMs) {
            this.attemptId = attemptId;
            this.generation = generation;
            this.restartGeneration = restartGeneration;
            this.credentialEpoch = credentialEpoch;
            this.networkGeneration = networkGeneration;
            this.ladder = ladder;
            this.rung = rung;
            this.configJson = configJson;
            this.socksPort = socksPort;
            this.runner = runner;
            this.settings = settings;
            this.startedAtMs = startedAtMs;
            this.dnsPreset = ladder.intent.getStringExtra("dnsPreset");
        }
    }

    /** One connect: the ordered rungs and what was known when they were ordered. */
    static final class Ladder {
        final int attemptId;
        final Intent intent;
        final SessionCredentialStore.Snapshot session;
        final NetworkFingerprint.Snapshot network;
        final ConnectionPolicy.NetworkFilterVerdict verdict;
        final List<ConnectionPolicy.Rung> rungs;
        final JSONArray candidates;
        final LocalTrafficPolicyStore.PolicyState policy;
        /**
         * Position of the running rung: written by startRung under monitor, and read by
         * onCoreStarted and onRungFailed to find the rung and the one after it.
         */
        int index;

        Ladder(int attemptId, Intent intent, SessionCredentialStore.Snapshot session,
                NetworkFingerprint.Snapshot network, ConnectionPolicy.NetworkFilterVerdict verdict,
                List<ConnectionPolicy.Rung> rungs, JSONArray candidates,
                LocalTrafficPolicyStore.PolicyState policy) {
            this.attemptId = attemptId;
            this.intent = intent;
            this.session = session;
            this.network = network;
            this.verdict = verdict;
            this.rungs = rungs;
            this.candidates = candidates;
            this.policy = policy;
        }
    }

    static final String ACTION_CONNECT = "com.ixrolio.user.action.REFRESH_AND_CONNECT_VPN";
    static final String ACTION_DISCONNECT = "com.ixrolio.user.action.DISCONNECT_VPN";
    static final String ACTION_STATE = "com.ixrolio.user.action.VPN_STATE";
    static final String PERMISSION_STATE = "com.ixrolio.user.permission.INTERNAL_STATE";
    private static final String PREFS = "ixrolio-user";
    private static final String CHANNEL = "ixrolio-vpn";
    private static final int NOTIFICATION_ID = 7;
    private static final int FOREGROUND_TYPE_SYSTEM_EXEMPTED = ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED;
    /**
     * Delay between validation ticks until the rung is active; ACTIVE_TICK_MS takes over
     * afterwards.
     */
    private static final long TICK_MS = 700L;
    private static final long ACTIVE_TICK_MS = 15_000L;
    /**
     * Grace used both when posting the first deadline and when computing the extended deadline
     * after a recovery starts.
     */
    private static final long EARLY_FAILURE_GRACE_MS = 4_000L;
    /**
     * PROBE_FALLBACK_MS and FINISH_RESERVE_MS feed RouteValidationDeadlinePolicy.probeBudgetMs,
     * which sizes how long each tick may block in its probes.
     */
    private static final long PROBE_FALLBACK_MS = 3_200L;
    private static final long FINISH_RESERVE_MS = 300L;
    /**
     * Passed to canStartRecovery: a DNS or TUN restart is only attempted when the policy accepts
     * the time left before the deadline against this minimum.
     */
    private static final long MIN_RECOVERY_MS = 1_500L;
    private static final long RECOVERY_DEADLINE_MS = 8_000L;
    /**
     * Held while the sequence number is taken, current is set and the broadcast is sent, so those
     * happen in the same order as the sequence numbers.
     */
    private static final Object PUBLISH_LOCK = new Object();
    private static final AtomicLong SEQ = new AtomicLong();
    /**
     * The running instance, set at the end of onCreate and cleared in onDestroy only if it still
     * points here; requestStopFromApp reaches the service through it.
     */
    private static volatile IxroLioService live;
    /** Survives the service so the next connect can put a repeatedly failing path last. */
    private static volatile HeldRecoveryFailure held;
    /**
     * Failure evidence from the last failed rung, tagged with the sequence number of the "failed"
     * publication it belongs to.
     */
    private static volatile AdaptiveFailureEvidence lastFailureEvidence;

    /**
     * Guards attempt, generation, networkGeneration, lastUnderlying, ladder, owner, runner, xray
     * and the started* fields; stopping or starting cores always happens outside it.
     */
    private final Object monitor = new Object();
    /**
     * Hands the TUN descriptor from each new core to the service; invalidate() in teardown
     * releases the held descriptor.
     */
    private final RecoveryTunHandover<ParcelFileDescriptor> handover = new RecoveryTunHandover<>();
    private final UnderlyingNetworkStabilityTracker underlyingTracker = new UnderlyingNetworkStabilityTracker(2);
    private Handler main;
    private Handler validation;
    private HandlerThread validationThread;
    private ExecutorService worker;
    private SharedPreferences prefs;
    private AdaptiveFailoverStore adaptive;
    /**
     * Raised by every connect and by abandonAttempt; isCurrentAttempt compares a captured id
     * against it.
     */
    private int attempt;
    /**
     * Raised by connect, abandonAttempt and every rung start, so callbacks from an earlier rung of
     * the same attempt fail the owns() and onCoreStarted checks.
     */
    private int generation;
    /**
     * Raised only when the stable underlying network changes from one network to another; captured
     * per rung for failure evidence.
     */
    private int networkGeneration;
    private Object lastUnderlying;
    private Ladder ladder;
    private RouteValidationOwner owner;
    private ProtocolCoreRunner runner;
    private XraySidecarRunner xray;
    /**
     * startRung writes these before starting the core, and onCoreStarted reads them to build the
     * validation owner, since the started callback itself only carries ids.
     */
    private String startedConfig = "";
    private int startedSocksPort;
    private ProtocolCoreRunner.TunnelSettings startedSettings;

    /**
     * Stores an authenticated connection bundle fetched from {@code endpoint} in the {@code cb_*}
     * cache that the next connect reads (the activity calls this after its control-plane fetch).
     */
    static void cacheBundle(SharedPreferences prefs, String endpoint, String bundleJson) {
        // A bundle that does not parse as JSON leaves the existing cache untouched.
        if (prefs == null || bundleJson == null) return;
        long now = System.currentTimeMillis();
        JSONObject root;
        try {
            root = new JSONObject(bundleJson);
        } catch (JSONException e) {
            return;
        }
        // The cache lifetime is the shorter of the time left until the bundle's own expiry and the
        // bounded ttlSeconds; with expiry 600000 ms away and a bounded ttl of 300000 ms, 300000 is
        // stored.
        long ttl = Math.min(ConnectionBundleParser.bundleExpiryMs(root, now) - now,
                ConnectionPolicy.boundedBundleTtlMs(root.optLong("ttlSeconds", 0L)));
        // The host and credential prefix bind the cache to the endpoint and session that fetched
        // it, and the topology version lets a later build reject it.
        prefs.edit()
                .putString("cb_bundle", bundleJson)
                .putString("cb_host", hostOf(endpoint))
                .putString("cb_prefix", credentialPrefix(prefs))
                .putLong("cb_cachedAtMs", now)
                .putLong("cb_ttlMs", ttl)
                .putInt("cb_topologyVersion", ConnectionPolicy.TOPOLOGY_VERSION)
                .apply();
    }

    /** The cached bundle if AuthenticatedBundleCachePolicy still allows it, else null. */
    static String cachedBundle(SharedPreferences prefs, List<String> endpoints) {
        String json = prefs.getString("cb_bundle", "");
        // An empty cache, or one written under a topology version that ConnectionPolicy wants
        // rebuilt, is never used.
        if (json == null || json.isEmpty()
                || ConnectionPolicy.shouldRebuildCacheForTopology(prefs.getInt("cb_topologyVersion", 0))) {
            return null;
        }
        JSONArray candidates;
        try {
            // A bundle without a candidates array still continues, with a candidate count of 0
            // passed to the policy.
            candidates = new JSONObject(json).optJSONArray("candidates");
        } catch (JSONException e) {
            return null;
        }
        String storedHost = prefs.getString("cb_host", "");
        String currentHost = "";
        // currentHost becomes the first endpoint's host unless a later endpoint has the stored
        // host: with endpoints on hosts a and b and stored host b it is b; with stored host c it
        // stays a.
        for (String endpoint : endpoints) {
            if (currentHost.isEmpty() || hostOf(endpoint).equals(storedHost)) currentHost = hostOf(endpoint);
        }
        // All the checks (age against ttl, payload size, candidate count, matching host and
        // matching credential prefix) are decided by AuthenticatedBundleCachePolicy; this only
        // supplies the inputs.
        boolean usable = AuthenticatedBundleCachePolicy.isUsable(prefs.getLong("cb_cachedAtMs", 0L),
                System.currentTimeMillis(), prefs.getLong("cb_ttlMs", 0L),
                AuthenticatedBundleCachePolicy.utf8PayloadBytes(json),
                candidates == null ? 0 : candidates.length(), storedHost, prefs.getString("cb_prefix", ""),
                currentHost, credentialPrefix(prefs));
        return usable ? json : null;
    }

    private static String hostOf(String endpoint) {
        try {
            String authority = Uri.parse(endpoint).getAuthority();
            return authority == null ? "" : authority.toLowerCase(Locale.ROOT);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** A short hash of the bearer token: binds the cache to the session that fetched it. */
    private static String credentialPrefix(SharedPreferences prefs) {
        String token = SessionCredentialStore.capture(prefs).identity.token;
        // The first 12 characters of the token's path key, or "" when there is no token, so a
        // cache written by one session does not match another.
        return token.isEmpty() ? "" : AdaptiveFailureEvidence.pathKey(token).substring(0, 12);
    }

    static RuntimeState currentRuntimeState(Context context) {
        return current;
    }

    /**
     * Returns false when no service is running or onCreate has not set the main handler yet;
     * otherwise the stop runs later on the main thread and the result only says it was queued.
     */
    static boolean requestStopFromApp(Context context) {
        IxroLioService service = live;
        if (service == null || service.main == null) return false;
        return service.main.post(() -> service.stopVpn("stopped", "user"));
    }

    /**
     * "failed" and "stopped" are not alive; publish uses this to decide whether to refresh the
     * notification.
     */
    static boolean isRuntimeAliveState(String state) {
        return "connecting".equals(state) || "validating".equals(state) || "active".equals(state);
    }

    static boolean isUsableUnderlyingInternetCapabilities(NetworkCapabilities caps) {
        if (caps == null) return false;
        // NET_CAPABILITY_NOT_SUSPENDED only exists from Android P, so below P internet capability
        // alone counts.
        boolean internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED));
        return ConnectionPolicy.isUsableUnderlyingCapabilitySet(internet,
                caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN), false);
    }

    /**
     * Returns the first VPN network with internet capability; from Android Q it must also be owned
     * by this app's uid, while below Q, where getOwnerUid is unavailable, any such VPN network
     * matches. A RuntimeException from the connectivity service yields null.
     */
    static Network findOwnInternetVpnNetwork(Context context) {
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return null;
        try {
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || caps.getOwnerUid() == Process.myUid())) {
                    return network;
                }
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /**
     * Scores each usable network and lets UnderlyingNetworkOrder sort them together with the
     * preferred and active flags; an exception mid-scan keeps the candidates gathered so far.
     */
    static List<Network> orderedUsableUnderlyingNetworks(Context context, Network preferred) {
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return new ArrayList<>();
        List<UnderlyingNetworkOrder.Candidate<Network>> candidates = new ArrayList<>();
        try {
            Network active = cm.getActiveNetwork();
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (!isUsableUnderlyingInternetCapabilities(caps)) continue;
                // Validation dominates the transport bonus: a validated Wi-Fi network scores 1020
                // while an unvalidated cellular one scores 30.
                int score = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 1000 : 0;
                score += caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 30
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 20
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? 10 : 1;
                candidates.add(new UnderlyingNetworkOrder.Candidate<>(network, network.equals(preferred),
                        network.equals(active), score));
            }
        } catch (RuntimeException ignored) {
        }
        return UnderlyingNetworkOrder.order(candidates);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        main = new Handler(Looper.getMainLooper());
        // Validation ticks block in network probes, so they get their own thread instead of the
        // main looper.
        validationThread = new HandlerThread("ixrolio-validation");
        validationThread.start();
        validation = new Handler(validationThread.getLooper());
        // One worker thread serialises teardown, ladder building and core starts, so a rung start
        // never overlaps the teardown of the previous one.
        worker = Executors.newSingleThreadExecutor();
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        adaptive = new AdaptiveFailoverStore(prefs);
        live = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command re-enters the foreground before any connect or stop work is done.
        goForeground();
        String action = intent == null ? null : intent.getAction();
        if (ACTION_DISCONNECT.equals(action)) {
            stopVpn("stopped", "user");
        } else {
            // A null intent is handled as a plain connect with no extras.
            connect(intent == null ? new Intent(ACTION_CONNECT) : intent);
        }
        // The system will not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // The system calls this when VPN permission is taken away; it ends the attempt like a user
        // stop, with reason "revoked".
        stopVpn("stopped", "revoked");
    }

    @Override
    public void onDestroy() {
        if (live == this) live = null;
        // The attempt is invalidated before teardown so that callbacks already posted see a
        // changed attempt and drop their work.
        abandonAttempt();
        teardown();
        validationThread.quitSafely();
        // After shutdown, onWorker runs tasks inline on the caller because execute throws
        // RejectedExecutionException.
        worker.shutdown();
        super.onDestroy();
    }

    // ---- foreground notification and state publication ----

    private void goForeground() {
        // current may be null on the first start, in which case the text falls back to the
        // connecting text.
        Notification notification = buildNotification(current);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q the foreground service type is passed explicitly.
            ApiLevelCalls.startForeground(this, NOTIFICATION_ID, notification,
                    FOREGROUND_TYPE_SYSTEM_EXEMPTED);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private Notification buildNotification(RuntimeState state) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            // The channel is created on every build; creating an existing channel again does not
            // add a second one.
            manager.createNotificationChannel(ApiLevelCalls.newNotificationChannel(CHANNEL, "VPN",
                    NotificationManager.IMPORTANCE_LOW));
        }
        // Request codes 0 and 1 keep the open and disconnect PendingIntents distinct; the
        // disconnect goes through IxroLioNotificationReceiver as a broadcast.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, UserReleaseActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent disconnect = PendingIntent.getBroadcast(this, 1,
                new Intent(this, IxroLioNotificationReceiver.class).setAction(ACTION_DISCONNECT),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? ApiLevelCalls.newNotificationBuilder(this, CHANNEL)
                : new Notification.Builder(this);
        return builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText(state))
                .setOngoing(true)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "Отключить", disconnect).build())
                .build();
    }

    /**
     * A null state gives the connecting text; any state name outside the four known ones is shown
     * as stopped, and readiness is always passed as READY.
     */
    private static String notificationText(RuntimeState state) {
        if (state == null) return "Подключается";
        TilePolicy.RuntimeState tileState = "active".equals(state.state) ? TilePolicy.RuntimeState.ACTIVE
                : "validating".equals(state.state) ? TilePolicy.RuntimeState.VALIDATING
                : "failed".equals(state.state) ? TilePolicy.RuntimeState.FAILED
                : "connecting".equals(state.state) ? TilePolicy.RuntimeState.CONNECTING
                : TilePolicy.RuntimeState.STOPPED;
        return TilePolicy.subtitle(TilePolicy.effectiveState(tileState, state.ladderActive),
                state.coreActive, TilePolicy.Readiness.READY, state.region);
    }

    /** Publishes one state: RuntimeState first, then the broadcast, then tile and notification. */
    private long publish(String state, boolean ladderActive, boolean coreActive, String region,
            String reason, String rungId) {
        long seq;
        RuntimeState published;
        synchronized (PUBLISH_LOCK) {
            // The number, the current state and the broadcast are produced together under the
            // lock, so a receiver that reads current after the broadcast sees this state or a
            // newer one.
            seq = SEQ.incrementAndGet();
            published = new RuntimeState(state, ladderActive, coreActive, seq, region, reason, rungId);
            current = published;
            // The broadcast is limited to this package and requires PERMISSION_STATE; details are
            // read from currentRuntimeState.
            sendBroadcast(new Intent(ACTION_STATE).setPackage(getPackageName())
                    .putExtra("statePublicationSeq", seq), PERMISSION_STATE);
        }
        log(false, "state=" + state + " ladder=" + ladderActive + " core=" + coreActive
                + " rung=" + published.rungId + (published.reason.isEmpty() ? "" : " reason=" + published.reason));
        try {
            ApiLevelCalls.requestListeningState(this,
                    new ComponentName(this, OxQuickSettingsTileService.class));
        } catch (RuntimeException ignored) {
            // The tile is not added.
        }
        // Only connecting, validating and active update the notification text; a final failed or
        // stopped state leaves it as it was.
        if (isRuntimeAliveState(state)) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) manager.notify(NOTIFICATION_ID, buildNotification(published));
        }
        return seq;
    }

    // ---- connect: session, bundle, verdict, ladder ----

    private void connect(Intent intent) {
        RouteValidationOwner stale;
        final int id;
        // Raising attempt and generation and dropping owner and ladder under the lock makes every
        // callback of the previous connect fail its ownership checks.
        synchronized (monitor) {
            id = ++attempt;
            generation++;
            stale = owner;
            owner = null;
            ladder = null;
        }
        // The stale owner's pending ticks and deadline are removed outside the lock.
        cancelValidation(stale);
        publish("connecting", true, false, "IXROLIO", "", "");
        // The worker first tears down any running core and sidecar, then builds the ladder; a
        // returned reason is reported on main only if no newer connect has started meanwhile.
        worker.execute(() -> {
            teardown();
            String failure;
            try {
                failure = prepareLadder(id, intent);
            } catch (Exception e) {
                log(true, "connect failed: " + e.getClass().getSimpleName());
                failure = "connect_failed";
            }
            if (failure != null) {
                String reason = failure;
                main.post(() -> {
                    if (isCurrentAttempt(id)) finishFailed(reason, "");
                });
            }
        });
    }

    private boolean isCurrentAttempt(int id) {
        synchronized (monitor) {
            return attempt == id;
        }
    }

    /** Builds the ladder and starts its first rung; returns a failure reason or null. */
    private String prepareLadder(int id, Intent intent) throws Exception {
        // A non-null Intent from VpnService.prepare means the user has not yet consented to this
        // app's VPN.
        if (VpnService.prepare(this) != null) return "consent_required";
        SessionCredentialStore.Snapshot session = SessionCredentialStore.capture(prefs);
        if (!session.identity.complete()) return "session_missing";
        // An intent without a DNS preset, such as the null-intent case, is filled with the stored
        // user settings so that later steps can read everything from extras.
        if (!intent.hasExtra("dnsPreset")) withUserSettings(intent, prefs);
        NetworkFingerprint.Snapshot network = NetworkFingerprint.capture(this);
        long now = System.currentTimeMillis();
        ConnectionPolicy.NetworkFilterVerdict verdict = NetworkFilterVerdictCache.read(prefs, network, now);
        // The whitelist probe starts only when the cached verdict is UNKNOWN, and runs alongside
        // the bundle fetch instead of after it.
        Future<WhitelistModeProbe.Result> probe = verdict == ConnectionPolicy.NetworkFilterVerdict.UNKNOWN
                ? WhitelistModeProbe.startDetached(this) : null;

        List<String> endpoints = ContentSync.apiEndpoints(prefs);
        String json = cachedBundle(prefs, endpoints);
        if (HeadlessConnectPolicy.forStartup(json != null) == HeadlessConnectPolicy.CacheDecision.AUTH_REFRESH) {
            String region = prefString(prefs, "selectedRegion");
            String path = "/v1/connect/bundle?region=" + Uri.encode(region)
                    + "&network=" + Uri.encode(network.networkType);
            try {
                JSONObject fetched = new UserReleaseActivity.ApiClient(endpoints, PinnedApiTls.socketFactory(this))
                        .get(path, session.identity.token);
                json = fetched.toString();
            } catch (UserReleaseActivity.ApiClient.ApiError e) {
                // A terminal session error becomes "session_terminal"; otherwise the server code
                // is used, or "bundle_http_" plus the status when the code is empty, e.g.
                // "bundle_http_503".
                return SessionFailure.isTerminal(e.status, e.code, e.description) ? "session_terminal"
                        : e.code.isEmpty() ? "bundle_http_" + e.status : e.code;
            } catch (Exception e) {
                log(true, "bundle refresh failed: " + e.getClass().getSimpleName());
                // ApiClient refuses an unparsable 2xx body as control_plane_malformed.
                return "control_plane_malformed".equals(e.getMessage()) ? "bundle_malformed" : "bundle_unavailable";
            }
            // If the stored session changed while the bundle was being fetched, the fetched bundle
            // is discarded rather than cached under the new session.
            if (!SessionCredentialStore.matches(prefs, session.identity, session.credentialEpoch)) {
                return "session_changed";
            }
            // The fetched bundle is cached against the host of the first API endpoint.
            cacheBundle(prefs, endpoints.get(0), json);
        }
        JSONObject root;
        try {
            root = new JSONObject(json);
        } catch (JSONException e) {
            return "bundle_malformed";
        }
        // The server's expiresAt is checked for fetched and cached bundles alike; a bundle whose
        // server expiry is not usable fails the connect as "bundle_expired".
        if (!AuthenticatedBundleCachePolicy.isVerifiedServerExpiryUsable(true,
                AuthenticatedBundleCachePolicy.parseCanonicalServerExpiryMs(root.optString("expiresAt", "")),
                System.currentTimeMillis())) {
            return "bundle_expired";
        }
        if (probe != null) {
            try {
                // Waits at most the probe's total timeout plus 500 ms; on timeout or error
                // verdictIfReady is left to report what it has.
                probe.get(WhitelistModeProbe.TOTAL_TIMEOUT_MS + 500L, TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {
                // verdictIfReady reads UNKNOWN.
            }
            WhitelistModeProbe.Verdict probed = WhitelistModeProbe.verdictIfReady(probe);
            verdict = ConnectionPolicy.NetworkFilterVerdict.fromName(probed.name());
            // The probed verdict is cached against this network fingerprint, so a later connect on
            // the same network can skip the probe.
            NetworkFilterVerdictCache.write(prefs, network, verdict, System.currentTimeMillis());
        }

        String region = prefString(prefs, "selectedRegion");
        List<ConnectionPolicy.Rung> rungs = ConnectionBundleParser.parseReadyRungs(root, region, network.networkType);
        if (rungs.isEmpty()) return "no_ready_rungs";
        now = System.currentTimeMillis();
        // now is reassigned above, so the cooldown lambda captures this effectively final copy.
        final long orderedAt = now;
        // Ordering runs in three stages: adaptive history first, then direct-first expansion that
        // skips rungs in cooldown, then the held failure's reordering on the same network and
        // session.
        rungs = adaptive.orderRungs(rungs, network, now, verdict);
        rungs = DirectFirstPolicy.expand(rungs, DirectFirstPolicy.enabled(prefs, network.networkType), verdict,
                rung -> adaptive.inCooldown(network, rung, orderedAt));
        HeldRecoveryFailure heldFailure = held;
        if (heldFailure != null) {
            rungs = heldFailure.order(rungs, session.identity, session.credentialEpoch, network, now, now,
                    verdict == ConnectionPolicy.NetworkFilterVerdict.WHITELIST);
        }
        // The accepted ladder is what a diagnostic capture probes.
        DiagnosticProbePlan.REGISTRY.accept(rungs, session.credentialEpoch, controlPlaneAuthority(prefs), -1,
                "bundle", now, SystemClock.elapsedRealtime());
        log(false, "ladder: " + rungs.size() + " rungs (" + ChosenPath.logicalAttemptCount(rungs)
                + " paths), verdict=" + verdict + ", network=" + network.networkType);

        LocalTrafficPolicyStore.PolicyState policy;
        try {
            // An IOException while preparing the local traffic policy fails the whole connect
            // before any rung starts.
            policy = LocalTrafficPolicyStore.prepare(this, intent);
        } catch (IOException e) {
            log(true, "local policy: " + safeMessage(e));
            return "local_policy_failed";
        }
        Ladder next = new Ladder(id, intent, session, network, verdict, rungs, root.optJSONArray("candidates"), policy);
        synchronized (monitor) {
            // A newer connect started while this one was building; returning null here reports
            // nothing and leaves the newer attempt alone.
            if (attempt != id) return null;
            ladder = next;
        }
        // The first rung starts on this worker thread; later rungs are started from onRungFailed,
        // also through the worker.
        startRung(next, 0);
        return null;
    }

    /** Puts the stored user settings on a connect intent as HeadlessConnectPolicy's extras. */
    static Intent withUserSettings(Intent intent, SharedPreferences prefs) {
        // Writes each setting into the given intent as an extra and returns that same intent.
        HeadlessConnectPolicy.overlayCurrentUserSettings(new HeadlessConnectPolicy.ExtrasSink() {
            @Override
            public void putString(String name, String value) {
                intent.putExtra(name, value);
            }

            @Override
            public void putBoolean(String name, boolean value) {
                intent.putExtra(name, value);
            }
        }, currentUserSettings(prefs));
        return intent;
    }

    private static HeadlessConnectPolicy.CurrentUserSettings currentUserSettings(SharedPreferences prefs) {
        // The two boolean flags count only when the stored value is the Boolean true; an absent
        // key or any other type reads as false.
        return new HeadlessConnectPolicy.CurrentUserSettings(
                prefIndexed(prefs, "dnsPreset", HeadlessConnectPolicy.DNS_PRESET_VALUES),
                prefString(prefs, "customDns"),
                prefIndexed(prefs, "appTunnelMode", HeadlessConnectPolicy.TUNNEL_MODE_VALUES),
                prefString(prefs, "appTunnelRules"),
                prefIndexed(prefs, "siteTunnelMode", HeadlessConnectPolicy.TUNNEL_MODE_VALUES),
                prefString(prefs, "siteTunnelRules"),
                prefIndexed(prefs, "batteryProfile", HeadlessConnectPolicy.BATTERY_PROFILE_VALUES),
                LocalTrafficPolicyStore.isAdblockEnabled(prefs),
                prefString(prefs, LocalTrafficPolicyStore.PREF_ADBLOCK_EXCEPTIONS),
                prefs.getAll().get("trafficSaver") == Boolean.TRUE,
                prefs.getAll().get("youtubeRuDirect") == Boolean.TRUE);
    }

    /** A setting stored as an index (or as its value); index 0 when absent. */
    private static String prefIndexed(SharedPreferences prefs, String key, String[] values) {
        // An Integer is mapped through boundedValue with values[0] as the fallback; a String is
        // returned as stored without checking it against values; anything else gives values[0].
        Object value = prefs.getAll().get(key);
        if (value instanceof Integer) return HeadlessConnectPolicy.boundedValue((Integer) value, values, values[0]);
        return value instanceof String ? (String) value : values[0];
    }

    private static String prefString(SharedPreferences prefs, String key) {
        Object value = prefs.getAll().get(key);
        return value instanceof String ? (String) value : "";
    }

    // ---- one rung: config, sidecar, core start ----

    private void startRung(Ladder ladder, int index) {
        // Runs on the worker thread; a ladder that has been replaced, or an attempt that has moved
        // on, makes the start a no-op.
        ConnectionPolicy.Rung rung = ladder.rungs.get(index);
        final int id;
        final int gen;
        final int netGen;
        synchronized (monitor) {
            if (this.ladder != ladder || attempt != ladder.attemptId) return;
            ladder.index = index;
            id = attempt;
            // A new generation per rung makes callbacks from the previous rung's validation fail
            // their checks.
            gen = ++generation;
            netGen = networkGeneration;
        }
        DiagnosticProbePlan.REGISTRY.select(rung.diagnosticEndpoint, ladder.session.credentialEpoch,
                controlPlaneAuthority(prefs), index,
                System.currentTimeMillis(), SystemClock.elapsedRealtime());
        boolean finalRoute = index == ladder.rungs.size() - 1;
        main.post(() -> {
            // The connecting state with the rung's region is published on main, and only if the
            // attempt is still current.
            if (isCurrentAttempt(id)) publish("connecting", true, false, regionLabel(ladder, rung), "", rung.profileId);
        });
        ProtocolCoreRunner started = null;
        int socksPort = 0;
        String configJson = "";
        ProtocolCoreRunner.TunnelSettings settings = tunnelSettings(ladder.intent, ladder.intent.getStringExtra("dnsPreset"));
        try {
            // The rung's runtime for the current verdict is a JSON document whose singBox object
            // is the core configuration that the following steps edit in place.
            JSONObject config = new JSONObject(rung.runtimeFor(ladder.verdict)).getJSONObject("singBox");
            // The direct rule for YouTube applies only when the intent enables it and the network
            // type is eligible.
            YouTubeRuDirectPolicy.apply(config, ladder.intent.getBooleanExtra("youtubeRuDirect", false)
                    && YouTubeRuDirectPolicy.isWifiDirectEligible(ladder.network.networkType));
            if (rung.chainable() && rung.chainAppliesTo(ladder.verdict)) {
                // The sidecar runs before the inbound steps, so the rewritten outbounds are part
                // of the same config that is then completed and started.
                startSidecar(config);
            }
            ensureTunInbound(config);
            // ensureSocksInbound reads inbounds with getJSONArray, which relies on
            // ensureTunInbound having created the array when it was missing.
            socksPort = ensureSocksInbound(config);
            // org.json writes "/" as "\/"; the core reads both, validateAdblockCandidate only the plain path.
            configJson = config.toString().replace("\\/", "/");
            // The ticket ties the descriptor the new core establishes to the handover scope for
            // this credential epoch.
            RecoveryTunHandover.Ticket ticket = handover.beginEstablish(handover.beginScope(ladder.session.credentialEpoch));
            started = new ProtocolCoreRunner(this, fd -> handover.adopt(ticket, fd));
            // The runner and its config are published before start, so teardown can stop a core
            // that is still starting and onCoreStarted can read the exact config and port.
            synchronized (monitor) {
                runner = started;
                startedConfig = configJson;
                startedSocksPort = socksPort;
                startedSettings = settings;
            }
            ProtocolCoreRunner.Session session = started.start(configJson, settings);
            // restartGeneration is 0 for a first start; the callback checks attempt and generation
            // on main before using the session.
            main.post(new CoreStartedOnMain(this, started, session, id, gen, 0,
                    ladder.session.credentialEpoch, netGen));
        } catch (Exception e) {
            log(true, "rung " + rung.profileId + " core start failed: " + safeMessage(e));
            // A partly started core is stopped right away; the failure still goes through
            // onRungFailed so the ladder can advance to the next rung.
            if (started != null) started.stop();
            RouteValidationOwner failedOwner = new RouteValidationOwner(id, gen, 0, ladder.session.credentialEpoch,
                    netGen, ladder, rung, configJson, socksPort, started, settings, SystemClock.elapsedRealtime());
            main.post(new RungFailedOnMain(this, failedOwner, id, gen,
                    VpnRouteHealth.Phase.CORE_NOT_RUNNING.name(), "core_start", "", false, finalRoute,
                    safeMessage(e), null, null));
        }
    }

    private void log(boolean warn, String message) {
        // AppLog writes logcat as well as the app log.
        if (warn) {
            AppLog.w(this, TAG, message);
        } else {
            AppLog.i(this, TAG, message);
        }
    }

    private static String safeMessage(Exception e) {
        String message = e.getMessage();
        // The exception message passes through DiagnosticSanitizer.redact before being logged or
        // reported.
        return e.getClass().getSimpleName() + (message == null ? "" : ": "
                + DiagnosticSanitizer.redact(message));
    }

    private String regionLabel(Ladder ladder, ConnectionPolicy.Rung rung) {
        // The label is English only when selectedLanguage is stored as the Integer 1, otherwise
        // Russian; an empty candidate name falls back to the rung's own region.
        String name = ConnectionBundleParser.candidateRegionName(ladder.candidates, rung.profileId,
                prefs.getAll().get("selectedLanguage") instanceof Integer
                        && prefs.getInt("selectedLanguage", 0) == 1 ? "en" : "ru");
        return name.isEmpty() ? rung.region : name;
    }

    private static ProtocolCoreRunner.TunnelSettings tunnelSettings(Intent intent, String dnsPreset) {
        String preset = dnsPreset == null ? "" : dnsPreset;
        String dns = "custom".equals(preset) ? intent.getStringExtra("customDns")
                : "google".equals(preset) ? "8.8.8.8"
                : "quad9".equals(preset) ? "9.9.9.9"
                : "cloudflare".equals(preset) ? "1.1.1.1" : null;
        List<String> packages = new ArrayList<>();
        String rules = intent.getStringExtra("appTunnelRules");
        if (rules != null) {
            // Rules split on commas and whitespace, so "a.b, c.d  e" gives a.b, c.d and e; empty
            // pieces from a leading separator are dropped.
            for (String item : rules.split("[,\\s]+")) {
                if (!item.isEmpty()) packages.add(item);
            }
        }
        return new ProtocolCoreRunner.TunnelSettings(null, intent.getStringExtra("appTunnelMode"), packages, dns);
    }

    /** Chained runtime: Xray carries the VLESS chain, sing-box reaches it through a local socks outbound. */
    private void startSidecar(JSONObject config) throws IOException, JSONException {
        JSONArray outbounds = config.optJSONArray("outbounds");
        JSONObject proxy = null;
        // If several outbounds are tagged "proxy", the last one wins; it must be of type vless.
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound != null && "proxy".equals(outbound.optString("tag"))) proxy = outbound;
        }
        if (proxy == null || !"vless".equals(proxy.optString("type"))) throw new IOException("Chained runtime has no VLESS proxy");
        List<JSONObject> hops = new ArrayList<>();
        List<String> chainTags = new ArrayList<>();
        chainTags.add("proxy");
        String detour = proxy.optString("detour", "");
        // Follows the detour chain from the proxy, e.g. proxy→a→b gives hops a and b; it stops at
        // an empty detour, a tag already in the chain, a missing tag, or when the hop count
        // reaches the check against MAX_CHAIN_HOPS.
        while (!detour.isEmpty() && !chainTags.contains(detour) && hops.size() <= XraySidecarRunner.MAX_CHAIN_HOPS) {
            JSONObject hop = null;
            for (int i = 0; i < outbounds.length(); i++) {
                JSONObject outbound = outbounds.optJSONObject(i);
                if (outbound != null && detour.equals(outbound.optString("tag"))) hop = outbound;
            }
            if (hop == null) break;
            hops.add(hop);
            chainTags.add(detour);
            detour = hop.optString("detour", "");
        }
        XraySidecarRunner sidecar = new XraySidecarRunner(this);
        // The sidecar is recorded before start so teardown can stop it even if start throws.
        synchronized (monitor) {
            xray = sidecar;
        }
        int port = sidecar.start(proxy, hops);
        JSONArray rewritten = new JSONArray();
        // The new "proxy" outbound points sing-box at the sidecar's local socks port with its
        // credentials; every outbound not in the chain is then copied after it in its original
        // order.
        rewritten.put(new JSONObject().put("type", "socks").put("tag", "proxy")
                .put("server", "127.0.0.1").put("server_port", port).put("version", "5")
                .put("username", XraySidecarRunner.SOCKS_USER).put("password", sidecar.socksPassword()));
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound != null && !chainTags.contains(outbound.optString("tag"))) rewritten.put(outbound);
        }
        config.put("outbounds", rewritten);
    }

    private static void ensureTunInbound(JSONObject config) throws JSONException {
        JSONArray inbounds = config.optJSONArray("inbounds");
        if (inbounds == null) {
            inbounds = new JSONArray();
            config.put("inbounds", inbounds);
        }
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            // An existing tun inbound is kept as is; only a config without one gets the default.
            if (inbound != null && "tun".equals(inbound.optString("type"))) return;
        }
        inbounds.put(new JSONObject().put("type", "tun").put("tag", "tun-in")
                .put("address", new JSONArray().put("172.19.0.1/30")).put("mtu", 9000)
                .put("auto_route", true).put("stack", "system"));
    }

    /** The loopback socks/mixed inbound LocalSocksEgressProbe dials; one is added when absent. */
    private static int ensureSocksInbound(JSONObject config) throws JSONException, IOException {
        JSONArray inbounds = config.getJSONArray("inbounds");
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound == null) continue;
            String type = inbound.optString("type");
            // An existing loopback socks or mixed inbound with a positive port is reused instead
            // of adding one.
            if (("socks".equals(type) || "mixed".equals(type))
                    && "127.0.0.1".equals(inbound.optString("listen")) && inbound.optInt("listen_port", 0) > 0) {
                return inbound.optInt("listen_port");
            }
        }
        int port;
        // Binding port 0 on loopback makes the system pick a free port, which is read and the
        // socket closed again before the core binds it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        inbounds.put(new JSONObject().put("type", "socks").put("tag", "probe-socks")
                .put("listen", "127.0.0.1").put("listen_port", port));
        return port;
    }

    private void teardown() {
        ProtocolCoreRunner oldRunner;
        XraySidecarRunner oldXray;
        // References are taken and cleared under the lock, but the stops happen outside it; the
        // core stops before the sidecar, and the held TUN descriptor is closed last.
        synchronized (monitor) {
            oldRunner = runner;
            oldXray = xray;
            runner = null;
            xray = null;
        }
        if (oldRunner != null) oldRunner.stop();
        if (oldXray != null) oldXray.stop();
        RecoveryTunHandover.closeQuietly(handover.invalidate());
    }

    private boolean owns(RouteValidationOwner candidate) {
        synchronized (monitor) {
            // A candidate owns validation only while it is the registered owner and both its
            // attempt and generation are still current.
            return candidate != null && owner == candidate && attempt == candidate.attemptId
                    && generation == candidate.generation;
        }
    }

    private void cancelValidation(RouteValidationOwner stale) {
        if (stale == null) return;
        // Removes every pending tick on the validation handler, not just this owner's, which holds
        // because only one owner validates at a time.
        validation.removeCallbacksAndMessages(null);
        if (stale.deadlineTask != null) main.removeCallbacks(stale.deadlineTask);
    }

    // ---- stop and final failure ----

    private void stopVpn(String state, String reason) {
        end(state, reason, "", true);
    }

    private void finishFailed(String reason, String rungId) {
        log(true, "connect failed: " + reason);
        end("failed", reason, rungId, true);
    }

    /** Invalidates the running attempt and its route validation. */
    private void abandonAttempt() {
        RouteValidationOwner stale;
        synchronized (monitor) {
            attempt++;
            generation++;
            stale = owner;
            owner = null;
            ladder = null;
        }
        cancelValidation(stale);
    }

    /** Ends the attempt: publishes the final state (unless already published), tears down, leaves the foreground. */
    private void end(String state, String reason, String rungId, boolean publishState) {
        // Invalidating first means late ticks, deadlines and core-start callbacks all find they no
        // longer own anything.
        abandonAttempt();
        // publishState is false only when the caller, onRungFailed, has already published the
        // failed state.
        if (publishState) publish(state, false, false, "IXROLIO", reason, rungId);
        // Teardown goes through the worker so it runs after any rung start already queued there;
        // the service leaves the foreground and stops itself only after that teardown.
        onWorker(() -> {
            teardown();
            main.post(() -> {
                ApiLevelCalls.stopForeground(this, STOP_FOREGROUND_REMOVE);
                stopSelf();
            });
        });
    }

    private void onWorker(Runnable task) {
        try {
            worker.execute(task);
        } catch (RejectedExecutionException e) {
            // After worker.shutdown in onDestroy, the task runs on the calling thread instead.
            task.run();
        }
    }

    // ---- validation ----

    private static VpnRouteHealth.Signal signal(Enum<?> probed) {
        // REACHABLE maps to PASS, UNREACHABLE to FAIL, and null or any other name to UNKNOWN.
        String name = probed == null ? "" : probed.name();
        return "REACHABLE".equals(name) ? VpnRouteHealth.Signal.PASS
                : "UNREACHABLE".equals(name) ? VpnRouteHealth.Signal.FAIL : VpnRouteHealth.Signal.UNKNOWN;
    }

    private void scheduleTick(Runnable[] self, Runnable tick, long delayMs) {
        // self[0] always holds the most recently posted tick, so the deadline or a failing tick
        // can remove exactly that one.
        self[0] = tick;
        validation.postDelayed(tick, delayMs);
    }

    private void writeStatus(SharedPreferences.Editor[] editor, String phase) {
        // One editor is created lazily and reused for this validation run; apply writes
        // asynchronously.
        if (editor[0] == null) editor[0] = prefs.edit();
        editor[0].putString("routeValidationPhase", phase)
                .putLong("routeValidationAtMs", System.currentTimeMillis()).apply();
    }

    /** The core is active: publish it, record success, commit the local policy, refresh adblock. */
    private void markActive(RouteValidationOwner routeOwner) {
        Ladder ownerLadder = routeOwner.ladder;
        // Runs on main; the deadline is removed and the active state published through the
        // ownership fence, and the follow-up work below runs only when the fence returns true.
        boolean effect = ServiceEffectFence.run(monitor, () -> owns(routeOwner), () -> {
            if (routeOwner.deadlineTask != null) main.removeCallbacks(routeOwner.deadlineTask);
        }, () -> {
            routeOwner.active = true;
            publish("active", false, routeOwner.runner.tunSnapshot().established(),
                    regionLabel(ownerLadder, routeOwner.rung), "", routeOwner.rung.profileId);
        });
        if (!effect) return;
        // The success is recorded with the time since this rung's validation started, and the held
        // failure is cleared so the next ladder is not reordered by it.
        adaptive.recordSuccess(ownerLadder.network, routeOwner.rung,
                SystemClock.elapsedRealtime() - routeOwner.startedAtMs);
        held = null;
        LocalTrafficPolicyStore.markApplied(this, ownerLadder.policy, "applied");
        if (AdblockUpdateManager.shouldCheck(prefs, System.currentTimeMillis())) {
            ProtocolCoreRunner activeRunner = routeOwner.runner;
            // The adblock update runs on its own thread, and its candidate rule set is checked
            // through the active runner before being accepted.
            new Thread(() -> AdblockUpdateManager.update(this, activeRunner::validateAdblockCandidate,
                    () -> worker.execute(() -> {
                        // The reload runs on the worker and is skipped if validation has since
                        // moved to another rung or attempt.
                        if (!owns(routeOwner)) return;
                        // The new rule set reaches the core's active file through prepare.
                        LocalTrafficPolicyStore.PolicyState reloaded = null;
                        try {
                            reloaded = LocalTrafficPolicyStore.prepare(this, ownerLadder.intent);
                            activeRunner.start(routeOwner.configJson, routeOwner.settings);
                            LocalTrafficPolicyStore.markApplied(this, reloaded, "applied");
                        } catch (Exception e) {
                            log(true, "core reload after adblock update failed: " + safeMessage(e));
                            // When the rollback reports false there is nothing applied to return
                            // to, so the core is not restarted again.
                            if (!LocalTrafficPolicyStore.rollbackToApplied(this, reloaded, "rolled-back", true)) return;
                            try {
                                activeRunner.start(routeOwner.configJson, routeOwner.settings);
                            } catch (Exception again) {
                                log(true, "core restart on the applied policy failed: " + safeMessage(again));
                            }
                        }
                    })), "ixrolio-adblock-update").start();
        }
    }

    /** Route-validation deadline. */
    static void onRouteValidationDeadline(IxroLioService service, RouteValidationOwner owner, String[] code,
            boolean finalRoute, int attemptId, int generation, Runnable[] self, long startedAtMs,
            SharedPreferences.Editor[] editor, boolean[] done) {
        // A finished, superseded or already active validation ignores the deadline.
        if (!service.owns(owner) || done[0] || owner.active) return;
        long now = SystemClock.elapsedRealtime();
        // Before the deadline, an ongoing recovery or a deferrable early failure reposts the task
        // for the remaining time: deadline 10000 ms and now 7000 ms repost it in 3000 ms.
        if (now < owner.deadline[0] && (owner.recovery[0] || RouteValidationDeadlinePolicy
                .shouldDeferEarlyFailure(owner.recovery[0], owner.recovery[1], now, owner.deadline[0]))) {
            service.main.postDelayed(owner.deadlineTask, owner.deadline[0] - now);
            return;
        }
        ServiceEffectFence.run(service.monitor, () -> service.owns(owner) && !done[0],
                () -> service.validation.removeCallbacks(self[0]), () -> {
                    done[0] = true;
                    service.writeStatus(editor, code[0]);
                    // The rung fails with the last phase the tick recorded in code[0], so the
                    // report shows how far validation got.
                    service.main.post(new RungFailedOnMain(service, owner, attemptId, generation,
                            code[0], "deadline", "", false, finalRoute,
                            "validation deadline after " + (now - startedAtMs) + " ms", null, null));
                });
    }

    /** Route-validation tick. */
    static void onRouteValidationTick(IxroLioService service, boolean[] recovery,
            RouteValidationOwner owner, boolean finalRoute, String[] code, SharedPreferences.Editor[] editor,
            Runnable[] self, int previousFailures, long startedAtMs, long[] deadline, boolean[] done) {
        // Runs on the validation thread, one tick at a time.
        if (!service.owns(owner) || done[0]) return;
        long now = SystemClock.elapsedRealtime();
        // The probe budget comes from the time left to the deadline (at least 1 ms) and the
        // fallback and reserve constants.
        long budget = RouteValidationDeadlinePolicy.probeBudgetMs(now, deadline[0], owner.active,
                Math.max(1L, deadline[0] - now), PROBE_FALLBACK_MS, FINISH_RESERVE_MS);
        ProtocolCoreRunner coreRunner = owner.runner;
        Network underlying = ProtocolCoreRunner.bestAvailableUnderlyingNetwork(service);
        service.observeUnderlying(underlying);
        // Both probes can block for up to the budget, which is why ownership is checked again once
        // they return.
        LocalSocksEgressProbe.ProbeResult core = LocalSocksEgressProbe.probeDetailed(owner.socksPort, budget);
        AndroidVpnDataplaneProbe.Result vpn = AndroidVpnDataplaneProbe.probe(service, budget);
        TunRuntimeSnapshot tun = coreRunner.tunSnapshot();
        if (!service.owns(owner) || done[0]) return;
        Network own = findOwnInternetVpnNetwork(service);
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(CONNECTIVITY_SERVICE);
        NetworkCapabilities ownCaps = own == null || cm == null ? null : cm.getNetworkCapabilities(own);
        VpnRouteHealth.Evidence evidence = new VpnRouteHealth.Evidence(underlying != null, true,
                signal(core.inbound()), signal(core.rawIp()), signal(core.dns()), signal(core.domain()),
                tun.established(), tun.addressCount() > 0, tun.requiredRouteCoverage(), tun.dnsInstalled(),
                vpn.networkAvailable() ? VpnRouteHealth.Signal.PASS : VpnRouteHealth.Signal.FAIL,
                signal(vpn.rawIp()), signal(vpn.dns()), signal(vpn.domainHttps()),
                ownCaps != null && ownCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        VpnRouteHealth.Snapshot health = VpnRouteHealth.evaluate(evidence);
        // Any healthy tick resets the failure count; otherwise it grows by one, e.g. two earlier
        // failures become three.
        int failures = health.healthy() ? 0 : previousFailures + 1;
        VpnRouteHealth.RecoveryAction action = VpnRouteHealth.decideRecovery(health, owner.active, finalRoute, failures,
                owner.dnsRestarts, owner.tunRestarts);
        // code[0] always holds the latest phase, which the deadline reports if it fires first.
        code[0] = health.phase().name();
        service.log(false, "validate rung " + owner.rung.profileId + ": " + health.privacySafeSummary()
                + " failures=" + failures + " action=" + action);
        long next = owner.active ? ACTIVE_TICK_MS : TICK_MS;
        switch (action) {
            case MARK_ACTIVE:
                // markActive is posted once while the rung is not active; an active rung keeps
                // being checked every ACTIVE_TICK_MS.
                if (!owner.active) service.main.post(() -> service.markActive(owner));
                break;
            case RESTART_DNS:
            case RESTART_TUN:
                // A restart is attempted only if the policy allows one before the deadline;
                // otherwise the tick just continues.
                if (RouteValidationDeadlinePolicy.canStartRecovery(now, deadline[0], MIN_RECOVERY_MS)) {
                    // recovery[0] stays true for the length of the restart, so a deadline firing
                    // meanwhile defers; the deadline is also extended before the restart begins.
                    recovery[0] = true;
                    deadline[0] = RouteValidationDeadlinePolicy.recoveryDeadlineMs(now, deadline[0], true,
                            EARLY_FAILURE_GRACE_MS, RECOVERY_DEADLINE_MS, 0L);
                    service.recover(owner, action == VpnRouteHealth.RecoveryAction.RESTART_TUN);
                    recovery[0] = false;
                    // After a recovery, recovery[1] records that one took place and the failure
                    // count starts again from 0.
                    recovery[1] = true;
                    failures = 0;
                }
                break;
            case FAIL_RUNG:
                // failures is reassigned above, so the lambda needs this effectively final copy.
                int count = failures;
                ServiceEffectFence.run(service.monitor, () -> service.owns(owner) && !done[0],
                        () -> {
                            if (owner.deadlineTask != null) service.main.removeCallbacks(owner.deadlineTask);
                        }, () -> {
                            done[0] = true;
                            service.writeStatus(editor, code[0]);
                            NetworkFingerprint.Snapshot network = NetworkFingerprint.capture(service);
                            // The held failure and the adaptive evidence are captured here, on
                            // this tick's probe results, and handed to onRungFailed on main, which
                            // decides whether to keep them.
                            HeldRecoveryFailure heldFailure = HeldRecoveryFailure.capture(owner.rung,
                                    owner.ladder.session.identity, owner.credentialEpoch, owner.ladder.network,
                                    network, health.phase(), true, count, System.currentTimeMillis(),
                                    System.currentTimeMillis());
                            AdaptiveFailureEvidence failure = AdaptiveFailureEvidence.capture(
                                    service.evidenceOwner(owner), code[0],
                                    core.inbound() == LocalSocksEgressProbe.Signal.REACHABLE,
                                    !core.hasAnyEgress(), now, SystemClock.elapsedRealtime());
                            String report = RouteHealthReportEvidence.encode(health.phase(), owner.active,
                                    core.failurePhase(), core.rawIp() == LocalSocksEgressProbe.Signal.REACHABLE,
                                    core.dns(), core.domain(), vpn.dns(), vpn.domainHttps(), tun.established());
                            service.main.post(new RungFailedOnMain(service, owner,
                                    owner.attemptId, owner.generation, code[0], "validation", report, owner.active,
                                    finalRoute, "core " + core.failurePhase().name().toLowerCase(Locale.ROOT)
                                    + ", vpn " + vpn.failurePhase().name().toLowerCase(Locale.ROOT),
                                    heldFailure, failure));
                        });
                // Returns without scheduling another tick; validation of this rung ends here.
                return;
            default:
                break;
        }
        // A fresh tick object carries the updated failure count into the next run.
        service.scheduleTick(self, new RouteValidationTick(service, recovery, owner, finalRoute, code,
                editor, self, failures, startedAtMs, deadline, done), next);
    }

    private void observeUnderlying(Network network) {
        boolean stable = underlyingTracker.observe(network);
        synchronized (monitor) {
            // Only a stable observation counts, and the first stable network does not raise the
            // generation: null then A keeps it, A then B raises it by one.
            if (stable && network != null && !network.equals(lastUnderlying)) {
                if (lastUnderlying != null) networkGeneration++;
                lastUnderlying = network;
            }
        }
    }

    private static long controlPlaneAuthority(SharedPreferences prefs) {
        // The store's lock is held while reading the current control-plane authority.
        synchronized (SessionCredentialStore.LOCK) {
            return SessionCredentialStore.currentControlPlaneAuthorityLocked(prefs);
        }
    }

    private AdaptiveFailureEvidence.Owner evidenceOwner(RouteValidationOwner routeOwner) {
        long authority = controlPlaneAuthority(prefs);
        ConnectionPolicy.Rung rung = routeOwner.rung;
        // The evidence owner binds the failure to its attempt, credentials, network and the path
        // key built from server, profile, protocol and endpoint.
        return new AdaptiveFailureEvidence.Owner(routeOwner.attemptId, routeOwner.generation,
                routeOwner.restartGeneration, routeOwner.credentialEpoch, authority, routeOwner.networkGeneration,
                routeOwner.ladder.session.identity.token, routeOwner.ladder.session.identity.deviceId,
                routeOwner.ladder.network.id, routeOwner.ladder.network.networkType,
                AdaptiveFailureEvidence.pathKey(rung.serverId, rung.profileId, rung.protocol, rung.actualEndpointId));
    }

    /** DNS restart: same core with the next DNS preset. TUN restart: a new core whose TUN replaces the held one. */
    private void recover(RouteValidationOwner routeOwner, boolean tun) {
        try {
            if (tun) {
                // A TUN restart makes a new runner whose descriptor goes through a new handover
                // ticket; the old runner is stopped before the swap.
                RecoveryTunHandover.Ticket ticket = handover.beginEstablish(
                        handover.beginScope(routeOwner.credentialEpoch));
                ProtocolCoreRunner replacement = new ProtocolCoreRunner(this, fd -> handover.adopt(ticket, fd));
                ProtocolCoreRunner old = routeOwner.runner;
                if (old != null) old.stop();
                synchronized (monitor) {
                    // If validation lost ownership meanwhile, the replacement is never started.
                    if (!owns(routeOwner)) return;
                    runner = replacement;
                }
                routeOwner.runner = replacement;
                routeOwner.tunRestarts++;
                replacement.start(routeOwner.configJson, routeOwner.settings);
            } else {
                routeOwner.dnsPreset = VpnRouteHealth.nextDnsPreset(routeOwner.dnsPreset);
                routeOwner.settings = tunnelSettings(routeOwner.ladder.intent, routeOwner.dnsPreset);
                routeOwner.dnsRestarts++;
                // A DNS restart keeps the same runner and config and restarts it with the next
                // preset's tunnel settings.
                routeOwner.runner.start(routeOwner.configJson, routeOwner.settings);
            }
            log(false, (tun ? "TUN" : "DNS") + " restart done for rung " + routeOwner.rung.profileId);
        } catch (Exception e) {
            // A failed restart is only logged; the next tick evaluates health again and decides
            // what to do.
            log(true, "recovery failed: " + safeMessage(e));
        }
    }

    /** Rung failed. */
    static void onRungFailed(IxroLioService service, RouteValidationOwner owner, int attemptId, int generation,
            String code, String phase, String evidence, boolean wasActive, boolean finalRoute, String detail,
            HeldRecoveryFailure heldFailure, AdaptiveFailureEvidence failureEvidence) {
        Ladder ladder = owner.ladder;
        boolean[] next = new boolean[1];
        // Runs on main; the check matches ladder, attempt and generation rather than owner
        // identity, so a core-start failure without a registered owner still passes.
        boolean effect = ServiceEffectFence.run(service.monitor, () -> {
            synchronized (service.monitor) {
                return service.ladder == ladder && service.attempt == attemptId && service.generation == generation;
            }
        }, () -> service.cancelValidation(owner), () -> {
            service.owner = null;
            service.adaptive.recordFailure(ladder.network, owner.rung);
            if (heldFailure != null) held = heldFailure;
            // The ladder advances only when this is not the final route and a later rung exists;
            // the failed state is published with ladderActive set to that decision.
            next[0] = !finalRoute && ladder.index + 1 < ladder.rungs.size();
            long seq = service.publish("failed", next[0], false, service.regionLabel(ladder, owner.rung), code,
                    owner.rung.profileId);
            // The evidence is tagged with the sequence number of this failed publication.
            if (failureEvidence != null) lastFailureEvidence = failureEvidence.published(seq);
        });
        if (!effect) return;
        service.log(true, "rung " + owner.rung.profileId + " failed in " + phase + ": " + code + " (" + detail + ")"
                + (evidence.isEmpty() ? "" : " " + evidence));
        if (!evidence.isEmpty()) service.prefs.edit().putString("lastRouteHealthEvidence", evidence).apply();
        if (next[0]) {
            int index = ladder.index + 1;
            // The next rung starts on the worker after the failed rung's core has been torn down.
            service.onWorker(() -> {
                service.teardown();
                service.startRung(ladder, index);
            });
        } else {
            service.log(true, "connect failed: " + code);
            LocalTrafficPolicyStore.markStatus(service, ladder.policy, "failed");
            // No rung is left: the policy is marked failed and the service ends without publishing
            // again, since "failed" was already published above.
            service.end("failed", code, owner.rung.profileId, false);
        }
    }

    /** Core started. */
    static void onCoreStarted(IxroLioService service, ProtocolCoreRunner runner, ProtocolCoreRunner.Session session,
            int attemptId, int generation, int restartGeneration, int credentialEpoch, int networkGeneration) {
        // Runs on main; a core whose attempt or generation is no longer current is stopped on the
        // worker and nothing else happens.
        Ladder ladder;
        synchronized (service.monitor) {
            ladder = service.ladder;
            if (ladder == null || service.attempt != attemptId || service.generation != generation) ladder = null;
        }
        if (ladder == null) {
            service.onWorker(runner::stop);
            return;
        }
        ConnectionPolicy.Rung rung = ladder.rungs.get(ladder.index);
        boolean finalRoute = ladder.index == ladder.rungs.size() - 1;
        RouteValidationOwner owner;
        int socksPort;
        String configJson;
        ProtocolCoreRunner.TunnelSettings settings;
        synchronized (service.monitor) {
            // The port, config and settings were stored by startRung for this generation just
            // before the core started.
            socksPort = service.startedSocksPort;
            configJson = service.startedConfig;
            settings = service.startedSettings;
        }
        long now = SystemClock.elapsedRealtime();
        owner = new RouteValidationOwner(attemptId, generation, restartGeneration, credentialEpoch,
                networkGeneration, ladder, rung, configJson, socksPort, runner, settings, now);
        // The rung's time budget from adaptive history sets the first deadline.
        long budget = service.adaptive.rungBudgetMs(ladder.network, rung, 0, ladder.index);
        owner.deadline[0] = RouteValidationDeadlinePolicy.initialDeadlineMs(now, 0L, budget);
        synchronized (service.monitor) {
            // The owner is registered before publishing "validating", so ownership checks in the
            // first tick already pass.
            service.owner = owner;
        }
        service.publish("validating", true, runner.tunSnapshot().established(), service.regionLabel(ladder, rung),
                "", rung.profileId);
        String[] code = {VpnRouteHealth.Phase.STARTING.name()};
        SharedPreferences.Editor[] editor = new SharedPreferences.Editor[1];
        Runnable[] self = new Runnable[1];
        boolean[] done = new boolean[1];
        owner.deadlineTask = new RouteValidationDeadline(service, owner, code, finalRoute, attemptId,
                generation, self, now, editor, done);
        // The deadline task is first posted at the early-failure grace point computed from the
        // deadline, not at the deadline itself.
        service.main.postDelayed(owner.deadlineTask,
                RouteValidationDeadlinePolicy.earlyFailureGraceDeadlineMs(now, owner.deadline[0],
                        EARLY_FAILURE_GRACE_MS) - now);
        // The first tick runs at once on the validation thread, starting with zero earlier
        // failures.
        service.scheduleTick(self, new RouteValidationTick(service, owner.recovery, owner,
                finalRoute, code, editor, self, 0, now, owner.deadline, done), 0L);
    }
}
