/*
 * Turns free-form user text into deduplicated, sorted exact-domain, domain-suffix and IP-CIDR
 * lists. normalize splits the input into tokens and passes each to parse. parse tries an IP or
 * CIDR reading first, then strips suffix markers and URL parts, converts the host to lowercase
 * ASCII and validates it. extractHost, normalizeIpOrCidr and the isIpv4/isIpv6 checks support that
 * path. Result renders the lists as rule-set source JSON or as a joined string, and carries counts
 * of accepted and rejected tokens.
 */
package com.ixrolio.user;

import android.text.TextUtils;

import java.net.IDN;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Canonical conversion from mixed user path-rule input into sing-box
 * rule_set version 4 source JSON.
 */
final class DomainRuleNormalizer {
    /**
     * MAX_INPUT_LENGTH bounds one trimmed token, not the whole input. MAX_RULES bounds accepted
     * tokens, and a multi-label host adds both an exact and a suffix entry, so ruleCount can reach
     * twice this value.
     */
    static final int MAX_INPUT_LENGTH = 2048;
    static final int MAX_RULES = 512;
    private static final int MIN_IPV4_BYPASS_PREFIX = 8;
    private static final int MIN_IPV6_BYPASS_PREFIX = 16;

    private DomainRuleNormalizer() {}

    /**
     * normalize fills the lists already deduplicated, sorted and unmodifiable. acceptedInputCount
     * counts tokens that parsed, duplicates included; rejectedCount counts tokens that failed or
     * came after the cap.
     */
    final static class Result {
        final List<String> domains;
        final List<String> domainSuffixes;
        final List<String> ipCidrs;
        final int rejectedCount;
        final int acceptedInputCount;

        Result(List<String> domains, List<String> domainSuffixes,
               List<String> ipCidrs, int rejectedCount,
               int acceptedInputCount) {
            this.domains = domains;
            this.domainSuffixes = domainSuffixes;
            this.ipCidrs = ipCidrs;
            this.rejectedCount = rejectedCount;
            this.acceptedInputCount = acceptedInputCount;
        }

        static Result empty() {
            return new Result(Collections.<String>emptyList(),
                Collections.<String>emptyList(),
                Collections.<String>emptyList(), 0, 0);
        }

        int ruleCount() {
            return domains.size() + domainSuffixes.size() + ipCidrs.size();
        }

        /**
         * With every list empty, a fixed document with an empty rules array is returned instead of
         * a rule object with no fields; otherwise all non-empty lists share one rule object.
         */
        String sourceJson() {
            if (domains.isEmpty() && domainSuffixes.isEmpty()
                    && ipCidrs.isEmpty()) {
                return "{\"version\":4,\"rules\":[]}\n";
            }
            StringBuilder json = new StringBuilder();
            json.append("{\"version\":4,\"rules\":[{");
            boolean written = false;
            // Each appendArray call returns whether anything has been written so far, so the next
            // array gets a leading comma only when needed: with no exact domains, domain_suffix
            // opens the object without one.
            written = appendArray(json, "domain", domains, written);
            written = appendArray(json, "domain_suffix", domainSuffixes,
                written);
            appendArray(json, "ip_cidr", ipCidrs, written);
            json.append("}]}\n");
            return json.toString();
        }

        /**
         * Fixed markers separate the categories, so moving a value from one list to another
         * changes the string; because the lists are sorted and deduplicated, the same tokens in
         * any order give the same string.
         */
        String canonicalSignatureInput() {
            return TextUtils.join("\n", domains)
                + "\n--suffix--\n"
                + TextUtils.join("\n", domainSuffixes)
                + "\n--cidr--\n"
                + TextUtils.join("\n", ipCidrs);
        }

