/*
 * Holds one screen's state for an in-app update and drives it through check, download and install.
 * checkInBackground runs the manager's check and the policy evaluation on one worker thread. It
 * then posts an accepted release to the main looper, where check and download results are applied.
 * startDownload and installNow move the state among IDLE, AVAILABLE, DOWNLOADING, READY and
 * FAILED, and each change is reported through the listener. The highest accepted and last
 * announced version codes persist in shared preferences. After onDestroy shuts the worker down,
 * checks do nothing.
 */
package com.ixrolio.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Session-scoped updater state. */
final class AppUpdateGate {
    /**
     * hasUpdate counts every state except IDLE, provided a release is set.
     */
    static final int IDLE = 0, AVAILABLE = 1, DOWNLOADING = 2, READY = 3, FAILED = 4;

    interface ProblemListener { void onProblem(String message); }

    private static final String PREFS = "ixrolio.updater";
    private static final String KEY_HIGHEST = "highestAccepted";
    private static final String KEY_ANNOUNCED = "announcedVersion";

    private final Context context;
    private final AppUpdateManager manager;
    private final AppUpdateInstaller installer;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Shared with the manager's download; reset by each startDownload and read on the main thread
     * to tell a cancel from a failure.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private Runnable onChange;
    /**
     * Empty means no session, and checkInBackground does nothing until setSession supplies one.
     */
    private String token = "";
    /**
     * Set only by the main-thread post in checkInBackground.
     */
    private volatile AppUpdatePolicy.Release release;
    private volatile int state = IDLE;
    private volatile int percent = 0;
    private volatile String error = "";
    private volatile List<String> changelog = new ArrayList<>();
    private volatile String title = "";
    private volatile String artifactPath = "";

    AppUpdateGate(Activity activity) {
        context = activity.getApplicationContext();
        manager = new AppUpdateManager(context);
        installer = new AppUpdateInstaller(context);
    }

    void setSession(String sessionToken) { token = sessionToken == null ? "" : sessionToken; }
    void setListener(Runnable runnable) { onChange = runnable; }
    boolean hasUpdate() {
        return release != null && (state == AVAILABLE || state == DOWNLOADING
                || state == READY || state == FAILED);
    }
    int state() { return state; }
    int progressPercent() { return percent; }
    String errorText() { return error; }
    boolean mandatory() { return release != null && release.mandatory; }
    String versionName() { return release == null ? "" : release.versionName; }
    int versionCode() { return release == null ? 0 : release.versionCode; }
    long sizeBytes() { return release == null ? 0 : release.artifactSizeBytes; }
    String title() { return title; }
    /**
     * Returns a copy, so callers cannot change the stored notes.
     */
    List<String> changelog() { return new ArrayList<>(changelog); }
    boolean needsInstallPermission() { return !installer.canInstall(); }
    Intent installPermissionIntent() { return AppUpdateInstaller.unknownSourcesSettings(context); }

    void checkInBackground() {
        // Skipped while downloading or ready, so a new check cannot replace the release being
        // fetched or installed.
        if (token.isEmpty() || state == DOWNLOADING || state == READY) return;
        if (worker.isShutdown()) return;
        worker.execute(() -> {
            AppUpdateManager.Offer offer = manager.check(token);
            // No offer, or a decision other than AVAILABLE, ends the task with no state change, so
            // earlier state stays as it was.
            if (offer == null) return;
            List<byte[]> keys = AppUpdateManager.trustedKeys(context);
            AppUpdatePolicy.Result result = AppUpdatePolicy.evaluate(
                    offer.manifestBytes, offer.signature, keys, currentVersionCode(),
                    highestAccepted(), System.currentTimeMillis());
            if (result.decision != AppUpdatePolicy.Decision.AVAILABLE) return;
            AppUpdatePolicy.Release accepted = result.release;
            List<String> notes = AppUpdatePolicy.changelogFrom(offer.notes);
            String offerTitle = offer.notes == null ? "" : offer.notes.optString("title", "");
            main.post(() -> {
                // A download started while this check was under way keeps its release and state.
                if (state == DOWNLOADING || state == READY) return;
                release = accepted;
                changelog = notes;
                title = offerTitle;
                artifactPath = offer.artifactPath;
                File file = AppUpdateManager.downloadFile(context, accepted);
                // A file already on disk with exactly the expected size makes the release READY
                // with no download. With 10485760 bytes expected and 5000000 present, it stays
                // AVAILABLE.
                state = file.exists() && file.length() == accepted.artifactSizeBytes
                        ? READY : AVAILABLE;
                percent = state == READY ? 100 : 0;
                error = "";
                AppUpdateManager.forgetDownloads(context, accepted.versionCode);
                notifyChanged();
            });
        });
    }

