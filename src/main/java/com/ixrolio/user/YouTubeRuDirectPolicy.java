/*
 * Rewrites a JSON routing config so that DNS lookups and connections for a fixed list of
 * YouTube-related domains go to a direct outbound and a local DNS server. The rewrite happens only
 * when the Wi-Fi flag is set and the config passes the admission checks in assess. apply works on
 * a deep copy: it strips earlier policy entries, adds an inline rule set, and inserts two DNS
 * rules and three route rules before the first rule that references an anchor rule set, or at the
 * end if none does. It then re-verifies the copy and only afterwards replaces the caller's "dns"
 * and "route" objects. matchesTargetDomain applies the same domain lists to a single host name.
 */
package com.ixrolio.user;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Applies the YouTube-Ru direct policy only to an exact full runtime-config shape. */
final class YouTubeRuDirectPolicy {
  static final String DIRECT_OUTBOUND_TAG = "direct";
  static final String DIRECT_DNS_TAG = "direct-dns";
  static final String RULE_SET_TAG = "orbita-youtube-ru-direct";
  static final String ADBLOCK_RULE_SET_TAG = "orbita-adblock";
  static final String SITE_BYPASS_RULE_SET_TAG = "orbita-site-bypass";
  /**
   * Policy rules are placed ahead of the first rule that references either of these rule sets,
   * unless the caller passes its own anchors.
   */
  private static final String[] DEFAULT_INSERTION_ANCHORS = new String[] {
        ADBLOCK_RULE_SET_TAG,
        SITE_BYPASS_RULE_SET_TAG
  };

  /**
   * Each suffix matches the name itself and any subdomain of it. Element order matters, because
   * verifyInlineRuleSet compares the generated array with this one position by position.
   */
  private static final String[] DOMAIN_SUFFIXES = new String[] {
        "youtube.com",
        "youtube-nocookie.com",
        "youtu.be",
        "googlevideo.com",
        "ytimg.com"
  };
  /**
   * These names match only exactly. They are stored under "domain" in the inline rule, and their
   * order is checked the same way as the suffixes.
   */
  private static final String[] EXACT_DOMAINS = new String[] {
        "youtubei.googleapis.com",
        "youtube.googleapis.com",
        "yt3.ggpht.com",
        "yt4.ggpht.com",
        "yt3.googleusercontent.com",
        "yt.be"
  };

  private YouTubeRuDirectPolicy() {}

  static boolean apply(JSONObject config, boolean wifiRuActive) throws JSONException {
    return applyInternal(config, wifiRuActive, DEFAULT_INSERTION_ANCHORS);
  }

  /**
   * Anchors are normalized before use: they are trimmed, blanks and this policy's own tag are
   * dropped, and duplicates are collapsed. A null array leaves no anchors, so the new rules are
   * appended at the end of each list.
   */
  static boolean apply(
        JSONObject config,
        boolean wifiRuActive,
        String... adblockRuleSetTags
  ) throws JSONException {
    return applyInternal(config, wifiRuActive, adblockRuleSetTags);
  }

  private static boolean applyInternal(
        JSONObject config,
        boolean wifiRuActive,
        String[] requestedAdblockRuleSetTags
  )
        throws JSONException {
    // When the flag is off, the config is returned untouched and false tells the caller nothing
    // changed.
    if (!wifiRuActive) return false;
    // Admission is checked on the caller's config before any copy is made. An ineligible config
    // therefore costs no serialization.
    Admission admission = inspectAdmission(config, true);
    if (!admission.effective) return false;
    String[] adblockRuleSetTags = normalizedAnchors(requestedAdblockRuleSetTags);

    // The copy is made by serializing and re-parsing, so a failure partway through applyInPlace or
    // verifyRuntime leaves the caller's object exactly as it was.
    JSONObject candidate = new JSONObject(config.toString());
    applyInPlace(candidate, adblockRuleSetTags);
    // Any mismatch throws JSONException out of apply, and the writes below are then never reached.
    verifyRuntime(candidate, adblockRuleSetTags);

    // Preserve the caller's existing JSONObject only after the complete post-state is verified.
    config.put("dns", new JSONObject(candidate.getJSONObject("dns").toString()));
    // Only "dns" and "route" are written back, since applyInPlace changes nothing else in the
    // copy.
    config.put("route", new JSONObject(candidate.getJSONObject("route").toString()));
    return true;
  }

