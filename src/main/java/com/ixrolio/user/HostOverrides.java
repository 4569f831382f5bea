package com.ixrolio.user;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The two settings that point the app at this machine when it runs on a test host. Both are JVM
 * system properties, absent on a device, where nothing changes:
 * {@code ixrolio.api} replaces the built-in API origins with one https loopback origin, and
 * {@code ixrolio.localNet} sends every fixed probe or dial target to one loopback address.
 */
final class HostOverrides {
    private static final Pattern LOOPBACK_ORIGIN =
            Pattern.compile("https://(127(?:\\.\\d{1,3}){3}|localhost|\\[::1\\]):\\d{1,5}");
    private static final Pattern LOOPBACK_ADDRESS = Pattern.compile("127(?:\\.\\d{1,3}){3}|::1");

    private HostOverrides() {
    }

    /** The https loopback API origin, or null when unset or not loopback. */
    static String apiOrigin() {
        String value = System.getProperty("ixrolio.api", "").trim();
        return LOOPBACK_ORIGIN.matcher(value).matches() ? value : null;
    }

    /** The built-in endpoint list, or the overriding origin alone. */
    static List<String> apiEndpoints(List<String> builtIn) {
        String origin = apiOrigin();
        return origin == null ? builtIn : Collections.singletonList(origin);
    }

    /** The loopback address that stands for every fixed target, or null when unset. */
    static String localNet() {
        String value = System.getProperty("ixrolio.localNet", "").trim();
        return LOOPBACK_ADDRESS.matcher(value).matches() ? value : null;
    }

    /** {@code host} itself, or the local address when the override is set. */
    static String target(String host) {
        String local = localNet();
        return local == null ? host : local;
    }
}
