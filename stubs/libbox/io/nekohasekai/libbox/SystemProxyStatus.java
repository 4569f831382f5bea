// Stand-in for libbox (sing-box for Android): plain Java, carries no traffic.
package io.nekohasekai.libbox;

public final class SystemProxyStatus {
  private boolean available;
  private boolean enabled;

  public void setAvailable(boolean available) {
    this.available = available;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
