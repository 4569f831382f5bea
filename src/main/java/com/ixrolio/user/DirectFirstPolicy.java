package com.ixrolio.user;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Direct-First policy.
 *
 * <p>Builds a transient direct VLESS rewrite of a relay-preferred rung.
 * It is only enabled when the user switch is on and the network is not
 * cellular.
 */
final class DirectFirstPolicy {
    /** Cooldown lookup for a candidate direct rung. */
    interface History {
        boolean inCooldown(ConnectionPolicy.Rung rung);
    }

    private DirectFirstPolicy() {}

    /** Global opt-in + network gate. */
    static boolean enabled(SharedPreferences prefs, String networkType) {
        // A null preferences object counts as disabled. The switch defaults to false, so the
        // feature stays off until it is turned on.
        return prefs != null
                && enabled(prefs.getBoolean("ruProxyFallbackEnabled", false), networkType);
    }

    static boolean enabled(boolean masterSwitchOn, String networkType) {
        // A null or unknown network type counts as non-cellular, so only the exact string
        // "cellular" blocks the gate.
        return masterSwitchOn && !"cellular".equals(networkType);
    }

    /**
     * Rewrites one relay runtime so its single flat vless outbound points
     * straight at the rung's endpoint, or returns null when no safe rewrite
     * can be derived: only configs with exactly one vless outbound and an
     * empty detour are eligible, and a config already aimed at the endpoint
     * is not rewritten.
     */
    static String directRuntime(String runtimeJson, String endpointHost,
                                int endpointPort) {
        if (runtimeJson == null || runtimeJson.trim().isEmpty()) return null;
        if (endpointHost == null || endpointHost.isEmpty()
                || endpointPort < 1 || endpointPort > 65535) return null;
        try {
            JSONObject root = new JSONObject(runtimeJson);
            if (!ChosenPath.allowsDirectRewrite(root)) return null;
            JSONObject singBox = root.optJSONObject("singBox");
            if (singBox == null) return null;
            JSONArray outbounds = singBox.optJSONArray("outbounds");
            if (outbounds == null) return null;
            // Find the unique eligible FLAT vless outbound.  Detour or
            // multi-vless configs are skipped.
            JSONObject target = null;
            for (int i = 0; i < outbounds.length(); i++) {
                JSONObject outbound = outbounds.optJSONObject(i);
                if (outbound == null) continue;
                String type = outbound.optString("type");
                if ("vless".equals(type)) {
                    // A second vless outbound, or any vless outbound with a detour, aborts the
                    // whole rewrite rather than being skipped. Non-vless outbounds are ignored.
                    if (target != null || !outbound.optString("detour").isEmpty()) return null;
                    target = outbound;
                }
            }
            if (target == null) return null;
            // nothing to rewrite when the outbound already targets the endpoint
            if (endpointHost.equals(target.optString("server"))
                    && endpointPort == target.optInt("server_port", 0)) {
                return null;
            }
            // apply: point the outbound directly at the endpoint
            target.put("server", endpointHost);
            target.put("server_port", endpointPort);
            // The caller's string is never changed; this marks and serialises a freshly parsed
            // copy.
            root.put("directFirst", true);
            return root.toString();
        } catch (Exception e) {
            // A JSON parse or put failure yields null, the same as an ineligible config.
            return null;
        }
    }

    /** True only for a rung that declares a rewrite-safe relay shape. */
    static boolean eligible(ConnectionPolicy.Rung rung, ConnectionPolicy.NetworkFilterVerdict verdict) {
        if (rung == null) return false;
        // The mode is trimmed, and a null mode is read as an empty string.
        if (!"relay-preferred".equals(
                rung.relayMode == null ? "" : rung.relayMode.trim())) return false;
        // Chain exclusion is only checked when a verdict is given.
        if (verdict != null && rung.chainable()
                && rung.chainAppliesTo(verdict)) return false;
        if (rung.endpointHost == null || rung.endpointHost.isEmpty()
                || rung.endpointPort < 1 || rung.endpointPort > 65535) return false;
        String proto = rung.protocol != null ? rung.protocol : "";
        return "vless-reality".equals(proto) || "vless".equals(proto);
    }

    /**
     * Expands an ordered list of rungs by inserting a direct clone
     * immediately BEFORE each eligible relay rung.  Direct clones in
     * cooldown are skipped.  A null list yields an empty list; with the
     * gate off the input instance is returned unchanged.
     */
    static List<ConnectionPolicy.Rung> expand(List<ConnectionPolicy.Rung> floor,
            boolean enabled, ConnectionPolicy.NetworkFilterVerdict verdict,
            History history) {
        if (floor == null) return new ArrayList<>();
        // This returns the same list instance, so callers must not mutate it expecting a copy.
        if (!enabled) return floor;
        List<ConnectionPolicy.Rung> out = new ArrayList<>(floor.size() + 2);
        for (ConnectionPolicy.Rung rung : floor) {
            if (eligible(rung, verdict)) {
                String direct = directRuntime(rung.runtimeJson, rung.endpointHost,
                        rung.endpointPort);
                if (direct != null) {
                    ConnectionPolicy.Rung candidate = rung.withRuntime(direct,
                            rung.endpointId);
                    // A null history disables cooldown filtering.
                    if (history == null || !history.inCooldown(candidate)) {
                        out.add(candidate);
                    }
                }
            }
            // The relay rung is always kept, and comes right after its direct clone.
            out.add(rung);
        }
        return out;
    }
}
