/*
 * Checks whether traffic can leave through a SOCKS5 listener on the loopback address by opening
 * real CONNECT tunnels and sending an HTTP/1.0 GET through each one. probeDetailed starts two
 * tasks on a two-thread daemon pool. One races every domain target at once, and the other tries
 * the raw-IPv4 targets one at a time in array order. All tasks share a single nanoTime deadline,
 * and each connect, read and TLS timeout is cut from it. Each tunnel attempt in probeOnce yields
 * an AttemptResult, the per-category routines fold these into a CategoryOutcome, and probeDetailed
 * merges the two outcomes into a ProbeResult of per-path Signals plus one FailurePhase. Two
 * AtomicBooleans carry progress out of the worker threads, so it is still reported when their
 * futures time out.
 */
package com.ixrolio.user;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Active probe through a local SOCKS5 inbound at 127.0.0.1.
 *
 * <p>Implements a minimal SOCKS5 CONNECT (ATYP IPv4 or DOMAIN) and then an HTTP/1.0 GET inside the
 * opened tunnel, upgraded to TLS where the target requires it. Raw-IP probing uses Cloudflare and
 * Quad9; domain probing uses two domain targets. Raw targets prove literal-IP egress; domain targets
 * prove SOCKS5 DOMAIN resolution and routing. The probe has a bounded total wall time, and the
 * deadline bounds every blocking socket operation, including TLS upgrade and SOCKS reply reads.
 */
final class LocalSocksEgressProbe {

    /**
     * Integer codes returned by probe and legacyStatus. Any reachable path gives REACHABLE and an
     * unreachable inbound gives INBOUND_UNAVAILABLE. Everything else, including a run where
     * nothing was tested, gives NO_EGRESS.
     */
    static final int NO_EGRESS = 0;
    static final int REACHABLE = 1;
    static final int INBOUND_UNAVAILABLE = -1;

    /**
     * Wraps the tunnelled socket in TLS. The returned socket carries the HTTP request, and
     * timeoutMs has already been cut down to the time left before the deadline. probeDetailed
     * rejects a null upgrader with INVALID_CONFIGURATION.
     */
    interface TlsUpgrader {
        Socket upgrade(Socket rawSocket, String host, int port, int timeoutMs) throws IOException;
    }

    /**
     * Each per-step value is only a cap, which boundedTimeout lowers further to whatever remains
     * of the shared deadline. CONNECT bounds the loopback TCP connect. READ separately bounds the
     * SOCKS reads, the TLS handshake and the HTTP read.
     */
    private static final int CONNECT_TIMEOUT_MS = 900;
    private static final int READ_TIMEOUT_MS = 1_200;
    /**
     * Longest whole-probe budget. Any total a caller supplies is clamped into the range 1 to 3200
     * ms.
     */
    private static final long TOTAL_TIMEOUT_MS = 3_200L;
    /**
     * If the total budget is below this value and a domain attempt timed out after its CONNECT
     * succeeded, the domain signal becomes INCONCLUSIVE instead of UNREACHABLE.
     */
    private static final long CONCLUSIVE_DOMAIN_BUDGET_MS = 1_500L;
    /**
     * When domain targets exist, raw-IP results are awaited for at most this long after the domain
     * outcome is known.
     */
    private static final long OPTIONAL_RAW_TELEMETRY_GRACE_MS = 100L;

    /**
     * Raw targets are tried one at a time in this order, so the TLS raw target runs before the
     * plain-HTTP one on port 80. The two domain targets are raced together.
     */
    private static final Target[] DEFAULT_TARGETS = {
            Target.rawIpTls(HostOverrides.target("1.1.1.1"), 443, "one.one.one.one", "/"),
            Target.rawIp(HostOverrides.target("9.9.9.9"), 80, "/"),
            Target.domain(HostOverrides.target("egress-check.example"), 443, "/"),
            Target.domain(HostOverrides.target("example.com"), 443, "/"),
    };
    /**
     * INCONCLUSIVE is produced only for the domain signal, and only by probeDetailed.
     */
    static enum Signal {
        NOT_TESTED,
        REACHABLE,
        UNREACHABLE,
        INCONCLUSIVE
    }

    /**
     * The stage at which an attempt stopped. probeOnce derives it from how far the tunnel got, and
     * selectFailurePhase picks one phase for the whole run.
     */
    static enum FailurePhase {
        NONE,
        INVALID_CONFIGURATION,
        INBOUND_CONNECT,
        SOCKS_NEGOTIATION,
        RAW_IP_CONNECT,
        RAW_IP_HTTP,
        DOMAIN_RESOLUTION_OR_CONNECT,
        DOMAIN_TLS,
        DOMAIN_HTTPS,
        TIMEOUT
    }

    static final class ProbeResult {
        private final Signal inbound;
        private final Signal rawIp;
        private final Signal domain;
        private final Signal dns;
        private final FailurePhase failurePhase;
        private final boolean timedOut;
        private final long durationMs;
        private final boolean rawIpTlsReached;

        /**
         * The seven-argument form leaves rawIpTlsReached false.
         */
        private ProbeResult(Signal inbound, Signal rawIp, Signal domain, Signal dns,
                FailurePhase failurePhase, boolean timedOut, long durationMs) {
            this(inbound, rawIp, domain, dns, failurePhase, timedOut, durationMs, false);
        }

