// Stand-in for libbox (sing-box for Android): plain Java, carries no traffic.
package io.nekohasekai.libbox;

/** The engine implements this; ("", -1, false, false) means no default interface. */
public interface InterfaceUpdateListener {
  void updateDefaultInterface(String name, int index, boolean expensive, boolean constrained);
}
