package com.ixrolio.user;

import java.util.regex.Pattern;

/**
 * Masks secrets and identifiers in text written to diagnostic files: bearer tokens, key=value
 * secrets, UUIDs, IP addresses and long opaque tokens. Dotted names are left alone, so class
 * names and stack frames stay readable. Never throws; null gives "".
 */
final class DiagnosticSanitizer {
    private static final Pattern BEARER = Pattern.compile("(?i)\\bbearer\\s+[^\\s,;\"']+");
    private static final Pattern SECRET = Pattern.compile(
            "(?i)\\b(password|secret|token|private[_-]?key|public[_-]?key|uuid|short[_-]?id|device[_-]?id|authorization)"
                    + "(\"?\\s*[:=]\\s*\"?)[^,\\s}\"&]+");
    private static final Pattern UUID = Pattern.compile(
            "(?i)\\b[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\b");
    private static final Pattern IPV4 = Pattern.compile("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b");
    private static final Pattern IPV6 = Pattern.compile(
            "(?i)(?<![\\w:])(?:[0-9a-f]{1,4}:){2,7}[0-9a-f]{1,4}(?![\\w:])|(?<![\\w:])(?:[0-9a-f]{1,4}(?::[0-9a-f]{1,4})*)?::(?:[0-9a-f]{1,4}(?::[0-9a-f]{1,4})*)?(?![\\w:])");
    private static final Pattern LONG_TOKEN = Pattern.compile("[A-Za-z0-9_+/=-]{28,}");

    private DiagnosticSanitizer() {
    }

    static String redact(String text) {
        if (text == null) return "";
        try {
            String out = BEARER.matcher(text).replaceAll("Bearer [redacted]");
            out = SECRET.matcher(out).replaceAll("$1$2[redacted]");
            out = UUID.matcher(out).replaceAll("[uuid]");
            out = IPV4.matcher(out).replaceAll("[ip]");
            out = IPV6.matcher(out).replaceAll("[ipv6]");
            return LONG_TOKEN.matcher(out).replaceAll("[token]");
        } catch (RuntimeException e) {
            return "";
        }
    }
}
