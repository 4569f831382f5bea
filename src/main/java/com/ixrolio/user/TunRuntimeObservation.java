/*
 * Records, for one tunnel setup attempt at a time, how many addresses and routes were accepted or
 * rejected, whether DNS was installed, which network type underlies the tunnel, and whether the
 * included routes cover the whole IPv4 or IPv6 space. beginTunAttempt numbers a new attempt and
 * wipes all per-attempt state. The accepted, rejected and mark methods then add to that state, and
 * snapshot copies it into an immutable TunRuntimeSnapshot. Every non-private method synchronizes
 * on the instance. The same monitor is what awaitEstablishOutcome waits on, and markEstablished or
 * an establish rejection wakes it. Included routes feed a per-family prefix trie whose root flag
 * becomes the snapshot's coverage value.
 */
package com.ixrolio.user;

import java.net.InetAddress;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

final class TunRuntimeObservation {
    /**
     * Operations whose failures rejected() counts; each name is stored lowercase with hyphens, so
     * INCLUDED_ROUTE is recorded as "included-route".
     */
    enum RejectedOperation {
        ADDRESS,
        INCLUDED_ROUTE,
        EXCLUDED_ROUTE,
        DNS,
        UNDERLYING,
        ESTABLISH
    }

    /**
     * Byte lengths 4 and 16 select IPv4 or IPv6 parsing and give trie depths of 32 and 128 bits.
     */
    private final PrefixCoverage ipv4RouteCoverage = new PrefixCoverage(4);
    private final PrefixCoverage ipv6RouteCoverage = new PrefixCoverage(16);

    /**
     * The sequence only grows and is never reset, while attemptId holds its value for the current
     * attempt. The first attempt is therefore 1, and a snapshot taken before any attempt reports
     * 0.
     */
    private long attemptSequence;
    private long attemptId;
    private boolean established;
    private int ipv4AddressCount;
    private int ipv6AddressCount;
    private int ipv4IncludedRouteCount;
    private int ipv6IncludedRouteCount;
    private int ipv4ExcludedRouteCount;
    private int ipv6ExcludedRouteCount;
    private boolean dnsInstalled;
    private String underlyingType = TunRuntimeSnapshot.NONE;
    private int rejectedAddressCount;
    private int rejectedIncludedRouteCount;
    private int rejectedExcludedRouteCount;
    private int rejectedDnsCount;
    private int rejectedUnderlyingCount;
    private int rejectedEstablishCount;
    private String lastRejectedOperation = TunRuntimeSnapshot.NONE;
    private String lastFailureClass = TunRuntimeSnapshot.NONE;

    /**
     * The id is incremented before the reset, so a later snapshot shows the new id with every
     * counter zeroed and coverage cleared.
     */
    synchronized void beginTunAttempt() {
        attemptId = ++attemptSequence;
        resetAttemptState();
    }

    synchronized void acceptedAddress(boolean ipv6) {
        if (ipv6) {
            ipv6AddressCount++;
        } else {
            ipv4AddressCount++;
        }
    }

    /**
     * Only included routes update the coverage trie; excluded routes are counted but never
     * subtract from coverage.
     */
    synchronized void acceptedIncludedRoute(boolean ipv6, String address, int prefixLength) {
        if (ipv6) {
            ipv6IncludedRouteCount++;
            ipv6RouteCoverage.add(address, prefixLength);
        } else {
            ipv4IncludedRouteCount++;
            ipv4RouteCoverage.add(address, prefixLength);
        }
    }

    synchronized void acceptedExcludedRoute(boolean ipv6) {
        if (ipv6) {
            ipv6ExcludedRouteCount++;
        } else {
            ipv4ExcludedRouteCount++;
        }
    }

    synchronized void acceptedDns() {
        dnsInstalled = true;
    }

    /**
     * Returns true only when the normalized type differs from the stored one. For example, with
     * "wifi" stored, passing " WiFi " normalizes to "wifi" and returns false, and any unrecognized
     * value is stored as "other".
     */
    synchronized boolean updateUnderlyingType(String type) {
        String nextType = TunRuntimeSnapshot.safeUnderlyingType(type);
        if (nextType.equals(underlyingType)) return false;
        underlyingType = nextType;
        return true;
    }

