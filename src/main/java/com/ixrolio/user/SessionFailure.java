/*
 * Decides whether a control-plane error must drop the stored session. isBanned checks the error
 * code, or the description when the code is blank, and isTerminal adds the HTTP status on top of
 * that. Codes are trimmed and lowercased before they are compared.
 */
package com.ixrolio.user;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Classifies control-plane outcomes that invalidate this app session. */
final class SessionFailure {
    private static final String BANNED = "account_banned";
    private static final Set<String> SESSION_INTACT = new HashSet<>(Arrays.asList(
            "device_suspended", "device_revoked", "account_required",
            "plan_disabled", "acquiring_disabled", "acquiring_not_configured"));

    private SessionFailure() {}

    static boolean isBanned(String code, String description) {
        String normalized = normalize(code);
        if (BANNED.equals(normalized)) return true;
        return normalized.isEmpty() && description != null
                && description.toLowerCase(Locale.ROOT).contains("banned");
    }

    static boolean isTerminal(int httpStatus, String code, String description) {
        String normalized = normalize(code);
        if (BANNED.equals(normalized)) return true;
        // These codes describe a product state, not an invalid session credential.
        if (SESSION_INTACT.contains(normalized)) return false;
        // Any other 401 ends the session: a 401 with code "" is terminal, while a 401 with
        // "device_revoked" was already let through above.
        if (httpStatus == HttpURLConnection.HTTP_UNAUTHORIZED) return true;
        if (httpStatus == HttpURLConnection.HTTP_FORBIDDEN) {
            // A 403 is terminal only when the code is blank and the description mentions banned,
            // such as "Account banned".
            return normalized.isEmpty() && isBanned("", description);
        }
        return false;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
