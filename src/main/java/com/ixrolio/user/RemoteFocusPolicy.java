/*
 * Holds stateless decision functions for remote-control focus handling. Each takes plain ints,
 * booleans, strings or arrays describing the screen and returns either a scroll amount, an index,
 * a flag or a code from the constant groups below. Callers measure the views and report which
 * screen owns focus. They call these functions and then act on the returned code. Because the
 * direction arguments are compared with View focus directions, callers pass Android's own
 * direction values straight through.
 */
package com.ixrolio.user;

import android.view.KeyEvent;
import android.view.View;

final class RemoteFocusPolicy {
    /**
     * Results of locationFocus.
     */
    static final int FOCUS_NOWHERE = 0;
    static final int FOCUS_IN_CONTENT = 1;
    static final int FOCUS_ELSEWHERE = 2;

    /**
     * Where focus currently sits; input to locationFocus and locationMove.
     */
    static final int LOC_AT_OTHER = 0;
    static final int LOC_AT_PANEL = 1;
    static final int LOC_AT_FLAG = 2;
    static final int LOC_AT_CHROME = 3;

    static final int LOC_KEEP = 0;
    static final int LOC_TO_ROW = 1;
    static final int LOC_TO_FLAG = 2;

    /**
     * Results of locationMove.
     */
    static final int LOC_MOVE_DEFAULT = 0;
    static final int LOC_MOVE_TO_FLAG = 1;
    static final int LOC_MOVE_TO_ROW = 2;
    static final int LOC_MOVE_STAY = 3;
    /**
     * Results of connectSideMove.
     */
    static final int SIDE_DEFAULT = 0;
    static final int SIDE_STAY = 1;
    static final int SIDE_TO_FLAG = 2;
    static final int ZONE_OTHER = 0;
    static final int ZONE_CONTENT = 1;
    static final int ZONE_NAV = 2;
    /**
     * Results of stageMove.
     */
    static final int MOVE_DEFAULT = 0;
    static final int MOVE_WITHIN = 1;
    static final int MOVE_WITHIN_THEN_NAV = 2;
    static final int MOVE_ENTER_CONTENT = 3;

    /**
     * Results of onboardingTarget.
     */
    static final int TARGET_PRIMARY = 0;
    static final int TARGET_CONSENT = 1;
    static final int TARGET_PERM_0 = 2;
    static final int TARGET_PERM_1 = 3;
    /**
     * Results of refocusAfterRebuild, read again by placeAfterRebuild, mustClaim and
     * refocusInPlace.
     */
    static final int REFOCUS_NONE = 0;
    static final int REFOCUS_SAME_ROLE = 1;
    static final int REFOCUS_PRIMARY = 2;
    static final int REFOCUS_NAV_TAB = 3;
    /**
     * Results of surfaceChange.
     */
    static final int SURFACE_SAME = 0;
    static final int SURFACE_FORWARD = 1;
    static final int SURFACE_BACK = 2;
    /**
     * Results of owner, passed on to refocusAfterRebuild.
     */
    static final int OWNER_STAGE = 0;
    static final int OWNER_SURVEY = 1;
    static final int OWNER_ONBOARDING = 2;
    /**
     * Results of nestedMove.
     */
    static final int NESTED_NONE = 0;
    static final int NESTED_INTO_CHILD = 1;
    static final int NESTED_OUT_TO_PARENT = 2;

    private static final int DIR_LEFT = View.FOCUS_LEFT;
    private static final int DIR_UP = View.FOCUS_UP;
    private static final int DIR_RIGHT = View.FOCUS_RIGHT;
    private static final int DIR_DOWN = View.FOCUS_DOWN;

    private RemoteFocusPolicy() {}

    /**
     * Returns scrollY minus (row bottom minus viewport height minus foot height), floored at 0.
     * For example, scrollY 400, rowTop 900, rowHeight 100, viewportH 600 and footH 100 give 400 -
     * 300 = 100.
     */
    static int scrollToClearFoot(int scrollY, int rowTop, int rowHeight, int viewportH, int footH) {
        return Math.max(0, scrollY - (rowTop + rowHeight - viewportH - footH));
    }

