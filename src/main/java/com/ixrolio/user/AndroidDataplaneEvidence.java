/*
 * Turns a dataplane probe result into a JSON object of enum labels, booleans and timings, with one
 * nested object per domain attempt. A null result is serialized as a placeholder whose signals are
 * all not tested, so callers always get the same top-level keys. Enum values pass through label,
 * which lowercases their names and writes "unknown" for null.
 */
package com.ixrolio.user;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Evidence serializer. It exposes only stages, durations, path categories and
 * counts; never endpoint labels, DNS names or raw errno strings.
 */
final class AndroidDataplaneEvidence {
    private AndroidDataplaneEvidence() {
    }

    static JSONObject toJson(AndroidVpnDataplaneProbe.Result result) {
        // The placeholder reports no network, no timeout and zero duration, so it reads as a probe
        // that never ran.
        if (result == null) {
            result = new AndroidVpnDataplaneProbe.Result(
                    false,
                    AndroidVpnDataplaneProbe.Signal.NOT_TESTED,
                    AndroidVpnDataplaneProbe.Signal.NOT_TESTED,
                    AndroidVpnDataplaneProbe.Signal.NOT_TESTED,
                    AndroidVpnDataplaneProbe.FailurePhase.NONE,
                    false,
                    0L);
        }
        try {
            JSONArray attempts = new JSONArray();
            // Attempts keep the order in which the result yields them; only category labels,
            // timings, counts and flags are copied for each.
            for (AndroidVpnDataplaneProbe.DomainAttemptEvidence attempt : result.domainAttempts()) {
                attempts.put(new JSONObject()
                        .put("stage", label(attempt.stage()))
                        .put("failureKind", label(attempt.failureKind()))
                        .put("errnoCategory", label(attempt.errnoCategory()))
                        .put("durationMs", attempt.durationMs())
                        .put("dnsMs", attempt.dnsMs())
                        .put("tcpMs", attempt.tcpMs())
                        .put("tlsMs", attempt.tlsMs())
                        .put("httpMs", attempt.httpMs())
                        .put("addressCount", attempt.addressCount())
                        .put("addressFamily", label(attempt.addressFamily()))
                        .put("completed", attempt.completed())
                        .put("selected", attempt.selected()));
            }
            return new JSONObject()
                    .put("networkAvailable", result.networkAvailable())
                    .put("ipPath", label(result.rawIp()))
                    .put("dns", label(result.dns()))
                    .put("domainHttps", label(result.domainHttps()))
                    .put("failurePhase", label(result.failurePhase()))
                    .put("timedOut", result.timedOut())
                    .put("durationMs", result.durationMs())
                    .put("domainAttempts", attempts);
        } catch (JSONException impossible) {
            // Every key is static, so this branch should be unreachable.
            return new JSONObject();
        }
    }

    /**
     * Locale.ROOT keeps the lowercasing independent of the device language, so labels stay stable
     * across locales.
     */
    private static String label(Enum<?> value) {
        return value == null
                ? "unknown"
                : value.name().toLowerCase(Locale.ROOT);
    }
}
