/*
 * Grades a VPN route's health from interface and probe observations, then turns that grade into a
 * recovery step. Callers fill an Evidence and pass it to evaluate, which checks layers in a fixed
 * order (underlying network, core, TUN interface, then probes over the VPN network) and returns a
 * Snapshot naming the first failing phase. decideRecovery maps that Snapshot, plus failure and
 * restart counters, to a RecoveryAction. The class holds no state, so the caller must keep and
 * pass those counters. nextDnsPreset separately picks the next DNS preset name to switch to.
 */
package com.ixrolio.user;

import java.util.Locale;

final class VpnRouteHealth {
    /**
     * Used only in the default branch of decideRecovery: an active route keeps getting WAIT while
     * consecutiveFailures is below 4, so it fails on the fourth.
     */
    static final int ACTIVE_EGRESS_FAILURE_TOLERANCE = 4;
    /**
     * RESTART_DNS is allowed while dnsRestartCount is 0, 1 or 2.
     */
    static final int MAX_DNS_RESTARTS = 3;
    /**
     * RESTART_TUN is allowed only while tunRestartCount is 0.
     */
    static final int MAX_TUN_RESTARTS = 1;

    private VpnRouteHealth() {
    }

    /**
     * evaluate treats UNKNOWN as not yet measured, which usually yields STARTING, and treats FAIL
     * as a definite fault phase.
     */
    enum Signal {
        UNKNOWN,
        PASS,
        FAIL,
    }

    enum Phase {
        HEALTHY,
        STARTING,
        UNDERLYING_UNAVAILABLE,
        CORE_NOT_RUNNING,
        CORE_INBOUND_UNAVAILABLE,
        CORE_DNS_FAILED,
        CORE_EGRESS_FAILED,
        TUN_NOT_ESTABLISHED,
        TUN_ADDRESS_MISSING,
        TUN_ROUTE_MISSING,
        TUN_DNS_MISSING,
        VPN_NETWORK_MISSING,
        VPN_DNS_FAILED,
        VPN_DATAPLANE_FAILED,
    }

    enum Proof {
        NONE,
        VPN_NETWORK_PROBE,
        ANDROID_VALIDATED_FALLBACK,
    }

    enum RecoveryAction {
        MARK_ACTIVE,
        WAIT,
        PAUSE_FOR_UNDERLYING,
        RESTART_DNS,
        RESTART_TUN,
        FAIL_RUNG,
    }

    /**
     * Immutable input to evaluate; each Signal field passes through safe, so a null becomes
     * UNKNOWN and evaluate never sees null signals.
     */
    static final class Evidence {
        final boolean underlyingAvailable;
        final boolean coreRunning;
        final Signal coreInbound;
        final Signal coreRawIp;
        final Signal coreDns;
        final Signal coreDomain;
        final boolean tunEstablished;
        final boolean tunHasAddress;
        final boolean tunHasRoute;
        final boolean tunDnsInstalled;
        final Signal vpnNetwork;
        final Signal vpnRawIp;
        final Signal vpnDns;
        final Signal vpnDomain;
        final boolean androidValidated;

        Evidence(
                boolean underlyingAvailable,
                boolean coreRunning,
                Signal coreInbound,
                Signal coreRawIp,
                Signal coreDns,
                Signal coreDomain,
                boolean tunEstablished,
                boolean tunHasAddress,
                boolean tunHasRoute,
                boolean tunDnsInstalled,
                Signal vpnNetwork,
                Signal vpnRawIp,
                Signal vpnDns,
                Signal vpnDomain,
                boolean androidValidated) {
            this.underlyingAvailable = underlyingAvailable;
            this.coreRunning = coreRunning;
            this.coreInbound = safe(coreInbound);
            this.coreRawIp = safe(coreRawIp);
            this.coreDns = safe(coreDns);
            this.coreDomain = safe(coreDomain);
            this.tunEstablished = tunEstablished;
            this.tunHasAddress = tunHasAddress;
            this.tunHasRoute = tunHasRoute;
            this.tunDnsInstalled = tunDnsInstalled;
            this.vpnNetwork = safe(vpnNetwork);
            this.vpnRawIp = safe(vpnRawIp);
            this.vpnDns = safe(vpnDns);
            this.vpnDomain = safe(vpnDomain);
            this.androidValidated = androidValidated;
        }

        /**
         * evaluate maps this to UNDERLYING_UNAVAILABLE, because underlyingAvailable is false.
         */
        static Evidence empty() {
            return new Evidence(false, false, Signal.UNKNOWN, Signal.UNKNOWN, Signal.UNKNOWN, Signal.UNKNOWN,
                    false, false, false, false, Signal.UNKNOWN, Signal.UNKNOWN, Signal.UNKNOWN, Signal.UNKNOWN,
                    false);
        }

