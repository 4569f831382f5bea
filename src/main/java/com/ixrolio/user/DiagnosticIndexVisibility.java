/*
 * Remembers which (id, uri) pairs the last published cycle index listed, so later requests can be
 * checked against it. publish builds a new unmodifiable list and swaps it into a volatile field,
 * so a concurrent contains sees either the whole old list or the whole new one.
 */
package com.ixrolio.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class DiagnosticIndexVisibility {
    private volatile List<Entry> visible = Collections.emptyList();

    void publish(JSONArray cycles) {
        final ArrayList<Entry> next = new ArrayList<>();
        for (int i = 0; i < cycles.length(); i++) {
            final JSONObject cycle = cycles.optJSONObject(i);
            if (cycle == null) continue;
            final String id = cycle.optString("id");
            final String uri = cycle.optString("uri");
            // Non-object elements and entries whose id or uri is missing or empty are dropped, so
            // they can never match.
            if (!id.isEmpty() && !uri.isEmpty()) next.add(new Entry(id, uri));
        }
        visible = Collections.unmodifiableList(next);
    }

    boolean contains(String id, String uri) {
        if (id == null || uri == null) return false;
        for (Entry entry : visible) {
            if (id.equals(entry.id) && uri.equals(entry.uri)) return true;
        }
        return false;
    }

    private static final class Entry {
        final String id;
        final String uri;

        Entry(String id, String uri) {
            this.id = id;
            this.uri = uri;
        }
    }
}
