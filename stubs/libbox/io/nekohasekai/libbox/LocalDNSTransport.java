// Stand-in for libbox (sing-box for Android): plain Java, carries no traffic.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
  boolean raw();

  void exchange(ExchangeContext context, byte[] message) throws Exception;

  void lookup(ExchangeContext context, String network, String domain) throws Exception;
}