        private static boolean appendArray(StringBuilder json, String name,
                                           List<String> values,
                                           boolean commaNeeded) {
            if (values == null || values.isEmpty()) return commaNeeded;
            if (commaNeeded) json.append(',');
            json.append('"').append(name).append("\":[");
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) json.append(',');
                json.append('"').append(jsonEscape(values.get(i))).append('"');
            }
            json.append(']');
            return true;
        }

        private static String jsonEscape(String value) {
            return value.replace("\\", "\\\\").replace("\"", "\\\"");
        }
    }

    static Result normalize(String raw) {
        if (raw == null || raw.trim().isEmpty()) return Result.empty();
        // The input is split on CR, LF, comma and semicolon, with runs of separators collapsed. A
        // leading separator still yields an empty first token, which the blank check skips.
        String[] lines = raw.split("[\\r\\n,;]+");
        Set<String> domains = new LinkedHashSet<>();
        Set<String> domainSuffixes = new LinkedHashSet<>();
        Set<String> ipCidrs = new LinkedHashSet<>();
        int rejected = 0;
        int tokenCount = 0;
        for (String line : lines) {
            if (line == null || line.trim().isEmpty()) continue;
            // Once MAX_RULES tokens have been accepted, every later non-blank token is counted as
            // rejected without being parsed.
            if (tokenCount >= MAX_RULES) {
                rejected++;
                continue;
            }
            Parsed parsed = parse(line);
            if (parsed == null) {
                rejected++;
                continue;
            }
            tokenCount++;
            if (parsed.cidr != null) {
                ipCidrs.add(parsed.cidr);
            } else {
                if (parsed.exactDomain != null) domains.add(parsed.exactDomain);
                if (parsed.domainSuffix != null) {
                    domainSuffixes.add(parsed.domainSuffix);
                }
            }
        }
        return new Result(sorted(domains), sorted(domainSuffixes),
            sorted(ipCidrs), rejected, tokenCount);
    }

    private static List<String> sorted(Set<String> values) {
        List<String> out = new ArrayList<>(values);
        Collections.sort(out);
        return Collections.unmodifiableList(out);
    }

    private static Parsed parse(String input) {
        String value = input == null ? "" : input.trim();
        if (value.isEmpty() || value.length() > MAX_INPUT_LENGTH) return null;
        if (containsControl(value)) return null;
        // IP input becomes a CIDR rule. Raw IPs must not be inferred as
        // TLDs, and CIDR syntax must not be parsed as a hostname.
        String cidr = normalizeIpOrCidr(value);
        if (cidr != null) return Parsed.cidr(cidr);
        // A bracketed token that did not parse as an IP literal is refused rather than handed to
        // the host parser.
        if (value.startsWith("[")) return null;
        int slash = value.indexOf('/');
        if (slash > 0) {
            String prefixHost = value.substring(0, slash);
            if (isIpv4(prefixHost) || isIpv6(prefixHost)) return null;
        }
        // Both *.example.com and .example.com mark suffix intent; the marker is stripped and its
        // kind kept for the single-label check below.
        boolean explicitSuffix = value.startsWith("*.");
        boolean bareSuffix = value.startsWith(".");
        if (explicitSuffix) value = value.substring(2);
        else if (bareSuffix) value = value.substring(1);
        slash = value.indexOf('/');
        if (slash > 0) {
            String prefixHost = value.substring(0, slash);
            if (isIpv4(prefixHost) || isIpv6(prefixHost)) return null;
        }
        // Scheme, credentials, port, query and path are dropped; only the
        // host is kept, so a pasted URL still yields a rule.
        String host = extractHost(value);
        if (host == null || host.isEmpty()) return null;
        while (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        // Trailing dots were removed above, so example.com. yields the same rules as example.com;
        // a host made only of dots ends up empty and is refused.
        if (host.isEmpty()) return null;
        cidr = normalizeIpOrCidr(host);
        if (cidr != null) return Parsed.cidr(cidr);
        // Digits-and-dots input must be an IP. Do not turn a malformed literal
        // such as 999.1.1.1 into a DNS exact-domain rule.
        if (host.matches("[0-9.]+")) return null;
        String ascii;
        try {
            // IDN conversion with STD3 rules throws on characters such as underscores or spaces,
            // which rejects the token. Lowercasing makes Example.COM and example.com one entry.
            ascii = IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES)
                .toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!validAsciiDomain(ascii)) return null;
        // A single label is kept only when it is ru or the other listed label, bare or with a
        // marker, and it yields a suffix entry alone; com and *.com are refused.
        boolean singleLabel = ascii.indexOf('.') < 0;
        if (singleLabel) {
            boolean countryTld = "ru".equals(ascii) || "xn--p1ai".equals(ascii);
            if (!bareSuffix && !explicitSuffix && !countryTld) return null;
            // Only country/TLD selectors are meaningful as suffix-only input.
            if (!isKnownTldSelector(ascii)) return null;
            return Parsed.domain(null, "." + ascii);
        }
        // A multi-label host matches both itself exactly and all of its
        // subdomains.
        return Parsed.domain(ascii, "." + ascii);
    }

    private static String extractHost(String value) {
        String input = value.trim();
        try {
            URI uri = input.contains("://")
                ? new URI(input)
                : new URI("https://" + input);
            String host = uri.getHost();
            if (host != null && !host.trim().isEmpty()) return host.trim();
        } catch (Exception ignored) {
        }
        String rest = input;
        int slash = rest.indexOf('/');
        if (slash >= 0) rest = rest.substring(0, slash);
        int query = rest.indexOf('?');
        if (query >= 0) rest = rest.substring(0, query);
        int fragment = rest.indexOf('#');
        if (fragment >= 0) rest = rest.substring(0, fragment);
        if (rest.startsWith("[")) {
            int close = rest.indexOf(']');
            return close > 0 ? rest.substring(1, close) : null;
        }
        // A single colon followed by one to five digits is taken as a port and dropped, so
        // host:8080 gives host. Text with several colons stays whole, so an unbracketed IPv6
        // address survives.
        int firstColon = rest.indexOf(':');
        int lastColon = rest.lastIndexOf(':');
        if (lastColon > 0 && firstColon == lastColon
                && rest.substring(lastColon + 1).matches("\\d{1,5}")) {
            rest = rest.substring(0, lastColon);
        }
        return rest.trim();
    }

    private static String normalizeIpOrCidr(String value) {
        String input = value.trim();
        int bracketPort = -1;
        // Bracketed input may carry a port or a prefix: [::1]:443 gives ::1/128 with the port
        // dropped, and [2001:db8::]/32 gives 2001:db8::/32. An empty [] or a token with no closing
        // bracket is refused.
        if (input.startsWith("[")) {
            int close = input.indexOf(']');
            if (close <= 1) return null;
            String after = input.substring(close + 1);
            if (!after.isEmpty() && !after.startsWith("/")) {
                if (!after.matches(":\\d{1,5}")) return null;
                try {
                    bracketPort = Integer.parseInt(after.substring(1));
                } catch (NumberFormatException e) {
                    return null;
                }
                if (bracketPort > 65535) return null;
                // the port is dropped; only the address is kept
                input = input.substring(1, close);
            } else {
                input = input.substring(1, close) + after;
            }
        }
        int prefix = -1;
        int slash = input.indexOf('/');
        if (slash >= 0) {
            String address = input.substring(0, slash);
            String prefixText = input.substring(slash + 1);
            if (!prefixText.matches("\\d{1,3}")) return null;
            try {
                prefix = Integer.parseInt(prefixText);
            } catch (NumberFormatException e) {
                return null;
            }
            input = address;
        }
        if (isIpv4(input)) {
            if (prefix < 0) prefix = 32;
            if (prefix < MIN_IPV4_BYPASS_PREFIX || prefix > 32) return null;
            // Octets are read as decimal and leading zeros are dropped:
            // 010.1.1.1 becomes 10.1.1.1.
            return canonicalIpv4(input) + "/" + prefix;
        }
        // Only the case is normalized, and zero runs keep the spelling typed, so 2001:DB8::1
        // becomes 2001:db8::1/128.
        if (isIpv6(input)) {
            if (prefix < 0) prefix = 128;
            if (prefix < MIN_IPV6_BYPASS_PREFIX || prefix > 128) return null;
            return input.toLowerCase(Locale.ROOT) + "/" + prefix;
        }
        return null;
    }

    private static boolean isIpv4(String value) {
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3 || !part.matches("\\d+")) {
                return false;
            }
            try {
                int octet = Integer.parseInt(part);
                if (octet < 0 || octet > 255) return false;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    private static String canonicalIpv4(String value) {
        String[] parts = value.split("\\.", -1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) out.append('.');
            out.append(Integer.parseInt(parts[i]));
        }
        return out.toString();
    }

    private static boolean isIpv6(String value) {
        if (value == null || !value.contains(":")) return false;
        if (!value.matches("[0-9A-Fa-f:]+")) return false;
        if (value.indexOf("::") != value.lastIndexOf("::")) return false;
        // A lone colon may not open or close the address; only "::" may.
        if ((value.startsWith(":") && !value.startsWith("::"))
                || (value.endsWith(":") && !value.endsWith("::"))) return false;
        // Only plain hex groups are accepted; embedded dotted IPv4 forms
        // are rejected.
        String[] parts = value.split(":", -1);
        // Without :: there must be exactly eight groups. With ::, splitting adds empty parts, at
        // most nine when :: sits at an end: 1:2:3:4:5:6:7:: splits into seven groups and two empty
        // parts.
        if (!value.contains("::") && parts.length != 8) return false;
        if (value.contains("::") && parts.length > 9) return false;
        int hextets = 0;
        for (String part : parts) {
            if (part.isEmpty()) continue;
            if (part.length() > 4) return false;
            hextets++;
        }
        return value.contains("::") ? hextets < 8 : hextets == 8;
    }

    private static boolean validAsciiDomain(String value) {
        if (value.isEmpty() || value.length() > 253) return false;
        if (value.startsWith(".") || value.endsWith(".")) return false;
        String[] labels = value.split("\\.", -1);
        for (String label : labels) {
            if (label.isEmpty() || label.length() > 63) return false;
            if (label.startsWith("-") || label.endsWith("-")) return false;
            if (!label.matches("[a-z0-9-]+")) return false;
        }
        return true;
    }

    private static boolean isKnownTldSelector(String ascii) {
        return "ru".equals(ascii) || "xn--p1ai".equals(ascii);
    }

    private static boolean containsControl(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) return true;
        }
        return false;
    }

    private static final class Parsed {
        final String exactDomain;
        final String domainSuffix;
        final String cidr;

        private Parsed(String exactDomain, String domainSuffix, String cidr) {
            this.exactDomain = exactDomain;
            this.domainSuffix = domainSuffix;
            this.cidr = cidr;
        }

        static Parsed domain(String exact, String suffix) {
            return new Parsed(exact, suffix, null);
        }

        static Parsed cidr(String cidr) {
            return new Parsed(null, null, cidr);
        }
    }
}
