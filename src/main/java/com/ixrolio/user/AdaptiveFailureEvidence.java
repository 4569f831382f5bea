/*
 * Captures a narrowly qualified egress-failure observation, binds it to a full snapshot of the
 * connection attempt that saw it, and later lets callers confirm that the same snapshot still
 * holds. Evidence moves through capture, an optional one-step generation advance via terminal, a
 * single publication that assigns a positive sequence, and finally matches. matches needs that
 * sequence acknowledged, an identical owner and an age under five seconds. Every instance is
 * immutable, and each step returns a new object or null when its precondition fails, so callers
 * must check for null at every stage.
 */
package com.ixrolio.user;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class AdaptiveFailureEvidence {
    /**
     * Freshness window in the caller's monotonic milliseconds; fresh() rejects an age equal to
     * this value, so the age must be at most 4,999 ms.
     */
    static final long MAX_AGE_MS = 5_000L;

    /**
     * Immutable identity of the attempt that produced a failure; two owners count as the same only
     * when every field matches and both pass valid().
     */
    static final class Owner {
        final int attemptId;
        final int generation;
        final int restartGeneration;
        final int credentialEpoch;
        final long authoritySeq;
        final int networkGeneration;
        final String token;
        final String deviceId;
        final String networkId;
        final String networkType;
        final String pathKey;

        /**
         * Null strings become empty so valid() and same() can call string methods without null
         * checks; an empty string then fails validation.
         */
        Owner(int attemptId, int generation, int restartGeneration, int credentialEpoch,
                long authoritySeq, int networkGeneration, String token, String deviceId,
                String networkId, String networkType, String pathKey) {
            this.attemptId = attemptId;
            this.generation = generation;
            this.restartGeneration = restartGeneration;
            this.credentialEpoch = credentialEpoch;
            this.authoritySeq = authoritySeq;
            this.networkGeneration = networkGeneration;
            this.token = safe(token);
            this.deviceId = safe(deviceId);
            this.networkId = safe(networkId);
            this.networkType = safe(networkType);
            this.pathKey = safe(pathKey);
        }

        /**
         * Copies every field except generation and leaves the check on the new value to
         * AdaptiveFailureEvidence.terminal.
         */
        Owner terminal(int nextGeneration) {
            return new Owner(attemptId, nextGeneration, restartGeneration, credentialEpoch,
                    authoritySeq, networkGeneration, token, deviceId, networkId, networkType, pathKey);
        }

        /**
         * networkId must be exactly 24 lowercase hex characters and pathKey exactly 64, the length
         * pathKey() emits; an empty pathKey, which pathKey() returns for any missing part,
         * therefore fails here.
         */
        boolean valid() {
            return attemptId >= 0
                    && generation >= 0
                    && restartGeneration >= 0
                    && credentialEpoch >= 0
                    && authoritySeq > 0L
                    && networkGeneration >= 0
                    && !token.isEmpty()
                    && !deviceId.isEmpty()
                    && networkId.matches("[0-9a-f]{24}")
                    && !networkType.isEmpty()
                    && !"unknown".equals(networkType)
                    && pathKey.matches("[0-9a-f]{64}");
        }

        boolean same(Owner other) {
            return other != null && valid() && other.valid()
                    && attemptId == other.attemptId
                    && generation == other.generation
                    && restartGeneration == other.restartGeneration
                    && credentialEpoch == other.credentialEpoch
                    && authoritySeq == other.authoritySeq
                    && networkGeneration == other.networkGeneration
                    && token.equals(other.token)
                    && deviceId.equals(other.deviceId)
                    && networkId.equals(other.networkId)
                    && networkType.equals(other.networkType)
                    && pathKey.equals(other.pathKey);
        }
    }

    final Owner owner;
    final long observedAtMs;
    final long publicationSeq;

    private AdaptiveFailureEvidence(Owner owner, long observedAtMs, long publicationSeq) {
        this.owner = owner;
        this.observedAtMs = observedAtMs;
        this.publicationSeq = publicationSeq;
    }

    static AdaptiveFailureEvidence capture(Owner owner, String code,
            boolean sourceVerified, boolean egressVerified,
            long observedAtMs, long monotonicNowMs) {
        // All five conditions must hold; any other code, an unverified source or egress, or a
        // stale timestamp yields null rather than evidence.
        if (owner != null && owner.valid()
                && "CORE_EGRESS_FAILED".equals(code)
                && sourceVerified && egressVerified
                && fresh(observedAtMs, monotonicNowMs)) {
            // A zero publication sequence marks the evidence as unpublished, which both terminal
            // and published require.
            return new AdaptiveFailureEvidence(owner, observedAtMs, 0L);
        }
        return null;
    }

    AdaptiveFailureEvidence terminal(int nextGeneration) {
        // Only unpublished evidence may advance, and only by exactly one generation: with owner
        // generation 3, nextGeneration 4 is accepted while 3 or 5 returns null.
        if (publicationSeq != 0L || nextGeneration <= owner.generation
                || nextGeneration - owner.generation != 1) return null;
        return new AdaptiveFailureEvidence(owner.terminal(nextGeneration), observedAtMs, 0L);
    }

    AdaptiveFailureEvidence published(long seq) {
        // Publication happens once: a second call on the returned object sees a nonzero sequence
        // and gets null, as does any seq of zero or below.
        return seq > 0L && publicationSeq == 0L
                ? new AdaptiveFailureEvidence(owner, observedAtMs, seq)
                : null;
    }

    /**
     * Freshness is checked again at query time, so published evidence that once matched stops
     * matching five seconds after observation.
     */
    boolean matches(Owner current, long acknowledgedSeq, long monotonicNowMs) {
        return publicationSeq > 0L
                && publicationSeq == acknowledgedSeq
                && owner.same(current)
                && fresh(observedAtMs, monotonicNowMs);
    }

    static String pathKey(String... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String part : parts) {
                // Any null or empty part aborts with an empty string, which Owner.valid() rejects
                // as a path key.
                if (part == null || part.isEmpty()) return "";
                byte[] encoded = part.getBytes(StandardCharsets.UTF_8);
                // Each part is prefixed with its UTF-8 byte length and a colon, so "ab","c" hashes
                // "2:ab1:c" while "a","bc" hashes "1:a2:bc", and different splits of the same text
                // give different digests.
                digest.update((encoded.length + ":").getBytes(StandardCharsets.US_ASCII));
                digest.update(encoded);
            }
            StringBuilder out = new StringBuilder(64);
            byte[] raw = digest.digest();
            for (byte value : raw) {
                // Masking with 0xff keeps negative bytes as two lowercase hex digits, giving the
                // 64-character form valid() expects.
                out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every standard Java platform must provide SHA-256, so this branch only signals a
            // broken runtime.
            throw new AssertionError(e);
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static boolean fresh(long observedAtMs, long monotonicNowMs) {
        // Requires a positive observation time no later than now: observed 1000 with now 5999 is
        // fresh, now 6000 is stale, and now 999 is rejected.
        return observedAtMs > 0L && monotonicNowMs >= observedAtMs
                && monotonicNowMs - observedAtMs < MAX_AGE_MS;
    }
}