        private ProbeResult(Signal inbound, Signal rawIp, Signal domain, Signal dns,
                FailurePhase failurePhase, boolean timedOut, long durationMs,
                boolean rawIpTlsReached) {
            this.inbound = inbound;
            this.rawIp = rawIp;
            this.domain = domain;
            this.dns = dns;
            this.failurePhase = failurePhase;
            this.timedOut = timedOut;
            this.durationMs = durationMs;
            this.rawIpTlsReached = rawIpTlsReached;
        }

        static ProbeResult notRun() {
            return new ProbeResult(Signal.NOT_TESTED, Signal.NOT_TESTED, Signal.NOT_TESTED,
                    Signal.NOT_TESTED, FailurePhase.NONE, false, 0L);
        }

        /**
         * Every path is NOT_TESTED, and a negative duration is clamped to zero.
         */
        static ProbeResult timedOut(long durationMs) {
            return new ProbeResult(Signal.NOT_TESTED, Signal.NOT_TESTED, Signal.NOT_TESTED,
                    Signal.NOT_TESTED, FailurePhase.TIMEOUT, true, Math.max(0L, durationMs));
        }

        Signal inbound() {
            return inbound;
        }

        Signal rawIp() {
            return rawIp;
        }

        /** True when the TLS handshake with a raw-IP target completed. */
        boolean rawIpTlsReached() {
            return rawIpTlsReached;
        }

        Signal domain() {
            return domain;
        }

        Signal dns() {
            return dns;
        }

        FailurePhase failurePhase() {
            return failurePhase;
        }

        boolean timedOut() {
            return timedOut;
        }

        long durationMs() {
            return durationMs;
        }

        boolean hasAnyEgress() {
            return rawIp == Signal.REACHABLE || domain == Signal.REACHABLE;
        }

        /**
         * Example: inbound REACHABLE, raw NOT_TESTED and domain REACHABLE gives true. The same
         * with raw UNREACHABLE gives false. Both paths NOT_TESTED also gives false, because
         * nothing was tested.
         */
        boolean allTestedPathsReachable() {
            boolean tested = rawIp != Signal.NOT_TESTED || domain != Signal.NOT_TESTED;
            boolean rawOk = rawIp == Signal.NOT_TESTED || rawIp == Signal.REACHABLE;
            boolean domainOk = domain == Signal.NOT_TESTED || domain == Signal.REACHABLE;
            return tested && inbound == Signal.REACHABLE && rawOk && domainOk;
        }

        /**
         * Egress is checked first, so a reachable path wins over any inbound state. With no
         * egress, inbound UNREACHABLE gives -1, while inbound REACHABLE or NOT_TESTED gives 0.
         */
        int legacyStatus() {
            if (hasAnyEgress()) {
                return REACHABLE;
            }
            return inbound == Signal.UNREACHABLE ? INBOUND_UNAVAILABLE : NO_EGRESS;
        }
    }

    /** A single SOCKS5 CONNECT destination used by probes. */
    static final class Target {
        /**
         * SOCKS5 address-type codes written into the CONNECT request.
         */
        private static final byte ATYP_IPV4 = 0x01;
        private static final byte ATYP_DOMAIN = 0x03;

        private final byte atyp;
        /**
         * The wire form that follows ATYP: four octets for IPv4, or a length byte followed by the
         * ASCII name for a domain.
         */
        private final byte[] address;
        private final int port;
        /**
         * Sent in the HTTP Host header, and also the name the TLS upgrader verifies the
         * certificate against.
         */
        private final String host;
        private final String path;
        private final boolean tls;

        private Target(byte atyp, byte[] address, int port, String host, String path,
                boolean tls) {
            this.atyp = atyp;
            this.address = address;
            this.port = port;
            this.host = host;
            this.path = path;
            this.tls = tls;
        }

        static Target rawIp(String ipv4, int port, String path) {
            String[] parts = ipv4.split("\\.");
            if (parts.length != 4) {
                throw new IllegalArgumentException("expected dotted IPv4 quad");
            }
            byte[] octets = new byte[4];
            for (int i = 0; i < 4; i++) {
                int octet = Integer.parseInt(parts[i]);
                if (octet < 0 || octet > 255) {
                    throw new IllegalArgumentException("octet out of range");
                }
                octets[i] = (byte) octet;
            }
            return new Target(ATYP_IPV4, octets, port, ipv4, path, false);
        }

        /**
         * The tunnel still targets the literal IPv4 octets, but host becomes certificateHost. Both
         * the Host header and the TLS hostname check therefore use that name. The pattern admits 1
         * to 253 letters, digits, dots and hyphens.
         */
        static Target rawIpTls(String ipv4, int port, String certificateHost, String path) {
            if (certificateHost == null || !certificateHost.matches("[A-Za-z0-9.-]{1,253}")) {
                throw new IllegalArgumentException("expected TLS certificate hostname");
            }
            Target raw = rawIp(ipv4, port, path);
            return new Target(ATYP_IPV4, raw.address, port, certificateHost, path, true);
        }

