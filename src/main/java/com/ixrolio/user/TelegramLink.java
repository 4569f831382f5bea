package com.ixrolio.user;

/** Converts a web-style {@code https://t.me/<bot>[?start=<payload>]} link into the
 *  native {@code tg://resolve} scheme.
 *
 *  Only the username and the {@code start} payload are carried over; other query
 *  parameters are dropped. */
final class TelegramLink {
    private static final String HOST = "t.me/";

    private TelegramLink() {}

    /** @return {@code tg://resolve?domain=<username>[&start=<payload>]} for a t.me link,
     *  or {@code null} when {@code link} is not a {@code t.me} URL with a username. */
    static String toNativeScheme(String link) {
        if (link == null) return null;
        // The host is matched anywhere in the string, using its first occurrence, so a link with
        // or without a scheme both match.
        int i = link.indexOf(HOST);
        if (i < 0) return null;

        String rest = link.substring(i + HOST.length());
        String query = "";
        int q = rest.indexOf('?');
        if (q >= 0) {
            query = rest.substring(q + 1);
            rest = rest.substring(0, q);
        }

        String start = "";
        for (String param : query.split("&")) {
            // The last start= parameter wins, and its payload is copied without decoding or
            // re-encoding.
            if (param.startsWith("start=")) start = param.substring("start=".length());
        }

        int slash = rest.indexOf('/');
        String username = slash >= 0 ? rest.substring(0, slash) : rest;
        if (username.isEmpty()) return null;

        StringBuilder out = new StringBuilder("tg://resolve?domain=").append(username);
        if (!start.isEmpty()) out.append("&start=").append(start);
        return out.toString();
    }
}
