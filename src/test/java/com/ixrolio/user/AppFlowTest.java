package com.ixrolio.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.quicksettings.Tile;

import com.ixrolio.user.host.InternetStandIn;
import com.ixrolio.user.host.ShadowVpnServiceBuilder;
import com.ixrolio.user.server.ControlPlaneServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The app as one whole: launcher → connect → service ladder → active on home, notification and tile → report → stop. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
    private ControlPlaneServer server;
    private InternetStandIn internet;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = UiWait.signedIn(new ControlPlaneServer());
        internet = new InternetStandIn().start();
        System.setProperty("ixrolio.localNet", "127.0.0.1");
        ShadowVpnServiceBuilder.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(IxroLioService.PERMISSION_STATE);
        IxroLioServiceTest.giveActiveNetworkInternet(app);
    }

    @After
    public void tearDown() {
        internet.stop();
        server.stop();
        System.clearProperty("ixrolio.api");
        System.clearProperty("ixrolio.localNet");
    }

    /** Drives the service start the activity asked for into the real service; returns after its state moved on. */
    private ServiceController<IxroLioService> runStartedService(long afterSeq) {
        Intent started = UiWait.until(() -> shadowOf(app).getNextStartedService());
        assertEquals(IxroLioService.class.getName(), started.getComponent().getClassName());
        ServiceController<IxroLioService> service = Robolectric.buildService(IxroLioService.class, started).create();
        service.startCommand(0, 1);
        UiWait.until(() -> IxroLioService.currentRuntimeState(app).statePublicationSeq > afterSeq);
        return service;
    }

    private static long seq(Context context) {
        IxroLioService.RuntimeState s = IxroLioService.currentRuntimeState(context);
        return s == null ? 0 : s.statePublicationSeq;
    }

    private String tileSubtitle() {
        OxQuickSettingsTileService tile = Robolectric.setupService(OxQuickSettingsTileService.class);
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        return tile.getQsTile().getSubtitle().toString();
    }

    private IxroLioService.RuntimeState state(String name) {
        return UiWait.until(() -> {
            IxroLioService.RuntimeState s = IxroLioService.currentRuntimeState(app);
            return s != null && name.equals(s.state) ? s : null;
        });
    }

    /** The rung passed route validation: home shows it connected, over the app's own VPN network. */
    private IxroLioService.RuntimeState connected(UserReleaseActivity a) {
        IxroLioService.RuntimeState active = state("active");
        UiWait.until(() -> UiWait.text(a.home.state, "Подключено · " + active.region));
        assertEquals("Отключить", a.home.connect.label());
        assertNotNull(IxroLioService.findOwnInternetVpnNetwork(app));
        return active;
    }

    /** Stopped by the user: the state says so, the VPN network is gone and the service ended itself. */
    private void stopped(ServiceController<IxroLioService> service) {
        assertEquals("user", state("stopped").reason);
        UiWait.until(() -> IxroLioService.findOwnInternetVpnNetwork(app) == null);
        UiWait.until(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    private Notification vpnNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
    }

    @Test
    public void connectFromHomeReachesActiveUpdatesTheAdblockRulesAndTileNotificationAndHomeEachStopIt()
            throws Exception {
        byte[] rules = "SRS\1newer".getBytes(StandardCharsets.ISO_8859_1);
        server.publishFilter("2026.01.02.1", 3, rules);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(UserReleaseActivity.class.getName(), launch.getComponent().getClassName());
        UserReleaseActivity a = Robolectric.buildActivity(UserReleaseActivity.class, launch).setup().get();
        UiWait.until(GlobeLocationPolicy::hasCatalogue);

        // Connect: the tap asks consent; once given, VpnService.prepare answers null.
        ConnectFlowTest.connect(a);
        ShadowVpnService.setPrepareResult(null);
        ServiceController<IxroLioService> first = runStartedService(seq(app));

        // The first rung passes route validation against the internet stand-in: shown on home,
        // in the notification and on the tile, and reported to the server.
        IxroLioService.RuntimeState active = connected(a);
        assertEquals(active.region, vpnNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Отключить", vpnNotification().actions[0].title.toString());
        OxQuickSettingsTileService tile = Robolectric.setupService(OxQuickSettingsTileService.class);
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals(active.region, tile.getQsTile().getSubtitle().toString());
        UiWait.until(() -> server.reports().size() == 1);
        JSONObject report = server.reports().get(0);
        assertEquals("connected", report.getString("resultCode"));
        assertEquals(active.rungId, report.getString("profileId"));
        assertEquals("open", report.getString("verdict"));
        // The apply claimed the control-plane authority, so a diagnostic capture probes this connect's ladder.
        long authority = a.prefs.getLong(SessionCredentialStore.PREF_CONTROL_PLANE_AUTHORITY_SEQ, 0);
        assertFalse(DiagnosticProbePlan.REGISTRY.snapshot(SessionCredentialStore.currentEpoch(a.prefs), authority, -1,
                true, true, System.currentTimeMillis(), android.os.SystemClock.elapsedRealtime()).targets.isEmpty());

        // Going active checked the ad-block rules: the newer set was fetched, verified, checked by
        // the running core and promoted, and the core reloaded on it.
        UiWait.until(() -> "2026.01.02.1".equals(a.prefs.getString("localPolicyAppliedAdblockFilterVersion", "")));
        assertEquals("installed-pending-reconnect", a.prefs.getString("adblockUpdateStatus", ""));
        assertArrayEquals(rules, Files.readAllBytes(new File(LocalTrafficPolicyStore.rulesetDirectory(app),
                LocalTrafficPolicyStore.ADBLOCK_ACTIVE_FILE).toPath()));

        // The tile's tap stops it.
        UiWait.forgetTileTaps();
        tile.onClick();
        stopped(first);

        // Choose Нидерланды on the flag's panel and connect again: that location is the
        // active one. The notification's action stops it.
        a.home.flag.performClick();
        UiWait.click(a.home.panel, "Нидерланды");
        a.home.connect.performClick();
        ServiceController<IxroLioService> second = runStartedService(seq(app));
        assertEquals("Нидерланды", connected(a).region);
        assertEquals("Нидерланды", vpnNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        tile.onStartListening();
        assertEquals("Нидерланды", tile.getQsTile().getSubtitle().toString());
        UiWait.until(() -> server.reports().size() == 2);
        assertEquals("srv-nl", server.reports().get(1).getString("serverId"));
        vpnNotification().actions[0].actionIntent.send();
        stopped(second);

        // On a whitelist-filtered network the rung runs through the Xray sidecar; the home button stops both.
        NetworkFilterVerdictCache.write(a.prefs, NetworkFingerprint.capture(app),
                ConnectionPolicy.NetworkFilterVerdict.WHITELIST, System.currentTimeMillis());
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/xray").getAbsolutePath();
        a.home.connect.performClick();
        ServiceController<IxroLioService> third = runStartedService(seq(app));
        connected(a);
        assertTrue(IxroLioServiceTest.xrayRunning());
        a.home.connect.performClick();
        stopped(third);
        UiWait.until(() -> !IxroLioServiceTest.xrayRunning());
        UiWait.until(() -> UiWait.text(a.home.state, "Отключено"));
        assertEquals("Выключен", tileSubtitle());
        assertEquals(3, server.reports().size());
    }
}
