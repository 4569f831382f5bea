package com.ixrolio.user;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Presentation and target-resolution policy for the TV handoff: a link is shown on the TV as
 * a QR code that the user opens on a phone. Everything here is a pure function of its inputs.
 */
final class TvHandoffPolicy {

    /** The maximum size, in bytes, of a link that may still become a QR code. */
    static final int MAX_QR_BYTES = 287;

    /** QR code size on the TV screen, in dp. */
    static final int QR_DP = 200;

    /** Hard cap on the address shown under the QR code. */
    static final int ADDRESS_MAX_CHARS = 44;

    /** Polling interval while watching for a payment to land. */
    static final long PAYMENT_WATCH_MS = 2_000L;

    /** Accessibility label for the rendered QR code. */
    static final String QR_LABEL = "QR-\u043a\u043e\u0434";

    /** Label for the "done" button. */
    static final String DONE_LABEL = "\u0413\u043e\u0442\u043e\u0432\u043e";

    /** Shown once the payment has landed and the subscription is active. */
    static final String PAYMENT_DONE = "\u041e\u043f\u043b\u0430\u0442\u0430 \u043f\u0440\u043e\u0448\u043b\u0430 \u2014 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0430 \u0430\u043a\u0442\u0438\u0432\u043d\u0430.";

    private static final String TITLE_LINK =
            "\u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u043d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435";
    private static final String TITLE_PAYMENT =
            "\u041e\u043f\u043b\u0430\u0442\u0430 \u0441 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430";

    private static final String CAPTION_WEB =
            "\u041d\u0430\u0432\u0435\u0434\u0438\u0442\u0435 \u043a\u0430\u043c\u0435\u0440\u0443 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430 \u043d\u0430 \u043a\u043e\u0434 \u2014 "
                    + "\u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430 \u043e\u0442\u043a\u0440\u043e\u0435\u0442\u0441\u044f \u0432 \u0431\u0440\u0430\u0443\u0437\u0435\u0440\u0435.";
    private static final String CAPTION_TELEGRAM =
            "\u041d\u0430\u0432\u0435\u0434\u0438\u0442\u0435 \u043a\u0430\u043c\u0435\u0440\u0443 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430 \u043d\u0430 \u043a\u043e\u0434 \u2014 "
                    + "\u043e\u0442\u043a\u0440\u043e\u0435\u0442\u0441\u044f Telegram.";
    private static final String CAPTION_DOCUMENT =
            "\u041d\u0430\u0432\u0435\u0434\u0438\u0442\u0435 \u043a\u0430\u043c\u0435\u0440\u0443 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430 \u043d\u0430 \u043a\u043e\u0434 \u2014 "
                    + "\u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442 \u043e\u0442\u043a\u0440\u043e\u0435\u0442\u0441\u044f \u0432 \u0431\u0440\u0430\u0443\u0437\u0435\u0440\u0435.";
    private static final String CAPTION_MAIL =
            "\u041d\u0430\u0432\u0435\u0434\u0438\u0442\u0435 \u043a\u0430\u043c\u0435\u0440\u0443 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430 \u043d\u0430 \u043a\u043e\u0434 \u2014 "
                    + "\u043e\u0442\u043a\u0440\u043e\u0435\u0442\u0441\u044f \u043f\u0438\u0441\u044c\u043c\u043e \u0432 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0443. "
                    + "\u0418\u043b\u0438 \u043d\u0430\u043f\u0438\u0448\u0438\u0442\u0435 \u043d\u0430 \u044d\u0442\u043e\u0442 \u0430\u0434\u0440\u0435\u0441.";
    private static final String CAPTION_PAYMENT =
            "\u041d\u0430\u0432\u0435\u0434\u0438\u0442\u0435 \u043a\u0430\u043c\u0435\u0440\u0443 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430 \u043d\u0430 \u043a\u043e\u0434 \u0438 "
                    + "\u043e\u043f\u043b\u0430\u0442\u0438\u0442\u0435 \u043d\u0430 \u043e\u0442\u043a\u0440\u044b\u0432\u0448\u0435\u0439\u0441\u044f "
                    + "\u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0435. \u041f\u043e\u0434\u043f\u0438\u0441\u043a\u0430 \u043f\u043e\u044f\u0432\u0438\u0442\u0441\u044f "
                    + "\u043d\u0430 \u0442\u0435\u043b\u0435\u0432\u0438\u0437\u043e\u0440\u0435 \u0441\u0430\u043c\u0430.";
    private static final String CAPTION_NO_QR =
            "\u0421\u0441\u044b\u043b\u043a\u0430 \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u0434\u043b\u0438\u043d\u043d\u0430\u044f \u0434\u043b\u044f \u043a\u043e\u0434\u0430. \u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 "
                    + "\u044d\u0442\u043e\u0442 \u0440\u0430\u0437\u0434\u0435\u043b \u0432 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0438 OrbitaVPN "
                    + "\u043d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435.";
    private static final String CAPTION_NO_QR_PAYMENT =
            "\u0421\u0441\u044b\u043b\u043a\u0430 \u043d\u0430 \u043e\u043f\u043b\u0430\u0442\u0443 \u043d\u0435 \u043f\u043e\u043c\u0435\u0441\u0442\u0438\u043b\u0430\u0441\u044c "
                    + "\u0432 \u043a\u043e\u0434. \u041e\u043f\u043b\u0430\u0442\u0438\u0442\u0435 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0443 "
                    + "\u0432 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0438 OrbitaVPN \u043d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435.";

