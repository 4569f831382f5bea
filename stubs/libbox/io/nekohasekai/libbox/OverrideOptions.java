// Stand-in for libbox (sing-box for Android): plain Java, carries no traffic.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public final class OverrideOptions {
  boolean autoRedirect;
  List<String> includePackage = new ArrayList<>();
  List<String> excludePackage = new ArrayList<>();

  public void setAutoRedirect(boolean autoRedirect) {
    this.autoRedirect = autoRedirect;
  }

  public void setIncludePackage(StringIterator packages) {
    includePackage = ListStringIterator.drain(packages);
  }

  public void setExcludePackage(StringIterator packages) {
    excludePackage = ListStringIterator.drain(packages);
  }
}
