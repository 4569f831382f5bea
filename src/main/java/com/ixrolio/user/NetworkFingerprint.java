/*
 * Builds a salted, hashed identifier for the non-VPN internet network the device is using,
 * together with a few coarse attributes of that network. `capture` picks a network, and
 * `fromNetwork` collects its addresses, DNS servers and default gateways into a sorted raw string
 * prefixed by type, IP family, metered, roaming and MTU bucket. It then hashes that string with a
 * random salt kept in app preferences. `Snapshot` holds only the hash and the coarse fields, and
 * any lookup failure yields the fixed `unknown()` snapshot.
 */
package com.ixrolio.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.Build;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class NetworkFingerprint {
    private static final String PREFS = "ixrolio-user";
    private static final String PREF_SALT = "networkFingerprintSaltV1";

    /**
     * Null or empty strings become "unknown", and a negative MTU bucket becomes 0.
     */
    static final class Snapshot {
        final String id;
        final String networkType;
        final String ipFamily;
        final boolean validated;
        final boolean metered;
        final boolean roaming;
        final int mtuBucket;

        Snapshot(
                String id,
                String networkType,
                String ipFamily,
                boolean validated,
                boolean metered,
                boolean roaming,
                int mtuBucket
        ) {
            this.id = id == null || id.isEmpty() ? "unknown" : id;
            this.networkType = networkType == null || networkType.isEmpty() ? "unknown" : networkType;
            this.ipFamily = ipFamily == null || ipFamily.isEmpty() ? "unknown" : ipFamily;
            this.validated = validated;
            this.metered = metered;
            this.roaming = roaming;
            this.mtuBucket = Math.max(0, mtuBucket);
        }

        /**
         * The JSON carries the hashed id under "hash" and the coarse fields only, since the
         * snapshot holds no address, DNS or gateway values; if a put fails, the partly filled
         * object is returned.
         */
        JSONObject toSafeJson() {
            JSONObject out = new JSONObject();
            try {
                out.put("version", 1);
                out.put("hash", id);
                out.put("networkType", networkType);
                out.put("ipFamily", ipFamily);
                out.put("validated", validated);
                out.put("metered", metered);
                out.put("roaming", roaming);
                out.put("mtuBucket", mtuBucket);
            } catch (Exception ignored) {
            }
            return out;
        }
    }

    private NetworkFingerprint() {
    }

    static Snapshot capture(Context context) {
        if (context == null) {
            return unknown();
        }
        // Any RuntimeException from the connectivity lookups yields the unknown snapshot instead
        // of propagating.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return unknown();
            }
            Network selected = chooseNetwork(cm);
            if (selected == null) {
                return unknown();
            }
            return fromNetwork(context, cm, selected);
        } catch (RuntimeException ignored) {
            return unknown();
        }
    }

    static Snapshot fromNetwork(Context context, ConnectivityManager cm, Network network) {
        if (context == null || cm == null || network == null) {
            return unknown();
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        LinkProperties props = cm.getLinkProperties(network);
        // Without capabilities the network counts as unknown; missing link properties are
        // tolerated, and the id then rests only on type, family, flags and MTU.
        if (caps == null) {
            return unknown();
        }
        String type = networkType(caps);
        boolean ipv4 = false;
        boolean ipv6 = false;
        List<String> parts = new ArrayList<>();
        if (props != null) {
            for (LinkAddress address : props.getLinkAddresses()) {
                InetAddress inet = address == null ? null : address.getAddress();
                if (inet instanceof Inet4Address) {
                    ipv4 = true;
                }
                if (inet instanceof Inet6Address) {
                    ipv6 = true;
                }
                if (inet != null) {
                    // Each address adds "addr:<host>/<prefix>" and sets the IPv4 or IPv6 flag used
                    // for `ipFamily`.
                    parts.add("addr:" + inet.getHostAddress() + "/" + address.getPrefixLength());
                }
            }
            for (InetAddress dns : props.getDnsServers()) {
                if (dns != null) {
                    parts.add("dns:" + dns.getHostAddress());
                }
            }
            for (RouteInfo route : props.getRoutes()) {
                // Only default routes that name a gateway contribute, so other routes do not
                // change the id.
                if (route != null && route.isDefaultRoute() && route.getGateway() != null) {
                    parts.add("gateway:" + route.getGateway().getHostAddress());
                }
            }
        }
        // Sorting makes the raw string, and so the id, independent of the order in which the
        // platform lists addresses, DNS servers and routes.
        Collections.sort(parts);
        // MTU is read only on Android Q and later; the bucket rounds down to a multiple of 80,
        // e.g. 1500 gives 18*80 = 1440 and 1280 stays 1280.
        int mtu = props == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? 0 : props.getMtu();
        int mtuBucket = mtu <= 0 ? 0 : (mtu / 80) * 80;
        String ipFamily = ipv4 && ipv6
                ? "dual"
                : ipv6
                ? "ipv6"
                : ipv4
                ? "ipv4"
                : "unknown";
        boolean validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Metered and roaming are derived from the absence of the NOT_METERED and NOT_ROAMING
        // capabilities.
        boolean metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        boolean roaming = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        // `validated` is not part of the raw string, so the id stays the same whether or not the
        // network has passed validation.
        String raw = type
                + "|" + ipFamily
                + "|" + metered
                + "|" + roaming
                + "|" + mtuBucket
                + "|" + String.join("|", parts);
        // The per-install salt makes ids from different installs impossible to compare; 24 hex
        // characters keep 96 bits of the digest, and the fallback digest is at least 25 characters
        // long, so `substring` cannot fail.
        return new Snapshot(digest(salt(context) + "|" + raw).substring(0, 24), type, ipFamily, validated, metered, roaming, mtuBucket);
    }

    /**
     * Prefers the active network when it qualifies, and otherwise scores each qualifying network:
     * validated adds 100, then Wi-Fi 30, cellular 20 or Ethernet 10. Because the comparison is
     * strict, the first network seen wins a tie. Example: a validated cellular network (120) beats
     * an unvalidated Wi-Fi network (30). The result is null when no network qualifies.
     */
    private static Network chooseNetwork(ConnectivityManager cm) {
        Network active = cm.getActiveNetwork();
        NetworkCapabilities activeCaps = active == null ? null : cm.getNetworkCapabilities(active);
        if (isUnderlyingInternet(activeCaps)) {
            return active;
        }
        int bestScore = Integer.MIN_VALUE;
        Network best = null;
        for (Network candidate : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(candidate);
            if (!isUnderlyingInternet(caps)) {
                continue;
            }
            int score = 0;
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                score += 100;
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                score += 30;
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                score += 20;
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                score += 10;
            }
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * VPN transports are excluded so the fingerprint describes the underlying network; the
     * NOT_SUSPENDED capability is checked only from Android P, where it exists.
     */
    private static boolean isUnderlyingInternet(NetworkCapabilities caps) {
        return caps != null
                && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                        || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED));
    }

    /**
     * Checks Wi-Fi first, so a network that reports several transports is typed by the first match
     * in this order.
     */
    private static String networkType(NetworkCapabilities caps) {
        if (caps == null) return "unknown";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        return "unknown";
    }

    /**
     * A stored value of at least 24 characters is reused; otherwise 24 random bytes are written as
     * 48 lowercase hex characters and saved asynchronously.
     */
    private static String salt(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String existing = prefs.getString(PREF_SALT, "");
        if (existing != null && existing.length() >= 24) {
            return existing;
        }
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        String value = hex.toString();
        prefs.edit().putString(PREF_SALT, value).apply();
        return value;
    }

    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters; if hashing fails, it falls back
     * to the hex string hash code padded with 24 zeros.
     */
    private static String digest(String raw) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : bytes) {
                out.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return out.toString();
        } catch (Exception ignored) {
            return Integer.toHexString(raw.hashCode()) + "000000000000000000000000";
        }
    }

    /**
     * Reports the network as metered and not validated, and its "unknown" id is rejected by
     * `NetworkFilterVerdictCache`.
     */
    private static Snapshot unknown() {
        return new Snapshot("unknown", "unknown", "unknown", false, true, false, 0);
    }
}