  private static void applyInPlace(JSONObject config, String[] adblockRuleSetTags)
        throws JSONException {
    JSONObject route = config.getJSONObject("route");
    JSONObject dns = config.getJSONObject("dns");

    // The earlier rule set with this tag is removed before the new one is appended, so applying
    // twice still leaves exactly one, as verifyInlineRuleSet requires.
    JSONArray ruleSets = withoutTaggedRuleSet(route.getJSONArray("rule_set"));
    ruleSets.put(inlineRuleSet());
    route.put("rule_set", ruleSets);

    // Every rule that references the policy tag at any depth is removed, including rules nested
    // inside logical rules. Re-running apply therefore replaces the old policy rules rather than
    // duplicating them.
    JSONArray dnsRules = withoutPolicyRules(dns.getJSONArray("rules"));
    JSONArray routeRules = withoutPolicyRules(route.getJSONArray("rules"));
    // The DNS reject rule is a logical AND of the rule-set match and query types HTTPS and SVCB.
    // It must come before dnsRoute, because verifyDnsRules checks that exact order.
    JSONObject dnsReject = constrainedTargetRule(
          new JSONObject().put("query_type", new JSONArray().put("HTTPS").put("SVCB"))
    ).put("action", "reject").put("method", "default");
    JSONObject dnsRoute = targetRule().put("action", "route").put("server", DIRECT_DNS_TAG);
    // Example: DNS rules [A, B referencing orbita-adblock, C] become [A, dnsReject, dnsRoute, B,
    // C].
    dns.put("rules", insertBeforeAnyAnchor(
          dnsRules, adblockRuleSetTags, dnsReject, dnsRoute
    ));

    // UDP to port 443 for the target domains is rejected with no_drop set. The TCP rule on port
    // 443 then routes direct with TLS record fragmentation, and routeDirect catches the remaining
    // target traffic.
    JSONObject udpReject = constrainedTargetRule(
          new JSONObject().put("network", "udp").put("port", 443)
    ).put("action", "reject").put("method", "default").put("no_drop", true);
    JSONObject tlsFragment = constrainedTargetRule(
          new JSONObject().put("network", "tcp").put("port", 443)
    ).put("action", "route")
          .put("outbound", DIRECT_OUTBOUND_TAG)
          .put("tls_record_fragment", true);
    JSONObject routeDirect = targetRule().put("action", "route").put("outbound", DIRECT_OUTBOUND_TAG);
    // The three route rules are inserted as one contiguous block in this order. verifyRouteRules
    // requires both the order and the adjacency.
    route.put("rules", insertBeforeAnyAnchor(
          routeRules, adblockRuleSetTags, udpReject, tlsFragment, routeDirect
    ));
  }

  /**
   * A null config, or missing "route" or "dns", is tolerated here. The shape check then fails and
   * the tag counts come out as zero, so assess reports runtime_shape_invalid instead of throwing.
   */
  private static Admission inspectAdmission(JSONObject config, boolean requested) {
    if (!requested) return Admission.off();
    JSONObject route = config == null ? null : config.optJSONObject("route");
    JSONObject dns = config == null ? null : config.optJSONObject("dns");
    boolean shapeValid = route != null
          && route.optJSONArray("rules") != null
          && route.optJSONArray("rule_set") != null
          && dns != null
          && dns.optJSONArray("rules") != null
          && dns.optJSONArray("servers") != null;
    // The direct outbound is looked up by its tag in the top-level "outbounds" array, and the
    // direct DNS server by its tag in "dns.servers".
    TaggedValue outbound = taggedValue(
          config == null ? null : config.optJSONArray("outbounds"), DIRECT_OUTBOUND_TAG
    );
    TaggedValue directDns = taggedValue(
          dns == null ? null : dns.optJSONArray("servers"), DIRECT_DNS_TAG
    );
    return assess(
          true,
          shapeValid,
          route == null ? "" : route.optString("final", ""),
          outbound.count,
          outbound.type,
          directDns.count,
          directDns.type
    );
  }

