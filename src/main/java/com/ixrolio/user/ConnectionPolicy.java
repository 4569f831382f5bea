/*
 * Holds the connection rules for the control plane and VPN rungs as pure static functions with no
 * mutable state. It cleans API endpoint strings into origins and migrates persisted endpoint
 * lists. It decides when to fail over or fail closed, and bounds time budgets and cache lifetimes.
 * It orders candidate rungs by network type, preferred protocol and filter verdict. It also
 * classifies entry hosts against suffix and IPv4 range lists. Rung and RelayEndpoint are immutable
 * values; callers build them, then pass lists of them through the ordering methods and pick one
 * with firstReadyRung.
 */
package com.ixrolio.user;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;

final class ConnectionPolicy {
    /**
     * Used by boundedBundleTtlMs when the server gives no positive TTL; 5 minutes is 300000 ms.
     */
    static final long DEFAULT_BUNDLE_TTL_MS = 5L * 60L * 1000L;
    static final int PER_ENDPOINT_CONNECT_TIMEOUT_MS = 4000;
    static final int PER_ENDPOINT_READ_TIMEOUT_MS = 6000;
    /**
     * Clamp range for boundedBundleTtlMs: 30000 ms up to 1800000 ms.
     */
    static final long MIN_BUNDLE_TTL_MS = 30L * 1000L;
    static final long MAX_BUNDLE_TTL_MS = 30L * 60L * 1000L;
    /**
     * Clamp range for boundedHeadlessRungTimeoutMs, also its value for non-positive requests.
     */
    static final long HEADLESS_RUNG_OUTCOME_MIN_TIMEOUT_MS = 5L * 1000L;
    static final long HEADLESS_RUNG_OUTCOME_MAX_TIMEOUT_MS = 15L * 1000L;
    /**
     * Compared by shouldRebuildCacheForTopology; a cache stamped with any other number, older or
     * newer, is rebuilt.
     */
    static final int TOPOLOGY_VERSION = 4;
    static final String PREF_TOPOLOGY_VERSION = "topologyVersion";
    static final String CURRENT_FINLAND_HOST = "203.0.113.10";
    static final String CURRENT_FRANCE_HOST = "203.0.113.20";
    static final String CURRENT_RELAY_HOST = "203.0.113.30";
    static final String CURRENT_RU_RELAY_HOST = "203.0.113.30";
    static final String CURRENT_DIRECT_HOST = "203.0.113.10";
    /**
     * Shared array; callers get copies through currentMobileRelayPorts so this one is never
     * changed.
     */
    static final int[] CURRENT_MOBILE_RELAY_PORTS = new int[]{8443, 18443, 28443};
    static final String CURRENT_MOBILE_HOP_INTERVAL = "30s";
    /**
     * Hosts that usesPinnedProxyCertificate accepts besides the host of HostOverrides.apiOrigin().
     */
    private static final List<String> KNOWN_PINNED_HOSTS = Collections.unmodifiableList(Arrays.asList(
            CURRENT_FINLAND_HOST
    ));
    /**
     * Hosts that migrateApiEndpoints drops, unless dropping them would leave no endpoint at all.
     */
    private static final List<String> RETIRED_KNOWN_HOSTS = Collections.unmodifiableList(Arrays.asList(
            "203.0.113.40",
            "203.0.113.41",
            "203.0.113.42"
    ));
    /**
     * Inputs to controlPlaneBudgetMs and controlPlaneWatchdogDelayMs; with two endpoints the
     * budget is 10000 * 2 + 2000 = 22000 ms, inside the 8000..45000 clamp.
     */
    static final long CONTROL_PLANE_BUDGET_SLACK_MS = 2_000L;
    static final long CONTROL_PLANE_COMPLETION_GRACE_MS = 1_000L;
    static final long CONTROL_PLANE_BUDGET_MIN_MS = 8_000L;
    static final long CONTROL_PLANE_BUDGET_MAX_MS = 45_000L;
    static final long CONTROL_PLANE_PHASE_BUDGET_MAX_MS = 90_000L;
    /**
     * Matched by isWhitelistedEntryHost as suffixes; the bare domain without the leading dot also
     * matches.
     */
    private static final String[] WHITELISTED_ENTRY_HOST_SUFFIXES = new String[]{
            ".yandexcloud.net",
            ".yandex.net",
            ".yandex.ru"
    };
    /**
     * Parsed again on each isWhitelistedEntryHost call by ipv4InCidr; an entry that fails to parse
     * matches nothing.
     */
    private static final String[] WHITELISTED_ENTRY_CIDRS = new String[]{
            "51.250.0.0/16",
            "62.84.112.0/20",
            "84.201.128.0/18",
            "89.169.128.0/17",
            "130.193.32.0/19",
            "158.160.0.0/16",
            "5.255.192.0/18",
            "77.88.0.0/18",
            "87.250.224.0/19",
            "213.180.192.0/19"
    };

    private ConnectionPolicy() {
    }