        /**
         * The one-byte length prefix limits the ASCII name to 255 bytes, so an 11-byte name yields
         * a 12-byte address field. Domain targets always use TLS.
         */
        static Target domain(String hostname, int port, String path) {
            byte[] name = hostname.getBytes(StandardCharsets.US_ASCII);
            if (name.length == 0 || name.length > 255) {
                throw new IllegalArgumentException("domain length out of SOCKS5 bounds");
            }
            byte[] addr = new byte[1 + name.length];
            addr[0] = (byte) name.length;
            System.arraycopy(name, 0, addr, 1, name.length);
            return new Target(ATYP_DOMAIN, addr, port, hostname, path, true);
        }

        /**
         * Layout is VER 5, CMD 1 (CONNECT), RSV 0, ATYP, the address, then the port in big-endian
         * order. The size is 6 plus the address length, so 10 bytes for IPv4. Port 443 encodes as
         * 0x01 0xBB.
         */
        byte[] buildConnectRequest() {
            byte[] req = new byte[6 + address.length];
            int i = 0;
            req[i++] = 0x05;
            req[i++] = 0x01;
            req[i++] = 0x00;
            req[i++] = atyp;
            System.arraycopy(address, 0, req, i, address.length);
            i += address.length;
            req[i++] = (byte) ((port >>> 8) & 0xFF);
            req[i] = (byte) (port & 0xFF);
            return req;
        }

        /**
         * Only the first four bytes of the reply are ever examined, so the request just needs to
         * draw out any HTTP response.
         */
        byte[] buildHttpRequest() {
            String line = "GET " + path + " HTTP/1.0\r\n"
                    + "Host: " + host + "\r\n"
                    + "User-Agent: IXROLIO-probe/1\r\n"
                    + "Connection: close\r\n"
                    + "\r\n";
            return line.getBytes(StandardCharsets.US_ASCII);
        }

        String host() {
            return host;
        }

        int port() {
            return port;
        }

        boolean isDomain() {
            return atyp == ATYP_DOMAIN;
        }

        boolean usesTls() {
            return tls;
        }
    }

    /**
     * The folded result of probing the targets of one category. resolutionOrConnectReached records
     * whether any SOCKS CONNECT reply succeeded.
     */
    static final class CategoryOutcome {
        final boolean attempted;
        final boolean reachable;
        final boolean inboundReached;
        final boolean resolutionOrConnectReached;
        final FailurePhase failurePhase;
        final boolean timedOut;

        CategoryOutcome(boolean attempted, boolean reachable, boolean inboundReached,
                boolean resolutionOrConnectReached, FailurePhase failurePhase, boolean timedOut) {
            this.attempted = attempted;
            this.reachable = reachable;
            this.inboundReached = inboundReached;
            this.resolutionOrConnectReached = resolutionOrConnectReached;
            this.failurePhase = failurePhase;
            this.timedOut = timedOut;
        }

        /**
         * An outcome built by awaitCategory on timeout has resolutionOrConnectReached false, even
         * if a worker thread got a CONNECT. ORing in the shared flag keeps that evidence, and the
         * method returns this when there is nothing to add.
         */
        CategoryOutcome withConnectReached(boolean connectReached) {
            if (!connectReached || resolutionOrConnectReached) {
                return this;
            }
            return new CategoryOutcome(attempted, reachable, inboundReached, true,
                    failurePhase, timedOut);
        }

        /**
         * A timed-out category counts as attempted and timed out only if it had targets to try.
         * Otherwise it stays unattempted with timedOut false.
         */
        static CategoryOutcome timedOut(boolean attempted) {
            return new CategoryOutcome(attempted, false, false, false, FailurePhase.TIMEOUT,
                    attempted);
        }

        static CategoryOutcome notTested() {
            return new CategoryOutcome(false, false, false, false, FailurePhase.NONE, false);
        }
    }

    /**
     * The result of one tunnel attempt against one target. connectEstablished means the SOCKS
     * CONNECT reply reported success and was well formed.
     */
    private static final class AttemptResult {
        final boolean inboundReached;
        final boolean connectEstablished;
        final boolean egressReachable;
        final FailurePhase failurePhase;
        final boolean timedOut;

        private AttemptResult(boolean inboundReached, boolean connectEstablished,
                boolean egressReachable, FailurePhase failurePhase, boolean timedOut) {
            this.inboundReached = inboundReached;
            this.connectEstablished = connectEstablished;
            this.egressReachable = egressReachable;
            this.failurePhase = failurePhase;
            this.timedOut = timedOut;
        }

        static AttemptResult reachable() {
            return new AttemptResult(true, true, true, FailurePhase.NONE, false);
        }

        static AttemptResult failed(boolean inboundReached, boolean connectEstablished,
                FailurePhase phase) {
            return new AttemptResult(inboundReached, connectEstablished, false,
                    phase, false);
        }

        static AttemptResult timedOut(boolean inboundReached, boolean connectEstablished) {
            return new AttemptResult(inboundReached, connectEstablished, false,
                    FailurePhase.TIMEOUT, true);
        }
    }

    private static final TlsUpgrader PLATFORM_TLS_UPGRADER = new PlatformTlsUpgrader();

    private LocalSocksEgressProbe() {}

    static int probe(int socksPort) {
        return probeDetailed(socksPort).legacyStatus();
    }