    /** A web page opened in the phone's browser. */
    static final int KIND_WEB = 0;
    /** A Telegram link. */
    static final int KIND_TELEGRAM = 1;
    /** Legal information: a document page. */
    static final int KIND_DOCUMENT = 2;
    /** Web checkout. */
    static final int KIND_PAYMENT = 3;
    /** Support mail: a mailto: link plus the bare address. */
    static final int KIND_MAIL = 4;

    /** Sentinel meaning "classify the target by its own scheme/host". */
    static final int KIND_AUTO = -1;

    private TvHandoffPolicy() {}

    /** Resolves the kind for a link, preferring an explicitly supplied one over guessing. */
    static int kind(int explicitKind, String targetUrl) {
        // Any value other than KIND_AUTO is returned unchecked.
        if (explicitKind == KIND_AUTO) {
            return kindOf(targetUrl);
        }
        return explicitKind;
    }

    /**
     * Classifies a link by its scheme, host and path. Anything unknown or malformed falls back
     * to {@link #KIND_WEB}.
     */
    static int kindOf(String targetUrl) {
        // A null or blank target counts as web.
        String url = targetUrl == null ? "" : targetUrl.trim();
        if (url.isEmpty()) {
            return KIND_WEB;
        }
        String scheme = scheme(url);
        // Scheme checks come first, so mailto and tg links never reach host parsing.
        if ("mailto".equals(scheme)) {
            return KIND_MAIL;
        }
        if ("tg".equals(scheme)) {
            return KIND_TELEGRAM;
        }
        String host = host(url);
        if ("t.me".equals(host) || "telegram.me".equals(host)) {
            return KIND_TELEGRAM;
        }
        // Only the path is searched, so "/legal/" in a query or fragment does not count, and
        // "/legal" without a trailing slash is not a document.
        if (path(url).contains("/legal/")) {
            return KIND_DOCUMENT;
        }
        return KIND_WEB;
    }

    /**
     * The payload that actually goes into the QR code: the trimmed target, with
     * {@code tg://resolve?domain=X} rewritten to {@code https://t.me/X} (other parameters kept).
     */
    static String payload(String target) {
        if (target == null) {
            return "";
        }
        String trimmed = target.trim();
        if (!trimmed.regionMatches(true, 0, "tg://resolve?", 0, 13)) {
            return trimmed;
        }
        String domain = "";
        StringBuilder rest = new StringBuilder();
        // Empty pieces from "&&" or a trailing "&" are dropped. If "domain=" appears more than
        // once, the last one wins. The first kept parameter gets '?' and the rest get '&'.
        for (String param : trimmed.substring(13).split("&")) {
            if (param.startsWith("domain=")) {
                // 7 is the length of "domain=". Unlike the prefix, this key is matched
                // case-sensitively, so "Domain=" is carried over as an ordinary parameter.
                domain = param.substring(7);
            } else if (!param.isEmpty()) {
                rest.append(rest.length() == 0 ? '?' : '&').append(param);
            }
        }
        // The target is returned unchanged with its tg scheme, which scannable() rejects.
        if (domain.isEmpty()) {
            // Without a domain there is nothing to rewrite to.
            return trimmed;
        }
        return "https://t.me/" + domain + rest;
    }

    /**
     * Whether the payload is an http, https or mailto link with something after the scheme
     * (leading slashes aside).
     */
    static boolean scannable(String target) {
        if (target == null) {
            return false;
        }
        // The target is not trimmed, so leading whitespace leaves no scheme and the result is
        // false. Pass the output of payload(), which is trimmed.
        String scheme = scheme(target);
        if (!"http".equals(scheme) && !"https".equals(scheme) && !"mailto".equals(scheme)) {
            return false;
        }
        int start = scheme.length() + 1;
        String rest = target.substring(start);
        while (rest.startsWith("/")) {
            rest = rest.substring(1);
        }
        return !rest.trim().isEmpty();
    }

    /** Whether a link is non-empty and small enough, in UTF-8 bytes, to become a QR code. */
    static boolean qrFits(String link) {
        // The limit counts UTF-8 bytes, not chars: a Cyrillic letter takes 2 bytes, so 150 of them
        // (300 bytes) do not fit although the string has only 150 chars.
        return link != null && !link.isEmpty()
                && link.getBytes(StandardCharsets.UTF_8).length <= MAX_QR_BYTES;
    }

