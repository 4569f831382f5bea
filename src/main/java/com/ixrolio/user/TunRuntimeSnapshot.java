/*
 * Holds an immutable copy of one attempt's counters and flags, with derived totals and a one-line
 * text summary. The constructor clamps negative counts and ids to zero and normalizes the
 * underlying type and both tokens. As a result every instance holds only non-negative numbers and
 * bounded strings, whatever the caller passes. empty() gives the all-zero state with "none"
 * markers, and safeUnderlyingType is shared with TunRuntimeObservation so both normalize the
 * network type the same way.
 */
package com.ixrolio.user;

import java.util.Locale;

final class TunRuntimeSnapshot {
    /**
     * Marks an absent value; it is also accepted as a valid underlying type.
     */
    static final String NONE = "none";

    private final long attemptId;
    private final boolean established;
    private final int ipv4AddressCount;
    private final int ipv6AddressCount;
    private final int ipv4IncludedRouteCount;
    private final int ipv6IncludedRouteCount;
    private final int ipv4ExcludedRouteCount;
    private final int ipv6ExcludedRouteCount;
    private final boolean ipv4RouteCoverage;
    private final boolean ipv6RouteCoverage;
    private final boolean dnsInstalled;
    private final String underlyingType;
    private final int rejectedAddressCount;
    private final int rejectedIncludedRouteCount;
    private final int rejectedExcludedRouteCount;
    private final int rejectedDnsCount;
    private final int rejectedUnderlyingCount;
    private final int rejectedEstablishCount;
    private final String lastRejectedOperation;
    private final String lastFailureClass;

    TunRuntimeSnapshot(
            long attemptId,
            boolean established,
            int ipv4AddressCount,
            int ipv6AddressCount,
            int ipv4IncludedRouteCount,
            int ipv6IncludedRouteCount,
            int ipv4ExcludedRouteCount,
            int ipv6ExcludedRouteCount,
            boolean ipv4RouteCoverage,
            boolean ipv6RouteCoverage,
            boolean dnsInstalled,
            String underlyingType,
            int rejectedAddressCount,
            int rejectedIncludedRouteCount,
            int rejectedExcludedRouteCount,
            int rejectedDnsCount,
            int rejectedUnderlyingCount,
            int rejectedEstablishCount,
            String lastRejectedOperation,
            String lastFailureClass) {
        // Values are clamped rather than rejected, so out-of-range input never makes construction
        // fail.
        this.attemptId = Math.max(0, attemptId);
        this.established = established;
        this.ipv4AddressCount = nonNegative(ipv4AddressCount);
        this.ipv6AddressCount = nonNegative(ipv6AddressCount);
        this.ipv4IncludedRouteCount = nonNegative(ipv4IncludedRouteCount);
        this.ipv6IncludedRouteCount = nonNegative(ipv6IncludedRouteCount);
        this.ipv4ExcludedRouteCount = nonNegative(ipv4ExcludedRouteCount);
        this.ipv6ExcludedRouteCount = nonNegative(ipv6ExcludedRouteCount);
        this.ipv4RouteCoverage = ipv4RouteCoverage;
        this.ipv6RouteCoverage = ipv6RouteCoverage;
        this.dnsInstalled = dnsInstalled;
        this.underlyingType = safeUnderlyingType(underlyingType);
        this.rejectedAddressCount = nonNegative(rejectedAddressCount);
        this.rejectedIncludedRouteCount = nonNegative(rejectedIncludedRouteCount);
        this.rejectedExcludedRouteCount = nonNegative(rejectedExcludedRouteCount);
        this.rejectedDnsCount = nonNegative(rejectedDnsCount);
        this.rejectedUnderlyingCount = nonNegative(rejectedUnderlyingCount);
        this.rejectedEstablishCount = nonNegative(rejectedEstablishCount);
        this.lastRejectedOperation = safeToken(lastRejectedOperation);
        this.lastFailureClass = safeToken(lastFailureClass);
    }

    /**
     * Matches the state before any attempt: id 0, nothing installed, no coverage and no
     * rejections.
     */
    static TunRuntimeSnapshot empty() {
        return new TunRuntimeSnapshot(0, false, 0, 0, 0, 0, 0, 0, false, false, false, NONE, 0, 0, 0, 0, 0, 0, NONE, NONE);
    }

    long attemptId() {
        return attemptId;
    }

    boolean established() {
        return established;
    }

    int ipv4AddressCount() {
        return ipv4AddressCount;
    }

    int ipv6AddressCount() {
        return ipv6AddressCount;
    }

    int addressCount() {
        return ipv4AddressCount + ipv6AddressCount;
    }

