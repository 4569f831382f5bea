// Stand-in for libbox (sing-box for Android): plain Java, carries no traffic.
package io.nekohasekai.libbox;

public interface CommandClientHandler {
  void connected();

  void disconnected(String message);

  void setDefaultLogLevel(int level);

  void writeLogs(LogIterator messages);

  void clearLogs();

  void writeStatus(StatusMessage status);

  void writeGroups(OutboundGroupIterator groups);

  void initializeClashMode(StringIterator modeList, String currentMode);

  void updateClashMode(String newMode);

  void writeConnectionEvents(ConnectionEvents events);
}
