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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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

    /** The first view whose text (or an EditText's hint) ends with the given text. */
    static <T extends View> T find(View root, String text) {
        if (root instanceof EditText && String.valueOf(((EditText) root).getHint()).equals(text)) return (T) root;
        if (root instanceof TextView && !(root instanceof EditText)
                && ((TextView) root).getText().toString().endsWith(text)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void click(String text) {
        View v = find(a.stage, text);
        assertNotNull(text, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsChangedOnTheScreenAreWhatTheConnectReads() throws Exception {
        click("Указанные сайты — без VPN");
        ((EditText) find(a.stage, "Домены, адреса или подсети — по одному в строке"))
                .setText("https://Example.org/path\n10.0.0.0/8");
        click("Сохранить сайты");
        click("VK");
        click("Блокировать рекламу");
        click("Сначала напрямую");

        assertTrue(DirectFirstPolicy.enabled(a.prefs, "wifi"));
        LocalTrafficPolicyStore.PolicyState stored = LocalTrafficPolicyStore.prepare(a, null);
        assertEquals("exclude", stored.siteMode);
        assertTrue(stored.siteRules.domains.contains("example.org"));
        assertTrue(stored.siteRules.domains.contains("vk.com"));
        assertTrue(stored.siteRules.ipCidrs.contains("10.0.0.0/8"));
        assertFalse(stored.adblockRequested);

        Intent connect = IxroLioService.withUserSettings(new Intent(), a.prefs);
        assertEquals("exclude", connect.getStringExtra("appTunnelMode"));
        assertTrue(connect.getStringExtra("appTunnelRules").contains("com.vk.im"));
        assertFalse(connect.getBooleanExtra("adBlocker", true));
        LocalTrafficPolicyStore.PolicyState sent = LocalTrafficPolicyStore.prepare(a, connect);
        assertEquals("exclude", sent.siteMode);
        assertEquals(stored.siteRules.canonicalSignatureInput(), sent.siteRules.canonicalSignatureInput());
    }

    @Test
    public void englishSwitchChangesTheText() {
        assertNotNull(find(a.stage, "Сайты без VPN"));
        click("English");
        assertEquals(1, a.prefs.getInt("selectedLanguage", 0));
        assertNotNull(find(a.stage, "Sites outside the VPN"));
        assertNotNull(find(a.nav, "Settings"));
    }

    @Test
    public void invalidSiteRuleIsRefused() {
        ((EditText) find(a.stage, "Домены, адреса или подсети — по одному в строке"))
                .setText("example.org\nbad_host!");
        click("Сохранить сайты");
        assertEquals("", a.prefs.getString("siteTunnelRules", ""));
        assertNotNull(find(a.stage, "Правило не распознано: bad_host!"));
    }

    @Test
    public void telegramButtonOpensTheLink() {
        click("Написать в Telegram");
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(TelegramLink.toNativeScheme(SettingsScreen.HELP_TELEGRAM), opened.getDataString());
    }

    @Test
    public void televisionGetsTheLinkAsQr() {
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        click("Написать в Telegram");
        Dialog handoff = ShadowDialog.getLatestDialog();
        View content = handoff.findViewById(android.R.id.content);
        ImageView qr = findQr(content);
        assertNotNull(qr);
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
        assertNotNull(find(content, "откроется Telegram."));
    }

    private static ImageView findQr(View root) {
        if (root instanceof ImageView) return (ImageView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ImageView found = findQr(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