    static int liftAboveFoot(int viewTop, int scrollY, int rowTop, int rowHeight, int viewportH, int footH) {
        int scroll = scrollToClearFoot(scrollY, rowTop, rowHeight, viewportH, footH);
        // The result is capped by how far the view sits below its row's top. With scroll 100,
        // viewTop 950 and rowTop 900, the result is 50.
        int cap = Math.max(0, viewTop - rowTop);
        return Math.min(scroll, cap);
    }

    /**
     * Unpaged scrolling passes delta through unchanged. When paged, the result keeps the sign of
     * delta but may shrink to 0. For example, delta 500 with contentH 2000, scrollY 1700 and
     * chromeTop 100 leaves room 200, so 200 is returned.
     */
    static int pageScrollAllowed(int delta, boolean paged, int contentH, int overscroll, int scrollY,
            int viewportH, int footH, int chromeTop) {
        if (!paged) return delta;
        if (delta < 0) {
            int lift = Math.max(0, scrollY + viewportH - footH - chromeTop - overscroll);
            return -Math.min(-delta, lift);
        }
        int room = Math.max(0, contentH - scrollY - chromeTop);
        return Math.min(delta, room);
    }

    static int pageReveal(boolean paged, int delta, int headroom, int lift) {
        if (!paged || lift <= 0 || delta == 0) return 0;
        // Headroom sets the size when it is non-zero, otherwise delta does. For example, headroom
        // 0, delta -80 and lift 50 give -50.
        int mag = Math.abs(headroom != 0 ? headroom : delta);
        mag = Math.min(mag, lift);
        return delta < 0 ? -mag : mag;
    }

    /**
     * The three arrays are parallel, and textLen and spanEnd must be at least as long as
     * spanStart. The first pass picks a non-empty span that covers its whole text and starts more
     * than half that text before focusOffset, preferring the largest end. For example, textLen 10,
     * span 0..10 and focusOffset 6 qualify because 12 > 10. The fallback picks the span with the
     * latest start before focusOffset. The result is -1 when no span fits.
     */
    static int entryFromNav(int[] spanStart, int[] spanEnd, int[] textLen, int focusOffset) {
        int count = spanStart == null ? 0 : spanStart.length;
        int best = -1;
        for (int i = 0; i < count; i++) {
            if (spanEnd[i] <= spanStart[i]) continue;
            boolean fullyBehind = (spanEnd[i] - spanStart[i]) == textLen[i]
                && (focusOffset - spanStart[i]) * 2 > textLen[i];
            if (fullyBehind && (best < 0 || spanEnd[i] > spanEnd[best])) best = i;
        }
        if (best >= 0) return best;
        for (int i = 0; i < count; i++) {
            if (spanEnd[i] <= spanStart[i] || spanStart[i] >= focusOffset) continue;
            if (best < 0 || spanStart[i] > spanStart[best]) best = i;
        }
        return best;
    }

    static int entryIndex(boolean[] skip, int focusedIndex) {
        int count = skip == null ? 0 : skip.length;
        if (count == 0) return -1;
        // A valid focused index wins even if it is marked skip.
        if (focusedIndex >= 0 && focusedIndex < count) return focusedIndex;
        for (int i = 0; i < count; i++) {
            if (!skip[i]) return i;
        }
        // When every entry is skipped, index 0 is returned rather than -1.
        return 0;
    }

    static int preferredEntry(int preSetup, int current) {
        return preSetup >= 0 ? preSetup : current;
    }

    /**
     * screenKeyOf splits this back at the first slash, so the round trip only holds when screenKey
     * itself contains no slash.
     */
    static String surfaceKey(String screenKey, String subKey) {
        return subKey == null ? screenKey : screenKey + "/" + subKey;
    }

