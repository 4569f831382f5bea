package com.ixrolio.user;

/**
 * Pure wide-screen (TV) geometry decisions — no framework, no Robolectric needed.
 */
final class WideLayoutPolicy {
  /** {@code View.GONE} without the framework import. */
  static final int VIEW_GONE = 8;
  /** {@code Configuration.UI_MODE_TYPE_TELEVISION} without the framework import. */
  static final int UI_MODE_TYPE_TELEVISION = 4;

  /** Content-column width in dp. */
  static final int COLUMN_DP = 560;
  /** Thin TV safe margins above and below the content. */
  static final int TV_SAFE_TOP_DP = 14;
  static final int TV_SAFE_BOTTOM_DP = 14;
  /** Extra top offset on onboarding screens. */
  static final int ONB_VIEWPORT_TOP_DP = 44;
  /** Onboarding body padding on TV. */
  static final int ONB_BODY_TOP_DP = 12;
  static final int ONB_BODY_BOTTOM_DP = 12;
  static final int ONB_FOOT_OVERLAP_DP = 12;
  /** Estimated onboarding foot height with and without the mark. */
  static final int ONB_FOOT_ESTIMATE_DP = 149;
  static final int ONB_FOOT_BARE_ESTIMATE_DP = 104;
  static final int ONB_MARK_TOP_DP = 16;

  /** Space reserved above and below the home connect band. */
  static final int HOME_TOP_RESERVED_DP = 196;
  static final int HOME_BOTTOM_RESERVED_DP = 84;
  /** Minimum connect radius and its halo. */
  static final int CONNECT_RADIUS_FLOOR_DP = 64;
  static final int CONNECT_HALO_DP = 34;
  /** Gap between the picker and the globe. */
  static final int PICKER_GLOBE_GAP_DP = 12;

  /** Bottom-nav capsule geometry. */
  static final int NAV_CAPSULE_RADIUS_DP = 30;
  static final int NAV_WRAP_BOTTOM_DP = 10;

  private WideLayoutPolicy() {}

  /** Resolved side/top/bottom offsets for one window. */
  static final class Frame {
    final boolean television;
    /** Side/top/bottom offsets, column width, and the viewport density factor. */
    final int sidePx, topPx, bottomPx, columnPx;
    final float density;

    private Frame(boolean television, int sidePx, int topPx, int bottomPx, int columnPx, float density) {
      this.television = television;
      this.sidePx = sidePx;
      this.topPx = topPx;
      this.bottomPx = bottomPx;
      this.columnPx = columnPx;
      this.density = density;
    }

    static final Frame LEGACY = new Frame(false, 0, 0, 0, 0, 1f);
  }

  static Frame frame(boolean television, int widthPx, int heightPx, float density) {
    // Off TV every caller gets the shared zero-offset LEGACY frame, so each helper below falls
    // back to its phone value.
    if (!television) return Frame.LEGACY;
    // A non-positive density would zero every dp size, so it is treated as 1.
    float d = density > 0f ? density : 1f;
    // The column never exceeds the window, and a negative width counts as 0. For example, width
    // 1920 at density 2 gives min(1920, 1120) = 1120, so the side offset is 400.
    int columnPx = Math.min(Math.max(0, widthPx), Math.round(COLUMN_DP * d));
    int sidePx = Math.max(0, (widthPx - columnPx) / 2);
    // Top and bottom use the same safe inset.
    return new Frame(true, sidePx, Math.round(TV_SAFE_TOP_DP * d),
        Math.round(TV_SAFE_BOTTOM_DP * d), columnPx, d);
  }

  /** Drawing width for the render surfaces — the column on TV, the window otherwise. */
  static float screenWidthPx(Frame frame, float viewportWidthPx) {
    return frame.television ? frame.columnPx : viewportWidthPx;
  }

  private static float homeBandPx(Frame frame, int heightPx) {
    // The band is the height left after 280dp is reserved, and it never goes negative. For
    // example, height 1080 at density 2 gives 1080 - 560 = 520.
    return Math.max(0f, heightPx - (HOME_TOP_RESERVED_DP + HOME_BOTTOM_RESERVED_DP) * frame.density);
  }

  /** On TV, centred in the band below the reserved top area. */
  static float connectCenterYPx(Frame frame, int heightPx, float phoneCenterYPx) {
    if (!frame.television) return phoneCenterYPx;
    return HOME_TOP_RESERVED_DP * frame.density + homeBandPx(frame, heightPx) / 2f;
  }

