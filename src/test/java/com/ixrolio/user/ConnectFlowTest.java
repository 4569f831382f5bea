/*
 * Robolectric tests of the connect path from the home screen against a local control-plane server
 * that can be told to fail requests. setUp signs in and points ixrolio.localNet at loopback, and
 * tearDown stops the server and clears both properties. signedInStart waits for the location
 * catalogue, connect taps the button and grants VPN consent, runServiceUntil runs the requested
 * service start until it publishes a state, and runReport sends a failed attempt's report
 * directly. The tests check the service start's extras, dropping a cached bundle after a 404,
 * reporting and queueing failures, the home screen's failure text and that a cancelled attempt
 * does not take the report of a later tile attempt.
 */
package com.ixrolio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.service.quicksettings.Tile;

import com.ixrolio.user.server.ControlPlaneServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectFlowTest {
    private ControlPlaneServer server;

    @Before
    public void setUp() throws Exception {
        server = UiWait.signedIn(new ControlPlaneServer());
        // Set after sign-in and cleared in tearDown, so only the code under test in this class
        // sees it.
        System.setProperty("ixrolio.localNet", "127.0.0.1");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("ixrolio.api");
        System.clearProperty("ixrolio.localNet");
    }

    private UserReleaseActivity signedInStart() throws Exception {
        UserReleaseActivity a = Robolectric.buildActivity(UserReleaseActivity.class).setup().get();
        // Waits for the catalogue so the home screen has a region before any connect.
        UiWait.until(GlobeLocationPolicy::hasCatalogue);
        return a;
    }

    /** Sends a failed connect's report for session {@code s} the way the activity's report task does. */
    static void runReport(UserReleaseActivity a, SessionCredentialStore.Snapshot s, String id) {
        NetworkFingerprint.Snapshot net = new NetworkFingerprint.Snapshot("fp", "wifi", "ipv4", true, false, false, 1500);
        // The task gets the session's credential epoch and identity, the endpoint list from prefs,
        // a "failed" outcome and the caller's id; run() executes it on the calling thread, so it
        // has finished when this returns.
        new ConnectionReportTask(a, 1, s.credentialEpoch, 0, s.identity, false,
                new JSONObject(), 1L, new ArrayList<>(ContentSync.apiEndpoints(a.prefs)), "p", 2000L, "srv", null, null,
                a.api(), "e", 0, net, false, "failed", false, false, "core-start", "2.16", null, id,
                ConnectionPolicy.NetworkFilterVerdict.OPEN, System.currentTimeMillis(),
                ConnectFlow.ownerBinding(s.identity)).run();
    }

    /** Taps connect and grants the VPN consent the tap asks for. */
    static void connect(UserReleaseActivity a) {
        // The tap asks for VPN consent through an activity started for result.
        a.home.connect.performClick();
        Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
        // Answers that request with RESULT_OK, as if the user had allowed the VPN.
        shadowOf(a).receiveResult(consent, android.app.Activity.RESULT_OK, null);
    }

    @Test
    public void connectFetchesTheBundleAndStartsTheServiceWithTheUsersSettings() throws Exception {
        UserReleaseActivity a = signedInStart();
        // Stored mode 1 is expected to reach the service as the string "exclude".
        a.prefs.edit().putInt("siteTunnelMode", 1).apply();
        connect(a);
        Intent started = UiWait.until(() -> shadowOf(a.getApplication()).getNextStartedService());
        assertEquals(ConnectFlow.ACTION_CONNECT, started.getAction());
        assertEquals("exclude", started.getStringExtra("siteTunnelMode"));
        assertEquals(a.home.region(), started.getStringExtra("region"));
        // A start that reached the service leaves connectAllowed set in prefs.
        assertTrue(a.prefs.getBoolean("connectAllowed", false));
    }

    @Test
    public void aRefusedBundleDropsTheCachedOne() throws Exception {
        UserReleaseActivity a = signedInStart();
        // Seeds a cached bundle for this server's origin, with an empty candidate list.
        IxroLioService.cacheBundle(a.prefs, server.origin(), "{\"candidates\":[]}");
        // The next request gets 404, which is reported as a rejection, unlike the 503 case below.
        server.failNext(1, 404);
        connect(a);
        UiWait.until(() -> server.reports().size() == 1);
        assertEquals("control_plane_rejected", server.reports().get(0).getString("resultCode"));
        // The cached bundle key is gone after the refusal.
        assertFalse(a.prefs.contains("cb_bundle"));
    }

    @Test
    public void controlPlaneFailureIsReportedAndAQueuedReportIsFlushedOnTheNextStart() throws Exception {
        UserReleaseActivity a = signedInStart();
        server.failNext(1, 503);
        connect(a);
        UiWait.until(() -> server.reports().size() == 1);
        JSONObject report = server.reports().get(0);
        // A 503 is reported as an HTTP error, and the report carries the control-plane evidence.
        assertEquals("control_plane_http_error", report.getString("resultCode"));
        assertNotNull(report.optJSONObject("controlPlaneEvidence"));

        // The server is down: the next report is queued, and the start after it returns sends it.
        int port = Integer.parseInt(server.origin().substring(server.origin().lastIndexOf(':') + 1));
        server.stop();
        SessionCredentialStore.Snapshot s = a.session();
        runReport(a, s, "queued-1");
        // With the server stopped the report cannot be sent, so it stays in the queue.
        assertEquals(1, ConnectionReportQueue.size(a));
        server.start(port);
        // A new activity start is what sends the queued report.
        Robolectric.buildActivity(UserReleaseActivity.class).setup();
        UiWait.until(() -> ConnectionReportQueue.pending(a, s.identity.deviceId).isEmpty());
        // The server has now received the first failure's report and the queued one.
        assertEquals(2, server.reports().size());
    }

    /** Runs the service start that was asked for last, until it publishes {@code state}. */
    private static void runServiceUntil(String state) {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = UiWait.until(() -> shadowOf(app).getNextStartedService());
        // Creates the service with the recorded start intent and delivers a start command with
        // flags 0 and start id 1.
        Robolectric.buildService(IxroLioService.class, started).create().startCommand(0, 1);
        // Polls the state the service publishes rather than any state held by the activity.
        UiWait.until(() -> state.equals(IxroLioService.currentRuntimeState(app).state));
    }

    @Test
    public void theHomeScreenShowsTheLatestAttemptsFailure() throws Exception {
        // Grants the service's state permission to the app before the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(IxroLioService.PERMISSION_STATE);
        UserReleaseActivity a = signedInStart();
        // The service has no VPN consent: its attempt fails in the service.
        connect(a);
        // No consent result has been set for the service in this test, so its attempt ends in
        // "failed".
        runServiceUntil("failed");
        UiWait.until(() -> UiWait.text(a.home.state, "Не удалось подключиться: consent_required"));
        // The next attempt fails before the service: its reason replaces the older one.
        server.stop();
        connect(a);
        // With the server stopped, the new attempt fails before any service start and its reason
        // replaces consent_required.
        UiWait.until(() -> UiWait.text(a.home.state, "Не удалось подключиться: control_plane_unreachable"));
    }

    @Test
    public void aCancelledAttemptEndsAndALaterTileAttemptIsNotReportedUnderIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(IxroLioService.PERMISSION_STATE);
        IxroLioServiceTest.giveActiveNetworkInternet(app);
        UserReleaseActivity a = signedInStart();
        connect(a);
        // A null prepare result means VPN consent is already held, so the service can begin this
        // attempt.
        ShadowVpnService.setPrepareResult(null);
        Intent started = UiWait.until(() -> shadowOf(app).getNextStartedService());
        Robolectric.buildService(IxroLioService.class, started).create().startCommand(0, 1);
        // While the attempt is running the button reads cancel, so the next tap cancels it.
        assertEquals("Отменить", a.home.connect.label());
        a.home.connect.performClick();
        UiWait.until(() -> "stopped".equals(IxroLioService.currentRuntimeState(app).state));

        OxQuickSettingsTileService tile = Robolectric.setupService(OxQuickSettingsTileService.class);
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        UiWait.forgetTileTaps();
        tile.onClick();
        // Now prepare returns an intent, so the tile's attempt fails inside the service with
        // consent_required.
        ShadowVpnService.setPrepareResult(new Intent());
        runServiceUntil("failed");
        UiWait.until(() -> UiWait.text(a.home.state, "Не удалось подключиться: consent_required"));
        // Shutting down the activity's executor and awaiting it lets any queued report tasks
        // finish before the count is checked.
        a.io.shutdown();
        assertTrue(a.io.awaitTermination(10, TimeUnit.SECONDS));
        // Neither the cancelled attempt nor the tile failure sent any report to the server.
        assertEquals(0, server.reports().size());
    }
}
