/*
 * Converts screen density into focus-ring pixel sizes and maps control flags to shape and contour
 * codes for FocusRingDrawable; each method is pure arithmetic on its arguments.
 */
package com.ixrolio.user;

/** Dependency-free geometry for the shared two-color focus ring. */
final class FocusRingPolicy {
    private static final float STROKE_DP = 2f;
    private static final float NAV_PILL_RADIUS_DP = 22f;
    private static final float NAV_PILL_GAP_DP = 3f;
    private static final float TIGHT_CLEARANCE_DP = 1.5f;
    static final int SHAPE_ROUND_RECT = 0;
    static final int SHAPE_CIRCLE = 1;
    static final int CONTOUR_BOUNDS = 0;
    static final int CONTOUR_NAV_PILL = 1;
    static final int CONTOUR_TIGHT = 2;
    private FocusRingPolicy() {}

    static float strokeOuterPx(float density) { return STROKE_DP * density; }
    static float strokeInnerPx(float density) { return density; }
    static float insetPx(float density) { return 1.5f * density; }
    static boolean show(boolean suppressed,boolean hasFocus,boolean fallbackActive){
        return !suppressed&&hasFocus&&!fallbackActive;}
    static boolean focusLostInScroller(boolean hadWindowFocus,boolean hasFocus){
        return hadWindowFocus&&!hasFocus;}
    static int shape(boolean circle){
        return circle?SHAPE_CIRCLE:SHAPE_ROUND_RECT;}
    /**
     * A nav pill takes precedence over tightWrap when both are set.
     */
    static int contour(boolean navPill,boolean tightWrap){
        return navPill?CONTOUR_NAV_PILL:tightWrap?CONTOUR_TIGHT:CONTOUR_BOUNDS;}
    static float extraInsetPx(int contour,float density){  // negative values push the ring outside the bounds
        // At density 2 the depth is 9 px. The nav pill result is 6 − 9 = −3, which puts the ring's
        // inner edge 6 px inside the bounds; the tight result is −12, which puts it 3 px outside.
        if(contour==CONTOUR_NAV_PILL)return navPillGapPx(density)-depthPx(density);
        if(contour==CONTOUR_TIGHT)return -(depthPx(density)+TIGHT_CLEARANCE_DP*density);
        return 0f;}
    static float depthPx(float density){  // inset plus both strokes
        return insetPx(density)+strokeOuterPx(density)+strokeInnerPx(density);
    }
    /**
     * The ring's outer edge lies at inset plus extraInset from the bounds. For the nav pill
     * contour this sum is exactly zero at any density, so it does not count as outside.
     */
    static boolean drawsOutside(float extraInset,float density){
        return insetPx(density)+extraInset<0f;
    }
    static float navPillGapPx(float density){
        return NAV_PILL_GAP_DP*density;
    }
    static float navRadiusPx(float density){
        return (NAV_PILL_RADIUS_DP*density)+depthPx(density);
    }
    static float radiusPx(float radius,float fallback,float centerOffset){
        return Math.max(0f,(radius<0f?fallback:radius)-centerOffset);
    }
    /**
     * In a 40 by 20 rectangle a radius of 30 is cut to 10, half the shorter side.
     */
    static float fitRadiusPx(float radius,float width,float height){
        return Math.max(0f,Math.min(radius,Math.min(width,height)*0.5f));
    }
}
