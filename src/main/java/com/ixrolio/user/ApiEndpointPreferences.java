/*
 * Resolves the API endpoint list from stored preferences plus fallbacks and writes it back so the
 * single and list keys agree.
 */
package com.ixrolio.user;

import android.content.SharedPreferences;

import java.util.List;

final class ApiEndpointPreferences {
    private ApiEndpointPreferences() {}

    static List<String> migrate(SharedPreferences prefs, List<String> fallbacks) {
        List<String> resolved = resolve(prefs, fallbacks);
        // An empty result leaves preferences untouched.
        if (!resolved.isEmpty()) {
            String joined = String.join(",", resolved);
            // Writes only when the joined list or the first entry differs, so repeated calls do
            // not rewrite unchanged values.
            if (!joined.equals(prefs.getString("apiUrls", ""))
                    || !resolved.get(0).equals(prefs.getString("apiUrl", ""))) {
                prefs.edit()
                    .putString("apiUrl", resolved.get(0))
                    .putString("apiUrls", joined)
                    .apply();
            }
        }
        return resolved;
    }

    static List<String> resolve(SharedPreferences prefs, List<String> fallbacks) {
        // The plain and cc_-prefixed keys both feed the parser before ConnectionPolicy merges in
        // the fallbacks.
        return ConnectionPolicy.migrateApiEndpoints(
                ConnectionPolicy.parseApiEndpoints(prefs.getString("apiUrls", ""), prefs.getString("apiUrl", ""), prefs.getString("cc_apiUrls", ""), prefs.getString("cc_apiUrl", "")), fallbacks);
    }
}
