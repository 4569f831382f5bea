package com.ixrolio.user;

/**
 * The steps of one diagnostic capture (DIAGNOSTICS).
 */
final class DiagnosticCapturePipeline {
    private DiagnosticCapturePipeline() {
    }

    /** The enrich step: receives the unpublished snapshot and returns what is published. */
    interface Enrich {
        Object run(Object unpublishedSnapshot) throws Exception;
    }
}
