package com.ixrolio.user;

/**
 * PL: Etykieta wersji do UI; poza buildem debug obcina sufiks od pierwszego '-'.
 * EN: Version label for the UI; outside debug builds the suffix from the first '-' is dropped.
 */
final class VersionLabel {
    private VersionLabel() {
    }

    /**
     * Examples: "1.4.2-rc1" gives "1.4.2", " 2.0 " gives "2.0", and "-beta" stays "-beta" because
     * the prefix before '-' is empty. null gives "".
     */
    static String forDisplay(String rawVersion, boolean debugBuild) {
        if (rawVersion == null) return "";
        String normalized = rawVersion.trim();
        if (debugBuild) return normalized;
        int markerAt = normalized.indexOf('-');
        if (markerAt < 0) return normalized;
        String publicVersion = normalized.substring(0, markerAt);
        return publicVersion.isEmpty() ? normalized : publicVersion;
    }
}
