package com.ixrolio.user;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.util.List;

/**
 * Captures diagnostic snapshots and keeps them where DiagnosticFileProvider serves them
 * (DIAGNOSTICS).
 */
final class DiagnosticSnapshotManager {
    private DiagnosticSnapshotManager() {
    }

    interface Callback {
    }

    static final class VpnCycle {
    }

    static final class SnapshotRef {
    }

    static Object _lambda$captureAsync$3(Callback callback, VpnCycle[] cycles, Context context, List snapshots,
                                         JSONObject metadata, SnapshotRef snapshot) throws Exception {
        return snapshot;
    }

    static File legacySnapshotDirectory(Context context) {
        return new File(context.getFilesDir(), "diagnostics");
    }
}
