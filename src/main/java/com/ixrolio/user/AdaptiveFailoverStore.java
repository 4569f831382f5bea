/*
 * Keeps rung history per network as one JSON string in SharedPreferences and feeds it to
 * AdaptiveFailoverPolicy. Each read re-parses the stored string into a map for the network id
 * taken from the fingerprint. Each recorded outcome reads the root and replaces one rung entry
 * with the policy's new Stats. It then stamps updatedAtMs on the rung and network, prunes the
 * oldest entries beyond 40 rungs and 12 networks, and writes the whole tree back. Every
 * non-private method is synchronized on the instance, so read-modify-write updates through one
 * store do not interleave. With null preferences, reads see empty history and writes do nothing.
 */
package com.ixrolio.user;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdaptiveFailoverStore {
    /**
     * Layout: {version: 1, networks: {networkId: {updatedAtMs, rungs: {rungKey: stats fields plus
     * updatedAtMs}}}}.
     */
    private static final String PREF_HISTORY = "adaptiveFailoverHistoryV1";
    private static final int MAX_NETWORKS = 12;
    private static final int MAX_RUNGS_PER_NETWORK = 40;

    private final SharedPreferences prefs;

    AdaptiveFailoverStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    synchronized List<ConnectionPolicy.Rung> orderRungs(List<ConnectionPolicy.Rung> rungs,
                                                        NetworkFingerprint.Snapshot fingerprint,
                                                        long nowMs) {
        return orderRungs(rungs, fingerprint, nowMs, ConnectionPolicy.NetworkFilterVerdict.UNKNOWN);
    }

    synchronized List<ConnectionPolicy.Rung> orderRungs(List<ConnectionPolicy.Rung> rungs,
                                                        NetworkFingerprint.Snapshot fingerprint,
                                                        long nowMs,
                                                        ConnectionPolicy.NetworkFilterVerdict verdict) {
        // History is re-read from preferences on every call, so ranking reflects the latest write.
        return AdaptiveFailoverPolicy.orderRungs(
                rungs,
                historyFor(networkId(fingerprint)),
                nowMs,
                verdict);
    }

    synchronized boolean inCooldown(NetworkFingerprint.Snapshot fingerprint,
                                    ConnectionPolicy.Rung rung,
                                    long nowMs) {
        Map<String, AdaptiveFailoverPolicy.Stats> history = historyFor(networkId(fingerprint));
        return AdaptiveFailoverPolicy.inCooldown(
                history.get(AdaptiveFailoverPolicy.rungKey(rung)),
                nowMs);
    }

    /**
     * Uses the basic budget overload, so no whitelist cap applies here.
     */
    synchronized long rungBudgetMs(NetworkFingerprint.Snapshot fingerprint,
                                   ConnectionPolicy.Rung rung,
                                   int connectTimeoutSec,
                                   int attemptIndex) {
        Map<String, AdaptiveFailoverPolicy.Stats> history = historyFor(networkId(fingerprint));
        return AdaptiveFailoverPolicy.rungBudgetMs(
                history.get(AdaptiveFailoverPolicy.rungKey(rung)),
                connectTimeoutSec,
                attemptIndex);
    }

    /**
     * Timestamps come from System.currentTimeMillis. Stored cooldown and failure times are later
     * compared with the nowMs that callers pass to the read methods.
     */
    synchronized void recordSuccess(NetworkFingerprint.Snapshot fingerprint,
                                    ConnectionPolicy.Rung rung,
                                    long connectMs) {
        update(networkId(fingerprint), rung, true, connectMs, System.currentTimeMillis());
    }

    synchronized void recordFailure(NetworkFingerprint.Snapshot fingerprint,
                                    ConnectionPolicy.Rung rung) {
        update(networkId(fingerprint), rung, false, 0L, System.currentTimeMillis());
    }

    /**
     * The network id is written as is, but each rung key is written only as its String hash in
     * hex, so two keys can share a label. Per-rung updatedAtMs is not exported.
     */
    synchronized String exportSummary(NetworkFingerprint.Snapshot fingerprint) {
        String networkId = networkId(fingerprint);
        Map<String, AdaptiveFailoverPolicy.Stats> history = historyFor(networkId);
        JSONArray rungs = new JSONArray();
        for (Map.Entry<String, AdaptiveFailoverPolicy.Stats> entry : history.entrySet()) {
            AdaptiveFailoverPolicy.Stats stats = entry.getValue();
            JSONObject item = new JSONObject();
            put(item, "rung", shortHash(entry.getKey()));
            put(item, "successes", stats.successes);
            put(item, "failures", stats.failures);
            put(item, "consecutiveFailures", stats.consecutiveFailures);
            put(item, "lastSuccessAtMs", stats.lastSuccessAtMs);
            put(item, "lastFailureAtMs", stats.lastFailureAtMs);
            put(item, "cooldownUntilMs", stats.cooldownUntilMs);
            put(item, "ewmaConnectMs", stats.ewmaConnectMs);
            rungs.put(item);
        }
        JSONObject out = new JSONObject();
        put(out, "network", networkId);
        put(out, "rungs", rungs);
        return out.toString();
    }

    synchronized void clear() {
        if (prefs == null) return;
        // Removes history for every network at once; apply commits asynchronously.
        prefs.edit().remove(PREF_HISTORY).apply();
    }

    private void update(String networkId,
                        ConnectionPolicy.Rung rung,
                        boolean success,
                        long connectMs,
                        long nowMs) {
        // Nothing is recorded for a null rung or null preferences.
        if (prefs == null || rung == null) return;
        JSONObject all = readRoot();
        // Missing levels of the tree are created on the way down, so the new entry always has a
        // parent.
        JSONObject networks = all.optJSONObject("networks");
        if (networks == null) {
            networks = new JSONObject();
            put(all, "networks", networks);
        }
        JSONObject network = networks.optJSONObject(networkId);
        if (network == null) {
            network = new JSONObject();
            put(networks, networkId, network);
        }
        JSONObject rungs = network.optJSONObject("rungs");
        if (rungs == null) {
            rungs = new JSONObject();
            put(network, "rungs", rungs);
        }
        String key = AdaptiveFailoverPolicy.rungKey(rung);
        // A missing entry gives empty stats, so the first outcome starts from zero counts.
        AdaptiveFailoverPolicy.Stats previous = statsFromJson(rungs.optJSONObject(key));
        AdaptiveFailoverPolicy.Stats next = success
                ? AdaptiveFailoverPolicy.afterSuccess(previous, nowMs, connectMs)
                : AdaptiveFailoverPolicy.afterFailure(previous, nowMs);
        JSONObject value = statsToJson(next);
        // Stored beside the stats fields; statsFromJson ignores it, and only pruning reads it.
        put(value, "updatedAtMs", nowMs);
        put(rungs, key, value);
        put(network, "updatedAtMs", nowMs);
        // Pruning runs after the insert, so the entry just stamped with now is normally the newest
        // and is kept.
        pruneRungs(rungs);
        pruneNetworks(networks);
        // The whole tree is rewritten as one string on each update.
        prefs.edit().putString(PREF_HISTORY, all.toString()).apply();
    }

    /**
     * Returns an empty map when preferences, the network or its rungs are missing. Otherwise it
     * returns a new map from every stored rung key to its Stats.
     */
    private Map<String, AdaptiveFailoverPolicy.Stats> historyFor(String networkId) {
        if (prefs == null) return Collections.emptyMap();
        JSONObject all = readRoot();
        JSONObject networks = all.optJSONObject("networks");
        JSONObject network = networks == null ? null : networks.optJSONObject(networkId);
        JSONObject rungs = network == null ? null : network.optJSONObject("rungs");
        if (rungs == null) return Collections.emptyMap();
        Map<String, AdaptiveFailoverPolicy.Stats> out = new HashMap<>();
        for (Iterator<String> keys = rungs.keys(); keys.hasNext(); ) {
            String key = keys.next();
            out.put(key, statsFromJson(rungs.optJSONObject(key)));
        }
        return out;
    }

    /**
     * A parse failure or a version other than 1 gives a fresh empty root, so the next update
     * replaces the stored value instead of merging into it.
     */
    private JSONObject readRoot() {
        if (prefs == null) return emptyRoot();
        try {
            String raw = prefs.getString(PREF_HISTORY, "");
            if (raw == null || raw.trim().isEmpty()) return emptyRoot();
            JSONObject root = new JSONObject(raw);
            if (root.optInt("version", 0) != 1) return emptyRoot();
            return root;
        } catch (Exception ignored) {
            return emptyRoot();
        }
    }

    private static JSONObject emptyRoot() {
        JSONObject root = new JSONObject();
        put(root, "version", 1);
        put(root, "networks", new JSONObject());
        return root;
    }

    /**
     * Missing fields read as 0, and the Stats constructor clamps negative values.
     */
    private static AdaptiveFailoverPolicy.Stats statsFromJson(JSONObject item) {
        if (item == null) return AdaptiveFailoverPolicy.Stats.empty();
        return new AdaptiveFailoverPolicy.Stats(
                item.optInt("successes", 0),
                item.optInt("failures", 0),
                item.optInt("consecutiveFailures", 0),
                item.optLong("lastSuccessAtMs", 0L),
                item.optLong("lastFailureAtMs", 0L),
                item.optLong("cooldownUntilMs", 0L),
                item.optLong("ewmaConnectMs", 0L));
    }

    private static JSONObject statsToJson(AdaptiveFailoverPolicy.Stats stats) {
        JSONObject item = new JSONObject();
        put(item, "successes", stats.successes);
        put(item, "failures", stats.failures);
        put(item, "consecutiveFailures", stats.consecutiveFailures);
        put(item, "lastSuccessAtMs", stats.lastSuccessAtMs);
        put(item, "lastFailureAtMs", stats.lastFailureAtMs);
        put(item, "cooldownUntilMs", stats.cooldownUntilMs);
        put(item, "ewmaConnectMs", stats.ewmaConnectMs);
        return item;
    }

    /**
     * JSON errors are ignored. Returns target, or null when target is null.
     */
    private static JSONObject put(JSONObject target, String key, Object value) {
        if (target == null) return null;
        try {
            target.put(key, value);
        } catch (Exception ignored) {
        }
        return target;
    }

    private static void pruneRungs(JSONObject rungs) {
        // Drops the least recently updated rung one at a time until 40 remain.
        while (rungs.length() > MAX_RUNGS_PER_NETWORK) {
            String oldest = oldestKey(rungs, "updatedAtMs");
            if (oldest == null) return;
            rungs.remove(oldest);
        }
    }

    private static void pruneNetworks(JSONObject networks) {
        // Same as pruneRungs, but keeps the 12 networks with the latest updatedAtMs.
        while (networks.length() > MAX_NETWORKS) {
            String oldest = oldestKey(networks, "updatedAtMs");
            if (oldest == null) return;
            networks.remove(oldest);
        }
    }

    /**
     * Entries without the timestamp count as 0 and are removed first. On ties the earliest key in
     * iteration order wins. Returns null only when entries is empty.
     */
    private static String oldestKey(JSONObject entries, String timestampField) {
        String oldest = null;
        long oldestTime = Long.MAX_VALUE;
        for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject child = entries.optJSONObject(key);
            long time = child == null ? 0L : child.optLong(timestampField, 0L);
            // The first key is always taken, so a result exists whenever entries is non-empty.
            if (oldest == null || time < oldestTime) {
                oldest = key;
                oldestTime = time;
            }
        }
        return oldest;
    }

    /**
     * A null fingerprint or an empty id falls into the shared "unknown" network.
     */
    private static String networkId(NetworkFingerprint.Snapshot fingerprint) {
        return fingerprint == null || fingerprint.id == null || fingerprint.id.isEmpty()
                ? "unknown"
                : fingerprint.id;
    }

    /**
     * Null gives "unknown"; otherwise the 32-bit String hash in lowercase hex without padding,
     * e.g. a hash of 255 gives "ff".
     */
    private static String shortHash(String value) {
        if (value == null) return "unknown";
        return Integer.toHexString(value.hashCode());
    }
}
