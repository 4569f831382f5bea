// Stand-in for libbox (sing-box for Android): plain Java, carries no traffic.
package io.nekohasekai.libbox;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The engine: checks configs, asks the platform for the default-interface monitor and the TUN,
 * opens loopback SOCKS inbounds and streams log lines. It carries no traffic: no outbound
 * connection is made, no DNS query is sent, and the TUN descriptor is never read or written.
 */
public final class CommandServer {
  private static final int ERROR = 2;
  static final int WARN = 3;
  private static final int INFO = 4;
  private static CommandServer current;

  private final CommandServerHandler handler;
  private final PlatformInterface platform;
  // Guards the log buffer, the client list and started/closed.
  private final Object logLock = new Object();
  private final ArrayDeque<LogEntry> logs = new ArrayDeque<>();
  private final List<CommandClient> clients = new ArrayList<>();
  private int logMaxLines = 300;
  private boolean started;
  private boolean closed;
  // Service state, guarded by this.
  private boolean serviceRunning;
  private Monitor monitor;
  private final List<LoopbackSocks> socksInbounds = new ArrayList<>();

  CommandServer(CommandServerHandler handler, PlatformInterface platform) {
    this.handler = handler;
    this.platform = platform;
  }

  static synchronized CommandServer current() {
    return current;
  }

  public void start() throws Exception {
    SetupOptions options = Libbox.setupOptions();
    if (options == null) {
      throw new IllegalStateException("libbox setup was not called");
    }
    synchronized (logLock) {
      if (closed) {
        throw new IOException("command server is closed");
      }
      started = true;
      logMaxLines = Math.max(1, options.logMaxLines);
    }
    synchronized (CommandServer.class) {
      current = this;
    }
    log(INFO, "libbox stand-in: command server started; no traffic is carried");
  }

  /** Validates only; the running service is left alone. */
  public void checkConfig(String json) throws Exception {
    ConfigCheck.check(json, workingDir());
  }

  public synchronized void startOrReloadService(String json, OverrideOptions override) throws Exception {
    JSONObject config;
    try {
      config = ConfigCheck.check(json, workingDir());
    } catch (ConfigCheck.ConfigException exc) {
      log(ERROR, "error: start service: " + exc.getMessage());
      throw exc;
    }
    if (serviceRunning) {
      closeService();
    }
    Monitor listener = new Monitor();
    platform.startDefaultInterfaceMonitor(listener);
    monitor = listener;
    try {
      int interfaces = 0;
      NetworkInterfaceIterator iterator = platform.getInterfaces();
      while (iterator != null && iterator.hasNext()) {
        iterator.next();
        interfaces++;
      }
      log(INFO, "network: platform lists " + interfaces + " usable interface(s)");
      LocalDNSTransport transport = platform.localDNSTransport();
      log(INFO, "dns: platform transport ready raw=" + (transport != null && transport.raw())
        + "; stand-in sends no dns queries");
      for (JSONObject server : ConfigCheck.objects(ConfigCheck.object(config, "dns"), "servers", "dns server")) {
        log(INFO, "dns/server[" + server.optString("tag") + "]: configured, not used by stand-in");
      }
      // sing-box builds each configured outbound and dials through it. This stub only logs the
      // outbound and creates nothing.
      for (JSONObject outbound : ConfigCheck.objects(config, "outbounds", "outbound")) {
        log(WARN, "outbound/" + outbound.optString("type") + "[" + outbound.optString("tag")
          + "]: not implemented by stand-in, carries no traffic");
      }
      boolean tunOpened = false;
      for (JSONObject inbound : ConfigCheck.objects(config, "inbounds", "inbound")) {
        String type = inbound.optString("type");
        String name = "inbound/" + type + "[" + inbound.optString("tag") + "]";
        if ("tun".equals(type) && !tunOpened) {
          TunOptions options = TunOptions.from(inbound, override);
          // The real sing-box engine reads and writes packets through this TUN descriptor, but
          // this stub only logs fd and never uses it.
          int fd = platform.openTun(options);
          tunOpened = true;
          log(INFO, name + ": tun opened fd=" + fd + " mtu=" + options.getMTU()
            + "; stand-in reads and forwards no packets");
        } else if (("socks".equals(type) || "mixed".equals(type))
          && LoopbackSocks.isLoopback(inbound.optString("listen", ""))) {
          LoopbackSocks socks = LoopbackSocks.open(this, name, inbound.optString("listen"), inbound.optInt("listen_port", 0));
          socksInbounds.add(socks);
          log(INFO, name + ": socks5 listening on port " + socks.port() + ", relays only to loopback destinations");
        } else {
          // sing-box starts the other inbound types too, for example http. This stub skips them
          // with a warning and still reports the service as started.
          log(WARN, name + ": unsupported by stand-in, not started");
        }
      }
    } catch (Exception exc) {
      stopInbounds();
      platform.closeDefaultInterfaceMonitor(listener);
      monitor = null;
      log(ERROR, "error: start service: " + exc.getMessage());
      throw exc;
    }
    serviceRunning = true;
    JSONObject route = ConfigCheck.object(config, "route");
    log(INFO, "router: started, final outbound=" + route.optString("final", "(first)")
      + "; stand-in carries no traffic");
  }