    synchronized void rejected(RejectedOperation operation, Throwable failure) {
        // A null operation is counted as an establish rejection, which also wakes any waiters.
        RejectedOperation safeOperation = operation == null ? RejectedOperation.ESTABLISH : operation;
        switch (safeOperation) {
            case ADDRESS -> rejectedAddressCount++;
            case INCLUDED_ROUTE -> rejectedIncludedRouteCount++;
            case EXCLUDED_ROUTE -> rejectedExcludedRouteCount++;
            case DNS -> rejectedDnsCount++;
            case UNDERLYING -> rejectedUnderlyingCount++;
            case ESTABLISH -> rejectedEstablishCount++;
        }
        // Only the latest rejection's operation and exception class are kept; earlier rejections
        // survive only as counts.
        lastRejectedOperation = safeOperation.name().toLowerCase(Locale.ROOT).replace('_', '-');
        lastFailureClass = failureClass(failure);
        // Only establish rejections end a wait in awaitEstablishOutcome, so other rejections leave
        // waiters blocked until success, timeout or interrupt.
        if (safeOperation == RejectedOperation.ESTABLISH) {
            notifyAll();
        }
    }

    synchronized void markEstablished() {
        established = true;
        notifyAll();
    }

    /**
     * Returns true if the attempt is established by the deadline, and false after an establish
     * rejection or a timeout. A non-positive timeout reports the current state without waiting.
     */
    synchronized boolean awaitEstablishOutcome(long timeoutMillis) throws InterruptedException {
        if (established || rejectedEstablishCount > 0 || timeoutMillis <= 0) {
            return established;
        }
        // The deadline comes from nanoTime, so a spurious wakeup or an unrelated notify waits
        // again only for the time that is left.
        long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        while (!established && rejectedEstablishCount == 0) {
            long remainingNanos = deadlineNanos - System.nanoTime();
            if (remainingNanos <= 0) break;
            // Rounding down to milliseconds can give 0, and wait(0) blocks with no limit, so the
            // wait is at least 1 ms; for example, 400000 ns left gives wait(1).
            long waitMillis = Math.max(1L, TimeUnit.NANOSECONDS.toMillis(remainingNanos));
            wait(waitMillis);
        }
        return established;
    }

    /**
     * Returns true only on the change from established to closed, so a repeated close returns
     * false; the counters and attempt id stay as they were.
     */
    synchronized boolean markClosed() {
        if (!established) return false;
        established = false;
        return true;
    }

    /**
     * Copying under the lock makes all values come from one consistent moment; each coverage trie
     * is reduced to its root flag.
     */
    synchronized TunRuntimeSnapshot snapshot() {
        return new TunRuntimeSnapshot(
                attemptId,
                established,
                ipv4AddressCount,
                ipv6AddressCount,
                ipv4IncludedRouteCount,
                ipv6IncludedRouteCount,
                ipv4ExcludedRouteCount,
                ipv6ExcludedRouteCount,
                ipv4RouteCoverage.complete(),
                ipv6RouteCoverage.complete(),
                dnsInstalled,
                underlyingType,
                rejectedAddressCount,
                rejectedIncludedRouteCount,
                rejectedExcludedRouteCount,
                rejectedDnsCount,
                rejectedUnderlyingCount,
                rejectedEstablishCount,
                lastRejectedOperation,
                lastFailureClass);
    }

    private void resetAttemptState() {
        established = false;
        ipv4AddressCount = 0;
        ipv6AddressCount = 0;
        ipv4IncludedRouteCount = 0;
        ipv6IncludedRouteCount = 0;
        ipv4ExcludedRouteCount = 0;
        ipv6ExcludedRouteCount = 0;
        ipv4RouteCoverage.clear();
        ipv6RouteCoverage.clear();
        dnsInstalled = false;
        underlyingType = TunRuntimeSnapshot.NONE;
        rejectedAddressCount = 0;
        rejectedIncludedRouteCount = 0;
        rejectedExcludedRouteCount = 0;
        rejectedDnsCount = 0;
        rejectedUnderlyingCount = 0;
        rejectedEstablishCount = 0;
        lastRejectedOperation = TunRuntimeSnapshot.NONE;
        lastFailureClass = TunRuntimeSnapshot.NONE;
    }

