// Stand-in for libbox (sing-box for Android): plain Java, carries no traffic.
package io.nekohasekai.libbox;

public interface StringIterator {
  int len();

  boolean hasNext();

  String next();
}
