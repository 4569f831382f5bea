package com.ixrolio.user;

import java.util.concurrent.Callable;

/**
 * The steps of one diagnostic capture: capture an unpublished snapshot, enrich it, publish it.
 * A failed step leaves no unpublished file behind.
 */
final class DiagnosticCapturePipeline {
    private final Callable<DiagnosticSnapshotManager.SnapshotRef> capture;
    private final Enrich enrich;
    private final Enrich publish;

    DiagnosticCapturePipeline(Callable<DiagnosticSnapshotManager.SnapshotRef> capture, Enrich enrich,
                              Enrich publish) {
        this.capture = capture;
        this.enrich = enrich;
        this.publish = publish;
    }

    /** The enrich step: receives the unpublished snapshot and returns what is published. */
    interface Enrich {
        Object run(Object unpublishedSnapshot) throws Exception;
    }

    /** Returns what publish returns. */
    Object run() throws Exception {
        DiagnosticSnapshotManager.SnapshotRef snapshot = capture.call();
        try {
            return publish.run(enrich.run(snapshot));
        } finally {
            //noinspection ResultOfMethodCallIgnored
            snapshot.pending.delete();
        }
    }
}
