package com.ixrolio.user;

import android.animation.ValueAnimator;

/**
 * The globe's focus animation: on every frame of the ValueAnimator it hands five fixed from/to
 * pairs plus the animator to ConnectSceneView.animateFocus.
 */
public final class GlobeFocusAnimation implements ValueAnimator.AnimatorUpdateListener {
    /**
     * Fields are not declared in parameter order: toShiftY comes right after fromYaw. The call
     * below passes them in the order of the target's parameters.
     */
    public final UserReleaseActivity.ConnectSceneView view;
    public final float fromYaw;
    public final float toShiftY;
    public final float toYaw;
    public final float fromPitch;
    public final float toPitch;
    public final float fromZoom;
    public final float toZoom;
    public final float fromShiftX;
    public final float toShiftX;
    public final float fromShiftY;

    /**
     * The floats are read once here, so later changes in the view do not alter an animation
     * already running with this listener.
     */
    public GlobeFocusAnimation(UserReleaseActivity.ConnectSceneView view, float fromYaw, float toYaw,
            float fromPitch, float toPitch, float fromZoom, float toZoom, float fromShiftX, float toShiftX,
            float fromShiftY, float toShiftY) {
        this.view = view;
        this.fromYaw = fromYaw;
        this.toYaw = toYaw;
        this.fromPitch = fromPitch;
        this.toPitch = toPitch;
        this.fromZoom = fromZoom;
        this.toZoom = toZoom;
        this.fromShiftX = fromShiftX;
        this.toShiftX = toShiftX;
        this.fromShiftY = fromShiftY;
        this.toShiftY = toShiftY;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        UserReleaseActivity.ConnectSceneView.animateFocus(view, fromYaw, toYaw, fromPitch, toPitch, fromZoom, toZoom,
                fromShiftX, toShiftX, fromShiftY, toShiftY, valueAnimator);
    }
}
