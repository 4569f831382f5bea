/*
 * Runs a libbox core as an Android VPN. start writes the runtime JSON into app storage, sets up
 * libbox, starts a CommandServer backed by an AndroidPlatformBridge and a log-mirroring
 * CommandClient, asks the server to start the service, then briefly waits for the TUN outcome. The
 * bridge answers the core's platform calls: it builds and establishes the TUN through
 * VpnService.Builder, protects outbound sockets, looks up connection owners, lists physical
 * interfaces, and keeps the core told of the current non-VPN network through a connectivity
 * callback on its own handler thread. AndroidLocalDnsTransport resolves DNS on the network picked
 * by bestAvailableUnderlyingNetwork, and the static activeUnderlyingNetwork is the state the two
 * share. start always calls stop first under the runner lock, so a runner holds at most one server
 * and one bridge.
 */
package com.ixrolio.user;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DnsResolver;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.CommandClientHandler;
import io.nekohasekai.libbox.CommandClientOptions;
import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.ConnectionEvents;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.ExchangeContext;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.LogEntry;
import io.nekohasekai.libbox.LogIterator;
import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.Notification;
import io.nekohasekai.libbox.OutboundGroupIterator;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.SetupOptions;
import io.nekohasekai.libbox.StatusMessage;
import io.nekohasekai.libbox.StringBox;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.SystemProxyStatus;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * start, stop and validateAdblockCandidate synchronize on the runner, while tunSnapshot reads the
 * volatile observation without taking that lock.
 */
final class ProtocolCoreRunner {
  /**
   * Returned by a successful start: binaryPath is the literal "libbox" and configPath is the
   * absolute path of the config.json that start wrote.
   */
  static final class Session {
    final String binaryPath;
    final String configPath;

    Session(String binaryPath, String configPath) {
      this.binaryPath = binaryPath;
      this.configPath = configPath;
    }
  }

  /**
   * Normalizes settings once: null or blank strings fall back to the same defaults that empty()
   * uses, the others are trimmed, and the package list is copied, so later changes to the caller's
   * list do not reach the tunnel.
   */
  static final class TunnelSettings {
    final String sessionName;
    final String appMode;
    final List<String> appPackages;
    final String dnsAddress;

    TunnelSettings(String sessionName, String appMode, List<String> appPackages, String dnsAddress) {
      this.sessionName = sessionName == null || sessionName.trim().isEmpty() ? "OrbitaVPN" : sessionName.trim();
      // Mode matching elsewhere is exact and case-sensitive against "include" and "exclude", so
      // any other value, such as "all" or "Include", selects neither package list.
      this.appMode = appMode == null || appMode.trim().isEmpty() ? "all" : appMode.trim();
      this.appPackages = appPackages == null ? Collections.emptyList() : new ArrayList<>(appPackages);
      this.dnsAddress = dnsAddress == null || dnsAddress.trim().isEmpty() ? "1.1.1.1" : dnsAddress.trim();
    }

    static TunnelSettings empty() {
      return new TunnelSettings("OrbitaVPN", "all", Collections.emptyList(), "1.1.1.1");
    }

    /**
     * For mode "exclude" with packages [a, b], includePackages() is empty and excludePackages() is
     * [a, b]; the list handed back is the settings' own copy.
     */
    List<String> includePackages() {
      return "include".equals(appMode) ? appPackages : Collections.emptyList();
    }

    List<String> excludePackages() {
      return "exclude".equals(appMode) ? appPackages : Collections.emptyList();
    }
  }

  private static final String TAG = "ProtocolCoreRunner";
  private static final String CONFIG_DIR = "libbox";
  private static final String CONFIG_FILE = "config.json";
  /**
   * Together with the retry delay below, this bounds how long updateDefaultInterface waits for a
   * network to expose an interface name and index: 10 tries 100 ms apart, about 900 ms in total,
   * before the core is told there is no interface.
   */
  private static final int DEFAULT_INTERFACE_UPDATE_ATTEMPTS = 10;
  private static final long DEFAULT_INTERFACE_UPDATE_RETRY_MS = 100;
  /**
   * Upper bound in milliseconds on how long start blocks in awaitEstablishOutcome before returning
   * the session.
   */
  private static final int STARTUP_GUARD_MS = 650;

  // Last underlying network outside the VPN, shared by the platform bridge and the DNS transport.
  private static volatile Network activeUnderlyingNetwork;

  private final IxroLioService service;
  private final TunDescriptorOwner tunOwner;
  private CommandServer commandServer;
  private CommandClient diagnosticLogClient;
  private AndroidPlatformBridge platformBridge;
  /**
   * Replaced at the top of every start and handed to that start's bridge, so tunSnapshot reflects
   * only the most recent start attempt, failed or not.
   */
  private volatile TunRuntimeObservation tunObservation = new TunRuntimeObservation();
  /**
   * The config the running core accepted. It is set only after startOrReloadService succeeds and
   * is cleared by stop, so an empty value means no core is running.
   */
  private String activeRuntimeJson = "";

  ProtocolCoreRunner(IxroLioService service) {
    this(service, null);
  }

  /**
   * tunOwner may be null; the bridge then keeps each TUN descriptor itself and closes it on the
   * next open or on closeTun.
   */
  ProtocolCoreRunner(IxroLioService service, TunDescriptorOwner tunOwner) {
    this.service = service;
    this.tunOwner = tunOwner;
  }

  /**
   * No lock is taken, so a caller can read progress while start is still blocked waiting for the
   * establish outcome.
   */
  TunRuntimeSnapshot tunSnapshot() {
    return tunObservation.snapshot();
  }

  /**
   * Checks, without touching the running core, that the active config would still load if it
   * pointed at the candidate rule-set. It requires a running core and accepts only the exact name
   * adblock-candidate.srs; any other name is refused before the config is looked at.
   */
  synchronized void validateAdblockCandidate(String candidateName) throws IOException {
    if (commandServer == null || activeRuntimeJson.isEmpty()) {
      throw new IOException("Protocol core is not running");
    }
    if (!"adblock-candidate.srs".equals(candidateName)) {
      throw new IOException("Unexpected adblock candidate name");
    }
    String candidate = "rulesets/" + candidateName;
    String pointer = "rulesets/adblock-active.srs";
    if (!activeRuntimeJson.contains(pointer)) {
      throw new IOException("Active runtime does not contain the adblock rule-set");
    }
    // Every occurrence of rulesets/adblock-active.srs in a copy of the active config becomes
    // rulesets/adblock-candidate.srs; activeRuntimeJson itself is left as it was.
    String candidateJson = activeRuntimeJson.replace(pointer, candidate);
    try {
      // Any exception from the check is wrapped, so callers see a single IOException type with the
      // core's error kept as its cause.
      commandServer.checkConfig(candidateJson);
    } catch (Exception exc) {
      throw new IOException("Adblock candidate is incompatible with the active core", exc);
    }
  }

  /**
   * Order matters: the old session is stopped, the config is written and libbox is set up before
   * the server exists, the server starts before the service is asked to load the config, and the
   * config is remembered only once the core accepts it.
   */
  synchronized Session start(String runtimeJson, TunnelSettings settings) throws Exception {
    // Stopping first makes a second start replace the running core rather than run beside it, and
    // a start that fails later leaves nothing from the previous session running.
    stop();
    TunRuntimeObservation observation = new TunRuntimeObservation();
    // The new observation is installed before any validation, so even an empty-config failure
    // resets what tunSnapshot reports.
    tunObservation = observation;
    if (runtimeJson == null || runtimeJson.trim().isEmpty()) {
      throw new IOException("Runtime config is empty");
    }
    // Throws before any file or libbox work if the libbox classes cannot be found.
    requireAndroidPacketBridge();

    // Work and base paths share one libbox directory under the app's files dir; temporary files go
    // under the cache dir, and either directory is created on first use.
    File workDir = new File(service.getFilesDir(), CONFIG_DIR);
    if (!workDir.isDirectory() && !workDir.mkdirs()) {
      throw new IOException("Could not create libbox work directory");
    }
    File tempDir = new File(service.getCacheDir(), CONFIG_DIR);
    if (!tempDir.isDirectory() && !tempDir.mkdirs()) {
      throw new IOException("Could not create libbox temp directory");
    }

    File configFile = new File(workDir, CONFIG_FILE);
    // Overwrites any earlier config.json. The core is handed runtimeJson directly further down;
    // this file's path is what the returned Session reports.
    try (FileOutputStream output = new FileOutputStream(configFile, false)) {
      output.write(runtimeJson.getBytes(StandardCharsets.UTF_8));
    }

    // The core gets the work and temp paths prepared above, a log buffer of 160 lines and debug
    // output turned off.
    SetupOptions setupOptions = new SetupOptions();
    setupOptions.setBasePath(workDir.getAbsolutePath());
    setupOptions.setWorkingPath(workDir.getAbsolutePath());
    setupOptions.setTempPath(tempDir.getAbsolutePath());
    setupOptions.setFixAndroidStack(true);
    setupOptions.setCommandServerListenPort(0);
    setupOptions.setCommandServerSecret("");
    setupOptions.setLogMaxLines(160);
    setupOptions.setDebug(false);
    Libbox.setup(setupOptions);
    Libbox.setLocale(Locale.getDefault().toLanguageTag());

    // A null settings argument is replaced by TunnelSettings.empty(), so the bridge always has a
    // session name, mode and DNS fallback.
    platformBridge = new AndroidPlatformBridge(service, settings == null ? TunnelSettings.empty() : settings, observation, tunOwner);
    // The server is given both the command handler and the bridge; the bridge is what the core
    // calls for the TUN, socket protection, interfaces and DNS.
    commandServer = Libbox.newCommandServer(new AndroidCommandHandler(), platformBridge);
    commandServer.start();
    // Started only after commandServer.start(), and it connects on its own thread, so start does
    // not wait for the log stream.
    startDiagnosticLogClient();
    OverrideOptions overrideOptions = new OverrideOptions();
    overrideOptions.setAutoRedirect(false);
    // Package lists are passed to the core only when the mode matches and the list is not empty,
    // mirroring the checks inside includePackages and excludePackages.
    if (settings != null && "include".equals(settings.appMode) && !settings.includePackages().isEmpty()) {
      overrideOptions.setIncludePackage(new OxStringIterator(settings.includePackages()));
    }
    if (settings != null && "exclude".equals(settings.appMode) && !settings.excludePackages().isEmpty()) {
      overrideOptions.setExcludePackage(new OxStringIterator(settings.excludePackages()));
    }
    try {
      commandServer.startOrReloadService(runtimeJson, overrideOptions);
    } catch (Exception exc) {
      // As on an interrupt below, a core that refuses the config leaves nothing running.
      stop();
      throw exc;
    }
    // Recorded only after the core accepted the config, so validateAdblockCandidate never patches
    // a config that the core refused.
    activeRuntimeJson = runtimeJson;
    // Briefly wait for the TUN establish outcome so immediate startup failures surface here.
    try {
      // The return value is not inspected; TUN failures that happen during this wait are recorded
      // in the observation and read back through tunSnapshot.
      observation.awaitEstablishOutcome(STARTUP_GUARD_MS);
    } catch (InterruptedException exc) {
      Thread.currentThread().interrupt();
      stop();
      throw new IOException("Protocol core startup was interrupted");
    }
    return new Session("libbox", configFile.getAbsolutePath());
  }

