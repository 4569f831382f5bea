/*
 * Robolectric tests of UserReleaseActivity. The first checks that the home screen shows its scene,
 * connect button and flag with four navigation items, and that choosing another location updates
 * the flag, is stored in the app's preferences and is read back by a fresh activity. The second
 * checks that a connection report that cannot reach the API waits in a queue keyed by device id,
 * and that reports are neither sent nor queued for a device that is no longer signed in.
 */
package com.ixrolio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UserReleaseActivityTest {

    /**
     * setup() takes the activity through create, start and resume before returning it, and each
     * call builds a new instance over the same application preferences.
     */
    private static UserReleaseActivity start() {
        return Robolectric.buildActivity(UserReleaseActivity.class).setup().get();
    }

    @Test
    public void homeShowsSceneButtonFlagAndChoosingALocationChangesTheFlag() {
        UserReleaseActivity a = start();
        HomeScreen home = a.home;
        assertNotNull(home);
        assertTrue(home.scene.isShown());
        assertTrue(home.connect.isShown());
        assertTrue(home.flag.isShown());
        assertEquals(4, a.nav.getChildCount());
        String before = home.flag.region;
        home.flag.performClick();
        assertTrue(home.panel.isShown());
        // Keeps the last location whose region differs from the current flag, so the later choice
        // is sure to change it.
        String other = null;
        for (GlobeLocationPolicy.Location location : HomeScreen.locations()) {
            if (!location.region.equals(before)) other = location.region;
        }
        home.choose(other);
        assertEquals(other, home.flag.region);
        assertNotEquals(before, home.flag.region);
        assertEquals(other, a.prefs.getString(HomeScreen.PREF_REGION, ""));
        // The choice survives a new start.
        assertEquals(other, start().home.flag.region);
    }

    @Test
    public void reportIsQueuedWhenTheServerIsDownAndNotSentForAnotherSession() throws Exception {
        UserReleaseActivity a = start();
        SharedPreferences prefs = a.prefs;
        // The session snapshot is taken after these credentials are written, so s carries token t1
        // and device d1 for both reports below.
        SessionCredentialStore.commitCredentialMutation(prefs,
                () -> prefs.edit().putString("token", "t1").putString("deviceId", "d1").apply());
        SessionCredentialStore.Snapshot s = a.session();
        // No server on the API origin: the POST fails and the report waits in the queue.
        System.setProperty("ixrolio.api", "https://127.0.0.1:9");
        try {
            ConnectFlowTest.runReport(a, s, "r1");
            assertEquals(1, ConnectionReportQueue.pending(a, "d1").size());
            // Another session: its flush sees nothing of d1, and a d1 report is neither sent nor queued.
            SessionCredentialStore.commitCredentialMutation(prefs,
                    () -> prefs.edit().putString("token", "t2").putString("deviceId", "d2").apply());
            a.flow.flushQueuedReports();
            ConnectFlowTest.runReport(a, s, "r2");
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            // The whole queue still holds just the r1 entry, so the flush under d2 neither sent
            // nor dropped it and r2 was not added.
            assertEquals(1, ConnectionReportQueue.size(a));
            assertEquals(0, ConnectionReportQueue.pending(a, "d2").size());
        } finally {
            // The property is process-wide, so clearing it here keeps later tests in the same JVM
            // off the unreachable origin.
            System.clearProperty("ixrolio.api");
        }
    }
}
