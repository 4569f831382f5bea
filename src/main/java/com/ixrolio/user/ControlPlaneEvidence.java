package com.ixrolio.user;

import org.json.JSONObject;

import java.util.regex.Pattern;

/**
 * What the client saw of one control-plane attempt that ended without a bundle. It travels in a
 * connection report as {@code controlPlaneEvidence} and is queued only with an owner binding, a
 * hash that ties it to the session without carrying the token.
 */
final class ControlPlaneEvidence {
    private static final Pattern BINDING = Pattern.compile("[0-9a-f]{64}");
    private static final Pattern LABEL = Pattern.compile("[a-z0-9_.:-]{1,64}");

    private ControlPlaneEvidence() {
    }

    /** Result codes that only mean something with evidence attached. */
    static boolean isResult(String resultCode) {
        if (resultCode == null) return false;
        switch (resultCode) {
            case "control_plane_unreachable":
            case "control_plane_timeout":
            case "control_plane_http_error":
            case "control_plane_malformed":
            case "control_plane_rejected":
                return true;
            default:
                return false;
        }
    }

    static boolean validBinding(String ownerBinding) {
        return ownerBinding != null && BINDING.matcher(ownerBinding).matches();
    }

    /**
     * Parses the body's evidence. Null for a missing or malformed object, or when the body's own
     * resultCode or networkType (or a non-empty endpoint constraint) disagrees with it.
     */
    static Event fromWire(String resultCode, JSONObject wire, String networkType, String endpoint) {
        if (wire == null) return null;
        try {
            Event event = new Event(
                    wire.optString("resultCode", ""),
                    wire.optString("networkType", ""),
                    wire.optString("endpoint", ""),
                    wire.optInt("httpStatus", 0),
                    wire.optLong("elapsedMs", -1L),
                    wire.optLong("observedAtMs", 0L));
            if (!event.resultCode.equals(resultCode == null ? "" : resultCode)) return null;
            if (!event.networkType.equals(networkType == null ? "" : networkType)) return null;
            if (endpoint != null && !endpoint.isEmpty() && !endpoint.equals(event.endpoint)) return null;
            return event.validShape() ? event : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The owner of one control-plane attempt: the session epoch and the request number. */
    static final class Request {
        final int credentialEpoch;
        final long requestSeq;
        final String endpoint;
        final long startedAtMs;

        Request(int credentialEpoch, long requestSeq, String endpoint, long startedAtMs) {
            this.credentialEpoch = credentialEpoch;
            this.requestSeq = requestSeq;
            this.endpoint = endpoint == null ? "" : endpoint;
            this.startedAtMs = startedAtMs;
        }

        /** The event this attempt ended with, observed now. */
        Event finish(String resultCode, String networkType, int httpStatus, long nowMs) {
            return new Event(resultCode, networkType, endpoint, httpStatus,
                    Math.max(0L, nowMs - startedAtMs), nowMs);
        }
    }

    static final class Event {
        final String resultCode;
        final String networkType;
        final String endpoint;
        final int httpStatus;
        final long elapsedMs;
        final long originalObservedAtMs;

        Event(String resultCode, String networkType, String endpoint, int httpStatus,
              long elapsedMs, long originalObservedAtMs) {
            this.resultCode = resultCode == null ? "" : resultCode;
            this.networkType = networkType == null ? "" : networkType;
            this.endpoint = endpoint == null ? "" : endpoint;
            this.httpStatus = httpStatus;
            this.elapsedMs = elapsedMs;
            this.originalObservedAtMs = originalObservedAtMs;
        }

        /** Structure only; no clock. */
        boolean validShape() {
            return isResult(resultCode)
                    && !networkType.isEmpty()
                    && (endpoint.isEmpty() || LABEL.matcher(endpoint).matches())
                    && httpStatus >= 0 && httpStatus <= 599
                    && elapsedMs >= 0
                    && originalObservedAtMs > 0;
        }

        /** Well formed, not in the future and not older than the report queue keeps. */
        boolean valid(long nowMs) {
            return validShape()
                    && originalObservedAtMs <= nowMs
                    && nowMs - originalObservedAtMs <= ConnectionReportQueue.MAX_AGE_MS;
        }

        JSONObject toWire() {
            try {
                JSONObject out = new JSONObject()
                        .put("resultCode", resultCode)
                        .put("networkType", networkType)
                        .put("elapsedMs", elapsedMs)
                        .put("observedAtMs", originalObservedAtMs);
                if (!endpoint.isEmpty()) out.put("endpoint", endpoint);
                if (httpStatus > 0) out.put("httpStatus", httpStatus);
                return out;
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
