/*
 * Checks whether traffic actually flows through a network looked up with
 * IxroLioService.findOwnInternetVpnNetwork, and reports a Result. It runs a plain HTTP request to
 * a fixed raw IP address, plus HTTPS requests to a list of domains, all on daemon worker threads
 * bound to that Network through a Transport. One shared Progress object collects the network
 * check, the DNS and HTTPS signals, and per-domain timing evidence as workers finish. The caller
 * waits at most a bounded total time and then takes a snapshot of Progress, so a timed-out probe
 * still returns whatever was learned so far. Failures are converted to enums, not thrown.
 */
package com.ixrolio.user;

import android.content.Context;
import android.net.Network;
import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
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

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class AndroidVpnDataplaneProbe {
    /**
     * Default overall budget, and also the upper clamp on any caller-supplied budget in probe, so
     * callers cannot wait longer than this.
     */
    static final long TOTAL_TIMEOUT_MS = 4_500L;

    /**
     * Per-socket connect limit. It applies to each address tried, so a domain with two addresses
     * can spend up to twice this connecting.
     */
    private static final int CONNECT_TIMEOUT_MS = 900;
    /**
     * Read timeout for the plain HTTP raw-IP request, set through SO_TIMEOUT in requestHttpPrefix.
     */
    private static final int HTTP_READ_TIMEOUT_MS = 700;
    /**
     * Socket read timeout used for the TLS handshake and for the HTTPS response read.
     */
    private static final int TLS_READ_TIMEOUT_MS = 1_500;
    /**
     * Extra wait for the raw-IP result once the domain verdict is known; if it is still running
     * after this, the raw signal stays NOT_TESTED.
     */
    private static final long OPTIONAL_RAW_TELEMETRY_GRACE_MS = 100L;
    private static final int HTTP_PORT = 80;
    private static final int HTTPS_PORT = 443;
    /**
     * At most this many resolved addresses are tried per domain, and DomainAttemptEvidence clamps
     * its address count to the same bound.
     */
    private static final int MAX_DOMAIN_ADDRESSES = 2;
    /**
     * Caps how many per-domain evidence slots Progress keeps; domains at index four or higher are
     * probed but leave no evidence.
     */
    private static final int MAX_DOMAIN_EVIDENCE = 4;
    /**
     * Default domain list, used when the caller passes null or an empty array.
     */
    private static final String[] HTTPS_DOMAINS = new String[] {
        "vpn-status.example",
        "example.com",
    };
    /**
     * Address used for the raw-IP HTTP check unless HostOverrides.localNet() supplies a host name.
     */
    private static final byte[] RAW_IP_ADDRESS = new byte[] {1, 1, 1, 1};
    private static final String RAW_IP_HOST_HEADER = "1.1.1.1";
    /**
     * A response counts as HTTP only if its first four bytes equal this sequence; the status code
     * is never examined.
     */
    private static final byte[] HTTP_PREFIX = new byte[] {'H', 'T', 'T', 'P'};

    private AndroidVpnDataplaneProbe() {
    }

    /**
     * Maps an exception to a FailureKind, and the order of checks matters. SocketTimeoutException
     * is itself an InterruptedIOException, so testing timeouts first keeps it TIMEOUT rather than
     * INTERRUPTED. SSLException is an IOException, so it is tested before the generic IO case.
     */
    static FailureKind classifyFailure(Exception exception) {
        if (exception instanceof SocketTimeoutException || exception instanceof TimeoutException) {
            return FailureKind.TIMEOUT;
        }
        if (exception instanceof InterruptedException || exception instanceof InterruptedIOException) {
            return FailureKind.INTERRUPTED;
        }
        if (exception instanceof SSLException) {
            return FailureKind.TLS;
        }
        if (exception instanceof IOException) {
            return FailureKind.IO;
        }
        // Non-IO exceptions become OTHER; only a null argument yields UNKNOWN.
        return exception == null ? FailureKind.UNKNOWN : FailureKind.OTHER;
    }

    /**
     * Reader passed to classifyErrno in production; it returns the symbolic errno name only when
     * the throwable is an android.system.ErrnoException, and null otherwise.
     */
    private static String androidErrnoName(Throwable throwable) {
        return throwable instanceof ErrnoException
            ? OsConstants.errnoName(((ErrnoException) throwable).errno)
            : null;
    }

    /**
     * Walks the throwable and its causes, and the first non-null name returned by the reader
     * decides the category. The depth bound also stops a cyclic cause chain from looping forever.
     * The reader is a parameter, so any name source can be plugged in.
     */
    static ErrnoCategory classifyErrno(Throwable throwable, ErrnoNameReader reader) {
        Throwable current = throwable;
        // Looks at most four levels down the cause chain for a named errno.
        for (int depth = 0; current != null && depth < 4; depth++, current = current.getCause()) {
            String name = reader.read(current);
            if (name != null) return errnoCategory(name);
        }
        return ErrnoCategory.UNKNOWN;
    }

    /**
     * Groups errno names into coarse categories, for example "ECONNRESET" gives CONNECTION_RESET.
     * A null name gives UNKNOWN.
     */
    static ErrnoCategory errnoCategory(String name) {
        if (name == null) return ErrnoCategory.UNKNOWN;
        switch (name) {
            case "EHOSTUNREACH":
            case "ENETDOWN":
            case "ENETUNREACH":
            case "EHOSTDOWN":
                return ErrnoCategory.NETWORK_UNREACHABLE;
            case "ECONNREFUSED":
                return ErrnoCategory.CONNECTION_REFUSED;
            case "ECONNABORTED":
            case "ECONNRESET":
            case "EPIPE":
                return ErrnoCategory.CONNECTION_RESET;
            case "EBADF":
            case "ENOTSOCK":
                return ErrnoCategory.SOCKET_CLOSED;
            case "EADDRNOTAVAIL":
                return ErrnoCategory.ADDRESS_UNAVAILABLE;
            case "ETIMEDOUT":
                return ErrnoCategory.TIMEOUT;
            case "EMFILE":
            case "ENFILE":
            case "ENOBUFS":
            case "ENOMEM":
                return ErrnoCategory.RESOURCE_LIMIT;
            case "EACCES":
            case "EPERM":
                return ErrnoCategory.PERMISSION_DENIED;
            case "ENODEV":
            case "ENONET":
                return ErrnoCategory.NETWORK_GONE;
            // Any errno name not listed, including unrecognised strings, falls into OTHER rather
            // than UNKNOWN.
            default:
                return ErrnoCategory.OTHER;
        }
    }

    /**
     * Probes the default domain list with the default budget on the network returned for this
     * context, stopping at the first domain that answers over HTTPS.
     */
    static Result probe(Context context) {
        return probe(new NetworkTransport(IxroLioService.findOwnInternetVpnNetwork(context)), TOTAL_TIMEOUT_MS);
    }

    static Result probe(Context context, long totalTimeoutMs) {
        return probe(
            new NetworkTransport(IxroLioService.findOwnInternetVpnNetwork(context)),
            totalTimeoutMs,
            HTTPS_DOMAINS
        );
    }

    /**
     * Stops at the first domain that succeeds; a null or empty domains array falls back to the
     * defaults.
     */
    static Result probeDomains(Context context, long totalTimeoutMs, String[] domains) {
        return probe(
            new NetworkTransport(IxroLioService.findOwnInternetVpnNetwork(context)),
            totalTimeoutMs,
            domains,
            false
        );
    }

    /**
     * Requires every listed domain to resolve and answer over HTTPS before DNS and HTTPS are
     * reported REACHABLE.
     */
    static Result probeAllDomains(Context context, long totalTimeoutMs, String[] domains) {
        return probe(
            new NetworkTransport(IxroLioService.findOwnInternetVpnNetwork(context)),
            totalTimeoutMs,
            domains,
            true
        );
    }

    static Result probe(Transport transport) {
        return probe(transport, TOTAL_TIMEOUT_MS, HTTPS_DOMAINS);
    }

    static Result probe(Transport transport, long totalTimeoutMs) {
        return probe(transport, totalTimeoutMs, HTTPS_DOMAINS);
    }

    static Result probe(Transport transport, long totalTimeoutMs, String[] domains) {
        return probe(transport, totalTimeoutMs, domains, false);
    }

    /**
     * Runs runProbe on one daemon thread and waits up to the bounded budget. Whichever way the
     * wait ends, the result is a Progress snapshot rather than an exception, and the finally block
     * cancels the worker and shuts the executor down so no probe thread outlives the call.
     */
    static Result probe(Transport transport, long totalTimeoutMs, String[] domains, boolean allDomains) {
        long startedNanos = System.nanoTime();
        Progress progress = new Progress(startedNanos);
        // Clamps the budget into the range from 1 to TOTAL_TIMEOUT_MS, for example 10_000 becomes
        // 4_500 and 0 or a negative value becomes 1.
        long boundedTimeoutMs = Math.max(1L, Math.min(TOTAL_TIMEOUT_MS, totalTimeoutMs));
        // The array is cloned so later changes by the caller cannot affect worker threads that
        // index into it.
        String[] domainList = domains == null || domains.length == 0 ? HTTPS_DOMAINS : domains.clone();
        ExecutorService executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
        Future<?> future = executor.submit(() -> runProbe(transport, progress, domainList, allDomains));
        try {
            // The return value is ignored; completion only means Progress holds final values.
            future.get(boundedTimeoutMs, TimeUnit.MILLISECONDS);
            return progress.snapshot(false);
        } catch (TimeoutException timeout) {
            // Passing true marks the result timed out only if the web verdict was not reached yet;
            // Progress.snapshot makes that decision.
            return progress.snapshot(true);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return progress.snapshot(true);
        } catch (ExecutionException failure) {
            // A failed worker is reported from whatever Progress recorded, without the timed-out
            // flag.
            return progress.snapshot(false);
        } finally {
            // Cancelling interrupts runProbe, whose own finally then cancels its per-domain and
            // raw-IP tasks.
            future.cancel(true);
            executor.shutdownNow();
        }
    }

    /**
     * Runs on the outer worker thread. It checks the network first and returns early when it is
     * unavailable, leaving the DNS and HTTPS signals NOT_TESTED. Otherwise it starts the raw-IP
     * task and one task per domain in parallel, and lets the evaluate method write the DNS and
     * HTTPS verdict. Only after that verdict is known does it collect the raw-IP result.
     */
    private static void runProbe(
        Transport transport,
        Progress progress,
        String[] domains,
        boolean allDomains
    ) {
        boolean networkAvailable = false;
        try {
            // A null transport or a throwing availability check both count as no network.
            networkAvailable = transport != null && transport.networkAvailable();
        } catch (Exception ignored) {
            networkAvailable = false;
        }
        progress.setNetworkAvailable(networkAvailable);
        if (!networkAvailable) {
            progress.finish();
            return;
        }

        // One thread per domain plus one for the raw-IP task, so every probe starts at once and
        // none waits for a free thread.
        ExecutorService executor = Executors.newFixedThreadPool(domains.length + 1, new DaemonThreadFactory());
        // runBooleanProbe turns a thrown exception into UNREACHABLE, so this future does not
        // complete exceptionally on network errors.
        Future<Signal> rawIpFuture = executor.submit(() -> runBooleanProbe(transport::probeRawIpHttp));
        CompletionService<DomainAttempt> domainCompletion = new ExecutorCompletionService<>(executor);
        List<Future<DomainAttempt>> domainFutures = new ArrayList<>();
        // Evidence slots must exist before any domain task can call recordDomain, so this runs
        // before the tasks are submitted.
        progress.beginDomains(domains.length);
        for (int index = 0; index < domains.length; index++) {
            String domain = domains[index];
            int domainIndex = index;
            // The index is captured per iteration so each task writes its own evidence slot and
            // later selectDomain marks the right one.
            domainFutures.add(domainCompletion.submit(() -> runDomainProbe(transport, domain, progress, domainIndex)));
        }
        try {
            if (allDomains) {
                evaluateAllDomains(domainCompletion, domainFutures, progress);
            } else {
                evaluateFirstSuccessfulDomain(domainCompletion, domainFutures, progress);
            }
            // Results are taken in completion order, not submission order. The raw-IP task gets no
            // more than a short grace period beyond the domain verdict.
            Signal rawIp = rawIpFuture.isDone()
                ? rawIpFuture.get()
                : getOptionalRawIp(rawIpFuture);
            // A raw check still pending is left NOT_TESTED, and finishRaw is not called for it.
            if (rawIp != Signal.NOT_TESTED) {
                progress.setRawIp(rawIp);
                progress.finishRaw();
            }
            progress.finish();
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored so the executor shutdown and the caller can see it;
            // Progress keeps whatever was already set.
            Thread.currentThread().interrupt();
        } catch (ExecutionException ignored) {
            // Runnable bodies already convert expected network failures to signals.
        } finally {
            // Cancels tasks still running, such as the other domains after the first HTTPS
            // success, so their sockets are abandoned and do not outlast the probe.
            rawIpFuture.cancel(true);
            for (Future<DomainAttempt> future : domainFutures) {
                future.cancel(true);
            }
            executor.shutdownNow();
        }
    }

    /**
     * Reads domain results as they finish. The first domain that answers over HTTPS marks its
     * evidence selected, sets DNS and HTTPS REACHABLE, and ends evaluation. If none succeeds, DNS
     * is REACHABLE when any domain resolved. HTTPS is UNREACHABLE in that case, or NOT_TESTED when
     * nothing resolved.
     */
    private static void evaluateFirstSuccessfulDomain(
        CompletionService<DomainAttempt> domainCompletion,
        List<Future<DomainAttempt>> domainFutures,
        Progress progress
    ) throws InterruptedException {
        boolean anyDomainConnected = false;
        // Exactly one take per submitted task, so take never blocks waiting for a completion that
        // cannot come.
        for (int remaining = domainFutures.size(); remaining > 0; remaining--) {
            DomainAttempt attempt;
            try {
                // A task that threw, or returned null, counts as a domain that did not connect.
                attempt = domainCompletion.take().get();
            } catch (ExecutionException ignored) {
                attempt = DomainAttempt.notConnected();
            }
            if (attempt == null) attempt = DomainAttempt.notConnected();
            anyDomainConnected |= attempt.domainConnected();
            if (attempt.domainConnected()) progress.setDns(Signal.REACHABLE);
            // For example, with two domains where the second finishes first and succeeds, its
            // index is selected and the first result is never read.
            if (attempt.httpsReachable()) {
                progress.selectDomain(attempt.evidenceIndex);
                progress.setDns(Signal.REACHABLE);
                progress.setDomainHttps(Signal.REACHABLE);
                progress.finishWeb();
                return;
            }
        }
        // Only reached when no domain answered over HTTPS, so domainConnected here means
        // resolution succeeded without a working HTTPS exchange.
        progress.setDns(anyDomainConnected ? Signal.REACHABLE : Signal.UNREACHABLE);
        progress.setDomainHttps(anyDomainConnected ? Signal.UNREACHABLE : Signal.NOT_TESTED);
        progress.finishWeb();
    }

    /**
     * Unlike the first-success mode, every domain must succeed. With two domains where one answers
     * over HTTPS and the other only resolves, DNS is REACHABLE, HTTPS is UNREACHABLE, and no
     * evidence is marked selected.
     */
    private static void evaluateAllDomains(
        CompletionService<DomainAttempt> domainCompletion,
        List<Future<DomainAttempt>> domainFutures,
        Progress progress
    ) throws InterruptedException {
        // Both flags start true only when there is at least one domain, so an empty list yields
        // UNREACHABLE for both.
        boolean dnsReachable = !domainFutures.isEmpty();
        boolean httpsReachable = !domainFutures.isEmpty();
        List<Integer> selected = new ArrayList<>();
        for (int remaining = domainFutures.size(); remaining > 0; remaining--) {
            DomainAttempt attempt;
            try {
                attempt = domainCompletion.take().get();
            } catch (ExecutionException ignored) {
                attempt = DomainAttempt.notConnected();
            }
            if (attempt == null) attempt = DomainAttempt.notConnected();
            dnsReachable &= attempt.domainConnected();
            httpsReachable &= attempt.httpsReachable();
            if (attempt.httpsReachable()) selected.add(attempt.evidenceIndex);
        }
        // Evidence is marked selected only when every domain passed, so a partial success leaves
        // all entries unselected.
        if (httpsReachable) {
            for (int index : selected) progress.selectDomain(index);
        }
        progress.setDns(dnsReachable ? Signal.REACHABLE : Signal.UNREACHABLE);
        progress.setDomainHttps(httpsReachable ? Signal.REACHABLE : Signal.UNREACHABLE);
        progress.finishWeb();
    }

    /**
     * Runs one domain on a pool thread and never throws. It records the domain's evidence in its
     * Progress slot before returning. The returned attempt carries the slot index so the evaluate
     * methods can select it.
     */
    private static DomainAttempt runDomainProbe(
        Transport transport,
        String domain,
        Progress progress,
        int domainIndex
    ) {
        long startedNanos = System.nanoTime();
        DomainAttempt attempt;
        try {
            attempt = transport.probeDomainHttps(domain);
            // A transport may return null, which is treated like a domain that did not connect.
            if (attempt == null) attempt = DomainAttempt.notConnected();
        } catch (Exception exception) {
            // A transport that throws yields unconnected evidence with no stage timings and a
            // FailureKind derived from the exception.
            attempt = DomainAttempt.observed(false, false,
                DomainAttemptEvidence.unknown(elapsedMillis(startedNanos), classifyFailure(exception), true));
        }
        DomainAttemptEvidence evidence = attempt.evidence;
        // Attempts built without evidence, for example through DomainAttempt.connected, get
        // synthesized evidence. A success gets stage NONE, and a failure gets UNKNOWN evidence
        // with only the elapsed time.
        if (evidence == null) {
            evidence = attempt.httpsReachable()
                ? new DomainAttemptEvidence(AttemptStage.NONE, FailureKind.NONE, elapsedMillis(startedNanos),
                    -1L, -1L, -1L, -1L, 0, AddressFamily.UNKNOWN, true, false)
                : DomainAttemptEvidence.unknown(elapsedMillis(startedNanos), FailureKind.UNKNOWN, true);
        }
        // Recording happens here, not in the evaluate methods, so evidence of a domain that
        // finishes after another already succeeded is still kept if it arrives in time.
        progress.recordDomain(domainIndex, evidence);
        return new DomainAttempt(
            attempt.domainConnected(),
            attempt.httpsReachable(),
            evidence,
            domainIndex
        );
    }

    /**
     * Collapses a boolean check into a Signal; any exception is treated as UNREACHABLE, never
     * NOT_TESTED.
     */
    private static Signal runBooleanProbe(ThrowingBooleanSupplier supplier) {
        try {
            return supplier.getAsBoolean() ? Signal.REACHABLE : Signal.UNREACHABLE;
        } catch (Exception ignored) {
            return Signal.UNREACHABLE;
        }
    }

    /**
     * Waits briefly for a raw-IP result that has not finished. A timeout becomes NOT_TESTED, while
     * an interrupt or a task failure is passed to the caller.
     */
    private static Signal getOptionalRawIp(Future<Signal> rawIpFuture)
        throws InterruptedException, ExecutionException {
        try {
            return rawIpFuture.get(OPTIONAL_RAW_TELEMETRY_GRACE_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException timeout) {
            return Signal.NOT_TESTED;
        }
    }

    /**
     * Picks the first failing layer in the order network, then DNS, then domain HTTPS. The rawIp
     * signal is accepted but does not influence the phase.
     */
    private static FailurePhase selectFailurePhase(
        boolean networkAvailable,
        Signal rawIp,
        Signal dns,
        Signal domainHttps
    ) {
        if (!networkAvailable) return FailurePhase.NETWORK;
        if (dns != Signal.REACHABLE) return FailurePhase.DNS;
        if (domainHttps != Signal.REACHABLE) return FailurePhase.DOMAIN_HTTPS;
        return FailurePhase.NONE;
    }

    /**
     * Whole milliseconds since the given nanoTime, truncated and never negative.
     */
    private static long elapsedMillis(long startedNanos) {
        return Math.max(0L, (System.nanoTime() - startedNanos) / 1_000_000L);
    }

    /**
     * Tri-state outcome per check; NOT_TESTED means the check did not report before a verdict or
     * snapshot was taken.
     */
    enum Signal {
        NOT_TESTED,
        REACHABLE,
        UNREACHABLE,
    }

    /**
     * Layer reported as the cause of a failed or timed-out probe; NONE means every checked layer
     * succeeded.
     */
    enum FailurePhase {
        NETWORK,
        RAW_IP,
        DNS,
        DOMAIN_HTTPS,
        NONE,
    }

    /**
     * How an attempt failed. NONE is used for successes, IDENTITY for a hostname mismatch after
     * the TLS handshake, and UNKNOWN when no reason was recorded.
     */
    enum FailureKind {
        NONE,
        TIMEOUT,
        IO,
        TLS,
        IDENTITY,
        INTERRUPTED,
        OTHER,
        UNKNOWN,
    }

    /**
     * Families of the addresses actually tried for a domain; MIXED means both IPv4 and IPv6 were
     * attempted.
     */
    enum AddressFamily {
        UNKNOWN,
        IPV4,
        IPV6,
        MIXED,
    }

    /**
     * Extracts a symbolic errno name from one throwable, or returns null when there is none.
     */
    interface ErrnoNameReader {
        String read(Throwable throwable);
    }

    /**
     * Coarse errno grouping. NONE pairs with successful attempts and UNKNOWN with failures that
     * carry no errno name.
     */
    enum ErrnoCategory {
        NONE,
        PERMISSION_DENIED,
        NETWORK_GONE,
        NETWORK_UNREACHABLE,
        CONNECTION_REFUSED,
        CONNECTION_RESET,
        SOCKET_CLOSED,
        ADDRESS_UNAVAILABLE,
        TIMEOUT,
        RESOURCE_LIMIT,
        OTHER,
        UNKNOWN,
    }

    /**
     * The step an attempt was in when it stopped. NONE marks a completed success, and UNKNOWN
     * marks an attempt that never entered a step.
     */
    enum AttemptStage {
        DNS,
        SOCKET_CREATE_BIND,
        TCP_CONNECT,
        SOCKET_OPTIONS,
        TLS_HANDSHAKE,
        TLS_IDENTITY,
        HTTP_WRITE,
        HTTP_READ,
        HTTP_PREFIX,
        NONE,
        UNKNOWN,
    }

    /**
     * Immutable per-domain timing and failure record. Stage times are in milliseconds, with -1
     * meaning the stage never ran.
     */
    static final class DomainAttemptEvidence {
        private final AttemptStage stage;
        private final FailureKind failureKind;
        private final ErrnoCategory errnoCategory;
        private final long durationMs;
        private final long dnsMs;
        private final long tcpMs;
        private final long tlsMs;
        private final long httpMs;
        private final int addressCount;
        private final AddressFamily addressFamily;
        private final boolean completed;
        private final boolean selected;

        /**
         * Derives the errno category from the failure kind, NONE for a success and UNKNOWN
         * otherwise, for callers without errno details.
         */
        DomainAttemptEvidence(
            AttemptStage stage,
            FailureKind failureKind,
            long durationMs,
            long dnsMs,
            long tcpMs,
            long tlsMs,
            long httpMs,
            int addressCount,
            AddressFamily addressFamily,
            boolean completed,
            boolean selected
        ) {
            this(
                stage,
                failureKind,
                durationMs,
                dnsMs,
                tcpMs,
                tlsMs,
                httpMs,
                addressCount,
                addressFamily,
                completed,
                selected,
                failureKind == FailureKind.NONE ? ErrnoCategory.NONE : ErrnoCategory.UNKNOWN
            );
        }

        DomainAttemptEvidence(
            AttemptStage stage,
            FailureKind failureKind,
            long durationMs,
            long dnsMs,
            long tcpMs,
            long tlsMs,
            long httpMs,
            int addressCount,
            AddressFamily addressFamily,
            boolean completed,
            boolean selected,
            ErrnoCategory errnoCategory
        ) {
            this.stage = stage == null ? AttemptStage.UNKNOWN : stage;
            this.failureKind = failureKind == null ? FailureKind.UNKNOWN : failureKind;
            this.errnoCategory = errnoCategory == null ? ErrnoCategory.UNKNOWN : errnoCategory;
            // Negative durations are raised to zero, while stage timings keep -1 as the only
            // negative value, the one meaning not measured.
            this.durationMs = Math.max(0L, durationMs);
            this.dnsMs = Math.max(-1L, dnsMs);
            this.tcpMs = Math.max(-1L, tcpMs);
            this.tlsMs = Math.max(-1L, tlsMs);
            this.httpMs = Math.max(-1L, httpMs);
            // For example, an addressCount of 5 is stored as 2 and -3 as 0.
            this.addressCount = Math.max(0, Math.min(MAX_DOMAIN_ADDRESSES, addressCount));
            this.addressFamily = addressFamily == null ? AddressFamily.UNKNOWN : addressFamily;
            this.completed = completed;
            // Only completed evidence can be selected, so placeholder entries from domainSnapshot
            // stay unselected even if selectDomain copies them.
            this.selected = completed && selected;
        }

        AttemptStage stage() { return stage; }
        FailureKind failureKind() { return failureKind; }
        ErrnoCategory errnoCategory() { return errnoCategory; }
        long durationMs() { return durationMs; }
        long dnsMs() { return dnsMs; }
        long tcpMs() { return tcpMs; }
        long tlsMs() { return tlsMs; }
        long httpMs() { return httpMs; }
        int addressCount() { return addressCount; }
        AddressFamily addressFamily() { return addressFamily; }
        boolean completed() { return completed; }
        boolean selected() { return selected; }

        /**
         * Same values with the selected flag set; the constructor still clears it when completed
         * is false.
         */
        private DomainAttemptEvidence selectedCopy() {
            return new DomainAttemptEvidence(
                stage,
                failureKind,
                durationMs,
                dnsMs,
                tcpMs,
                tlsMs,
                httpMs,
                addressCount,
                addressFamily,
                completed,
                true,
                errnoCategory
            );
        }

        /**
         * Evidence with no stage information, used when an attempt threw, returned nothing useful,
         * or had not reported by snapshot time.
         */
        static DomainAttemptEvidence unknown(long durationMs, FailureKind failureKind, boolean completed) {
            return new DomainAttemptEvidence(
                AttemptStage.UNKNOWN,
                failureKind,
                durationMs,
                -1L,
                -1L,
                -1L,
                -1L,
                0,
                AddressFamily.UNKNOWN,
                completed,
                false
            );
        }
    }

    /**
     * Outcome of one domain probe. domainConnected means the name resolved to at least one
     * address, and httpsReachable means an HTTP response came back over verified TLS.
     */
    static final class DomainAttempt {
        private final boolean domainConnected;
        private final boolean httpsReachable;
        private final DomainAttemptEvidence evidence;
        private final int evidenceIndex;

        private DomainAttempt(boolean domainConnected, boolean httpsReachable) {
            this(domainConnected, httpsReachable, null, -1);
        }

        private DomainAttempt(
            boolean domainConnected,
            boolean httpsReachable,
            DomainAttemptEvidence evidence,
            int evidenceIndex
        ) {
            this.domainConnected = domainConnected;
            // HTTPS can only be reachable for a domain that connected, so (false, true) is stored
            // as (false, false).
            this.httpsReachable = domainConnected && httpsReachable;
            this.evidence = evidence;
            // Slot in the Progress evidence list; -1 unless set by runDomainProbe, and
            // selectDomain ignores negative indexes.
            this.evidenceIndex = evidenceIndex;
        }

        static DomainAttempt notConnected() {
            return new DomainAttempt(false, false);
        }

        static DomainAttempt connected(boolean httpsReachable) {
            return new DomainAttempt(true, httpsReachable);
        }

        /**
         * Used by transports to return evidence; runDomainProbe replaces the -1 index with the
         * real slot.
         */
        static DomainAttempt observed(
            boolean domainConnected,
            boolean httpsReachable,
            DomainAttemptEvidence evidence
        ) {
            return new DomainAttempt(domainConnected, httpsReachable, evidence, -1);
        }

        boolean domainConnected() {
            return domainConnected;
        }

        boolean httpsReachable() {
            return httpsReachable;
        }
    }

    /**
     * Mutable stopwatch for a single domain attempt, used by one thread only. Each enter closes
     * the current stage and adds its time to that stage's bucket. finish turns the totals into
     * evidence.
     */
    static final class AttemptObservation {
        private final long startedNanos = System.nanoTime();
        private long stageStartedNanos = startedNanos;
        private AttemptStage stage = AttemptStage.UNKNOWN;
        private FailureKind failureKind = FailureKind.UNKNOWN;
        private ErrnoCategory errnoCategory = ErrnoCategory.UNKNOWN;
        private long dnsNanos = -1L;
        private long tcpNanos = -1L;
        private long tlsNanos = -1L;
        private long httpNanos = -1L;
        private int addressCount;
        private AddressFamily family = AddressFamily.UNKNOWN;

        /**
         * The stage entered last is the one reported as failing if the attempt ends
         * unsuccessfully.
         */
        void enter(AttemptStage nextStage) {
            finishStage();
            stage = nextStage;
        }

        /**
         * Called once per address tried. For example, IPv4 followed by IPv6 leaves the family
         * MIXED, while two IPv4 addresses leave it IPV4.
         */
        void address(boolean ipv4) {
            addressCount++;
            AddressFamily observed = ipv4 ? AddressFamily.IPV4 : AddressFamily.IPV6;
            family = family == AddressFamily.UNKNOWN || family == observed
                ? observed
                : AddressFamily.MIXED;
        }

        /**
         * Clears the errno category, since a failure detected by the probe logic, such as a bad
         * prefix, has no OS error.
         */
        void failed(FailureKind kind) {
            failureKind = kind;
            errnoCategory = ErrnoCategory.UNKNOWN;
        }

        /**
         * Records the failure kind and searches the exception's cause chain for an Android errno
         * name.
         */
        void failed(Exception exception) {
            failureKind = classifyFailure(exception);
            errnoCategory = classifyErrno(exception, AndroidVpnDataplaneProbe::androidErrnoName);
        }

        /**
         * Closes the open stage first so its time is counted. A success overrides the stage,
         * failure kind and errno with NONE. The durationMs value covers the whole attempt, from
         * construction to this call.
         */
        DomainAttemptEvidence finish(boolean reachable) {
            finishStage();
            return new DomainAttemptEvidence(
                reachable ? AttemptStage.NONE : stage,
                reachable ? FailureKind.NONE : failureKind,
                elapsedMillis(startedNanos),
                millis(dnsNanos),
                millis(tcpNanos),
                millis(tlsNanos),
                millis(httpNanos),
                addressCount,
                family,
                true,
                false,
                reachable
                    ? ErrnoCategory.NONE
                    : errnoCategory
            );
        }

        /**
         * Times add up across repeated stages. With two addresses, for example, the TCP bucket
         * holds both connect attempts. Stages UNKNOWN and NONE are not timed.
         */
        private void finishStage() {
            long nowNanos = System.nanoTime();
            long elapsed = Math.max(0L, nowNanos - stageStartedNanos);
            switch (stage) {
                // Math.max turns the -1 sentinel into 0 before the first addition, so a stage that
                // ran always reports a non-negative time.
                case DNS: dnsNanos = Math.max(0L, dnsNanos) + elapsed; break;
                case SOCKET_CREATE_BIND:
                case TCP_CONNECT:
                case SOCKET_OPTIONS:
                    tcpNanos = Math.max(0L, tcpNanos) + elapsed; break;
                case TLS_HANDSHAKE:
                case TLS_IDENTITY:
                    tlsNanos = Math.max(0L, tlsNanos) + elapsed; break;
                case HTTP_WRITE:
                case HTTP_READ:
                case HTTP_PREFIX:
                    httpNanos = Math.max(0L, httpNanos) + elapsed; break;
                default: break;
            }
            // The next stage is timed from this point, so time spent between stages is counted in
            // the stage just entered.
            stageStartedNanos = nowNanos;
        }

        /**
         * Keeps the -1 sentinel and truncates otherwise, for example 1_999_999 ns becomes 1 ms.
         */
        private static long millis(long nanos) { return nanos < 0L ? -1L : nanos / 1_000_000L; }
    }

    /**
     * Operations the probe needs from the network. Any of them may throw; the probe code converts
     * thrown exceptions into signals or evidence.
     */
    interface Transport {
        boolean networkAvailable() throws Exception;
        boolean probeRawIpHttp() throws Exception;
        DomainAttempt probeDomainHttps(String domain) throws Exception;
    }

    @FunctionalInterface
    private interface ThrowingBooleanSupplier {
        boolean getAsBoolean() throws Exception;
    }

    /**
     * Immutable outcome of one probe. Null signals become NOT_TESTED, a null phase becomes NONE,
     * and the evidence list is held in unmodifiable form.
     */
    static final class Result {
        private final boolean networkAvailable;
        private final Signal rawIp;
        private final Signal dns;
        private final Signal domainHttps;
        private final FailurePhase failurePhase;
        private final boolean timedOut;
        private final long durationMs;
        private final List<DomainAttemptEvidence> domainAttempts;

        Result(
            boolean networkAvailable,
            Signal rawIp,
            Signal dns,
            Signal domainHttps,
            FailurePhase failurePhase,
            boolean timedOut,
            long durationMs
        ) {
            this(
                networkAvailable,
                rawIp,
                dns,
                domainHttps,
                failurePhase,
                timedOut,
                durationMs,
                Collections.<DomainAttemptEvidence>emptyList()
            );
        }

        private Result(
            boolean networkAvailable,
            Signal rawIp,
            Signal dns,
            Signal domainHttps,
            FailurePhase failurePhase,
            boolean timedOut,
            long durationMs,
            List<DomainAttemptEvidence> domainAttempts
        ) {
            this.networkAvailable = networkAvailable;
            this.rawIp = rawIp == null ? Signal.NOT_TESTED : rawIp;
            this.dns = dns == null ? Signal.NOT_TESTED : dns;
            this.domainHttps = domainHttps == null ? Signal.NOT_TESTED : domainHttps;
            this.failurePhase = failurePhase == null ? FailurePhase.NONE : failurePhase;
            this.timedOut = timedOut;
            this.durationMs = Math.max(0L, durationMs);
            // Copied into a new list, so later changes to the argument list do not show up in the
            // result.
            this.domainAttempts = Collections.unmodifiableList(
                new ArrayList<>(domainAttempts)
            );
        }

        boolean networkAvailable() {
            return networkAvailable;
        }

        Signal rawIp() {
            return rawIp;
        }

        Signal dns() {
            return dns;
        }

        Signal domainHttps() {
            return domainHttps;
        }

        /**
         * Same value as domainHttps(); domainHttpReachable() likewise delegates to the HTTPS
         * check.
         */
        Signal domainHttp() {
            return domainHttps;
        }

        boolean rawIpReachable() {
            return rawIp == Signal.REACHABLE;
        }

        boolean dnsReachable() {
            return dns == Signal.REACHABLE;
        }

        boolean domainHttpsReachable() {
            return domainHttps == Signal.REACHABLE;
        }

        boolean domainHttpReachable() {
            return domainHttpsReachable();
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

        List<DomainAttemptEvidence> domainAttempts() {
            return domainAttempts;
        }

        /**
         * Requires the raw-IP check too, so a raw result left NOT_TESTED after the grace period
         * makes this false even when DNS and HTTPS succeeded.
         */
        boolean allPathsReachable() {
            return networkAvailable
                && rawIp == Signal.REACHABLE
                && dns == Signal.REACHABLE
                && domainHttps == Signal.REACHABLE
                && !timedOut;
        }
    }

    /**
     * Shared between worker threads and the thread waiting in probe. Scalar state is in volatile
     * fields so a snapshot taken after a timeout sees the latest writes. The evidence list is only
     * touched inside synchronized methods.
     */
    private static final class Progress {
        private final long startedNanos;
        /**
         * networkChecked tells timeoutFailurePhase whether the network step ran at all, since
         * false here is also the initial value.
         */
        private volatile boolean networkAvailable;
        private volatile boolean networkChecked;
        private volatile boolean rawFinished;
        private volatile boolean webFinished;
        private volatile boolean finished;
        private volatile Signal rawIp = Signal.NOT_TESTED;
        private volatile Signal dns = Signal.NOT_TESTED;
        private volatile Signal domainHttps = Signal.NOT_TESTED;
        private final List<DomainAttemptEvidence> domainAttempts = new ArrayList<>();

        Progress(long startedNanos) {
            this.startedNanos = startedNanos;
        }

        /**
         * Creates null slots, one per domain up to MAX_DOMAIN_EVIDENCE; a null slot means that
         * domain has not reported.
         */
        synchronized void beginDomains(int domainCount) {
            int boundedCount = Math.min(MAX_DOMAIN_EVIDENCE, domainCount);
            for (int index = 0; index < boundedCount; index++) {
                domainAttempts.add(null);
            }
        }

        /**
         * Out-of-range indexes, including domains past the evidence cap, are silently dropped.
         */
        synchronized void recordDomain(int index, DomainAttemptEvidence evidence) {
            if (index < 0 || index >= domainAttempts.size()) return;
            domainAttempts.set(index, evidence);
        }

        /**
         * Replaces the slot with a selected copy; an empty slot is left as is.
         */
        synchronized void selectDomain(int index) {
            if (index < 0 || index >= domainAttempts.size()) return;
            DomainAttemptEvidence value = domainAttempts.get(index);
            if (value != null) domainAttempts.set(index, value.selectedCopy());
        }

        /**
         * Builds a copy with empty slots filled. They are marked incomplete and carry TIMEOUT when
         * the probe timed out, or UNKNOWN otherwise.
         */
        private synchronized List<DomainAttemptEvidence> domainSnapshot(boolean timedOut) {
            List<DomainAttemptEvidence> snapshot = new ArrayList<>();
            for (DomainAttemptEvidence entry : domainAttempts) {
                snapshot.add(entry == null
                    ? DomainAttemptEvidence.unknown(
                        elapsedMillis(startedNanos),
                        timedOut ? FailureKind.TIMEOUT : FailureKind.UNKNOWN,
                        false
                    )
                    : entry);
            }
            return snapshot;
        }

        void setNetworkAvailable(boolean networkAvailable) {
            this.networkAvailable = networkAvailable;
            this.networkChecked = true;
        }

        void setRawIp(Signal rawIp) {
            this.rawIp = rawIp == null ? Signal.UNREACHABLE : rawIp;
        }

        void setDns(Signal dns) {
            this.dns = dns == null ? Signal.UNREACHABLE : dns;
        }

        void setDomainHttps(Signal domainHttps) {
            this.domainHttps = domainHttps == null ? Signal.UNREACHABLE : domainHttps;
        }

        void finishRaw() {
            rawFinished = true;
        }

        void finishWeb() {
            webFinished = true;
        }

        void finish() {
            finished = true;
        }

        /**
         * Builds a Result from the current state; it can be called while workers are still
         * writing.
         */
        Result snapshot(boolean timedOutNow) {
            // A timeout after the web verdict is known, for example while only the raw check is
            // still running, is not reported as a timeout.
            boolean timedOut = timedOutNow && !webFinished;
            FailurePhase failurePhase = timedOut
                ? timeoutFailurePhase()
                : selectFailurePhase(networkAvailable, rawIp, dns, domainHttps);
            return new Result(
                networkAvailable,
                rawIp,
                dns,
                domainHttps,
                failurePhase,
                timedOut,
                elapsedMillis(startedNanos),
                domainSnapshot(timedOut)
            );
        }

        /**
         * After a timeout, blames the first layer that has no answer yet. Network comes first,
         * then DNS when it was never set, then HTTPS when it is not REACHABLE.
         */
        private FailurePhase timeoutFailurePhase() {
            if (!networkChecked) return FailurePhase.NETWORK;
            if (dns == Signal.NOT_TESTED) return FailurePhase.DNS;
            if (domainHttps != Signal.REACHABLE) return FailurePhase.DOMAIN_HTTPS;
            return selectFailurePhase(networkAvailable, rawIp, dns, domainHttps);
        }
    }

    /**
     * Transport whose sockets and DNS lookups go through the given Android Network, so the probe
     * traffic uses that network instead of the default route.
     */
    private static final class NetworkTransport implements Transport {
        private final Network network;

        NetworkTransport(Network network) {
            this.network = network;
        }

        /**
         * Availability only means a network handle was found; no traffic is sent here.
         */
        @Override
        public boolean networkAvailable() {
            return network != null;
        }

        /**
         * Opens a TCP connection to port 80 with a socket from the network's factory and sends a
         * HEAD request. Returns true when the reply starts with HTTP. Connect and read failures
         * are thrown to runBooleanProbe.
         */
        @Override
        public boolean probeRawIpHttp() throws Exception {
            if (network == null) return false;
            // When HostOverrides.localNet() returns a host name, that host is resolved with the
            // default resolver and used instead of the fixed address.
            InetAddress address = HostOverrides.localNet() == null ? InetAddress.getByAddress(RAW_IP_ADDRESS)
                : InetAddress.getByName(HostOverrides.localNet());
            try (Socket socket = network.getSocketFactory().createSocket()) {
                socket.connect(new InetSocketAddress(address, HTTP_PORT), CONNECT_TIMEOUT_MS);
                socket.setTcpNoDelay(true);
                return requestHttpPrefix(socket, RAW_IP_HOST_HEADER, HTTP_READ_TIMEOUT_MS);
            }
        }

        /**
         * Resolves the domain through the network and tries at most two addresses, IPv4 first. It
         * returns on the first address that completes TLS and gets an HTTP reply. Resolution
         * failure yields domainConnected false, while resolution followed by failed HTTPS yields
         * domainConnected true and httpsReachable false.
         */
        @Override
        public DomainAttempt probeDomainHttps(String domain) {
            AttemptObservation observation = new AttemptObservation();
            // A missing network or a blank domain finishes with stage UNKNOWN, because no stage
            // was entered.
            if (network == null || domain == null || domain.trim().isEmpty()) {
                return DomainAttempt.observed(false, false, observation.finish(false));
            }
            observation.enter(AttemptStage.DNS);
            InetAddress[] addresses;
            try {
                // With HostOverrides.localNet() set, DNS is replaced by that single host, resolved
                // with the default resolver, while TLS still verifies the original domain.
                addresses = HostOverrides.localNet() == null ? network.getAllByName(domain)
                    : new InetAddress[] {InetAddress.getByName(HostOverrides.localNet())};
            } catch (Exception dnsFailure) {
                observation.failed(dnsFailure);
                return DomainAttempt.observed(false, false, observation.finish(false));
            }
            // An empty answer is reported as a DNS-stage failure of kind OTHER.
            if (addresses == null || addresses.length == 0) {
                observation.failed(FailureKind.OTHER);
                return DomainAttempt.observed(false, false, observation.finish(false));
            }
            // Orders IPv4 addresses before all others and drops null entries. For example, [v6,
            // v4, v6] is tried as v4 then v6.
            List<InetAddress> ordered = new ArrayList<>();
            for (InetAddress address : addresses) {
                if (address instanceof Inet4Address) ordered.add(address);
            }
            for (InetAddress address : addresses) {
                if (address != null && !(address instanceof Inet4Address)) ordered.add(address);
            }
            for (int index = 0; index < Math.min(MAX_DOMAIN_ADDRESSES, ordered.size()); index++) {
                // The address is counted before the attempt, so failed addresses still appear in
                // addressCount and addressFamily.
                observation.address(ordered.get(index) instanceof Inet4Address);
                if (probeHttps(ordered.get(index), domain, observation)) {
                    return DomainAttempt.observed(true, true, observation.finish(true));
                }
            }
            // This point is reached only after every tried address failed; the failure stage and
            // kind come from the last attempt.
            return DomainAttempt.observed(true, false, observation.finish(false));
        }

        /**
         * Takes one address through socket creation, TCP connect, socket options, TLS handshake,
         * hostname check and HTTP exchange, entering each stage on the observation before the step
         * runs. Any IO or runtime failure is recorded there and yields false instead of
         * propagating.
         */
        private boolean probeHttps(InetAddress address, String domain, AttemptObservation observation) {
            if (address == null) return false;
            observation.enter(AttemptStage.SOCKET_CREATE_BIND);
            Socket plainSocket = null;
            try {
                plainSocket = network.getSocketFactory().createSocket();
                observation.enter(AttemptStage.TCP_CONNECT);
                plainSocket.connect(new InetSocketAddress(address, HTTPS_PORT), CONNECT_TIMEOUT_MS);
                observation.enter(AttemptStage.SOCKET_OPTIONS);
                plainSocket.setSoTimeout(TLS_READ_TIMEOUT_MS);
                plainSocket.setTcpNoDelay(true);
                observation.enter(AttemptStage.TLS_HANDSHAKE);
                SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                // The SNI host is the domain and autoClose is true, so closing the TLS socket also
                // closes the plain socket beneath it.
                try (SSLSocket tlsSocket = (SSLSocket) factory.createSocket(plainSocket, domain, HTTPS_PORT, true)) {
                    tlsSocket.setSoTimeout(TLS_READ_TIMEOUT_MS);
                    tlsSocket.startHandshake();
                    observation.enter(AttemptStage.TLS_IDENTITY);
                    // SSLSocket does not check the host name during the handshake, so the
                    // certificate is matched against the domain with the default HTTPS verifier; a
                    // mismatch is reported as an IDENTITY failure.
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(domain, tlsSocket.getSession())) {
                        observation.failed(FailureKind.IDENTITY);
                        return false;
                    }
                    return requestHttpPrefix(tlsSocket, domain, TLS_READ_TIMEOUT_MS, observation);
                }
            } catch (IOException | RuntimeException exception) {
                observation.failed(exception);
                return false;
            } finally {
                // Closes the plain socket on paths where the TLS wrapper never took ownership,
                // such as a failed connect.
                if (plainSocket != null) {
                    try {
                        plainSocket.close();
                    } catch (IOException ignored) {
                        // The socket is being discarded anyway.
                    }
                }
            }
        }

        private boolean requestHttpPrefix(
            Socket socket,
            String host,
            int readTimeoutMs
        ) throws IOException {
            return requestHttpPrefix(socket, host, readTimeoutMs, null);
        }

        /**
         * Sends a HEAD request with Connection: close and reads only the first four reply bytes.
         * Any HTTP status counts as success, whether 200, 404 or 500. The observation may be null,
         * as with the raw-IP call, in which case nothing is recorded.
         */
        private boolean requestHttpPrefix(
            Socket socket,
            String host,
            int readTimeoutMs,
            AttemptObservation observation
        ) throws IOException {
            if (observation != null) observation.enter(AttemptStage.HTTP_WRITE);
            socket.setSoTimeout(readTimeoutMs);
            OutputStream output = socket.getOutputStream();
            output.write((
                "HEAD / HTTP/1.1\r\n"
                    + "Host: " + host + "\r\n"
                    + "Connection: close\r\n"
                    + "Accept: */*\r\n"
                    + "\r\n"
            ).getBytes(StandardCharsets.US_ASCII));
            output.flush();
            if (observation != null) observation.enter(AttemptStage.HTTP_READ);

            byte[] buffer = new byte[HTTP_PREFIX.length];
            int read = readFully(socket.getInputStream(), buffer, buffer.length);
            // Fewer than four bytes means the peer closed early; this is recorded as an IO
            // failure.
            if (read != HTTP_PREFIX.length) {
                if (observation != null) observation.failed(FailureKind.IO);
                return false;
            }
            if (observation != null) observation.enter(AttemptStage.HTTP_PREFIX);
            // Four bytes that are not HTTP, for example a non-HTTP service on the port, are
            // recorded as an OTHER failure.
            for (int index = 0; index < HTTP_PREFIX.length; index++) {
                if (buffer[index] != HTTP_PREFIX[index]) {
                    if (observation != null) observation.failed(FailureKind.OTHER);
                    return false;
                }
            }
            return true;
        }

        /**
         * A single read may return fewer bytes than requested, so it loops until the buffer fills
         * or the stream ends. It returns the count actually read. A read timeout surfaces as the
         * SocketTimeoutException thrown by the socket.
         */
        private int readFully(InputStream input, byte[] buffer, int length) throws IOException {
            int offset = 0;
            while (offset < length) {
                int read = input.read(buffer, offset, length - offset);
                if (read < 0) break;
                offset += read;
            }
            return offset;
        }
    }

    /**
     * Every probe thread gets the same name and is a daemon, so a worker still stuck in a socket
     * call cannot keep the process from exiting.
     */
    private static final class DaemonThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ixrolio-android-dataplane-probe");
            thread.setDaemon(true);
            return thread;
        }
    }

}
