// Stand-in for libbox (sing-box for Android): plain Java, carries no traffic.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public final class LogIterator {
  private final List<LogEntry> values;
  private int index;

  LogIterator(List<LogEntry> values) {
    this.values = new ArrayList<>(values);
  }

  public boolean hasNext() {
    return index < values.size();
  }

  public LogEntry next() {
    return hasNext() ? values.get(index++) : null;
  }
}