    static List<String> parseApiEndpoints(String... rawValues) {
        LinkedHashSet<String> endpoints = new LinkedHashSet<>();
        if (rawValues != null) {
            for (String rawValue : rawValues) {
                if (rawValue == null) {
                    continue;
                }
                // Runs of separators count as one. A leading or trailing separator yields an empty
                // piece, which normalizeApiEndpoint turns into "" and which is skipped.
                for (String value : rawValue.split("[,;\\r\\n]+")) {
                    String normalized = normalizeApiEndpoint(value);
                    if (!normalized.isEmpty()) {
                        endpoints.add(normalized);
                    }
                }
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(endpoints));
    }

    static String normalizeApiEndpoint(String rawEndpoint) {
        String value = rawEndpoint == null ? "" : rawEndpoint.trim();
        if (value.isEmpty()) {
            return "";
        }
        try {
            // URI.create throws IllegalArgumentException on bad syntax; the catch below turns that
            // into "".
            URI uri = URI.create(value);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!"http".equals(scheme) && !"https".equals(scheme)) return "";
            // URI leaves the host null when the authority cannot be parsed as a server name, so
            // such inputs are rejected here.
            if (uri.getHost() == null || uri.getHost().trim().isEmpty()) return "";
            if (uri.getUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) return "";
            String path = uri.getRawPath();
            if (path != null && !path.isEmpty() && !"/".equals(path)) return "";
            return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
        } catch (IllegalArgumentException unused) {
            return "";
        }
    }

    static String endpointLabel(String endpoint) {
        try {
            String normalized = normalizeApiEndpoint(endpoint);
            if (normalized.isEmpty()) {
                return "unknown";
            }
            URI uri = URI.create(normalized);
            String host = uri.getHost();
            String scheme = uri.getScheme();
            if (host == null || host.isEmpty() || scheme == null || scheme.isEmpty()) {
                return "unknown";
            }
            int port = uri.getPort();
            return scheme.toLowerCase(Locale.ROOT) + "://" + host + (port > 0 ? ":" + port : "");
        } catch (IllegalArgumentException ignored) {
            return "unknown";
        }
    }

