/*
 * Builds the bounded set of endpoints that diagnostics may probe from an accepted connection
 * ladder. project reduces one profile's config to an Endpoint: either a testable TCP IP-literal
 * and port, or a placeholder whose reason says why it cannot be probed. The shared Registry
 * records the latest accepted ladder through accept and a chosen carrier through select, ignoring
 * stale or backward updates. snapshot returns a reordered, deduplicated plan of at most
 * MAX_TARGETS only while it is current, and stillCurrent reports whether a plan has since been
 * superseded.
 */
package com.ixrolio.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Accepted connection-ladder carrier snapshot used to plan bounded diagnostic probes. */
final class DiagnosticProbePlan {
    /**
     * Caps the endpoints in a snapshot plan, whereas accept stores up to eight. metadata reports
     * maxTcpCalls as two per target.
     */
    static final int MAX_TARGETS = 4;
    static final Registry REGISTRY = new Registry();

    /**
     * An empty reason means testable; placeholders carry a non-empty reason, an empty host and
     * port 0. Null profile and host become "" so comparisons and dedup keys never meet null.
     */
    static final class Endpoint {
        final String profile;
        final String host;
        final int port;
        final String family;
        final String reason;
        final long expiresAtMs;

        Endpoint(String profile, String host, int port, String family, String reason, long expiresAtMs) {
            this.profile = profile == null ? "" : profile;
            this.host = host == null ? "" : host;
            this.port = port;
            this.family = family;
            this.reason = reason;
            this.expiresAtMs = expiresAtMs;
        }

        boolean testable() { return reason.isEmpty(); }

        static Endpoint unknown(String profile, long expiresAtWallMs, String reason) {
            return new Endpoint(profile, "", 0, "unknown", reason, expiresAtWallMs);
        }
    }

    final int epoch;
    final long authority;
    final int attempt;
    final long observedWallMs;
    final long observedElapsedMs;
    final long selectedWallMs;
    final long selectedElapsedMs;
    final long expiresAtMs;
    final String source;
    final List<Endpoint> targets;
    final Endpoint selectedCarrier;