  /**
   * The checks run in a fixed order, and the first failure decides the reason. For example, a
   * valid shape with final "proxy" and two outbounds tagged "direct" yields
   * direct_outbound_duplicate, while zero yields direct_outbound_missing. Inputs are trimmed, so "
   * proxy " passes.
   */
  static Admission assess(
        boolean requested,
        boolean runtimeShapeValid,
        String routeFinal,
        int directOutboundCount,
        String directOutboundType,
        int directDnsCount,
        String directDnsType
  ) {
    if (!requested) return Admission.off();
    if (!runtimeShapeValid) return Admission.unavailable("runtime_shape_invalid");
    if (!"proxy".equals(safe(routeFinal))) return Admission.unavailable("route_final_invalid");
    if (directOutboundCount != 1) {
      return Admission.unavailable(directOutboundCount > 1
            ? "direct_outbound_duplicate"
            : "direct_outbound_missing");
    }
    if (!"direct".equals(safe(directOutboundType))) {
      return Admission.unavailable("direct_outbound_type_invalid");
    }
    if (directDnsCount != 1) {
      return Admission.unavailable(directDnsCount > 1
            ? "direct_dns_duplicate"
            : "direct_dns_missing");
    }
    if (!"local".equals(safe(directDnsType))) {
      return Admission.unavailable("direct_dns_type_invalid");
    }
    return Admission.active();
  }

  /**
   * Admission is run again on the rewritten copy, so the rewrite must not have broken any of the
   * preconditions that made it eligible.
   */
  private static void verifyRuntime(
        JSONObject config,
        String[] adblockRuleSetTags
  ) throws JSONException {
    if (!inspectAdmission(config, true).effective) invariantFailure();

    JSONObject route = config.getJSONObject("route");
    JSONObject dns = config.getJSONObject("dns");
    verifyInlineRuleSet(route.getJSONArray("rule_set"));

    verifyDnsRules(dns.getJSONArray("rules"), adblockRuleSetTags);
    verifyRouteRules(route.getJSONArray("rules"), adblockRuleSetTags);
    if (!"proxy".equals(route.optString("final", ""))) invariantFailure();
  }

  /**
   * Exactly one entry may carry the policy tag, and it must have type "inline". It must hold a
   * single rule whose only two keys are "domain" and "domain_suffix", each equal to the constant
   * list in the same order.
   */
  private static void verifyInlineRuleSet(JSONArray ruleSets) throws JSONException {
    JSONObject owned = null;
    int count = 0;
    for (int i = 0; i < ruleSets.length(); i++) {
      JSONObject ruleSet = ruleSets.optJSONObject(i);
      if (ruleSet != null && RULE_SET_TAG.equals(ruleSet.optString("tag", ""))) {
        owned = ruleSet;
        count++;
      }
    }
    if (count != 1 || owned == null || !"inline".equals(owned.optString("type", ""))) {
      invariantFailure();
    }
    JSONArray rules = owned.optJSONArray("rules");
    JSONObject domainRule = rules != null && rules.length() == 1 ? rules.optJSONObject(0) : null;
    if (domainRule == null
          || !sameStrings(domainRule.optJSONArray("domain"), EXACT_DOMAINS)
          || !sameStrings(domainRule.optJSONArray("domain_suffix"), DOMAIN_SUFFIXES)
          || domainRule.length() != 2) {
      invariantFailure();
    }
  }

  private static void verifyDnsRules(
        JSONArray rules,
        String[] adblockRuleSetTags
  ) throws JSONException {
    // Exactly two rules may reference the tag. The check on first + 1 guarantees that the second
    // index exists before it is read.
    int first = firstPolicyRule(rules);
    if (first < 0 || countPolicyRules(rules) != 2 || first + 1 >= rules.length()) invariantFailure();
    // Because both indexes must pass isTargetRule and only two policy rules exist, the pair is
    // contiguous. What follows the pair must be an anchor rule or the end of the list.
    assertImmediatelyBeforeAnchorOrEnd(rules, first, 2, adblockRuleSetTags);
    JSONObject reject = rules.optJSONObject(first);
    JSONObject routeDirect = rules.optJSONObject(first + 1);
    if (!isTargetRule(reject, null, -1, new String[] {"HTTPS", "SVCB"})
          || !"reject".equals(reject.optString("action", ""))
          || !"default".equals(reject.optString("method", ""))
          || !isTargetRule(routeDirect, null, -1, null)
          || !"route".equals(routeDirect.optString("action", ""))
          || !DIRECT_DNS_TAG.equals(routeDirect.optString("server", ""))) {
      invariantFailure();
    }
  }

