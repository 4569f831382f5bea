/*
 * Builds a compact JSON string of VPN route-health evidence. It holds only booleans and lowercase
 * enum names. A null probe signal becomes "not_tested", while a null phase or failure phase omits
 * that key.
 */
package com.ixrolio.user;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class RouteHealthReportEvidence {
    private RouteHealthReportEvidence() {}

    /** Encodes only bounded enum/boolean evidence as JSON; empty on failure. */
    static String encode(
        VpnRouteHealth.Phase phase,
        boolean wasActive,
        LocalSocksEgressProbe.FailurePhase coreFailurePhase,
        boolean coreIpEgress,
        LocalSocksEgressProbe.Signal coreDns,
        LocalSocksEgressProbe.Signal coreHttps,
        AndroidVpnDataplaneProbe.Signal vpnDns,
        AndroidVpnDataplaneProbe.Signal vpnHttps,
        boolean tunEstablished) {
        try {
            JSONObject object = new JSONObject()
                .put("wasActive", wasActive)
                .put("coreIpEgress", coreIpEgress)
                .put("tunEstablished", tunEstablished)
                .put("coreDns", signal(coreDns))
                .put("coreHttps", signal(coreHttps))
                .put("vpnDns", signal(vpnDns))
                .put("vpnHttps", signal(vpnHttps));
            if (phase != null) {
                // Locale.ROOT keeps the lowercase form the same on every device locale.
                object.put("phase", phase.name().toLowerCase(Locale.ROOT));
            }
            if (coreFailurePhase != null) {
                object.put("coreFailurePhase", coreFailurePhase.name().toLowerCase(Locale.ROOT));
            }
            return object.toString();
        } catch (JSONException ignored) {
            // Failure gives an empty string rather than partial JSON.
            return "";
        }
    }

    /**
     * Enum<?> lets the probe signal types share one conversion.
     */
    private static String signal(Enum<?> value) {
        return value == null ? "not_tested" : value.name().toLowerCase(Locale.ROOT);
    }
}