        private static Signal safe(Signal signal) {
            return signal == null ? Signal.UNKNOWN : signal;
        }
    }

    static final class Snapshot {
        private final boolean healthy;
        private final Phase phase;
        private final Proof proof;

        /**
         * A null phase becomes STARTING and a null proof becomes NONE, so phase() and proof()
         * never return null.
         */
        private Snapshot(boolean healthy, Phase phase, Proof proof) {
            this.healthy = healthy;
            this.phase = phase == null ? Phase.STARTING : phase;
            this.proof = proof == null ? Proof.NONE : proof;
        }

        static Snapshot healthy(Proof proof) {
            return new Snapshot(true, Phase.HEALTHY, proof);
        }

        static Snapshot failed(Phase phase, Proof proof) {
            return new Snapshot(false, phase, proof);
        }

        static Snapshot empty() {
            return failed(Phase.STARTING, Proof.NONE);
        }

        boolean healthy() {
            return healthy;
        }

        Phase phase() {
            return phase;
        }

        Proof proof() {
            return proof;
        }

        boolean dnsFailure() {
            return phase == Phase.CORE_DNS_FAILED || phase == Phase.VPN_DNS_FAILED;
        }

        /**
         * Covers exactly the phases for which decideRecovery may return RESTART_TUN.
         */
        boolean tunFailure() {
            switch (phase) {
            case TUN_NOT_ESTABLISHED:
            case TUN_ADDRESS_MISSING:
            case TUN_ROUTE_MISSING:
            case TUN_DNS_MISSING:
            case VPN_NETWORK_MISSING:
            case VPN_DATAPLANE_FAILED:
                return true;
            default:
                return false;
            }
        }

