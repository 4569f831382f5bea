// Stand-in for libbox (sing-box for Android): plain Java, carries no traffic.
package io.nekohasekai.libbox;

/** One "address/prefix" of the tun inbound. */
public final class RoutePrefix {
  private final String address;
  private final int prefix;

  RoutePrefix(String address, int prefix) {
    this.address = address;
    this.prefix = prefix;
  }

  public String address() {
    return address;
  }

  public int prefix() {
    return prefix;
  }

  boolean ipv6() {
    return address.indexOf(':') >= 0;
  }
}