    static int surfaceChange(String from, String to, int focusNow) {
        if (from == null || to == null) return SURFACE_FORWARD;
        if (from.equals(to)) return SURFACE_SAME;
        // Counts as going back only when nothing holds focus and both keys share the screen part.
        // For example, "home/a" to "home/b" with focusNow -1 gives SURFACE_BACK, while focusNow 2
        // gives SURFACE_FORWARD.
        if (focusNow < 0 && screenKeyOf(from).equals(screenKeyOf(to))) return SURFACE_BACK;
        return SURFACE_FORWARD;
    }

    private static String screenKeyOf(String key) {
        int slash = key.indexOf('/');
        return slash < 0 ? key : key.substring(0, slash);
    }

    static int indexAfterRebuild(String lastKey, int oldIndex, String[] afterKeys) {
        int count = afterKeys == null ? 0 : afterKeys.length;
        if (count == 0) return -1;
        int best = -1;
        if (lastKey != null) {
            for (int i = 0; i < count; i++) {
                if (!lastKey.equals(afterKeys[i])) continue;
                // Among matching keys, the one nearest oldIndex wins, and ties keep the earlier
                // one. With keys [A,B,A], lastKey A and oldIndex 1, the result is 0.
                if (best < 0 || Math.abs(i - oldIndex) < Math.abs(best - oldIndex)) best = i;
            }
        }
        if (best >= 0) return best;
        // With no match or a null lastKey, the old index is clamped into 0..count-1.
        return Math.max(0, Math.min(count - 1, oldIndex));
    }

    static int placeAfterRebuild(int target, String lastKey, int lastIndex, String[] afterKeys,
            int freshPick) {
        int count = afterKeys == null ? 0 : afterKeys.length;
        if (count == 0) return -1;
        // A same-role refocus, or no earlier position, uses the caller's fresh pick instead of
        // matching keys.
        if (target == REFOCUS_SAME_ROLE || lastIndex < 0) return freshPick;
        return indexAfterRebuild(lastKey, lastIndex, afterKeys);
    }

    static int locationFocus(boolean launchBlocked, boolean firstRun, boolean hasConnectFlag,
            boolean stageFocusable, int location) {
        // A blocked launch overrides every location.
        if (launchBlocked) return FOCUS_NOWHERE;
        if (location == LOC_AT_PANEL) {
            return !firstRun ? FOCUS_ELSEWHERE : FOCUS_NOWHERE;
        }
        if (location == LOC_AT_FLAG) return firstRun && stageFocusable ? FOCUS_IN_CONTENT : FOCUS_NOWHERE;
        if (location == LOC_AT_CHROME && hasConnectFlag) {
            return firstRun ? FOCUS_IN_CONTENT : FOCUS_ELSEWHERE;
        }
        return FOCUS_NOWHERE;
    }

    static int stageMove(int stageIndex, int direction) {
        if (direction != DIR_UP && direction != DIR_DOWN
                && direction != DIR_LEFT && direction != DIR_RIGHT) return MOVE_DEFAULT;
        // Only the four arrows are handled here. On stage 2, up enters the content and other
        // arrows stay within; on stage 1, down moves within and then to the nav.
        if (stageIndex == 2) return direction == DIR_UP ? MOVE_ENTER_CONTENT : MOVE_WITHIN;
        if (stageIndex == 1) return direction == DIR_DOWN ? MOVE_WITHIN_THEN_NAV : MOVE_WITHIN;
        return MOVE_DEFAULT;
    }

    static int locationMove(boolean firstRun, int location, int direction) {
        // Location overrides apply only on first run. On the flag, up and down fall through to the
        // default.
        if (!firstRun) return LOC_MOVE_DEFAULT;
        if (location == LOC_AT_PANEL) {
            if (direction == DIR_LEFT) return LOC_MOVE_TO_FLAG;
            if (direction == DIR_RIGHT) return LOC_MOVE_STAY;
            return LOC_MOVE_DEFAULT;
        }
        if (location == LOC_AT_FLAG) {
            if (direction == DIR_RIGHT) return LOC_MOVE_TO_ROW;
            if (direction == DIR_LEFT) return LOC_MOVE_STAY;
        }
        return LOC_MOVE_DEFAULT;
    }

