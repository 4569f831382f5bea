/*
 * Runs each diagnostic capture on one background daemon thread and reports back through callbacks
 * posted to the main looper. captureAsync builds a DiagnosticCapturePipeline: captureUnpublished
 * writes a placeholder ".json.part" file, the enrichment step rewrites it with redacted log lines,
 * stalls, thread dumps, VPN cycle observations and probe results, and publish renames it to
 * ".json" and rebuilds INDEX. The snapshots list is shared by publish (which appends under its
 * lock) and enrich (which only reads its size). The pipeline deletes the ".part" file in a finally
 * block, so a failed step leaves none, and after a successful rename that delete finds nothing.
 */
package com.ixrolio.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Captures diagnostic snapshots and keeps them where DiagnosticFileProvider serves them:
 * capture an unpublished file, enrich it with what the app's helpers observe, publish it under
 * its final name and list it in {@link #INDEX}.
 */
final class DiagnosticSnapshotManager {
    /** The id and uri pairs of the published snapshots. */
    static final DiagnosticIndexVisibility INDEX = new DiagnosticIndexVisibility();
    /**
     * How many of the most recent AppLog lines go into a snapshot; each one is redacted first.
     */
    private static final int LOG_LINES = 400;
    /**
     * Upper bound for observe's polling of one cycle; with its 250 ms sleep that is roughly 40
     * polls.
     */
    private static final long VPN_WAIT_MS = 10_000L;
    /**
     * Overall wall-clock budget shared by every TCP connect in probeTargets.
     */
    private static final long TCP_BUDGET_MS = 6_000L;
    /**
     * Per-connect cap offered to DiagnosticProbeProgress.timeoutMs, which returns the timeout
     * actually used.
     */
    private static final int TCP_TIMEOUT_MS = 1_500;
    /**
     * One thread, so captures run one after another in submission order. Daemon, so a pending
     * capture does not keep the process alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ixrolio-diagnostics");
        t.setDaemon(true);
        return t;
    });

    private DiagnosticSnapshotManager() {
    }

    /** Called on the main thread. */
    interface Callback {
        void onProgress(String stage);

        void onPublished(SnapshotRef snapshot);

        void onFailed(String reason);
    }

    /** One VPN cycle the capture observes; the enrich step fills in what it saw. */
    static final class VpnCycle {
        final String id;
        /**
         * Both fields are volatile because observe writes them on the worker thread and other
         * threads may read them.
         */
        volatile DiagnosticVpnCyclePolicy.Observation observation = DiagnosticVpnCyclePolicy.Observation.WAITING;
        volatile String state = "stopped";

        VpnCycle(String id) {
            this.id = id;
        }
    }

    /** A snapshot file: {@code pending} until published, then {@code file}. */
    static final class SnapshotRef {
        final String id;
        final File pending;
        final File file;
        final long createdAtMs;

        /**
         * Both names come from the same id in the same directory, so publish is a rename inside
         * one directory.
         */
        SnapshotRef(String id, File directory, long createdAtMs) {
            this.id = id;
            this.pending = new File(directory, id + ".json.part");
            this.file = new File(directory, id + ".json");
            this.createdAtMs = createdAtMs;
        }
    }

    /** Runs capture, enrich and publish off the main thread; the outcome goes to callback. */
    static void captureAsync(Callback callback, VpnCycle[] cycles, Context context, List<SnapshotRef> snapshots,
                             JSONObject metadata) {
        // The worker keeps only the application context, not whatever context the caller passed.
        final Context app = context.getApplicationContext();
        final DiagnosticCapturePipeline pipeline = new DiagnosticCapturePipeline(
                () -> captureUnpublished(app),
                new DiagnosticCaptureEnrichment(callback, cycles, app, snapshots, metadata),
                enriched -> publish(app, (SnapshotRef) enriched, snapshots));
        // An exception from any step lands in the catch. Only the exception's simple class name
        // reaches onFailed, while the full text goes to the log.
        WORKER.execute(() -> {
            try {
                SnapshotRef published = (SnapshotRef) pipeline.run();
                post(() -> callback.onPublished(published));
            } catch (Exception e) {
                AppLog.w(app, "Diagnostics", "Capture failed: " + e);
                post(() -> callback.onFailed(e.getClass().getSimpleName()));
            }
        });
    }

    static SnapshotRef captureUnpublished(Context context) throws IOException {
        File directory = legacySnapshotDirectory(context);
        // If the directory cannot be made, the IOException is thrown before any file exists, so
        // enrich and publish never run.
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("no snapshot directory");
        long now = System.currentTimeMillis();
        // A new formatter on every call, because SimpleDateFormat is not thread-safe. UTC and
        // millisecond precision give ids that sort by capture time.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        SnapshotRef snapshot = new SnapshotRef("diagnostic-" + format.format(new Date(now)), directory, now);
        // The placeholder makes the pending file exist from the start, so the pipeline's finally
        // always has a file to remove. enrich later overwrites it.
        write(snapshot.pending, "{\"id\":\"" + snapshot.id + "\",\"status\":\"capturing\"}");
        return snapshot;
    }

    /** The enrich step: fills the unpublished file with the log, stalls, VPN cycles and probes. */
    static Object enrich(Callback callback, VpnCycle[] cycles, Context context, List<SnapshotRef> snapshots,
                         JSONObject metadata, SnapshotRef snapshot) throws Exception {
        if (snapshot == null) throw new IOException("no unpublished snapshot");
        JSONObject doc = new JSONObject()
                .put("id", snapshot.id)
                .put("createdAt", ConnectionReportQueue.isoUtc(snapshot.createdAtMs))
                .put("metadata", metadata == null ? new JSONObject() : metadata);
        progress(callback, "log");
        JSONArray log = new JSONArray();
        // Each log line is redacted on its own before it enters the document.
        for (String line : AppLog.tail(context, LOG_LINES)) log.put(DiagnosticSanitizer.redact(line));
        doc.put("log", log);
        JSONArray stalls = new JSONArray();
        for (MainThreadWatchdog.StallRecord stall : MainThreadWatchdog.recentStalls()) {
            stalls.put(new JSONObject().put("atMs", stall.atEpochMs).put("durationMs", stall.durationMs)
                    .put("dumped", stall.dumped).put("mainTopFrame", stall.mainTopFrame));
        }
        doc.put("stalls", stalls);
        JSONArray threads = new JSONArray();
        for (MainThreadWatchdog.ThreadSnapshot thread : MainThreadWatchdog.captureThreads()) {
            threads.put(new JSONObject().put("name", thread.name).put("state", thread.state)
                    .put("main", thread.main).put("frames", new JSONArray(thread.frames)));
        }
        doc.put("threads", threads);

        progress(callback, "vpn");
        // Becomes true if any observed cycle ended ACTIVE. Only then is the dataplane probe run.
        boolean routeActive = false;
        JSONArray vpn = new JSONArray();
        // A null cycles array is treated as empty, giving an empty vpnCycles array.
        for (VpnCycle cycle : cycles == null ? new VpnCycle[0] : cycles) {
            JSONObject observed = observe(context, cycle);
            routeActive |= cycle.observation == DiagnosticVpnCyclePolicy.Observation.ACTIVE;
            vpn.put(observed);
        }
        doc.put("vpnCycles", vpn);

        progress(callback, "probes");
        SharedPreferences prefs = context.getSharedPreferences(UserReleaseActivity.PREFS, Context.MODE_PRIVATE);
        long authority;
        // The "Locked" reader is called only while holding SessionCredentialStore.LOCK.
        synchronized (SessionCredentialStore.LOCK) {
            authority = SessionCredentialStore.currentControlPlaneAuthorityLocked(prefs);
        }
        // The plan is taken against the current credential epoch and authority. probeTargets later
        // asks the registry whether it is still current.
        DiagnosticProbePlan plan = DiagnosticProbePlan.REGISTRY.snapshot(SessionCredentialStore.currentEpoch(prefs),
                authority, -1, true, true, System.currentTimeMillis(), SystemClock.elapsedRealtime());
        WhitelistModeProbe.Result whitelist = WhitelistModeProbe.probeDetailed(context);
        doc.put("probes", new JSONObject()
                .put("plan", plan.metadata())
                .put("tcp", probeTargets(plan))
                .put("whitelist", new JSONObject()
                        .put("verdict", label(whitelist.verdict()))
                        .put("externalDns", label(whitelist.externalDns()))
                        .put("carrierDns", label(whitelist.carrierDns()))
                        .put("udp443", label(whitelist.udp443()))
                        .put("foreignTcp443", label(whitelist.foreignTcp443()))
                        .put("whitelistedTcp443", label(whitelist.whitelistedTcp443()))
                        .put("timedOut", whitelist.timedOut())
                        .put("durationMs", whitelist.durationMs()))
                // The dataplane probe runs through the app's own VPN network, so only while it routes.
                .put("dataplane", AndroidDataplaneEvidence.toJson(
                        routeActive ? AndroidVpnDataplaneProbe.probe(context) : null)));
        // Rung keys are hashed; the network id is the salted fingerprint.
        doc.put("adaptiveFailover", new JSONObject(new AdaptiveFailoverStore(prefs)
                .exportSummary(NetworkFingerprint.capture(context))));
        doc.put("pendingReports", ConnectionReportQueue.size(context));
        doc.put("previousSnapshots", snapshots == null ? 0 : snapshots.size());
        // Rewrites the whole pending file, indented by 2, replacing the placeholder.
        write(snapshot.pending, doc.toString(2));
        return snapshot;
    }

    /** Waits on an existing cycle while it connects or validates, then records the observation. */
    private static JSONObject observe(Context context, VpnCycle cycle) throws Exception {
        // elapsedRealtime is monotonic, so changes to the wall clock cannot stretch or cut the
        // wait.
        long deadline = SystemClock.elapsedRealtime() + VPN_WAIT_MS;
        IxroLioService.RuntimeState runtime;
        while (true) {
            runtime = IxroLioService.currentRuntimeState(context);
            String state = runtime == null ? "stopped" : runtime.state;
            boolean active = runtime != null && runtime.coreActive;
            boolean timedOut = SystemClock.elapsedRealtime() >= deadline;
            // The cycle is updated on every poll, so its fields always hold the latest reading.
            cycle.state = state;
            cycle.observation = DiagnosticVpnCyclePolicy.observeExisting(state, active, false, timedOut);
            // Polling stops as soon as the policy says not to wait for this state, or the
            // observation has left WAITING.
            if (!DiagnosticVpnCyclePolicy.shouldWaitForExisting(state, active)
                    || cycle.observation != DiagnosticVpnCyclePolicy.Observation.WAITING) break;
            Thread.sleep(250L);
        }
        // runtime is the last poll's reading. Its reason is redacted, and a missing runtime or
        // region gives empty strings.
        return new JSONObject().put("id", cycle.id).put("state", cycle.state)
                .put("observation", label(cycle.observation))
                .put("reason", runtime == null ? "" : DiagnosticSanitizer.redact(runtime.reason))
                .put("region", runtime == null || runtime.region == null ? "" : runtime.region)
                .put("startable", DiagnosticVpnCyclePolicy.shouldStart(cycle.state, runtime != null && runtime.coreActive));
    }

    /** One TCP connect per testable target of the plan, within TCP_BUDGET_MS; no address is recorded. */
    private static JSONObject probeTargets(DiagnosticProbePlan plan) throws Exception {
        long started = System.currentTimeMillis();
        DiagnosticProbeProgress progress = new DiagnosticProbeProgress(started, started + TCP_BUDGET_MS,
                new JSONObject().put("transport", "tcp").put("results", new JSONArray()).toString());
        JSONArray results = new JSONArray();
        // Untestable targets are recorded with their reason and make no connect.
        for (int i = 0; i < plan.targets.size(); i++) {
            DiagnosticProbePlan.Endpoint target = plan.targets.get(i);
            JSONObject result = new JSONObject().put("profile", DiagnosticSanitizer.redact(target.profile))
                    .put("family", target.family);
            if (!target.testable()) {
                results.put(result.put("reason", target.reason));
            } else {
                // The count passed includes the current target: with 4 targets at i = 1 it passes
                // 3.
                int timeout = progress.timeoutMs(System.currentTimeMillis(), TCP_TIMEOUT_MS, plan.targets.size() - i);
                // When the budget is used up, the partial result is returned at once. Later
                // targets are skipped, and partial, completion and durationMs are not added here.
                if (timeout <= 0) return progress.partialResult("tcp", "deadline", System.currentTimeMillis());
                long t0 = System.currentTimeMillis();
                boolean ok;
                try (Socket socket = new Socket()) {
                    // Only the profile (redacted), family, outcome and elapsed ms are stored; the
                    // resolved address is never written.
                    socket.connect(new InetSocketAddress(HostOverrides.target(target.host), target.port), timeout);
                    ok = true;
                } catch (IOException e) {
                    ok = false;
                }
                results.put(result.put("connected", ok).put("ms", System.currentTimeMillis() - t0));
            }
            // Results are republished after each target, so a deadline return includes every
            // finished target.
            progress.publish(new JSONObject().put("transport", "tcp").put("results", results).toString());
        }
        // completion is "plan_changed" when the registry no longer holds this plan as current.
        return new JSONObject(progress.freeze())
                .put("partial", false)
                .put("completion", DiagnosticProbePlan.REGISTRY.stillCurrent(plan) ? "complete" : "plan_changed")
                .put("durationMs", System.currentTimeMillis() - started);
    }

    /** Moves the file to its served name and publishes the index of every known snapshot. */
    static SnapshotRef publish(Context context, SnapshotRef snapshot, List<SnapshotRef> snapshots) throws IOException {
        // If the rename fails, the IOException makes the pipeline's finally delete the pending
        // file, and nothing is indexed.
        if (!snapshot.pending.renameTo(snapshot.file)) throw new IOException("publish failed");
        JSONArray index = new JSONArray();
        // Appending and iterating happen under the list's own monitor, so any other code that
        // touches snapshots must lock the same list.
        synchronized (snapshots) {
            snapshots.add(snapshot);
            for (SnapshotRef ref : snapshots) {
                // The index is rebuilt from every ref whose final file still exists. Removed files
                // drop out, and an entry whose uri cannot be built is skipped.
                if (!ref.file.isFile()) continue;
                try {
                    index.put(new JSONObject().put("id", ref.id)
                            .put("uri", DiagnosticFileProvider.uriForFile(context, ref.file).toString()));
                } catch (Exception ignored) {
                }
            }
        }
        // INDEX receives a freshly built array on every publish.
        INDEX.publish(index);
        return snapshot;
    }

    static File legacySnapshotDirectory(Context context) {
        return new File(context.getFilesDir(), "diagnostics");
    }

    private static void progress(Callback callback, String stage) {
        // A null callback skips progress reports only.
        if (callback != null) post(() -> callback.onProgress(stage));
    }

    private static void post(Runnable action) {
        // Every callback runs on the main thread, as Callback requires.
        new Handler(Looper.getMainLooper()).post(action);
    }

    private static String label(Enum<?> value) {
        // Null gives "unknown"; otherwise the lowercase name, for example ACTIVE becomes "active".
        return value == null ? "unknown" : value.name().toLowerCase(Locale.ROOT);
    }

    private static void write(File file, String text) throws IOException {
        // FileOutputStream truncates an existing file, so each write replaces the whole content,
        // encoded as UTF-8.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
