// Stand-in for libbox (sing-box for Android): plain Java, carries no traffic.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * TUN settings read from the config's "tun" inbound (sing-box field names). Every getter returns
 * a fresh iterator, since the platform reads some of them twice.
 */
public final class TunOptions {
  private final int mtu;
  private final boolean autoRoute;
  private final List<RoutePrefix> addresses;
  private final List<RoutePrefix> routeAddresses;
  private final List<RoutePrefix> routeExcludeAddresses;
  private final List<String> excludePackages;

  private TunOptions(
    int mtu,
    boolean autoRoute,
    List<RoutePrefix> addresses,
    List<RoutePrefix> routeAddresses,
    List<RoutePrefix> routeExcludeAddresses,
    List<String> excludePackages
  ) {
    this.mtu = mtu;
    this.autoRoute = autoRoute;
    this.addresses = addresses;
    this.routeAddresses = routeAddresses;
    this.routeExcludeAddresses = routeExcludeAddresses;
    this.excludePackages = excludePackages;
  }

  /**
   * Only the exclude lists are read, the override's first and then the config's exclude_package;
   * sing-box's tun inbound also honours include_package, while here the override's includePackage
   * and autoRedirect take no part in the options built.
   */
  static TunOptions from(JSONObject inbound, OverrideOptions override) throws ConfigCheck.ConfigException {
    List<RoutePrefix> addresses = ConfigCheck.prefixes(inbound, "address");
    addresses.addAll(ConfigCheck.prefixes(inbound, "inet4_address"));
    addresses.addAll(ConfigCheck.prefixes(inbound, "inet6_address"));
    List<String> exclude = new ArrayList<>();
    if (override != null) {
      exclude.addAll(override.excludePackage);
    }
    JSONArray excludeJson = inbound.optJSONArray("exclude_package");
    for (int i = 0; excludeJson != null && i < excludeJson.length(); i++) {
      exclude.add(excludeJson.optString(i, ""));
    }
    return new TunOptions(
      inbound.optInt("mtu", 9000),
      inbound.optBoolean("auto_route", false),
      addresses,
      ConfigCheck.prefixes(inbound, "route_address"),
      ConfigCheck.prefixes(inbound, "route_exclude_address"),
      exclude
    );
  }

  public int getMTU() {
    return mtu;
  }

  public boolean getAutoRoute() {
    return autoRoute;
  }

  /** Empty: the platform then uses its own DNS setting. */
  public StringBox getDNSServerAddress() {
    return new StringBox("");
  }

  public RoutePrefixIterator getInet4Address() {
    return family(addresses, false);
  }

  public RoutePrefixIterator getInet6Address() {
    return family(addresses, true);
  }

  public RoutePrefixIterator getInet4RouteAddress() {
    return family(routeAddresses, false);
  }

  public RoutePrefixIterator getInet6RouteAddress() {
    return family(routeAddresses, true);
  }

  public RoutePrefixIterator getInet4RouteExcludeAddress() {
    return family(routeExcludeAddresses, false);
  }

  public RoutePrefixIterator getInet6RouteExcludeAddress() {
    return family(routeExcludeAddresses, true);
  }

  /** route_address when given, else the whole family when the TUN has an address in it. */
  public RoutePrefixIterator getInet4RouteRange() {
    return routeRange(false, "0.0.0.0");
  }

  public RoutePrefixIterator getInet6RouteRange() {
    return routeRange(true, "::");
  }

  public StringIterator getExcludePackage() {
    return new ListStringIterator(excludePackages);
  }

  private RoutePrefixIterator routeRange(boolean ipv6, String any) {
    RoutePrefixIterator explicit = family(routeAddresses, ipv6);
    if (explicit.hasNext()) {
      return explicit;
    }
    List<RoutePrefix> whole = new ArrayList<>();
    if (family(addresses, ipv6).hasNext()) {
      whole.add(new RoutePrefix(any, 0));
    }
    return new RoutePrefixIterator(whole);
  }

  private static RoutePrefixIterator family(List<RoutePrefix> prefixes, boolean ipv6) {
    List<RoutePrefix> result = new ArrayList<>();
    for (RoutePrefix prefix : prefixes) {
      if (prefix.ipv6() == ipv6) {
        result.add(prefix);
      }
    }
    return new RoutePrefixIterator(result);
  }
}
