/*
 * Maps index positions to stored settings strings, decides between the cached bundle and an
 * authenticated refresh at startup, and computes how long to wait for an outcome. It tracks which
 * generation owns headless orchestration using an atomic integer, with zero meaning no owner. It
 * also normalizes the current user's settings and writes them to an extras sink under fixed names.
 */
package com.ixrolio.user;

import java.util.concurrent.atomic.AtomicInteger;

final class HeadlessConnectPolicy {
  static final String[] DNS_PRESET_VALUES = { "system", "oxdns", "cloudflare", "google", "quad9", "custom" };
  static final String[] TUNNEL_MODE_VALUES = { "all", "exclude" };
  static final String[] BATTERY_PROFILE_VALUES = { "balanced", "stability", "saver" };

  private HeadlessConnectPolicy() {
  }

  static String boundedValue(int position, String[] values, String fallback) {
    // Gives the fallback for a null or empty array or an out-of-range position; for example,
    // dnsPresetForIndex(6) or (-1) gives "system".
    if (values == null || values.length == 0 || position < 0 || position >= values.length) {
      return fallback;
    }
    return values[position];
  }

  static String dnsPresetForIndex(int position) {
    return boundedValue(position, DNS_PRESET_VALUES, DNS_PRESET_VALUES[0]);
  }

  static String tunnelModeForIndex(int position) {
    return boundedValue(position, TUNNEL_MODE_VALUES, TUNNEL_MODE_VALUES[0]);
  }

  static String batteryProfileForIndex(int position) {
    return boundedValue(position, BATTERY_PROFILE_VALUES, BATTERY_PROFILE_VALUES[0]);
  }

  enum CacheDecision {
    USE_CACHE,
    AUTH_REFRESH,
    FAIL_CLOSED
  }

  static CacheDecision forStartup(boolean cachedBundleExists) {
    return cachedBundleExists ? CacheDecision.USE_CACHE : CacheDecision.AUTH_REFRESH;
  }

  static CacheDecision afterAuthenticatedRefresh(boolean askEnvelopeValid, boolean cacheCleared) {
    // A refresh goes ahead only when the envelope is valid and the cache was cleared; any other
    // combination fails closed.
    return askEnvelopeValid && cacheCleared ? CacheDecision.AUTH_REFRESH : CacheDecision.FAIL_CLOSED;
  }

  static long outcomeWaitDeadlineMs(long nowMs, long catchUpAtMs, long holdUntilMs, long negotiationBudgetMs) {
    // The budget, with a negative value treated as zero, is added to now, saturating at
    // Long.MAX_VALUE. A positive catch-up or hold time can only shorten it, and zero or less means
    // unset. For example, now 1000, budget 5000, catch-up 3000 and hold 0 give 3000.
    long deadline = saturatingAdd(nowMs, Math.max(0L, negotiationBudgetMs));
    if (catchUpAtMs > 0L) {
      deadline = Math.min(deadline, catchUpAtMs);
    }
    if (holdUntilMs > 0L) {
      deadline = Math.min(deadline, holdUntilMs);
    }
    return deadline;
  }

  /**
   * Generation 0 means unowned, so ownsGeneration(0) is always false. acquire overwrites any owner
   * unconditionally. release clears the owner atomically only if the given generation still owns
   * it, so a stale generation cannot clear a newer claim.
   */
  static final class HeadlessOrchestrationOwnership {
    private final AtomicInteger owner = new AtomicInteger(0);

    boolean isOwned() {
      return owner.get() != 0;
    }

    int currentOwner() {
      return owner.get();
    }

    boolean ownsGeneration(int generation) {
      return generation != 0 && owner.get() == generation;
    }

    void acquire(int generation) {
      owner.set(generation);
    }

    boolean release(int generation) {
      return owner.compareAndSet(generation, 0);
    }
  }

  private static long saturatingAdd(long left, long right) {
    // A non-positive right operand returns left unchanged, and a sum that would overflow is
    // capped.
    if (right <= 0L) {
      return left;
    }
    if (left > Long.MAX_VALUE - right) {
      return Long.MAX_VALUE;
    }
    return left + right;
  }

  /**
   * Null strings become the first preset value or "", and the ad-block exceptions are kept only
   * while the ad blocker is on.
   */
  static final class CurrentUserSettings {
    final String dnsPreset;
    final String customDns;
    final String appTunnelMode;
    final String appTunnelRules;
    final String siteTunnelMode;
    final String siteTunnelRules;
    final String batteryProfile;
    final boolean adBlocker;
    final String adBlockExceptions;
    final boolean trafficSaver;
    final boolean youtubeRuDirect;

    CurrentUserSettings(String dnsPreset, String customDns, String appTunnelMode, String appTunnelRules,
        String siteTunnelMode, String siteTunnelRules, String batteryProfile, boolean adBlocker,
        String adBlockExceptions, boolean trafficSaver, boolean youtubeRuDirect) {
      this.dnsPreset = dnsPreset == null ? DNS_PRESET_VALUES[0] : dnsPreset;
      this.customDns = customDns == null ? "" : customDns;
      this.appTunnelMode = appTunnelMode == null ? TUNNEL_MODE_VALUES[0] : appTunnelMode;
      this.appTunnelRules = appTunnelRules == null ? "" : appTunnelRules;
      this.siteTunnelMode = siteTunnelMode == null ? TUNNEL_MODE_VALUES[0] : siteTunnelMode;
      this.siteTunnelRules = siteTunnelRules == null ? "" : siteTunnelRules;
      this.batteryProfile = batteryProfile == null ? BATTERY_PROFILE_VALUES[0] : batteryProfile;
      this.adBlocker = adBlocker;
      this.adBlockExceptions = adBlocker && adBlockExceptions != null ? adBlockExceptions : "";
      this.trafficSaver = trafficSaver;
      this.youtubeRuDirect = youtubeRuDirect;
    }
  }

  interface ExtrasSink {
    void putString(String name, String value);

    void putBoolean(String name, boolean value);
  }

  static void overlayCurrentUserSettings(ExtrasSink sink, CurrentUserSettings settings) {
    // Does nothing if either argument is null; otherwise writes all eleven values under fixed
    // names.
    if (sink == null || settings == null) {
      return;
    }
    sink.putString("dnsPreset", settings.dnsPreset);
    sink.putString("customDns", settings.customDns);
    sink.putString("appTunnelMode", settings.appTunnelMode);
    sink.putString("appTunnelRules", settings.appTunnelRules);
    sink.putString("siteTunnelMode", settings.siteTunnelMode);
    sink.putString("siteTunnelRules", settings.siteTunnelRules);
    sink.putString("batteryProfile", settings.batteryProfile);
    sink.putBoolean("adBlocker", settings.adBlocker);
    sink.putString("adBlockExceptions", settings.adBlockExceptions);
    sink.putBoolean("trafficSaver", settings.trafficSaver);
    sink.putBoolean("youtubeRuDirect", settings.youtubeRuDirect);
  }
}