    static int probe(int socksPort, Target[] targets) {
        return probeDetailed(socksPort, targets).legacyStatus();
    }

    /**
     * Runs the probe corpus. Semantics: any one target with successful HTTP/1.0 egress → reachable.
     * Raw-IP and domain failure signals are reported independently.
     */
    static ProbeResult probeDetailed(int socksPort) {
        return probeDetailed(socksPort, DEFAULT_TARGETS, TOTAL_TIMEOUT_MS);
    }

    static ProbeResult probeDetailed(int socksPort, Target[] targets) {
        return probeDetailed(socksPort, targets, TOTAL_TIMEOUT_MS);
    }

    static ProbeResult probeDetailed(int socksPort, long totalTimeoutMs) {
        return probeDetailed(socksPort, DEFAULT_TARGETS, totalTimeoutMs);
    }

    static ProbeResult probeDetailed(int socksPort, Target[] targets, long totalTimeoutMs) {
        return probeDetailed(socksPort, targets, totalTimeoutMs, PLATFORM_TLS_UPGRADER);
    }

    static ProbeResult probeDetailed(int socksPort, Target[] targets, long totalTimeoutMs,
            TlsUpgrader tlsUpgrader) {
        // The start time is taken before validation, so even the INVALID_CONFIGURATION result
        // carries a duration.
        long startedAtNanos = System.nanoTime();
        if (targets == null || targets.length == 0 || tlsUpgrader == null) {
            return new ProbeResult(Signal.NOT_TESTED, Signal.NOT_TESTED, Signal.NOT_TESTED,
                    Signal.NOT_TESTED, FailurePhase.INVALID_CONFIGURATION, false,
                    elapsedMs(startedAtNanos));
        }

        // Example: 5000 becomes 3200, and 0 or any negative value becomes 1, so the deadline
        // always lies in the future at this point.
        totalTimeoutMs = Math.max(1L, Math.min(TOTAL_TIMEOUT_MS, totalTimeoutMs));
        long deadlineAtNanos = startedAtNanos
                + TimeUnit.MILLISECONDS.toNanos(totalTimeoutMs);
        // Written from worker threads and read below after the futures are abandoned, so progress
        // made before a timeout is still reported.
        AtomicBoolean rawTlsReached = new AtomicBoolean(false);
        AtomicBoolean domainConnectReached = new AtomicBoolean(false);
        // Two threads let the domain and raw categories run at the same time. Because the threads
        // are daemons, a socket call that outlives the cancel below cannot keep the JVM alive.
        ExecutorService executor = Executors.newFixedThreadPool(2, new DaemonThreadFactory());
        Future<CategoryOutcome> domainFuture = executor.submit(() ->
                probeCategory(socksPort, targets, true, deadlineAtNanos, tlsUpgrader,
                        domainConnectReached));
        Future<CategoryOutcome> rawFuture = executor.submit(() ->
                probeCategory(socksPort, targets, false, deadlineAtNanos, tlsUpgrader,
                        rawTlsReached));

        // The domain category is awaited first, for up to the full deadline.
        CategoryOutcome domain = awaitCategory(domainFuture, targets, true, deadlineAtNanos)
                .withConnectReached(domainConnectReached.get());
        // With no domain targets, raw is awaited up to the deadline. Otherwise raw gets at most
        // the short grace period and becomes NOT_TESTED if it has not finished by then.
        CategoryOutcome raw = !hasCategory(targets, true)
                ? awaitCategory(rawFuture, targets, false, deadlineAtNanos)
                : awaitOptionalCategory(rawFuture, deadlineAtNanos);
        // Interrupts and shutdownNow stop the worker tasks. Any socket call still blocked stays
        // bounded by its own timeout.
        rawFuture.cancel(true);
        domainFuture.cancel(true);
        executor.shutdownNow();

        boolean attempted = raw.attempted || domain.attempted;
        boolean inboundReached = raw.inboundReached || domain.inboundReached;
        Signal inbound;
        if (!attempted) {
            inbound = Signal.NOT_TESTED;
        } else if (inboundReached) {
            inbound = Signal.REACHABLE;
        } else {
            inbound = Signal.UNREACHABLE;
        }
        Signal rawSignal = signalFor(raw.attempted, raw.reachable);
        // Example: with a total of 1000 ms, a domain category that got a CONNECT and then ran out
        // of time reports INCONCLUSIVE. With the default 3200 ms, the same case reports
        // UNREACHABLE.
        boolean timeoutTruncatedDomain = domain.timedOut && domain.resolutionOrConnectReached
                && totalTimeoutMs < CONCLUSIVE_DOMAIN_BUDGET_MS;
        Signal domainSignal = domain.attempted && !domain.reachable && timeoutTruncatedDomain
                ? Signal.INCONCLUSIVE
                : signalFor(domain.attempted, domain.reachable);
        // A successful CONNECT to a DOMAIN address means the proxy resolved and reached the name,
        // so that stands in as the DNS signal.
        Signal dnsSignal = signalFor(domain.attempted, domain.resolutionOrConnectReached);
        FailurePhase failurePhase = selectFailurePhase(inbound, raw, domain);
        // When domain targets were tried, their timeout status takes precedence over raw's.
        boolean timedOut = domain.attempted ? domain.timedOut : raw.timedOut;
        return new ProbeResult(inbound, rawSignal, domainSignal,
                dnsSignal, failurePhase, timedOut, elapsedMs(startedAtNanos),
                rawTlsReached.get());
    }