  private static void verifyRouteRules(
        JSONArray rules,
        String[] adblockRuleSetTags
  ) throws JSONException {
    int first = firstPolicyRule(rules);
    // The route list must hold exactly three policy rules, contiguous from first, checked the same
    // way as the DNS pair.
    if (first < 0 || countPolicyRules(rules) != 3 || first + 2 >= rules.length()) invariantFailure();
    assertImmediatelyBeforeAnchorOrEnd(rules, first, 3, adblockRuleSetTags);
    JSONObject reject = rules.optJSONObject(first);
    JSONObject fragment = rules.optJSONObject(first + 1);
    JSONObject direct = rules.optJSONObject(first + 2);
    if (!isTargetRule(reject, "udp", 443, null)
          || !"reject".equals(reject.optString("action", ""))
          || !"default".equals(reject.optString("method", ""))
          || !reject.optBoolean("no_drop", false)
          || !isTargetRule(fragment, "tcp", 443, null)
          || !"route".equals(fragment.optString("action", ""))
          || !DIRECT_OUTBOUND_TAG.equals(fragment.optString("outbound", ""))
          || !fragment.optBoolean("tls_record_fragment", false)
          || fragment.has("tls_fragment")
          || fragment.has("tls_fragment_fallback_delay")
          || !isTargetRule(direct, null, -1, null)
          || !"route".equals(direct.optString("action", ""))
          || !DIRECT_OUTBOUND_TAG.equals(direct.optString("outbound", ""))) {
      invariantFailure();
    }
  }

  private static void assertImmediatelyBeforeAnchorOrEnd(
        JSONArray rules,
        int firstPolicyRule,
        int policyRuleCount,
        String[] adblockRuleSetTags
  ) throws JSONException {
    // When no anchors are given, referencesAnyRuleSet always returns false, so the block must sit
    // at the end. This matches insertBeforeAnyAnchor appending when it finds no anchor.
    int following = firstPolicyRule + policyRuleCount;
    if (following == rules.length()) return;
    if (!referencesAnyRuleSet(rules.get(following), adblockRuleSetTags)) {
      invariantFailure();
    }
  }

  private static JSONObject inlineRuleSet() throws JSONException {
    JSONObject domainRule = new JSONObject()
          .put("domain", stringArray(EXACT_DOMAINS))
          .put("domain_suffix", stringArray(DOMAIN_SUFFIXES));
    return new JSONObject()
          .put("type", "inline")
          .put("tag", RULE_SET_TAG)
          .put("rules", new JSONArray().put(domainRule));
  }

  private static JSONObject targetRule() throws JSONException {
    return new JSONObject()
          .put("rule_set", new JSONArray().put(RULE_SET_TAG));
  }

  /**
   * The result wraps targetRule and the given condition as the two children of a logical AND.
   * isTargetRule expects them in that order, with the target first.
   */
  private static JSONObject constrainedTargetRule(JSONObject atomicCondition) throws JSONException {
    return new JSONObject()
          .put("type", "logical")
          .put("mode", "and")
          .put("rules", new JSONArray().put(targetRule()).put(atomicCondition));
  }

  private static JSONArray withoutTaggedRuleSet(JSONArray source) throws JSONException {
    JSONArray out = new JSONArray();
    for (int i = 0; i < source.length(); i++) {
      JSONObject item = source.optJSONObject(i);
      if (item == null || !RULE_SET_TAG.equals(item.optString("tag", ""))) out.put(source.get(i));
    }
    return out;
  }

  private static JSONArray withoutPolicyRules(JSONArray source) throws JSONException {
    JSONArray out = new JSONArray();
    for (int i = 0; i < source.length(); i++) {
      Object rule = source.get(i);
      if (!referencesRuleSet(rule, RULE_SET_TAG)) out.put(rule);
    }
    return out;
  }

