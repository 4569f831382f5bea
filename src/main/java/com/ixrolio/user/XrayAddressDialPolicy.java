package com.ixrolio.user;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class XrayAddressDialPolicy {
  private XrayAddressDialPolicy() {}

  /**
   * Preserves resolver order inside each address family, interleaves families, removes
   * duplicates, and caps the result at {@code limit}.
   */
  static InetAddress[] orderAndLimit(InetAddress[] addresses, int limit) {
    // Null or empty input, or a limit of 0 or less, gives an empty array.
    if (addresses == null || addresses.length == 0 || limit <= 0) return new InetAddress[0];
    Set<InetAddress> unique = new LinkedHashSet<>();
    // Nulls are dropped, and the first occurrence of a duplicate keeps its place.
    for (InetAddress address : addresses) if (address != null) unique.add(address);
    List<InetAddress> v4 = new ArrayList<>();
    List<InetAddress> v6 = new ArrayList<>();
    for (InetAddress address : unique) {
      // Addresses of neither family are dropped.
      if (address instanceof Inet4Address) v4.add(address);
      else if (address instanceof Inet6Address) v6.add(address);
    }
    List<InetAddress> ordered = new ArrayList<>(Math.min(limit, unique.size()));
    // IPv4 goes first in each round. For example, v4 [a, b, c] and v6 [x] give a, x, b, c.
    for (int i = 0; ordered.size() < limit && (i < v4.size() || i < v6.size()); i++) {
      if (i < v4.size()) ordered.add(v4.get(i));
      // The limit can be reached between the two adds of one round.
      if (ordered.size() >= limit) break;
      if (i < v6.size()) ordered.add(v6.get(i));
    }
    return ordered.toArray(new InetAddress[0]);
  }

  /**
   * Each target may keep an equal share of the remaining TCP budget, capped so that
   * at least 1 ms is left for each later attempt.
   */
  static int fairConnectTimeoutMs(long remainingMs, int remainingAttempts) {
    if (remainingMs <= 0 || remainingAttempts <= 0) return 0;
    long reservedForLaterAttempts = Math.max(0, remainingAttempts - 1);
    // Below this point remainingMs >= remainingAttempts, so the share is at least 1. For example,
    // 10 ms over 3 attempts gives min(3, 8) = 3, while 2 ms over 3 attempts gives 0.
    if (remainingMs <= reservedForLaterAttempts) return 0;
    long share = remainingMs / remainingAttempts;
    long cap = remainingMs - reservedForLaterAttempts;
    long timeout = Math.min(share, cap);
    return (int) Math.min(Integer.MAX_VALUE, Math.max(1, timeout));
  }
}