    /**
     * Returns "" rather than null for invalid endpoints, so the callers below only test isEmpty.
     */
    static String endpointHost(String endpoint) {
        try {
            String normalized = normalizeApiEndpoint(endpoint);
            if (normalized.isEmpty()) return "";
            String host = URI.create(normalized).getHost();
            return host == null ? "" : host;
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    /**
     * Host comparison is case-insensitive. An invalid endpoint has an empty host and returns false
     * before HostOverrides is consulted.
     */
    static boolean usesPinnedProxyCertificate(String endpoint) {
        String host = endpointHost(endpoint);
        if (host.isEmpty()) return false;
        if (host.equalsIgnoreCase(endpointHost(HostOverrides.apiOrigin()))) return true;
        for (String knownHost : KNOWN_PINNED_HOSTS) {
            if (knownHost.equalsIgnoreCase(host)) return true;
        }
        return false;
    }

    /**
     * Only the host is compared, so a retired host is matched on any scheme or port.
     */
    static boolean isRetiredEndpoint(String endpoint) {
        String host = endpointHost(endpoint);
        if (host.isEmpty()) return false;
        for (String retiredHost : RETIRED_KNOWN_HOSTS) {
            if (retiredHost.equalsIgnoreCase(host)) return true;
        }
        return false;
    }

    static List<String> migrateApiEndpoints(List<String> persisted, List<String> compiled) {
        LinkedHashSet<String> endpoints = new LinkedHashSet<>();
        // Set only from compiled entries, so it must be computed before the persisted loop reads
        // it.
        boolean hasCompiledApi443 = false;
        // Compiled endpoints come first; persisted ones can never precede them.
        if (compiled != null) {
            for (String endpoint : compiled) {
                String normalized = normalizeApiEndpoint(endpoint);
                if (!normalized.isEmpty() && !isRetiredEndpoint(normalized)) {
                    endpoints.add(normalized);
                    if (ApiOriginPolicy.isApi443(normalized)) hasCompiledApi443 = true;
                }
            }
        }
        if (persisted != null) {
            for (String endpoint : persisted) {
                String normalized = normalizeApiEndpoint(endpoint);
                if (!normalized.isEmpty()
                        && !isRetiredEndpoint(normalized)
                        && (!ApiOriginPolicy.isApi443(normalized) || hasCompiledApi443)) {
                    endpoints.add(normalized);
                }
            }
        }
        // The result is still empty only if compiled is null or every compiled entry fails
        // normalization.
        if (endpoints.isEmpty() && compiled != null) {
            // Never return an empty list: fall back to the compiled set,
            // retired hosts included.
            for (String endpoint : compiled) {
                String normalized = normalizeApiEndpoint(endpoint);
                if (!normalized.isEmpty()) endpoints.add(normalized);
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(endpoints));
    }

    /**
     * Only 500..599 counts; 4xx answers are treated as real replies and do not move to another
     * origin.
     */
    static boolean shouldFailOverHttpStatus(int status) {
        return status >= 500 && status <= 599;
    }

    static boolean shouldFailOverMalformedHttpResponse(int status) {
        // A malformed body after a 2xx or 5xx response fails over to the next
        // origin or cache; the VPN is never started from a malformed body.
        return (status >= 200 && status <= 299) || shouldFailOverHttpStatus(status);
    }

    /**
     * For example, status 0, meaning no response, gives false, and a 502 with a broken body gives
     * true.
     */
    static boolean shouldFailOverHttpBodyFailure(int status) {
        // Body/parser failures only fail over when they follow a real origin HTTP
        // response. Body-transfer errors before any status line stay strict.
        return hasObservedHttpResponse(status) && shouldFailOverMalformedHttpResponse(status);
    }

    /**
     * Waits the endpoint budget plus 1000 ms of grace: 10000 gives 11000, and 0 or a negative
     * value is raised to 1 and gives 1001. The guard saturates at Long.MAX_VALUE instead of
     * wrapping.
     */
    static long controlPlaneWatchdogDelayMs(long perEndpointBudgetMs) {
        long budget = Math.max(1L, perEndpointBudgetMs);
        return budget > Long.MAX_VALUE - CONTROL_PLANE_COMPLETION_GRACE_MS
                ? Long.MAX_VALUE
                : budget + CONTROL_PLANE_COMPLETION_GRACE_MS;
    }

    /**
     * Trying another network takes priority over trying another endpoint; with neither left the
     * attempt fails closed.
     */
    static ControlPlaneAttemptAction controlPlaneAttemptAction(
            boolean hasNextNetwork,
            boolean hasNextEndpoint
    ) {
        if (hasNextNetwork) return ControlPlaneAttemptAction.NEXT_NETWORK;
        if (hasNextEndpoint) return ControlPlaneAttemptAction.NEXT_ENDPOINT;
        return ControlPlaneAttemptAction.FAIL_CLOSED;
    }

    static boolean isTransportErrorClass(Throwable error) {
        if (error == null) {
            return false;
        }
        // Certificate failures surface as SSLException; they count as transport
        // failures so the next origin is tried.
        return error instanceof SSLException
                || error instanceof SocketTimeoutException
                || error instanceof ConnectException
                || error instanceof UnknownHostException
                || error instanceof NoRouteToHostException
                || error instanceof IOException;
    }

    /**
     * Converts seconds to ms and clamps it. For example, 10 s gives 10000, which is raised to
     * 30000; 600 s gives 600000; and 7200 s gives 7200000, which is cut to 1800000. An overflow in
     * multiplyExact is treated as the maximum, and a value of 0 or less falls back to the 300000
     * default.
     */
    static long boundedBundleTtlMs(long ttlSeconds) {
        if (ttlSeconds <= 0L) {
            return DEFAULT_BUNDLE_TTL_MS;
        }
        long requestedMs;
        try {
            requestedMs = Math.multiplyExact(ttlSeconds, 1000L);
        } catch (ArithmeticException ignored) {
            requestedMs = MAX_BUNDLE_TTL_MS;
        }
        return Math.max(MIN_BUNDLE_TTL_MS, Math.min(MAX_BUNDLE_TTL_MS, requestedMs));
    }

    /**
     * Matches "cellular" case-insensitively after trimming; null gives false.
     */
    static boolean shouldUseMobileRelayPort(String activeNetworkType) {
        return "cellular".equalsIgnoreCase(safe(activeNetworkType));
    }

    /**
     * Returns false when the rung is already mobile-hardened, that is, the transport profile id is
     * exactly "physical-v1" (case-sensitive, not trimmed) and the profile id is not blank.
     */
    static boolean shouldUseMobileRelayPort(String activeNetworkType, String profileId, String transportProfileId) {
        boolean alreadyMobileHardened = "physical-v1".equals(transportProfileId)
                && !safe(profileId).isEmpty();
        return shouldUseMobileRelayPort(activeNetworkType) && !alreadyMobileHardened;
    }

    /**
     * The product is taken in long, so large second counts cannot overflow. For example, 3 s gives
     * 3000, which is raised to 5000; 20 s gives 20000, which is cut to 15000; and 0 or a negative
     * value gives 5000.
     */
    static long boundedHeadlessRungTimeoutMs(int requestedSeconds) {
        long requestedMs = requestedSeconds > 0
                ? requestedSeconds * 1000L
                : HEADLESS_RUNG_OUTCOME_MIN_TIMEOUT_MS;
        return Math.max(
                HEADLESS_RUNG_OUTCOME_MIN_TIMEOUT_MS,
                Math.min(HEADLESS_RUNG_OUTCOME_MAX_TIMEOUT_MS, requestedMs)
        );
    }

    /**
     * Each argument is raised to at least 1, and the result is rounds times the sum of the two
     * retry counts: (3, 0, 2) gives 3 * (1 + 2) = 9.
     */
    static long livePollBudgetMs(int rounds, int whitelistRetryRounds, int cachedRuntimeRetryRounds) {
        long roundCount = Math.max(1, rounds);
        long retriesPerRound = Math.max(1L, whitelistRetryRounds)
                + Math.max(1L, cachedRuntimeRetryRounds);
        return roundCount * retriesPerRound;
    }

    /**
     * The endpoint count is clamped to 1..2. Because perEndpointBudgetMs is fixed at 10000, the
     * result is 12000 for zero or one endpoint and 22000 for two or more; the 8000/45000 clamp
     * does not bind at that value.
     */
    static long controlPlaneBudgetMs(int endpointCount) {
        int boundedEndpoints = Math.max(1, Math.min(2, endpointCount));
        long endpointBudget = perEndpointBudgetMs() * boundedEndpoints;
        return Math.max(
                CONTROL_PLANE_BUDGET_MIN_MS,
                Math.min(
                        CONTROL_PLANE_BUDGET_MAX_MS,
                        endpointBudget + CONTROL_PLANE_BUDGET_SLACK_MS
                )
        );
    }

    /**
     * Phases are clamped to 1..2 and multiply the single budget: 2 endpoints and 2 phases give
     * 22000 * 2 = 44000, under the 90000 cap.
     */
    static long controlPlanePhaseBudgetMs(int endpointCount, int curlPhases) {
        int boundedPhases = Math.max(1, Math.min(2, curlPhases));
        long singleCurlBudget = controlPlaneBudgetMs(endpointCount);
        long phaseBudget;
        try {
            phaseBudget = Math.multiplyExact(singleCurlBudget, boundedPhases);
        } catch (ArithmeticException ignored) {
            phaseBudget = CONTROL_PLANE_PHASE_BUDGET_MAX_MS;
        }
        return Math.min(CONTROL_PLANE_PHASE_BUDGET_MAX_MS, phaseBudget);
    }

    /**
     * Exact, case-sensitive string match; null gives false.
     */
    static boolean isKnownCurrentRelayPair(String host) {
        return CURRENT_FINLAND_HOST.equals(host)
                || CURRENT_FRANCE_HOST.equals(host)
                || CURRENT_RELAY_HOST.equals(host);
    }

    /**
     * Trims and lower-cases the value. Bare digits get "s" appended, and digits with ms, s, m or h
     * are kept, so "45" gives "45s" and "2M" gives "2m". Blank or any other form, such as "1.5s",
     * falls back to "30s".
     */
    static String normalizeHopInterval(String value) {
        String normalized = safe(value).toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return CURRENT_MOBILE_HOP_INTERVAL;
        }
        if (normalized.matches("[0-9]+")) {
            return normalized + "s";
        }
        if (normalized.matches("[0-9]+(?:ms|s|m|h)")) {
            return normalized;
        }
        return CURRENT_MOBILE_HOP_INTERVAL;
    }

    static int[] currentMobileRelayPorts() {
        return CURRENT_MOBILE_RELAY_PORTS.clone();
    }

    /**
     * Turns each port in 1..65535 into a single-port "p:p" range, skipping nulls and out-of-range
     * values and keeping first-seen order without duplicates. For example, [443, null, 443, 70000]
     * gives ["443:443"]. Null or empty input gives an immutable empty list.
     */
    static List<String> singBoxServerPorts(List<Integer> ports) {
        if (ports == null || ports.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> ranges = new ArrayList<>();
        for (Integer value : ports) {
            if (value == null || value < 1 || value > 65535) {
                continue;
            }
            String range = value + ":" + value;
            if (!ranges.contains(range)) {
                ranges.add(range);
            }
        }
        return Collections.unmodifiableList(ranges);
    }

    /**
     * True when the host ends with a whitelisted entry suffix (or is that domain
     * itself), or is a literal IPv4 address inside a whitelisted entry range.
     */
    static boolean isWhitelistedEntryHost(String rawHost) {
        String host = safe(rawHost).toLowerCase(Locale.ROOT);
        if (host.isEmpty()) {
            return false;
        }
        for (String suffix : WHITELISTED_ENTRY_HOST_SUFFIXES) {
            // Because each suffix starts with a dot, only real subdomains match by suffix. A host
            // that merely ends with the same letters does not match, while the domain itself
            // matches through substring(1).
            if (host.endsWith(suffix) || host.equals(suffix.substring(1))) {
                return true;
            }
        }
        // Host names that are not literal IPv4 get -1 here and are rejected without any range
        // checks.
        long addr = ipv4ToLong(host);
        if (addr < 0) {
            return false;
        }
        for (String cidr : WHITELISTED_ENTRY_CIDRS) {
            if (ipv4InCidr(addr, cidr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * In relay-preferred or relay-required mode, any relay whose host is whitelisted makes the
     * whole entry whitelisted. Relay-required never falls back to the direct entry host. Every
     * other mode, including relay-preferred with no whitelisted relay, judges only entryHost. The
     * mode is compared after trimming and lower-casing.
     */
    static boolean isWhitelistedEntry(String relayMode, String entryHost, List<RelayEndpoint> relayEndpoints) {
        String mode = safe(relayMode).toLowerCase(Locale.ROOT);
        if (("relay-preferred".equals(mode) || "relay-required".equals(mode)) && relayEndpoints != null) {
            for (RelayEndpoint relay : relayEndpoints) {
                if (relay != null && isWhitelistedEntryHost(relay.host)) {
                    return true;
                }
            }
        }

        if ("relay-required".equals(mode)) {
            return false;
        }
        return isWhitelistedEntryHost(entryHost);
    }

    /**
     * Reads the flag already stored on each rung; it does not recompute isWhitelistedEntry.
     */
    static boolean hasWhitelistedRung(List<Rung> rungs) {
        if (rungs == null) {
            return false;
        }
        for (Rung rung : rungs) {
            if (rung != null && rung.whitelisted) {
                return true;
            }
        }
        return false;
    }

    /** IPv4 dotted-quad → unsigned long, or -1 if not a literal IPv4 address. */
    private static long ipv4ToLong(String host) {
        // Each part is limited to 1..3 ASCII digits before parseInt, so parseInt cannot throw.
        // Leading zeros are read as decimal: "010" is 10.
        String[] parts = host.split("\\.");
        if (parts.length != 4) {
            return -1;
        }
        long value = 0;
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) {
                return -1;
            }
            for (int i = 0; i < part.length(); i++) {
                char ch = part.charAt(i);
                if (ch < '0' || ch > '9') {
                    return -1;
                }
            }
            int octet = Integer.parseInt(part);
            if (octet > 255) {
                return -1;
            }
            value = (value << 8) | octet;
        }
        return value;
    }

    /**
     * Parses "a.b.c.d/n" and compares the network bits of both addresses. A missing slash, a bad
     * address, a non-numeric prefix or a prefix outside 0..32 all give false.
     */
    private static boolean ipv4InCidr(long addr, String cidr) {
        int slash = cidr.indexOf('/');
        if (slash <= 0) {
            return false;
        }
        long network = ipv4ToLong(cidr.substring(0, slash));
        if (network < 0) {
            return false;
        }
        int prefix;
        try {
            prefix = Integer.parseInt(cidr.substring(slash + 1));
        } catch (NumberFormatException ignored) {
            return false;
        }
        if (prefix < 0 || prefix > 32) {
            return false;
        }
        if (prefix == 0) {
            return true;
        }
        // Prefix 20 gives mask 0xFFFFF000; the AND with 0xffffffffL drops the bits shifted above
        // 32.
        long mask = (0xffffffffL << (32 - prefix)) & 0xffffffffL;
        return (addr & mask) == (network & mask);
    }

    /**
     * Immutable relay description: id and host are trimmed, ports are copied into an unmodifiable
     * list (empty for null), and the hop interval goes through normalizeHopInterval.
     */
    static final class RelayEndpoint {
        final String id;
        final String host;
        final List<Integer> ports;
        final String hopInterval;

        RelayEndpoint(String id, String host, List<Integer> ports, String hopInterval) {
            this.id = safe(id);
            this.host = safe(host);
            this.ports = ports == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(ports));
            this.hopInterval = normalizeHopInterval(hopInterval);
        }
    }

    /**
     * Immutable candidate connection. The public constructors chain down to the private full one,
     * each filling one default; String fields are trimmed with null turned into "". Changes are
     * made by copying through the with* methods.
     */
    static final class Rung {
        final String profileId;
        final String serverId;
        final String protocol;
        final String region;
        final String runtimeJson;
        final String endpointId;
        final String actualEndpointId;
        final String endpointHost;
        final int endpointPort;
        final String transportFamily;
        final String relayMode;
        final List<RelayEndpoint> relayEndpoints;
        final long bundleExpiresAtMs;
        final boolean whitelisted;
        /**
         * Alternate runtime, used when chainApplyOn matches the observed network
         * verdict. Empty when none was offered; runtimeJson is then used on every
         * verdict.
         */
        final String whitelistRuntimeJson;
        /**
         * Comma-separated, lower-case verdict names for which whitelistRuntimeJson
         * replaces runtimeJson; empty means WHITELIST only.
         */
        final String chainApplyOn;
        /** Diagnostic probe target; an untyped placeholder when none was given. */
        final DiagnosticProbePlan.Endpoint diagnosticEndpoint;

        Rung(
                String profileId,
                String serverId,
                String protocol,
                String region,
                String runtimeJson,
                String endpointId,
                String actualEndpointId,
                String endpointHost,
                int endpointPort,
                String transportFamily,
                String relayMode,
                List<RelayEndpoint> relayEndpoints,
                long bundleExpiresAtMs
        ) {
            // Only this shortest form derives whitelisted from the relay mode, entry host and
            // relays; the longer forms take it as given.
            this(
                    profileId,
                    serverId,
                    protocol,
                    region,
                    runtimeJson,
                    endpointId,
                    actualEndpointId,
                    endpointHost,
                    endpointPort,
                    transportFamily,
                    relayMode,
                    relayEndpoints,
                    bundleExpiresAtMs,
                    isWhitelistedEntry(relayMode, endpointHost, relayEndpoints)
            );
        }

        Rung(
                String profileId,
                String serverId,
                String protocol,
                String region,
                String runtimeJson,
                String endpointId,
                String actualEndpointId,
                String endpointHost,
                int endpointPort,
                String transportFamily,
                String relayMode,
                List<RelayEndpoint> relayEndpoints,
                long bundleExpiresAtMs,
                boolean whitelisted
        ) {
            // A null whitelist runtime becomes "", which makes chainable() false.
            this(
                    profileId,
                    serverId,
                    protocol,
                    region,
                    runtimeJson,
                    endpointId,
                    actualEndpointId,
                    endpointHost,
                    endpointPort,
                    transportFamily,
                    relayMode,
                    relayEndpoints,
                    bundleExpiresAtMs,
                    whitelisted,
                    null
            );
        }

        Rung(
                String profileId,
                String serverId,
                String protocol,
                String region,
                String runtimeJson,
                String endpointId,
                String actualEndpointId,
                String endpointHost,
                int endpointPort,
                String transportFamily,
                String relayMode,
                List<RelayEndpoint> relayEndpoints,
                long bundleExpiresAtMs,
                boolean whitelisted,
                String whitelistRuntimeJson
        ) {
            // An empty chainApplyOn means the chain applies to the WHITELIST verdict only; see
            // chainAppliesTo.
            this(
                    profileId,
                    serverId,
                    protocol,
                    region,
                    runtimeJson,
                    endpointId,
                    actualEndpointId,
                    endpointHost,
                    endpointPort,
                    transportFamily,
                    relayMode,
                    relayEndpoints,
                    bundleExpiresAtMs,
                    whitelisted,
                    whitelistRuntimeJson,
                    ""
            );
        }

        Rung(
                String profileId,
                String serverId,
                String protocol,
                String region,
                String runtimeJson,
                String endpointId,
                String actualEndpointId,
                String endpointHost,
                int endpointPort,
                String transportFamily,
                String relayMode,
                List<RelayEndpoint> relayEndpoints,
                long bundleExpiresAtMs,
                boolean whitelisted,
                String whitelistRuntimeJson,
                String chainApplyOn
        ) {
            // A null diagnostic endpoint is replaced by a placeholder in the private constructor.
            this(
                    profileId,
                    serverId,
                    protocol,
                    region,
                    runtimeJson,
                    endpointId,
                    actualEndpointId,
                    endpointHost,
                    endpointPort,
                    transportFamily,
                    relayMode,
                    relayEndpoints,
                    bundleExpiresAtMs,
                    whitelisted,
                    whitelistRuntimeJson,
                    chainApplyOn,
                    null
            );
        }

        private Rung(
                String profileId,
                String serverId,
                String protocol,
                String region,
                String runtimeJson,
                String endpointId,
                String actualEndpointId,
                String endpointHost,
                int endpointPort,
                String transportFamily,
                String relayMode,
                List<RelayEndpoint> relayEndpoints,
                long bundleExpiresAtMs,
                boolean whitelisted,
                String whitelistRuntimeJson,
                String chainApplyOn,
                DiagnosticProbePlan.Endpoint diagnosticEndpoint
        ) {
            // The placeholder uses the untrimmed profileId and the raw expiry, because the fields
            // below are not assigned yet.
            this.diagnosticEndpoint = diagnosticEndpoint == null
                    ? DiagnosticProbePlan.Endpoint.unknown(
                    profileId,
                    bundleExpiresAtMs,
                    "untyped_cache"
            )
                    : diagnosticEndpoint;
            // Lower-cased with the same locale that chainAppliesTo uses for verdict names, so the
            // two compare equal.
            this.chainApplyOn = safe(chainApplyOn).toLowerCase(Locale.US);
            this.whitelistRuntimeJson = safe(whitelistRuntimeJson);
            this.profileId = safe(profileId);
            this.serverId = safe(serverId);
            this.protocol = safe(protocol);
            this.region = safe(region);
            this.runtimeJson = safe(runtimeJson);
            this.endpointId = safe(endpointId);
            // A blank actual endpoint id falls back to the requested endpointId.
            this.actualEndpointId = safe(actualEndpointId).isEmpty() ? safe(endpointId) : safe(actualEndpointId);
            this.endpointHost = safe(endpointHost);
            this.endpointPort = endpointPort;
            this.transportFamily = safe(transportFamily);
            this.relayMode = safe(relayMode);
            this.relayEndpoints = relayEndpoints == null
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(relayEndpoints));
            this.bundleExpiresAtMs = bundleExpiresAtMs;
            this.whitelisted = whitelisted;
        }

        /**
         * Keeps every field, including the chain settings, and swaps only the diagnostic endpoint.
         */
        Rung withDiagnosticEndpoint(DiagnosticProbePlan.Endpoint endpoint) {
            return new Rung(
                    profileId,
                    serverId,
                    protocol,
                    region,
                    runtimeJson,
                    endpointId,
                    actualEndpointId,
                    endpointHost,
                    endpointPort,
                    transportFamily,
                    relayMode,
                    relayEndpoints,
                    bundleExpiresAtMs,
                    whitelisted,
                    whitelistRuntimeJson,
                    chainApplyOn,
                    endpoint
            );
        }

        /**
         * A rung needs both a profile id and a base runtime before firstReadyRung will pick it.
         */
        boolean ready() {
            return !profileId.isEmpty() && !runtimeJson.isEmpty();
        }

        boolean chainable() {
            return !whitelistRuntimeJson.isEmpty();
        }

        /**
         * Runtime for the observed verdict: the whitelist runtime when the chain
         * applies to it, otherwise runtimeJson.
         */
        String runtimeFor(NetworkFilterVerdict verdict) {
            return verdict != null && chainable() && chainAppliesTo(verdict)
                    ? whitelistRuntimeJson
                    : runtimeJson;
        }

        /**
         * Calls verdict.name(), so verdict must not be null; runtimeFor checks this first. For
         * example, with chainApplyOn "open, unknown", OPEN and UNKNOWN match and WHITELIST does
         * not.
         */
        boolean chainAppliesTo(NetworkFilterVerdict verdict) {
            String normalized = verdict.name().toLowerCase(Locale.US);
            if (chainApplyOn.isEmpty()) return verdict == NetworkFilterVerdict.WHITELIST;
            for (String item : chainApplyOn.split(",")) {
                if (normalized.equals(item.trim())) return true;
            }
            return false;
        }

        /**
         * An expiry of 0 or less means the rung never expires. Otherwise it expires when now
         * reaches the expiry.
         */
        boolean expired(long nowMs) {
            return bundleExpiresAtMs > 0 && nowMs >= bundleExpiresAtMs;
        }

        // The new runtime is checked against this rung's selection before it is
        // applied.
        Rung withRuntime(String nextRuntimeJson, String nextActualEndpointId) {
            ChosenPath.requireSameSelection(this, nextRuntimeJson, protocol, nextActualEndpointId);
            // It is rebuilt through the 14-argument constructor, so whitelistRuntimeJson and
            // chainApplyOn come back empty and only the diagnostic endpoint is copied across.
            return new Rung(
                    profileId,
                    serverId,
                    protocol,
                    region,
                    nextRuntimeJson,
                    endpointId,
                    nextActualEndpointId,
                    endpointHost,
                    endpointPort,
                    transportFamily,
                    relayMode,
                    relayEndpoints,
                    bundleExpiresAtMs,
                    whitelisted
            ).withDiagnosticEndpoint(diagnosticEndpoint);
        }

        /**
         * Works like withRuntime but also replaces the protocol, and the selection check is run
         * with the new protocol.
         */
        Rung withProtocol(String nextProtocol, String nextRuntimeJson, String nextActualEndpointId) {
            ChosenPath.requireSameSelection(this, nextRuntimeJson, nextProtocol, nextActualEndpointId);
            return new Rung(
                    profileId,
                    serverId,
                    nextProtocol,
                    region,
                    nextRuntimeJson,
                    endpointId,
                    nextActualEndpointId,
                    endpointHost,
                    endpointPort,
                    transportFamily,
                    relayMode,
                    relayEndpoints,
                    bundleExpiresAtMs,
                    whitelisted
            ).withDiagnosticEndpoint(diagnosticEndpoint);
        }

        /**
         * The first relay in list order is preferred; null when there are none.
         */
        RelayEndpoint preferredRelay() {
            return relayEndpoints.isEmpty() ? null : relayEndpoints.get(0);
        }
    }

    /**
     * Any reply from 200 to 499 invalidates caches; 5xx and no status leave them in place.
     */
    static boolean shouldInvalidateConnectionCachesForHttpStatus(int status) {
        return status >= 200 && status <= 499;
    }

    static boolean shouldCancelControlPlaneWorker(boolean hasWorker, boolean workerFinished) {
        return hasWorker && !workerFinished;
    }

    /**
     * The fresh last-good cache is used only on the first attempt, epoch 0.
     */
    static boolean shouldUseFreshControlPlaneCache(int epoch, boolean hasFreshLastGoodBundle) {
        return epoch == 0 && hasFreshLastGoodBundle;
    }

    static boolean shouldRebuildCacheForTopology(int cachedVersion) {
        return cachedVersion != TOPOLOGY_VERSION;
    }

    /**
     * Clears only while the network is up and before the first epoch, that is, at epoch 0 or
     * below.
     */
    static boolean shouldClearStaleRuntime(boolean networkActive, int epoch) {
        return networkActive && epoch < 1;
    }

    /**
     * For example, created 1000 and expiring 5000 is fresh for now in 1000..4999. A creation time
     * of 0 or less, or an expiry not after creation, is never fresh.
     */
    static boolean isCacheFresh(long createdAtMs, long expiresAtMs, long nowMs) {
        return createdAtMs > 0
                && expiresAtMs > createdAtMs
                && nowMs >= createdAtMs
                && nowMs < expiresAtMs;
    }

    static boolean hasObservedHttpResponse(int status) {
        return status >= 100 && status <= 599;
    }

    enum ControlPlaneAttemptAction { NEXT_NETWORK, NEXT_ENDPOINT, FAIL_CLOSED }

    enum NetworkFilterVerdict {
        OPEN,
        WHITELIST,
        UNKNOWN;

        /**
         * Trims and upper-cases the input; null, blank or any unknown name gives UNKNOWN.
         */
        static NetworkFilterVerdict fromName(String raw) {
            String value = safe(raw).toUpperCase(Locale.ROOT);
            if ("WHITELIST".equals(value)) return WHITELIST;
            if ("OPEN".equals(value)) return OPEN;
            return UNKNOWN;
        }
    }

    /**
     * Uses UNKNOWN, so whitelisted rungs are never moved to the front by this overload.
     */
    static List<Rung> orderRungsForNetwork(List<Rung> rungs, String activeNetworkType) {
        return orderRungsForNetwork(rungs, activeNetworkType, NetworkFilterVerdict.UNKNOWN);
    }

    /**
     * On cellular, vless-reality rungs (matched case-insensitively) go first, then all others in
     * input order. Nulls are dropped. contains uses Rung's equals, which is not overridden here,
     * so a rung that appears twice is kept once. The whitelist regrouping is applied last.
     */
    static List<Rung> orderRungsForNetwork(List<Rung> rungs, String activeNetworkType, NetworkFilterVerdict verdict) {
        if (rungs == null || rungs.isEmpty()) {
            return Collections.emptyList();
        }
        List<Rung> ordered = new ArrayList<>();
        if (shouldUseMobileRelayPort(activeNetworkType)) {
            // On cellular, VLESS/Reality rungs go first.
            for (Rung rung : rungs) {
                if (rung != null && "vless-reality".equalsIgnoreCase(rung.protocol)) {
                    ordered.add(rung);
                }
            }
        }
        for (Rung rung : rungs) {
            if (rung != null && !ordered.contains(rung)) {
                ordered.add(rung);
            }
        }
        return Collections.unmodifiableList(whitelistedFirst(ordered, verdict));
    }

    /**
     * "Whitelisted first, not whitelisted fallback": on a WHITELIST verdict the
     * whitelisted rungs lead and the others are moved to the tail rather than
     * dropped. The sort is stable: the incoming order is preserved within each
     * group. Other verdicts return the list unchanged.
     */
    private static List<Rung> whitelistedFirst(List<Rung> ordered, NetworkFilterVerdict verdict) {
        // Returns the same list it was given; the callers wrap it as unmodifiable.
        if (verdict != NetworkFilterVerdict.WHITELIST) {
            return ordered;
        }
        List<Rung> result = new ArrayList<>(ordered.size());
        for (Rung rung : ordered) {
            if (rung != null && rung.whitelisted) {
                result.add(rung);
            }
        }
        for (Rung rung : ordered) {
            if (rung != null && !rung.whitelisted) {
                result.add(rung);
            }
        }
        return result;
    }

    static List<Rung> orderRungsForPreferenceAndNetwork(List<Rung> rungs, String activeNetworkType, String preferredProtocol) {
        return orderRungsForPreferenceAndNetwork(rungs, activeNetworkType, preferredProtocol, NetworkFilterVerdict.UNKNOWN);
    }

    static List<Rung> orderRungsForPreferenceAndNetwork(
            List<Rung> rungs,
            String activeNetworkType,
            String preferredProtocol,
            NetworkFilterVerdict verdict
    ) {
        // Network order is built with no verdict, so the whitelist regrouping happens only once,
        // at the end of this method.
        List<Rung> networkOrdered = orderRungsForNetwork(rungs, activeNetworkType);
        String preferred = safe(preferredProtocol).toLowerCase(Locale.ROOT);
        if (preferred.isEmpty() || "auto".equals(preferred)) {
            // Auto keeps the network order; on a WHITELIST verdict the
            // whitelisted rungs are moved ahead of it.
            return verdict == NetworkFilterVerdict.WHITELIST
                    ? Collections.unmodifiableList(whitelistedFirst(networkOrdered, verdict))
                    : networkOrdered;
        }
        // Rungs whose protocol equals the preference lead, in network order, and the rest follow.
        // On cellular with preference "x", the x rungs move ahead of the vless-reality rungs.
        List<Rung> ordered = new ArrayList<>();
        for (Rung rung : networkOrdered) {
            if (rung != null && preferred.equalsIgnoreCase(rung.protocol)) {
                ordered.add(rung);
            }
        }
        for (Rung rung : networkOrdered) {
            if (rung != null && !ordered.contains(rung)) {
                ordered.add(rung);
            }
        }
        return Collections.unmodifiableList(whitelistedFirst(ordered, verdict));
    }

    /**
     * Returns the first non-null rung with a profile id and runtime, so call it after one of the
     * ordering methods; it returns null when none qualify.
     */
    static Rung firstReadyRung(List<Rung> rungs) {
        if (rungs == null) {
            return null;
        }
        for (Rung rung : rungs) {
            if (rung != null && rung.ready()) {
                return rung;
            }
        }
        return null;
    }

    /**
     * A network is usable only if it has a transport and is neither a VPN nor roaming.
     */
    static boolean isUsableUnderlyingCapabilitySet(boolean hasTransport, boolean vpn, boolean roaming) {
        return hasTransport && !vpn && !roaming;
    }

    /**
     * Fixed at 10000 ms; controlPlaneBudgetMs builds on this value.
     */
    static long perEndpointBudgetMs() {
        return 10_000L;
    }

    /**
     * Fires only for a timer of the current, non-zero epoch that has not been resolved, while a
     * process is active and the time is up. A timer left over from an older epoch, or from epoch
     * 0, is ignored.
     */
    static boolean shouldFireControlPlaneTimeout(
            int timeoutEpoch,
            int activeEpoch,
            int resolvedEpoch,
            boolean hasActiveProcess,
            boolean timedOut
    ) {
        return timeoutEpoch > 0
                && timeoutEpoch == activeEpoch
                && resolvedEpoch != timeoutEpoch
                && hasActiveProcess
                && timedOut;
    }

    /**
     * Turns null into "" and trims, so the callers can test isEmpty without null checks.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
