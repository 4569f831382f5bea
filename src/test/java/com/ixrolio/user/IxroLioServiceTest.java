/*
 * Drives the VPN service end to end under Robolectric. setUp seeds a signed-in session in prefs,
 * gives the active network a cellular link and registers a receiver that records every state
 * broadcast. Each test then caches or serves a bundle of candidate rungs and starts the service
 * with the connect action. It polls the published runtime state until that state settles. The
 * candidate endpoints are loopback port 1, so the tests expect rungs to fail. They check the
 * failure reason and side effects such as the TUN builder, the sidecar logs, the tile and the
 * failover history kept in prefs.
 */
package com.ixrolio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.service.quicksettings.Tile;

import com.ixrolio.user.host.ShadowVpnServiceBuilder;
import com.ixrolio.user.server.ControlPlaneServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class IxroLioServiceTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Holds the publication sequence of each state broadcast in arrival order; a broadcast without
     * the extra is recorded as 0.
     */
    private final List<Long> broadcastSeqs = new ArrayList<>();
    /**
     * Holds one "state:rungId:reason" entry per broadcast, read from currentRuntimeState at
     * delivery time rather than from the intent's extras.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Only the tests that need a control-plane server set this; tearDown stops it only when one
     * was set.
     */
    private ControlPlaneServer server;

    @Before
    public void setUp() {
        // Points the local-network and API properties at loopback before any service code runs;
        // tearDown clears only the API property.
        System.setProperty("ixrolio.localNet", "127.0.0.1");
        System.setProperty("ixrolio.api", "https://127.0.0.1:9");
        // The builder shadow keeps its recorded state across tests, so it is reset here; a null
        // prepare result means VpnService.prepare reports that no consent screen is needed.
        ShadowVpnServiceBuilder.reset();
        ShadowVpnService.setPrepareResult(null);
        app = RuntimeEnvironment.getApplication();
        // The state broadcast is tied to this permission, so the app must hold it for the receiver
        // below to get anything.
        shadowOf(app).grantPermissions(IxroLioService.PERMISSION_STATE);
        prefs = app.getSharedPreferences("ixrolio-user", Context.MODE_PRIVATE);
        // Seeds a session whose API URL matches the loopback property, with the ad blocker off.
        prefs.edit().putString("token", "t0k3n").putString("deviceId", "dev-1")
                .putString("apiUrl", "https://127.0.0.1:9").putBoolean("adBlockerEnabled", false).commit();
        giveActiveNetworkInternet(app);
        // Registered with the same permission and not exported; each entry reflects the runtime
        // state as it reads when that broadcast is delivered.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcastSeqs.add(intent.getLongExtra("statePublicationSeq", 0L));
                IxroLioService.RuntimeState state = IxroLioService.currentRuntimeState(context);
                states.add(state.state + ":" + state.rungId + ":" + state.reason);
            }
        }, new IntentFilter(IxroLioService.ACTION_STATE), IxroLioService.PERMISSION_STATE, null,
                Context.RECEIVER_NOT_EXPORTED);
    }

    /** The host's active network: give it an interface and plain internet capabilities. */
    static void giveActiveNetworkInternet(Context app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("rmnet0");
        shadowOf(cm).setLinkProperties(network, link);
        // Marks the network as cellular with the internet and not-suspended capabilities, attached
        // to the interface set above.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
        shadowOf(cm).setNetworkCapabilities(network, caps);
    }

    @After
    public void tearDown() {
        System.clearProperty("ixrolio.api");
        // Stops the server only when the test created one.
        if (server != null) server.stop();
    }

    private static String candidate(String id, String country, String finalTag) throws Exception {
        JSONObject singBox = new JSONObject()
                .put("outbounds", new JSONArray()
                        .put(new JSONObject().put("type", "vless").put("tag", "proxy").put("server", "127.0.0.1")
                                .put("server_port", 1).put("uuid", "00000000-0000-0000-0000-000000000001"))
                        .put(new JSONObject().put("type", "direct").put("tag", "direct")))
                .put("route", new JSONObject().put("final", finalTag).put("rules", new JSONArray())
                        .put("rule_set", new JSONArray()))
                .put("dns", new JSONObject().put("servers", new JSONArray()).put("rules", new JSONArray()));
        // The server id is "s-" plus the rung id, so r1 gives s-r1; the country code goes on the
        // server object.
        return new JSONObject().put("id", id).put("protocol", "vless-reality").put("serverId", "s-" + id)
                .put("server", new JSONObject().put("id", "s-" + id).put("countryCode", country))
                .put("endpoint", new JSONObject().put("host", "127.0.0.1").put("port", 1))
                .put("clientRuntime", new JSONObject().put("status", "ready").put("engine", "sing-box")
                        .put("singBox", singBox)).toString();
    }

    private void cacheBundle(String finalTag) throws Exception {
        // The one-argument form gives the same final tag to both candidates, r1 and r2.
        cacheBundle(finalTag, finalTag);
    }

    /**
     * Builds a bundle that expires 600,000 ms from now, with a matching TTL of 600 s. It holds r1
     * (fi), plus r2 (nl) unless secondTag is null. It is stored through the service's own
     * cacheBundle, keyed to the first API endpoint derived from prefs.
     */
    private void cacheBundle(String firstTag, String secondTag) throws Exception {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // expiresAt is written with a literal Z, so the formatter must run in UTC or the stored
        // time would be offset by the local zone.
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject bundle = new JSONObject()
                .put("expiresAt", iso.format(new Date(System.currentTimeMillis() + 600_000L)))
                .put("ttlSeconds", 600)
                .put("candidates", new JSONArray().put(new JSONObject(candidate("r1", "fi", firstTag))));
        if (secondTag != null) bundle.getJSONArray("candidates").put(new JSONObject(candidate("r2", "nl", secondTag)));
        IxroLioService.cacheBundle(prefs, ContentSync.apiEndpoints(prefs).get(0), bundle.toString());
    }

    /**
     * Polls in real time. Each pass advances the main looper by 200 ms of fake time and reads the
     * published state. A match counts only once the ladder is inactive, so a failed rung in the
     * middle of a ladder does not end the wait. On timeout the error lists every recorded state.
     */
    private IxroLioService.RuntimeState runUntil(String state, long timeoutMs) throws Exception {
        long until = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            IxroLioService.RuntimeState current = IxroLioService.currentRuntimeState(app);
            if (current != null && state.equals(current.state) && !current.ladderActive) return current;
            // The short real sleep lets background threads make progress between looper advances.
            Thread.sleep(20);
        }
        throw new AssertionError("no " + state + " state; saw " + states);
    }

    private ServiceController<IxroLioService> start() {
        // Each call builds a fresh service instance from the connect intent. It runs onCreate,
        // then onStartCommand with flags 0 and start id 1.
        ServiceController<IxroLioService> controller = Robolectric.buildService(IxroLioService.class,
                new Intent(IxroLioService.ACTION_CONNECT)).create();
        controller.startCommand(0, 1);
        return controller;
    }

    @Test
    public void cachedBundleRunsBothRungsThroughTheCoreAndEndsFailed() throws Exception {
        // Both rungs get the proxy tag, so each one reaches the core and fails on egress.
        cacheBundle("proxy");
        // Only the mail app is installed, so the rules mix an installed package with an absent
        // one.
        PackageInfo mail = new PackageInfo();
        mail.packageName = "org.example.mail";
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = mail.packageName;
        shadowOf(app.getPackageManager()).installPackage(mail);
        // A preset names apps that this phone lacks (com.vk.im) beside one it has.
        prefs.edit().putInt("appTunnelMode", 1).putString("appTunnelRules", "com.vk.im\norg.example.mail").commit();
        ServiceController<IxroLioService> controller = start();
        // The service must be in the foreground right after onStartCommand.
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());

        IxroLioService.RuntimeState last = runUntil("failed", 60_000);

        assertEquals("CORE_EGRESS_FAILED", last.reason);
        assertNotNull("TUN opened through VpnService.Builder", ShadowVpnServiceBuilder.last());
        // With mode 1, the listed installed app becomes a disallowed application on the TUN
        // builder, and the missing package is left off that list.
        assertTrue(ShadowVpnServiceBuilder.last().disallowedApplications().contains("org.example.mail"));
        assertFalse(ShadowVpnServiceBuilder.last().disallowedApplications().contains("com.vk.im"));
        // Keeps the distinct validating entries; two rungs must yield two different entries.
        List<String> validated = new ArrayList<>();
        for (String s : states) {
            if (s.startsWith("validating:") && !validated.contains(s)) validated.add(s);
        }
        assertEquals(2, validated.size());
        assertFalse(validated.get(0).equals(validated.get(1)));
        // Sequences must rise strictly from one broadcast to the next, and the last one must equal
        // the sequence of the final state.
        for (int i = 1; i < broadcastSeqs.size(); i++) {
            assertTrue(broadcastSeqs.get(i) > broadcastSeqs.get(i - 1));
        }
        assertEquals(last.statePublicationSeq, (long) broadcastSeqs.get(broadcastSeqs.size() - 1));
        // Both failures were recorded for the next connect's order.
        assertTrue(prefs.getString("adaptiveFailoverHistoryV1", "").contains("networks"));
    }

    @Test
    public void configRejectedByTheCoreEndsFailed() throws Exception {
        // The missing-outbound tag is rejected before any TUN is opened, so the builder shadow
        // records nothing.
        cacheBundle("missing-outbound");
        start();
        IxroLioService.RuntimeState last = runUntil("failed", 30_000);
        assertEquals("CORE_NOT_RUNNING", last.reason);
        assertEquals(null, ShadowVpnServiceBuilder.last());
    }

    @Test
    public void aTunTheHandoverRefusesIsClosed() throws Exception {
        // The handover callback refuses every descriptor. start must throw after the builder has
        // opened a TUN, and the wait below ends only once no VPN network of the app's own remains.
        ProtocolCoreRunner runner = new ProtocolCoreRunner(Robolectric.setupService(IxroLioService.class), fd -> false);
        // A minimal config with just a tun inbound and a direct outbound.
        String config = "{\"inbounds\":[{\"type\":\"tun\",\"tag\":\"tun-in\",\"address\":[\"172.19.0.1/30\"]}],"
                + "\"outbounds\":[{\"type\":\"direct\",\"tag\":\"direct\"}]}";
        assertThrows(Exception.class, () -> runner.start(config, ProtocolCoreRunner.TunnelSettings.empty()));
        assertNotNull(ShadowVpnServiceBuilder.last());
        UiWait.until(() -> IxroLioService.findOwnInternetVpnNetwork(app) == null);
    }

    @Test
    public void notificationDisconnectStopsAndTheTileReadsIt() throws Exception {
        cacheBundle("proxy");
        ServiceController<IxroLioService> controller = start();
        // A single idle pass after start must leave a live state, which the tile shows as its
        // connecting subtitle.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(IxroLioService.isRuntimeAliveState(IxroLioService.currentRuntimeState(app).state));

        OxQuickSettingsTileService tile = Robolectric.setupService(OxQuickSettingsTileService.class);
        tile.onStartListening();
        assertEquals("Подключается", tile.getQsTile().getSubtitle().toString());

        // The first action on the foreground notification is the disconnect; sending its pending
        // intent should stop the runtime with the reason user.
        Notification.Action disconnect = shadowOf(controller.get()).getLastForegroundNotification().actions[0];
        assertEquals("Отключить", disconnect.title.toString());
        disconnect.actionIntent.send();
        IxroLioService.RuntimeState stopped = runUntil("stopped", 10_000);
        assertEquals("user", stopped.reason);
        // Waits up to 250 passes of 20 ms, about five seconds, for the service to stop itself,
        // idling the looper on each pass.
        for (int i = 0; i < 250 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // The tile reads the state again when it starts listening, and must now show inactive with
        // the off subtitle.
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertEquals("Выключен", tile.getQsTile().getSubtitle().toString());
    }

    @Test
    public void bundleCacheIsFreshWithinItsTtlOnly() {
        long cachedAt = 1_000_000L;
        // Cached at 1,000,000 with a 60,000 ms TTL, the entry is usable 1,000 ms later but not at
        // exactly 60,000 ms later, so the TTL bound is exclusive. The remaining arguments are
        // identical in both calls.
        assertTrue(AuthenticatedBundleCachePolicy.isUsable(cachedAt, cachedAt + 1_000L, 60_000L, 10, 1,
                "h", "p", "h", "p"));
        assertFalse(AuthenticatedBundleCachePolicy.isUsable(cachedAt, cachedAt + 60_000L, 60_000L, 10, 1,
                "h", "p", "h", "p"));
    }

    @Test
    public void chainedRungFromTheServersBundleRunsTheXraySidecar() throws Exception {
        // The bundle now comes from the local control-plane server, and fi is the selected region.
        server = UiWait.signedIn(new ControlPlaneServer());
        prefs.edit().putString("selectedRegion", "fi").commit();
        // Stores a whitelist verdict for the current network's fingerprint, stamped with the
        // current time.
        NetworkFilterVerdictCache.write(prefs, NetworkFingerprint.capture(app),
                ConnectionPolicy.NetworkFilterVerdict.WHITELIST, System.currentTimeMillis());
        // Pointing the native library directory at the stub folder makes the sidecar binary
        // resolve from there.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/xray").getAbsolutePath();

        start();
        assertEquals("CORE_EGRESS_FAILED", runUntil("failed", 30_000).reason);
        assertTrue(states.toString(), states.contains("validating:cand-fi:"));
        // Takes the sidecar's SOCKS port from its start log; group 1 is reused below to show that
        // the port has closed.
        Matcher started = Pattern.compile("socks=127.0.0.1:(\\d+)").matcher(logs("XraySidecarRunner"));
        assertTrue(started.find());
        assertTrue(logs("ProtocolCoreRunner").contains("outbound/socks[proxy]"));
        // The core's socks outbound carries the password that the sidecar's inbound asks for.
        JSONObject account = json(new File(app.getFilesDir(), "xray/config.json")).getJSONArray("inbounds")
                .getJSONObject(0).getJSONObject("settings").getJSONArray("accounts").getJSONObject(0);
        // Outbound 0 of the core config is matched against the first account of the sidecar's
        // first inbound.
        JSONObject proxy = json(new File(app.getFilesDir(), "libbox/config.json")).getJSONArray("outbounds")
                .getJSONObject(0);
        assertEquals(account.getString("user"), proxy.getString("username"));
        assertEquals(account.getString("pass"), proxy.getString("password"));
        // The failed rung took the sidecar down: its process is gone and its SOCKS port is closed.
        for (int i = 0; i < 100 && xrayRunning(); i++) Thread.sleep(50);
        assertFalse(xrayRunning());
        // Connecting to the freed SOCKS port must throw.
        assertThrows(IOException.class, () -> new Socket(InetAddress.getByName("127.0.0.1"),
                Integer.parseInt(started.group(1))).close());

        // A sidecar that exits at start fails the rung; its output reaches the service's log.
        File broken = Files.createTempDirectory("xray-broken").toFile();
        // A shell script under the sidecar's library name prints an error and exits with 23. The
        // service log must show both the exit code and the printed text.
        File binary = new File(broken, "liboxxray.so");
        Files.write(binary.toPath(), "#!/bin/sh\necho 'Failed to start: broken config'\nexit 23\n"
                .getBytes(StandardCharsets.US_ASCII));
        assertTrue(binary.setExecutable(true));
        app.getApplicationInfo().nativeLibraryDir = broken.getAbsolutePath();
        start();
        assertEquals("CORE_NOT_RUNNING", runUntil("failed", 30_000).reason);
        assertTrue(logs("IxroLioService").contains("exited during startup (code 23): "));
        assertTrue(logs("IxroLioService").contains("broken config"));
    }

    private static JSONObject json(File file) throws Exception {
        // Reads the whole file as UTF-8 and parses it as a JSON object.
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static String logs(String tag) {
        StringBuilder out = new StringBuilder();
        // Joins the message of every log item for the tag, one per line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.append(item.msg).append('\n');
        return out.toString();
    }

    static boolean xrayRunning() {
        // Scans this JVM's descendant processes for a live one whose command line mentions the
        // sidecar library; a process with no readable command line does not match.
        return ProcessHandle.current().descendants().anyMatch(p -> p.isAlive()
                && p.info().commandLine().orElse("").contains("liboxxray.so"));
    }

    @Test
    public void tileClickStartsTheHeadlessConnectAndShowsItsFailure() throws Exception {
        // With this tag the core rejects the config, so the connect that the tile starts ends in
        // failure.
        cacheBundle("missing-outbound");
        OxQuickSettingsTileService tile = Robolectric.setupService(OxQuickSettingsTileService.class);
        tile.onStartListening();
        UiWait.forgetTileTaps();
        tile.onClick();
        // Robolectric only records the started service, so the captured connect intent is run by
        // hand on the next line.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(IxroLioService.ACTION_CONNECT, started.getAction());

        Robolectric.buildService(IxroLioService.class, started).create().startCommand(0, 1);
        runUntil("failed", 30_000);
        // The tile subtitle must then show the failure text that offers a retry.
        assertEquals("Не удалось — нажмите, чтобы повторить", tile.getQsTile().getSubtitle().toString());
    }

    @Test
    public void secondConnectTriesTheRungThatFailedBeforeLast() throws Exception {
        // The first connect sees only r1, which the core rejects.
        cacheBundle("missing-outbound", null);
        start();
        assertEquals("r1", runUntil("failed", 30_000).rungId);

        // r1 stays broken and r2 gets the proxy tag. r2 fails on egress first, so the final state
        // belongs to r1 and carries the rejection reason.
        cacheBundle("missing-outbound", "proxy");
        // r1 failed and cools down: the second connect tries it after r2, so it is the last rung.
        start();
        IxroLioService.RuntimeState last = runUntil("failed", 30_000);
        assertEquals("r1", last.rungId);
        assertEquals("CORE_NOT_RUNNING", last.reason);
    }

    @Test
    public void expiredOrMalformedBundleFromTheServerEndsFailed() throws Exception {
        server = UiWait.signedIn(new ControlPlaneServer());
        // Points the session's API URL at the local server instead of loopback port 9.
        prefs.edit().putString("apiUrl", server.origin()).commit();
        // The served expiresAt is long past, so the connect must end with bundle_expired.
        server.serveBundle("{\"expiresAt\":\"2001-01-01T00:00:00.000Z\",\"candidates\":"
                + new JSONArray().put(new JSONObject(candidate("r1", "fi", "proxy"))) + "}");
        start();
        assertEquals("bundle_expired", runUntil("failed", 20_000).reason);
        // A truncated candidates array cannot be parsed, so this connect must end with
        // bundle_malformed.
        server.serveBundle("{\"candidates\":[");
        start();
        assertEquals("bundle_malformed", runUntil("failed", 20_000).reason);
    }
}
