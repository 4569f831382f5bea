// Stand-in for libbox (sing-box for Android): plain Java, carries no traffic.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Structural check of a sing-box config, as libbox does before it starts: tags are unique, every
 * reference names something that exists, and local rule-set files are present. Unknown keys are
 * accepted; .srs contents are not interpreted. Plain Java and org.json only.
 */
final class ConfigCheck {
  static final class ConfigException extends Exception {
    ConfigException(String message) {
      super(message);
    }
  }

  private static final Set<String> ROUTE_ACTIONS = new HashSet<>(Arrays.asList(
    "route", "route-options", "direct", "bypass", "reject", "hijack-dns", "sniff", "resolve"));
  private static final Set<String> DNS_ACTIONS = new HashSet<>(Arrays.asList(
    "route", "route-options", "reject", "predefined"));
  private static final Pattern IPV4 = Pattern.compile("(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}");
  private static final Pattern IPV6 = Pattern.compile("[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*");

  private ConfigCheck() {
  }

  /** Returns the parsed config or throws with the first problem found. */
  static JSONObject check(String json, File workingDir) throws ConfigException {
    // sing-box decodes the config strictly and reports unknown fields as errors. This stub ignores
    // any key it does not check.
    JSONObject config;
    try {
      config = new JSONObject(json == null ? "" : json);
    } catch (JSONException exc) {
      throw new ConfigException("decode config: " + exc.getMessage());
    }
    for (JSONObject inbound : objects(config, "inbounds", "inbound")) {
      if ("tun".equals(inbound.optString("type"))) {
        prefixes(inbound, "address");
        prefixes(inbound, "inet4_address");
        prefixes(inbound, "inet6_address");
        prefixes(inbound, "route_address");
        prefixes(inbound, "route_exclude_address");
      }
    }
    for (String key : new String[] {"inbounds", "outbounds", "endpoints"}) {
      for (JSONObject item : objects(config, key, key)) {
        // Only a non-empty type is required here. sing-box also rejects an inbound, outbound or
        // endpoint type it does not know, which this stub accepts.
        if (item.optString("type", "").isEmpty()) {
          throw new ConfigException(key + ": missing type");
        }
      }
    }
    tags(config, "inbounds", "inbound");
    Set<String> outbounds = tags(config, "outbounds", "outbound");
    for (String endpoint : tags(config, "endpoints", "endpoint")) {
      if (!outbounds.add(endpoint)) {
        throw new ConfigException("duplicate outbound/endpoint tag: " + endpoint);
      }
    }
    for (JSONObject outbound : objects(config, "outbounds", "outbound")) {
      requireKnown(outbounds, outbound.optString("detour", ""), "outbound detour");
    }

    JSONObject route = object(config, "route");
    Set<String> ruleSets = new HashSet<>();
    for (JSONObject ruleSet : objects(route, "rule_set", "rule-set")) {
      String tag = ruleSet.optString("tag", "");
      if (tag.isEmpty()) {
        throw new ConfigException("rule-set: missing tag");
      }
      if (!ruleSets.add(tag)) {
        throw new ConfigException("duplicate rule-set tag: " + tag);
      }
      checkRuleSet(ruleSet, tag, workingDir);
    }
    for (JSONObject rule : objects(route, "rules", "route rule")) {
      String action = rule.optString("action", "route");
      if (!ROUTE_ACTIONS.contains(action)) {
        throw new ConfigException("route rule: unknown action " + action);
      }
      if ("route".equals(action)) {
        String outbound = rule.optString("outbound", "");
        if (outbound.isEmpty()) {
          throw new ConfigException("route rule: missing outbound");
        }
        requireKnown(outbounds, outbound, "route rule outbound");
      }
      checkRuleSetRefs(rule, ruleSets);
    }
    requireKnown(outbounds, route.optString("final", ""), "route.final outbound");

    JSONObject dns = object(config, "dns");
    Set<String> servers = tags(dns, "servers", "dns server");
    for (JSONObject server : objects(dns, "servers", "dns server")) {
      requireKnown(outbounds, server.optString("detour", ""), "dns server detour");
    }
    for (JSONObject rule : objects(dns, "rules", "dns rule")) {
      String action = rule.optString("action", "route");
      if (!DNS_ACTIONS.contains(action)) {
        throw new ConfigException("dns rule: unknown action " + action);
      }
      if ("route".equals(action)) {
        String server = rule.optString("server", "");
        if (server.isEmpty()) {
          throw new ConfigException("dns rule: missing server");
        }
        requireKnown(servers, server, "dns rule server");
      }
      checkRuleSetRefs(rule, ruleSets);
    }
    requireKnown(servers, dns.optString("final", ""), "dns.final server");
    return config;
  }

