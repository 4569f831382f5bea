/*
 * Decodes a JSON reminder setup into immutable Config and Item values and picks which items are
 * due at a given moment. parse never throws: blank or malformed input becomes a disabled config.
 * due filters the parsed items by active flag, hour window (via inWindow), the last reminder of
 * any kind, the last anti-annoyance push and each item's own last send. The caller supplies the
 * clock, local hour and send history, and the class holds no state of its own.
 */
package com.ixrolio.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReminderPolicy {
    /**
     * Cap on items kept by parse. Entries skipped for lacking an id do not count toward it, so 15
     * valid entries keep the first 10.
     */
    static final int MAX_ITEMS = 10;
    /**
     * Milliseconds per day. Multiplying the int everyDays by this long is done in long arithmetic,
     * so large day counts do not overflow int.
     */
    static final long DAY_MS = 86_400_000L;

    static final class Item {
        final String id;
        final String title;
        final String text;
        final int everyDays;
        final int hourFrom;
        final int hourTo;
        final boolean active;

        /**
         * Null strings become empty so later code can compare and look up ids without null checks.
         */
        Item(String id, String title, String text, int everyDays, int hourFrom, int hourTo, boolean active) {
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
            this.text = text == null ? "" : text;
            this.everyDays = everyDays;
            this.hourFrom = hourFrom;
            this.hourTo = hourTo;
            this.active = active;
        }
    }

    static final class Config {
        final boolean enabled;
        final List<Item> items;

        Config(boolean enabled, List<Item> items) {
            this.enabled = enabled;
            // Copies before wrapping, so later changes to the caller's list do not reach the
            // config.
            this.items = Collections.unmodifiableList(new ArrayList<>(items));
        }

        static Config off() { return new Config(false, Collections.<Item>emptyList()); }
    }

    private ReminderPolicy() {}

    /** Tolerant decode; never throws. */
    static Config parse(String json) {
        // Null or whitespace-only input gives a disabled config instead of reaching the JSON
        // parser.
        if (json == null || json.trim().isEmpty()) return Config.off();
        try {
            JSONObject root = new JSONObject(json);
            boolean enabled = root.optBoolean("enabled", false);
            JSONArray entries = root.optJSONArray("items");
            List<Item> items = new ArrayList<>();
            if (entries != null) {
                // Stops at the end of the array or once MAX_ITEMS items are kept, whichever comes
                // first.
                for (int i = 0; i < entries.length() && items.size() < MAX_ITEMS; i++) {
                    JSONObject entry = entries.optJSONObject(i);
                    // Non-object array elements are skipped rather than failing the whole parse.
                    if (entry == null) continue;
                    String id = entry.optString("id", "");
                    // An item needs an id, because due looks up each item's last send by id.
                    if (id.isEmpty()) continue;
                    items.add(new Item(
                        id,
                        entry.optString("title", ""),
                        entry.optString("text", ""),
                        entry.optInt("everyDays", 0),
                        entry.optInt("hourFrom", 0),
                        entry.optInt("hourTo", 0),
                        entry.optBoolean("active", false)));
                }
            }
            return new Config(enabled, items);
        } catch (Exception e) {
            return Config.off();
        }
    }

    /**
     * Items to send now: active, inside their hour window, and at least their
     * interval past the last reminder of any kind, the last anti-annoyance push
     * and their own last send.
     */
    static List<Item> due(Config config,
                          long nowMillis,
                          Map<String, Long> lastSentById,
                          int hourOfDay,
                          long lastAnyMillis,
                          long lastAntiAnnoyanceMillis,
                          boolean deliveryBlocked) {
        List<Item> out = new ArrayList<>();
        // Null or disabled config, or blocked delivery, yields an empty list, so nothing is sent.
        if (config == null || !config.enabled || deliveryBlocked) return out;
        // A zero time means nothing was sent yet, which holds no item back, as with the
        // anti-annoyance time.
        long sinceAny = lastAnyMillis > 0L ? nowMillis - lastAnyMillis : Long.MAX_VALUE;
        for (Item item : config.items) {
            if (!item.active || item.everyDays < 1) continue;
            // For example, everyDays 3 gives an interval of 259,200,000 ms.
            long intervalMs = item.everyDays * DAY_MS;
            if (!inWindow(hourOfDay, item.hourFrom, item.hourTo)) continue;
            // Global spacing: if any reminder went out 2 days ago, an item with a 3-day interval
            // waits.
            if (sinceAny < intervalMs) continue;
            if (lastAntiAnnoyanceMillis > 0L && nowMillis - lastAntiAnnoyanceMillis < intervalMs) {
                continue;
            }
            Long last = lastSentById == null ? null : lastSentById.get(item.id);
            // A missing entry means the item was never sent, so its own cadence does not hold it
            // back.
            if (last != null && nowMillis - last < intervalMs) continue; // own cadence
            out.add(item);
        }
        return out;
    }

    /**
     * Hour-granular local-time window. from==to means always allowed;
     * wrap-around windows (from > to) cross midnight.
     */
    static boolean inWindow(int hourOfDay, int fromHour, int toHour) {
        // Hours outside 0..23 never fall in any window, not even a whole-day one.
        if (hourOfDay < 0 || hourOfDay > 23) return false;
        if (fromHour == toHour) return true; // degenerate window = whole day
        // The end hour is exclusive: from 9 to 17 admits hours 9 through 16.
        if (fromHour < toHour) return hourOfDay >= fromHour && hourOfDay < toHour;
        // Crosses midnight: from 22 to 6 admits 22, 23 and 0 through 5.
        return hourOfDay >= fromHour || hourOfDay < toHour;
    }
}