    /** Title of the block above the QR code. */
    static String title(int kind) {
        return kind == KIND_PAYMENT ? TITLE_PAYMENT : TITLE_LINK;
    }

    static String caption(int kind, boolean qrFits) {
        // When the link does not fit, the kind only picks between the payment text and the generic
        // text. Unknown kinds, including KIND_AUTO, fall to the web caption.
        if (!qrFits) {
            return kind == KIND_PAYMENT ? CAPTION_NO_QR_PAYMENT : CAPTION_NO_QR;
        }
        switch (kind) {
            case KIND_TELEGRAM:
                return CAPTION_TELEGRAM;
            case KIND_DOCUMENT:
                return CAPTION_DOCUMENT;
            case KIND_PAYMENT:
                return CAPTION_PAYMENT;
            case KIND_MAIL:
                return CAPTION_MAIL;
            default:
                return CAPTION_WEB;
        }
    }

    /** The scanner is offered only to a user who is not signed in. */
    static boolean offersScanner(boolean signedIn) {
        return !signedIn;
    }

    /**
     * True once the account state moved forward of {@code baseline}. Strict: a state equal to
     * the baseline does not count.
     */
    static boolean paymentLanded(long baseline, long state) {
        // With baseline 5, a state of 5 gives false and a state of 6 gives true.
        return state > baseline;
    }

    /** Whether the QR block is shown. */
    static boolean showsQr(boolean qrFits) {
        return qrFits;
    }

    /** The URI scheme, lowercased, or an empty string when there is none. */
    private static String scheme(String url) {
        int colon = url.indexOf(':');
        // A colon at index 0 or no colon at all means there is no scheme.
        if (colon <= 0) {
            return "";
        }
        for (int i = 0; i < colon; i++) {
            char c = url.charAt(i);
            boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
            boolean digit = c >= '0' && c <= '9';
            // The first char must be a letter; later ones may also be digits, '+', '-' or '.'. Any
            // other char before the first colon means there is no scheme.
            if (!letter && !(i > 0 && (digit || c == '+' || c == '-' || c == '.'))) {
                return "";
            }
        }
        return url.substring(0, colon).toLowerCase(Locale.ROOT);
    }

    private static String afterScheme(String url) {
        String scheme = scheme(url);
        if (scheme.isEmpty()) {
            return url;
        }
        // The scheme was checked to be ASCII, so its lowercased length matches the original
        // prefix, and +1 skips the colon.
        String rest = url.substring(scheme.length() + 1);
        return rest.startsWith("//") ? rest.substring(2) : rest;
    }

    private static String host(String url) {
        String authority = afterScheme(url);
        authority = cutAt(authority, '/');
        authority = cutAt(authority, '?');
        authority = cutAt(authority, '#');
        // The last '@' is used, so everything up to it counts as user info, and "a@b@host" yields
        // "host".
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            authority = authority.substring(at + 1);
        }
        // The port is cut only after the user info is removed, so "user:pw@host:80" yields "host".
        authority = cutAt(authority, ':');
        authority = authority.toLowerCase(Locale.ROOT);
        return authority.startsWith("www.") ? authority.substring(4) : authority;
    }

    private static String path(String url) {
        String rest = afterScheme(url);
        rest = cutAt(rest, '#');
        rest = cutAt(rest, '?');
        int slash = rest.indexOf('/');
        return slash < 0 ? "" : rest.substring(slash);
    }

    /**
     * The plain address shown on the screen in place of the raw URL: the bare mailbox for mail,
     * otherwise the link without scheme, query, fragment, "www." and trailing slashes (only the
     * host for payments), capped at {@link #ADDRESS_MAX_CHARS} characters.
     */
    static String address(String targetUrl, int kind) {
        String url = targetUrl == null ? "" : targetUrl.trim();
        if (url.isEmpty()) {
            return "";
        }
        String address;
        if (kind == KIND_MAIL) {
            address = "mailto".equals(scheme(url)) ? url.substring(7) : url;
            address = cutAt(address, '?');
        } else {
            address = afterScheme(url);
            address = cutAt(address, '#');
            address = cutAt(address, '?');
            if (kind == KIND_PAYMENT) {
                // For payments only the part before the first '/' remains.
                address = cutAt(address, '/');
            }
            if (address.regionMatches(true, 0, "www.", 0, 4)) {
                address = address.substring(4);
            }
            // "example.com/a//" becomes "example.com/a".
            while (address.endsWith("/")) {
                address = address.substring(0, address.length() - 1);
            }
        }
        address = address.trim();
        if (address.length() > ADDRESS_MAX_CHARS) {
            // The result can be 45 chars: 44 kept plus the ellipsis.
            address = address.substring(0, ADDRESS_MAX_CHARS) + "\u2026";
        }
        return address;
    }

    private static String cutAt(String value, char stop) {
        int index = value.indexOf(stop);
        return index < 0 ? value : value.substring(0, index);
    }
}