  /** "address/prefix" values of a key that holds one string or an array of them. */
  static List<RoutePrefix> prefixes(JSONObject object, String key) throws ConfigException {
    List<RoutePrefix> result = new ArrayList<>();
    Object value = object.opt(key);
    if (value == null) {
      return result;
    }
    List<Object> items = new ArrayList<>();
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      for (int i = 0; i < array.length(); i++) {
        items.add(array.opt(i));
      }
    } else {
      items.add(value);
    }
    for (Object item : items) {
      result.add(prefix(item instanceof String ? (String) item : "", key));
    }
    return result;
  }

  private static RoutePrefix prefix(String text, String key) throws ConfigException {
    int slash = text.indexOf('/');
    String address = slash < 0 ? "" : text.substring(0, slash).trim();
    int bits;
    try {
      bits = slash < 0 ? -1 : Integer.parseInt(text.substring(slash + 1).trim());
    } catch (NumberFormatException exc) {
      bits = -1;
    }
    boolean ipv6 = address.indexOf(':') >= 0;
    // Only literals are passed to InetAddress, so no name lookup happens here.
    boolean literal = ipv6 ? IPV6.matcher(address).matches() : IPV4.matcher(address).matches();
    if (literal) {
      try {
        InetAddress.getByName(address);
      } catch (Exception exc) {
        literal = false;
      }
    }
    if (!literal || bits < 0 || bits > (ipv6 ? 128 : 32)) {
      throw new ConfigException("inbound/tun: invalid " + key + " prefix: " + text);
    }
    return new RoutePrefix(address, bits);
  }

  private static void checkRuleSet(JSONObject ruleSet, String tag, File workingDir) throws ConfigException {
    String type = ruleSet.optString("type", "");
    String format = ruleSet.optString("format", "binary");
    if (!"binary".equals(format) && !"source".equals(format)) {
      throw new ConfigException("rule-set[" + tag + "]: unknown format " + format);
    }
    switch (type) {
      case "inline":
        if (ruleSet.optJSONArray("rules") == null) {
          throw new ConfigException("rule-set[" + tag + "]: inline rule-set needs rules");
        }
        return;
      case "local": {
        String path = ruleSet.optString("path", "");
        if (path.isEmpty()) {
          throw new ConfigException("rule-set[" + tag + "]: missing path");
        }
        File file = new File(path);
        if (!file.isAbsolute()) {
          file = new File(workingDir, path);
        }
        if (!file.isFile() || !file.canRead()) {
          throw new ConfigException("rule-set[" + tag + "]: local file not readable: " + path);
        }
        return;
      }
      case "remote":
        if (ruleSet.optString("url", "").isEmpty()) {
          throw new ConfigException("rule-set[" + tag + "]: missing url");
        }
        return;
      default:
        throw new ConfigException("rule-set[" + tag + "]: unknown type " + type);
    }
  }

  /** A rule's rule_set (string or array), also inside logical rules, must name declared rule-sets. */
  private static void checkRuleSetRefs(JSONObject rule, Set<String> ruleSets) throws ConfigException {
    Object refs = rule.opt("rule_set");
    if (refs instanceof String) {
      requireKnown(ruleSets, (String) refs, "rule rule_set");
    } else if (refs instanceof JSONArray) {
      JSONArray array = (JSONArray) refs;
      for (int i = 0; i < array.length(); i++) {
        if (array.optString(i, "").isEmpty()) {
          throw new ConfigException("rule: empty rule_set reference");
        }
        requireKnown(ruleSets, array.optString(i, ""), "rule rule_set");
      }
    } else if (refs != null) {
      throw new ConfigException("rule: rule_set must be a string or an array");
    }
    JSONArray nested = rule.optJSONArray("rules");
    for (int i = 0; nested != null && i < nested.length(); i++) {
      JSONObject child = nested.optJSONObject(i);
      if (child != null) {
        checkRuleSetRefs(child, ruleSets);
      }
    }
  }

  private static void requireKnown(Set<String> known, String name, String what) throws ConfigException {
    if (name != null && !name.isEmpty() && !known.contains(name)) {
      throw new ConfigException(what + " not found: " + name);
    }
  }

  private static Set<String> tags(JSONObject parent, String key, String what) throws ConfigException {
    Set<String> result = new HashSet<>();
    for (JSONObject item : objects(parent, key, what)) {
      String tag = item.optString("tag", "");
      if (!tag.isEmpty() && !result.add(tag)) {
        throw new ConfigException("duplicate " + what + " tag: " + tag);
      }
    }
    return result;
  }

  static JSONObject object(JSONObject parent, String key) throws ConfigException {
    Object value = parent.opt(key);
    if (value == null) {
      return new JSONObject();
    }
    if (!(value instanceof JSONObject)) {
      throw new ConfigException(key + " must be an object");
    }
    return (JSONObject) value;
  }

  static List<JSONObject> objects(JSONObject parent, String key, String what) throws ConfigException {
    List<JSONObject> result = new ArrayList<>();
    Object value = parent.opt(key);
    if (value == null) {
      return result;
    }
    if (!(value instanceof JSONArray)) {
      throw new ConfigException(key + " must be an array");
    }
    JSONArray array = (JSONArray) value;
    for (int i = 0; i < array.length(); i++) {
      JSONObject item = array.optJSONObject(i);
      if (item == null) {
        throw new ConfigException(what + "[" + i + "] must be an object");
      }
      result.add(item);
    }
    return result;
  }
}
