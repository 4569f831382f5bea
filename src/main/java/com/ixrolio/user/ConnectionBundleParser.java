/*
 * Turns a connection bundle into connection rungs and derives the bundle's expiry. parseReadyRungs
 * walks the candidates array through candidateRung. That method rejects a candidate when the
 * server expiry is unusable, the runtime is not ready, or a declared chosen path fails ChosenPath
 * validation, and it fills the endpoint, relay and bypass fields with defaults where data is
 * missing. Relay endpoints are filtered by the policy's selected ids. The proxy outbound of the
 * runtime's sing-box config is mapped back to one of them to record the endpoint actually used.
 * The ready rungs are then ordered by ConnectionPolicy for the current network.
 */
package com.ixrolio.user;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConnectionBundleParser {
    private ConnectionBundleParser() {}

    static long bundleExpiryMs(JSONObject root, long receivedAtMs) {
        // With no bundle, expiry is the default TTL (five minutes) after receipt.
        if (root == null) return receivedAtMs + ConnectionPolicy.DEFAULT_BUNDLE_TTL_MS;
        return bundleExpiryFrom(
                root.optString("expiresAt", ""),
                root.optString("generatedAt", ""),
                root.optLong("ttlSeconds", 0L),
                receivedAtMs);
    }

    /**
     * An explicit expiresAt wins whenever it parses. Otherwise the bounded TTL is added to
     * generatedAt, or to receivedAtMs when generatedAt is missing or unparsable. Because
     * parseIsoMs returns 0 on failure, a time exactly at the epoch also counts as missing.
     */
    static long bundleExpiryFrom(String expiresAt, String generatedAt, long ttlSeconds, long receivedAtMs) {
        long parsed = parseIsoMs(expiresAt);
        if (parsed > 0L) return parsed;
        long generated = parseIsoMs(generatedAt);
        long base = generated > 0L ? generated : receivedAtMs;
        return base + ConnectionPolicy.boundedBundleTtlMs(ttlSeconds);
    }

    /**
     * The server expiry is read once for the whole bundle and stamped on every rung. A rung is
     * kept only when candidateRung builds it and both rung.ready() and the serialized runtime's
     * status report ready. The region argument serves only as a fallback region key.
     */
    static List<ConnectionPolicy.Rung> parseReadyRungs(JSONObject root, String region, String network) {
        if (root == null) return Collections.emptyList();
        long serverExpiryAt = AuthenticatedBundleCachePolicy.parseCanonicalServerExpiryMs(root.optString("expiresAt", ""));
        JSONArray candidates = root.optJSONArray("candidates");
        if (candidates == null) return Collections.emptyList();
        List<ConnectionPolicy.Rung> rungs = new ArrayList<>();
        for (int i = 0; i < candidates.length(); i += 1) {
            ConnectionPolicy.Rung rung = candidateRung(candidates.optJSONObject(i), region, serverExpiryAt);
            if (rung == null || !rung.ready() || !runtimeReady(rung.runtimeJson)) continue;
            rungs.add(rung);
        }
        return ConnectionPolicy.orderRungsForNetwork(rungs, network);
    }

    static ConnectionPolicy.Rung candidateRung(JSONObject candidate, String regionPool, long serverExpiryAt) {
        if (candidate == null) return null;
        // This check covers the whole bundle: if the server expiry is unusable at the current
        // clock, every candidate in the bundle is dropped.
        if (!AuthenticatedBundleCachePolicy.isVerifiedServerExpiryUsable(true, serverExpiryAt, System.currentTimeMillis())) return null;
        JSONObject runtime = candidate.optJSONObject("clientRuntime");
        if (runtime == null || !isReadyStatus(runtime.optString("status"))) return null;
        ChosenPath chosenPath;
        // A candidate whose runtime declares chosenPath but fails validation is dropped; one
        // without chosenPath continues with chosenPath null.
        try { chosenPath = ChosenPath.fromCandidate(candidate); } catch (JSONException ignored) { return null; }
        String id = candidate.optString("id", "").trim();
        String protocol = candidate.optString("protocol", "").trim();
        JSONObject server = candidate.optJSONObject("server");
        JSONObject endpoint = candidate.optJSONObject("endpoint");
        String region = server == null ? safe(regionPool, "IXROLIO") : candidateRegionKey(server, safe(regionPool, "IXROLIO"));
        String serverId = candidate.optString("serverId", server == null ? "" : server.optString("id", ""));
        String endpointHost = endpoint == null ? "" : endpoint.optString("host", "").trim();
        int endpointPort = endpoint == null ? 0 : endpoint.optInt("port", 0);
        String configuredEndpointId = candidate.optString("endpointId", "").trim();
        // Falls back from the explicit endpointId to profile:<id> and then to unknown; for
        // example, id a1 with no endpointId gives profile:a1.
        String endpointId = !configuredEndpointId.isEmpty() ? configuredEndpointId : id.isEmpty() ? "unknown" : "profile:" + id;
        // Transport family falls back to the transport field, then to unknown. The relay mode
        // below defaults to direct when there is no policy or no mode.
        String transportFamily = candidate.optString("transportFamily", candidate.optString("transport", "unknown"));
        JSONObject relayPolicy = candidate.optJSONObject("relayPolicy");
        String relayMode = relayPolicy == null ? "direct" : relayPolicy.optString("mode", "direct");
        List<ConnectionPolicy.RelayEndpoint> relayEndpoints = parseRelayEndpoints(
                candidate.optJSONArray("relayEndpoints"),
                relayPolicy == null ? null : relayPolicy.optJSONArray("relayEndpointIds")
        );
        String runtimeJson = runtime.toString();
        String actualEndpointId = actualEndpointIdForRuntime(runtimeJson, endpointId, relayEndpoints);
        String chainedRuntimeJson = chainedRuntimeJson(candidate);
        // With a chosen path, only the chosen relay host decides the bypass. Otherwise any one of
        // a whitelistedIp flag, a ready chained runtime or a whitelisted entry under the relay
        // mode is enough.
        boolean server403Bypass = chosenPath != null
                ? ConnectionPolicy.isWhitelistedEntryHost(chosenPath.host)
                : candidateWhitelistedIp(candidate) || chainedRuntimeJson != null || ConnectionPolicy.isWhitelistedEntry(relayMode, endpointHost, relayEndpoints);
        return new ConnectionPolicy.Rung(id, serverId, protocol, region, runtimeJson, endpointId, actualEndpointId, endpointHost, endpointPort, transportFamily, relayMode, relayEndpoints, serverExpiryAt, server403Bypass, chainedRuntimeJson, chainApplyOn(candidate))
                .withDiagnosticEndpoint(DiagnosticProbePlan.project(runtime, chosenPath, id, serverExpiryAt, chainedRuntimeJson != null));
    }

    static String candidateRegionKey(JSONObject server, String fallback) {
        if (server == null) return fallback == null ? "" : fallback;
        // A non-empty normalized country code is preferred and lowercased; otherwise the server's
        // regionPool is used, then the fallback.
        String country = GlobeLocationPolicy.normalizeCountry(GlobeLocationPolicy.text(server, "countryCode"));
        if (!country.isEmpty()) return country.toLowerCase(Locale.US);
        return server.optString("regionPool", fallback == null ? "" : fallback);
    }

    /** Localized server name of the candidate with the given id, or empty when none is found. */
    static String candidateRegionName(JSONArray candidates, String candidateId, String language) {
        if (candidates == null || candidateId == null || candidateId.isEmpty()) return "";
        for (int i = 0; i < candidates.length(); i += 1) {
            JSONObject candidate = candidates.optJSONObject(i);
            if (candidate == null) continue;
            if (!candidateId.equals(candidate.optString("id", ""))) continue;
            JSONObject server = candidate.optJSONObject("server");
            JSONObject names = server == null ? null : server.optJSONObject("name");
            if (names == null) return "";
            // Language en prefers English names, and any other value prefers Russian. The other
            // language is tried when the preferred name is empty. Only the first candidate with a
            // matching id is consulted.
            String primary = "en".equals(language) ? "en" : "ru";
            String localized = GlobeLocationPolicy.text(names, primary);
            if (!localized.isEmpty()) return localized;
            String secondary = "en".equals(language) ? "ru" : "en";
            return GlobeLocationPolicy.text(names, secondary);
        }
        return "";
    }

    private static String chainApplyOn(JSONObject candidate) {
        // Joins the trimmed, non-empty applyOn ids with commas, so [" a ", "", "b"] gives a,b; a
        // missing or empty list gives an empty string.
        JSONArray ids = candidate.optJSONObject("chainPolicy") == null ? null : candidate.optJSONObject("chainPolicy").optJSONArray("applyOn");
        if (ids == null || ids.length() == 0) return "";
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < ids.length(); i += 1) {
            String id = ids.optString(i, "").trim();
            if (id.isEmpty()) continue;
            if (value.length() > 0) value.append(',');
            value.append(id);
        }
        return value.toString();
    }

    private static String chainedRuntimeJson(JSONObject candidate) {
        // A ready whitelist runtime is returned only when no minAppVersion is set, or when
        // compareVersions does not rank the built-in 0.9.7 below that minimum. In every other case
        // the result is null, meaning no chained runtime.
        JSONObject chained = candidate.optJSONObject("clientRuntimeWhitelist");
        if (chained == null || !isReadyStatus(chained.optString("status"))) return null;
        JSONObject chain = candidate.optJSONObject("chainPolicy");
        String minimum = chain == null ? "" : chain.optString("minAppVersion", "").trim();
        if (!minimum.isEmpty() && AdblockUpdateManager.compareVersions("0.9.7", minimum) < 0) return null;
        return chained.toString();
    }

    static boolean candidateWhitelistedIp(JSONObject candidate) {
        if (candidate == null) return false;
        JSONObject server = candidate.optJSONObject("server");
        if (server == null) return false;
        return server.optBoolean("whitelistedIp", false);
    }

    /**
     * Ports are kept only within 1 to 65535 and are deduplicated in order, so [443, 443, 0, 70000]
     * becomes [443]. Endpoints without an id are dropped, and a later endpoint with the same id
     * replaces the earlier one. The result holds only endpoints named in selectedIds, in that
     * order: unknown ids are skipped and repeated ids repeat the endpoint. With no selected ids
     * the result is empty even when endpoints exist.
     */
    static List<ConnectionPolicy.RelayEndpoint> parseRelayEndpoints(JSONArray endpoints, JSONArray selectedIds) {
        Map<String, ConnectionPolicy.RelayEndpoint> endpointMap = new LinkedHashMap<>();
        List<ConnectionPolicy.RelayEndpoint> out = new ArrayList<>();
        if (endpoints == null) return out;
        for (int i = 0; i < endpoints.length(); i += 1) {
            JSONObject item = endpoints.optJSONObject(i);
            if (item == null) continue;
            List<Integer> ports = new ArrayList<>();
            JSONArray portValues = item.optJSONArray("ports");
            if (portValues != null) for (int j = 0; j < portValues.length(); j += 1) {
                int port = portValues.optInt(j, 0);
                if (port > 0 && port <= 65_535 && !ports.contains(port)) ports.add(port);
            }
            ConnectionPolicy.RelayEndpoint endpoint = new ConnectionPolicy.RelayEndpoint(item.optString("id", ""), item.optString("host", ""), ports, item.optString("hopInterval", ""));
            if (!endpoint.id.isEmpty()) endpointMap.put(endpoint.id, endpoint);
        }
        if (selectedIds == null || selectedIds.length() == 0) return out;
        for (int i = 0; i < selectedIds.length(); i += 1) {
            ConnectionPolicy.RelayEndpoint endpoint = endpointMap.get(selectedIds.optString(i, ""));
            if (endpoint != null) out.add(endpoint);
        }
        return out;
    }

    /**
     * The relay hop the generated sing-box proxy outbound actually points at.
     * Falls back to the given endpoint id when no relay hop matches.
     */
    static String actualEndpointIdForRuntime(String runtimeJson, String fallbackEndpointId, List<ConnectionPolicy.RelayEndpoint> relayEndpoints) {
        try {
            JSONObject singBox = new JSONObject(runtimeJson).optJSONObject("singBox");
            JSONArray outbounds = singBox == null ? null : singBox.optJSONArray("outbounds");
            if (outbounds != null) for (int i = 0; i < outbounds.length(); i += 1) {
                JSONObject outbound = outbounds.optJSONObject(i);
                if (outbound == null) continue;
                if (!"proxy".equals(outbound.optString("tag"))) continue;
                // Passing a null fallback makes an unmatched proxy outbound return an empty
                // string, so the loop moves on to the next proxy outbound instead of stopping.
                String hopId = attributeRelayEndpointId(
                        outbound.optString("server", ""),
                        outbound.optInt("server_port", 0),
                        null,
                        relayEndpoints
                );
                if (!hopId.isEmpty()) return hopId;
            }
        } catch (Exception ignored) {
        }
        // An unparsable runtime, or one with no matching proxy outbound, ends here with the
        // fallback id instead of failing the rung.
        return fallbackEndpointId == null ? "" : fallbackEndpointId;
    }

    /**
     * Maps the generated sing-box proxy outbound {@code server} address back to the
     * candidate's relay endpoint id. Falls back to the given endpoint id when no relay matches.
     */
    static String attributeRelayEndpointId(String outboundServer, int outboundPort, String endpointIdFallback, List<ConnectionPolicy.RelayEndpoint> relayEndpoints) {
        if (relayEndpoints == null || outboundServer == null || outboundServer.isEmpty()) {
            return endpointIdFallback == null ? "" : endpointIdFallback;
        }
        // Relays are tried in list order and the first match wins. Hosts compare
        // case-insensitively, and a relay with no ports matches any port. Example: relay r1 on
        // host h with ports [443] does not match h:8443, so the fallback is returned.
        for (ConnectionPolicy.RelayEndpoint endpoint : relayEndpoints) {
            if (endpoint == null || endpoint.id.isEmpty()) continue;
            if (!endpoint.host.equalsIgnoreCase(outboundServer)) continue;
            if (!endpoint.ports.isEmpty() && !endpoint.ports.contains(outboundPort)) continue;
            return endpoint.id;
        }
        return endpointIdFallback == null ? "" : endpointIdFallback;
    }

    static boolean runtimeReady(String runtimeJson) {
        if (runtimeJson == null || runtimeJson.trim().isEmpty()) return false;
        try {
            // Blank or unparsable JSON counts as not ready, as does any status other than ready in
            // any letter case.
            return isReadyStatus(new JSONObject(runtimeJson).optString("status"));
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean isReadyStatus(String status) {
        // A null status compares unequal and so counts as not ready.
        return "ready".equalsIgnoreCase(status);
    }

    static long parseIsoMs(String iso) {
        if (iso == null || iso.trim().isEmpty()) return 0L;
        String value = iso.trim();
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Only the first 19 characters are parsed, in UTC, so fractional seconds and any zone
            // suffix are ignored; an offset such as +03:00 is therefore not applied. Any parse
            // failure yields 0, which callers treat as absent.
            return format.parse(value.substring(0, Math.min(19, value.length()))).getTime();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private static String safe(String value, String fallback) {
        if (value == null) return fallback;
        String trimmed = value.trim();
        // Null or blank values take the fallback; other values are returned trimmed.
        return trimmed.isEmpty() ? fallback : trimmed;
    }
}