    /**
     * Rejections are checked in order, and the first match wins. A chain flag beats an explicit
     * path, and an explicit path skips all sing-box parsing. Otherwise the route's final must be
     * "proxy", there may be at most 32 outbounds, and exactly one must be tagged "proxy", with no
     * detour. Only vless or trojan over a non-QUIC transport reaches tcp; hysteria2 and wireguard
     * are recorded as udp but untested.
     */
    static Endpoint project(JSONObject config, ChosenPath path, String profile, long expiresAtWallMs,
                            boolean chained) {
        if (config == null) return Endpoint.unknown(profile, expiresAtWallMs, "untyped_cache");
        if (chained || config.has("chainExitMode")) {
            return Endpoint.unknown(profile, expiresAtWallMs, "chain_not_observed");
        }
        if (path != null) return tcp(profile, path.host, path.port, expiresAtWallMs);

        final JSONObject singBox = config.optJSONObject("singBox");
        final JSONObject route = singBox == null ? null : singBox.optJSONObject("route");
        if (route == null || !"proxy".equals(route.optString("final"))) {
            return Endpoint.unknown(profile, expiresAtWallMs, "carrier_not_observed");
        }
        final JSONArray outbounds = singBox == null ? null : singBox.optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() > 32) {
            return Endpoint.unknown(profile, expiresAtWallMs, "carrier_not_observed");
        }
        JSONObject proxy = null;
        for (int i = 0; i < outbounds.length(); i++) {
            final JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound == null || !"proxy".equals(outbound.optString("tag"))) continue;
            if (proxy != null) return Endpoint.unknown(profile, expiresAtWallMs, "ambiguous_carrier");
            proxy = outbound;
        }
        if (proxy == null) return Endpoint.unknown(profile, expiresAtWallMs, "carrier_not_observed");
        if (!proxy.optString("detour", "").isEmpty()) {
            return Endpoint.unknown(profile, expiresAtWallMs, "chain_not_observed");
        }

        final String type = proxy.optString("type", "");
        if ("hysteria2".equals(type) || "wireguard".equals(type)) {
            return new Endpoint(profile, "", 0, "udp", "transport_not_tested", expiresAtWallMs);
        }
        if (!"vless".equals(type) && !"trojan".equals(type)) {
            return Endpoint.unknown(profile, expiresAtWallMs, "transport_not_tested");
        }
        final JSONObject transport = proxy.optJSONObject("transport");
        if (transport != null && ("quic".equals(transport.optString("type"))
                || "http3".equals(transport.optString("type")))) {
            return Endpoint.unknown(profile, expiresAtWallMs, "transport_not_tested");
        }
        final Object rawPort = proxy.opt("server_port");
        if (!(rawPort instanceof Number)) return Endpoint.unknown(profile, expiresAtWallMs, "carrier_not_observed");
        final Number number = (Number) rawPort;
        // Rejects fractional or out-of-int ports: 443.0 passes, 443.5 fails, and 1e10 fails
        // because intValue wraps and no longer equals the double.
        if (number.doubleValue() != number.intValue()) {
            return Endpoint.unknown(profile, expiresAtWallMs, "carrier_not_observed");
        }
        return tcp(profile, proxy.optString("server", ""), number.intValue(), expiresAtWallMs);
    }

    /**
     * Hostnames are not resolved, so anything other than an IP literal with a port of 1 to 65535
     * becomes address_not_observed.
     */
    private static Endpoint tcp(String profile, String host, int port, long expires) {
        if (port < 1 || port > 65535 || !ipLiteral(host)) {
            return Endpoint.unknown(profile, expires, "address_not_observed");
        }
        return new Endpoint(profile, host, port, "tcp", "", expires);
    }

    /**
     * IPv6 must be hex digits and colons, with at most one "::" and no lone leading or trailing
     * colon. Each group can have up to four digits, and at least one group must exceed 1, so "::",
     * "::1" and "0::1" fail. Compressed forms need 1 to 7 groups, and full forms exactly 8:
     * "2001:db8::1" splits into 2001, db8, "", 1, giving three groups, so it passes. Dotted IPv6
     * suffixes fail the character check. IPv4 needs four decimal parts with no leading zeros, each
     * at most 255, and a first part other than 0 or 127.
     */
    static boolean ipLiteral(String host) {
        if (host == null || host.length() > 45) return false;
        if (host.indexOf(':') >= 0) {
            if (!host.matches("[0-9a-fA-F:]+") || host.equals("::") || host.equals("::1")) return false;
            if ((host.startsWith(":") && !host.startsWith("::"))
                || (host.endsWith(":") && !host.endsWith("::"))) return false;
            final int compression = host.indexOf("::");
            if (compression != host.lastIndexOf("::")) return false;
            int groups = 0;
            boolean meaningful = false;
            for (String group : host.split(":", -1)) {
                if (group.length() > 4) return false;
                if (!group.isEmpty()) {
                    groups++;
                    meaningful |= Integer.parseInt(group, 16) > 1;
                }
            }
            if (!meaningful) return false;
            return compression >= 0 ? groups > 0 && groups < 8
                : groups == 8 && !host.startsWith(":") && !host.endsWith(":");
        }
        final String[] parts = host.split("\\.", -1);
        if (parts.length != 4 || parts[0].equals("127") || parts[0].equals("0")) return false;
        for (String part : parts) {
            if (!part.matches("0|[1-9][0-9]{0,2}") || Integer.parseInt(part) > 255) return false;
        }
        return true;
    }

    private DiagnosticProbePlan(int epoch, long authority, int attempt, long observedWallMs,
                                long observedElapsedMs, long expiresAtMs, String source,
                                List<Endpoint> targets, Endpoint selectedCarrier, long selectedWallMs,
                                long selectedElapsedMs) {
        this.epoch = epoch;
        this.authority = authority;
        this.attempt = attempt;
        this.observedWallMs = observedWallMs;
        this.observedElapsedMs = observedElapsedMs;
        this.expiresAtMs = expiresAtMs;
        this.source = source;
        // Copies the targets, so later changes to the caller's list do not affect the plan.
        this.targets = Collections.unmodifiableList(new ArrayList<>(targets));
        this.selectedCarrier = selectedCarrier;
        this.selectedWallMs = selectedWallMs;
        this.selectedElapsedMs = selectedElapsedMs;
    }

    /**
     * Authority 0 makes current always false, so an empty plan can never be used for probing.
     */
    static DiagnosticProbePlan empty() {
        return new DiagnosticProbePlan(-1, 0, -1, 0, 0, 0, "not_observed",
            Collections.emptyList(), null, 0, 0);
    }

    /**
     * An attempt mismatch is tolerated only when allowRunningOwner is set and the caller's attempt
     * is negative. The validity window is checked on both clocks, so a wall-clock change cannot
     * extend it. For example, if observed wall is 1000, observed elapsed is 50 and expiry is 6000,
     * the plan holds while wall is in [1000, 6000) and elapsed is in [50, 5050).
     */
    boolean current(int currentEpoch, long currentAuthority, int currentAttempt,
                    boolean allowRunningOwner, long wallMs, long elapsedMs) {
        if (epoch != currentEpoch || authority != currentAuthority || authority <= 0
            || (attempt != currentAttempt && (!allowRunningOwner || currentAttempt >= 0))
            || wallMs < observedWallMs || wallMs >= expiresAtMs
            || elapsedMs < observedElapsedMs
            || elapsedMs - observedElapsedMs >= expiresAtMs - observedWallMs) return false;
        return true;
    }

    /**
     * Status is observed only when targets exist; three targets give maxTcpCalls 6. Puts of these
     * strings and numbers are not expected to fail, so a JSONException is rethrown unchecked.
     */
    JSONObject metadata() {
        try {
            return new JSONObject()
                .put("status", targets.isEmpty() ? "not_observed" : "observed")
                .put("scope", "accepted_ladder_not_effective_route")
                .put("source", source)
                .put("selection", "bounded_sample")
                .put("targetLimit", MAX_TARGETS)
                .put("credentialEpoch", epoch)
                .put("authoritySeq", authority)
                .put("attemptId", attempt)
                .put("observedAtMs", observedWallMs)
                .put("observedElapsedMs", observedElapsedMs)
                .put("expiresAtMs", expiresAtMs)
                .put("maxTcpCalls", targets.size() * 2)
                .put("selectedCarrier", new JSONObject()
                    .put("status", selectedCarrier == null ? "not_observed" : "observed")
                    .put("scope", "configured_before_core_not_active_proof")
                    .put("family", selectedCarrier == null ? "unknown" : selectedCarrier.family)
                    .put("reason", selectedCarrier == null ? "not_observed" : selectedCarrier.reason)
                    .put("observedAtMs", selectedWallMs)
                    .put("observedElapsedMs", selectedElapsedMs));
        } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    /**
     * All methods synchronize on the registry. A selection belongs to the currently accepted
     * ladder and is cleared by every accept.
     */
    static final class Registry {
        private DiagnosticProbePlan accepted = DiagnosticProbePlan.empty();
        private Endpoint selected;
        private int selectedAttempt = -1;
        private long selectedWall;
        private long selectedElapsed;

        synchronized void accept(List<ConnectionPolicy.Rung> rungs, int epoch, long authority,
                                 int attempt, String source, long observedWall,
                                 long observedElapsed) {
            // Drops invalid input and any ladder from an older epoch, or from an older authority
            // within the same epoch.
            if (epoch < 0 || authority <= 0 || observedWall <= 0 || observedElapsed < 0
                || epoch < accepted.epoch
                || (epoch == accepted.epoch && authority < accepted.authority)) return;
            // Within the same epoch and authority, observations may not go back in time. A
            // non-negative attempt also may not be older than the accepted or selected one.
            if (epoch == accepted.epoch && authority == accepted.authority
                && (observedWall < accepted.observedWallMs
                    || observedElapsed < accepted.observedElapsedMs
                    || (attempt >= 0 && attempt < Math.max(accepted.attempt, selectedAttempt)))) return;
            long expires = Long.MAX_VALUE;
            final ArrayList<Endpoint> targets = new ArrayList<>();
            // Takes at most the first eight rungs, skipping nulls. The plan then expires with its
            // earliest-expiring endpoint.
            if (rungs != null) for (int i = 0; i < Math.min(8, rungs.size()); i++) {
                final ConnectionPolicy.Rung rung = rungs.get(i);
                if (rung == null) continue;
                targets.add(rung.diagnosticEndpoint);
                expires = Math.min(expires, rung.diagnosticEndpoint.expiresAtMs);
            }
            // A ladder with no targets expires at its own observation time, so current rejects it
            // at once.
            if (targets.isEmpty()) expires = observedWall;
            accepted = new DiagnosticProbePlan(epoch, authority, attempt, observedWall,
                observedElapsed, expires, source, targets, null, 0, 0);
            selected = null;
            selectedAttempt = -1;
            selectedWall = 0;
            selectedElapsed = 0;
        }

        synchronized void select(Endpoint endpoint, int epoch, long authority, int attempt,
                                 long wallMs, long elapsedMs) {
            // A selection must match the accepted epoch and authority and carry a non-negative
            // attempt no older than any seen. Its times may not precede the acceptance or the
            // previous selection, and neither the endpoint nor the plan may have expired.
            if (endpoint == null || accepted.epoch != epoch || accepted.authority != authority
                || attempt < 0 || attempt < Math.max(accepted.attempt, selectedAttempt)
                || wallMs < accepted.observedWallMs
                || elapsedMs < accepted.observedElapsedMs
                || wallMs < selectedWall
                || elapsedMs < selectedElapsed
                || wallMs >= endpoint.expiresAtMs || wallMs >= accepted.expiresAtMs) return;
            boolean allowed = false;
            // The endpoint is accepted only if its profile appears among the accepted targets;
            // host and port are not compared.
            for (Endpoint target : accepted.targets) if (target.profile.equals(endpoint.profile)) allowed = true;
            if (!allowed) return;
            selected = endpoint;
            selectedAttempt = attempt;
            selectedWall = wallMs;
            selectedElapsed = elapsedMs;
        }

        synchronized DiagnosticProbePlan snapshot(int epoch, long authority, int attempt,
                                                  boolean allowRunningOwner, boolean rotate,
                                                  long nowWall, long nowElapsed) {
            // Combines the ladder with any selection: the selection's attempt replaces the
            // ladder's, and the earlier of the two expiries applies.
            final DiagnosticProbePlan candidate = new DiagnosticProbePlan(accepted.epoch,
                accepted.authority, selected == null ? accepted.attempt : selectedAttempt,
                accepted.observedWallMs, accepted.observedElapsedMs,
                selected == null ? accepted.expiresAtMs : Math.min(accepted.expiresAtMs, selected.expiresAtMs),
                accepted.source, accepted.targets, selected, selectedWall, selectedElapsed);
            // Without rotate, or when the candidate is not current for the caller, callers always
            // receive the empty plan.
            if (!rotate || !candidate.current(epoch, authority, attempt, allowRunningOwner,
                    nowWall, nowElapsed)) return DiagnosticProbePlan.empty();
            final ArrayList<Endpoint> rotated = new ArrayList<>();
            final HashSet<String> seen = new HashSet<>();
            add(rotated, seen, selected);
            final String firstProfile = selected != null ? selected.profile
                : accepted.targets.isEmpty() ? "" : accepted.targets.get(0).profile;
            for (Endpoint endpoint : accepted.targets) if (endpoint.profile.equals(firstProfile)) add(rotated, seen, endpoint);
            for (Endpoint endpoint : accepted.targets) add(rotated, seen, endpoint);
            return new DiagnosticProbePlan(epoch, authority, candidate.attempt,
                accepted.observedWallMs, accepted.observedElapsedMs, candidate.expiresAtMs,
                accepted.source, rotated, selected, selectedWall, selectedElapsed);
        }

        /**
         * Compares only the identifying epoch, authority, attempt and timestamps with the
         * registry's present state; targets and expiry are not compared.
         */
        synchronized boolean stillCurrent(DiagnosticProbePlan plan) {
            return plan.epoch == accepted.epoch && plan.authority == accepted.authority
                && plan.observedWallMs == accepted.observedWallMs
                && plan.observedElapsedMs == accepted.observedElapsedMs
                && plan.attempt == (selected == null ? accepted.attempt : selectedAttempt)
                && plan.selectedElapsedMs == selectedElapsed
                && plan.selectedWallMs == selectedWall;
        }

        private static void add(List<Endpoint> output, Set<String> keys, Endpoint endpoint) {
            if (endpoint == null || output.size() >= MAX_TARGETS) return;
            // Testable endpoints are deduplicated by family, host and port across profiles, and
            // placeholders by profile and reason.
            final String key = endpoint.testable() ? endpoint.family + "/" + endpoint.host + "/" + endpoint.port
                : endpoint.profile + "/" + endpoint.reason;
            if (keys.add(key)) output.add(endpoint);
        }
    }
}
