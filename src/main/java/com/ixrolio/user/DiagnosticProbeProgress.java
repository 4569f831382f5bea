/*
 * Tracks one probe run's start, deadline and latest checkpoint, a JSON string, and builds a
 * partial result when the run stops early. publish replaces the checkpoint until freeze is called.
 * After that, timeoutMs returns 0, later publishes are ignored, and partialResult, which calls
 * freeze, reports the last accepted checkpoint.
 */
package com.ixrolio.user;

import org.json.JSONObject;

final class DiagnosticProbeProgress {
    final long startedAtMs;
    final long deadlineMs;
    private String checkpoint;
    private boolean frozen;

    DiagnosticProbeProgress(long startedAtMs, long deadlineMs, String initialCheckpoint) {
        this.startedAtMs = startedAtMs;
        this.deadlineMs = deadlineMs;
        checkpoint = initialCheckpoint;
    }

    /**
     * Splits the remaining time evenly across targets, with a minimum of 1 ms and capped at
     * maxTimeoutMs. For example, with the deadline at 10000, now at 4000, three targets and a cap
     * of 5000, each gets 2000.
     */
    synchronized int timeoutMs(long nowMs, int maxTimeoutMs, int targetCount) {
        if (frozen || nowMs >= deadlineMs || maxTimeoutMs <= 0) return 0;
        final long remaining = Math.max(1L, (deadlineMs - nowMs) / Math.max(1, targetCount));
        return (int) Math.min(maxTimeoutMs, remaining);
    }

    synchronized void publish(String latestCheckpoint) {
        if (!frozen && latestCheckpoint != null) checkpoint = latestCheckpoint;
    }

    synchronized String freeze() {
        frozen = true;
        return checkpoint;
    }

    JSONObject partialResult(String transport, String reason, long nowMs) {
        JSONObject partial;
        try {
            // A checkpoint that cannot be parsed, including null, falls back to an empty object,
            // so a partial result is still produced.
            partial = new JSONObject(freeze());
        } catch (Exception e) {
            partial = new JSONObject();
        }
        try {
            // Fields already in the checkpoint are kept, while partial, completion, reason and
            // durationMs are always set. Duration is clamped at 0 if the clock reads earlier than
            // the start.
            if (!partial.has("transport")) partial.put("transport", transport);
            if (!partial.has("available")) partial.put("available", false);
            if (!partial.has("availabilityObserved")) partial.put("availabilityObserved", false);
            if (!partial.has("diagnosis")) partial.put("diagnosis", "probe_incomplete");
            partial.put("partial", true)
                .put("completion", reason)
                .put("reason", reason)
                .put("durationMs", Math.max(0L, nowMs - startedAtMs));
            return partial;
        } catch (Exception e) {
            throw new IllegalStateException("diagnostic_result_invalid", e);
        }
    }
}
