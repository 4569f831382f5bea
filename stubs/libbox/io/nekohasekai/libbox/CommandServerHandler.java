// Stand-in for libbox (sing-box for Android): plain Java, carries no traffic.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
  void serviceStop();

  void serviceReload();

  SystemProxyStatus getSystemProxyStatus();

  void setSystemProxyEnabled(boolean enabled);

  void writeDebugMessage(String message);
}
