/*
 * Turns region and node JSON into map pins with a title, coordinates, a country and an optional
 * exit node, and supplies the geometry and gesture maths for a globe view with a sliding side
 * panel. Region JSON is parsed into a Catalogue, and install publishes it into a volatile static
 * field that cachedTitle, cachedLatLon and title read. A built-in table of known regions fills in
 * missing titles and coordinates. catalogue(regions, nodes) pairs each region with the first
 * matching non-entry node, and derives pins from the nodes alone when no region list is given. The
 * float helpers map a progress value in 0..1 to a radius, a centre, alpha values and a settle
 * decision.
 */
package com.ixrolio.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class GlobeLocationPolicy {
  private GlobeLocationPolicy() {
  }

  /**
   * Empty id and code given to the built-in locations, which carry no server.
   */
  static final String NO_NODE = "";

  /**
   * Built once when the class loads, keyed by lowercase region id and unmodifiable; consulted
   * whenever the JSON lacks a title or coordinates.
   */
  private static final Map<String, Location> KNOWN = buildKnown();

  /**
   * Immutable pin. Null strings become empty, and NaN latitude or longitude means the pin has no
   * coordinates.
   */
  static final class Location {
    final String region;
    final String title;
    final String titleEn;
    final double lat;
    final double lon;
    final String serverId;
    final String serverCode;
    final String country;
    final boolean available;

    Location(String region, String title, double lat, double lon, String serverId, String serverCode) {
      // Leaves the English title and country empty and marks the location available.
      this(region, title, "", lat, lon, serverId, serverCode, "", true);
    }

    Location(String region, String title, String titleEn, double lat, double lon, String serverId,
        String serverCode, String country, boolean available) {
      this.region = region;
      this.title = title;
      this.titleEn = titleEn == null ? "" : titleEn;
      this.lat = lat;
      this.lon = lon;
      this.serverId = serverId == null ? "" : serverId;
      this.serverCode = serverCode == null ? "" : serverCode;
      this.country = country == null ? "" : country;
      this.available = available;
    }

    boolean hasPoint() {
      // Both coordinates must be present; node-only pins for regions outside the built-in table
      // carry NaN and fail this check.
      return !Double.isNaN(lat) && !Double.isNaN(lon);
    }

    String titleFor(String language) {
      // The English title is used only when the language is exactly "en" and one was supplied; any
      // other language, including null, gets the primary title.
      return "en".equals(language) && !titleEn.isEmpty() ? titleEn : title;
    }

    /**
     * Returns a copy, so a shared or catalogue location is never changed when a node is attached.
     */
    Location withNode(String nodeId, String nodeCode) {
      return new Location(region, title, titleEn, lat, lon, nodeId, nodeCode, country, available);
    }
  }

  /**
   * Read-only, region-keyed map that keeps the order of the source JSON.
   */
  static final class Catalogue {
    /**
     * Shared result for null, blank, unparsable or all-invalid input, so callers never receive
     * null.
     */
    static final Catalogue EMPTY = new Catalogue(Collections.<String, Location>emptyMap());

    private final Map<String, Location> byRegion;

    private Catalogue(Map<String, Location> byRegion) {
      this.byRegion = byRegion;
    }

    static Catalogue fromRegions(JSONArray regions) {
      if (regions == null || regions.length() == 0) {
        return EMPTY;
      }
      Map<String, Location> parsed = new LinkedHashMap<String, Location>();
      for (int i = 0; i < regions.length(); i++) {
        Location location = regionLocation(regions.optJSONObject(i));
        // Invalid items are skipped. For duplicates the first entry wins after normalization, so
        // "FI" and " fi " both map to "fi" and only the first is kept.
        if (location == null || parsed.containsKey(location.region)) {
          continue;
        }
        parsed.put(location.region, location);
      }
      return parsed.isEmpty() ? EMPTY : new Catalogue(Collections.unmodifiableMap(parsed));
    }

    static Catalogue parse(String json) {
      if (json == null || json.trim().isEmpty()) {
        return EMPTY;
      }
      String payload = json.trim();
      try {
        // Accepts either a bare array or an object holding a "regions" array; an object without
        // that array yields null and therefore EMPTY. Any parse error also gives EMPTY, so
        // installing a malformed payload clears the catalogue instead of throwing.
        JSONArray regions = payload.startsWith("[")
            ? new JSONArray(payload)
            : new JSONObject(payload).optJSONArray("regions");
        return fromRegions(regions);
      } catch (Exception ignored) {
        return EMPTY;
      }
    }

    boolean isEmpty() {
      return byRegion.isEmpty();
    }

    Location find(String region) {
      // Normalizes the key the same way parsing does, so "NL" finds "nl". A null or blank key
      // never matches, because parsing rejects empty ids.
      return byRegion.get(normalizeRegion(region));
    }

    List<Location> locations() {
      // Returns a fresh list, so callers may change it without affecting the catalogue.
      return new ArrayList<Location>(byRegion.values());
    }
  }

  /**
   * Returns null for a missing item or a blank id. Country is kept only as two valid letters, and
   * availability defaults to true.
   */
  static Location regionLocation(JSONObject item) {
    if (item == null) {
      return null;
    }
    String region = normalizeRegion(text(item, "id"));
    if (region.isEmpty()) {
      return null;
    }
    String country = normalizeCountry(text(item, "country"));
    JSONObject nameObject = item.optJSONObject("name");
    String ruTitle = text(nameObject, "ru");
    String enTitle = text(nameObject, "en");
    Location known = KNOWN.get(region);
    // The title falls back from name.ru to name.en, then to the built-in title, then to the
    // uppercased id; for example, id "de" with no name gives "DE".
    String title = !ruTitle.isEmpty() ? ruTitle : !enTitle.isEmpty() ? enTitle
        : known != null ? known.title : region.toUpperCase(Locale.US);
    double lat = item.optDouble("lat", Double.NaN);
    double lon = item.optDouble("lon", Double.NaN);
    // If either coordinate is missing, both are taken from the built-in entry; a region outside
    // that table keeps NaN.
    if ((Double.isNaN(lat) || Double.isNaN(lon)) && known != null) {
      lat = known.lat;
      lon = known.lon;
    }
    return new Location(region, title, enTitle, lat, lon, "", "", country,
        item.optBoolean("available", true));
  }

  /**
   * Returns "" for a null object, a missing key or a JSON null; the value is trimmed.
   */
  static String text(JSONObject object, String key) {
    if (object == null || object.isNull(key)) {
      return "";
    }
    return object.optString(key, "").trim();
  }

  static void install(Catalogue catalogue) {
    // A null catalogue resets to EMPTY. Because the field is volatile, readers on other threads
    // see the whole new catalogue.
    CATALOGUE = catalogue == null ? Catalogue.EMPTY : catalogue;
  }

  static void installFromJson(String json) {
    install(Catalogue.parse(json));
  }

  static boolean hasCatalogue() {
    return !CATALOGUE.isEmpty();
  }

  static Catalogue installed() {
    return CATALOGUE;
  }

  static String cachedTitle(String region) {
    // Defaults to "ru", which selects the primary title.
    return cachedTitle(region, "ru");
  }

  static String cachedTitle(String region, String language) {
    Location location = CATALOGUE.find(region);
    // Returns null when the region is not in the installed catalogue, which lets title() fall back
    // to the built-in table.
    return location == null ? null : location.titleFor(language);
  }

  static double[] cachedLatLon(String region) {
    Location location = CATALOGUE.find(region);
    // Returns null when the region is absent or has no coordinates; otherwise a new array on each
    // call.
    if (location == null || !location.hasPoint()) {
      return null;
    }
    return new double[] { location.lat, location.lon };
  }

  // Builds locations from the region catalogue, attaching the matching exit
  // node to each region. Regions without an exit node keep a blank id/code.
  static List<Location> catalogue(JSONArray regions, JSONArray nodes) {
    if (regions == null) {
      // With no region list, pins are derived from the nodes alone.
      return catalogue(nodes);
    }
    Map<String, Location> byRegion = new LinkedHashMap<String, Location>();
    for (int i = 0; i < regions.length(); i++) {
      Location location = regionLocation(regions.optJSONObject(i));
      if (location == null || byRegion.containsKey(location.region)) {
        continue;
      }
      JSONObject node = exitNodeFor(nodes, location.region);
      // A missing node code defaults to the node id; for example, {"id":"n1"} gives the server id
      // and code "n1".
      byRegion.put(location.region, node == null ? location
          : location.withNode(node.optString("id", ""), node.optString("code", node.optString("id", ""))));
    }
    return new ArrayList<Location>(byRegion.values());
  }

  /**
   * Linear scan that returns the first match. It skips nodes whose role is "entry"
   * (case-insensitive) and nodes with a blank id; a missing role counts as exit. The key comes
   * from a valid countryCode, otherwise from regionPool, otherwise from region.
   */
  private static JSONObject exitNodeFor(JSONArray nodes, String region) {
    if (nodes == null) {
      return null;
    }
    for (int i = 0; i < nodes.length(); i++) {
      JSONObject node = nodes.optJSONObject(i);
      if (node == null || "entry".equalsIgnoreCase(node.optString("role", "exit")) || node.optString("id", "").isEmpty()) {
        continue;
      }
      String key = regionKey(node.optString("regionPool", node.optString("region", "")),
          node.optString("countryCode", ""));
      // Nodes of the "eu" pool count as "fi".
      if ("eu".equals(key)) {
        key = "fi";
      }
      if (key.equals(region)) {
        return node;
      }
    }
    return null;
  }

  // Fallback: derive pins directly from exit nodes (used if the regions catalogue is absent).
  static List<Location> catalogue(JSONArray nodes) {
    List<Location> locations = new ArrayList<Location>();
    if (nodes == null) {
      return locations;
    }
    Map<String, Location> byRegion = new LinkedHashMap<String, Location>();
    for (int i = 0; i < nodes.length(); i++) {
      JSONObject node = nodes.optJSONObject(i);
      if (node == null || "entry".equalsIgnoreCase(node.optString("role", "exit"))) {
        continue;
      }
      String region = regionKey(node.optString("regionPool", node.optString("region", "")),
          node.optString("countryCode", ""));
      if (region.isEmpty() || byRegion.containsKey(region)) {
        continue;
      }
      String nodeId = node.optString("id", "");
      // The region is claimed only after this check, so a blank-id node does not stop a later node
      // with an id from filling the region.
      if (nodeId.isEmpty()) {
        continue;
      }
      Location known = KNOWN.get(region);
      String nodeCode = node.optString("code", nodeId);
      byRegion.put(region, known != null
          ? new Location(region, known.title, known.lat, known.lon, nodeId, nodeCode)
          : new Location(region, region.toUpperCase(Locale.US), Double.NaN, Double.NaN, nodeId, nodeCode));
    }
    locations.addAll(byRegion.values());
    return locations;
  }

  /**
   * A valid country code wins over the pool: ("eu", "FI") gives "fi", ("EU", "") gives "eu", and
   * ("eu", "FIN") gives "eu" because "FIN" is not two letters.
   */
  static String regionKey(String pool, String country) {
    String normalizedCountry = normalizeCountry(country);
    if (!normalizedCountry.isEmpty()) {
      return normalizedCountry.toLowerCase(Locale.US);
    }
    return normalizeRegion(pool);
  }

  static String normalizeRegion(String value) {
    return value == null ? "" : value.trim().toLowerCase(Locale.US);
  }

  /**
   * Accepts exactly two letters A-Z after trimming and uppercasing: "fi" becomes "FI", while "F1"
   * and "FIN" become "".
   */
  static String normalizeCountry(String value) {
    if (value == null) {
      return "";
    }
    String country = value.trim().toUpperCase(Locale.US);
    if (country.length() != 2) {
      return "";
    }
    for (int i = 0; i < 2; i++) {
      char c = country.charAt(i);
      if (c < 'A' || c > 'Z') {
        return "";
      }
    }
    return country;
  }

  // Convert an ISO-3166 alpha-2 country code to its flag emoji (two regional
  // indicator codepoints).
  static String flagEmoji(String country) {
    String code = normalizeCountry(country);
    if (code.isEmpty()) {
      return "";
    }
    StringBuilder flag = new StringBuilder(4);
    flag.appendCodePoint(0x1F1E6 + (code.charAt(0) - 'A'));
    flag.appendCodePoint(0x1F1E6 + (code.charAt(1) - 'A'));
    return flag.toString();
  }

  /**
   * Falls back from the installed catalogue to the built-in table, then to the uppercased id, and
   * returns "" for a null or blank region.
   */
  static String title(String region) {
    String cached = cachedTitle(region);
    if (cached != null) {
      return cached;
    }
    Location known = KNOWN.get(normalizeRegion(region));
    if (known != null) {
      return known.title;
    }
    String normalized = normalizeRegion(region);
    return normalized.isEmpty() ? "" : normalized.toUpperCase(Locale.US);
  }

  static List<String> knownRegions() {
    return new ArrayList<String>(KNOWN.keySet());
  }

  private static float dpToPxApprox(float dp, float w) {
    // Scales by screen width relative to 411, never below 1, times 0.92; for example, 340 at w=822
    // gives 340*2*0.92 = 625.6.
    return dp * Math.max(1f, w / 411f) * 0.92f;
  }

  static float zoomedRadius(float baseRadius, float w, float progress) {
    if (progress <= 0f) {
      return baseRadius;
    }
    // Interpolates toward 35.5% of the width, with progress capped at 1. For example, base 300, w
    // 1000 and progress 0.5 give 300+(355-300)*0.5 = 327.5.
    return lerp(baseRadius, w * 0.355f, clamp01(progress));
  }

  static float shiftedCenterX(float baseCenterX, float w, float progress) {
    if (progress <= 0f) {
      return baseCenterX;
    }
    // At full progress the centre moves to 37.5% of the width; the next method moves it to 52% of
    // the height in the same way.
    return lerp(baseCenterX, w * 0.375f, clamp01(progress));
  }

  static float shiftedCenterY(float baseCenterY, float h, float progress) {
    if (progress <= 0f) {
      return baseCenterY;
    }
    return lerp(baseCenterY, h * 0.52f, clamp01(progress));
  }

  static float panelWidth(float w) {
    // Takes the smaller of 58% of the width and the scaled 340 units. For w=1000 that is 580
    // against about 761, so the result is 580.
    return Math.min(0.58f * w, dpToPxApprox(340f, w));
  }

  static float fadeOutAlpha(float progress) {
    // Fully faded by progress 0.55; for example, progress 0.275 gives alpha 0.5.
    return 1f - clamp01(progress / 0.55f);
  }

  /**
   * Invisible up to progress 0.35 and fully opaque from 0.85; for example, progress 0.6 gives 0.5.
   */
  static float panelAlpha(float progress) {
    float t = clamp01(progress);
    if (t <= 0.35f) {
      return 0f;
    }
    return clamp01((t - 0.35f) / 0.5f);
  }

  static float dragProgress(float currentX, float startX, float panelWidth) {
    if (panelWidth <= 0f) {
      return 0f;
    }
    // Rightward drag distance as a fraction of the panel width; a leftward drag gives 0, and a
    // non-positive width also gives 0.
    return clamp01((currentX - startX) / panelWidth);
  }

  /**
   * Returns the index of the closest visible point strictly inside the radius, or -1 if there is
   * none or an array is null. On a tie the earlier index is kept, and arrays of different lengths
   * are scanned only up to the shortest.
   */
  static int nearestIndex(float[] screenX, float[] screenY, boolean[] visible, float pickX, float pickY,
      float radius) {
    if (screenX == null || screenY == null || visible == null) {
      return -1;
    }
    int best = -1;
    float bestDistance = radius;
    int count = Math.min(screenX.length, Math.min(screenY.length, visible.length));
    for (int i = 0; i < count; i++) {
      if (!visible[i]) {
        continue;
      }
      float dx = screenX[i] - pickX;
      float dy = screenY[i] - pickY;
      float distance = (float) Math.sqrt(dx * dx + dy * dy);
      if (distance < bestDistance) {
        best = i;
        bestDistance = distance;
      }
    }
    return best;
  }

  static boolean discCoversRect(float cx, float cy, float radius, float w, float h) {
    if (radius <= 0f) {
      return false;
    }
    // dx and dy reach the farther edges, so the disc covers the rectangle only if the farthest
    // corner lies within the radius. For example, a 1000x600 rectangle centred at (500,300) has
    // its corner at about 583.1, so radius 600 covers it.
    float dx = Math.max(cx, w - cx);
    float dy = Math.max(cy, h - cy);
    return dx * dx + dy * dy <= radius * radius;
  }

  static float clamp01(float v) {
    return v < 0f ? 0f : v > 1f ? 1f : v;
  }

  static boolean hitsSatellite(float px, float py, float cx, float cy, float radius) {
    float dx = px - cx;
    float dy = py - cy;
    // The boundary is inclusive: a point exactly on the circle counts as a hit.
    return dx * dx + dy * dy <= radius * radius;
  }

  static float lerp(float a, float b, float t) {
    return a + (b - a) * t;
  }

  static boolean settleOpen(float progress, float velocity) {
    final float fling = 900f;
    // A fast fling decides alone: below -900 opens and above 900 closes. Otherwise the panel stays
    // open from the halfway point.
    if (velocity < -fling) {
      return true;
    }
    if (velocity > fling) {
      return false;
    }
    return progress >= 0.5f;
  }

  static boolean shouldStartDrag(boolean inside, boolean alreadyDragging, boolean canOpen) {
    return inside && !alreadyDragging && canOpen;
  }

  /**
   * Starts as EMPTY, so catalogue lookups return null until install is called.
   */
  private static volatile Catalogue CATALOGUE = Catalogue.EMPTY;

  private static Map<String, Location> buildKnown() {
    Map<String, Location> known = new LinkedHashMap<String, Location>();
    known.put("nl", new Location("nl", "Нидерланды", 52.37, 4.90, NO_NODE, NO_NODE));
    known.put("fr", new Location("fr", "Франция", 48.85, 2.35, NO_NODE, NO_NODE));
    known.put("fi", new Location("fi", "Финляндия", 60.17, 24.94, NO_NODE, NO_NODE));
    // "eu" carries the same title and coordinates as "fi".
    known.put("eu", new Location("eu", "Финляндия", 60.17, 24.94, NO_NODE, NO_NODE));
    known.put("ca", new Location("ca", "Канада", 56.0, -106.0, NO_NODE, NO_NODE));
    known.put("ru", new Location("ru", "Россия", 55.75, 37.62, NO_NODE, NO_NODE));
    return Collections.unmodifiableMap(known);
  }
}
