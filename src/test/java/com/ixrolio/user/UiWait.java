package com.ixrolio.user;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrolio.user.server.ControlPlaneServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.Supplier;

/**
 * Test helper: find views by text, click them, wait for background work posted to the main looper,
 * and sign the app in on the control-plane stand-in.
 */
final class UiWait {
    private UiWait() {
    }

    /** Starts {@code server} as the app's API with account a1 (paid for 30 days) signed in on this device. */
    static ControlPlaneServer signedIn(ControlPlaneServer server) throws Exception {
        server.start();
        System.setProperty("ixrolio.api", server.origin());
        server.createAccount("a1").paidUntilMs = System.currentTimeMillis() + 30L * 86_400_000L;
        String[] session = server.issueSession("a1");
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(UserReleaseActivity.PREFS, Context.MODE_PRIVATE);
        SessionCredentialStore.commitCredentialMutation(prefs, () -> prefs.edit()
                .putString("token", session[0]).putString("deviceId", session[1]).commit());
        return server;
    }

    /** Forgets the tile's last tap: its claim window outlives a test while Robolectric's clock restarts. */
    static void forgetTileTaps() {
        TileInteractionPolicy taps = ReflectionHelpers.getStaticField(OxQuickSettingsTileService.class, "INTERACTION");
        taps.release(TilePolicy.Click.START);
        taps.release(TilePolicy.Click.STOP);
    }

    static <T> T until(Supplier<T> found) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T value = found.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The shown TextView whose text is exactly or contains {@code text}. */
    static TextView text(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = text(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The first shown view of a type. */
    static <T extends View> T find(View root, Class<T> type) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Clicks the nearest clickable view holding {@code text}. */
    static void click(View root, String text) {
        View v = until(() -> text(root, text));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
