package com.ixrolio.user;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Context-aware glue between {@link WideLayoutPolicy}'s decisions and the View
 * tree. Everything degrades to {@link WideLayoutPolicy.Frame#LEGACY} off TV.
 */
final class WideLayoutViews {
  /**
   * Original padding of dialog content views; content roots that already have
   * a layout listener are marked with an empty entry.
   */
  private static final Map<View, int[]> DIALOG_BASE =
      Collections.synchronizedMap(new WeakHashMap<>());

  private WideLayoutViews() {}

  static WideLayoutPolicy.Frame frame(Context ctx) {
    UiModeManager ui = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
    // A missing UiModeManager counts as an undefined mode, so only the leanback feature can still
    // select TV.
    int mode = ui == null ? Configuration.UI_MODE_TYPE_UNDEFINED : ui.getCurrentModeType();
    PackageManager pm = ctx.getPackageManager();
    boolean leanback = pm != null && pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
    return WideLayoutPolicy.frame(
        WideLayoutPolicy.television(mode, leanback), dm.widthPixels, dm.heightPixels, dm.density);
  }

  /** Pads the root into the TV column. */
  static void inset(ViewGroup root, WideLayoutPolicy.Frame f) {
    if (!f.television) return;
    root.setPadding(f.sidePx, f.topPx, f.sidePx, f.bottomPx);
    root.setClipToPadding(false);
  }

  /** Backdrops that must keep filling the frame despite the inset. */
  static FrameLayout.LayoutParams bleed(FrameLayout.LayoutParams full, WideLayoutPolicy.Frame f) {
    if (!f.television) return full;
    // The negative margins exactly cancel the root padding from inset(), so the view spans the
    // whole window.
    full.setMargins(-f.sidePx, -f.topPx, -f.sidePx, -f.bottomPx);
    return full;
  }

  /** Anchored to the column edges — no-op on phones. */
  static FrameLayout.LayoutParams edge(FrameLayout.LayoutParams lp, WideLayoutPolicy.Frame f) {
    if (!f.television) return lp;
    lp.setMargins(f.sidePx, f.topPx, f.sidePx, f.bottomPx);
    return lp;
  }

  /** Scroll viewports beneath the fixed bottom nav. */
  static LinearLayout.LayoutParams underNav(LinearLayout.LayoutParams lp, WideLayoutPolicy.Frame f) {
    if (!f.television) return lp;
    lp.bottomMargin = WideLayoutPolicy.scrollBottomInsetPx(f);
    return lp;
  }

  /** Narrows framework dialog content to the TV column, re-applied on every layout. */
  static void narrow(Window w, WideLayoutPolicy.Frame f) {
    if (!f.television || w == null) return;
    View decor = w.findViewById(android.R.id.content);
    if (!(decor instanceof ViewGroup)) return;
    // An empty entry marks a content root that already has a listener, so repeated calls attach
    // only one. The weak keys drop entries once the views are collected.
    if (DIALOG_BASE.containsKey(decor)) return;
    DIALOG_BASE.put(decor, new int[0]);
    decor.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
        narrowNow(w, (ViewGroup) decor, f, true));
    narrowNow(w, (ViewGroup) decor, f, false);
  }

  private static void narrowNow(Window w, ViewGroup decor, WideLayoutPolicy.Frame f, boolean relayout) {
    if (!f.television) return;
    View content = decor.getChildAt(0);
    if (content == null) return;
    int[] base = DIALOG_BASE.get(content);
    // The base padding is captured only the first time. Each pass then adds the inset to the
    // original padding, so the inset is not added again on every layout.
    if (base == null) {
      base = new int[] {content.getPaddingLeft(), content.getPaddingTop(),
          content.getPaddingRight(), content.getPaddingBottom()};
      DIALOG_BASE.put(content, base);
    }
    // Only full-width dialogs are narrowed.
    boolean maxed = w.getAttributes().width == ViewGroup.LayoutParams.MATCH_PARENT;
    // Full-width dialogs also get the TV safe top/bottom inset.
    int side = WideLayoutPolicy.dialogSidePx(f, maxed,
        decor.getWidth() > 0 ? decor.getWidth() : decor.getResources().getDisplayMetrics().widthPixels);
    int top = WideLayoutPolicy.dialogSafePx(f, maxed, f.topPx);
    int bottom = WideLayoutPolicy.dialogSafePx(f, maxed, f.bottomPx);
    // Decor width is 0 before the first layout, so the display width stands in when the side inset
    // is computed.
    int padLeft = base[0] + side, padTop = base[1] + top, padRight = base[2] + side, padBottom = base[3] + bottom;
    // Returning when the padding already matches keeps each layout callback from posting the same
    // padding again.
    if (content.getPaddingLeft() == padLeft && content.getPaddingTop() == padTop
        && content.getPaddingRight() == padRight && content.getPaddingBottom() == padBottom) return;
    // During a layout pass, defer the padding change.
    if (relayout) content.post(() -> content.setPadding(padLeft, padTop, padRight, padBottom));
    else content.setPadding(padLeft, padTop, padRight, padBottom);
  }
}
