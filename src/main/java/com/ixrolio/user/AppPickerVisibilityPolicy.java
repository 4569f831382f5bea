/*
 * Holds side-effect-free rules for which installed apps the picker lists and how it labels them.
 */
package com.ixrolio.user;

/**
 * Pure decisions for the configurable application catalogue.
 */
final class AppPickerVisibilityPolicy {
    private AppPickerVisibilityPolicy() {
    }

    /**
     * Blank or null labels fall back to the package name. The application label wins only when the
     * default label is just the package name and the application label is not. For "org.sample"
     * with labels " " and "Sample" the result is "Sample"; with "Mine" and "Sample" it is "Mine".
     */
    static String preferredLabel(String packageName, String defaultLabel, String applicationLabel) {
        String safePackage = packageName == null ? "" : packageName;
        String defaultOrPackage = defaultLabel == null || defaultLabel.trim().isEmpty()
                ? safePackage : defaultLabel.trim();
        String applicationOrPackage = applicationLabel == null || applicationLabel.trim().isEmpty()
                ? safePackage : applicationLabel.trim();
        return defaultOrPackage.equals(safePackage) && !applicationOrPackage.equals(safePackage)
                ? applicationOrPackage : defaultOrPackage;
    }

    static boolean isSystemPackage(boolean applicationFlagIsSystem,
                                   boolean applicationFlagIsUpdatedSystem,
                                   boolean systemPrivilegeKnown) {
        // Either system flag alone marks the package as system.
        return applicationFlagIsSystem || applicationFlagIsUpdatedSystem;
    }

    static boolean shouldDisplay(boolean hidden, boolean showSystemApps) {
        // Entries that are not hidden always show; hidden ones show only while system apps are
        // shown.
        return !hidden || showSystemApps;
    }

    static boolean mergedLauncher(boolean launcher, boolean analyzedLauncher) {
        return launcher || analyzedLauncher;
    }

    static boolean mergedSystem(boolean launchIntentSystem, boolean installedSystem) {
        return launchIntentSystem || installedSystem;
    }
}
