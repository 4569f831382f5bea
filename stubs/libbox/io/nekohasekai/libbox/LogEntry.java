// Stand-in for libbox (sing-box for Android): plain Java, carries no traffic.
package io.nekohasekai.libbox;

public final class LogEntry {
  private final int level;
  private final String message;

  LogEntry(int level, String message) {
    this.level = level;
    this.message = message;
  }

  /** sing-box levels: 2 error, 3 warn, 4 info, 5 debug. */
  public int getLevel() {
    return level;
  }

  public String getMessage() {
    return message;
  }
}