    static boolean mustClaim(boolean took, int target, boolean viewHasFocus, boolean viewFocusable) {
        if (took) return false;
        if (target == REFOCUS_NONE) return false;
        // Claiming requires that nothing else took focus, that some refocus is wanted, and that
        // the view can take focus but lacks it.
        return viewFocusable && !viewHasFocus;
    }

    static boolean refocusInPlace(boolean took, int target, boolean viewHasFocus) {
        return !took && target == REFOCUS_SAME_ROLE && !viewHasFocus;
    }

    static boolean pageTakesFocus(int adapterPage, int currentItem) {
        return adapterPage == currentItem;
    }

    static boolean safeChoiceFirst(boolean disruptive, boolean safeCanAccept) {
        return disruptive && safeCanAccept;
    }

    static boolean isRemoteKey(int keyCode) {
        // Relies on KeyEvent ordering: this range spans up, down, left, right and center, and the
        // next range spans the four diagonals.
        if (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER) {
            return true;
        }
        if (keyCode >= KeyEvent.KEYCODE_DPAD_UP_LEFT
            && keyCode <= KeyEvent.KEYCODE_DPAD_DOWN_RIGHT) return true;
        return keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
            || keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_TAB
            || keyCode == KeyEvent.KEYCODE_BUTTON_A;
    }

    static int choiceEntry(boolean hasActivePage, int current, int firstOptional) {
        if (hasActivePage) return -1;
        // Gives -1 while a page is active or when current is outside 0..firstOptional-1. With
        // firstOptional 3, current 2 is kept and 3 gives -1.
        return current >= 0 && current < firstOptional ? current : -1;
    }

    static int onboardingBack(int step, boolean hasActivePage) {
        if (hasActivePage) return BACK_PASS;
        // Back steps onboarding only when no page is active and the step is past the first.
        return step > 0 ? BACK_STEP : BACK_PASS;
    }

    static final int BACK_PASS = 0;
    static final int BACK_STEP = 1;

    static int owner(boolean onboardingShown, boolean surveyShown) {
        // Onboarding takes priority over the survey, which takes priority over the stage.
        return onboardingShown ? OWNER_ONBOARDING : surveyShown ? OWNER_SURVEY : OWNER_STAGE;
    }

    static int refocusAfterRebuild(boolean somethingHadFocus, boolean focusViewDetached,
            int owner, boolean navSelected, boolean stageReady) {
        // Nothing is refocused while some view still holds focus, or when the focused view was
        // detached. Onboarding never asks for a refocus here.
        if (somethingHadFocus || focusViewDetached) return REFOCUS_NONE;
        if (owner == OWNER_SURVEY) return navSelected ? REFOCUS_SAME_ROLE : REFOCUS_NAV_TAB;
        if (owner == OWNER_STAGE && stageReady) return REFOCUS_PRIMARY;
        return REFOCUS_NONE;
    }

    static int onboardingTarget(int page, boolean consentGiven, int activePerm) {
        if (page == 1) return consentGiven ? TARGET_PRIMARY : TARGET_CONSENT;
        if (page == 2) {
            // Permission indexes other than 0 or 1 fall back to the primary target.
            return activePerm == 0 ? TARGET_PERM_0 : activePerm == 1 ? TARGET_PERM_1 : TARGET_PRIMARY;
        }
        return TARGET_PRIMARY;
    }

    static int connectSideMove(boolean firstRun, int direction, boolean onConnectFlag) {
        if (!firstRun) return SIDE_DEFAULT;
        // Only first run redirects; right goes to the flag only when already on it.
        if (direction == DIR_RIGHT) return onConnectFlag ? SIDE_TO_FLAG : SIDE_STAY;
        if (direction == DIR_LEFT) return SIDE_STAY;
        return SIDE_DEFAULT;
    }

    static int nestedMove(int direction, boolean outerHandles, boolean canMovePageNested) {
        // Right is checked first, so a right press never leads out to the parent.
        if (direction == DIR_RIGHT && outerHandles) return NESTED_INTO_CHILD;
        if (direction == DIR_LEFT && canMovePageNested) return NESTED_OUT_TO_PARENT;
        return NESTED_NONE;
    }

}
