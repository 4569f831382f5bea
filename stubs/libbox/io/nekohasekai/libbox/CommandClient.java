// Stand-in for libbox (sing-box for Android): plain Java, carries no traffic.
package io.nekohasekai.libbox;

import java.io.IOException;
import java.util.List;

/**
 * Client of the process-wide command server. Only the log stream (command 0) is served; connect
 * delivers the buffered lines, then each new one, and returns at once.
 */
public final class CommandClient {
  private final CommandClientHandler handler;
  private final CommandClientOptions options;
  private CommandServer server;

  public CommandClient(CommandClientHandler handler, CommandClientOptions options) {
    this.handler = handler;
    this.options = options == null ? new CommandClientOptions() : options;
  }

  public void connect() throws Exception {
    CommandServer target = CommandServer.current();
    if (target == null) {
      throw new IOException("command server is not running");
    }
    synchronized (this) {
      if (server != null) {
        return;
      }
      server = target;
    }
    try {
      target.attach(this);
    } catch (IOException exc) {
      synchronized (this) {
        server = null;
      }
      throw exc;
    }
  }

  /** Idempotent; also fine after the server has closed. */
  public void disconnect() {
    CommandServer target;
    synchronized (this) {
      target = server;
      server = null;
    }
    if (target != null) {
      target.detach(this);
      handler.disconnected("disconnected");
    }
  }

  CommandClientHandler handler() {
    return handler;
  }

  boolean wantsLogs() {
    return options.commands.contains(0);
  }

  void deliver(List<LogEntry> entries) {
    if (wantsLogs() && !entries.isEmpty()) {
      handler.writeLogs(new LogIterator(entries));
    }
  }

  void serverClosed() {
    synchronized (this) {
      if (server == null) {
        return;
      }
      server = null;
    }
    handler.disconnected("command server closed");
  }
}
