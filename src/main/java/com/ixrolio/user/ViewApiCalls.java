/*
 * Static helpers that forward to the platform View setters for the default focus highlight and the
 * system gesture exclusion rects.
 */
package com.ixrolio.user;

import android.graphics.Rect;

import java.util.List;

public final class ViewApiCalls {
    public static void setDefaultFocusHighlight(UserReleaseActivity.ConnectButtonHitTargetView view, boolean enabled) {
        view.setDefaultFocusHighlightEnabled(enabled);
    }

    public static void setGestureExclusionRects(UserReleaseActivity.LocationFlagView view, List<Rect> rects) {
        view.setSystemGestureExclusionRects(rects);
    }
}
