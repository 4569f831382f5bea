// Stand-in for libbox (sing-box for Android): plain Java, carries no traffic.
package io.nekohasekai.libbox;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

/**
 * A socks/mixed inbound on a loopback address. It serves SOCKS5 CONNECT without authentication
 * and relays only to loopback destinations (127.0.0.0/8, ::1, "localhost", or a DOMAIN request
 * naming such an IPv4 literal); every other destination is refused with reply 0x02. No other
 * traffic is carried.
 */
final class LoopbackSocks {
  private final CommandServer server;
  private final String name;
  private final ServerSocket listener;
  private final Set<Socket> sockets = new HashSet<>();
  private boolean closed;

  private LoopbackSocks(CommandServer server, String name, ServerSocket listener) {
    this.server = server;
    this.name = name;
    this.listener = listener;
  }

  static boolean isLoopback(String listen) {
    return "localhost".equals(listen) || "::1".equals(listen) || listen.matches("127(\\.\\d{1,3}){3}");
  }

  static LoopbackSocks open(CommandServer server, String name, String listen, int port) throws IOException {
    ServerSocket socket = new ServerSocket();
    socket.setReuseAddress(true);
    socket.bind(new InetSocketAddress(InetAddress.getByName(listen), port), 50);
    LoopbackSocks socks = new LoopbackSocks(server, name, socket);
    daemon(socks::acceptLoop, "libbox-stand-in-socks");
    return socks;
  }

  int port() {
    return listener.getLocalPort();
  }

  void close() {
    Set<Socket> open;
    synchronized (this) {
      closed = true;
      open = new HashSet<>(sockets);
      sockets.clear();
    }
    closeQuietly(listener);
    for (Socket socket : open) {
      closeQuietly(socket);
    }
  }

  private void acceptLoop() {
    while (true) {
      Socket client;
      try {
        client = listener.accept();
      } catch (IOException exc) {
        return;
      }
      if (!track(client)) {
        return;
      }
      daemon(() -> serve(client), "libbox-stand-in-socks-conn");
    }
  }

  private void serve(Socket client) {
    Socket upstream = null;
    try {
      client.setSoTimeout(10_000);
      DataInputStream in = new DataInputStream(client.getInputStream());
      OutputStream out = client.getOutputStream();
      // Anything but version 5 is closed after a warning, whereas sing-box's socks inbound also
      // speaks SOCKS4 and 4a, and its mixed inbound also takes HTTP proxy requests.
      if (in.readUnsignedByte() != 5) {
        server.log(CommandServer.WARN, name + ": only socks5 is served by the stand-in, connection closed");
        return;
      }
      byte[] methods = new byte[in.readUnsignedByte()];
      in.readFully(methods);
      boolean noAuth = false;
      for (byte method : methods) {
        noAuth |= method == 0;
      }
      // Only the no-authentication method is served, so a client offering just username/password
      // gets 0xFF; sing-box instead checks those credentials when the inbound lists users.
      if (!noAuth) {
        out.write(new byte[] {5, (byte) 0xFF});
        return;
      }
      out.write(new byte[] {5, 0});
      in.readUnsignedByte();
      int command = in.readUnsignedByte();
      in.readUnsignedByte();
      int addressType = in.readUnsignedByte();
      InetAddress target = null;
      String shown;
      if (addressType == 1 || addressType == 4) {
        byte[] raw = new byte[addressType == 1 ? 4 : 16];
        in.readFully(raw);
        target = InetAddress.getByAddress(raw);
        shown = target.getHostAddress();
      } else if (addressType == 3) {
        byte[] host = new byte[in.readUnsignedByte()];
        in.readFully(host);
        shown = new String(host, java.nio.charset.StandardCharsets.US_ASCII);
        // Names are not resolved; only "localhost" is known to be loopback. A name that is an IPv4
        // literal is that address, as the real core treats it.
        if ("localhost".equalsIgnoreCase(shown)) {
          target = InetAddress.getLoopbackAddress();
        } else if (shown.matches("(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}")) {
          target = InetAddress.getByName(shown);
        }
      } else {
        reply(out, 8);
        return;
      }
      int port = in.readUnsignedShort();
      // CONNECT (1) is the only command served; UDP ASSOCIATE (3), which sing-box's SOCKS5 inbound
      // carries, gets reply 7 here.
      if (command != 1) {
        reply(out, 7);
        return;
      }
      if (target == null || !target.isLoopbackAddress()) {
        reply(out, 2);
        server.log(CommandServer.WARN, name + ": connection to " + shown + ":" + port
          + " refused: stand-in carries no traffic beyond loopback");
        return;
      }
      upstream = new Socket();
      if (!track(upstream)) {
        return;
      }
      try {
        upstream.connect(new InetSocketAddress(target, port), 5_000);
      } catch (IOException exc) {
        reply(out, 5);
        server.log(CommandServer.WARN, name + ": dial loopback port " + port + " refused");
        return;
      }
      reply(out, 0);
      client.setSoTimeout(0);
      Socket up = upstream;
      Thread back = daemon(() -> pump(up, client), "libbox-stand-in-socks-pump");
      pump(client, upstream);
      // Both directions finish before the sockets are closed, so a half-closed client still
      // gets the whole answer.
      back.join();
    } catch (IOException exc) {
      // The peer went away; nothing to report.
    } catch (InterruptedException exc) {
      Thread.currentThread().interrupt();
    } finally {
      untrackAndClose(client);
      if (upstream != null) {
        untrackAndClose(upstream);
      }
    }
  }

  private static void pump(Socket from, Socket to) {
    byte[] buffer = new byte[8192];
    try {
      InputStream in = from.getInputStream();
      OutputStream out = to.getOutputStream();
      int n;
      while ((n = in.read(buffer)) >= 0) {
        out.write(buffer, 0, n);
        out.flush();
      }
      to.shutdownOutput();
    } catch (IOException ignored) {
      // Either side closed.
    }
  }

  private static void reply(OutputStream out, int code) throws IOException {
    out.write(new byte[] {5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
    out.flush();
  }

  private synchronized boolean track(Socket socket) {
    if (closed) {
      closeQuietly(socket);
      return false;
    }
    sockets.add(socket);
    return true;
  }

  private void untrackAndClose(Socket socket) {
    synchronized (this) {
      sockets.remove(socket);
    }
    closeQuietly(socket);
  }

  private static void closeQuietly(java.io.Closeable closeable) {
    try {
      closeable.close();
    } catch (IOException ignored) {
      // Already closed.
    }
  }

  private static Thread daemon(Runnable task, String threadName) {
    Thread thread = new Thread(task, threadName);
    thread.setDaemon(true);
    thread.start();
    return thread;
  }
}