    int ipv4IncludedRouteCount() {
        return ipv4IncludedRouteCount;
    }

    int ipv6IncludedRouteCount() {
        return ipv6IncludedRouteCount;
    }

    int includedRouteCount() {
        return ipv4IncludedRouteCount + ipv6IncludedRouteCount;
    }

    int ipv4ExcludedRouteCount() {
        return ipv4ExcludedRouteCount;
    }

    int ipv6ExcludedRouteCount() {
        return ipv6ExcludedRouteCount;
    }

    int excludedRouteCount() {
        return ipv4ExcludedRouteCount + ipv6ExcludedRouteCount;
    }

    boolean defaultIpv4Route() {
        return ipv4RouteCoverage;
    }

    boolean defaultIpv6Route() {
        return ipv6RouteCoverage;
    }

    boolean ipv4RouteCoverage() {
        return ipv4RouteCoverage;
    }

    boolean ipv6RouteCoverage() {
        return ipv6RouteCoverage;
    }

    /**
     * True only if at least one family has an address and every family with an address has full
     * route coverage. For example, one IPv4 address with IPv4 covered and no IPv6 addresses gives
     * true, while no addresses at all gives false.
     */
    boolean requiredRouteCoverage() {
        boolean needsIpv4 = ipv4AddressCount > 0;
        boolean needsIpv6 = ipv6AddressCount > 0;
        if (!needsIpv4 && !needsIpv6) return false;
        return (!needsIpv4 || ipv4RouteCoverage) && (!needsIpv6 || ipv6RouteCoverage);
    }

    boolean dnsInstalled() {
        return dnsInstalled;
    }

    String underlyingType() {
        return underlyingType;
    }

    int rejectedAddressCount() {
        return rejectedAddressCount;
    }

    int rejectedIncludedRouteCount() {
        return rejectedIncludedRouteCount;
    }

    int rejectedExcludedRouteCount() {
        return rejectedExcludedRouteCount;
    }

    int rejectedDnsCount() {
        return rejectedDnsCount;
    }

    int rejectedUnderlyingCount() {
        return rejectedUnderlyingCount;
    }

    int rejectedEstablishCount() {
        return rejectedEstablishCount;
    }

    /**
     * Totals all six rejection kinds, so it is nonzero after any rejection in the attempt.
     */
    int rejectedOperationCount() {
        return rejectedAddressCount
                + rejectedIncludedRouteCount
                + rejectedExcludedRouteCount
                + rejectedDnsCount
                + rejectedUnderlyingCount
                + rejectedEstablishCount;
    }

    String lastRejectedOperation() {
        return lastRejectedOperation;
    }

    String lastFailureClass() {
        return lastFailureClass;
    }

    /**
     * Includes only counts, flags and the normalized tokens, never address or route literals; a
     * result begins like "attempt=1 established=true addresses4=1".
     */
    String privacySafeSummary() {
        return "attempt=" + attemptId
                + " established=" + established
                + " addresses4=" + ipv4AddressCount
                + " addresses6=" + ipv6AddressCount
                + " routesIncluded4=" + ipv4IncludedRouteCount
                + " routesIncluded6=" + ipv6IncludedRouteCount
                + " routesExcluded4=" + ipv4ExcludedRouteCount
                + " routesExcluded6=" + ipv6ExcludedRouteCount
                + " coverage4=" + ipv4RouteCoverage
                + " coverage6=" + ipv6RouteCoverage
                + " requiredCoverage=" + requiredRouteCoverage()
                + " dns=" + dnsInstalled
                + " underlying=" + underlyingType
                + " rejected=" + rejectedOperationCount()
                + " lastRejected=" + lastRejectedOperation
                + " lastFailure=" + lastFailureClass;
    }

    private static int nonNegative(int value) {
        return Math.max(0, value);
    }

    /**
     * Trims and lowercases the value, then keeps only "wifi", "cellular", "ethernet" or "none".
     * Null gives "none", and anything else, including a blank string, gives "other".
     */
    static String safeUnderlyingType(String underlyingType) {
        String normalized = underlyingType == null
                ? NONE
                : underlyingType.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "wifi", "cellular", "ethernet", NONE -> normalized;
            default -> "other";
        };
    }

    /**
     * Null or blank gives "none", and any trimmed value that is not 1 to 64 letters, digits,
     * underscores, dollar signs or hyphens gives "unknown"; "included-route" passes unchanged.
     */
    private static String safeToken(String token) {
        if (token == null || token.trim().isEmpty()) return NONE;
        String normalized = token.trim();
        if (normalized.matches("[A-Za-z0-9_$-]{1,64}")) return normalized;
        return "unknown";
    }
}