    void startDownload() {
        AppUpdatePolicy.Release selected = release;
        if (selected == null || state == DOWNLOADING) return;
        if (state == READY) return;
        // Cleared before starting, so an earlier cancel does not stop this download.
        cancelled.set(false);
        state = DOWNLOADING; percent = 0; error = "";
        notifyChanged();
        worker.execute(() -> {
            File file = manager.download(selected, artifactPath, token, (loaded, total) -> {
                // Multiplying by 100L before dividing keeps the result from truncating to 0, so
                // 2500000 of 10000000 bytes gives 25. A non-positive total reports 0.
                int next = total <= 0 ? 0 : (int) ((loaded * 100L) / total);
                // Posts only when the whole percentage changes, which limits main-thread posts to
                // about one per percent.
                if (next == percent) return;
                percent = next;
                main.post(this::notifyChanged);
            }, cancelled);
            main.post(() -> {
                // A cancel outweighs both other outcomes: the state returns to AVAILABLE even if a
                // file came back.
                if (cancelled.get()) {
                    state = AVAILABLE; percent = 0;
                } else if (file == null) {
                    state = FAILED; error = "download_failed";
                } else {
                    state = READY; percent = 100;
                }
                notifyChanged();
            });
        });
    }

    /**
     * Only sets the flag; the state changes when the download task ends and posts back.
     */
    void cancelDownload() { cancelled.set(true); }

    void installNow(ProblemListener listener) {
        if (release == null || state != READY) return;
        File file = AppUpdateManager.downloadFile(context, release);
        // If the ready file has vanished since the download, the gate returns to AVAILABLE so it
        // can be fetched again.
        if (!file.exists()) {
            state = AVAILABLE; percent = 0; notifyChanged();
            return;
        }
        // Recorded before installing, so the version counts as accepted even if the install then
        // fails.
        rememberAccepted(release.versionCode);
        installer.install(file, (success, detail) -> main.post(() -> {
            // Success posts no change here; only a failure moves the state to FAILED and reaches
            // the listener.
            if (success) return;
            state = FAILED;
            error = detail;
            notifyChanged();
            if (listener != null) listener.onProblem(detail);
        }));
    }

    boolean shouldAnnounce() {
        // True once per version: markAnnounced stores the code, and only a higher version
        // announces again.
        return release != null && prefs().getInt(KEY_ANNOUNCED, 0) < release.versionCode;
    }

    void markAnnounced() {
        if (release == null) return;
        prefs().edit().putInt(KEY_ANNOUNCED, release.versionCode).apply();
    }

    void onDestroy() {
        cancelled.set(true);
        // shutdownNow interrupts the worker, and no further checks run afterwards.
        worker.shutdownNow();
        onChange = null;
    }

    private void notifyChanged() {
        Runnable callback = onChange;
        if (callback != null) callback.run();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Reads 0 when no version has been accepted yet.
     */
    private int highestAccepted() { return prefs().getInt(KEY_HIGHEST, 0); }

    private void rememberAccepted(int versionCode) {
        if (versionCode > highestAccepted()) {
            prefs().edit().putInt(KEY_HIGHEST, versionCode).apply();
        }
    }

    private int currentVersionCode() {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception ignored) {
            // A failed package lookup reports this fixed code instead of throwing.
            return 216;
        }
    }
}