        /**
         * Holds only the flag and the enum names, lower-cased with Locale.ROOT so the text is the
         * same on any device locale.
         */
        String privacySafeSummary() {
            return "healthy=" + healthy
                    + " phase=" + phase.name().toLowerCase(Locale.ROOT)
                    + " proof=" + proof.name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Checks run lowest layer first, and the first failing check decides the phase, so later
     * evidence is ignored. A null argument is treated as empty evidence.
     */
    static Snapshot evaluate(Evidence evidence) {
        if (evidence == null) {
            evidence = Evidence.empty();
        }
        if (!evidence.underlyingAvailable) {
            return Snapshot.failed(Phase.UNDERLYING_UNAVAILABLE, Proof.NONE);
        }
        if (!evidence.coreRunning) {
            return Snapshot.failed(Phase.CORE_NOT_RUNNING, Proof.NONE);
        }
        // Inbound not yet known means the core is still coming up, so this is reported as STARTING
        // rather than as a fault.
        if (evidence.coreInbound == Signal.UNKNOWN) {
            return Snapshot.failed(Phase.STARTING, Proof.NONE);
        }
        if (evidence.coreInbound == Signal.FAIL) {
            return Snapshot.failed(Phase.CORE_INBOUND_UNAVAILABLE, Proof.NONE);
        }
        // The raw-IP result splits a DNS failure: coreRawIp PASS gives CORE_DNS_FAILED, while FAIL
        // or UNKNOWN gives CORE_EGRESS_FAILED. For example, coreDns FAIL with coreRawIp UNKNOWN
        // gives CORE_EGRESS_FAILED.
        if (evidence.coreDns == Signal.FAIL) {
            return Snapshot.failed(evidence.coreRawIp == Signal.PASS ? Phase.CORE_DNS_FAILED : Phase.CORE_EGRESS_FAILED,
                    Proof.NONE);
        }
        // Comes after the DNS FAIL check, so a known DNS failure wins even when coreDomain is
        // still UNKNOWN.
        if (evidence.coreDns == Signal.UNKNOWN || evidence.coreDomain == Signal.UNKNOWN) {
            return Snapshot.failed(Phase.STARTING, Proof.NONE);
        }
        if (evidence.coreDomain == Signal.FAIL) {
            return Snapshot.failed(Phase.CORE_EGRESS_FAILED, Proof.NONE);
        }
        if (!evidence.tunEstablished) {
            return Snapshot.failed(Phase.TUN_NOT_ESTABLISHED, Proof.NONE);
        }
        if (!evidence.tunHasAddress) {
            return Snapshot.failed(Phase.TUN_ADDRESS_MISSING, Proof.NONE);
        }
        if (!evidence.tunHasRoute) {
            return Snapshot.failed(Phase.TUN_ROUTE_MISSING, Proof.NONE);
        }
        if (!evidence.tunDnsInstalled) {
            return Snapshot.failed(Phase.TUN_DNS_MISSING, Proof.NONE);
        }
        // Only FAIL stops here; an UNKNOWN vpnNetwork falls through to the DNS and domain probes.
        if (evidence.vpnNetwork == Signal.FAIL) {
            return Snapshot.failed(Phase.VPN_NETWORK_MISSING, Proof.NONE);
        }
        boolean vpnDnsPass = evidence.vpnDns == Signal.PASS;
        boolean vpnDomainPass = evidence.vpnDomain == Signal.PASS;
        // Healthy needs both probes to PASS. A PASS with an UNKNOWN partner falls through to
        // STARTING at the end.
        if (vpnDnsPass && vpnDomainPass) {
            return Snapshot.healthy(Proof.VPN_NETWORK_PROBE);
        }
        // When both probes fail, the DNS failure is the one reported.
        if (evidence.vpnDns == Signal.FAIL) {
            return Snapshot.failed(Phase.VPN_DNS_FAILED, Proof.NONE);
        }
        if (evidence.vpnDomain == Signal.FAIL) {
            return Snapshot.failed(Phase.VPN_DATAPLANE_FAILED, Proof.NONE);
        }
        return Snapshot.failed(Phase.STARTING, Proof.NONE);
    }

    /**
     * Negative counters are clamped to 0 by Math.max. A null snapshot is treated as STARTING. With
     * finalRoute set, restarts are never returned.
     */
    static RecoveryAction decideRecovery(
            Snapshot snapshot,
            boolean activeRoute,
            boolean finalRoute,
            int consecutiveFailures,
            int dnsRestartCount,
            int tunRestartCount) {
        if (snapshot == null) {
            snapshot = Snapshot.empty();
        }
        if (snapshot.healthy()) {
            return RecoveryAction.MARK_ACTIVE;
        }
        switch (snapshot.phase()) {
        case UNDERLYING_UNAVAILABLE:
            return finalRoute ? RecoveryAction.FAIL_RUNG : RecoveryAction.PAUSE_FOR_UNDERLYING;
        case CORE_DNS_FAILED:
        case VPN_DNS_FAILED:
            // A restart needs at least two consecutive failures. For example, failures 2 with
            // dnsRestartCount 1 gives RESTART_DNS, while failures 1, or dnsRestartCount 3, gives
            // WAIT.
            if (!finalRoute && Math.max(0, consecutiveFailures) >= 2
                    && Math.max(0, dnsRestartCount) < MAX_DNS_RESTARTS) {
                return RecoveryAction.RESTART_DNS;
            }
            return finalRoute ? RecoveryAction.FAIL_RUNG : RecoveryAction.WAIT;
        case TUN_NOT_ESTABLISHED:
        case TUN_ADDRESS_MISSING:
        case TUN_ROUTE_MISSING:
        case TUN_DNS_MISSING:
        case VPN_NETWORK_MISSING:
        case VPN_DATAPLANE_FAILED:
            if (!finalRoute && Math.max(0, consecutiveFailures) >= 2
                    && Math.max(0, tunRestartCount) < MAX_TUN_RESTARTS) {
                return RecoveryAction.RESTART_TUN;
            }
            return finalRoute ? RecoveryAction.FAIL_RUNG : RecoveryAction.WAIT;
        // These phases never trigger a restart; the route waits, or fails at once when it is the
        // final route.
        case STARTING:
        case CORE_NOT_RUNNING:
        case CORE_INBOUND_UNAVAILABLE:
            return finalRoute ? RecoveryAction.FAIL_RUNG : RecoveryAction.WAIT;
        // Reached by CORE_EGRESS_FAILED from evaluate. Inactive and not final: failures 1 gives
        // WAIT and failures 2 gives FAIL_RUNG. Active: failures 2 or 3 give WAIT and 4 gives
        // FAIL_RUNG. This is the only branch where a final route can still get WAIT, when it is
        // active.
        default:
            if (!finalRoute && Math.max(0, consecutiveFailures) < 2) {
                return RecoveryAction.WAIT;
            }
            if (activeRoute && Math.max(0, consecutiveFailures) < ACTIVE_EGRESS_FAILURE_TOLERANCE) {
                return RecoveryAction.WAIT;
            }
            return RecoveryAction.FAIL_RUNG;
        }
    }

    /**
     * Input is trimmed and lower-cased, and null is treated as blank. The chain runs
     * custom/system/local/blank to "oxdns", then "google", then "quad9", and "cloudflare" also
     * leads to "google". Any unlisted name, including "quad9", returns an empty string.
     */
    static String nextDnsPreset(String currentPreset) {
        String normalized = currentPreset == null ? "" : currentPreset.trim().toLowerCase(Locale.ROOT);
        switch (normalized) {
        case "system":
        case "local":
        case "":
        case "custom":
            return "oxdns";
        case "google":
            return "quad9";
        case "cloudflare":
        case "oxdns":
            return "google";
        default:
            return "";
        }
    }
}