  /**
   * Works when nothing is running, since each step checks for null. The TUN is closed both before
   * and after the command server shuts down; the second call finds any descriptor that was set
   * while the service was closing, and closeTun does nothing to a descriptor that is already gone.
   */
  synchronized void stop() {
    AndroidPlatformBridge bridge = platformBridge;
    if (bridge != null) {
      bridge.closeTun();
    }
    if (commandServer != null) {
      try {
        commandServer.closeService();
      } catch (Exception ignored) {
        // The service may already be stopping; close remains authoritative.
      }
      commandServer.close();
      commandServer = null;
    }
    // The client is read and cleared before disconnecting, so the field is null even if disconnect
    // throws.
    CommandClient logClient = diagnosticLogClient;
    diagnosticLogClient = null;
    if (logClient != null) {
      try {
        logClient.disconnect();
      } catch (Exception ignored) {
        // Core is being stopped.
      }
    }
    if (bridge != null) {
      bridge.closeTun();
    }
    platformBridge = null;
    // An empty config marks the runner as not running for validateAdblockCandidate.
    activeRuntimeJson = "";
  }

  /**
   * Each class is looked up through the service's class loader with initialize set to false, so
   * the check loads nothing into use; any missing class fails start with an IOException.
   */
  private void requireAndroidPacketBridge() throws IOException {
    boolean nativeReady = hasClass("io.nekohasekai.libbox.Libbox")
      && hasClass("io.nekohasekai.libbox.PlatformInterface")
      && hasClass("io.nekohasekai.libbox.CommandServer");
    if (!nativeReady) {
      throw new IOException("Android packet bridge is not packaged yet. Build libbox.aar and enable OX_ANDROID_PACKET_BRIDGE_READY.");
    }
  }

  private boolean hasClass(String className) {
    try {
      Class.forName(className, false, service.getClassLoader());
      return true;
    } catch (ClassNotFoundException exc) {
      return false;
    }
  }

  /**
   * Static so that both the bridge and the DNS transport pick networks the same way. The system's
   * active network wins if usable, then the last remembered underlying network, then the
   * highest-scoring usable network; null means none qualifies.
   */
  static Network bestAvailableUnderlyingNetwork(VpnService service) {
    if (service == null) {
      return null;
    }
    ConnectivityManager manager = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (manager == null) {
      return null;
    }
    Network active = manager.getActiveNetwork();
    if (isUsableUnderlyingWithoutValidation(manager, active)) {
      return active;
    }
    Network remembered = activeUnderlyingNetwork;
    if (isUsableUnderlyingWithoutValidation(manager, remembered)) {
      return remembered;
    }
    Network best = null;
    int bestScore = Integer.MIN_VALUE;
    // Example: validated Wi-Fi scores 1020 and unvalidated cellular 30, so Wi-Fi wins; two
    // validated networks give cellular 1030 against Wi-Fi 1020. On a tie the strict comparison
    // keeps the network seen first.
    for (Network network : manager.getAllNetworks()) {
      if (!isUsableUnderlyingWithoutValidation(manager, network)) {
        continue;
      }
      int score = relaxedUnderlyingScore(manager.getNetworkCapabilities(network));
      if (score > bestScore) {
        best = network;
        bestScore = score;
      }
    }
    return best;
  }

  /**
   * Requires capabilities and link properties, IxroLioService's internet check and a non-empty
   * interface name. Names are trimmed and lowercased before the prefix test, so "wlan0" passes
   * while "tun0", " TUN1", "utun3" and "wg0" are refused.
   */
  private static boolean isUsableUnderlyingWithoutValidation(ConnectivityManager manager, Network network) {
    if (manager == null || network == null) {
      return false;
    }
    NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
    LinkProperties properties = manager.getLinkProperties(network);
    if (capabilities == null || properties == null) {
      return false;
    }
    if (!IxroLioService.isUsableUnderlyingInternetCapabilities(capabilities)) {
      return false;
    }
    String interfaceName = properties.getInterfaceName();
    if (interfaceName == null || interfaceName.trim().isEmpty()) {
      return false;
    }
    String lower = interfaceName.trim().toLowerCase(Locale.ROOT);
    return !lower.startsWith("tun") && !lower.startsWith("utun") && !lower.startsWith("wg");
  }

