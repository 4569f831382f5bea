/*
 * Implements the pipeline's Enrich step as a value holder: the constructor captures five
 * arguments, and run forwards them unchanged, with the pipeline's input, to the static
 * DiagnosticSnapshotManager.enrich.
 */
package com.ixrolio.user;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;

/**
 * Carries the captured arguments of the enrich step. run hands them, with the unpublished
 * snapshot, to DiagnosticSnapshotManager.enrich.
 */
public final class DiagnosticCaptureEnrichment implements DiagnosticCapturePipeline.Enrich {
    public final DiagnosticSnapshotManager.Callback callback;
    public final DiagnosticSnapshotManager.VpnCycle[] cycles;
    public final Context context;
    public final List<DiagnosticSnapshotManager.SnapshotRef> snapshots;
    public final JSONObject metadata;

    public DiagnosticCaptureEnrichment(DiagnosticSnapshotManager.Callback callback,
                                       DiagnosticSnapshotManager.VpnCycle[] cycles,
                                       Context context, List<DiagnosticSnapshotManager.SnapshotRef> snapshots,
                                       JSONObject metadata) {
        this.callback = callback;
        this.cycles = cycles;
        this.context = context;
        this.snapshots = snapshots;
        this.metadata = metadata;
    }

    /**
     * The pipeline hands its input over as Object, so the cast throws ClassCastException for
     * anything but a SnapshotRef or null. Any exception from enrich propagates to the pipeline's
     * caller.
     */
    @Override public final Object run(Object unpublishedSnapshot) throws Exception {
        return DiagnosticSnapshotManager.enrich(callback, cycles, context,
            snapshots, metadata, (DiagnosticSnapshotManager.SnapshotRef) unpublishedSnapshot);
    }
}
