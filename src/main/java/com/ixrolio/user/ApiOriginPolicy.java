/*
 * Decides how much TLS trust an API origin gets and applies that decision to a connection. trust
 * classifies an origin string for an SDK level, checking the host override first. configure calls
 * trust and refuses unapproved origins. It then checks the connection's URL against the origin,
 * turns redirects off and installs the pinned or compatibility socket factory that the trust level
 * needs. isApi443 and includesApi443 reuse trust at API level 26 to ask whether an origin names an
 * approved host name.
 */
package com.ixrolio.user;

import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

/** Policy-only validation of API transport identity. No request is made from here. */
final class ApiOriginPolicy {
    static final String API_RU1 = "https://api-ru-1.service-one.example";
    static final String API443 = "https://api.service-one.example";

    /**
     * LEGACY_PINNED needs the pinned factory and ISRG_X1_COMPAT the compatibility factory.
     * PUBLIC_SYSTEM keeps the connection's own factory, and REJECT makes configure throw.
     */
    enum Trust { LEGACY_PINNED, PUBLIC_SYSTEM, ISRG_X1_COMPAT, REJECT }

    private ApiOriginPolicy() {}

    /**
     * While an override is set, trust returns only LEGACY_PINNED or REJECT, so this is false for
     * every origin.
     */
    static boolean isApi443(String origin) {
        // From API level 26 every approved host name maps to PUBLIC_SYSTEM, so this asks only
        // whether the origin names an approved host. The pinned address yields LEGACY_PINNED and
        // counts as false.
        return trust(origin, Build.VERSION_CODES.O) == Trust.PUBLIC_SYSTEM;
    }

    /**
     * A null list gives false. A null entry reaches trust as an empty URI with no scheme and is
     * rejected.
     */
    static boolean includesApi443(List<String> origins) {
        if (origins == null) return false;
        for (String origin : origins) if (isApi443(origin)) return true;
        return false;
    }

    static Trust trust(String origin, int sdkInt) {
        // While the API override is set, it is the one pinned origin and nothing else is reachable.
        String override = HostOverrides.apiOrigin();
        if (override != null) return override.equals(origin) ? Trust.LEGACY_PINNED : Trust.REJECT;
        try {
            URI uri = URI.create(origin == null ? "" : origin);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                    || uri.getRawFragment() != null || !"".equals(uri.getRawPath())) return Trust.REJECT;
            String authority = uri.getRawAuthority();
            // The raw authority is compared, ignoring case, so only the bare host or the host with
            // an explicit :443 matches; any other port falls through to REJECT.
            if ("api.service-one.example".equalsIgnoreCase(authority)
                    || "api.service-one.example:443".equalsIgnoreCase(authority)
                    || "api-ru-1.service-one.example".equalsIgnoreCase(authority)
                    || "api-ru-1.service-one.example:443".equalsIgnoreCase(authority)) {
                // Up to API level 25 the system trust store needs the ISRG X1 compatibility factory.
                return sdkInt <= Build.VERSION_CODES.N_MR1 ? Trust.ISRG_X1_COMPAT : Trust.PUBLIC_SYSTEM;
            }
            // The pinned address matches only with port 9443 written exactly. It maps to
            // LEGACY_PINNED whatever sdkInt is.
            if ("203.0.113.10:9443".equals(authority)) return Trust.LEGACY_PINNED;
        } catch (IllegalArgumentException rejected) {
            // URI.create reports bad syntax as IllegalArgumentException, so a malformed origin is
            // rejected instead of thrown.
            return Trust.REJECT;
        }
        return Trust.REJECT;
    }

    /**
     * Throws SSLException for an unapproved origin, a non-HTTPS connection or a missing
     * compatibility factory. Throws IOException when the connection's URL does not match the
     * origin.
     */
    static void configure(HttpURLConnection connection, String origin, int sdkInt,
                          SSLSocketFactory pinnedFactory, SSLSocketFactory compatibilityFactory)
            throws IOException {
        Trust trust = trust(origin, sdkInt);
        if (trust == Trust.REJECT) throw new SSLException("Unapproved API origin");
        // Ties the approved origin string to the URL this connection will request, so approving
        // one origin cannot configure a connection to another host or port.
        requireSameOrigin(origin, connection.getURL());
        // With redirects off, a response cannot move the request to a host this policy has not
        // checked.
        connection.setInstanceFollowRedirects(false);
        if (!(connection instanceof HttpsURLConnection))
            throw new SSLException("API requires HTTPS");
        HttpsURLConnection https = (HttpsURLConnection) connection;
        // PUBLIC_SYSTEM matches neither branch and leaves the connection's existing socket factory
        // in place.
        if (trust == Trust.LEGACY_PINNED) {
            https.setSSLSocketFactory(PinnedApiTls.requirePinnedFactory(origin, pinnedFactory));
        } else if (trust == Trust.ISRG_X1_COMPAT) {
            if (compatibilityFactory == null)
                throw new SSLException("API ISRG X1 compatibility factory unavailable");
            https.setSSLSocketFactory(compatibilityFactory);
        }
    }

    /**
     * Scheme and host are compared ignoring case, and ports after defaulting. The actual URL's
     * path and query are not compared, so any request path on the approved origin passes.
     */
    static void requireSameOrigin(String approvedOrigin, URL actual) throws IOException {
        try {
            URI expected = URI.create(approvedOrigin);
            URI actualUri = actual.toURI();
            if (actualUri.getRawUserInfo() != null || actualUri.getRawFragment() != null
                    || !expected.getScheme().equalsIgnoreCase(actualUri.getScheme())
                    || !expected.getHost().equalsIgnoreCase(actualUri.getHost())
                    || effectivePort(expected) != effectivePort(actualUri)) {
                throw new IOException("API origin mismatch");
            }
        } catch (URISyntaxException | IllegalArgumentException invalid) {
            throw new IOException("Invalid API request URL", invalid);
        }
    }

    private static int effectivePort(URI uri) {
        return uri.getPort() >= 0 ? uri.getPort()
                : ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
    }
}