  /** Idempotent; nothing happens when no service runs. */
  public synchronized void closeService() {
    if (!serviceRunning && monitor == null && socksInbounds.isEmpty()) {
      return;
    }
    stopInbounds();
    Monitor listener = monitor;
    monitor = null;
    if (listener != null) {
      platform.closeDefaultInterfaceMonitor(listener);
    }
    serviceRunning = false;
    log(INFO, "router: service closed");
  }

  /** Idempotent: closes the service, disconnects clients and stops being the current server. */
  public void close() {
    closeService();
    List<CommandClient> connected;
    synchronized (logLock) {
      closed = true;
      connected = new ArrayList<>(clients);
      clients.clear();
    }
    for (CommandClient client : connected) {
      client.serverClosed();
    }
    synchronized (CommandServer.class) {
      if (current == this) {
        current = null;
      }
    }
  }

  void attach(CommandClient client) throws IOException {
    synchronized (logLock) {
      if (!started || closed) {
        throw new IOException("command server is not running");
      }
      clients.add(client);
      client.handler().connected();
      client.handler().setDefaultLogLevel(INFO);
      client.deliver(new ArrayList<>(logs));
    }
  }

  void detach(CommandClient client) {
    synchronized (logLock) {
      clients.remove(client);
    }
  }

  /** One engine line: kept in the ring buffer, sent to the handler and to every log client. */
  void log(int level, String message) {
    LogEntry entry = new LogEntry(level, message);
    synchronized (logLock) {
      logs.addLast(entry);
      while (logs.size() > logMaxLines) {
        logs.removeFirst();
      }
      handler.writeDebugMessage(levelName(level) + " " + message);
      List<LogEntry> one = new ArrayList<>();
      one.add(entry);
      for (CommandClient client : clients) {
        client.deliver(one);
      }
    }
  }

  private void stopInbounds() {
    for (LoopbackSocks socks : socksInbounds) {
      socks.close();
    }
    socksInbounds.clear();
  }

  private static File workingDir() {
    SetupOptions options = Libbox.setupOptions();
    return new File(options == null || options.workingPath == null ? "" : options.workingPath);
  }

  private static String levelName(int level) {
    switch (level) {
      case ERROR:
        return "ERROR";
      case WARN:
        return "WARN";
      default:
        return "INFO";
    }
  }

  /** Records default-interface updates; takes no lock the platform's caller may hold. */
  private final class Monitor implements InterfaceUpdateListener {
    private volatile String name = "";
    private volatile int index = -1;

    @Override
    public void updateDefaultInterface(String name, int index, boolean expensive, boolean constrained) {
      this.name = name == null ? "" : name;
      this.index = index;
      log(INFO, "network: default interface " + (this.name.isEmpty() ? "none" : this.name) + " index=" + index
        + " expensive=" + expensive + " constrained=" + constrained);
    }
  }
}
