/*
 * Stores the verdicts as a JSON array of objects with "fp" (fingerprint id), "v" (verdict name)
 * and "at" (write time in ms), kept newest first. `write` puts the new entry at the front, drops
 * any older entry with the same id and keeps at most `MAX_ENTRIES` in total. `read` returns the
 * verdict of the first entry whose id matches. Ids come from `NetworkFingerprint` snapshots, and a
 * snapshot whose id is "unknown" is never read or stored.
 */
package com.ixrolio.user;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Per-network-fingerprint filter verdicts kept in preferences, at most {@link #MAX_ENTRIES}
 * entries, each valid for {@link #TTL_MS}. Read failures degrade to UNKNOWN; write failures are
 * ignored. */
final class NetworkFilterVerdictCache {
    static final String PREF_KEY = "whitelistModeVerdictsV1";
    static final int MAX_ENTRIES = 4;
    /**
     * Six hours, i.e. 21,600,000 ms.
     */
    static final long TTL_MS = 6L * 60L * 60L * 1000L;

    private NetworkFilterVerdictCache() {
    }

    /**
     * `Snapshot` turns a null or empty id into "unknown", so an empty result here means the
     * network cannot be cached.
     */
    static String cacheableFingerprintId(NetworkFingerprint.Snapshot snapshot) {
        if (snapshot == null) {
            return "";
        }
        String id = snapshot.id;
        return id == null || id.isEmpty() || "unknown".equals(id) ? "" : id;
    }

    static ConnectionPolicy.NetworkFilterVerdict read(
            SharedPreferences preferences,
            NetworkFingerprint.Snapshot snapshot,
            long nowMs
    ) {
        String fingerprintId = cacheableFingerprintId(snapshot);
        if (preferences == null || fingerprintId.isEmpty()) {
            return ConnectionPolicy.NetworkFilterVerdict.UNKNOWN;
        }
        try {
            JSONArray entries = new JSONArray(readRaw(preferences));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry == null || !fingerprintId.equals(entry.optString("fp", ""))) {
                    continue;
                }
                long verifiedAt = entry.optLong("at", 0L);
                // A missing or non-positive time, a time later than `nowMs` (the clock moved
                // back), or an entry older than the TTL all read as UNKNOWN; e.g. at=1000 expires
                // once `nowMs` exceeds 1000 + 21,600,000.
                if (verifiedAt <= 0L || nowMs < verifiedAt || nowMs - verifiedAt > TTL_MS) {
                    return ConnectionPolicy.NetworkFilterVerdict.UNKNOWN;
                }
                return ConnectionPolicy.NetworkFilterVerdict.fromName(entry.optString("v", ""));
            }
        } catch (JSONException | RuntimeException ignored) {
            // Corrupt storage reads as "no verdict".
        }
        return ConnectionPolicy.NetworkFilterVerdict.UNKNOWN;
    }

    static void write(
            SharedPreferences preferences,
            NetworkFingerprint.Snapshot snapshot,
            ConnectionPolicy.NetworkFilterVerdict verdict,
            long nowMs
    ) {
        String fingerprintId = cacheableFingerprintId(snapshot);
        if (preferences == null
                || fingerprintId.isEmpty()
                || verdict == null
                || verdict == ConnectionPolicy.NetworkFilterVerdict.UNKNOWN) {
            return;
        }
        try {
            JSONArray previous;
            // An unreadable stored array is replaced by an empty one, so a write still goes
            // through and overwrites the corrupt value.
            try {
                previous = new JSONArray(readRaw(preferences));
            } catch (JSONException | RuntimeException corrupt) {
                previous = new JSONArray();
            }
            JSONArray next = new JSONArray();
            next.put(new JSONObject()
                    .put("fp", fingerprintId)
                    .put("v", verdict.name())
                    .put("at", nowMs));
            // Copies older entries after the new one until four are held; e.g. stored [A,B,C,D]
            // and writing B gives [B,A,C,D], while writing E gives [E,A,B,C] and drops D.
            for (int i = 0; i < previous.length() && next.length() < MAX_ENTRIES; i++) {
                JSONObject entry = previous.optJSONObject(i);
                if (entry != null && !fingerprintId.equals(entry.optString("fp", ""))) {
                    next.put(entry);
                }
            }
            // `apply` persists asynchronously, so a `read` right after sees the in-memory value.
            preferences.edit().putString(PREF_KEY, next.toString()).apply();
        } catch (JSONException | RuntimeException ignored) {
            // A failed write leaves the stored verdicts unchanged.
        }
    }

    private static String readRaw(SharedPreferences preferences) {
        try {
            String value = preferences.getString(PREF_KEY, "[]");
            // A missing, null or empty stored value is treated as an empty array.
            return value == null || value.isEmpty() ? "[]" : value;
        } catch (RuntimeException storageFailure) {
            return "[]";
        }
    }
}
