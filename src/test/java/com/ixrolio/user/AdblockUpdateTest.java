/*
 * Tests that the ad-block update manager fetches rule sets from a local control-plane server and
 * promotes or refuses them. The server's origin is handed over through the "ixrolio.api" system
 * property. setUp allows ad-blocking, checks that the bundled rule set is active, then starts a
 * ProtocolCoreRunner whose config reads the active rule-set file. Every update call uses the
 * runner's validateAdblockCandidate as the check and flags a reload through a callback. tearDown
 * stops the runner before the server and clears the property.
 */
package com.ixrolio.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixrolio.user.server.ControlPlaneServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdblockUpdateTest {
    /**
     * Route: anything matching the local binary rule set at the active-file path goes to the block
     * outbound; everything else goes to direct.
     */
    private static final String CONFIG = "{\"outbounds\":[{\"type\":\"direct\",\"tag\":\"direct\"},"
            + "{\"type\":\"block\",\"tag\":\"block\"}],\"route\":{\"rule_set\":[{\"tag\":\"adblock\",\"type\":\"local\","
            + "\"format\":\"binary\",\"path\":\"rulesets/adblock-active.srs\"}],"
            + "\"rules\":[{\"rule_set\":\"adblock\",\"outbound\":\"block\"}],\"final\":\"direct\"}}";
    private ControlPlaneServer server;
    private ProtocolCoreRunner runner;
    private Context context;
    private SharedPreferences prefs;
    /**
     * Set only by update's reload callback and never reset, so it shows that a reload happened at
     * least once in the test.
     */
    private boolean reloaded;

    @Before
    public void setUp() throws Exception {
        server = new ControlPlaneServer().start();
        System.setProperty("ixrolio.api", server.origin());
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("ixrolio-user", Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before the policy store and the
        // update run.
        prefs.edit().putBoolean("adblockAllowed", true).commit();
        // Precondition for every test: before any download, the active variant is the bundled one.
        assertEquals("bundled", LocalTrafficPolicyStore.prepare(context, null).activeAdblockVariant);
        runner = new ProtocolCoreRunner(Robolectric.setupService(IxroLioService.class));
        runner.start(CONFIG, ProtocolCoreRunner.TunnelSettings.empty());
    }

    @After
    public void tearDown() {
        runner.stop();
        server.stop();
        System.clearProperty("ixrolio.api");
    }

    private boolean update() {
        return AdblockUpdateManager.update(context, runner::validateAdblockCandidate, () -> reloaded = true);
    }

    private static byte[] rules(String text) {
        // ISO-8859-1 turns each char, the \1 included, into exactly one byte, so rules("good")
        // gives 8 bytes: the 4-byte header and then the text.
        return ("SRS\1" + text).getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void newRuleSetIsActivatedAndAnUnchangedManifestDownloadsNothing() throws Exception {
        byte[] srs = rules("trackers");
        server.publishFilter("2026.01.02.1", 3, srs);
        assertTrue(update());
        assertTrue(reloaded);
        LocalTrafficPolicyStore.PolicyState next = LocalTrafficPolicyStore.prepare(context, null);
        assertEquals("current:2026.01.02.1", next.activeAdblockVariant);
        assertEquals(LocalTrafficPolicyStore.sha256Bytes(srs), next.activeAdblockSha);
        assertArrayEquals(srs, Files.readAllBytes(new File(LocalTrafficPolicyStore.rulesetDirectory(context),
                LocalTrafficPolicyStore.ADBLOCK_ACTIVE_FILE).toPath()));

        prefs.edit().remove("adblockUpdateLastCheckedAtMs").commit(); // a day later
        // With the last-check time gone, update must contact the server again. The version is
        // unchanged, so exactly one request follows and the status is not-modified.
        int requests = server.requestCount();
        assertFalse(update());
        assertEquals("not-modified", prefs.getString("adblockUpdateStatus", ""));
        assertEquals(requests + 1, server.requestCount());
    }

    @Test
    public void rulesOfTheBundledVersionAreAppliedWithTheirOwnBytes() throws Exception {
        // Marking the bundled state applied first gives loadApplied a baseline. The published
        // filter then carries the version the test name calls bundled, and its own bytes must
        // still win.
        assertTrue(LocalTrafficPolicyStore.markApplied(context, LocalTrafficPolicyStore.prepare(context, null), "applied"));
        byte[] srs = rules("same version");
        server.publishFilter("2025.01.01.1", 3, srs);
        assertTrue(update());
        assertTrue(LocalTrafficPolicyStore.markApplied(context, LocalTrafficPolicyStore.prepare(context, null), "applied"));
        LocalTrafficPolicyStore.PolicyState applied = LocalTrafficPolicyStore.loadApplied(context);
        assertEquals("current:2025.01.01.1", applied.activeAdblockVariant);
        assertEquals(LocalTrafficPolicyStore.sha256Bytes(srs), applied.activeAdblockSha);
    }

    @Test
    public void spoiledFiltersAreRefusedAndTheActiveSetStays() throws Exception {
        server.publishFilter("2026.01.02.1", 3, rules("good"));
        assertTrue(update());
        // Rows are arguments for publishSpoiledFilter: a field name and value to override, a
        // boolean switch, and substitute bytes. Each row spoils the filter in a different single
        // way.
        Object[][] spoils = {{"minCoreVersion", "1.12.0", false, null}, {null, null, true, null},
                {null, null, false, rules("other")}};
        // Suffixes 2, 3 and 4 follow the active suffix 1, so each spoiled filter is newer and is
        // not skipped as not-modified.
        int n = 2;
        for (Object[] spoil : spoils) {
            // Clears both the last-check and next-attempt times so each iteration really attempts
            // a download instead of waiting.
            prefs.edit().remove("adblockUpdateLastCheckedAtMs").remove("adblockUpdateNextAttemptAtMs").commit();
            server.publishSpoiledFilter("2026.01.02." + n++, 3, rules("spoiled"), (String) spoil[0], spoil[1],
                    (Boolean) spoil[2], (byte[]) spoil[3]);
            assertFalse(update());
            assertEquals("failed", prefs.getString("adblockUpdateStatus", ""));
            assertEquals("current:2026.01.02.1", LocalTrafficPolicyStore.prepare(context, null).activeAdblockVariant);
        }
    }
}
