// Stand-in for libbox (sing-box for Android): plain Java, carries no traffic.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public final class RoutePrefixIterator {
  private final List<RoutePrefix> values;
  private int index;

  RoutePrefixIterator(List<RoutePrefix> values) {
    this.values = new ArrayList<>(values);
  }

  public boolean hasNext() {
    return index < values.size();
  }

  public RoutePrefix next() {
    return hasNext() ? values.get(index++) : null;
  }
}
