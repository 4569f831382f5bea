/*
 * Builds a list of network handles without duplicates, ranked for use. A handle seen more than
 * once is merged: its flags are OR-ed, the highest transport score wins, and it keeps its first
 * position. The sort puts preferred handles first, then active ones, then higher transportScore,
 * then earlier discovery. A null list, null candidates and null handles are skipped, so empty
 * input gives an empty list.
 */
package com.ixrolio.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Чистые правила сортировки candidate underlying networks для Android VpnService.
 * Повторяющиеся handle сливаются в одну запись.
 */
final class UnderlyingNetworkOrder {
    private UnderlyingNetworkOrder() {
    }

    static <T> List<T> order(List<Candidate<T>> candidates) {
        // Duplicates are detected through the handle's equals and hashCode.
        Map<T, Ranked<T>> unique = new LinkedHashMap<>();
        if (candidates != null) {
            int order = 0;
            for (Candidate<T> candidate : candidates) {
                if (candidate == null || candidate.handle == null) continue;
                Ranked<T> existing = unique.get(candidate.handle);
                if (existing == null) {
                    // order grows only for new handles, so discoveryOrder counts distinct handles
                    // in first-seen order.
                    unique.put(candidate.handle, new Ranked<>(candidate, order++));
                } else {
                    existing.merge(candidate);
                }
            }
        }
        List<Ranked<T>> ranked = new ArrayList<>(unique.values());
        // Example: A (not preferred, active, score 1) and B (preferred, inactive, score 0) order
        // as B, A. discoveryOrder is unique per handle, so no two entries compare equal.
        Collections.sort(ranked, (left, right) -> {
            int byPreferred = Boolean.compare(right.preferred, left.preferred);
            if (byPreferred != 0) return byPreferred;
            int byActive = Boolean.compare(right.active, left.active);
            if (byActive != 0) return byActive;
            int byTransport = Integer.compare(right.transportScore, left.transportScore);
            if (byTransport != 0) return byTransport;
            return Integer.compare(left.discoveryOrder, right.discoveryOrder);
        });
        List<T> ordered = new ArrayList<>(ranked.size());
        for (Ranked<T> item : ranked) ordered.add(item.handle);
        return ordered;
    }

    static final class Candidate<T> {
        final T handle;
        final boolean preferred;
        final boolean active;
        final int transportScore;

        Candidate(T handle, boolean preferred, boolean active, int transportScore) {
            this.handle = handle;
            this.preferred = preferred;
            this.active = active;
            this.transportScore = transportScore;
        }
    }

    private static final class Ranked<T> {
        final T handle;
        final int discoveryOrder;
        boolean preferred;
        boolean active;
        int transportScore;

        Ranked(Candidate<T> candidate, int discoveryOrder) {
            handle = candidate.handle;
            preferred = candidate.preferred;
            active = candidate.active;
            transportScore = candidate.transportScore;
            this.discoveryOrder = discoveryOrder;
        }

        /**
         * A merge can only raise a handle's rank, never lower it.
         */
        void merge(Candidate<T> candidate) {
            preferred |= candidate.preferred;
            active |= candidate.active;
            transportScore = Math.max(transportScore, candidate.transportScore);
        }
    }
}
