package com.ixrolio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.service.quicksettings.Tile;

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

/** The app as one whole: launcher → connect → service ladder → state on home and tile → report → disconnect. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
    private ControlPlaneServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = UiWait.signedIn(new ControlPlaneServer());
        System.setProperty("ixrolio.localNet", "127.0.0.1");
        ShadowVpnServiceBuilder.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(IxroLioService.PERMISSION_STATE);
        IxroLioServiceTest.giveActiveNetworkInternet(app);
    }

    @After
    public void tearDown() {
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

    @Test
    public void connectFromHomeFailsHonestlyIsShownAndReportedThenDisconnectStops() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(UserReleaseActivity.class.getName(), launch.getComponent().getClassName());
        UserReleaseActivity a = Robolectric.buildActivity(UserReleaseActivity.class, launch).setup().get();
        UiWait.until(GlobeLocationPolicy::hasCatalogue);

        // Connect: the tap asks consent; once given, VpnService.prepare answers null.
        ConnectFlowTest.connect(a);
        ShadowVpnService.setPrepareResult(null);
        ServiceController<IxroLioService> first = runStartedService(seq(app));

        // No egress here: the ladder ends failed; its broadcast reaches the activity and the report the server.
        IxroLioService.RuntimeState failed = UiWait.until(() -> {
            IxroLioService.RuntimeState s = IxroLioService.currentRuntimeState(app);
            return "failed".equals(s.state) && !s.ladderActive ? s : null;
        });
        assertFalse(failed.reason.isEmpty());
        UiWait.until(() -> UiWait.text(a.home.state, "Не удалось подключиться: " + failed.reason));
        assertEquals("Подключить", a.home.connect.label());
        assertEquals("Не удалось — нажмите, чтобы повторить", tileSubtitle());
        UiWait.until(() -> server.reports().size() == 1);
        JSONObject report = server.reports().get(0);
        assertEquals("failed", report.getString("resultCode"));
        assertEquals(failed.reason, report.getString("phase"));
        assertEquals(failed.rungId, report.getString("profileId"));
        // The apply claimed the control-plane authority, so a diagnostic capture probes this connect's ladder.
        long authority = a.prefs.getLong(SessionCredentialStore.PREF_CONTROL_PLANE_AUTHORITY_SEQ, 0);
        assertFalse(DiagnosticProbePlan.REGISTRY.snapshot(SessionCredentialStore.currentEpoch(a.prefs), authority, -1,
                true, true, System.currentTimeMillis(), android.os.SystemClock.elapsedRealtime()).targets.isEmpty());
        UiWait.until(() -> shadowOf(first.get()).isStoppedBySelf());
        first.destroy();

        // Connect again and cancel from the home screen while the ladder runs: the service stops.
        a.home.connect.performClick();
        ServiceController<IxroLioService> second = runStartedService(failed.statePublicationSeq);
        assertEquals("Отменить", a.home.connect.label());
        a.home.connect.performClick();
        IxroLioService.RuntimeState stopped = UiWait.until(() -> {
            IxroLioService.RuntimeState s = IxroLioService.currentRuntimeState(app);
            return "stopped".equals(s.state) ? s : null;
        });
        assertEquals("user", stopped.reason);
        UiWait.until(() -> UiWait.text(a.home.state, "Отключено"));
        assertEquals("Выключен", tileSubtitle());
        UiWait.until(() -> shadowOf(second.get()).isStoppedBySelf());
        assertEquals(1, server.reports().size());
    }
}
