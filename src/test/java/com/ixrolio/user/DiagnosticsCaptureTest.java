/*
 * Robolectric test of the diagnostics capture in settings: a tap writes a JSON snapshot, shares it
 * through a content provider by a send intent wrapped in a chooser, and the provider serves only
 * files it has indexed. The test logs a line with a bearer token, a token pair and an IPv4
 * address, then checks that the shared log has them redacted, that the probe, VPN-cycle and
 * failover sections exist and that the snapshot is indexed under its id. Last, it checks that the
 * provider refuses a name outside the index and an encoded parent-directory path.
 */
package com.ixrolio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsCaptureTest {
    @Test
    public void settingsCaptureWritesSanitizedSnapshotAndSharesIt() throws Exception {
        System.setProperty("ixrolio.localNet", "127.0.0.1");
        UserReleaseActivity activity = Robolectric.buildActivity(UserReleaseActivity.class).setup().get();
        // Each of the three sensitive values in this line must appear only in redacted form in the
        // snapshot.
        AppLog.w(activity, "Test", "auth Bearer abcDEF0123456789 token=s3cr3t peer 198.51.100.7");
        activity.showSettings();
        UiWait.click(activity.stage, "Диагностика");

        // The start asked for the notification permission first; the share comes as a chooser.
        Intent chooser = UiWait.until(() -> {
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Skips earlier starts, such as the permission request, and returns only a chooser.
            return started != null && Intent.ACTION_CHOOSER.equals(started.getAction()) ? started : null;
        });
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The send intent lets the receiver read the URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Matches the provider authority and a file named diagnostic- followed by digits and
        // dashes, ending in .json.
        assertTrue(uri.toString(), uri.toString().matches("content://com\\.ixrolio\\.user\\.diagnostics/diagnostic-[0-9-]+\\.json"));

        JSONObject snapshot;
        // The snapshot is read through the content resolver, the same way a receiver would read
        // it.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            snapshot = new JSONObject(out.toString("UTF-8"));
        }
        String log = snapshot.getJSONArray("log").toString();
        assertTrue(log, log.contains("Bearer [redacted]") && log.contains("token=[redacted]") && log.contains("[ip]"));
        assertFalse(log, log.contains("abcDEF0123456789") || log.contains("s3cr3t") || log.contains("198.51.100.7"));
        JSONObject probes = snapshot.getJSONObject("probes");
        assertTrue(probes.toString(), probes.has("plan") && probes.has("tcp") && probes.has("whitelist")
                && probes.getJSONObject("dataplane").has("failurePhase"));
        // The first recorded VPN cycle is "stopped", as no connection was made.
        assertEquals("stopped", snapshot.getJSONArray("vpnCycles").getJSONObject(0).getString("state"));
        assertTrue(snapshot.getJSONObject("adaptiveFailover").has("rungs"));
        // The index pairs the snapshot's id with the shared URI.
        assertTrue(DiagnosticSnapshotManager.INDEX.contains(snapshot.getString("id"), uri.toString()));

        // Neither an unindexed file name nor an encoded path leading up to the app's preferences
        // may open; each must throw SecurityException, and an open that succeeds fails the test.
        for (String bad : new String[] {"connection.log", "..%2Fshared_prefs%2Fixrolio-user.xml"}) {
            try {
                activity.getContentResolver().openInputStream(
                        Uri.parse("content://com.ixrolio.user.diagnostics/" + bad)).close();
                fail(bad + " opened");
            } catch (SecurityException expected) {
            }
        }
    }
}