  /**
   * Insertion happens once, before the first rule that references any anchor, even through nested
   * rule_set keys. If no rule matches, the block is appended.
   */
  private static JSONArray insertBeforeAnyAnchor(
        JSONArray source,
        String[] anchors,
        JSONObject... policyRules
  ) throws JSONException {
    JSONArray out = new JSONArray();
    boolean inserted = false;
    for (int i = 0; i < source.length(); i++) {
      Object rule = source.get(i);
      if (!inserted && referencesAnyRuleSet(rule, anchors)) {
        putAll(out, policyRules);
        inserted = true;
      }
      out.put(rule);
    }
    if (!inserted) putAll(out, policyRules);
    return out;
  }

  private static void putAll(JSONArray target, JSONObject... values) {
    for (JSONObject value : values) target.put(value);
  }

  /**
   * A port of -1 and null network or query types mean "unconstrained". With no constraints, the
   * rule itself must be a plain target; otherwise it must be a two-child logical AND.
   */
  private static boolean isTargetRule(
        JSONObject rule,
        String network,
        int port,
        String[] queryTypes
  ) {
    if (rule == null) return false;
    boolean logical = network != null || port >= 0 || queryTypes != null;
    JSONObject target = rule;
    if (logical) {
      if (!"logical".equals(rule.optString("type", ""))
            || !"and".equals(rule.optString("mode", ""))) {
        return false;
      }
      JSONArray children = rule.optJSONArray("rules");
      if (children == null || children.length() != 2) return false;
      target = children.optJSONObject(0);
      JSONObject atomic = children.optJSONObject(1);
      if (atomic == null) return false;
      if (network != null && !network.equals(atomic.optString("network", ""))) return false;
      if (port >= 0 && port != atomic.optInt("port", -1)) return false;
      if (queryTypes != null && !sameStrings(atomic.optJSONArray("query_type"), queryTypes)) {
        return false;
      }
      // The atomic child may hold only the constrained keys. For example, network "udp" and port
      // 443 expect exactly 2 keys.
      int expectedKeys = (network == null ? 0 : 1) + (port < 0 ? 0 : 1)
            + (queryTypes == null ? 0 : 1);
      if (atomic.length() != expectedKeys) return false;
    }
    // The target's rule_set must be a one-element array holding the tag. A logical target may have
    // no other key. A plain rule may also carry action fields but must not carry matching keys
    // such as network, port or query_type.
    return referencesString(target.opt("rule_set"), RULE_SET_TAG)
          && target.optJSONArray("rule_set") != null
          && target.optJSONArray("rule_set").length() == 1
          && (!logical || target.length() == 1)
          && !target.has("package_name")
          && !"logical".equals(target.optString("type", ""))
          && !target.has("network")
          && !target.has("port")
          && !target.has("query_type");
  }

  private static int firstPolicyRule(JSONArray rules) {
    for (int i = 0; i < rules.length(); i++) {
      if (referencesRuleSet(rules.opt(i), RULE_SET_TAG)) return i;
    }
    return -1;
  }

  private static int countPolicyRules(JSONArray rules) {
    int count = 0;
    for (int i = 0; i < rules.length(); i++) {
      if (referencesRuleSet(rules.opt(i), RULE_SET_TAG)) count++;
    }
    return count;
  }

  private static boolean referencesAnyRuleSet(
        Object value,
        String[] ruleSetTags
  ) {
    for (String tag : ruleSetTags) {
      if (referencesRuleSet(value, tag)) return true;
    }
    return false;
  }

