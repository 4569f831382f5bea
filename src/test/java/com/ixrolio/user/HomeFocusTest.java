/*
 * Robolectric tests of moving around the home screen by D-pad keys and by a swipe on the location
 * flag. press sends each key as a down and an up through the window's view root, so the platform's
 * focus search picks the next view, and swipe sends a slow rightward drag. The D-pad test walks
 * focus from the nav bar to connect, then to the flag, and into the location panel; the swipe test
 * checks that the panel opens only past halfway and closes after a location is chosen.
 */
package com.ixrolio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;

/** The home screen by remote (D-pad) and by a swipe on the location flag. */
@RunWith(RobolectricTestRunner.class)
public class HomeFocusTest {

    /** A remote key through the window, as the platform delivers it (focus search included). */
    private static void press(UserReleaseActivity a, int keyCode) {
        // Each down and up is followed by idling the main looper, so the focus changes have been
        // applied before the next key.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            a.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(action, keyCode));
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void dpadGoesFromTheNavToConnectToTheFlagIntoTheLocationList() {
        // visible() attaches the window, so views can take focus and receive input.
        UserReleaseActivity a = Robolectric.buildActivity(UserReleaseActivity.class).setup().visible().get();
        // The window has input focus, as on a device, so the platform handles the keys.
        ((ShadowViewRootImpl) Shadow.extract(a.getWindow().getDecorView().getViewRootImpl()))
                .callWindowFocusChanged(true);
        View home = a.nav.getChildAt(0);
        assertTrue(home.requestFocus());
        // The focused nav item draws a FocusRingDrawable as its foreground.
        assertTrue(home.getForeground().getCurrent() instanceof FocusRingDrawable);
        press(a, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(a.home.connect.isFocused());
        press(a, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(a.home.flag.isFocused());
        // Center on the focused flag opens the panel and moves focus into it.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(a.home.panel.isShown());
        assertTrue(a.home.panel.hasFocus());
    }

    @Test
    public void swipeOnTheFlagOpensThePanelPastHalfwayAndChoosingClosesIt() {
        UserReleaseActivity a = Robolectric.buildActivity(UserReleaseActivity.class).setup().visible().get();
        HomeScreen home = a.home;
        // The panel width from its layout params is the distance the swipes are measured against.
        int width = home.panel.getLayoutParams().width;
        // 0.3 of the width is short of halfway, so the panel stays closed and connect stays
        // visible.
        swipe(home.flag, 0.3f * width);
        assertFalse(home.panel.isShown());
        assertEquals(View.VISIBLE, home.connect.getVisibility());
        // 0.7 of the width is past halfway, so the panel opens fully opaque and connect is hidden.
        swipe(home.flag, 0.7f * width);
        assertTrue(home.panel.isShown());
        assertEquals(1f, home.panel.getAlpha(), 0f);
        assertEquals(View.INVISIBLE, home.connect.getVisibility());
        // Choosing the first listed location closes the panel and shows connect again.
        home.choose(HomeScreen.locations().get(0).region);
        assertFalse(home.panel.isShown());
        assertEquals(View.VISIBLE, home.connect.getVisibility());
    }

    /** A slow swipe to the right by dx. */
    private static void swipe(View view, float dx) {
        // Down at (10, 10), a move 1000 ms later by dx and an up at 2000 ms at the same point; the
        // long gaps make it a slow drag.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 10f + dx, 10f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 10f + dx, 10f, 0));
        ShadowLooper.idleMainLooper();
    }
}