    /**
     * Null entries are skipped, so an array of only nulls has no category at all.
     */
    private static boolean hasCategory(Target[] targets, boolean domainTargets) {
        if (targets == null) {
            return false;
        }
        for (Target target : targets) {
            if (target != null && target.isDomain() == domainTargets) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every failure mode becomes a timed-out outcome, whether the wait is interrupted, the task
     * throws, or the deadline passes. The outcome is attempted only when the array holds targets
     * of that category. The interrupt flag is restored so the caller can still see it.
     */
    private static CategoryOutcome awaitCategory(Future<CategoryOutcome> future,
            Target[] targets, boolean domainTargets, long deadlineAtNanos) {
        try {
            if (future == null) {
                return CategoryOutcome.timedOut(hasCategory(targets, domainTargets));
            }
            if (future.isDone()) {
                return future.get();
            }
            // remainingMillis returns at least 1 while any time is left, so zero here means the
            // deadline has passed.
            long waitMs = remainingMillis(deadlineAtNanos);
            return waitMs <= 0
                    ? CategoryOutcome.timedOut(hasCategory(targets, domainTargets))
                    : future.get(waitMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return CategoryOutcome.timedOut(hasCategory(targets, domainTargets));
        } catch (ExecutionException | TimeoutException ignored) {
            return CategoryOutcome.timedOut(hasCategory(targets, domainTargets));
        }
    }

    /**
     * Unlike awaitCategory, every failure here yields notTested. A slow or failing raw probe
     * therefore never marks raw as UNREACHABLE when domain targets are present.
     */
    private static CategoryOutcome awaitOptionalCategory(
            Future<CategoryOutcome> future, long deadlineAtNanos) {
        try {
            if (future == null) {
                return CategoryOutcome.notTested();
            }
            if (future.isDone()) {
                return future.get();
            }
            // Example: with 2000 ms left the wait is 100 ms, and with 40 ms left it is 40 ms.
            long waitMs = Math.min(OPTIONAL_RAW_TELEMETRY_GRACE_MS, remainingMillis(deadlineAtNanos));
            return waitMs <= 0 ? CategoryOutcome.notTested() : future.get(waitMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return CategoryOutcome.notTested();
        } catch (ExecutionException | TimeoutException ignored) {
            return CategoryOutcome.notTested();
        }
    }

    /**
     * Raw path: stops at the first success and returns TIMEOUT as soon as an attempt times out or
     * the deadline passes. Otherwise it keeps the phase of the last failed target.
     */
    private static CategoryOutcome probeCategory(int socksPort, Target[] targets,
            boolean domainTargets, long deadlineAtNanos, TlsUpgrader tlsUpgrader,
            AtomicBoolean reachedFlag) {
        if (domainTargets) {
            // Domain targets are probed in parallel; raw-IP targets one after another.
            return probeDomainCategoryParallel(socksPort, targets, deadlineAtNanos, tlsUpgrader,
                    reachedFlag);
        }
        FailurePhase lastPhase = FailurePhase.NONE;
        boolean attempted = false;
        boolean inboundReached = false;
        boolean resolutionOrConnectReached = false;
        for (Target target : targets) {
            if (target == null || target.isDomain() != domainTargets) {
                continue;
            }
            // Checked before each target so that no attempt starts with no time left. The outcome
            // is then marked attempted even if no target has run yet.
            if (remainingMillis(deadlineAtNanos) <= 0) {
                return new CategoryOutcome(true, false, inboundReached,
                        resolutionOrConnectReached, FailurePhase.TIMEOUT, true);
            }
            // reachedFlag goes into the raw-TLS slot here, so it is set once a raw-IP TLS
            // handshake completes.
            AttemptResult result = probeOnce(socksPort, target, deadlineAtNanos, tlsUpgrader,
                    reachedFlag, null);
            inboundReached |= result.inboundReached;
            resolutionOrConnectReached |= result.connectEstablished;
            if (result.egressReachable) {
                return new CategoryOutcome(true, true, inboundReached,
                        resolutionOrConnectReached, FailurePhase.NONE, false);
            }
            lastPhase = result.failurePhase;
            if (result.timedOut) {
                return new CategoryOutcome(true, false, inboundReached,
                        resolutionOrConnectReached, FailurePhase.TIMEOUT, true);
            }
            attempted = true;
        }
        return new CategoryOutcome(attempted, false, inboundReached,
                resolutionOrConnectReached, lastPhase, false);
    }

    /**
     * Starts one thread per domain target, up to MAX_PARALLEL_DOMAIN_TARGETS, and reads results in
     * completion order. The first success returns at once. Otherwise the outcome carries the last
     * non-NONE phase, or TIMEOUT if the deadline passed or any attempt timed out.
     */
    private static CategoryOutcome probeDomainCategoryParallel(int socksPort, Target[] targets,
            long deadlineAtNanos, TlsUpgrader tlsUpgrader, AtomicBoolean connectReached) {
        List<Target> domains = new ArrayList<>();
        if (targets != null) {
            for (Target target : targets) {
                if (target != null && target.isDomain()) {
                    domains.add(target);
                    if (domains.size() >= MAX_PARALLEL_DOMAIN_TARGETS) {
                        break;
                    }
                }
            }
        }
        if (domains.isEmpty()) {
            return new CategoryOutcome(false, false, false, false, FailurePhase.NONE, false);
        }

        boolean inboundReached = false;
        boolean resolutionOrConnectReached = false;
        // Used when no finished attempt reports a phase of its own.
        FailurePhase lastPhase = FailurePhase.DOMAIN_RESOLUTION_OR_CONNECT;
        boolean timedOut = false;
        ExecutorService executor = Executors.newFixedThreadPool(domains.size(), new DaemonThreadFactory());
        CompletionService<AttemptResult> completion = new ExecutorCompletionService<>(executor);
        List<Future<AttemptResult>> futures = new ArrayList<>();
        for (Target domain : domains) {
            // Each attempt gets the shared connect flag, which is set the moment its CONNECT reply
            // succeeds, before TLS and HTTP begin.
            futures.add(completion.submit(() -> probeOnce(socksPort, domain, deadlineAtNanos,
                    tlsUpgrader, null, connectReached)));
        }

        try {
            int remaining = futures.size();
            while (remaining-- > 0) {
                long waitMs = remainingMillis(deadlineAtNanos);
                if (waitMs <= 0) {
                    timedOut = true;
                    break;
                }
                // poll returns null when nothing finishes within the wait, and that counts as a
                // timeout.
                Future<AttemptResult> future = completion.poll(waitMs, TimeUnit.MILLISECONDS);
                if (future == null) {
                    timedOut = true;
                    break;
                }
                AttemptResult result;
                try {
                    result = future.get();
                } catch (ExecutionException | RuntimeException ignored) {
                    // An attempt that threw is counted as a failure at the HTTPS stage.
                    lastPhase = FailurePhase.DOMAIN_HTTPS;
                    continue;
                }
                if (result == null) {
                    continue;
                }
                inboundReached |= result.inboundReached;
                resolutionOrConnectReached |= result.connectEstablished;
                if (result.egressReachable) {
                    return new CategoryOutcome(true, true, inboundReached,
                            resolutionOrConnectReached, FailurePhase.NONE, false);
                }
                timedOut |= result.timedOut;
                if (resolutionOrConnectReached && connectReached != null) {
                    connectReached.set(true);
                }
                if (result.failurePhase != null && result.failurePhase != FailurePhase.NONE) {
                    lastPhase = result.failurePhase;
                }
            }
            return new CategoryOutcome(true, false, inboundReached,
                    resolutionOrConnectReached, timedOut ? FailurePhase.TIMEOUT : lastPhase, timedOut);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return new CategoryOutcome(true, false, inboundReached,
                    resolutionOrConnectReached, FailurePhase.TIMEOUT, true);
        } finally {
            // Runs on every exit, including the early success return, so the losing attempts are
            // interrupted and the pool is shut down.
            for (Future<AttemptResult> future : futures) {
                future.cancel(true);
            }
            executor.shutdownNow();
        }
    }

    private static AttemptResult probeOnce(int socksPort, Target target, long deadlineAtNanos,
            TlsUpgrader tlsUpgrader) {
        return probeOnce(socksPort, target, deadlineAtNanos, tlsUpgrader, null, null);
    }

    /**
     * Runs one tunnel in order: loopback TCP connect, no-auth greeting, CONNECT, optional TLS,
     * then the HTTP GET. The progress flags set along the way decide which phase an exception is
     * charged to.
     */
    private static AttemptResult probeOnce(int socksPort, Target target, long deadlineAtNanos,
            TlsUpgrader tlsUpgrader, AtomicBoolean rawTlsReached,
            AtomicBoolean connectReached) {
        Socket raw = null;
        Socket app = null;
        boolean inboundReached = false;
        boolean connectEstablished = false;
        boolean tlsStarted = false;
        try {
            // boundedTimeout returns zero only once the deadline has passed. A zero handed to
            // connect or setSoTimeout would mean waiting forever, so the method returns a timeout
            // instead.
            int connectTimeout = boundedTimeout(CONNECT_TIMEOUT_MS, deadlineAtNanos);
            if (connectTimeout <= 0) {
                return AttemptResult.timedOut(false, false);
            }
            raw = new Socket();
            raw.connect(new InetSocketAddress("127.0.0.1", socksPort), connectTimeout);
            // From here on, no failure is treated as an inbound failure.
            inboundReached = true;

            int readTimeout = boundedTimeout(READ_TIMEOUT_MS, deadlineAtNanos);
            if (readTimeout <= 0) {
                return AttemptResult.timedOut(true, false);
            }
            raw.setSoTimeout(readTimeout);
            raw.setTcpNoDelay(true);
            OutputStream socksOut = raw.getOutputStream();
            InputStream socksIn = raw.getInputStream();

            // SOCKS5 greeting: VER=5, NMETHODS=1, METHOD=0x00 (no auth)
            socksOut.write(new byte[]{0x05, 0x01, 0x00});
            socksOut.flush();

            byte[] methodReply = new byte[2];
            // The reply must be VER 5 with method 0x00. Any other selection, and any short read,
            // fails negotiation.
            if (readFully(socksIn, methodReply, 2) != 2 || methodReply[0] != 0x05
                    || methodReply[1] != 0x00) {
                return AttemptResult.failed(true, false,
                        FailurePhase.SOCKS_NEGOTIATION);
            }

            socksOut.write(target.buildConnectRequest());
            socksOut.flush();

            // A refused CONNECT is charged to resolution for domain targets and to connect for raw
            // targets, and connectEstablished stays false.
            if (!readSocksConnectReply(socksIn)) {
                return AttemptResult.failed(true, false,
                        target.isDomain()
                                ? FailurePhase.DOMAIN_RESOLUTION_OR_CONNECT
                                : FailurePhase.RAW_IP_CONNECT);
            }
            connectEstablished = true;

            if (connectReached != null) {
                connectReached.set(true);
            }

            if (target.usesTls()) {
                int tlsTimeout = boundedTimeout(READ_TIMEOUT_MS, deadlineAtNanos);
                if (tlsTimeout <= 0) {
                    return AttemptResult.timedOut(true, true);
                }
                // The upgrader owns the handshake. If it throws, tlsStarted stays false, and for a
                // domain target the failure is charged to DOMAIN_TLS.
                app = tlsUpgrader.upgrade(raw, target.host(), target.port(), tlsTimeout);
                tlsStarted = true;
                // The handshake has completed once the upgrader returns.
                if (rawTlsReached != null && !target.isDomain()) {
                    rawTlsReached.set(true);
                }
            } else {
                // Plain targets send HTTP over the tunnel socket itself.
                app = raw;
            }

            int httpTimeout = boundedTimeout(READ_TIMEOUT_MS, deadlineAtNanos);
            if (httpTimeout <= 0) {
                return AttemptResult.timedOut(true, true);
            }
            app.setSoTimeout(httpTimeout);
            OutputStream httpOut = app.getOutputStream();
            InputStream httpIn = app.getInputStream();
            httpOut.write(target.buildHttpRequest());
            httpOut.flush();

            // HTTP/1.0 response: require the status line to start with "HTTP".
            byte[] head = new byte[4];
            int headRead = readFully(httpIn, head, 4);
            // Any status line counts: a response starting with "HTTP" proves a round trip through
            // the tunnel, whatever its status code.
            boolean ok = headRead == 4
                    && head[0] == 'H' && head[1] == 'T' && head[2] == 'T' && head[3] == 'P';
            return ok
                    ? AttemptResult.reachable()
                    : AttemptResult.failed(true, true,
                            target.isDomain()
                                    ? FailurePhase.DOMAIN_HTTPS
                                    : FailurePhase.RAW_IP_HTTP);
        } catch (SocketTimeoutException ignored) {
            // This clause comes ahead of the IOException one because SocketTimeoutException is a
            // subclass of it. Connect, SOCKS, handshake and HTTP read timeouts all land here.
            return AttemptResult.timedOut(inboundReached, connectEstablished);
        } catch (IOException | RuntimeException ignored) {
            // For domains, a failure after TLS began is DOMAIN_HTTPS, one after CONNECT but before
            // TLS completed is DOMAIN_TLS, and one before CONNECT is DOMAIN_RESOLUTION_OR_CONNECT.
            // For raw IP, any failure after CONNECT, including a TLS failure, is RAW_IP_HTTP.
            FailurePhase phase;
            if (!inboundReached) {
                phase = FailurePhase.INBOUND_CONNECT;
            } else if (target.isDomain()) {
                phase = tlsStarted ? FailurePhase.DOMAIN_HTTPS
                        : connectEstablished
                        ? FailurePhase.DOMAIN_TLS
                        : FailurePhase.DOMAIN_RESOLUTION_OR_CONNECT;
            } else {
                phase = connectEstablished ? FailurePhase.RAW_IP_HTTP : FailurePhase.RAW_IP_CONNECT;
            }
            // An error that surfaces once the deadline has passed is reported as a timeout rather
            // than a failure.
            return remainingMillis(deadlineAtNanos) <= 0
                    ? AttemptResult.timedOut(inboundReached, connectEstablished)
                    : AttemptResult.failed(inboundReached, connectEstablished, phase);
        } finally {
            // The platform upgrader layers TLS with autoClose false, so closing the TLS socket
            // would not close the tunnel, and both are closed here. For plain targets app is raw,
            // and the isClosed check skips a second close.
            if (raw != null) {
                try {
                    raw.close();
                } catch (IOException ignored) {
                }
            }
            if (app != null && !app.isClosed()) {
                try {
                    app.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Consumes one SOCKS5 CONNECT reply and validates its bounded address tuple, so that malformed
     * success replies are not taken as proof of egress.
     */
    static boolean readSocksConnectReply(InputStream in) throws IOException {
        // Requires VER 5, REP 0 (success) and RSV 0, then reads the bound address and two port
        // bytes in full. A truncated reply therefore fails instead of counting as a connect.
        byte[] head = new byte[4];
        if (readFully(in, head, 4) != 4 || head[0] != 0x05 || head[1] != 0x00 || head[2] != 0x00) {
            return false;
        }
        int addressBytes;
        switch (head[3] & 0xFF) {
            case 0x01: addressBytes = 4; break;
            case 0x04: addressBytes = 16; break;
            // A domain-form bound address carries a one-byte length prefix. End of stream before
            // that byte fails the reply.
            case 0x03:
                int length = in.read();
                if (length < 0) return false;
                addressBytes = length & 0xFF;
                break;
            default: return false;
        }
        // Example: ATYP 0x01 needs 6 more bytes, ATYP 0x04 needs 18, and a domain length of 20
        // needs 22.
        byte[] tail = new byte[addressBytes + 2];
        return readFully(in, tail, tail.length) == tail.length;
    }

    /**
     * Rounds down to whole milliseconds but returns at least 1 while any time remains. So 0.4 ms
     * left gives 1, and only a passed deadline gives 0.
     */
    private static long remainingMillis(long deadlineAtNanos) {
        long remainingNanos = deadlineAtNanos - System.nanoTime();
        if (remainingNanos <= 0) {
            return 0;
        }
        return Math.max(1L, TimeUnit.NANOSECONDS.toMillis(remainingNanos));
    }

    private static int boundedTimeout(int capMs, long deadlineAtNanos) {
        // Example: a cap of 1200 with 700 ms left gives 700, and with 3000 ms left gives 1200. The
        // value never exceeds the cap, so the int cast cannot overflow.
        return (int) Math.min(Math.max(0L, capMs), remainingMillis(deadlineAtNanos));
    }

    private static Signal signalFor(boolean attempted, boolean reachable) {
        if (!attempted) {
            return Signal.NOT_TESTED;
        }
        return reachable ? Signal.REACHABLE : Signal.UNREACHABLE;
    }

    /**
     * The domain outcome decides whenever domain targets were tried. Otherwise the order is raw
     * timeout, then an unreachable inbound, then raw's own failure phase, and NONE if raw
     * succeeded or was never tried.
     */
    private static FailurePhase selectFailurePhase(Signal aggregateInbound,
            CategoryOutcome raw, CategoryOutcome domain) {
        if (domain.attempted) {
            if (domain.timedOut) return FailurePhase.TIMEOUT;
            return domain.reachable ? FailurePhase.NONE : domain.failurePhase;
        }
        if (raw.timedOut) return FailurePhase.TIMEOUT;
        if (aggregateInbound == Signal.UNREACHABLE) {
            return FailurePhase.INBOUND_CONNECT;
        }
        return raw.attempted && !raw.reachable ? raw.failurePhase : FailurePhase.NONE;
    }

    private static long elapsedMs(long startedAtNanos) {
        // Integer division truncates to whole milliseconds, and the result is never negative.
        return Math.max(0L, (System.nanoTime() - startedAtNanos) / 1_000_000L);
    }

    /**
     * Upper bound on simultaneous domain attempts, and so on the threads started for them.
     */
    private static final int MAX_PARALLEL_DOMAIN_TARGETS = 8;

    /**
     * Daemon threads do not keep the JVM running. Every probe thread gets the same name.
     */
    private static final class DaemonThreadFactory implements ThreadFactory {
        @Override public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ixrolio-socks-egress-probe");
            thread.setDaemon(true);
            return thread;
        }
    }

    /**
     * Returns fewer than len bytes only when the stream ends early. Callers compare the count
     * instead of catching an exception.
     */
    private static int readFully(InputStream in, byte[] buf, int len) throws IOException {
        int off = 0;
        while (off < len) {
            int n = in.read(buf, off, len - off);
            if (n < 0) {
                break;
            }
            off += n;
        }
        return off;
    }

    static List<Target> defaultTargetsForTest() {
        // The returned list is a read-only copy, but it holds the same Target objects as
        // DEFAULT_TARGETS.
        List<Target> targets = new ArrayList<>();
        Collections.addAll(targets, DEFAULT_TARGETS);
        return Collections.unmodifiableList(targets);
    }

    private static final class PlatformTlsUpgrader implements TlsUpgrader {
        @Override public Socket upgrade(Socket rawSocket, String host, int port, int timeoutMs)
                throws IOException {
            // The default factory validates the certificate chain during the handshake. The
            // hostname is checked separately below, because an SSLSocket does not check it by
            // default.
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // autoClose false leaves the tunnel socket open when the TLS socket closes. probeOnce
            // closes both.
            Socket upgraded = factory.createSocket(rawSocket, host, port, false);
            if (!(upgraded instanceof SSLSocket)) {
                upgraded.close();
                throw new IOException("TLS socket unavailable");
            }
            SSLSocket ssl = (SSLSocket) upgraded;
            ssl.setUseClientMode(true);
            // A zero socket timeout means no timeout at all, so the value is kept at 1 or more and
            // the handshake stays bounded.
            ssl.setSoTimeout(Math.max(1, timeoutMs));
            ssl.startHandshake();
            // A handshake with a valid chain for some other name is rejected here and surfaces as
            // an SSLHandshakeException.
            boolean verified = HttpsURLConnection.getDefaultHostnameVerifier()
                    .verify(host, ssl.getSession());
            if (!verified) {
                ssl.close();
                throw new SSLHandshakeException("TLS hostname verification failed");
            }
            return ssl;
        }
    }
}