  /**
   * The search recurses through arrays and objects. A "rule_set" key at any depth counts when its
   * value equals the tag or is an array containing it.
   */
  private static boolean referencesRuleSet(Object value, String expectedTag) {
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      for (int i = 0; i < array.length(); i++) {
        if (referencesRuleSet(array.opt(i), expectedTag)) return true;
      }
      return false;
    }
    if (!(value instanceof JSONObject)) return false;
    JSONObject object = (JSONObject) value;
    Iterator<String> keys = object.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      Object child = object.opt(key);
      if ("rule_set".equals(key) && referencesString(child, expectedTag)) return true;
      if (referencesRuleSet(child, expectedTag)) return true;
    }
    return false;
  }

  private static boolean referencesString(Object value, String expected) {
    if (expected.equals(value)) return true;
    if (!(value instanceof JSONArray)) return false;
    JSONArray array = (JSONArray) value;
    for (int i = 0; i < array.length(); i++) {
      if (expected.equals(array.optString(i, ""))) return true;
    }
    return false;
  }

  /**
   * The function counts items whose tag matches and keeps the type of the last match. The type is
   * trusted only when the count is 1. A null source yields count 0 and type "".
   */
  private static TaggedValue taggedValue(JSONArray source, String tag) {
    int count = 0;
    String type = "";
    for (int i = 0; source != null && i < source.length(); i++) {
      JSONObject item = source.optJSONObject(i);
      if (item != null && tag.equals(item.optString("tag", ""))) {
        count++;
        type = item.optString("type", "");
      }
    }
    return new TaggedValue(count, type);
  }

  /**
   * The set keeps first-seen order. For example, [" orbita-adblock ", "", "orbita-adblock",
   * "orbita-youtube-ru-direct"] becomes ["orbita-adblock"].
   */
  private static String[] normalizedAnchors(String[] rawAnchors) {
    if (rawAnchors == null) return new String[0];
    LinkedHashSet<String> anchors = new LinkedHashSet<>();
    for (String raw : rawAnchors) {
      String anchor = safe(raw);
      if (!anchor.isEmpty() && !RULE_SET_TAG.equals(anchor)) anchors.add(anchor);
    }
    return anchors.toArray(new String[0]);
  }

  private static JSONArray stringArray(String[] values) {
    JSONArray array = new JSONArray();
    for (String value : values) array.put(value);
    return array;
  }

  /**
   * The comparison is order-sensitive and requires equal lengths, so the same strings in a
   * different order fail.
   */
  private static boolean sameStrings(JSONArray actual, String[] expected) {
    if (actual == null || actual.length() != expected.length) return false;
    for (int i = 0; i < expected.length; i++) {
      if (!expected[i].equals(actual.optString(i, ""))) return false;
    }
    return true;
  }

  static boolean matchesTargetDomain(String rawDomain) {
    String domain = rawDomain == null
          ? ""
          : rawDomain.trim().toLowerCase(Locale.ROOT);
    while (domain.endsWith(".")) domain = domain.substring(0, domain.length() - 1);
    for (String exact : EXACT_DOMAINS) {
      if (exact.equals(domain)) return true;
    }
    for (String suffix : DOMAIN_SUFFIXES) {
      if (suffix.equals(domain) || domain.endsWith("." + suffix)) return true;
    }
    return false;
  }

  /**
   * A clone is returned, so callers cannot change the constant lists the rewrite and the checks
   * depend on.
   */
  static String[] exactDomainsForTest() {
    return EXACT_DOMAINS.clone();
  }

  static String[] domainSuffixesForTest() {
    return DOMAIN_SUFFIXES.clone();
  }

  /** Only a Wi-Fi transport is eligible for this direct rule. */
  static boolean isWifiDirectEligible(String networkTransport) {
    // A null or blank transport is not eligible. Case and surrounding spaces are ignored, so "
    // WiFi " qualifies.
    return "wifi".equalsIgnoreCase(safe(networkTransport));
  }

  private static String safe(String value) {
    return value == null ? "" : value.trim();
  }

  /**
   * This method always throws. Callers rely on that to stop apply before anything is written back.
   */
  private static void invariantFailure() throws JSONException {
    throw new JSONException("youtube_ru_direct_runtime_invariant");
  }

  /**
   * off means the policy was not requested. unavailable carries the first failed admission reason.
   * Only active sets effective, which is the flag apply checks.
   */
  static final class Admission {
    final boolean requested;
    final boolean effective;
    final String reason;

    private Admission(boolean requested, boolean effective, String reason) {
      this.requested = requested;
      this.effective = effective;
      this.reason = reason;
    }

    static Admission off() {
      return new Admission(false, false, "disabled");
    }

    static Admission unavailable(String reason) {
      return new Admission(true, false, reason);
    }

    static Admission active() {
      return new Admission(true, true, "none");
    }
  }

  /**
   * This holds how many array items carried a tag and the type of the last one found.
   */
  private static final class TaggedValue {
    final int count;
    final String type;

    TaggedValue(int count, String type) {
      this.count = count;
      this.type = type;
    }
  }
}
