// Stand-in for libbox (sing-box for Android): plain Java, carries no traffic.
package io.nekohasekai.libbox;

public final class StringBox {
  private final String value;

  StringBox(String value) {
    this.value = value == null ? "" : value;
  }

  public String getValue() {
    return value;
  }
}
