// Stand-in for libbox (sing-box for Android): plain Java, carries no traffic.
package io.nekohasekai.libbox;

import java.util.List;

/** libbox's view of one underlying network interface, filled in by the platform. */
public final class NetworkInterface {
  private int index;
  private String name;
  private int mtu;
  private int type;
  private boolean metered;
  private int flags;
  private List<String> addresses;
  private List<String> dnsServers;

  public void setIndex(int index) {
    this.index = index;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setMTU(int mtu) {
    this.mtu = mtu;
  }

  public void setType(int type) {
    this.type = type;
  }

  public void setMetered(boolean metered) {
    this.metered = metered;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  public void setAddresses(StringIterator addresses) {
    this.addresses = ListStringIterator.drain(addresses);
  }

  public void setDNSServer(StringIterator dnsServers) {
    this.dnsServers = ListStringIterator.drain(dnsServers);
  }

  String name() {
    return name;
  }
}
