/*
 * Drives the settings screen of the user activity with the admin flag set. It then checks that
 * what the taps store is what a connect reads: the site-rule store, the direct-first policy and
 * the extras that withUserSettings puts on a connect intent. Other tests cover the language switch
 * and the refusal of unparsable site rules. They also cover the help link, which opens as a view
 * intent on phones and as a QR dialog on TV.
 */
package com.ixrolio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private UserReleaseActivity a;

    @Before
    public void setUp() {
        a = Robolectric.buildActivity(UserReleaseActivity.class).setup().get();
        a.prefs.edit().putBoolean("accountAdmin", true).apply();
        a.showSettings();
    }

    @Test
    public void settingsChangedOnTheScreenAreWhatTheConnectReads() throws Exception {
        UiWait.click(a.stage, "Указанные сайты — без VPN");
        UiWait.find(a.stage, EditText.class)
                .setText("https://Example.org/path\n10.0.0.0/8");
        UiWait.click(a.stage, "Сохранить сайты");
        // The VK preset adds both a site domain and an app package to the exclude lists.
        UiWait.click(a.stage, "VK");
        UiWait.click(a.stage, "Блокировать рекламу");
        UiWait.click(a.stage, "Сначала напрямую");

        // The direct-first tap must enable the policy for the wifi key.
        assertTrue(DirectFirstPolicy.enabled(a.prefs, "wifi"));
        LocalTrafficPolicyStore.PolicyState stored = LocalTrafficPolicyStore.prepare(a, null);
        assertEquals("exclude", stored.siteMode);
        assertTrue(stored.siteRules.domains.contains("example.org"));
        assertTrue(stored.siteRules.domains.contains("vk.com"));
        assertTrue(stored.siteRules.ipCidrs.contains("10.0.0.0/8"));
        assertFalse(stored.adblockRequested);

        // The connect intent must carry the stored app mode as the string exclude, with the
        // preset's package in its rules.
        Intent connect = IxroLioService.withUserSettings(new Intent(), a.prefs);
        assertEquals("exclude", connect.getStringExtra("appTunnelMode"));
        assertTrue(connect.getStringExtra("appTunnelRules").contains("com.vk.im"));
        assertFalse(connect.getBooleanExtra("adBlocker", true));
        // Preparing from the connect intent must give the same canonical site rules as preparing
        // from stored settings alone.
        LocalTrafficPolicyStore.PolicyState sent = LocalTrafficPolicyStore.prepare(a, connect);
        assertEquals("exclude", sent.siteMode);
        assertEquals(stored.siteRules.canonicalSignatureInput(), sent.siteRules.canonicalSignatureInput());
    }

    @Test
    public void englishSwitchChangesTheText() {
        assertNotNull(UiWait.text(a.stage, "Сайты без VPN"));
        UiWait.click(a.stage, "English");
        // Language index 1 is the English choice; switching must redraw both the stage and the
        // navigation.
        assertEquals(1, a.prefs.getInt("selectedLanguage", 0));
        assertNotNull(UiWait.text(a.stage, "Sites outside the VPN"));
        assertNotNull(UiWait.text(a.nav, "Settings"));
    }

    @Test
    public void invalidSiteRuleIsRefused() {
        // Each bad rule is saved next to a valid one. The whole save is refused, so the stored
        // rules stay empty, and the error names the bad line.
        for (String bad : new String[] {"bad_host!", "fe80::1:"}) {
            UiWait.find(a.stage, EditText.class)
                    .setText("example.org\n" + bad);
            UiWait.click(a.stage, "Сохранить сайты");
            assertEquals("", a.prefs.getString("siteTunnelRules", ""));
            assertNotNull(UiWait.text(a.stage, "Правило не распознано: " + bad));
        }
    }

    @Test
    public void telegramButtonOpensTheLink() {
        UiWait.click(a.stage, "Написать в Telegram");
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The help link is converted to its native scheme before the view intent is built.
        assertEquals(TelegramLink.toNativeScheme(SettingsScreen.HELP_TELEGRAM), opened.getDataString());
    }

    @Test
    public void televisionGetsTheLinkAsQr() {
        // With the leanback feature, the same tap opens a dialog holding a QR bitmap instead of
        // starting an activity.
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        UiWait.click(a.stage, "Написать в Telegram");
        Dialog handoff = ShadowDialog.getLatestDialog();
        View content = handoff.findViewById(android.R.id.content);
        ImageView qr = UiWait.find(content, ImageView.class);
        assertNotNull(qr);
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
        assertNotNull(UiWait.text(content, "откроется Telegram."));
    }
}