  /**
   * Validation adds 1000, which outweighs any transport bonus; exactly one transport bonus
   * applies, checked in the order cellular, Wi-Fi, Ethernet, and anything else adds 1.
   */
  private static int relaxedUnderlyingScore(NetworkCapabilities capabilities) {
    if (capabilities == null) {
      return 0;
    }
    int score = 0;
    if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
      score += 1000;
    }
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
      score += 30;
    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
      score += 20;
    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
      score += 10;
    } else {
      score += 1;
    }
    return score;
  }

  /**
   * Used by the bridge when listing interfaces and handling callback events. It refuses VPN
   * transports, networks without INTERNET and, on Android 9 and later, suspended networks, then
   * refuses interface names starting with tun, utun or wg after lowercasing.
   */
  static boolean capabilitiesMatchUnderlyingRequirements(NetworkCapabilities capabilities, LinkProperties properties) {
    if (capabilities == null || properties == null) {
      return false;
    }
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
      return false;
    }
    if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
      return false;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
      && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)) {
      return false;
    }
    String interfaceName = properties.getInterfaceName();
    if (interfaceName == null || interfaceName.trim().isEmpty()) {
      return false;
    }
    String lower = interfaceName.toLowerCase(Locale.ROOT);
    return !lower.equals("tun0")
      && !lower.startsWith("tun")
      && !lower.startsWith("utun")
      && !lower.startsWith("wg");
  }

  /**
   * Subscribes to the core's log stream so core messages can be mirrored into logcat through
   * AndroidLogClientHandler. The client is stored before its thread starts so stop can disconnect
   * it even while connect is still running.
   */
  private void startDiagnosticLogClient() {
    CommandClientOptions options = new CommandClientOptions();
    // Log stream command.
    options.addCommand(0);
    CommandClient client = new CommandClient(new AndroidLogClientHandler(), options);
    diagnosticLogClient = client;
    Thread thread = new Thread(() -> {
      try {
        client.connect();
      } catch (Exception exc) {
        Log.w(TAG, "core-log client connect failed: " + exc.getClass().getSimpleName());
      }
    }, "ixrolio-core-log-client");
    // A daemon thread does not keep the JVM from exiting; a connect failure is only logged by
    // exception class name, and start continues regardless.
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Only the connection and log callbacks do work; status, group, mode and connection-event
   * callbacks are ignored.
   */
  private static final class AndroidLogClientHandler implements CommandClientHandler {
    /**
     * Counts non-empty messages for this client only; each start builds a new client, so
     * throttling starts over after a restart.
     */
    private int mirroredLogCount;

    @Override
    public void connected() {
      Log.i(TAG, "core-log client connected");
    }

    @Override
    public void disconnected(String message) {
      Log.i(TAG, "core-log client disconnected");
    }

    @Override
    public void setDefaultLogLevel(int level) {
      Log.i(TAG, "core-log default level=" + level);
    }

    @Override
    public void writeLogs(LogIterator messages) {
      if (messages == null) {
        return;
      }
      while (messages.hasNext()) {
        LogEntry entry = messages.next();
        if (entry == null) {
          continue;
        }
        String message = entry.getMessage();
        if (message == null || message.trim().isEmpty()) {
          continue;
        }
        mirroredLogCount++;
        // The first 160 messages are all logged; after that only every 50th is, so counts 161 to
        // 199 are dropped and 200, 250, 300 are logged.
        if (mirroredLogCount > 160 && mirroredLogCount % 50 != 0) {
          continue;
        }
        // Goes through the same masking as the command handler's debug messages before reaching
        // logcat.
        Log.w(TAG, "core-log[" + entry.getLevel() + "]: " + AndroidCommandHandler.sanitizeCoreLog(message));
      }
    }

    @Override
    public void clearLogs() {
    }

    @Override
    public void writeStatus(StatusMessage status) {
    }

    @Override
    public void writeGroups(OutboundGroupIterator groups) {
    }

    @Override
    public void initializeClashMode(StringIterator modeList, String currentMode) {
    }

    @Override
    public void updateClashMode(String newMode) {
    }

    @Override
    public void writeConnectionEvents(ConnectionEvents events) {
    }
  }

  /**
   * Service stop and reload requests from the core are ignored, and the system proxy is always
   * reported as neither available nor enabled, so enabling it does nothing.
   */
  private static final class AndroidCommandHandler implements CommandServerHandler {
    private int mirroredCoreLogCount;

    @Override
    public void serviceStop() {
    }

    @Override
    public void serviceReload() {
    }

    @Override
    public SystemProxyStatus getSystemProxyStatus() {
      SystemProxyStatus status = new SystemProxyStatus();
      status.setAvailable(false);
      status.setEnabled(false);
      return status;
    }

    @Override
    public void setSystemProxyEnabled(boolean enabled) {
    }

    /**
     * Only messages that pass the keyword filter are counted. The first 80 are logged, then only
     * counts divisible by 50, so 81 to 99 are dropped and 100, 150 are logged.
     */
    @Override
    public void writeDebugMessage(String message) {
      if (!shouldMirrorCoreLog(message)) {
        return;
      }
      mirroredCoreLogCount++;
      if (mirroredCoreLogCount <= 80 || mirroredCoreLogCount % 50 == 0) {
        Log.w(TAG, "core: " + sanitizeCoreLog(message));
      }
    }

    /**
     * Matches case-insensitively on substrings, so "DNS exchange failed" passes on both dns and
     * fail, while a null message is never mirrored.
     */
    private boolean shouldMirrorCoreLog(String message) {
      if (message == null) {
        return false;
      }
      String lower = message.toLowerCase(Locale.ROOT);
      return lower.contains("error")
        || lower.contains("warn")
        || lower.contains("fail")
        || lower.contains("fatal")
        || lower.contains("inbound")
        || lower.contains("outbound")
        || lower.contains("hysteria")
        || lower.contains("connection")
        || lower.contains("route")
        || lower.contains("dns")
        || lower.contains("tun")
        || lower.contains("dial")
        || lower.contains("reset")
        || lower.contains("refused")
        || lower.contains("timeout")
        || lower.contains("no available")
        || lower.contains("unsupported");
    }

    private static String sanitizeCoreLog(String message) {
      String text = message == null ? "" : message;
      // UUIDs go first; the later token rule would otherwise swallow the whole hyphenated string
      // as [token].
      text = text.replaceAll("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}", "[uuid]");
      text = text.replaceAll("(?i)\\b(?:[0-9]{1,3}\\.){3}[0-9]{1,3}\\b", "[ip]");
      text = text.replaceAll("(?i)\\b[0-9a-f]{0,4}:[0-9a-f:]{2,}\\b", "[ipv6]");
      // Dotted names ending in a label of two or more letters become [host]; dotted IPv4 addresses
      // were already replaced, and their last label is all digits anyway.
      text = text.replaceAll("(?i)\\b([a-z0-9-]+\\.)+[a-z]{2,}\\b", "[host]");
      // Any remaining run of 18 or more letters, digits, underscores or hyphens is treated as a
      // token.
      text = text.replaceAll("(?i)\\b[A-Za-z0-9_-]{18,}\\b", "[token]");
      // A 300-character result comes back as its first 260 characters plus "...", 263 in all.
      if (text.length() > 260) {
        return text.substring(0, 260) + "...";
      }
      return text;
    }
  }

  /**
   * Owns the TUN descriptor unless a TunDescriptorOwner adopts it, plus the network monitor thread
   * and callback. interfaceListeners doubles as the lock for the listener list, the generation
   * counter and the monitor thread fields.
   */
  private static final class AndroidPlatformBridge implements PlatformInterface {
    private final IxroLioService service;
    private final TunnelSettings settings;
    private final TunRuntimeObservation tunObservation;
    private final TunDescriptorOwner tunOwner;
    /**
     * Listeners registered by the core through startDefaultInterfaceMonitor; duplicates are not
     * added.
     */
    private final List<InterfaceUpdateListener> interfaceListeners = new ArrayList<>();
    private volatile ConnectivityManager.NetworkCallback defaultNetworkCallback;
    private ParcelFileDescriptor tunDescriptor;
    private boolean tunDescriptorRetained;
    /**
     * Bumped by every start, notify, listener removal and closeTun. Delayed rescans and retries
     * carry the value they were created with and are dropped once it no longer matches, so only
     * the newest update reaches the core.
     */
    private int interfaceUpdateGeneration = 0;
    /**
     * These three counters only throttle logging and do not affect behaviour.
     */
    private int protectCallCount = 0;
    private int ownerLookupCount = 0;
    private int ownerLookupFailureCount = 0;
    /**
     * The bridge's own view of the underlying network; the static activeUnderlyingNetwork is what
     * the DNS transport and bestAvailableUnderlyingNetwork also read.
     */
    private volatile Network currentUnderlyingNetwork;
    private HandlerThread networkMonitorThread;
    private Handler networkCallbackHandler;
    /**
     * Once set by quitNetworkMonitor it is never reset, so networkHandler returns null for the
     * rest of this bridge's life and no later retry starts a new thread.
     */
    private boolean networkMonitorClosed;

    AndroidPlatformBridge(
      IxroLioService service,
      TunnelSettings settings,
      TunRuntimeObservation tunObservation,
      TunDescriptorOwner tunOwner
    ) {
      this.service = service;
      this.settings = settings;
      this.tunObservation = tunObservation;
      this.tunOwner = tunOwner;
    }

    /**
     * VpnService.protect keeps the socket out of the tunnel. The first 8 calls and every 25th
     * after that are logged, and a failed protect is reported to the caller as an IOException.
     */
    @Override
    public void autoDetectInterfaceControl(int fd) throws Exception {
      protectCallCount++;
      boolean protectedOk = service.protect(fd);
      if (protectCallCount <= 8 || protectCallCount % 25 == 0) {
        Log.i(TAG, "Protected outbound socket request count=" + protectCallCount + " ok=" + protectedOk);
      }
      if (!protectedOk) {
        throw new IOException("Could not protect outbound socket from VPN routing loop");
      }
    }

    /**
     * Bumping the generation drops pending updates for every listener, not only the removed one;
     * the connectivity callback is unregistered once the last listener is gone.
     */
    @Override
    public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
      synchronized (interfaceListeners) {
        interfaceListeners.remove(listener);
        interfaceUpdateGeneration++;
        if (interfaceListeners.isEmpty()) {
          unregisterDefaultInterfaceCallback();
        }
      }
    }

    /**
     * Needs Android 10 for getConnectionOwnerUid. Every failure becomes an IOException whose
     * message carries a short reason, logged through the same 8-then-every-25th throttle.
     */
    @Override
    public ConnectionOwner findConnectionOwner(
      int protocol,
      String sourceAddress,
      int sourcePort,
      String destinationAddress,
      int destinationPort
    ) throws Exception {
      ownerLookupCount++;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        throw connectionOwnerUnavailable("android-version");
      }
      ConnectivityManager manager = connectivity();
      if (manager == null) {
        throw connectionOwnerUnavailable("connectivity-missing");
      }
      int uid;
      // socketAddress runs inside this try, so an empty or unparsable address is reported with the
      // reason IOException or UnknownHostException rather than its own message.
      try {
        uid = manager.getConnectionOwnerUid(
          protocol,
          socketAddress(sourceAddress, sourcePort),
          socketAddress(destinationAddress, destinationPort)
        );
      } catch (Exception exc) {
        throw connectionOwnerUnavailable(exc.getClass().getSimpleName());
      }
      // An unknown owner is reported as a failure rather than returned as a uid.
      if (uid == Process.INVALID_UID) {
        throw connectionOwnerUnavailable("invalid-uid");
      }
      if (ownerLookupCount <= 8 || ownerLookupCount % 25 == 0) {
        Log.i(TAG, "Connection owner lookup count=" + ownerLookupCount + " ok=true");
      }
      ConnectionOwner owner = new ConnectionOwner();
      owner.setUserId(uid);
      PackageManager packageManager = service.getPackageManager();
      String[] packages = packageManager.getPackagesForUid(uid);
      // The first package for the uid becomes the user name and all of them are passed along; a
      // uid with no packages is named by its number, for example "1000".
      if (packages != null && packages.length > 0) {
        ArrayList<String> packageList = new ArrayList<>();
        Collections.addAll(packageList, packages);
        owner.setUserName(packages[0]);
        owner.setAndroidPackageNames(new OxStringIterator(packageList));
      } else {
        owner.setUserName(String.valueOf(uid));
      }
      return owner;
    }

    /**
     * Logs the failure and returns the exception for the caller to throw, so each failure path
     * stays one throw statement.
     */
    private IOException connectionOwnerUnavailable(String reason) {
      logOwnerLookupFailure(reason);
      return new IOException("Android connection owner unavailable: " + reason);
    }

    private void logOwnerLookupFailure(String reason) {
      ownerLookupFailureCount++;
      if (ownerLookupFailureCount <= 8 || ownerLookupFailureCount % 25 == 0) {
        Log.w(TAG, "Connection owner lookup count=" + ownerLookupCount + " ok=false reason=" + reason);
      }
    }

    /**
     * Refuses null or blank addresses and trims the rest before resolving them with the port.
     */
    private InetSocketAddress socketAddress(String address, int port) throws IOException {
      if (address == null || address.trim().isEmpty()) {
        throw new IOException("Connection owner address is empty");
      }
      return new InetSocketAddress(InetAddress.getByName(address.trim()), port);
    }

    /**
     * Builds a fresh snapshot of the interfaces on every call.
     */
    @Override
    public NetworkInterfaceIterator getInterfaces() {
      return new OxNetworkInterfaceIterator(readInterfaces());
    }

    /**
     * Each call returns a new transport; all of them share the static DNS executor.
     */
    @Override
    public LocalDNSTransport localDNSTransport() {
      return new AndroidLocalDnsTransport(service);
    }

    /**
     * Starts a new attempt in the observation and makes sure every failed open leaves at least one
     * establish rejection recorded, then logs a summary and rethrows.
     */
    @Override
    public int openTun(TunOptions options) throws Exception {
      tunObservation.beginTunAttempt();
      try {
        return openTunAttempt(options);
      } catch (Exception exc) {
        // openTunAttempt records its own establish rejection when establish itself fails; this
        // guard keeps that case from being counted twice, while failures from earlier steps gain
        // an establish rejection here.
        if (tunObservation.snapshot().rejectedEstablishCount() == 0) {
          tunObservation.rejected(TunRuntimeObservation.RejectedOperation.ESTABLISH, exc);
        }
        AppLog.e(service, TAG, "TUN establish failed: " + tunObservation.snapshot().privacySafeSummary());
        throw exc;
      }
    }

    /**
     * Adds addresses, routes, DNS and app rules from the core's options, falling back to a fixed
     * address and a default route when none were accepted, then establishes the interface and
     * hands its descriptor to the owner or keeps it.
     */
    private int openTunAttempt(TunOptions options) throws Exception {
      VpnService.Builder builder = service.new Builder()
        .setSession(settings.sessionName)
        .setMtu(Math.max(1200, options.getMTU()));
      int addresses = addAddresses(builder, options.getInet4Address());
      addresses += addAddresses(builder, options.getInet6Address());
      // Reached when the options carry no address or every one was rejected; a failure of this
      // fallback aborts the open.
      if (addresses == 0) {
        try {
          builder.addAddress("172.19.0.1", 30);
          tunObservation.acceptedAddress(isIpv6Address("172.19.0.1"));
        } catch (RuntimeException exc) {
          tunObservation.rejected(TunRuntimeObservation.RejectedOperation.ADDRESS, exc);
          throw exc;
        }
      }
      int routes = addRoutes(builder, options);
      // addRoutes returns 0 when auto-route is off or no route was accepted, and all IPv4 traffic
      // then goes into the tunnel through this default route.
      if (routes == 0) {
        try {
          builder.addRoute("0.0.0.0", 0);
          tunObservation.acceptedIncludedRoute(false, "0.0.0.0", 0);
        } catch (RuntimeException exc) {
          tunObservation.rejected(TunRuntimeObservation.RejectedOperation.INCLUDED_ROUTE, exc);
          throw exc;
        }
      }
      // In include mode a package that is not installed makes applyAppRules throw, which fails the
      // whole open; an excluded one is skipped.
      applyAppRules(builder, options);
      // Marks the VPN as not metered on Android 10 and later; older versions skip the call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        builder.setMetered(false);
      }
      // Picking the network also updates currentUnderlyingNetwork and the static field, and the
      // coarse label goes into the observation before establish.
      Network underlyingNetwork = bestUnderlyingNetwork();
      tunObservation.updateUnderlyingType(safeUnderlyingLabel(underlyingNetwork));
      applyBuilderUnderlyingNetwork(builder, underlyingNetwork);
      ParcelFileDescriptor descriptor;
      try {
        // A null descriptor is turned into an exception so it is recorded as a rejected establish
        // like any other failure.
        descriptor = builder.establish();
        if (descriptor == null) {
          throw new IOException("Android did not issue a TUN interface");
        }
      } catch (Exception exc) {
        tunObservation.rejected(TunRuntimeObservation.RejectedOperation.ESTABLISH, exc);
        throw exc;
      }
      // The previous descriptor is closed only after the new one exists, so a failed establish
      // leaves the old interface open.
      closeTunDescriptor();
      boolean retained = false;
      TunDescriptorOwner owner = tunOwner;
      if (owner != null) {
        // An owner that refuses adoption aborts the open, and the new descriptor is closed. Once
        // adopted, the descriptor belongs to the owner and this bridge must not close it.
        if (!owner.adopt(descriptor)) {
          try {
            descriptor.close();
          } catch (IOException ignored) {
            // Close failures are ignored.
          }
          throw new IOException("TUN handover owner was cancelled");
        }
        // From here on the owner holds the descriptor; closeTunDescriptor only forgets it without
        // closing.
        retained = true;
      }
      tunDescriptor = descriptor;
      tunDescriptorRetained = retained;
      tunObservation.markEstablished();
      TunRuntimeSnapshot established = tunObservation.snapshot();
      // The TUN is up either way; the log level only tells whether any builder step was rejected
      // on the way.
      if (established.rejectedOperationCount() > 0) {
        AppLog.w(service, TAG, "TUN established with rejected operations: " + established.privacySafeSummary());
      } else {
        AppLog.i(service, TAG, "TUN established: " + established.privacySafeSummary());
      }
      // The core gets the raw file descriptor number, while the ParcelFileDescriptor stays
      // referenced here or by the owner.
      return descriptor.getFd();
    }

    /**
     * Only on Android 10 and later. A null network sets null, leaving the choice of network to the
     * system, and a rejection is recorded and logged but does not stop the open.
     */
    private void applyBuilderUnderlyingNetwork(VpnService.Builder builder, Network underlyingNetwork) {
      if (builder == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        return;
      }
      try {
        builder.setUnderlyingNetworks(underlyingNetwork == null ? null : new Network[] { underlyingNetwork });
      } catch (RuntimeException exc) {
        tunObservation.rejected(TunRuntimeObservation.RejectedOperation.UNDERLYING, exc);
        AppLog.w(
          service,
          TAG,
          "TUN builder underlying advisory rejected: " + tunObservation.snapshot().privacySafeSummary()
        );
      }
    }

    /**
     * Stops every listener and pending update, tears down the callback and monitor thread, clears
     * both underlying-network fields and the service's advisory, then closes the descriptor unless
     * an owner retained it.
     */
    void closeTun() {
      synchronized (interfaceListeners) {
        interfaceListeners.clear();
        interfaceUpdateGeneration++;
      }
      unregisterDefaultInterfaceCallback();
      quitNetworkMonitor();
      applyAndroidUnderlyingNetwork(null);
      currentUnderlyingNetwork = null;
      activeUnderlyingNetwork = null;
      closeTunDescriptor();
      // The close is logged only when markClosed reports a change, so the repeated calls from stop
      // log once.
      if (tunObservation.markClosed()) {
        AppLog.i(service, TAG, "TUN closed: " + tunObservation.snapshot().privacySafeSummary());
      }
    }

    /**
     * Starts the single monitor thread on first use, under the listener lock so two callers cannot
     * start two threads.
     */
    private Handler networkHandler() {
      synchronized (interfaceListeners) {
        if (networkMonitorClosed) {
          return null;
        }
        if (networkCallbackHandler == null) {
          HandlerThread thread = new HandlerThread("ixrolio-netmon");
          thread.start();
          networkMonitorThread = thread;
          networkCallbackHandler = new Handler(thread.getLooper());
        }
        return networkCallbackHandler;
      }
    }

    /**
     * Fields are cleared under the lock and the thread is quit outside it; quitSafely lets
     * messages already due run and drops delayed retries that are not yet due.
     */
    private void quitNetworkMonitor() {
      HandlerThread thread;
      synchronized (interfaceListeners) {
        thread = networkMonitorThread;
        networkMonitorThread = null;
        networkCallbackHandler = null;
        networkMonitorClosed = true;
      }
      if (thread != null) {
        thread.quitSafely();
      }
    }

    /**
     * Clears the fields even when the descriptor is retained or its close throws, so a later open
     * never touches it again.
     */
    private void closeTunDescriptor() {
      ParcelFileDescriptor descriptor = tunDescriptor;
      if (descriptor == null) {
        return;
      }
      try {
        if (!tunDescriptorRetained) {
          descriptor.close();
        }
      } catch (IOException ignored) {
        // Close failures are ignored.
      }
      tunDescriptor = null;
      tunDescriptorRetained = false;
    }

    /**
     * A null listener is ignored. The callback is registered only when none is active, which also
     * retries a registration that failed earlier.
     */
    @Override
    public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
      if (listener == null) {
        return;
      }
      int generation;
      synchronized (interfaceListeners) {
        if (!interfaceListeners.contains(listener)) {
          interfaceListeners.add(listener);
        }
        if (defaultNetworkCallback == null) {
          registerDefaultInterfaceCallback();
        }
        // The new generation cancels any pending update for every listener, so each listener's
        // next report starts from the network chosen now.
        generation = ++interfaceUpdateGeneration;
      }
      // With no usable network, the policy-driven rescan reports later instead of telling the core
      // "no interface" at once.
      Network network = bestUnderlyingNetwork();
      if (network != null) {
        updateDefaultInterface(listener, network, generation, 0);
      } else {
        scheduleUnderlyingRescan(listener, generation, 0);
      }
    }

    @Override
    public StringIterator systemCertificates() {
      // No extra certificates are supplied; the iterator is empty.
      return new OxStringIterator(Collections.emptyList());
    }

    /**
     * Returning true goes with autoDetectInterfaceControl above, which protects each descriptor it
     * is given.
     */
    @Override
    public boolean usePlatformAutoDetectInterfaceControl() {
      return true;
    }

    @Override
    public boolean useProcFS() {
      return false;
    }

    @Override
    public boolean underNetworkExtension() {
      return false;
    }

    @Override
    public boolean includeAllNetworks() {
      return false;
    }

    @Override
    public void clearDNSCache() {
    }

    @Override
    public WIFIState readWIFIState() {
      // No Wi-Fi state is reported.
      return null;
    }

    @Override
    public void sendNotification(Notification notification) {
    }

    /**
     * Returns how many addresses the builder accepted. An IllegalArgumentException, such as a bad
     * prefix length, is recorded and the address skipped; any other runtime exception is recorded
     * and aborts the open.
     */
    private int addAddresses(VpnService.Builder builder, RoutePrefixIterator iterator) {
      int count = 0;
      while (iterator != null && iterator.hasNext()) {
        RoutePrefix prefix = iterator.next();
        if (prefix == null) {
          continue;
        }
        boolean ipv6Address = isIpv6Address(prefix.address());
        try {
          builder.addAddress(prefix.address(), prefix.prefix());
          tunObservation.acceptedAddress(ipv6Address);
          count++;
        } catch (IllegalArgumentException exc) {
          tunObservation.rejected(TunRuntimeObservation.RejectedOperation.ADDRESS, exc);
        } catch (RuntimeException exc) {
          tunObservation.rejected(TunRuntimeObservation.RejectedOperation.ADDRESS, exc);
          throw exc;
        }
      }
      return count;
    }

    private String dnsServerAddress(TunOptions options) {
      String dns = "";
      try {
        StringBox dnsBox = options == null ? null : options.getDNSServerAddress();
        String value = dnsBox == null ? "" : dnsBox.getValue();
        if (value != null && !value.trim().isEmpty()) {
          dns = value.trim();
        }
      } catch (Exception ignored) {
        dns = "";
      }
      if (dns.isEmpty() && settings.dnsAddress != null) {
        dns = settings.dnsAddress.trim();
      }
      return dns;
    }

    /**
     * With auto-route off nothing is added, not even the DNS server, and the caller then installs
     * the IPv4 default route. A DNS address the builder refuses as invalid is recorded and
     * skipped.
     */
    private int addRoutes(VpnService.Builder builder, TunOptions options) {
      if (options == null || !options.getAutoRoute()) {
        return 0;
      }
      String dns = dnsServerAddress(options);
      if (dns != null && !dns.isEmpty()) {
        try {
          builder.addDnsServer(dns);
          tunObservation.acceptedDns();
        } catch (IllegalArgumentException exc) {
          tunObservation.rejected(TunRuntimeObservation.RejectedOperation.DNS, exc);
        } catch (RuntimeException exc) {
          tunObservation.rejected(TunRuntimeObservation.RejectedOperation.DNS, exc);
          throw exc;
        }
      }
      // Android 13 and later take IpPrefix routes and route exclusions; older versions use the
      // route ranges.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        return addModernRoutes(builder, options);
      }
      return addRouteIterator(builder, options.getInet4RouteRange())
        + addRouteIterator(builder, options.getInet6RouteRange());
    }

    /**
     * Adds included IPv4 and IPv6 routes, a default route for any family that has a TUN address
     * but no accepted include route, then excluded routes. The count covers all of these, so
     * options with only excluded routes still return more than zero and openTunAttempt adds no
     * fallback route.
     */
    private int addModernRoutes(VpnService.Builder builder, TunOptions options) {
      int routes = 0;
      int includeRoutes = addRoutePrefixIterator(builder, options.getInet4RouteAddress());
      routes += includeRoutes;
      if (includeRoutes == 0 && hasRoutePrefix(options.getInet4Address())) {
        try {
          builder.addRoute("0.0.0.0", 0);
          tunObservation.acceptedIncludedRoute(false, "0.0.0.0", 0);
          routes++;
        } catch (IllegalArgumentException exc) {
          tunObservation.rejected(TunRuntimeObservation.RejectedOperation.INCLUDED_ROUTE, exc);
        } catch (RuntimeException exc) {
          tunObservation.rejected(TunRuntimeObservation.RejectedOperation.INCLUDED_ROUTE, exc);
          throw exc;
        }
      }
      includeRoutes = addRoutePrefixIterator(builder, options.getInet6RouteAddress());
      routes += includeRoutes;
      if (includeRoutes == 0 && hasRoutePrefix(options.getInet6Address())) {
        try {
          builder.addRoute("::", 0);
          tunObservation.acceptedIncludedRoute(true, "::", 0);
          routes++;
        } catch (IllegalArgumentException exc) {
          tunObservation.rejected(TunRuntimeObservation.RejectedOperation.INCLUDED_ROUTE, exc);
        } catch (RuntimeException exc) {
          tunObservation.rejected(TunRuntimeObservation.RejectedOperation.INCLUDED_ROUTE, exc);
          throw exc;
        }
      }
      routes += excludeRoutePrefixIterator(builder, options.getInet4RouteExcludeAddress());
      routes += excludeRoutePrefixIterator(builder, options.getInet6RouteExcludeAddress());
      return routes;
    }

    /**
     * Same acceptance rules as addAddresses: invalid routes are recorded and skipped, other
     * runtime failures are recorded and abort the open.
     */
    private int addRouteIterator(VpnService.Builder builder, RoutePrefixIterator iterator) {
      int count = 0;
      while (iterator != null && iterator.hasNext()) {
        RoutePrefix prefix = iterator.next();
        if (prefix == null) {
          continue;
        }
        boolean ipv6Address = isIpv6Address(prefix.address());
        try {
          builder.addRoute(prefix.address(), prefix.prefix());
          tunObservation.acceptedIncludedRoute(ipv6Address, prefix.address(), prefix.prefix());
          count++;
        } catch (IllegalArgumentException exc) {
          tunObservation.rejected(TunRuntimeObservation.RejectedOperation.INCLUDED_ROUTE, exc);
        } catch (RuntimeException exc) {
          tunObservation.rejected(TunRuntimeObservation.RejectedOperation.INCLUDED_ROUTE, exc);
          throw exc;
        }
      }
      return count;
    }

    /**
     * Unlike addRouteIterator, every failure here, including an unresolvable address, is recorded
     * and skipped, so a bad prefix never aborts the open.
     */
    private int addRoutePrefixIterator(VpnService.Builder builder, RoutePrefixIterator iterator) {
      int count = 0;
      while (iterator != null && iterator.hasNext()) {
        RoutePrefix prefix = iterator.next();
        if (prefix == null) {
          continue;
        }
        boolean ipv6Address = isIpv6Address(prefix.address());
        try {
          builder.addRoute(toIpPrefix(prefix));
          tunObservation.acceptedIncludedRoute(ipv6Address, prefix.address(), prefix.prefix());
          count++;
        } catch (Exception exc) {
          tunObservation.rejected(TunRuntimeObservation.RejectedOperation.INCLUDED_ROUTE, exc);
        }
      }
      return count;
    }

    /**
     * Counts accepted exclusions; each failure is recorded and skipped.
     */
    private int excludeRoutePrefixIterator(VpnService.Builder builder, RoutePrefixIterator iterator) {
      int count = 0;
      while (iterator != null && iterator.hasNext()) {
        RoutePrefix prefix = iterator.next();
        if (prefix == null) {
          continue;
        }
        boolean ipv6Address = isIpv6Address(prefix.address());
        try {
          builder.excludeRoute(toIpPrefix(prefix));
          tunObservation.acceptedExcludedRoute(ipv6Address);
          count++;
        } catch (Exception exc) {
          tunObservation.rejected(TunRuntimeObservation.RejectedOperation.EXCLUDED_ROUTE, exc);
        }
      }
      return count;
    }

    private boolean hasRoutePrefix(RoutePrefixIterator iterator) {
      return iterator != null && iterator.hasNext();
    }

    private boolean isIpv6Address(String address) {
      return address != null && address.indexOf(':') >= 0;
    }

    private IpPrefix toIpPrefix(RoutePrefix prefix) throws IOException {
      return new IpPrefix(InetAddress.getByName(prefix.address()), prefix.prefix());
    }

    /**
     * Include mode uses only allowed applications and returns early; the other modes use only
     * disallowed ones. VpnService.Builder refuses a mix of both lists, so the two branches must
     * stay apart.
     */
    private void applyAppRules(VpnService.Builder builder, TunOptions options)
      throws PackageManager.NameNotFoundException {
      if ("include".equals(settings.appMode)) {
        // The app's own package is always allowed first, and a listed copy of it is skipped so it
        // is not added twice.
        builder.addAllowedApplication(service.getPackageName());
        for (String packageName : settings.appPackages) {
          if (!service.getPackageName().equals(packageName)) {
            builder.addAllowedApplication(packageName);
          }
        }
        return;
      }
      // Outside include mode the app's own package is never disallowed, whether it comes from the
      // settings list or from the core's exclude list.
      // A package that is not installed has no traffic to keep out, so it is skipped.
      for (String packageName : settings.appPackages) {
        if (!service.getPackageName().equals(packageName) && "exclude".equals(settings.appMode)) {
          try {
            builder.addDisallowedApplication(packageName);
          } catch (PackageManager.NameNotFoundException notInstalled) {
            // Skipped.
          }
        }
      }
      // The core's exclude list applies in every mode except include, including "all"; entries are
      // trimmed, and blank ones or the app's own package are ignored.
      StringIterator excludePackages = options.getExcludePackage();
      while (excludePackages != null && excludePackages.hasNext()) {
        String packageName = excludePackages.next();
        if (packageName != null && !packageName.trim().isEmpty() && !service.getPackageName().equals(packageName)) {
          try {
            builder.addDisallowedApplication(packageName.trim());
          } catch (PackageManager.NameNotFoundException notInstalled) {
            // Skipped.
          }
        }
      }
    }

    /**
     * Prefers non-VPN networks known to ConnectivityManager that also appear among the Java
     * interfaces; only when that yields nothing are the raw Java interfaces listed instead, with
     * fewer details.
     */
    private List<NetworkInterface> readInterfaces() {
      List<NetworkInterface> result = new ArrayList<>();
      ConnectivityManager manager = connectivity();
      if (manager == null) {
        return result;
      }
      List<java.net.NetworkInterface> javaInterfaces = readJavaInterfaces();
      for (Network network : manager.getAllNetworks()) {
        LinkProperties properties = manager.getLinkProperties(network);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        if (!isUsableUnderlyingNetwork(capabilities, properties)) {
          continue;
        }
        String interfaceName = properties.getInterfaceName();
        // A network whose interface is missing from the Java list is left out, since its index and
        // MTU cannot be read.
        java.net.NetworkInterface javaInterface = javaInterfaceByName(javaInterfaces, interfaceName);
        if (javaInterface == null) {
          continue;
        }
        NetworkInterface item = new NetworkInterface();
        item.setIndex(javaInterface.getIndex());
        item.setName(interfaceName);
        try {
          item.setMTU(javaInterface.getMTU());
        } catch (SocketException ignored) {
          item.setMTU(0);
        }
        item.setType(interfaceTypeFromCapabilities(capabilities, interfaceName));
        // Metered unless the network has NOT_METERED.
        item.setMetered(!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
        item.setFlags(interfaceFlags(javaInterface, capabilities));
        item.setAddresses(new OxStringIterator(interfaceAddresses(javaInterface)));
        item.setDNSServer(new OxStringIterator(linkDnsServers(properties)));
        result.add(item);
      }
      // The fallback list below runs only when the first pass found nothing, so the two kinds of
      // entry are never mixed.
      if (!result.isEmpty()) {
        return result;
      }
      try {
        Enumeration<java.net.NetworkInterface> interfaces = java.net.NetworkInterface.getNetworkInterfaces();
        while (interfaces != null && interfaces.hasMoreElements()) {
          java.net.NetworkInterface javaInterface = interfaces.nextElement();
          // Skips interfaces that are down, loopback, or VPN-like by name or point-to-point;
          // entries get metered false and flags 0.
          if (javaInterface == null || !javaInterface.isUp() || javaInterface.isLoopback() || isVpnLikeInterface(javaInterface)) {
            continue;
          }
          NetworkInterface item = new NetworkInterface();
          item.setIndex(javaInterface.getIndex());
          item.setName(javaInterface.getName());
          // A SocketException here, or from isUp or isLoopback, ends the whole loop, and the
          // interfaces collected so far are returned.
          item.setMTU(javaInterface.getMTU());
          item.setType(interfaceType(javaInterface.getName()));
          item.setMetered(false);
          item.setFlags(0);
          item.setAddresses(new OxStringIterator(interfaceAddresses(javaInterface)));
          item.setDNSServer(new OxStringIterator(dnsServersForInterface(javaInterface.getName())));
          result.add(item);
        }
      } catch (SocketException ignored) {
        // Return the interfaces collected so far.
      }
      return result;
    }

    /**
     * Reads every Java interface once; a SocketException returns whatever was read before it.
     */
    private List<java.net.NetworkInterface> readJavaInterfaces() {
      List<java.net.NetworkInterface> result = new ArrayList<>();
      try {
        Enumeration<java.net.NetworkInterface> interfaces = java.net.NetworkInterface.getNetworkInterfaces();
        while (interfaces != null && interfaces.hasMoreElements()) {
          java.net.NetworkInterface javaInterface = interfaces.nextElement();
          if (javaInterface != null) {
            result.add(javaInterface);
          }
        }
      } catch (SocketException ignored) {
        // Return the interfaces collected so far.
      }
      return result;
    }

    /**
     * Exact, case-sensitive name match; null when the list or the name is null or nothing matches.
     */
    private java.net.NetworkInterface javaInterfaceByName(List<java.net.NetworkInterface> javaInterfaces, String name) {
      if (javaInterfaces == null || name == null) {
        return null;
      }
      for (java.net.NetworkInterface javaInterface : javaInterfaces) {
        if (javaInterface != null && name.equals(javaInterface.getName())) {
          return javaInterface;
        }
      }
      return null;
    }

    /**
     * UP and RUNNING come from the INTERNET capability rather than the link state; the loopback,
     * point-to-point and multicast flags come from the Java interface when it can be read.
     */
    private int interfaceFlags(java.net.NetworkInterface javaInterface, NetworkCapabilities capabilities) {
      int flags = 0;
      if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
        flags |= OsConstants.IFF_UP | OsConstants.IFF_RUNNING;
      }
      try {
        if (javaInterface.isLoopback()) {
          flags |= OsConstants.IFF_LOOPBACK;
        }
        if (javaInterface.isPointToPoint()) {
          flags |= OsConstants.IFF_POINTOPOINT;
        }
        if (javaInterface.supportsMulticast()) {
          flags |= OsConstants.IFF_MULTICAST;
        }
      } catch (SocketException ignored) {
        // Flags stay best-effort.
      }
      return flags;
    }

    /**
     * Names starting with tun, tap, utun, wg, ppp or ipsec count as VPN-like, and so does any
     * point-to-point interface; a failed point-to-point check counts as not VPN-like.
     */
    private boolean isVpnLikeInterface(java.net.NetworkInterface javaInterface) {
      String name = javaInterface == null || javaInterface.getName() == null
        ? ""
        : javaInterface.getName().toLowerCase(Locale.ROOT);
      if (name.startsWith("tun")
        || name.startsWith("tap")
        || name.startsWith("utun")
        || name.startsWith("wg")
        || name.startsWith("ppp")
        || name.startsWith("ipsec")) {
        return true;
      }
      try {
        return javaInterface.isPointToPoint();
      } catch (SocketException ignored) {
        return false;
      }
    }

    /**
     * Collects DNS servers from every network whose interface has this exact name, without
     * duplicates, in first-seen order.
     */
    private List<String> dnsServersForInterface(String interfaceName) {
      if (interfaceName == null || interfaceName.trim().isEmpty()) {
        return Collections.emptyList();
      }
      ConnectivityManager manager = connectivity();
      if (manager == null) {
        return Collections.emptyList();
      }
      List<String> servers = new ArrayList<>();
      for (Network network : manager.getAllNetworks()) {
        LinkProperties properties = manager.getLinkProperties(network);
        if (properties == null || !interfaceName.equals(properties.getInterfaceName())) {
          continue;
        }
        for (InetAddress address : properties.getDnsServers()) {
          String value = address == null ? "" : address.getHostAddress();
          if (value != null && !value.isEmpty() && !servers.contains(value)) {
            servers.add(value);
          }
        }
      }
      return servers;
    }

    /**
     * DNS servers of one network as strings, without duplicates, in the order the link properties
     * list them.
     */
    private List<String> linkDnsServers(LinkProperties properties) {
      if (properties == null) {
        return Collections.emptyList();
      }
      List<String> servers = new ArrayList<>();
      for (InetAddress address : properties.getDnsServers()) {
        String value = address == null ? "" : address.getHostAddress();
        if (value != null && !value.isEmpty() && !servers.contains(value)) {
          servers.add(value);
        }
      }
      return servers;
    }

    private ConnectivityManager connectivity() {
      return (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * A successful pick updates both fields; on failure only the static field is cleared and
     * currentUnderlyingNetwork keeps its last value.
     */
    private Network bestUnderlyingNetwork() {
      Network selected = bestAvailableUnderlyingNetwork(service);
      if (selected != null) {
        currentUnderlyingNetwork = selected;
        activeUnderlyingNetwork = selected;
        return selected;
      }
      activeUnderlyingNetwork = null;
      return null;
    }

    /**
     * Does nothing when the connectivity service is missing or the monitor thread has been closed.
     */
    private void registerDefaultInterfaceCallback() {
      ConnectivityManager manager = connectivity();
      if (manager == null) {
        return;
      }
      Handler handler = networkHandler();
      if (handler == null) {
        return;
      }
      NetworkRequest request = defaultNetworkRequest();
      ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
          notifyDefaultInterfaceListeners(network);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
          notifyDefaultInterfaceListeners(network);
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
          notifyDefaultInterfaceListeners(network);
        }

        // The current network is cleared only if it is the one lost; listeners are then notified
        // with no reported network.
        @Override
        public void onLost(Network network) {
          if (network != null && network.equals(currentUnderlyingNetwork)) {
            currentUnderlyingNetwork = null;
            activeUnderlyingNetwork = null;
          }
          notifyDefaultInterfaceListeners(null);
        }
      };
      // The field is set before registering, so a failed registration below can clear it again.
      defaultNetworkCallback = callback;
      try {
        // Android 12 and later get best-matching callbacks, 9 to 11 a network request, 7 and 8 the
        // default-network callback, and older versions a request; on Android 7 and older the
        // callbacks are not posted to the monitor thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          manager.registerBestMatchingNetworkCallback(request, callback, handler);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          manager.requestNetwork(request, callback, handler);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          manager.registerDefaultNetworkCallback(callback, handler);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          manager.registerDefaultNetworkCallback(callback);
        } else {
          manager.requestNetwork(request, callback);
        }
        Log.i(TAG, "Default interface monitor registered mode=" + defaultMonitorMode());
      } catch (RuntimeException exc) {
        Log.w(TAG, "Default interface monitor registration failed: " + exc.getClass().getSimpleName());
        defaultNetworkCallback = null;
      }
    }

    /**
     * Asks for networks with internet access that are not restricted and not VPNs, so the tunnel
     * itself is never reported.
     */
    private NetworkRequest defaultNetworkRequest() {
      NetworkRequest.Builder builder = new NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
      // On Android 6 the request also drops VALIDATED and CAPTIVE_PORTAL.
      if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
      }
      return builder.build();
    }

    /**
     * Log label for the branch taken in registerDefaultInterfaceCallback; Android 7 and 8 both
     * show "default".
     */
    private String defaultMonitorMode() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        return "best";
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        return "request";
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        return "default";
      }
      return "legacy-request";
    }

    /**
     * Reads the volatile field once; an unregister that throws is ignored and the field is cleared
     * either way.
     */
    private void unregisterDefaultInterfaceCallback() {
      ConnectivityManager.NetworkCallback callback = defaultNetworkCallback;
      if (callback == null) {
        return;
      }
      ConnectivityManager manager = connectivity();
      if (manager != null) {
        try {
          manager.unregisterNetworkCallback(callback);
        } catch (RuntimeException ignored) {
          // Already unregistered.
        }
      }
      defaultNetworkCallback = null;
    }

    private void notifyDefaultInterfaceListeners(Network reportedNetwork) {
      ConnectivityManager manager = connectivity();
      // The reported network becomes the current one only if it passes the underlying checks, and
      // a null report leaves it unchanged.
      if (manager != null && isUsableUnderlyingNetwork(manager, reportedNetwork)) {
        currentUnderlyingNetwork = reportedNetwork;
      }
      int generation;
      List<InterfaceUpdateListener> listeners;
      synchronized (interfaceListeners) {
        generation = ++interfaceUpdateGeneration;
        // The listeners are copied under the lock so the core's callbacks run without holding it.
        listeners = new ArrayList<>(interfaceListeners);
      }
      // One network is chosen for all listeners, and it may differ from the reported one, for
      // example when the system's active network is usable.
      Network network = bestUnderlyingNetwork();
      for (InterfaceUpdateListener listener : listeners) {
        if (network != null) {
          updateDefaultInterface(listener, network, generation, 0);
        } else {
          scheduleUnderlyingRescan(listener, generation, 0);
        }
      }
    }

    /**
     * Keeps looking for an underlying network on the delays AndroidHandoverPolicy gives. A
     * negative delay ends the search: if the request is still current and the listener still
     * registered, the core is told there is no interface.
     */
    private void scheduleUnderlyingRescan(InterfaceUpdateListener listener, int generation, int attempt) {
      if (listener == null) {
        return;
      }
      long delay = AndroidHandoverPolicy.rescanDelayMs(attempt);
      if (delay < 0) {
        synchronized (interfaceListeners) {
          if (AndroidHandoverPolicy.isStale(generation, interfaceUpdateGeneration)) {
            return;
          }
          if (!interfaceListeners.contains(listener)) {
            return;
          }
        }
        applyAndroidUnderlyingNetwork(null);
        activeUnderlyingNetwork = null;
        listener.updateDefaultInterface("", -1, false, false);
        return;
      }
      Handler handler = networkHandler();
      if (handler == null) {
        return;
      }
      // The delayed task checks the generation and the listener again, because a newer event or
      // closeTun may have come in while it waited.
      handler.postDelayed(() -> {
        synchronized (interfaceListeners) {
          if (AndroidHandoverPolicy.isStale(generation, interfaceUpdateGeneration)) {
            return;
          }
          if (!interfaceListeners.contains(listener)) {
            return;
          }
        }
        Network network = bestUnderlyingNetwork();
        if (network != null) {
          updateDefaultInterface(listener, network, generation, 0);
        } else {
          // Only failures move the attempt count forward; a success hands over to
          // updateDefaultInterface with its own retry count starting at 0.
          scheduleUnderlyingRescan(listener, generation, attempt + 1);
        }
      }, delay);
    }

    /**
     * Tells a listener the network's interface name, index, metered and congested state, and sets
     * the same network as the service's underlying network. Nothing happens when the generation is
     * no longer current or the listener was removed.
     */
    private void updateDefaultInterface(
      InterfaceUpdateListener listener,
      Network network,
      int generation,
      int attempt
    ) {
      if (listener == null) {
        return;
      }
      synchronized (interfaceListeners) {
        if (generation != interfaceUpdateGeneration || !interfaceListeners.contains(listener)) {
          return;
        }
      }
      if (network == null) {
        applyAndroidUnderlyingNetwork(null);
        activeUnderlyingNetwork = null;
        listener.updateDefaultInterface("", -1, false, false);
        return;
      }
      ConnectivityManager manager = connectivity();
      LinkProperties properties = manager == null ? null : manager.getLinkProperties(network);
      // Right after a switch, link properties or the kernel index may not be ready yet, so a
      // missing name or index triggers a retry instead of a report.
      String interfaceName = properties == null ? "" : properties.getInterfaceName();
      if (interfaceName == null || interfaceName.trim().isEmpty()) {
        retryDefaultInterfaceUpdate(listener, network, generation, attempt);
        return;
      }
      int index = -1;
      try {
        java.net.NetworkInterface nativeInterface = java.net.NetworkInterface.getByName(interfaceName);
        if (nativeInterface != null) {
          index = nativeInterface.getIndex();
        }
      } catch (Exception ignored) {
        index = -1;
      }
      if (index < 0) {
        retryDefaultInterfaceUpdate(listener, network, generation, attempt);
        return;
      }
      NetworkCapabilities capabilities = manager == null ? null : manager.getNetworkCapabilities(network);
      // Expensive means not NOT_METERED; constrained applies only on Android 9 and later and means
      // not NOT_CONGESTED. Without capabilities both are false.
      boolean expensive = capabilities != null
        && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
      boolean constrained = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        && capabilities != null
        && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED);
      // The service advisory and the static field are updated before the core hears of the change,
      // so DNS lookups made from that callback already use the new network.
      applyAndroidUnderlyingNetwork(network);
      activeUnderlyingNetwork = network;
      listener.updateDefaultInterface(interfaceName, index, expensive, constrained);
      if (protectCallCount == 0 || protectCallCount < 4) {
        Log.i(
          TAG,
          "Default interface updated: " + safeInterfaceLabel(interfaceName) + " index=" + index + " metered=" + expensive
        );
      }
    }

    /**
     * Example: attempt 9 gives 9 + 1 >= 10, so after 10 tries in total the core is told there is
     * no interface. If the monitor thread is closed, retrying stops silently.
     */
    private void retryDefaultInterfaceUpdate(
      InterfaceUpdateListener listener,
      Network network,
      int generation,
      int attempt
    ) {
      if (attempt + 1 >= DEFAULT_INTERFACE_UPDATE_ATTEMPTS) {
        applyAndroidUnderlyingNetwork(null);
        activeUnderlyingNetwork = null;
        listener.updateDefaultInterface("", -1, false, false);
        return;
      }
      Handler handler = networkHandler();
      if (handler == null) {
        return;
      }
      handler.postDelayed(
        () -> updateDefaultInterface(listener, network, generation, attempt + 1),
        DEFAULT_INTERFACE_UPDATE_RETRY_MS
      );
    }

    /**
     * Fetches capabilities and link properties for the network and applies
     * capabilitiesMatchUnderlyingRequirements; a null manager or network is never usable.
     */
    private boolean isUsableUnderlyingNetwork(ConnectivityManager manager, Network network) {
      if (manager == null || network == null) {
        return false;
      }
      return isUsableUnderlyingNetwork(manager.getNetworkCapabilities(network), manager.getLinkProperties(network));
    }

    private boolean isUsableUnderlyingNetwork(NetworkCapabilities capabilities, LinkProperties properties) {
      return capabilitiesMatchUnderlyingRequirements(capabilities, properties);
    }

    /**
     * Coarse transport label that keeps network details out of logs, checked in the order Wi-Fi,
     * cellular, Ethernet; "none" when capabilities cannot be read.
     */
    private String safeUnderlyingLabel(Network network) {
      ConnectivityManager manager = connectivity();
      NetworkCapabilities capabilities = manager == null || network == null ? null : manager.getNetworkCapabilities(network);
      if (capabilities == null) {
        return "none";
      }
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        return "wifi";
      }
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
        return "cellular";
      }
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
        return "ethernet";
      }
      return "other";
    }

    /**
     * Coarse label from the interface name prefix, such as "wlan0" to wifi and "rmnet_data1" to
     * cellular, so real names stay out of the logs.
     */
    private String safeInterfaceLabel(String interfaceName) {
      String lower = interfaceName == null ? "" : interfaceName.trim().toLowerCase(Locale.ROOT);
      if (lower.startsWith("wlan") || lower.startsWith("wifi")) {
        return "wifi";
      }
      if (lower.startsWith("rmnet") || lower.startsWith("ccmni") || lower.startsWith("cell")) {
        return "cellular";
      }
      if (lower.startsWith("eth")) {
        return "ethernet";
      }
      if (lower.startsWith("tun")) {
        return "vpn";
      }
      return lower.isEmpty() ? "none" : "other";
    }

    /**
     * The change is logged only when the observation reports a new type and a TUN attempt has
     * begun. On Android below 10 only the observation changes; a rejected service call is recorded
     * and logged, not thrown.
     */
    private void applyAndroidUnderlyingNetwork(Network network) {
      if (tunObservation.updateUnderlyingType(safeUnderlyingLabel(network))
        && tunObservation.snapshot().attemptId() > 0) {
        AppLog.i(
          service,
          TAG,
          "TUN underlying changed: type=" + tunObservation.snapshot().underlyingType()
        );
      }
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        return;
      }
      try {
        service.setUnderlyingNetworks(network == null ? null : new Network[] { network });
      } catch (RuntimeException exc) {
        tunObservation.rejected(TunRuntimeObservation.RejectedOperation.UNDERLYING, exc);
        AppLog.w(
          service,
          TAG,
          "TUN service underlying advisory rejected: " + tunObservation.snapshot().privacySafeSummary()
        );
      }
    }

    /**
     * Builds CIDR strings for each address: the zone suffix is cut, so "fe80::1%wlan0" with prefix
     * 64 becomes "fe80::1/64". Prefix lengths outside 0 to 32 for IPv4 or 0 to 128 for IPv6 drop
     * the address.
     */
    private List<String> interfaceAddresses(java.net.NetworkInterface javaInterface) {
      List<String> result = new ArrayList<>();
      for (InterfaceAddress address : javaInterface.getInterfaceAddresses()) {
        if (address == null || address.getAddress() == null) {
          continue;
        }
        String value = address.getAddress().getHostAddress();
        if (value == null || value.isEmpty()) {
          continue;
        }
        int zone = value.indexOf('%');
        if (zone >= 0) {
          value = value.substring(0, zone);
        }
        int maxPrefix = address.getAddress() instanceof Inet6Address ? 128 : 32;
        short prefix = address.getNetworkPrefixLength();
        if (prefix < 0 || prefix > maxPrefix) {
          continue;
        }
        result.add(value + "/" + prefix);
      }
      return result;
    }

    /**
     * Name-prefix mapping used when transports are unknown: wlan or wifi gives 0, rmnet, ccmni or
     * cell gives 1, eth gives 2, anything else 3.
     */
    private int interfaceType(String interfaceName) {
      String lower = interfaceName == null ? "" : interfaceName.toLowerCase(Locale.ROOT);
      if (lower.startsWith("wlan") || lower.startsWith("wifi")) {
        return 0;
      }
      if (lower.startsWith("rmnet") || lower.startsWith("ccmni") || lower.startsWith("cell")) {
        return 1;
      }
      if (lower.startsWith("eth")) {
        return 2;
      }
      return 3;
    }

    /**
     * Transports decide first, with the same codes as the name-based mapping, checked in the order
     * Wi-Fi, cellular, Ethernet; otherwise the name decides.
     */
    private int interfaceTypeFromCapabilities(NetworkCapabilities capabilities, String interfaceName) {
      if (capabilities != null) {
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
          return 0;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
          return 1;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
          return 2;
        }
      }
      return interfaceType(interfaceName);
    }
  }

  /**
   * Answers the core's DNS queries on the underlying non-VPN network through Android's resolver,
   * blocking the calling thread until an answer, an error or a timeout.
   */
  private static final class AndroidLocalDnsTransport implements LocalDNSTransport {
    private static final int RCODE_NXDOMAIN = 3;
    /**
     * Each query waits at most 8 seconds for its callback before failing with an IOException.
     */
    private static final long DNS_TIMEOUT_MS = 8_000;
    /**
     * One cached pool for all transports runs the resolver callbacks, so they never need the
     * blocked query thread.
     */
    private static final Executor DNS_EXECUTOR = Executors.newCachedThreadPool();
    private final IxroLioService service;

    AndroidLocalDnsTransport(IxroLioService service) {
      this.service = service;
    }

    /**
     * Raw DNS messages are offered only on Android 10 and later, the same condition exchange
     * checks before using rawQuery.
     */
    @Override
    public boolean raw() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Sends the core's wire-format query unchanged, without retries, on the chosen network; rcode
     * 0 passes the raw answer back and any other rcode is reported as an error code.
     */
    @Override
    public void exchange(ExchangeContext context, byte[] message) throws Exception {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        throw new IOException("Raw DNS exchange requires Android 10+");
      }
      Network network = underlyingNetwork();
      CountDownLatch latch = new CountDownLatch(1);
      CancellationSignal signal = new CancellationSignal();
      // A cancel from the core cancels the resolver query through the shared signal.
      context.onCancel(signal::cancel);
      DnsResolver.getInstance().rawQuery(
        network,
        message,
        DnsResolver.FLAG_NO_RETRY,
        DNS_EXECUTOR,
        signal,
        new DnsResolver.Callback<byte[]>() {
          @Override
          public void onAnswer(byte[] answer, int rcode) {
            if (rcode == 0) {
              context.rawSuccess(answer);
            } else {
              context.errorCode(rcode);
            }
            latch.countDown();
          }

          @Override
          public void onError(DnsResolver.DnsException exc) {
            applyDnsError(context, exc);
            latch.countDown();
          }
        }
      );
      awaitDns(latch);
    }

    /**
     * Resolves a name to address strings joined with newlines, for example two addresses as
     * "a\nb". On Android 10 and later the resolver path is used; earlier versions block in
     * Network.getAllByName and report an unknown host as NXDOMAIN.
     */
    @Override
    public void lookup(ExchangeContext context, String network, String domain) throws Exception {
      Network activeNetwork = underlyingNetwork();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        lookupWithResolver(context, activeNetwork, network, domain);
        return;
      }
      try {
        InetAddress[] addresses = activeNetwork.getAllByName(domain);
        List<String> values = new ArrayList<>();
        for (InetAddress address : addresses) {
          String value = address == null ? "" : address.getHostAddress();
          if (value != null && !value.isEmpty()) {
            values.add(value);
          }
        }
        context.success(String.join("\n", values));
      } catch (UnknownHostException exc) {
        context.errorCode(RCODE_NXDOMAIN);
      }
    }

    private void lookupWithResolver(ExchangeContext context, Network activeNetwork, String network, String domain) throws Exception {
      CountDownLatch latch = new CountDownLatch(1);
      CancellationSignal signal = new CancellationSignal();
      context.onCancel(signal::cancel);
      DnsResolver.Callback<Collection<InetAddress>> callback = new DnsResolver.Callback<Collection<InetAddress>>() {
        @Override
        public void onAnswer(Collection<InetAddress> answer, int rcode) {
          if (rcode == 0) {
            List<String> values = new ArrayList<>();
            for (InetAddress address : answer) {
              String value = address == null ? "" : address.getHostAddress();
              if (value != null && !value.isEmpty()) {
                values.add(value);
              }
            }
            context.success(String.join("\n", values));
          } else {
            context.errorCode(rcode);
          }
          latch.countDown();
        }

        @Override
        public void onError(DnsResolver.DnsException exc) {
          applyDnsError(context, exc);
          latch.countDown();
        }
      };
      // A network name ending in 4, such as "ip4", asks only for A records, one ending in 6 only
      // for AAAA; anything else uses the query form without a type.
      String requested = network == null ? "" : network;
      if (requested.endsWith("4")) {
        DnsResolver.getInstance().query(
          activeNetwork,
          domain,
          DnsResolver.TYPE_A,
          DnsResolver.FLAG_NO_RETRY,
          DNS_EXECUTOR,
          signal,
          callback
        );
      } else if (requested.endsWith("6")) {
        DnsResolver.getInstance().query(
          activeNetwork,
          domain,
          DnsResolver.TYPE_AAAA,
          DnsResolver.FLAG_NO_RETRY,
          DNS_EXECUTOR,
          signal,
          callback
        );
      } else {
        DnsResolver.getInstance().query(activeNetwork, domain, DnsResolver.FLAG_NO_RETRY, DNS_EXECUTOR, signal, callback);
      }
      awaitDns(latch);
    }

    /**
     * Waits for an underlying network when none is usable yet: up to 12 rescans 250 ms apart
     * within a 3.5 second deadline, so about 3 seconds before failing. An interrupt keeps the flag
     * set and fails with an IOException.
     */
    private Network underlyingNetwork() throws IOException {
      ConnectivityManager manager = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (manager == null) {
        throw new IOException("ConnectivityManager is unavailable");
      }
      Network selected = firstUsableNonVpnNetwork();
      if (selected != null) {
        return selected;
      }
      long deadline = System.currentTimeMillis() + 3_500;
      for (int attempt = 0; attempt < 12 && System.currentTimeMillis() < deadline; attempt++) {
        try {
          Thread.sleep(250);
        } catch (InterruptedException exc) {
          Thread.currentThread().interrupt();
          throw new IOException("DNS underlying-network rescan interrupted", exc);
        }
        selected = firstUsableNonVpnNetwork();
        if (selected != null) {
          return selected;
        }
      }
      throw new IOException("No underlying network for DNS");
    }

    private Network firstUsableNonVpnNetwork() {
      return bestAvailableUnderlyingNetwork(service);
    }

    /**
     * Any timeout or interrupt becomes an IOException; the interrupt flag is set again so callers
     * can still see it.
     */
    private static void awaitDns(CountDownLatch latch) throws IOException {
      try {
        if (!latch.await(DNS_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
          throw new IOException("DNS resolver timeout");
        }
      } catch (InterruptedException exc) {
        Thread.currentThread().interrupt();
        throw new IOException("DNS resolver interrupted", exc);
      }
    }

    /**
     * An errno cause is passed on as an errno; otherwise the resolver's error code is used, and a
     * null exception counts as NXDOMAIN, rcode 3.
     */
    private static void applyDnsError(ExchangeContext context, DnsResolver.DnsException exc) {
      Throwable cause = exc == null ? null : exc.getCause();
      if (cause instanceof ErrnoException) {
        context.errnoCode(((ErrnoException) cause).errno);
        return;
      }
      context.errorCode(exc == null ? RCODE_NXDOMAIN : exc.code);
    }
  }

  /**
   * Iterates over a private copy taken at construction; a null list behaves as empty.
   */
  private static final class OxStringIterator implements StringIterator {
    private final List<String> values;
    private int index;

    OxStringIterator(List<String> values) {
      this.values = values == null ? Collections.emptyList() : new ArrayList<>(values);
    }

    @Override
    public boolean hasNext() {
      return index < values.size();
    }

    /**
     * Counts what is left: with 3 values and one next call, len is 2.
     */
    @Override
    public int len() {
      return values.size() - index;
    }

    @Override
    public String next() {
      // Past the end, next returns "" rather than throwing.
      if (!hasNext()) {
        return "";
      }
      return values.get(index++);
    }
  }

  private static final class OxNetworkInterfaceIterator implements NetworkInterfaceIterator {
    private final List<NetworkInterface> values;
    private int index;

    OxNetworkInterfaceIterator(List<NetworkInterface> values) {
      // Unlike OxStringIterator, the list is not copied, and next past the end returns null.
      this.values = values == null ? Collections.emptyList() : values;
    }

    @Override
    public boolean hasNext() {
      return index < values.size();
    }

    @Override
    public NetworkInterface next() {
      if (!hasNext()) {
        return null;
      }
      return values.get(index++);
    }
  }

  /**
   * Receives each newly established TUN descriptor. Returning true takes ownership, so the bridge
   * never closes it; returning false makes the bridge close it and fail the open.
   */
  interface TunDescriptorOwner {
    boolean adopt(ParcelFileDescriptor descriptor);
  }
}
