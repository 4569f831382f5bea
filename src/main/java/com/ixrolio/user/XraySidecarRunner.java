/*
 * Runs an Xray core as a child process that offers a password-protected SOCKS inbound on loopback
 * and tunnels through one VLESS/REALITY outbound or a chain of them. start resolves the physical
 * entry hop once, starts a ProtectedTcpForwarder whose connector dials those addresses with
 * protected sockets bound to an underlying network, writes the generated config, launches the core
 * and waits for its SOCKS port. stop tears all of this down and bumps lifecycleGeneration, which
 * in-flight upstream dials check so that sockets from an earlier run are abandoned. start and stop
 * are synchronized and start calls stop first, so at most one sidecar per runner is live.
 */
package com.ixrolio.user;

import android.content.Context;
import android.net.Network;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class XraySidecarRunner {
    private static final String TAG = "XraySidecarRunner";
    private static final String CONFIG_DIR = "xray";
    private static final String CONFIG_FILE = "config.json";
    private static final String EXECUTABLE_FILE = "ox-xray";
    /**
     * Total time waitForLoopbackPort polls for the SOCKS port before giving up.
     */
    private static final long STARTUP_TIMEOUT_MS = 4500L;
    /**
     * How long stop waits after a plain destroy, polling every 80 ms, before forcing the process
     * down.
     */
    private static final long STOP_TIMEOUT_MS = 1800L;
    /**
     * Size of the sanitized output tail that startupExitMessage appends to a startup failure.
     */
    private static final int STARTUP_TAIL_LINES = 8;
    private static final int UPSTREAM_CONNECT_TIMEOUT_MS = 3000;
    /**
     * Cap on resolved entry addresses kept by resolveEndpointOnce and dialed per connection by
     * connectProtectedUpstream.
     */
    private static final int MAX_UPSTREAM_ADDRESSES = 4;
    /**
     * Both start and protectedRemoteEndpoint reject upstream lists longer than this.
     */
    static final int MAX_CHAIN_HOPS = 4;
    static final String ENTRY_TAG = "whitelist-entry";
    /** The SOCKS inbound's one account; its password is drawn anew on every start. */
    static final String SOCKS_USER = "sidecar";

    private final IxroLioService service;
    private final Context context;
    /**
     * Sockets the connector has opened but not finished connecting; it is a concurrent set because
     * forwarder threads add and remove entries while stop, under the runner lock, closes them.
     */
    private final Set<Socket> pendingProtectedSockets = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Last STARTUP_TAIL_LINES sanitized output lines, guarded by its own monitor because the log
     * thread writes it without holding the runner lock.
     */
    private final ArrayDeque<String> recentOutput = new ArrayDeque<>();
    private Process process;
    private Thread logThread;
    private ProtectedTcpForwarder protectedForwarder;

    private int localPort;
    private String socksPassword = "";
    /**
     * Read by forwarder connector threads without the lock; every start and stop increments it, so
     * a connector holding an older value refuses to hand out sockets.
     */
    private volatile int lifecycleGeneration;

    XraySidecarRunner(IxroLioService service) {
        if (service == null) throw new IllegalArgumentException("service is required");
        this.service = service;
        context = service.getApplicationContext();
    }

    /** The password of the running sidecar's SOCKS inbound, for the core's socks outbound. */
    synchronized String socksPassword() {
        return socksPassword;
    }

    /**
     * Convenience form with no chain, so the final outbound is also the physical entry.
     */
    synchronized int start(JSONObject outbound) throws IOException, JSONException {
        return start(outbound, Collections.emptyList());
    }

    synchronized int start(JSONObject finalOutbound,
                           List<JSONObject> upstreamOutbounds) throws IOException, JSONException {
        // Releases any previous process, forwarder and port before building the new ones.
        stop();
        if (upstreamOutbounds == null) upstreamOutbounds = Collections.emptyList();
        if (upstreamOutbounds.size() > MAX_CHAIN_HOPS) {
            throw new IOException("Chain is too long: " + upstreamOutbounds.size() + " hops");
        }
        // The hop the forwarder really dials is the last upstream, or the final outbound when
        // there is no chain.
        VlessEndpoint upstream = protectedRemoteEndpoint(finalOutbound, upstreamOutbounds);
        // Resolved once here; the connector lambda reuses this array for every forwarded
        // connection, so a DNS change only takes effect on the next start.
        InetAddress[] upstreamAddresses = resolveEndpointOnce(upstream.host);
        // Captured after stop's own increment, so this value is unique to this run; any later stop
        // makes it stale and the connector then fails fast.
        int upstreamPoolGeneration = ++lifecycleGeneration;
        ProtectedTcpForwarder forwarder = new ProtectedTcpForwarder(
                (timeoutMillis, channelOpener) -> connectProtectedUpstream(
                        upstreamAddresses, upstream.port, timeoutMillis,
                        upstreamPoolGeneration, channelOpener),
                UPSTREAM_CONNECT_TIMEOUT_MS);
        try {
            // The forwarder's loopback port is where the config points the physical-entry hop.
            int selectorPort = forwarder.start();
            // Stored before the remaining steps so that the failure path's stop can close it.
            protectedForwarder = forwarder;
            // The probing socket is closed before the core binds this port.
            localPort = findAvailableLoopbackPort();
            // A fresh password per start; stop resets it to empty so socksPassword() reports
            // nothing for a stopped sidecar.
            socksPassword = UUID.randomUUID().toString();
            File workDir = new File(context.getFilesDir(), CONFIG_DIR);
            if (!workDir.isDirectory() && !workDir.mkdirs()) {
                throw new IOException("Could not create Xray work directory");
            }
            File configFile = new File(workDir, CONFIG_FILE);
            JSONObject config = buildXrayConfig(
                    finalOutbound, localPort, selectorPort, upstreamOutbounds, socksPassword);
            // Overwrites any config left by an earlier run instead of appending.
            try (FileOutputStream output = new FileOutputStream(configFile, false)) {
                output.write(config.toString().getBytes(StandardCharsets.UTF_8));
            }

            File executable = executableFile(workDir);
            ProcessBuilder builder = new ProcessBuilder(executable.getAbsolutePath(), "run",
                    "-config", configFile.getAbsolutePath());
            builder.directory(workDir);
            // Merges stderr into stdout so the single log thread sees all core output.
            builder.redirectErrorStream(true);
            // Cleared before launch so a startup failure message quotes only this run's output.
            synchronized (recentOutput) {
                recentOutput.clear();
            }
            process = builder.start();
            startLogThread(process);
            // Blocks for up to STARTUP_TIMEOUT_MS; throws early if the core exits first.
            waitForLoopbackPort(localPort);
            Log.i(TAG, "Xray sidecar started: socks=127.0.0.1:" + localPort
                    + " version=26.6.27");
            return localPort;
        } catch (IOException | JSONException | RuntimeException failure) {
            stop();
            throw failure;
        }
    }

    synchronized void stop() {
        // Bumped first so connector threads that are mid-dial fail their next generation check.
        lifecycleGeneration++;
        // Fields are detached before the slow teardown so nothing later reads a half-stopped
        // process, thread or forwarder.
        Process sidecarProcess = process;
        process = null;
        Thread worker = logThread;
        logThread = null;
        ProtectedTcpForwarder activeForwarder = protectedForwarder;
        protectedForwarder = null;
        localPort = 0;
        socksPassword = "";
        if (sidecarProcess != null) {
            try {
                sidecarProcess.destroy();
                long deadline = System.currentTimeMillis() + STOP_TIMEOUT_MS;
                while (isAlive(sidecarProcess)
                        && System.currentTimeMillis() < deadline) {
                    try {
                        Thread.sleep(80L);
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // Forces the process down where destroyForcibly exists; on older releases a second
                // destroy is the only option.
                if (isAlive(sidecarProcess)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        sidecarProcess.destroyForcibly();
                    } else {
                        sidecarProcess.destroy();
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }
        // Closing still-connecting sockets unblocks connector threads blocked in connect.
        closePendingProtectedSockets();
        if (activeForwarder != null) {
            // Read before close so the log reports how many connections were cut.
            int retiredConnections = activeForwarder.activeConnectionCount();
            activeForwarder.close();
            long rejected = activeForwarder.rejectedConnectionCount();
            long connectorFailed = activeForwarder.connectorFailureCount();
            long selectorFailed = activeForwarder.selectorFailureCount();
            // Logs only when the forwarder saw rejections or errors.
            if (rejected > 0L || connectorFailed > 0L || selectorFailed > 0L) {
                Log.w(TAG, "Protected forwarder stop stats: active=" + retiredConnections
                        + " rejected=" + rejected + " connectorErrors=" + connectorFailed
                        + " selectorErrors=" + selectorFailed);
            }
        }
        // Skips joining when stop runs on the log thread itself; the join is bounded, and the
        // reader ends once the process's stream closes.
        if (worker != null && worker != Thread.currentThread()) {
            worker.interrupt();
            try {
                worker.join(300L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Uses the core shipped in the native library directory when it is directly executable;
     * otherwise copies it into workDir as ox-xray and grants owner-only read and execute, failing
     * if either permission cannot be set.
     */
    private File executableFile(File workDir) throws IOException {
        File packaged = new File(context.getApplicationInfo().nativeLibraryDir,
                "liboxxray.so");
        if (!packaged.isFile()) throw new IOException("Xray core is not packaged for this ABI");
        if (packaged.canExecute()) return packaged;

        File copied = new File(workDir, EXECUTABLE_FILE);
        try (FileInputStream input = new FileInputStream(packaged);
             FileOutputStream output = new FileOutputStream(copied, false)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
        }
        if (!copied.setReadable(true, true) || !copied.setExecutable(true, true)) {
            throw new IOException("Xray core is not executable");
        }
        return copied;
    }

    private void startLogThread(Process sidecarProcess) {
        // Reads merged output until end of stream, logs each sanitized line and keeps the newest
        // STARTUP_TAIL_LINES; lines that sanitize to empty are dropped.
        Thread worker = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(sidecarProcess.getInputStream(),
                            StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String safeLine = safeDiagnostic(line);
                    if (safeLine.isEmpty()) continue;
                    Log.i(TAG, safeLine);
                    synchronized (recentOutput) {
                        if (recentOutput.size() >= STARTUP_TAIL_LINES) {
                            recentOutput.removeFirst();
                        }
                        recentOutput.addLast(safeLine);
                    }
                }
            } catch (IOException ignored) {
            }
        }, "ixrolio-xray-log");
        // Daemon, so a core that never closes its output cannot keep the runtime alive.
        worker.setDaemon(true);
        logThread = worker;
        worker.start();
    }

    /**
     * Polls every ~120 ms with a 250 ms connect attempt; if the core exits after one second, the
     * next loop iteration throws with its exit code and output tail instead of waiting out the
     * full timeout.
     */
    private void waitForLoopbackPort(int port) throws IOException {
        long deadline = System.currentTimeMillis() + STARTUP_TIMEOUT_MS;
        IOException lastError = null;
        while (System.currentTimeMillis() < deadline) {
            Process current = process;
            if (current == null || !isAlive(current)) {
                throw new IOException(startupExitMessage(current));
            }
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 250);
                return;
            } catch (IOException error) {
                lastError = error;
                try {
                    Thread.sleep(120L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Xray sidecar startup was interrupted", interrupted);
                }
            }
        }
        throw new IOException("Xray sidecar did not open local SOCKS port", lastError);
    }

    /**
     * Appends the exit code when available, waits briefly for the log thread so the core's last
     * lines land in the tail, and caps the text at 900 characters (897 plus "...").
     */
    private String startupExitMessage(Process exitedProcess) {
        StringBuilder message = new StringBuilder("Xray sidecar exited during startup");
        if (exitedProcess != null) {
            try {
                message.append(" (code ").append(exitedProcess.exitValue()).append(')');
            } catch (IllegalThreadStateException ignored) {
            }
        }
        Thread worker = logThread;
        if (worker != null) {
            try {
                worker.join(300L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (recentOutput) {
            if (!recentOutput.isEmpty()) {
                message.append(": ").append(String.join(" | ", recentOutput));
            }
        }
        String result = message.toString();
        return result.length() > 900 ? result.substring(0, 897) + "..." : result;
    }

    /**
     * Probes exitValue, which throws while the process is still running, so a thrown exception
     * means alive; null counts as not alive.
     */
    private boolean isAlive(Process current) {
        if (current == null) return false;
        try {
            current.exitValue();
            return false;
        } catch (IllegalThreadStateException notExited) {
            return true;
        }
    }

    /**
     * Static so the entry choice can be computed without a runner; for upstreams [A, B] it returns
     * B's endpoint, and a null list is treated as empty.
     */
    static VlessEndpoint protectedRemoteEndpoint(JSONObject finalOutbound,
                                                 List<JSONObject> upstreamOutbounds)
            throws IOException {
        if (upstreamOutbounds != null && upstreamOutbounds.size() > MAX_CHAIN_HOPS) {
            throw new IOException("Chain is too long");
        }
        JSONObject entry = upstreamOutbounds == null || upstreamOutbounds.isEmpty()
                ? finalOutbound : upstreamOutbounds.get(upstreamOutbounds.size() - 1);
        return readVlessEndpoint(entry);
    }

    /**
     * Requires type "vless", a non-blank server and a port in 1..65535; otherwise throws.
     */
    private static VlessEndpoint readVlessEndpoint(JSONObject outbound) throws IOException {
        if (outbound == null || !"vless".equals(outbound.optString("type"))) {
            throw new IOException("Xray sidecar requires a VLESS outbound");
        }
        String host = requiredString(outbound, "server");
        int port = outbound.optInt("server_port", 0);
        if (port <= 0 || port > 65535) throw new IOException("VLESS server port is invalid");
        return new VlessEndpoint(host, port);
    }

    /** Resolves only the selected VLESS endpoint on a usable physical network. */
    private InetAddress[] resolveEndpointOnce(String host) throws IOException {
        // A usable underlying network is required even when the HostOverrides branch resolves
        // through InetAddress instead.
        Network underlyingNetwork = findUsableUnderlyingNetwork();
        final InetAddress[] resolvedAddresses;
        try {
            resolvedAddresses = HostOverrides.localNet() == null ? underlyingNetwork.getAllByName(host)
                    : InetAddress.getAllByName(HostOverrides.target(host));
        } catch (RuntimeException error) {
            throw new IOException("Could not resolve VLESS endpoint on underlying network", error);
        }
        if (resolvedAddresses == null || resolvedAddresses.length == 0) {
            throw new IOException("VLESS endpoint resolution returned no addresses");
        }
        // Ordering and trimming to MAX_UPSTREAM_ADDRESSES are left to XrayAddressDialPolicy; an
        // empty result is rejected.
        InetAddress[] addresses = XrayAddressDialPolicy.orderAndLimit(
                resolvedAddresses, MAX_UPSTREAM_ADDRESSES);
        if (addresses.length == 0) {
            throw new IOException("VLESS endpoint resolution returned no usable addresses");
        }
        return addresses;
    }

    /**
     * Dials the entry addresses in order within one total budget of timeoutMillis (at least 1 ms);
     * each attempt's slice comes from fairConnectTimeoutMs over the time left and the attempts
     * remaining, and the first address that connects wins.
     */
    private SocketChannel connectProtectedUpstream(InetAddress[] addresses, int port,
                                                   int timeoutMillis, int generation,
                                                   ProtectedTcpForwarder.ChannelOpener channelOpener)
            throws IOException {
        if (addresses == null || addresses.length == 0) {
            throw new IOException("No resolved VLESS endpoint addresses");
        }
        if (generation != lifecycleGeneration) {
            throw new IOException("Xray upstream lifecycle is no longer active");
        }
        long startedAt = System.nanoTime();
        long deadlineNanos = startedAt + TimeUnit.MILLISECONDS.toNanos(Math.max(1, timeoutMillis));
        int attempts = Math.min(MAX_UPSTREAM_ADDRESSES, addresses.length);
        IOException lastError = null;
        for (int index = 0; index < attempts; index++) {
            long now = System.nanoTime();
            long remainingNanos = deadlineNanos - now;
            if (remainingNanos <= 0L) break;
            int fairTimeoutMillis = XrayAddressDialPolicy.fairConnectTimeoutMs(
                    TimeUnit.NANOSECONDS.toMillis(remainingNanos), attempts - index);
            if (fairTimeoutMillis <= 0) break;
            long attemptDeadlineNanos = Math.min(
                    deadlineNanos,
                    now + TimeUnit.MILLISECONDS.toNanos(fairTimeoutMillis));
            Network underlyingNetwork = findUsableUnderlyingNetwork();
            SocketChannel channel = null;
            Socket socket = null;
            boolean connected = false;
            try {
                // The forwarder supplies the channel; it is registered as pending before protect
                // so stop can close it.
                channel = channelOpener.open();
                socket = channel.socket();
                pendingProtectedSockets.add(socket);
                // Checked after registration: a stop that ran before the add is caught here, and
                // one that runs after it closes the socket.
                if (generation != lifecycleGeneration) {
                    throw new IOException("Xray upstream lifecycle changed before protect");
                }
                // protect must succeed before the socket is bound to the underlying network and
                // connected.
                if (!service.protect(socket)) {
                    throw new IOException("Could not protect Xray upstream socket");
                }
                underlyingNetwork.bindSocket(socket);
                // Recomputed after protect and bind, since those calls consume part of the slice.
                long socketTimeoutNanos = Math.min(deadlineNanos,
                        attemptDeadlineNanos) - System.nanoTime();
                int socketTimeoutMillis = (int) Math.min(Integer.MAX_VALUE,
                        TimeUnit.NANOSECONDS.toMillis(socketTimeoutNanos));
                if (socketTimeoutMillis <= 0) {
                    throw new IOException("Protected upstream address attempt exhausted its time slice");
                }
                socket.connect(new InetSocketAddress(addresses[index], port),
                        socketTimeoutMillis);
                // connect may return after the total deadline has passed; such a late connection
                // is discarded.
                if (System.nanoTime() > deadlineNanos) {
                    throw new IOException("Protected upstream connect exceeded its total deadline");
                }
                if (generation != lifecycleGeneration) {
                    throw new IOException("Xray upstream lifecycle changed during connect");
                }
                socket.setTcpNoDelay(true);
                connected = true;
                // On success the channel belongs to the caller and is no longer closed by stop's
                // pending sweep.
                pendingProtectedSockets.remove(socket);
                return channel;
            } catch (IOException | RuntimeException error) {
                lastError = error instanceof IOException
                        ? (IOException) error
                        : new IOException("Protected upstream socket failed", error);
            } finally {
                // Any channel that did not reach connected is closed and unregistered, whichever
                // step failed.
                if (!connected && channel != null) {
                    if (socket != null) {
                        pendingProtectedSockets.remove(socket);
                    }
                    try {
                        channel.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        // lastError is null when the budget ran out before any attempt started.
        throw new IOException("Protected Xray upstream connect failed", lastError);
    }

    private void closePendingProtectedSockets() {
        // The concurrent set tolerates connector threads adding or removing entries during this
        // loop.
        for (Socket socket : pendingProtectedSockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        pendingProtectedSockets.clear();
    }

    private Network findUsableUnderlyingNetwork() throws IOException {
        Network network = ProtocolCoreRunner.bestAvailableUnderlyingNetwork(service);
        if (network == null) {
            throw new IOException("No usable underlying network for Xray");
        }
        return network;
    }

    /** Picks a free ephemeral port on the loopback interface. */
    private int findAvailableLoopbackPort() throws IOException {
        try (ServerSocket allocated = new ServerSocket(0, 50,
                InetAddress.getByName("127.0.0.1"))) {
            return allocated.getLocalPort();
        }
    }

    /**
     * Index 0 gives "whitelist-entry", index 1 "whitelist-entry-2", index 2 "whitelist-entry-3".
     */
    static String chainTag(int index) {
        return index == 0 ? ENTRY_TAG : ENTRY_TAG + "-" + (index + 1);
    }

    static JSONObject buildXrayConfig(JSONObject finalOutbound, int localPort, int selectorPort,
                                      List<JSONObject> upstreamOutbounds, String socksPassword)
            throws JSONException, IOException {
        if (finalOutbound == null || !"vless".equals(finalOutbound.optString("type"))) {
            throw new IOException("Xray sidecar requires a VLESS outbound");
        }
        // Validates the final endpoint even when it is not dialed directly, so a bad server or
        // port fails here too.
        readVlessEndpoint(finalOutbound);
        if (selectorPort <= 0 || selectorPort > 65535) {
            throw new IOException("Protected forwarder port is invalid");
        }
        JSONArray outbounds = new JSONArray();
        if (upstreamOutbounds.isEmpty()) {
            // Without a chain the final outbound itself connects to the protected forwarder.
            outbounds.put(vlessOutbound(finalOutbound, "proxy", "127.0.0.1", selectorPort, null));
        } else {
            VlessEndpoint firstEndpoint = readVlessEndpoint(finalOutbound);
            outbounds.put(vlessOutbound(finalOutbound, "proxy", firstEndpoint.host,
                    firstEndpoint.port, chainTag(0)));
            for (int index = 0; index < upstreamOutbounds.size(); index++) {
                // Only the last upstream is rewritten to the forwarder; earlier hops keep their
                // real address and dial through the next hop.
                boolean physicalEntry = index == upstreamOutbounds.size() - 1;
                JSONObject upstream = upstreamOutbounds.get(index);
                VlessEndpoint endpoint = readVlessEndpoint(upstream);
                outbounds.put(vlessOutbound(upstream, chainTag(index),
                        physicalEntry ? "127.0.0.1" : endpoint.host,
                        physicalEntry ? selectorPort : endpoint.port,
                        physicalEntry ? null : chainTag(index + 1)));
            }
        }
        // No routing rules are emitted, so the core sends inbound traffic to the first outbound,
        // which is always proxy.
        outbounds.put(new JSONObject().put("tag", "direct").put("protocol", "freedom"))
                .put(new JSONObject().put("tag", "block").put("protocol", "blackhole"));

        // The SOCKS inbound listens on loopback only, where any app can reach it, so it asks for
        // the start's password.
        JSONObject inbound = new JSONObject()
                .put("tag", "socks-in")
                .put("listen", "127.0.0.1")
                .put("port", localPort)
                .put("protocol", "socks")
                .put("settings", new JSONObject()
                        .put("auth", "password")
                        .put("accounts", new JSONArray().put(new JSONObject()
                                .put("user", SOCKS_USER).put("pass", socksPassword)))
                        .put("udp", true)
                        .put("ip", "127.0.0.1"));

        // Debug logging makes the core's detail flow into the log thread and startup tail.
        return new JSONObject()
                .put("log", new JSONObject().put("loglevel", "debug"))
                .put("inbounds", new JSONArray().put(inbound))
                .put("outbounds", outbounds);
    }

    /**
     * address and port are passed separately so the physical-entry hop can point at the loopback
     * forwarder while keeping the source's identity and REALITY settings; the stream is always TCP
     * with REALITY.
     */
    private static JSONObject vlessOutbound(JSONObject source, String tag, String address, int port,
                                            String dialerProxyTag)
            throws JSONException, IOException {
        if (source == null || !"vless".equals(source.optString("type"))) {
            throw new IOException("Xray sidecar requires a VLESS outbound for " + tag);
        }
        JSONObject tls = source.optJSONObject("tls");
        JSONObject reality = tls == null ? null : tls.optJSONObject("reality");
        JSONObject utls = tls == null ? null : tls.optJSONObject("utls");
        String uuid = requiredString(source, "uuid");
        // A missing tls or reality object is reported as the missing field, for example "Missing
        // VLESS field: server_name".
        String serverName = requiredString(tls, "server_name");
        String publicKey = requiredString(reality, "public_key");
        String shortId = reality == null ? "" : reality.optString("short_id", "");
        String fingerprint = safeValue(utls == null ? "" : utls.optString("fingerprint", ""), "");
        // An empty or "chrome" fingerprint, in any case, becomes "firefox"; other values such as
        // "safari" pass through.
        if (fingerprint.isEmpty() || "chrome".equalsIgnoreCase(fingerprint)) fingerprint = "firefox";
        String flow = source.optString("flow", "").trim();

        JSONObject user = new JSONObject()
                .put("address", address)
                .put("port", port)
                .put("id", uuid)
                .put("encryption", "none");
        // flow is written only when the source sets a non-blank value.
        if (!flow.isEmpty()) user.put("flow", flow);

        JSONObject outbound = new JSONObject()
                .put("tag", tag)
                .put("protocol", "vless")
                .put("settings", user);
        JSONObject streamSettings = new JSONObject()
                .put("network", "tcp")
                .put("security", "reality")
                .put("realitySettings", new JSONObject()
                        .put("fingerprint", fingerprint)
                        .put("serverName", serverName)
                        .put("publicKey", publicKey)
                        .put("shortId", shortId)
                        .put("spiderX", "/"));
        if (dialerProxyTag != null && !dialerProxyTag.isEmpty()) {
            // Dial this hop through the outbound with the given tag.
            streamSettings.put("sockopt", new JSONObject()
                    .put("dialerProxy", dialerProxyTag));
        }
        outbound.put("streamSettings", streamSettings);
        return outbound;
    }

    /**
     * A null object counts as missing, and whitespace-only values are rejected after trimming.
     */
    private static String requiredString(JSONObject object, String field) throws IOException {
        String value = object == null ? "" : object.optString(field, "").trim();
        if (value.isEmpty()) throw new IOException("Missing VLESS field: " + field);
        return value;
    }

    /**
     * Trims the value and returns fallback when nothing remains.
     */
    private static String safeValue(String value, String fallback) {
        String trimmed = value == null ? "" : value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    private String safeDiagnostic(String line) {
        if (line == null) return "";
        String safe = line
                .replaceAll("\\b\\d{1,3}(?:\\.\\d{1,3}){3}\\b", "[ip]")
                .replaceAll("(?i)(password|secret|token|private[_-]?key|uuid|short[_-]?id|public[_-]?key|id)"
                        + "\\s*[:=]\\s*[^,\\s}]+", "$1=[redacted]")
                .replaceAll("[A-Fa-f0-9]{8}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{12}",
                        "[uuid]")
                .replaceAll("[A-Za-z0-9_-]{28,}", "[redacted]");
        // Long lines are cut to 217 characters plus "...".
        if (safe.length() > 220) return safe.substring(0, 217) + "...";
        // Lines mentioning "error" keep their whitespace; others are trimmed, so whitespace-only
        // lines become empty and the log thread skips them.
        return safe.trim().toLowerCase(Locale.ROOT).contains("error") ? safe : safe.trim();
    }

    /**
     * Immutable host and port pair read from a VLESS outbound.
     */
    static final class VlessEndpoint {
        final String host;
        final int port;

        VlessEndpoint(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }
}
