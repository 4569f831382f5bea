// Stand-in for the TUN device: a Robolectric shadow of VpnService.Builder. Robolectric has no TUN
// (the real Builder fails in InetAddress.parseNumericAddress), so this one records what the app
// sets, checks arguments as Android does, and establish() hands back one end of a pipe (in
// Robolectric a file opened twice). As Android does, establish() also registers the VPN network
// with Robolectric's connectivity shadows, and closing the descriptor removes it.
package com.ixrolio.user.host;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
  private static final Pattern NUMERIC = Pattern.compile("[0-9.]+|[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*");
  private static volatile ShadowVpnServiceBuilder last;
  private static final List<ParcelFileDescriptor> PEERS = new ArrayList<>();
  // Android numbers networks from 100; Robolectric's own use 0 and 1.
  private static final AtomicInteger NET_IDS = new AtomicInteger(100);

  @RealObject private VpnService.Builder realBuilder;

  private String session;
  private int mtu;
  private final List<String> addresses = new ArrayList<>();
  private final List<String> routes = new ArrayList<>();
  private final List<String> excludedRoutes = new ArrayList<>();
  private final List<String> dnsServers = new ArrayList<>();
  private final List<String> allowedApplications = new ArrayList<>();
  private final List<String> disallowedApplications = new ArrayList<>();
  private Network[] underlyingNetworks;
  private Boolean metered;
  private ParcelFileDescriptor tunPeer;

  /** The builder the app touched last (null after a reset). */
  public static ShadowVpnServiceBuilder last() {
    return last;
  }

  /** Forgets the last builder and closes the kept pipe ends; tests call it before each run. */
  public static void reset() {
    last = null;
    synchronized (PEERS) {
      for (ParcelFileDescriptor peer : PEERS) {
        try {
          peer.close();
        } catch (IOException ignored) {
          // Already closed.
        }
      }
      PEERS.clear();
    }
  }

  @Implementation
  protected VpnService.Builder setSession(String session) {
    touch().session = session;
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder setMtu(int mtu) {
    if (mtu <= 0) {
      throw new IllegalArgumentException("Bad mtu");
    }
    touch().mtu = mtu;
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) {
    return addAddress(numeric(address), prefixLength);
  }

  @Implementation
  protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
    check(address, prefixLength);
    if (address.isAnyLocalAddress()) {
      throw new IllegalArgumentException("Bad address");
    }
    touch().addresses.add(address.getHostAddress() + "/" + prefixLength);
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) {
    return addRoute(numeric(address), prefixLength);
  }

  @Implementation
  protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
    check(address, prefixLength);
    // As on Android, the address must be the network address of the prefix.
    byte[] bytes = address.getAddress();
    int offset = prefixLength / 8;
    if (offset < bytes.length) {
      for (bytes[offset] <<= prefixLength % 8; offset < bytes.length; ++offset) {
        if (bytes[offset] != 0) {
          throw new IllegalArgumentException("Bad address");
        }
      }
    }
    touch().routes.add(address.getHostAddress() + "/" + prefixLength);
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addRoute(IpPrefix prefix) {
    check(prefix.getAddress(), prefix.getPrefixLength());
    touch().routes.add(prefix.getAddress().getHostAddress() + "/" + prefix.getPrefixLength());
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder excludeRoute(IpPrefix prefix) {
    check(prefix.getAddress(), prefix.getPrefixLength());
    touch().excludedRoutes.add(prefix.getAddress().getHostAddress() + "/" + prefix.getPrefixLength());
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) {
    return addDnsServer(numeric(address));
  }

  @Implementation
  protected VpnService.Builder addDnsServer(InetAddress address) {
    if (address.isLoopbackAddress() || address.isAnyLocalAddress()) {
      throw new IllegalArgumentException("Bad address");
    }
    touch().dnsServers.add(address.getHostAddress());
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addAllowedApplication(String packageName)
    throws PackageManager.NameNotFoundException {
    if (!disallowedApplications.isEmpty()) {
      throw new UnsupportedOperationException("addDisallowedApplication already called");
    }
    verifyApp(packageName);
    touch().allowedApplications.add(packageName);
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addDisallowedApplication(String packageName)
    throws PackageManager.NameNotFoundException {
    if (!allowedApplications.isEmpty()) {
      throw new UnsupportedOperationException("addAllowedApplication already called");
    }
    verifyApp(packageName);
    touch().disallowedApplications.add(packageName);
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder setUnderlyingNetworks(Network[] networks) {
    touch().underlyingNetworks = networks == null ? null : networks.clone();
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder setMetered(boolean isMetered) {
    touch().metered = isMetered;
    return realBuilder;
  }

  /**
   * Returns null when the app is not prepared (VpnService.prepare gives an intent), as Android
   * does; otherwise one end of a fresh pipe, whose other end stays here until reset. The VPN
   * network is registered before it returns and removed once the app closes that descriptor.
   */
  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    touch();
    if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
      return null;
    }
    // Robolectric's createPipe is a temporary file opened twice; opened here the same way, the
    // app's end reports its close.
    File pipe = File.createTempFile("tun", null, RuntimeEnvironment.getTempDirectory()
        .createIfNotExists("ShadowVpnServiceBuilder").toFile());
    pipe.deleteOnExit();
    tunPeer = ParcelFileDescriptor.open(pipe, ParcelFileDescriptor.MODE_READ_WRITE);
    synchronized (PEERS) {
      PEERS.add(tunPeer);
    }
    Network network = registerNetwork();
    return ParcelFileDescriptor.open(pipe, ParcelFileDescriptor.MODE_READ_WRITE,
        new Handler(Looper.getMainLooper()), closed -> connectivity().removeNetwork(network));
  }

  /**
   * The network Android brings up for an established VPN: transport VPN, not NOT_VPN, INTERNET
   * only when a route covers all addresses, owned (and administered) by the app's uid, on tun0.
   */
  private Network registerNetwork() {
    Network network = ShadowNetwork.newInstance(NET_IDS.getAndIncrement());
    NetworkCapabilities.Builder caps = new NetworkCapabilities.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        .setOwnerUid(Process.myUid())
        .setAdministratorUids(new int[] {Process.myUid()});
    for (String route : routes) {
      // addRoute keeps network addresses only, so every /0 route is 0.0.0.0/0 or ::/0.
      if (route.endsWith("/0")) {
        caps.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      }
    }
    LinkProperties link = new LinkProperties();
    link.setInterfaceName("tun0");
    ShadowConnectivityManager shadow = connectivity();
    shadow.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
    shadow.setNetworkCapabilities(network, caps.build());
    shadow.setLinkProperties(network, link);
    return network;
  }

  private static ShadowConnectivityManager connectivity() {
    return Shadows.shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE));
  }

  public String session() {
    return session;
  }

  public int mtu() {
    return mtu;
  }

  public List<String> addresses() {
    return Collections.unmodifiableList(addresses);
  }

  public List<String> routes() {
    return Collections.unmodifiableList(routes);
  }

  public List<String> excludedRoutes() {
    return Collections.unmodifiableList(excludedRoutes);
  }

  public List<String> dnsServers() {
    return Collections.unmodifiableList(dnsServers);
  }

  public List<String> allowedApplications() {
    return Collections.unmodifiableList(allowedApplications);
  }

  public List<String> disallowedApplications() {
    return Collections.unmodifiableList(disallowedApplications);
  }

  public Network[] underlyingNetworks() {
    return underlyingNetworks == null ? null : underlyingNetworks.clone();
  }

  public Boolean metered() {
    return metered;
  }

  /** The other end of the established pipe, or null before establish. */
  public ParcelFileDescriptor tunPeer() {
    return tunPeer;
  }

  private ShadowVpnServiceBuilder touch() {
    last = this;
    return this;
  }

  /** Android parses numeric addresses only; names are refused, never looked up. */
  private static InetAddress numeric(String address) {
    if (address == null || !NUMERIC.matcher(address).matches()) {
      throw new IllegalArgumentException("Bad address: " + address);
    }
    try {
      return InetAddress.getByName(address);
    } catch (IOException exc) {
      throw new IllegalArgumentException("Bad address: " + address);
    }
  }

  private static void check(InetAddress address, int prefixLength) {
    if (address.isLoopbackAddress()) {
      throw new IllegalArgumentException("Bad address");
    }
    int max = address instanceof Inet4Address ? 32 : 128;
    if (prefixLength < 0 || prefixLength > max) {
      throw new IllegalArgumentException("Bad prefixLength");
    }
  }

  private static void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
    RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
  }
}
