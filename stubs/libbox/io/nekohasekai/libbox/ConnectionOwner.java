// Stand-in for libbox (sing-box for Android): plain Java, carries no traffic.
package io.nekohasekai.libbox;

import java.util.List;

public final class ConnectionOwner {
  private int userId;
  private String userName;
  private List<String> androidPackageNames;

  public void setUserId(int userId) {
    this.userId = userId;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public void setAndroidPackageNames(StringIterator names) {
    this.androidPackageNames = ListStringIterator.drain(names);
  }
}
