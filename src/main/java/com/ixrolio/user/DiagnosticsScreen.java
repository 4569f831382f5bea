/*
 * Shows a diagnostics panel, runs an asynchronous snapshot capture and offers the published
 * snapshot file for sharing. startDiagnostics puts a title and a status line on screen, builds a
 * small metadata object, and hands a callback to DiagnosticSnapshotManager.captureAsync together
 * with one VpnCycle and the process-wide SNAPSHOTS list. When the snapshot is published, the
 * callback updates the status, adds a send button and opens the share chooser at once. share turns
 * the snapshot file into a content URI and grants the receiving app read access to it.
 */
package com.ixrolio.user;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The diagnostics action of the settings screen: capture with progress, then share. */
final class DiagnosticsScreen {
    /** Snapshots published in this process, oldest first. */
    static final List<DiagnosticSnapshotManager.SnapshotRef> SNAPSHOTS = new ArrayList<>();

    private DiagnosticsScreen() {
    }

    static void startDiagnostics(UserReleaseActivity activity) {
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = activity.dp(16);
        col.setPadding(pad, pad, pad, pad);
        col.addView(activity.text(activity.loc("Диагностика"), 18, Color.WHITE));
        TextView status = activity.text(activity.loc("Сбор диагностики…"), 14, Color.LTGRAY);
        col.addView(status);
        activity.show(col);
        // If a put throws, the capture still runs with whatever keys were already added.
        JSONObject metadata = new JSONObject();
        try {
            metadata.put("trigger", "settings").put("sdk", Build.VERSION.SDK_INT)
                    .put("language", activity.english() ? "en" : "ru");
        } catch (Exception ignored) {
        }
        DiagnosticSnapshotManager.captureAsync(new DiagnosticSnapshotManager.Callback() {
            @Override public void onProgress(String stage) {
                // The status line already says the capture runs; stage ids are not for the user.
            }

            @Override public void onPublished(DiagnosticSnapshotManager.SnapshotRef snapshot) {
                status.setText(activity.loc("Диагностика готова"));
                // The button lets the user open the chooser again after dismissing the one that
                // the next line opens automatically.
                col.addView(activity.button(activity.loc("Отправить"), v -> share(activity, snapshot)));
                share(activity, snapshot);
            }

            @Override public void onFailed(String reason) {
                // The raw failure reason from the manager is appended after the translated prefix.
                status.setText(activity.loc("Не удалось собрать диагностику") + ": " + reason);
            }
        }, new DiagnosticSnapshotManager.VpnCycle[] {new DiagnosticSnapshotManager.VpnCycle("current")},
                activity, SNAPSHOTS, metadata);
    }

    static void share(UserReleaseActivity activity, DiagnosticSnapshotManager.SnapshotRef snapshot) {
        Uri uri = DiagnosticFileProvider.uriForFile(activity, snapshot.file);
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("application/json")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The URI is also set as ClipData, named after the file, so the read-permission flag
        // covers it as part of the intent's data.
        send.setClipData(ClipData.newRawUri(snapshot.file.getName(), uri));
        activity.startActivity(Intent.createChooser(send, activity.loc("Отправить диагностику")));
    }
}
