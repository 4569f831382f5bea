/*
 * Stateless rules that rank connection rungs, size per-attempt and overall time budgets, and fold
 * each success or failure into a per-rung Stats record. Rungs are looked up by rungKey in a
 * history map. Callers pass that map to orderRungs and, after an attempt, replace the entry with
 * the Stats from afterSuccess or afterFailure. Ranking puts rungs with a recent success first and
 * rungs in cooldown last. A failure streak decays with time, so once the cooldown has passed and
 * the streak reaches zero, a rung ranks like one with no history.
 */
package com.ixrolio.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AdaptiveFailoverPolicy {
    /**
     * Base per-rung budgets are clamped to 6000–12000 ms.
     */
    static final long MIN_RUNG_BUDGET_MS = 6_000L;
    static final long MAX_RUNG_BUDGET_MS = 12_000L;
    /**
     * Only the whitelist overload applies this cap, and it can go below MIN_RUNG_BUDGET_MS.
     */
    static final long NON_WHITELISTED_RUNG_BUDGET_MS = 3_000L;
    static final long MIN_GLOBAL_BUDGET_MS = 14_000L;
    static final long MAX_GLOBAL_BUDGET_MS = 24_000L;
    static final long UNKNOWN_RUNG_BUDGET_MS = 7_500L;
    /**
     * Seven days; an older success no longer earns the top rank bucket.
     */
    static final long SUCCESS_MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L;
    /**
     * Six hours; each full step since the last failure takes one off the streak.
     */
    static final long FAILURE_DECAY_STEP_MS = 6L * 60L * 60L * 1000L;
    static final long MAX_COOLDOWN_MS = 20L * 60L * 1000L;

    private AdaptiveFailoverPolicy() {
    }

    /**
     * Joins the trimmed server id, profile id, endpoint id and protocol with "|", with null parts
     * as empty. Rungs that differ only in surrounding whitespace therefore share history.
     */
    static String rungKey(ConnectionPolicy.Rung rung) {
        if (rung == null) return "unknown";
        return safe(rung.serverId)
                + "|" + safe(rung.profileId)
                + "|" + safe(rung.actualEndpointId)
                + "|" + safe(rung.protocol);
    }

    static List<ConnectionPolicy.Rung> orderRungs(List<ConnectionPolicy.Rung> rungs,
                                                  Map<String, Stats> history,
                                                  long nowMs) {
        // With the UNKNOWN verdict, no whitelist tier is applied.
        return orderRungs(rungs, history, nowMs, ConnectionPolicy.NetworkFilterVerdict.UNKNOWN);
    }

    static List<ConnectionPolicy.Rung> orderRungs(List<ConnectionPolicy.Rung> rungs,
                                                  Map<String, Stats> history,
                                                  long nowMs,
                                                  ConnectionPolicy.NetworkFilterVerdict verdict) {
        if (rungs == null || rungs.isEmpty()) return Collections.emptyList();
        // Only the WHITELIST verdict adds the whitelist tier to the sort.
        boolean whitelistedFirst = verdict == ConnectionPolicy.NetworkFilterVerdict.WHITELIST;
        if (history == null) history = Collections.emptyMap();
        List<RankedRung> ranked = new ArrayList<>();
        for (int i = 0; i < rungs.size(); i++) {
            ConnectionPolicy.Rung rung = rungs.get(i);
            // Null rungs are dropped. originalIndex keeps the input position so that full ties
            // keep the input order.
            if (rung == null) continue;
            Stats stats = history.get(rungKey(rung));
            ranked.add(new RankedRung(rung, stats, i, rankBucket(stats, nowMs)));
        }
        // Sort keys in order: whitelisted rungs first (WHITELIST verdict only); then bucket 0 for
        // a recent success, 1 for no usable history, 2 for a still-decaying streak, 3 for
        // cooldown; then the lower EWMA connect time; then the more recent success; then input
        // position. Missing EWMA or success times sort as Long.MAX_VALUE, so measured rungs come
        // first.
        Collections.sort(ranked, new Comparator<RankedRung>() {
            @Override
            public int compare(RankedRung left, RankedRung right) {
                if (whitelistedFirst) {
                    int whitelistCompare = Integer.compare(
                            whitelistRank(left.rung),
                            whitelistRank(right.rung));
                    if (whitelistCompare != 0) return whitelistCompare;
                }
                int bucketCompare = Integer.compare(left.bucket, right.bucket);
                if (bucketCompare != 0) return bucketCompare;
                int latencyCompare = Long.compare(latencySortValue(left.stats), latencySortValue(right.stats));
                if (latencyCompare != 0) return latencyCompare;
                int successRecencyCompare = Long.compare(
                        successRecencySortValue(left.stats),
                        successRecencySortValue(right.stats));
                if (successRecencyCompare != 0) return successRecencyCompare;
                return Integer.compare(left.originalIndex, right.originalIndex);
            }
        });
        List<ConnectionPolicy.Rung> out = new ArrayList<>();
        for (RankedRung item : ranked) out.add(item.rung);
        return Collections.unmodifiableList(out);
    }

    /**
     * Example: a timeout of 10 s gives an upper bound of 10000. A rung whose last outcome was a
     * success with EWMA 1500 gets base 1500*3+2500 = 7000. On attempt 1 that becomes 6500. An EWMA
     * of 3000 gives 11500, which is cut to 10000. A timeout of 0 or less makes the upper bound
     * 7500.
     */
    static long rungBudgetMs(Stats stats, int connectTimeoutSec, int attemptIndex) {
        long configuredTimeout = connectTimeoutSec > 0
                ? connectTimeoutSec * 1_000L
                : UNKNOWN_RUNG_BUDGET_MS;
        long upperBudget = Math.max(MIN_RUNG_BUDGET_MS, Math.min(MAX_RUNG_BUDGET_MS, configuredTimeout));
        long base = UNKNOWN_RUNG_BUDGET_MS;
        // The EWMA is used only when the last success is no older than the last failure. Otherwise
        // a raw, undecayed streak drops the base to the 6000 ms floor.
        if (stats != null && stats.ewmaConnectMs > 0L && stats.lastSuccessAtMs >= stats.lastFailureAtMs) {
            base = stats.ewmaConnectMs * 3L + 2_500L;
        } else if (stats != null && stats.consecutiveFailures > 0) {
            base = MIN_RUNG_BUDGET_MS;
        }
        // The penalty is 0, 500 or 1000 ms for attempt 0, 1, and 2 or later; negative indices
        // count as 0.
        long attemptPenalty = Math.min(2, Math.max(0, attemptIndex)) * 500L;
        long budget = base - attemptPenalty;
        return Math.max(MIN_RUNG_BUDGET_MS, Math.min(upperBudget, budget));
    }

    /**
     * Urezuje budżet dla rung spoza białej listy tylko gdy werdykt sieci to
     * {@link ConnectionPolicy.NetworkFilterVerdict#WHITELIST}. Dla pozostałych
     * werdyktów zwraca budżet z podstawowej wersji metody.
     */
    static long rungBudgetMs(Stats stats,
                             int connectTimeoutSec,
                             int attemptIndex,
                             ConnectionPolicy.NetworkFilterVerdict verdict,
                             boolean rungWhitelisted,
                             boolean whitelistAvailable) {
        long base = rungBudgetMs(stats, connectTimeoutSec, attemptIndex);
        if (verdict != ConnectionPolicy.NetworkFilterVerdict.WHITELIST) return base;
        if (rungWhitelisted || !whitelistAvailable) return base;
        // Other rungs get at most 3000 ms while whitelisted ones are available.
        return Math.min(base, NON_WHITELISTED_RUNG_BUDGET_MS);
    }

    /**
     * Allows 2000 ms plus 7000 ms per reachability endpoint, clamped to 14000–24000. Examples: 1
     * endpoint gives 9000, raised to 14000 (or 15000 with 15 or more rungs); 3 give 23000; 4 give
     * 30000, cut to 24000. Counts below 1 act as 1.
     */
    static long globalBudgetMs(int rungCount, int reachabilityEndpointCount) {
        int endpointSlots = Math.max(1, reachabilityEndpointCount);
        long raw = 2_000L + endpointSlots * 7_000L;
        long floor = rungCount >= 15 && endpointSlots == 1 ? 15_000L : MIN_GLOBAL_BUDGET_MS;
        return Math.max(floor, Math.min(MAX_GLOBAL_BUDGET_MS, Math.max(raw, floor)));
    }

    /**
     * The sample is clamped to 250–60000 ms and blended with weight 0.35; the first sample sets
     * the EWMA directly. Example: EWMA 1000 and sample 2000 give round(650+700) = 1350. The streak
     * and cooldown reset to 0, lastSuccessAtMs becomes now, and the last failure time is kept.
     */
    static Stats afterSuccess(Stats previous, long nowMs, long connectMs) {
        Stats current = previous == null ? Stats.empty() : previous;
        long sample = Math.max(250L, Math.min(60_000L, connectMs));
        long ewma = current.ewmaConnectMs <= 0L
                ? sample
                : Math.round((current.ewmaConnectMs * 0.65d) + (sample * 0.35d));
        return new Stats(
                current.successes + 1,
                current.failures,
                0,
                nowMs,
                current.lastFailureAtMs,
                0L,
                ewma);
    }

    /**
     * Starts from the time-decayed streak, adds one (capped at 8) and sets the cooldown from now.
     * Example: a streak of 3 whose last failure was 13 hours ago decays by 2 to 1, becomes 2, and
     * gets a 120000 ms cooldown. The EWMA and last success time are kept.
     */
    static Stats afterFailure(Stats previous, long nowMs) {
        Stats current = previous == null ? Stats.empty() : previous;
        int effectiveStreak = decayedFailureStreak(current, nowMs);
        int nextStreak = Math.min(8, effectiveStreak + 1);
        long cooldown = cooldownMs(nextStreak);
        return new Stats(
                current.successes,
                current.failures + 1,
                nextStreak,
                current.lastSuccessAtMs,
                nowMs,
                nowMs + cooldown,
                current.ewmaConnectMs);
    }

    /**
     * Doubles from one minute: 1→60000, 2→120000, 3→240000, 4→480000, and 5 or more→960000 ms.
     * Zero or negative gives 0.
     */
    static long cooldownMs(int consecutiveFailures) {
        if (consecutiveFailures <= 0) return 0L;
        long exponent = Math.min(4, consecutiveFailures - 1);
        return Math.min(MAX_COOLDOWN_MS, 60_000L << exponent);
    }

    /**
     * A new mutable HashMap sharing the same immutable Stats values; null gives an empty map.
     */
    static Map<String, Stats> copyHistory(Map<String, Stats> source) {
        return source == null ? new HashMap<String, Stats>() : new HashMap<>(source);
    }

    /**
     * Stores the bucket once per rung so the comparator does not recompute it; stats may be null.
     */
    private static final class RankedRung {
        final ConnectionPolicy.Rung rung;
        final Stats stats;
        final int originalIndex;
        final int bucket;

        RankedRung(ConnectionPolicy.Rung rung, Stats stats, int originalIndex, int bucket) {
            this.rung = rung;
            this.stats = stats;
            this.originalIndex = originalIndex;
            this.bucket = bucket;
        }
    }

    /**
     * Immutable per-rung history; negative inputs are clamped to zero, and a timestamp of 0 means
     * the event never happened.
     */
    static final class Stats {
        final int successes;
        final int failures;
        final int consecutiveFailures;
        final long lastSuccessAtMs;
        final long lastFailureAtMs;
        final long cooldownUntilMs;
        final long ewmaConnectMs;

        Stats(int successes,
              int failures,
              int consecutiveFailures,
              long lastSuccessAtMs,
              long lastFailureAtMs,
              long cooldownUntilMs,
              long ewmaConnectMs) {
            this.successes = Math.max(0, successes);
            this.failures = Math.max(0, failures);
            this.consecutiveFailures = Math.max(0, consecutiveFailures);
            this.lastSuccessAtMs = Math.max(0L, lastSuccessAtMs);
            this.lastFailureAtMs = Math.max(0L, lastFailureAtMs);
            this.cooldownUntilMs = Math.max(0L, cooldownUntilMs);
            this.ewmaConnectMs = Math.max(0L, ewmaConnectMs);
        }

        static Stats empty() {
            return new Stats(0, 0, 0, 0L, 0L, 0L, 0L);
        }
    }

    /**
     * Checks run in order, so cooldown outranks a recent success. The result is 3 while
     * cooldownUntilMs is in the future, 0 for a success within seven days that is no older than
     * the last failure, 2 while the decayed streak is positive, and 1 otherwise or for null stats.
     */
    private static int rankBucket(Stats stats, long nowMs) {
        if (stats == null) return 1;
        if (stats.cooldownUntilMs > nowMs) return 3;
        if (stats.lastSuccessAtMs > 0L
                && nowMs - stats.lastSuccessAtMs <= SUCCESS_MAX_AGE_MS
                && stats.lastSuccessAtMs >= stats.lastFailureAtMs) {
            return 0;
        }
        if (decayedFailureStreak(stats, nowMs) > 0) return 2;
        return 1;
    }

    /**
     * Cooldown means exactly bucket 3, so null stats are never in cooldown.
     */
    static boolean inCooldown(Stats stats, long nowMs) {
        return rankBucket(stats, nowMs) == 3;
    }

    /**
     * Rungi z białej listy otrzymują niższą rangę, więc przy werdykcie
     * WHITELIST sortowane są przed pozostałymi.
     */
    private static int whitelistRank(ConnectionPolicy.Rung rung) {
        return rung != null && rung.whitelisted ? 0 : 1;
    }

    /**
     * Removes one per full six hours since the last failure, floored at 0; e.g. a streak of 4
     * after 20 hours gives 4-3 = 1. A clock earlier than the failure counts as no time passed, and
     * the step count is capped before the int cast.
     */
    private static int decayedFailureStreak(Stats stats, long nowMs) {
        if (stats == null || stats.consecutiveFailures <= 0 || stats.lastFailureAtMs <= 0L) return 0;
        long elapsed = Math.max(0L, nowMs - stats.lastFailureAtMs);
        long decaySteps = Math.min(Integer.MAX_VALUE, elapsed / FAILURE_DECAY_STEP_MS);
        return Math.max(0, stats.consecutiveFailures - (int) decaySteps);
    }

    private static long latencySortValue(Stats stats) {
        return stats == null || stats.ewmaConnectMs <= 0L
                ? Long.MAX_VALUE
                : stats.ewmaConnectMs;
    }

    /**
     * Negated so a later success yields a smaller value and sorts first.
     */
    private static long successRecencySortValue(Stats stats) {
        return stats == null || stats.lastSuccessAtMs <= 0L
                ? Long.MAX_VALUE
                : -stats.lastSuccessAtMs;
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
