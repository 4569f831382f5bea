/*
 * Validates an optional chosen relay path inside a client runtime and exposes the selected
 * profile, endpoint id, host and port. Bundle candidates enter through fromCandidate and stored
 * rungs through fromTransport. Both return null when the runtime has no chosenPath; otherwise they
 * hand everything to validate, which checks the path and the relay endpoint list, then checks the
 * sing-box outbounds through checkCarrier. Every rule violation throws a JSONException with the
 * message invalid_chosen_path. logicalAttemptCount and requireSameSelection reuse fromTransport on
 * rungs, to collapse repeated attempts and to compare the selections of two runtimes.
 */
package com.ixrolio.user;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChosenPath {
    final String profileId;
    final String endpointId;
    final String host;
    final int port;

    private ChosenPath(String profileId, String endpointId, String host, int port) { this.profileId = profileId; this.endpointId = endpointId; this.host = host; this.port = port; }

    /**
     * Only a runtime that declares chosenPath is validated. Such a candidate may not also carry a
     * whitelist runtime or a chain policy, must have relayPolicy and endpoint objects, and must
     * have a transport of exactly tcp. The endpoint host becomes the entry that relay hosts must
     * differ from.
     */
    static ChosenPath fromCandidate(JSONObject candidate) throws JSONException {
        JSONObject runtime = candidate.optJSONObject("clientRuntime");
        if (runtime == null || !runtime.has("chosenPath")) return null;
        require(!candidate.has("clientRuntimeWhitelist") && !candidate.has("chainPolicy"));
        JSONObject relayPolicy = candidate.optJSONObject("relayPolicy"), endpoint = candidate.optJSONObject("endpoint");
        require(relayPolicy != null && endpoint != null && "tcp".equals(text(candidate, "transport")));
        return validate(runtime, text(candidate, "id"), text(candidate, "protocol"), text(candidate, "transportFamily"), text(endpoint, "host"), text(relayPolicy, "mode"), candidate.optJSONArray("relayEndpoints"), relayPolicy.optJSONArray("relayEndpointIds"));
    }

    /**
     * The relay list arrives as a JSON string capped at 32,768 characters before parsing. The id
     * list passed to validate is rebuilt from the endpoints' own ids, so every endpoint counts as
     * selected. An element that is not an object, or that lacks a string id, fails.
     */
    static ChosenPath fromTransport(JSONObject runtime, String id, String protocol, String family, String entry, String mode, String relayEndpointsJson) throws JSONException {
        if (!runtime.has("chosenPath")) return null;
        require(relayEndpointsJson != null && relayEndpointsJson.length() <= 32_768);
        JSONArray endpoints = new JSONArray(relayEndpointsJson), ids = new JSONArray();
        for (int i = 0; i < endpoints.length(); i++) {
            JSONObject endpoint = endpoints.optJSONObject(i);
            require(endpoint != null);
            ids.put(text(endpoint, "id"));
        }
        return validate(runtime, id, protocol, family, entry, mode, endpoints, ids);
    }

    private static ChosenPath validate(JSONObject runtime, String id, String protocol, String family, String entry, String mode, JSONArray endpoints, JSONArray ids) throws JSONException {
        JSONObject path = runtime.optJSONObject("chosenPath");
        // chosenPath must have exactly six keys, and each of the six read here is required, so no
        // extra key is allowed. version must be the integer 1, and chainExitMode must be absent.
        require(path != null && path.length() == 6 && integer(path.opt("version"), 1, 1) && "vless-reality".equals(protocol) && "tcp".equals(family) && "ready".equals(text(runtime, "status")) && "sing-box".equals(text(runtime, "engine")) && !runtime.has("chainExitMode"));
        String profileId = text(path, "protocolProfileId"), endpointId = text(path, "endpointId"), host = text(path, "host"), pathFamily = text(path, "transportFamily");
        // The path's profile id must equal the candidate id, and its host must pass ipv4 and
        // differ from the entry host, so the chosen hop is never the entry itself.
        require(identifier(profileId) && profileId.equals(id) && identifier(endpointId) && ipv4(host) && ipv4(entry) && !host.equals(entry) && "tcp".equals(pathFamily) && integer(path.opt("port"), 1, 65_535));
        int port = ((Number) path.get("port")).intValue();
        // Relay mode must be relay-preferred or relay-required, and both the endpoint list and the
        // id list hold 1 to 8 entries.
        require(("relay-preferred".equals(mode) || "relay-required".equals(mode)) && endpoints != null && endpoints.length() >= 1 && endpoints.length() <= 8 && ids != null && ids.length() >= 1 && ids.length() <= 8);
        Set<String> endpointIds = new HashSet<>(), hops = new HashSet<>();
        boolean sawChosenHop = false;
        for (int i = 0; i < endpoints.length(); i++) {
            JSONObject endpoint = endpoints.optJSONObject(i);
            require(endpoint != null);
            String endpointListId = text(endpoint, "id"), endpointHost = text(endpoint, "host");
            JSONArray ports = endpoint.optJSONArray("ports");
            // Endpoint ids must be unique across the list, hosts must pass ipv4 and differ from
            // the entry, and each endpoint carries 1 to 32 ports.
            require(identifier(endpointListId) && endpointIds.add(endpointListId) && ipv4(endpointHost) && !endpointHost.equals(entry) && ports != null && ports.length() >= 1 && ports.length() <= 32);
            for (int p = 0; p < ports.length(); p++) {
                Object raw = ports.get(p);
                require(integer(raw, 1, 65_535));
                int hopPort = ((Number) raw).intValue();
                // host:port pairs must be unique across all endpoints, so two endpoints that share
                // host h and port 443 fail here. The chosen hop is seen only when the id, host and
                // port all match one entry.
                require(hops.add(endpointHost + ":" + hopPort));
                if (endpointListId.equals(endpointId) && endpointHost.equals(host) && hopPort == port) sawChosenHop = true;
            }
        }
        Set<String> listed = new HashSet<>();
        for (int i = 0; i < ids.length(); i++) {
            Object raw = ids.get(i);
            // Each selected id must be a string naming a listed endpoint, with no repeats. The
            // chosen endpoint must also appear both as a hop and among the selected ids.
            require(raw instanceof String && endpointIds.contains(raw) && listed.add((String)raw));
        }
        require(sawChosenHop && listed.contains(endpointId));
        ChosenPath selected = new ChosenPath(profileId, endpointId, host, port);
        selected.checkCarrier(runtime.optJSONObject("singBox"));
        return selected;
    }

    /**
     * route.final must be proxy, and there must be exactly three outbounds with distinct tags. The
     * proxy outbound must be vless to this path's host and port, with TLS and REALITY enabled, no
     * detour or transport, and a network that is absent or tcp. The direct and block outbounds
     * need a type equal to their tag and no detour.
     */
    void checkCarrier(JSONObject singBox) throws JSONException {
        require(singBox != null && singBox.optJSONObject("route") != null && "proxy".equals(text(singBox.getJSONObject("route"), "final")));
        JSONArray outbounds = singBox.optJSONArray("outbounds"); require(outbounds != null && outbounds.length() == 3);
        Set<String> tags = new HashSet<>();
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject item = outbounds.optJSONObject(i); require(item != null);
            String tag = text(item, "tag"); require(tags.add(tag));
            if ("proxy".equals(tag)) {
                JSONObject tls = item.optJSONObject("tls"), reality = tls == null ? null : tls.optJSONObject("reality");
                require("vless".equals(text(item, "type")) && host.equals(text(item, "server")) && integer(item.opt("server_port"), port, port) && !item.has("detour") && !item.has("transport") && (!item.has("network") || "tcp".equals(text(item, "network"))) && tls != null && Boolean.TRUE.equals(tls.opt("enabled")) && reality != null && Boolean.TRUE.equals(reality.opt("enabled")));
            } else require(("direct".equals(tag) || "block".equals(tag)) && tag.equals(text(item, "type")) && !item.has("detour"));
        }
        require(tags.contains("proxy") && tags.contains("direct") && tags.contains("block"));
    }

    /**
     * True only when the runtime has neither a chosen path nor the directFirst flag; runtime must
     * not be null, because has is called on it first.
     */
    static boolean allowsDirectRewrite(JSONObject runtime) { return !runtime.has("chosenPath") && !hasDirectFirst(runtime); }

    /**
     * Each fragment starts with &, so it is appended after existing query parameters; when
     * disabled it is an empty string.
     */
    static String capabilityQuery(boolean enabled) { return enabled ? "&chosenPath=v1" : ""; }
    static String directFirstQuery(boolean enabled) { return enabled ? "&directFirst=v1" : ""; }
    static boolean hasDirectFirst(JSONObject runtime) { return runtime != null && runtime.optBoolean("directFirst", false); }
    /**
     * Null, empty or unparsable JSON counts as having no directFirst flag rather than as an error.
     */
    static boolean hasDirectFirst(String runtimeJson) {
        if (runtimeJson == null || runtimeJson.isEmpty()) return false;
        try { return hasDirectFirst(new JSONObject(runtimeJson)); } catch (Exception ignored) { return false; }
    }

    /**
     * Rungs whose chosen path validates and whose actual endpoint equals the chosen endpoint are
     * collapsed per server id and profile id: only the first counts. Null rungs, empty server ids,
     * runtimes without chosenPath and rungs that fail validation each count once. Example: three
     * validated rungs for server s1 and profile p, plus one malformed rung, give 2.
     */
    static int logicalAttemptCount(List<ConnectionPolicy.Rung> rungs) {
        if (rungs == null) return 0;
        int count = 0;
        Map<String, Set<String>> paths = new HashMap<>();
        for (ConnectionPolicy.Rung rung : rungs) {
            boolean duplicate = false;
            try {
                if (rung != null && !rung.serverId.isEmpty()) {
                    JSONObject runtime = new JSONObject(rung.runtimeJson);
                    if (runtime.has("chosenPath")) {
                        JSONArray endpoints = new JSONArray();
                        for (ConnectionPolicy.RelayEndpoint endpoint : rung.relayEndpoints) endpoints.put(new JSONObject().put("id", endpoint.id).put("host", endpoint.host).put("ports", new JSONArray(endpoint.ports)));
                        ChosenPath path = fromTransport(runtime, rung.profileId, rung.protocol, rung.transportFamily, rung.endpointHost, rung.relayMode, endpoints.toString());
                        if (path != null && path.endpointId.equals(rung.actualEndpointId)) {
                            Set<String> profiles = paths.get(rung.serverId);
                            if (profiles == null) { profiles = new HashSet<>(); paths.put(rung.serverId, profiles); }
                            duplicate = !profiles.add(rung.profileId);
                        }
                    }
                }
            } catch (JSONException ignored) {
                // Malformed rungs are counted as separate attempts.
            }
            if (!duplicate) count++;
        }
        return count;
    }

    /**
     * Returns silently when the rung's runtime is unparsable or has no chosenPath. Otherwise the
     * other runtime must also declare chosenPath. Both are validated against the rung's relay
     * endpoints, the second with otherProtocol. They must agree on endpoint id, host and port, and
     * that endpoint must equal selectedEndpointId. Any failure surfaces as an
     * IllegalArgumentException.
     */
    static void requireSameSelection(ConnectionPolicy.Rung rung, String otherJson, String otherProtocol, String selectedEndpointId) {
        JSONObject selected;
        try { selected = new JSONObject(rung.runtimeJson); } catch (JSONException ignored) { return; }
        if (!selected.has("chosenPath")) return;
        try {
            JSONObject other = new JSONObject(otherJson);
            require(other.has("chosenPath"));
            JSONArray endpoints = new JSONArray();
            for (ConnectionPolicy.RelayEndpoint endpoint : rung.relayEndpoints) endpoints.put(new JSONObject().put("id", endpoint.id).put("host", endpoint.host).put("ports", new JSONArray(endpoint.ports)));
            ChosenPath first = fromTransport(selected, rung.profileId, rung.protocol, rung.transportFamily, rung.endpointHost, rung.relayMode, endpoints.toString());
            ChosenPath second = fromTransport(other, rung.profileId, otherProtocol, rung.transportFamily, rung.endpointHost, rung.relayMode, endpoints.toString());
            require(first.endpointId.equals(second.endpointId) && first.host.equals(second.host) && first.port == second.port && first.endpointId.equals(selectedEndpointId));
        } catch (JSONException exception) {
            throw new IllegalArgumentException("invalid_chosen_path");
        }
    }

    /**
     * The value must already be a JSON string; a number or a missing key throws rather than being
     * converted.
     */
    private static String text(JSONObject object, String key) throws JSONException { Object value = object.opt(key); require(value instanceof String); return (String)value; }
    /**
     * Only Integer or Long values in range pass, so 443.0 or the string "443" is rejected.
     */
    private static boolean integer(Object value, int min, int max) { return (value instanceof Integer || value instanceof Long) && ((Number)value).longValue() >= min && ((Number)value).longValue() <= max; }
    private static boolean identifier(String value) { return value != null && value.matches("[A-Za-z0-9:._-]{1,160}"); }
    private static boolean ipv4(String value) {
        if (value == null || !value.matches("(?:0|[1-9][0-9]{0,2})(?:\\.(?:0|[1-9][0-9]{0,2})){3}")) return false;
        String[] parts = value.split("\\."); int first=Integer.parseInt(parts[0]), second=Integer.parseInt(parts[1]), third=Integer.parseInt(parts[2]); for (String part : parts) if (Integer.parseInt(part)>255) return false;
        // Rejects first octets 0, 10 and 127, anything from 224 up, and the listed prefixes, such
        // as 169.254, 172.16 to 172.31, 192.168 and 100.64 to 100.127.
        return first != 0 && first != 10 && first != 127 && first < 224 && !(first == 169 && second == 254) && !(first==172 && second >= 16 && second <= 31) && !(first==192 && second==168) && !(first==100 && second >= 64 && second <= 127) && !(first==192 && second==0 && (third==0||third==2)) && !(first==192 && second==88 && third==99) && !(first==198 && (second==18||second==19)) && !(first==198 && second==51 && third==100) && !(first==203 && second==0 && third==113);
    }
    private static void require(boolean condition) throws JSONException { if (!condition) throw new JSONException("invalid_chosen_path"); }
}