    /**
     * Keeps only the simple class name, and only if it is 1 to 64 identifier characters. A null
     * failure, or a name failing that check, becomes "unknown"; anonymous classes have an empty
     * simple name and so also give "unknown".
     */
    private static String failureClass(Throwable failure) {
        if (failure == null) return "unknown";
        String name = failure.getClass().getSimpleName();
        if (name == null || name.isEmpty() || !name.matches("[A-Za-z0-9_$]{1,64}")) return "unknown";
        return name;
    }

    // Binary trie over address bits; the root becomes covered once the added
    // prefixes together span the whole address space.
    private static final class PrefixCoverage {
        private final int byteLength;
        private Node root = new Node();

        PrefixCoverage(int byteLength) {
            this.byteLength = byteLength;
        }

        void clear() {
            root = new Node();
        }

        boolean complete() {
            return root.covered;
        }

        /**
         * Does nothing for an out-of-range prefix length, an unparsable literal, or a space that
         * is already fully covered. Otherwise it walks one node per prefix bit and creates missing
         * children. It stops early at a covered node, because that prefix already contains the new
         * one.
         */
        void add(String literal, int prefixLength) {
            int maxPrefix = byteLength * 8;
            if (prefixLength < 0 || prefixLength > maxPrefix) return;
            byte[] address = parseLiteral(literal, byteLength);
            if (address == null) return;
            if (root.covered) return;

            // A /0 route covers everything at once, and dropping the children keeps the trie
            // minimal.
            if (prefixLength == 0) {
                root.covered = true;
                root.zero = null;
                root.one = null;
                return;
            }

            // Holds every node from the root down to the prefix's node, so the merge can walk back
            // up without parent links.
            Node[] path = new Node[prefixLength + 1];
            Node current = root;
            path[0] = current;
            for (int index = 0; index < prefixLength; index++) {
                if (current.covered) return;
                boolean bit = bitAt(address, index);
                Node next = bit ? current.one : current.zero;
                if (next == null) {
                    next = new Node();
                    if (bit) {
                        current.one = next;
                    } else {
                        current.zero = next;
                    }
                }
                current = next;
                path[index + 1] = current;
            }

            // Marking this node covered and dropping its children absorbs any more specific
            // prefixes added earlier beneath it.
            current.covered = true;
            current.zero = null;
            current.one = null;

            // Merge upward: a parent is covered when both of its children are.
            for (int index = prefixLength - 1; index >= 0; index--) {
                Node candidate = path[index];
                if (candidate.zero == null
                        || !candidate.zero.covered
                        || candidate.one == null
                        || !candidate.one.covered) {
                    return;
                }
                candidate.covered = true;
                candidate.zero = null;
                candidate.one = null;
            }
        }

        /**
         * A null or blank literal yields null. IPv4 uses strict dotted-quad parsing, and for IPv6
         * a literal without a colon is rejected before getByName. A result that is not 16 bytes is
         * dropped, such as the 4-byte address Java returns for an IPv4-mapped literal.
         */
        private static byte[] parseLiteral(String literal, int byteLength) {
            String normalized = literal == null ? "" : literal.trim();
            if (normalized.isEmpty()) return null;

            if (byteLength == 4) return parseIpv4(normalized);
            if (byteLength != 16 || normalized.indexOf(':') < 0) return null;

            try {
                byte[] address = InetAddress.getByName(normalized).getAddress();
                return address.length == byteLength ? address : null;
            } catch (Exception ignored) {
                return null;
            }
        }

        private static byte[] parseIpv4(String value) {
            String[] parts = value.split("\\.", -1);
            if (parts.length != 4) return null;

            byte[] address = new byte[4];
            for (int index = 0; index < parts.length; index++) {
                if (parts[index].isEmpty() || !parts[index].matches("[0-9]{1,3}")) return null;
                int octet;
                try {
                    octet = Integer.parseInt(parts[index]);
                } catch (NumberFormatException ignored) {
                    return null;
                }
                // A field such as "256" passes the digit pattern but is rejected here.
                if (octet < 0 || octet > 255) return null;
                address[index] = (byte) octet;
            }
            return address;
        }

        private static boolean bitAt(byte[] address, int bitIndex) {
            int value = address[bitIndex >>> 3] & 0xff;
            int shift = 7 - (bitIndex & 7);
            return ((value >>> shift) & 1) != 0;
        }

        /**
         * A node is covered when every address under its prefix is covered; covered nodes keep no
         * children.
         */
        private static final class Node {
            Node zero;
            Node one;
            boolean covered;
        }
    }
}