  /** Never bigger than the phone radius, never below the floor on TV. */
  static float connectRadiusPx(Frame frame, int heightPx, float phoneRadiusPx) {
    if (!frame.television) return phoneRadiusPx;
    // The 68dp taken from the band equals twice CONNECT_HALO_DP. For example, a 520px band at
    // density 2 gives (520 - 136) / 2 = 192.
    float band = (homeBandPx(frame, heightPx) - 68f * frame.density) / 2f;
    // The phone radius is applied last, so it wins even when it is below the floor.
    return Math.min(phoneRadiusPx, Math.max(CONNECT_RADIUS_FLOOR_DP * frame.density, band));
  }

  /** Shrinks the globe on TV to fit; never enlarges it. */
  static float globeScale(Frame frame, float globePx, float worldFullPx) {
    // A non-positive world width returns 1 instead of dividing by it. The result always lies in
    // [0, 1].
    return (!frame.television || worldFullPx <= 0f)
        ? 1f : Math.max(0f, Math.min(1f, globePx / worldFullPx));
  }

  /** Side inset that centres full-width dialogs on the column. */
  static int dialogSidePx(Frame frame, boolean dialogFillsWidth, int decorWidthPx) {
    return !frame.television || !dialogFillsWidth
        ? 0 : Math.max(0, (decorWidthPx - frame.columnPx) / 2);
  }

  static int dialogSafePx(Frame frame, boolean dialogFillsWidth, int phoneMarginPx) {
    return !frame.television || !dialogFillsWidth ? 0 : Math.max(0, phoneMarginPx);
  }

  /** Fixed onboarding body padding on TV. */
  static int onboardingBodyTopPx(Frame frame, int measuredPx) {
    return !frame.television ? measuredPx : Math.round(ONB_BODY_TOP_DP * frame.density);
  }

  static int onboardingBodyBottomPx(Frame frame, int measuredPx) {
    return !frame.television ? measuredPx : Math.round(ONB_BODY_BOTTOM_DP * frame.density);
  }

  /** Viewport bottom reserve on TV, less the body padding. */
  static int onboardingViewportBottomPx(Frame frame, int reservePx) {
    // The reserve minus the body padding, floored at 0. For example, a 60px reserve at density 2
    // gives 60 - 24 = 36.
    return !frame.television ? 0 : Math.max(0, reservePx - Math.round(ONB_BODY_BOTTOM_DP * frame.density));
  }

  /** On TV only the overlap counts. */
  static int footCoverPx(Frame frame, int measuredDp, int overlapDp) {
    // On TV the measured value is ignored. The overlap is returned as given, clamped at 0.
    return !frame.television ? measuredDp : Math.max(0, overlapDp);
  }

  /** On TV the hidden back button is removed from layout. */
  static int onboardingHiddenBackVisibility(Frame frame, int measuredVisibility) {
    return !frame.television ? measuredVisibility : VIEW_GONE;
  }

  /** On TV onboarding opens unscrolled. */
  static int onboardingEntryScrollPx(Frame frame, int targetScrollPx) {
    return !frame.television ? targetScrollPx : 0;
  }

  /** Clearance for the fixed bottom navigation on TV. */
  static int scrollBottomInsetPx(Frame frame) {
    return !frame.television ? 0 : Math.round(40f * frame.density);
  }

  /**
   * Interpolates the picker centre from {@code startX} toward the clamped target by
   * {@code progress}, never past {@code maxX}. Off TV or at zero progress returns {@code maxX}.
   */
  static float pickerCenterXPx(Frame frame, float startX, float maxX, float spacingPx,
      float halfPickerPx, float halfGlobePx, float progress) {
    if (!frame.television || progress <= 0f) return maxX;
    // The left limit keeps the whole picker on screen and leaves the gap beside the globe. It is
    // computed in column coordinates, hence the sidePx subtraction.
    float minX = Math.max(halfPickerPx,
        spacingPx - frame.sidePx - halfGlobePx - halfPickerPx - PICKER_GLOBE_GAP_DP * frame.density);
    // Progress above 1 is clamped, and the result never lies to the right of maxX.
    return Math.min(maxX, startX + (minX - startX) * Math.min(1f, progress));
  }

  /** Estimated onboarding foot height, with or without the mark. */
  static int onboardingFootEstimateDp(boolean hasMark) {
    return hasMark ? ONB_FOOT_ESTIMATE_DP : ONB_FOOT_BARE_ESTIMATE_DP;
  }

  static boolean television(int configurationUiModeType, boolean hasLeanbackFeature) {
    // Either signal alone marks the device as a television.
    return configurationUiModeType == UI_MODE_TYPE_TELEVISION || hasLeanbackFeature;
  }
}
