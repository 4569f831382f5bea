/*
 * Decides whether the current network lets traffic reach only whitelisted destinations, by running
 * five reachability checks in parallel and classifying their outcomes. A probe call hands runProbe
 * to a daemon worker, and runProbe fans the checks out on a five-thread pool. Each check writes
 * its Signal into a shared Progress object with volatile fields, so a snapshot taken at the
 * deadline keeps the finished signals and leaves the rest NOT_TESTED. The snapshot builds a
 * Result, whose constructor calls classify. NetworkTransport does the real socket I/O on one
 * chosen network, and startDetached plus resultIfReady let callers run the probe in the background
 * and poll it without blocking.
 */
package com.ixrolio.user;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class WhitelistModeProbe {
    /**
     * NOT_TESTED marks a check that was never scheduled or had not finished when the snapshot was
     * taken; a check that throws is recorded as UNREACHABLE, not NOT_TESTED.
     */
    enum Signal { NOT_TESTED, REACHABLE, UNREACHABLE }
    enum Verdict { WHITELIST, OPEN, UNKNOWN }

    /**
     * Also an upper cap: probe clamps any requested timeout into the range 1..2000 ms, so callers
     * cannot make a probe run longer.
     */
    static final long TOTAL_TIMEOUT_MS = 2000L;
    /**
     * Per-check cap; with the default 2000 ms budget each check gets min(1500, 2000) = 1500 ms,
     * leaving about 500 ms between the checks' own deadlines and the overall wait.
     */
    static final long PROBE_TIMEOUT_MS = 1500L;
    private static final int TCP_PORT = 443;
    private static final int QUIC_PORT = 443;
    private static final int DNS_PORT = 53;
    /**
     * Each TCP connect is limited both to this value and to the time left on its check's deadline,
     * so a 1500 ms check fits two full 700 ms attempts and then has 100 ms left.
     */
    private static final int TCP_CONNECT_TIMEOUT_MS = 700;
    private static final int QUIC_DATAGRAM_BYTES = 1200;
    private static final int DNS_RECEIVE_BUFFER_BYTES = 512;
    private static final int UDP_RECEIVE_BUFFER_BYTES = 1500;
    /**
     * At most this many resolvers are taken from the network's link properties, in the order they
     * are listed.
     */
    private static final int MAX_CARRIER_RESOLVERS = 2;
    // Minimum time left before the fallback domain is resolved and tried.
    private static final int MIN_RESOLVE_BUDGET_MS = 400;
    // Name queried against both the external and the carrier resolvers.
    private static final String DNS_PROBE_NAME = "probe-host.example";
    // Domestic hosts expected to stay reachable on TCP/443 even in whitelist mode; the domain is
    // resolved and tried only when the literal addresses fail.
    private static final String WHITELISTED_TCP_FALLBACK_DOMAIN = "ya.ru";
    private static final String[] WHITELISTED_TCP_TARGETS = {"77.88.55.242", "5.255.255.242"};
    // Endpoints sent a QUIC datagram on UDP/443; any reply counts as UDP/443 reachability.
    private static final String[] UDP443_TARGETS = {"77.88.55.242", "1.1.1.1", "8.8.8.8"};

    private WhitelistModeProbe() {
    }

    /**
     * Uses the default 2000 ms budget; the returned future completes with the same Result that
     * probeDetailed would return.
     */
    static Future<Result> startDetached(Context context) {
        return startDetached(context, TOTAL_TIMEOUT_MS);
    }

    /**
     * shutdown right after submit still lets the one queued task run, and the executor's thread
     * then ends on its own; the thread is a daemon, so a pending probe never keeps the process
     * alive.
     */
    static Future<Result> startDetached(Context context, long timeoutMillis) {
        ExecutorService executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
        try {
            return executor.submit(() -> probeDetailed(context, timeoutMillis));
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Maps every not-ready, cancelled or failed future to UNKNOWN, so callers never wait on the
     * probe.
     */
    static Verdict verdictIfReady(Future<Result> future) {
        Result result = resultIfReady(future);
        return result == null ? Verdict.UNKNOWN : result.verdict();
    }

    /**
     * get is reached only after isDone is true, so it returns at once instead of blocking; null
     * means no usable result yet.
     */
    static Result resultIfReady(Future<Result> future) {
        if (future == null || future.isCancelled() || !future.isDone()) {
            return null;
        }
        try {
            return future.get();
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag that catching InterruptedException cleared, so the
            // caller's thread still sees it.
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException | RuntimeException ignored) {
            return null;
        }
    }

    static Verdict probe(Context context) {
        return probeDetailed(context).verdict();
    }

    static Result probeDetailed(Context context) {
        return probeDetailed(context, TOTAL_TIMEOUT_MS);
    }

    /**
     * A new NetworkTransport is built on each call, so the chosen network and its resolver list
     * are read fresh for every probe.
     */
    static Result probeDetailed(Context context, long timeoutMillis) {
        return probe(new NetworkTransport(context), timeoutMillis);
    }

    static Result probe(Transport transport) {
        return probe(transport, TOTAL_TIMEOUT_MS);
    }

    /**
     * Blocks the caller for at most the clamped budget and always returns a Result, even on
     * timeout, interruption or worker failure.
     */
    static Result probe(Transport transport, long timeoutMillis) {
        final long startedNanos = System.nanoTime();
        final Progress progress = new Progress(startedNanos);
        // Examples: a request of 5000 ms becomes 2000, and 0 or a negative value becomes 1.
        final long boundedTimeoutMillis = Math.max(1L, Math.min(TOTAL_TIMEOUT_MS, timeoutMillis));
        ExecutorService executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
        // progress is shared between this thread and the worker; the worker fills it in and this
        // thread reads it through snapshot.
        Future<?> task = executor.submit(() -> runProbe(transport, progress, boundedTimeoutMillis));
        try {
            task.get(boundedTimeoutMillis, TimeUnit.MILLISECONDS);
            return progress.snapshot(false);
        } catch (TimeoutException ignored) {
            // On timeout the signals already recorded are kept, and the Result is flagged as timed
            // out.
            return progress.snapshot(true);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return progress.snapshot(true);
        } catch (ExecutionException | RuntimeException ignored) {
            // runProbe swallows its own failures, so this branch mostly covers errors around it;
            // the snapshot still reports whatever was recorded.
            return progress.snapshot(false);
        } finally {
            // Interrupting the worker makes runProbe leave its wait loop, and runProbe's finally
            // block then cancels the individual checks and shuts down their pool.
            task.cancel(true);
            executor.shutdownNow();
        }
    }

    /**
     * Any REACHABLE among external DNS, UDP/443 or foreign TCP/443 means OPEN, whatever the other
     * signals are. WHITELIST needs the exact pattern below. Example: external UNREACHABLE, carrier
     * NOT_TESTED (no carrier resolvers), UDP UNREACHABLE, foreign UNREACHABLE and whitelisted
     * REACHABLE gives UNKNOWN, because carrier DNS must be REACHABLE.
     */
    static Verdict classify(Signal externalDns,
                            Signal carrierDns,
                            Signal udp443,
                            Signal foreignTcp443,
                            Signal whitelistedTcp443) {
        // Null inputs are treated as NOT_TESTED, which can never satisfy either rule below on
        // their own.
        Signal external = normalize(externalDns);
        Signal carrier = normalize(carrierDns);
        Signal udp = normalize(udp443);
        Signal foreign = normalize(foreignTcp443);
        Signal whitelisted = normalize(whitelistedTcp443);
        if (external == Signal.REACHABLE
                || udp == Signal.REACHABLE
                || foreign == Signal.REACHABLE) {
            return Verdict.OPEN;
        }
        if (external == Signal.UNREACHABLE
                && carrier == Signal.REACHABLE
                && udp == Signal.UNREACHABLE
                && foreign == Signal.UNREACHABLE
                && whitelisted == Signal.REACHABLE) {
            return Verdict.WHITELIST;
        }
        return Verdict.UNKNOWN;
    }

    /**
     * With a null transport nothing is recorded, so every signal stays NOT_TESTED and the verdict
     * is UNKNOWN.
     */
    private static void runProbe(Transport transport, Progress progress, long totalBudgetMillis) {
        if (transport == null) {
            return;
        }
        // Every check gets the same timeout, capped at PROBE_TIMEOUT_MS.
        final int attemptTimeoutMs = (int) Math.max(1L, Math.min(PROBE_TIMEOUT_MS, totalBudgetMillis));
        // Five threads match the largest number of checks, so every scheduled check starts at once
        // and none waits in a queue.
        ExecutorService service = Executors.newFixedThreadPool(5, new DaemonThreadFactory());
        List<Future<?>> futures = new ArrayList<>();
        try {
            futures.add(service.submit(() -> progress.setExternalDns(runSignal(
                    () -> transport.externalDnsResponds(attemptTimeoutMs)))));
            // When carrier DNS is not known, its signal stays NOT_TESTED, which rules out a
            // WHITELIST verdict for this probe.
            if (transport.carrierDnsKnown()) {
                futures.add(service.submit(() -> progress.setCarrierDns(runSignal(
                        () -> transport.carrierDnsResponds(attemptTimeoutMs)))));
            }
            futures.add(service.submit(() -> progress.setUdp443(runSignal(
                    () -> transport.udp443Responds(attemptTimeoutMs)))));
            futures.add(service.submit(() -> progress.setForeignTcp443(runSignal(
                    () -> transport.foreignTcp443Reachable(attemptTimeoutMs)))));
            futures.add(service.submit(() -> progress.setWhitelistedTcp443(runSignal(
                    () -> transport.whitelistedTcp443Reachable(attemptTimeoutMs)))));
            // Waits for every check in turn; per-check failures are ignored because runSignal
            // already turned exceptions into UNREACHABLE. An interrupt from probe's cancel ends
            // the wait through the InterruptedException branch.
            for (int index = 0; index < futures.size(); index++) {
                try {
                    futures.get(index).get();
                } catch (ExecutionException | RuntimeException ignored) {
                }
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException ignored) {
            // Signals recorded before the failure are kept; the rest stay NOT_TESTED.
        } finally {
            // Runs on every exit path, so checks still running after a timeout or interrupt are
            // cancelled with interruption.
            for (int index = 0; index < futures.size(); index++) {
                futures.get(index).cancel(true);
            }
            service.shutdownNow();
        }
    }

    /**
     * Turns a boolean check into a Signal; true gives REACHABLE, and both false and any thrown
     * exception give UNREACHABLE.
     */
    private static Signal runSignal(ThrowingBooleanSupplier check) {
        try {
            return check.getAsBoolean() ? Signal.REACHABLE : Signal.UNREACHABLE;
        } catch (Exception ignored) {
            return Signal.UNREACHABLE;
        }
    }

    private static Signal normalize(Signal value) {
        return value == null ? Signal.NOT_TESTED : value;
    }

    /**
     * Clamped at 0 so the reported duration is never negative.
     */
    private static long elapsedMillis(long startedNanos) {
        return Math.max(0L, (System.nanoTime() - startedNanos) / 1_000_000L);
    }

    /**
     * Returns whole milliseconds, truncated. Example: 1.9 ms left gives 1, and 0.5 ms left gives
     * 0, which callers treat as an expired deadline.
     */
    private static int remainingMillis(long deadlineNanos) {
        long remainingNanos = deadlineNanos - System.nanoTime();
        if (remainingNanos <= 0L) {
            return 0;
        }
        return (int) Math.min(Integer.MAX_VALUE, TimeUnit.NANOSECONDS.toMillis(remainingNanos));
    }

    /**
     * Builds a 12-byte header followed by one question. For "probe-host.example" the labels are 10
     * and 7 characters long, so qnameLength = 1 + 11 + 8 = 20, plus 4 gives 24, and the packet is
     * 36 bytes. The leading 1 counts the terminating root byte, and the 4 counts QTYPE and QCLASS.
     */
    static byte[] buildDnsQuery(int transactionId, String domain) {
        if (domain == null || domain.isEmpty()) {
            throw new IllegalArgumentException("dns name required");
        }
        // split drops trailing empty strings, so "a.b." yields the labels a and b, while ".a" or
        // "a..b" produce an empty label and are rejected.
        String[] labels = domain.split("\\.");
        int qnameLength = 1;
        for (int index = 0; index < labels.length; index++) {
            int labelLength = labels[index].length();
            if (labelLength == 0 || labelLength > 63) {
                throw new IllegalArgumentException("dns label out of bounds");
            }
            qnameLength += 1 + labelLength;
        }
        qnameLength += 4;
        byte[] packet = new byte[12 + qnameLength];
        // Only the low 16 bits of transactionId are written, in big-endian order.
        packet[0] = (byte) ((transactionId >>> 8) & 0xff);
        packet[1] = (byte) (transactionId & 0xff);
        packet[2] = 0x01; // recursion desired
        // packet[4] stays zero, so the 16-bit QDCOUNT reads 1; every other header count stays
        // zero.
        packet[5] = 0x01; // QDCOUNT
        int offset = 12;
        for (int index = 0; index < labels.length; index++) {
            byte[] label = labels[index].getBytes(StandardCharsets.US_ASCII);
            packet[offset++] = (byte) label.length;
            System.arraycopy(label, 0, packet, offset, label.length);
            offset += label.length;
        }
        packet[offset++] = 0x00;   // root label
        packet[offset++] = 0x00;
        packet[offset++] = 0x01;   // QTYPE A
        packet[offset] = 0x00;     // QCLASS IN
        packet[offset + 1] = 0x01;
        return packet;
    }

    // QUIC long-header datagram with a reserved version, padded to the minimum Initial size.
    static byte[] buildQuicVersionNegotiationTrigger() {
        // Bytes after the header stay zero and serve as padding up to the full 1200-byte datagram.
        byte[] datagram = new byte[QUIC_DATAGRAM_BYTES];
        byte[] random = new byte[16];
        // A fresh SecureRandom is created on each call, so each datagram carries new random bytes.
        new SecureRandom().nextBytes(random);
        int offset = 0;
        datagram[offset++] = (byte) 0xC0;
        datagram[offset++] = 0x0A;
        datagram[offset++] = 0x0A;
        datagram[offset++] = 0x0A;
        datagram[offset++] = 0x0A;
        // Each 0x08 byte is followed by exactly eight bytes from random, first the first half and
        // then the second half of the 16 random bytes.
        datagram[offset++] = 0x08;
        System.arraycopy(random, 0, datagram, offset, 8);
        offset += 8;
        datagram[offset++] = 0x08;
        System.arraycopy(random, 8, datagram, offset, 8);
        return datagram;
    }

    /**
     * Counts a datagram as an answer only if it holds at least a full header, has the reply flag
     * set, and echoes one of the transaction IDs that were sent. Any such reply counts, whatever
     * its response code or answer count.
     */
    static boolean isDnsAnswer(byte[] response, int offset, int length, int[] expectedTransactionIds) {
        if (response == null || expectedTransactionIds == null || length < 12
                || offset < 0 || offset + length > response.length) {
            return false;
        }
        // The high bit of the third header byte is the reply flag; the queries built above leave
        // it clear, so a copy of an outgoing query is not taken as an answer.
        if ((response[offset + 2] & 0x80) == 0) {
            return false;
        }
        int transactionId = ((response[offset] & 0xff) << 8) | (response[offset + 1] & 0xff);
        for (int index = 0; index < expectedTransactionIds.length; index++) {
            if (expectedTransactionIds[index] == transactionId) {
                return true;
            }
        }
        return false;
    }

    private static InetAddress literalIpv4(String literal) {
        literal = literal == null ? null : HostOverrides.target(literal);
        if (literal == null) {
            return null;
        }
        String[] parts = literal.split("\\.");
        if (parts.length != 4) {
            return null;
        }
        byte[] octets = new byte[4];
        for (int index = 0; index < 4; index++) {
            int value;
            try {
                value = Integer.parseInt(parts[index]);
            } catch (NumberFormatException ignored) {
                return null;
            }
            if (value < 0 || value > 255) {
                return null;
            }
            octets[index] = (byte) value;
        }
        try {
            // getByAddress with four bytes builds the address directly, without a name lookup.
            return InetAddress.getByAddress(octets);
        } catch (UnknownHostException ignored) {
            return null;
        }
    }

    /**
     * Each check gets the per-check timeout and returns true when its target responded; a thrown
     * exception is recorded as UNREACHABLE. carrierDnsKnown decides whether the carrier DNS check
     * is scheduled at all.
     */
    interface Transport {
        boolean carrierDnsKnown();

        boolean externalDnsResponds(int timeoutMillis) throws Exception;

        boolean carrierDnsResponds(int timeoutMillis) throws Exception;

        boolean udp443Responds(int timeoutMillis) throws Exception;

        boolean foreignTcp443Reachable(int timeoutMillis) throws Exception;

        boolean whitelistedTcp443Reachable(int timeoutMillis) throws Exception;
    }

    /**
     * Lets a check throw checked exceptions, so that runSignal can map them to UNREACHABLE.
     */
    private interface ThrowingBooleanSupplier {
        boolean getAsBoolean() throws Exception;
    }

    /**
     * Immutable; the verdict is computed once, in the constructor, from the normalized signals, so
     * it always matches the signal getters.
     */
    static final class Result {
        private final Signal externalDns;
        private final Signal carrierDns;
        private final Signal udp443;
        private final Signal foreignTcp443;
        private final Signal whitelistedTcp443;
        private final Verdict verdict;
        private final boolean timedOut;
        private final long durationMs;

        /**
         * Null signals become NOT_TESTED, and a negative duration is clamped to 0.
         */
        Result(Signal externalDns,
               Signal carrierDns,
               Signal udp443,
               Signal foreignTcp443,
               Signal whitelistedTcp443,
               boolean timedOut,
               long durationMs) {
            this.externalDns = normalize(externalDns);
            this.carrierDns = normalize(carrierDns);
            this.udp443 = normalize(udp443);
            this.foreignTcp443 = normalize(foreignTcp443);
            this.whitelistedTcp443 = normalize(whitelistedTcp443);
            this.verdict = classify(this.externalDns, this.carrierDns,
                    this.udp443, this.foreignTcp443, this.whitelistedTcp443);
            this.timedOut = timedOut;
            this.durationMs = Math.max(0L, durationMs);
        }

        /**
         * All signals are NOT_TESTED, so classify returns UNKNOWN; the result is not marked as
         * timed out.
         */
        static Result unknown() {
            return new Result(Signal.NOT_TESTED, Signal.NOT_TESTED, Signal.NOT_TESTED,
                    Signal.NOT_TESTED, Signal.NOT_TESTED, false, 0L);
        }

        Verdict verdict() {
            return verdict;
        }

        Signal externalDns() {
            return externalDns;
        }

        Signal carrierDns() {
            return carrierDns;
        }

        Signal udp443() {
            return udp443;
        }

        Signal foreignTcp443() {
            return foreignTcp443;
        }

        Signal whitelistedTcp443() {
            return whitelistedTcp443;
        }

        boolean timedOut() {
            return timedOut;
        }

        long durationMs() {
            return durationMs;
        }

        boolean whitelistMode() {
            return verdict == Verdict.WHITELIST;
        }
    }

    /**
     * Each field is written by one check thread and read by snapshot on the probing thread;
     * volatile makes each finished signal visible. A snapshot can mix checks that finished with
     * others still running.
     */
    private static final class Progress {
        private final long startedNanos;
        private volatile Signal externalDns = Signal.NOT_TESTED;
        private volatile Signal carrierDns = Signal.NOT_TESTED;
        private volatile Signal udp443 = Signal.NOT_TESTED;
        private volatile Signal foreignTcp443 = Signal.NOT_TESTED;
        private volatile Signal whitelistedTcp443 = Signal.NOT_TESTED;

        Progress(long startedNanos) {
            this.startedNanos = startedNanos;
        }

        void setExternalDns(Signal value) {
            externalDns = normalize(value);
        }

        void setCarrierDns(Signal value) {
            carrierDns = normalize(value);
        }

        void setUdp443(Signal value) {
            udp443 = normalize(value);
        }

        void setForeignTcp443(Signal value) {
            foreignTcp443 = normalize(value);
        }

        void setWhitelistedTcp443(Signal value) {
            whitelistedTcp443 = normalize(value);
        }

        Result snapshot(boolean timedOut) {
            return new Result(externalDns, carrierDns, udp443, foreignTcp443,
                    whitelistedTcp443, timedOut, elapsedMillis(startedNanos));
        }
    }

    /**
     * Every socket is tied to the one network chosen in the constructor; when no network was
     * found, all checks return false and carrierDnsKnown is false.
     */
    private static final class NetworkTransport implements Transport {
        private static final String[] EXTERNAL_DNS_TARGETS = {"1.1.1.1", "8.8.8.8"};
        private static final String[] FOREIGN_TCP_TARGETS = {"1.1.1.1", "8.8.8.8"};

        private final Network network;
        private final List<InetAddress> carrierResolvers;

        /**
         * Uses the first network from IxroLioService.orderedUsableUnderlyingNetworks. A
         * RuntimeException is swallowed, leaving network null or keeping whatever resolvers were
         * collected before the failure.
         */
        NetworkTransport(Context context) {
            ArrayList<InetAddress> resolvers = new ArrayList<>();
            Network boundNetwork = null;
            try {
                ConnectivityManager connectivityManager = context == null
                        ? null
                        : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    List<Network> candidates = IxroLioService
                            .orderedUsableUnderlyingNetworks(context, null);
                    if (candidates != null && !candidates.isEmpty()) {
                        boundNetwork = candidates.get(0);
                    }
                    if (boundNetwork != null) {
                        collectCarrierResolvers(connectivityManager, boundNetwork, resolvers);
                    }
                }
            } catch (RuntimeException ignored) {
            }
            this.network = boundNetwork;
            // Wrapped as unmodifiable because the list is read concurrently by the check threads.
            this.carrierResolvers = Collections.unmodifiableList(resolvers);
        }

        /**
         * Takes DNS servers in their listed order, skipping nulls and any server that matches an
         * external probe resolver, so the carrier check does not repeat the external one. Example:
         * servers [external match, A, B, C] give [A, B].
         */
        private static void collectCarrierResolvers(ConnectivityManager connectivityManager,
                                                    Network boundNetwork,
                                                    List<InetAddress> resolvers) {
            LinkProperties linkProperties = connectivityManager.getLinkProperties(boundNetwork);
            if (linkProperties == null) {
                return;
            }
            List<InetAddress> dnsServers = linkProperties.getDnsServers();
            if (dnsServers == null) {
                return;
            }
            for (int index = 0; index < dnsServers.size()
                    && resolvers.size() < MAX_CARRIER_RESOLVERS; index++) {
                InetAddress candidate = dnsServers.get(index);
                if (candidate == null || isExternalProbeResolver(candidate)) {
                    continue;
                }
                // When HostOverrides.localNet() is non-null, the server's text form is parsed
                // again through literalIpv4 instead of being used directly.
                resolvers.add(HostOverrides.localNet() == null ? candidate : literalIpv4(candidate.getHostAddress()));
            }
        }

        /**
         * Compares text forms only, so the match is exact string equality against
         * EXTERNAL_DNS_TARGETS.
         */
        private static boolean isExternalProbeResolver(InetAddress address) {
            String literal = address.getHostAddress();
            if (literal == null) {
                return false;
            }
            for (int index = 0; index < EXTERNAL_DNS_TARGETS.length; index++) {
                if (EXTERNAL_DNS_TARGETS[index].equals(literal)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean carrierDnsKnown() {
            return network != null && !carrierResolvers.isEmpty();
        }

        @Override
        public boolean externalDnsResponds(int timeoutMillis) {
            List<InetAddress> targets = new ArrayList<>();
            for (int index = 0; index < EXTERNAL_DNS_TARGETS.length; index++) {
                InetAddress address = literalIpv4(EXTERNAL_DNS_TARGETS[index]);
                if (address != null) {
                    targets.add(address);
                }
            }
            return dnsResponds(targets, timeoutMillis);
        }

        @Override
        public boolean carrierDnsResponds(int timeoutMillis) {
            return dnsResponds(carrierResolvers, timeoutMillis);
        }

        /**
         * The deadline is fixed before the socket is created, so setup time counts against the
         * budget. One query goes to each resolver, each with its own random 16-bit ID, and the
         * first matching answer from any of them is enough.
         */
        private boolean dnsResponds(List<InetAddress> resolvers, int timeoutMillis) {
            if (network == null || resolvers == null || resolvers.isEmpty() || timeoutMillis <= 0) {
                return false;
            }
            long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                // Binding sends the packets over the chosen network rather than the process's
                // default route.
                network.bindSocket(socket);
                SecureRandom random = new SecureRandom();
                int[] transactionIds = new int[resolvers.size()];
                for (int index = 0; index < resolvers.size(); index++) {
                    transactionIds[index] = random.nextInt(1 << 16);
                    byte[] query = buildDnsQuery(transactionIds[index], DNS_PROBE_NAME);
                    socket.send(new DatagramPacket(query, query.length, resolvers.get(index), DNS_PORT));
                }
                return awaitDnsAnswer(socket, transactionIds, deadlineNanos);
            } catch (IOException | RuntimeException ignored) {
                return false;
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }

        /**
         * Packets that are not matching answers are discarded, and the socket timeout is set again
         * from the time left before each receive, so unrelated traffic cannot push the wait past
         * the deadline.
         */
        private boolean awaitDnsAnswer(DatagramSocket socket, int[] transactionIds, long deadlineNanos)
                throws IOException {
            // The 512-byte buffer is reused; a longer reply is cut short, but the header fields
            // that are checked lie in its first 12 bytes.
            byte[] buffer = new byte[DNS_RECEIVE_BUFFER_BYTES];
            while (true) {
                int remaining = remainingMillis(deadlineNanos);
                if (remaining <= 0) {
                    return false;
                }
                socket.setSoTimeout(remaining);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException ignored) {
                    return false;
                }
                if (isDnsAnswer(packet.getData(), packet.getOffset(), packet.getLength(), transactionIds)) {
                    return true;
                }
            }
        }

        @Override
        public boolean udp443Responds(int timeoutMillis) {
            if (network == null || timeoutMillis <= 0) {
                return false;
            }
            long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                network.bindSocket(socket);
                byte[] trigger = buildQuicVersionNegotiationTrigger();
                for (int index = 0; index < UDP443_TARGETS.length; index++) {
                    InetAddress address = literalIpv4(UDP443_TARGETS[index]);
                    if (address == null) {
                        continue;
                    }
                    socket.send(new DatagramPacket(trigger, trigger.length, address, QUIC_PORT));
                }
                int remaining = remainingMillis(deadlineNanos);
                if (remaining <= 0) {
                    return false;
                }
                socket.setSoTimeout(remaining);
                DatagramPacket response = new DatagramPacket(
                        new byte[UDP_RECEIVE_BUFFER_BYTES], UDP_RECEIVE_BUFFER_BYTES);
                socket.receive(response);
                return true;
            } catch (IOException | RuntimeException ignored) {
                return false;
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }

        @Override
        public boolean foreignTcp443Reachable(int timeoutMillis) {
            if (network == null || timeoutMillis <= 0) {
                return false;
            }
            long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
            for (int index = 0; index < FOREIGN_TCP_TARGETS.length; index++) {
                InetAddress address = literalIpv4(FOREIGN_TCP_TARGETS[index]);
                if (address == null) {
                    continue;
                }
                if (connects(address, deadlineNanos)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean whitelistedTcp443Reachable(int timeoutMillis) {
            if (network == null || timeoutMillis <= 0) {
                return false;
            }
            long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
            for (int index = 0; index < WHITELISTED_TCP_TARGETS.length; index++) {
                InetAddress address = literalIpv4(WHITELISTED_TCP_TARGETS[index]);
                if (address == null) {
                    continue;
                }
                if (connects(address, deadlineNanos)) {
                    return true;
                }
            }
            if (remainingMillis(deadlineNanos) < MIN_RESOLVE_BUDGET_MS) {
                return false;
            }
            InetAddress[] addresses;
            try {
                // When HostOverrides.localNet() is non-null, the domain goes through literalIpv4
                // instead of the network's resolver; a null from it is skipped by the IPv4 check
                // below.
                addresses = HostOverrides.localNet() != null
                        ? new InetAddress[] {literalIpv4(WHITELISTED_TCP_FALLBACK_DOMAIN)}
                        : network.getAllByName(WHITELISTED_TCP_FALLBACK_DOMAIN);
                if (addresses == null) {
                    return false;
                }
            } catch (Exception ignored) {
                return false;
            }
            for (int index = 0; index < addresses.length; index++) {
                InetAddress address = addresses[index];
                // Only IPv4 addresses are tried, and non-IPv4 entries are skipped.
                if (!(address instanceof Inet4Address)) {
                    continue;
                }
                if (connects(address, deadlineNanos)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The timeout is the smaller of 700 ms and the time left, and an expired deadline returns
         * false without opening a socket. The socket comes from the network's factory, so it is
         * bound to that network, and try-with-resources closes it on every path.
         */
        private boolean connects(InetAddress address, long deadlineNanos) {
            int connectTimeout = Math.min(TCP_CONNECT_TIMEOUT_MS, remainingMillis(deadlineNanos));
            if (connectTimeout <= 0) {
                return false;
            }
            try (Socket socket = network.getSocketFactory().createSocket()) {
                socket.connect(new InetSocketAddress(address, TCP_PORT), connectTimeout);
                return socket.isConnected();
            } catch (IOException | RuntimeException ignored) {
                return false;
            }
        }
    }

    /**
     * Probe threads are daemons so that they never keep the process alive; every probe thread gets
     * the same name.
     */
    private static final class DaemonThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ixrolio-whitelist-mode-probe");
            thread.setDaemon(true);
            return thread;
        }
    }
}
