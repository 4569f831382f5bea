package com.ixrolio.user;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Decides whether a previously persisted, already-authenticated connection
 * bundle may be reused without contacting the auth API.
 *
 * <p>This is transport-material validation only; it never authenticates a
 * user.</p>
 */
final class AuthenticatedBundleCachePolicy {
    /**
     * 1 MiB = 1,048,576 bytes, meant to be compared with utf8PayloadBytes.
     */
    static final int MAX_BUNDLE_BYTES = 1024 * 1024;
    static final int MAX_CANDIDATES = 32;

    private AuthenticatedBundleCachePolicy() {
    }

    static boolean isUsable(long cachedAtMs, long nowMs, long ttlMs, int bundleBytes,
                            int candidateCount, String storedHost, String storedPrefix,
                            String currentHost, String currentPrefix) {
        if (!ConnectionPolicy.isCacheFresh(cachedAtMs, cachedAtMs + ttlMs, nowMs)) return false;
        // A bundle with zero bytes or zero candidates is never usable.
        if (bundleBytes <= 0 || bundleBytes > MAX_BUNDLE_BYTES
                || candidateCount <= 0 || candidateCount > MAX_CANDIDATES) return false;

        // Reuse only when the stored host and prefix are non-empty and match the
        // current ones exactly.
        String expectedHost = safe(currentHost);
        // Values are trimmed, so a stored " host " matches "host".
        String expectedPrefix = safe(currentPrefix);
        return !expectedHost.isEmpty() && !expectedPrefix.isEmpty()
                && expectedHost.equals(safe(storedHost))
                && expectedPrefix.equals(safe(storedPrefix));
    }

    /**
     * Null and empty both count as 0 bytes, which isUsable rejects.
     */
    static int utf8PayloadBytes(String value) {
        return value == null || value.isEmpty() ? 0 :
                value.getBytes(StandardCharsets.UTF_8).length;
    }

    // Accepts only millisecond UTC with a literal Z. A non-strict parser
    // would make equivalent dates (and multiple textual spellings of one
    // instant) compare as different identities.
    static long parseCanonicalServerExpiryMs(String value) {
        if (value == null || !value.matches(
                "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z")) return 0L;
        try {
            SimpleDateFormat format = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over.
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date parsed = format.parse(value);
            // The round trip must reproduce the input exactly, giving one spelling per instant.
            if (parsed == null || !value.equals(format.format(parsed))) return 0L;
            return parsed.getTime();
        } catch (Exception rejected) {
            // 0 means rejected, for every failure.
            return 0L;
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    static boolean isVerifiedServerExpiryUsable(boolean serverExpirySigned,
                                                long serverExpiryMs,
                                                long nowMs) {
        // Fail closed for unsigned or expired values without trying to
        // distinguish those cases.
        return serverExpirySigned && serverExpiryMs > nowMs;
    }
    /**
     * 0 never matches, even when both values are 0.
     */
    static boolean matchesExactServerExpiry(long serverExpiryMs,
                                            long currentServerExpiryMs) {
        return serverExpiryMs > 0 && serverExpiryMs == currentServerExpiryMs;
    }
}
