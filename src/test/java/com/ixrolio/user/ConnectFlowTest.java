package com.ixrolio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.ixrolio.user.server.ControlPlaneServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ConnectFlowTest {
    private ControlPlaneServer server;

    @Before
    public void setUp() throws Exception {
        server = new ControlPlaneServer().start();
        System.setProperty("ixrolio.api", server.origin());
        System.setProperty("ixrolio.localNet", "127.0.0.1");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("ixrolio.api");
        System.clearProperty("ixrolio.localNet");
    }

    private UserReleaseActivity signedInStart() throws Exception {
        server.createAccount("a1");
        String[] session = server.issueSession("a1");
        UserReleaseActivity first = Robolectric.buildActivity(UserReleaseActivity.class).setup().get();
        SharedPreferences prefs = first.prefs;
        SessionCredentialStore.commitCredentialMutation(prefs, () -> prefs.edit()
                .putString("token", session[0]).putString("deviceId", session[1]).apply());
        UserReleaseActivity a = Robolectric.buildActivity(UserReleaseActivity.class).setup().get();
        waitFor(GlobeLocationPolicy::hasCatalogue);
        return a;
    }

    /** Taps connect and grants the VPN consent the tap asks for. */
    static void connect(UserReleaseActivity a) {
        a.home.connect.performClick();
        Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(consent, android.app.Activity.RESULT_OK, null);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 200 && !ok; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            ok = done.getAsBoolean();
        }
        assertTrue(ok);
    }

    @Test
    public void connectFetchesTheBundleAndStartsTheServiceWithTheUsersSettings() throws Exception {
        UserReleaseActivity a = signedInStart();
        a.prefs.edit().putInt("siteTunnelMode", 1).apply();
        connect(a);
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(a.getApplication()).getNextStartedService()) != null);
        assertEquals(ConnectFlow.ACTION_CONNECT, started[0].getAction());
        assertEquals("exclude", started[0].getStringExtra("siteTunnelMode"));
        assertEquals(a.home.region(), started[0].getStringExtra("region"));
        assertTrue(a.prefs.getBoolean("connectAllowed", false));
    }

    @Test
    public void controlPlaneFailureIsReportedAndAQueuedReportIsFlushedOnTheNextStart() throws Exception {
        UserReleaseActivity a = signedInStart();
        server.failNext(1, 503);
        connect(a);
        waitFor(() -> server.reports().size() == 1);
        JSONObject report = server.reports().get(0);
        assertEquals("control_plane_http_error", report.getString("resultCode"));
        assertNotNull(report.optJSONObject("controlPlaneEvidence"));

        // The server is down: the next report is queued, and the start after it returns sends it.
        int port = Integer.parseInt(server.origin().substring(server.origin().lastIndexOf(':') + 1));
        server.stop();
        SessionCredentialStore.Snapshot s = a.session();
        new UserReleaseActivity$$ExternalSyntheticLambda441(a, 1, s.credentialEpoch, 0, s.identity, false,
                new JSONObject(), 1L, new ArrayList<>(ContentSync.apiEndpoints(a.prefs)), "p", 2000L, "srv", null,
                null, a.api(), "e", 0, NetworkFingerprint.capture(a), false, "failed", false, false, "core-start",
                "2.16", null, "queued-1", ConnectionPolicy.NetworkFilterVerdict.OPEN, System.currentTimeMillis(),
                ConnectFlow.ownerBinding(s.identity)).run();
        assertEquals(1, ConnectionReportQueue.size(a));
        server.start(port);
        Robolectric.buildActivity(UserReleaseActivity.class).setup();
        waitFor(() -> ConnectionReportQueue.pending(a, s.identity.deviceId).isEmpty());
        assertEquals(2, server.reports().size());
    }
}
