// Stand-in for libbox (sing-box for Android): plain Java, carries no traffic.
package io.nekohasekai.libbox;

public final class SetupOptions {
  String basePath = "";
  String workingPath = "";
  String tempPath = "";
  boolean fixAndroidStack;
  int commandServerListenPort;
  String commandServerSecret = "";
  /**
   * 300 here, unlike libbox, where new options start at Go's zero value, 0.
   */
  int logMaxLines = 300;
  boolean debug;

  public void setBasePath(String path) {
    basePath = path;
  }

  public void setWorkingPath(String path) {
    workingPath = path;
  }

  public void setTempPath(String path) {
    tempPath = path;
  }

  public void setFixAndroidStack(boolean fix) {
    fixAndroidStack = fix;
  }

  public void setCommandServerListenPort(int port) {
    commandServerListenPort = port;
  }

  public void setCommandServerSecret(String secret) {
    commandServerSecret = secret;
  }

  public void setLogMaxLines(int lines) {
    logMaxLines = lines;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }
}
