/*
 * Builds and drives the home screen. The constructor stacks the full-screen globe scene, a top
 * column with the title, flag and state line, a centred connect hit target, a version footer and a
 * hidden location panel on the end edge. start fills the views from a cached or built-in
 * catalogue, then fetches /v1/locations on the io executor and installs the answer on the main
 * thread only while the credentials still match. A panel opening value from 0 to 1 drives the
 * panel's alpha, the connect button's fade and the scene's focus, whether it comes from a tap or a
 * drag on the flag. Static helpers style the bottom nav and route D-pad focus between the stage
 * and the nav.
 */
package com.ixrolio.user;

import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.VelocityTracker;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: globe scene, connect button, location flag and panel, state line and version
 * footer. Built anew each time the home tab is shown.
 */
final class HomeScreen {
    /**
     * Holds the normalized region id written by choose; region() ignores it when it is unlisted or
     * unavailable.
     */
    static final String PREF_REGION = "selectedRegion";
    /** The last GET /v1/locations answer; cc_ so that a credential change drops it. */
    static final String PREF_LOCATIONS = "cc_locations";
    private static final String TAG = "HomeScreen";

    private final UserReleaseActivity a;
    final FrameLayout root;
    final UserReleaseActivity.ConnectSceneView scene;
    final UserReleaseActivity.ConnectButtonHitTargetView connect;
    final UserReleaseActivity.LocationFlagView flag;
    final TextView state;
    final ScrollView panel;
    /**
     * The panel's only child, holding one TextView per location; render rebuilds it from scratch.
     */
    private final LinearLayout rows;
    /** The running swipe on the flag, else null. */
    private VelocityTracker drag;
    /**
     * The X position at ACTION_DOWN in the flag's coordinates; both drag progress and tap
     * detection measure from it.
     */
    private float dragStartX;

    HomeScreen(UserReleaseActivity activity) {
        a = activity;
        WideLayoutPolicy.Frame frame = WideLayoutViews.frame(a);
        int width = a.getResources().getDisplayMetrics().widthPixels;
        int height = a.getResources().getDisplayMetrics().heightPixels;
        root = new FrameLayout(a);

        scene = new UserReleaseActivity.ConnectSceneView(a);
        scene.onPick = this::choose;
        root.addView(scene, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout top = new LinearLayout(a);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setGravity(Gravity.CENTER_HORIZONTAL);
        top.setPadding(0, a.dp(16), 0, 0);
        TextView title = a.text(a.getString(R.string.app_name), 22, Color.WHITE);
        title.setGravity(Gravity.CENTER);
        top.addView(title);
        flag = new UserReleaseActivity.LocationFlagView(a);
        flag.setOnClickListener(v -> togglePanel());
        flag.setOnTouchListener(this::onFlagTouch);
        LinearLayout.LayoutParams flagLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        flagLp.topMargin = a.dp(12);
        top.addView(flag, flagLp);
        state = a.text("", 15, Color.rgb(200, 210, 225));
        state.setGravity(Gravity.CENTER);
        state.setPadding(a.dp(16), a.dp(10), a.dp(16), 0);
        top.addView(state);
        root.addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        connect = new UserReleaseActivity.ConnectButtonHitTargetView(a);
        connect.setOnClickListener(v -> a.flow.onConnectTap());
        int radius = Math.round(WideLayoutPolicy.connectRadiusPx(frame, height, a.dp(72)));
        int halo = a.dp(WideLayoutPolicy.CONNECT_HALO_DP) / 4;
        // The hit target is a square whose side is twice the radius plus halo; for example, a
        // radius of 180 px and a halo of 10 px give a 380 px square.
        root.addView(connect, new FrameLayout.LayoutParams(2 * (radius + halo), 2 * (radius + halo),
                Gravity.CENTER));

        TextView version = a.text(versionText(a), 12, Color.rgb(120, 134, 156));
        version.setGravity(Gravity.CENTER);
        version.setPadding(0, 0, 0, a.dp(8));
        root.addView(version, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // On TV the scene's centre sits in the band below the reserved top area; there the globe
        // shrinks to stay between the state line and the version, as it does by itself on a phone.
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Gravity centres connect in the root, so shifting it by the scene centre minus half
            // the root height puts it on the globe; with a root height of 1000 and a centerY of
            // 560, the shift is 60.
            connect.setTranslationY(scene.centerY() - (b - t) / 2f);
            // Takes the smaller of the gaps above and below the centre; with centerY 560, top
            // bottom 300 and version top 950, maxRadius is min(260, 390) = 260.
            scene.maxRadius = Math.min(scene.centerY() - top.getBottom(), version.getTop() - scene.centerY());
        });

        panel = new ScrollView(a);
        rows = new LinearLayout(a);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(a.dp(8), a.dp(8), a.dp(8), a.dp(8));
        panel.addView(rows);
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(Color.argb(235, 24, 34, 54));
        panelBg.setCornerRadius(a.dp(16));
        panel.setBackground(panelBg);
        // The panel starts hidden; from then on only showProgress changes its visibility.
        panel.setVisibility(View.GONE);
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
                Math.round(GlobeLocationPolicy.panelWidth(WideLayoutPolicy.screenWidthPx(frame, width))),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
        panelLp.setMargins(0, a.dp(120), a.dp(8), a.dp(40));
        root.addView(panel, panelLp);
    }

    /** Fills the scene and flag from the catalogue, then refreshes it from the server. */
    void start() {
        // The cache is read only when no catalogue is installed, so one already installed in this
        // process is not replaced.
        if (!GlobeLocationPolicy.hasCatalogue()) {
            String cached = a.prefs.getString(PREF_LOCATIONS, "");
            if (!cached.isEmpty()) GlobeLocationPolicy.installFromJson(cached);
        }
        render();
        // Zero zoom and shift is the closed-panel view, the same values open(false) uses.
        scene.focusOn(region(), 0f, 0f);
        SessionCredentialStore.Snapshot session = a.session();
        // Without a complete identity, no request is made, and the screen keeps the cached or
        // built-in regions.
        if (!session.identity.complete()) return;
        UserReleaseActivity.ApiClient api = a.api();
        a.io.execute(() -> {
            try {
                // The request runs on the io executor; the session captured above is the one the
                // answer is later checked against.
                JSONObject body = api.get("/v1/locations", session.identity.token);
                a.main.post(() -> {
                    // An answer is dropped if the identity or credential epoch changed after the
                    // request, so one session's catalogue is not installed or cached under
                    // another.
                    if (!SessionCredentialStore.matches(a.prefs, session.identity, session.credentialEpoch)) return;
                    GlobeLocationPolicy.installFromJson(body.toString());
                    // Nothing is cached while no catalogue is installed.
                    if (!GlobeLocationPolicy.hasCatalogue()) return;
                    a.prefs.edit().putString(PREF_LOCATIONS, body.toString()).apply();
                    // Only the screen that is still the activity's current home re-renders; a
                    // replaced screen's views are no longer shown.
                    if (a.home == this) render();
                });
            } catch (Exception e) {
                // A failure is only logged by exception class; the screen keeps what it already
                // rendered.
                AppLog.w(a, TAG, "locations failed: " + e.getClass().getSimpleName());
            }
        });
    }

    /** The installed catalogue, else the built-in regions. */
    static List<GlobeLocationPolicy.Location> locations() {
        if (GlobeLocationPolicy.hasCatalogue()) return GlobeLocationPolicy.installed().locations();
        List<GlobeLocationPolicy.Location> out = new ArrayList<>();
        for (String id : GlobeLocationPolicy.knownRegions()) {
            if ("eu".equals(id)) continue; // an alias of fi
            // Each built-in region becomes a location built from a JSON object that holds only its
            // id.
            try {
                out.add(GlobeLocationPolicy.regionLocation(new JSONObject().put("id", id)));
            } catch (Exception ignored) {
                // Not reached: the id is a plain string.
            }
        }
        return out;
    }

    /** The chosen region: the stored one while listed and available, else the first available. */
    String region() {
        List<GlobeLocationPolicy.Location> all = locations();
        // An unset preference reads as the empty string before normalization.
        String stored = GlobeLocationPolicy.normalizeRegion(a.prefs.getString(PREF_REGION, ""));
        for (GlobeLocationPolicy.Location location : all) {
            if (location.region.equals(stored) && location.available) return stored;
        }
        for (GlobeLocationPolicy.Location location : all) {
            if (location.available) return location.region;
        }
        // When no location is available, the stored id is returned even if it is unlisted; render
        // then finds no match and leaves the flag as it was.
        return stored;
    }

    private String language() {
        return a.english() ? "en" : "ru";
    }

    private static String country(GlobeLocationPolicy.Location location) {
        return location.country.isEmpty() ? location.region : location.country;
    }

    private void render() {
        List<GlobeLocationPolicy.Location> all = locations();
        String chosen = region();
        scene.setPins(all, chosen);
        GlobeLocationPolicy.Location current = null;
        // If several locations share the region, the last match wins.
        for (GlobeLocationPolicy.Location location : all) {
            if (location.region.equals(chosen)) current = location;
        }
        if (current != null) flag.set(current.region, country(current), current.titleFor(language()));
        rows.removeAllViews();
        // The probe Paint checks whether the default typeface can draw the flag emoji; if it
        // cannot, the normalized country code is shown instead.
        Paint probe = new Paint();
        for (GlobeLocationPolicy.Location location : all) {
            String emoji = GlobeLocationPolicy.flagEmoji(country(location));
            String mark = !emoji.isEmpty() && probe.hasGlyph(emoji) ? emoji
                    : GlobeLocationPolicy.normalizeCountry(country(location));
            TextView row = a.text(mark + "   " + location.titleFor(language())
                    + (location.available ? "" : " · " + a.loc("недоступно")), 17,
                    location.region.equals(chosen) ? Color.rgb(64, 229, 138) : Color.WHITE);
            row.setPadding(a.dp(12), a.dp(12), a.dp(12), a.dp(12));
            row.setFocusable(true);
            // Unavailable rows are disabled, so they neither take clicks nor call choose.
            row.setEnabled(location.available);
            row.setOnClickListener(v -> choose(location.region));
            rows.addView(row);
        }
    }

    /** Keeps the chosen region and turns the globe to it. */
    void choose(String region) {
        a.prefs.edit().putString(PREF_REGION, GlobeLocationPolicy.normalizeRegion(region)).apply();
        // render recolours the rows for the new choice; open(false) then closes the panel and
        // turns the globe to the new region, and focus returns to the flag for D-pad users.
        render();
        open(false);
        flag.requestFocus();
    }

    void togglePanel() {
        open(panel.getVisibility() != View.VISIBLE);
    }

    private void open(boolean open) {
        showProgress(open ? 1f : 0f);
        // An open panel sets the scene's zoom and shift to 1, the same end values a full drag
        // reaches.
        scene.focusOn(region(), open ? 1f : 0f, open ? 1f : 0f);
        // The first row takes focus so the D-pad can move through the list at once.
        if (open && rows.getChildCount() > 0) rows.getChildAt(0).requestFocus();
    }

    /** Panel opening 0..1: the panel fades in, the connect button fades out (GlobeLocationPolicy). */
    private void showProgress(float progress) {
        panel.setVisibility(progress > 0f ? View.VISIBLE : View.GONE);
        panel.setAlpha(GlobeLocationPolicy.panelAlpha(progress));
        float fade = GlobeLocationPolicy.fadeOutAlpha(progress);
        connect.setAlpha(fade);
        // The button becomes INVISIBLE rather than GONE, so it keeps its place in the layout.
        connect.setVisibility(fade > 0f ? View.VISIBLE : View.INVISIBLE);
    }

    /** A swipe on the closed flag drags the panel open and settles it; a tap stays a click. */
    private boolean onFlagTouch(View v, MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Returning false leaves the event to the flag's normal click handling, for example
            // when the panel is already open.
            if (!GlobeLocationPolicy.shouldStartDrag(true, drag != null, panel.getVisibility() != View.VISIBLE)) {
                return false;
            }
            drag = VelocityTracker.obtain();
            dragStartX = e.getX();
        }
        // Events of a gesture that did not start a drag fall through to default handling.
        if (drag == null) return false;
        drag.addMovement(e);
        // Progress comes from the horizontal distance dragged, measured against the panel's width.
        float progress = GlobeLocationPolicy.dragProgress(e.getX(), dragStartX, panel.getLayoutParams().width);
        if (action == MotionEvent.ACTION_MOVE) {
            showProgress(progress);
            // While dragging, the scene's zoom and shifts follow progress directly instead of
            // animating through focusOn.
            scene.zoom = scene.shiftX = scene.shiftY = progress;
            scene.invalidate();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Velocity is computed in pixels per second.
            drag.computeCurrentVelocity(1000);
            // settleOpen counts a negative velocity as opening; this swipe opens to the right.
            float velocity = -drag.getXVelocity();
            drag.recycle();
            drag = null;
            // Because this listener consumes the gesture, the flag's own click detection never
            // runs, so a short tap under the touch slop resets the panel and calls performClick,
            // which runs togglePanel.
            if (action == MotionEvent.ACTION_UP
                    && Math.abs(e.getX() - dragStartX) < ViewConfiguration.get(a).getScaledTouchSlop()) {
                showProgress(0f);
                v.performClick();
            } else {
                // A cancel, or a move past the slop, settles the panel open or closed from its
                // progress and release velocity.
                open(GlobeLocationPolicy.settleOpen(progress, velocity));
            }
        }
        return true;
    }

    /** The service's state on the button and the state line. */
    void showState(IxroLioService.RuntimeState runtime) {
        // A null runtime counts as stopped.
        String phase = runtime == null ? "stopped" : runtime.state;
        boolean preparing = a.flow.preparing();
        if ("active".equals(phase)) {
            connect.set(a.loc("Отключить"), Color.rgb(32, 160, 96));
            state.setText(a.loc("Подключено") + (runtime.region == null || runtime.region.isEmpty()
                    ? "" : " · " + runtime.region));
        } else if ("connecting".equals(phase) || "validating".equals(phase) || preparing) {
            connect.set(a.loc("Отменить"), Color.rgb(200, 140, 40));
            state.setText("validating".equals(phase) ? a.loc("Проверяем маршрут…") : a.loc("Подключение…"));
        } else {
            connect.set(a.loc("Подключить"), Color.rgb(40, 120, 220));
            String reason = runtime == null ? "" : runtime.reason;
            String failure = a.flow.lastFailure();
            // A flow failure takes precedence over the service's own failure reason.
            state.setText(!failure.isEmpty() ? a.loc("Не удалось подключиться") + ": " + failure
                    : "failed".equals(phase) ? a.loc("Не удалось подключиться") + (reason.isEmpty() ? "" : ": " + reason)
                    : a.loc("Отключено"));
        }
    }

    /** "Версия …" as VersionLabel shows it, "" when there is none. */
    static String versionText(UserReleaseActivity a) {
        boolean debug = (a.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // A debuggable build passes true, which may change the label VersionLabel returns.
        String label = VersionLabel.forDisplay(a.versionName(), debug);
        return label.isEmpty() ? "" : a.loc("Версия") + " " + label;
    }

    /** Bottom nav: flat capsule buttons readable on the dark background. */
    static void styleNav(UserReleaseActivity a, LinearLayout nav) {
        nav.setPadding(a.dp(8), a.dp(6), a.dp(8), a.dp(WideLayoutPolicy.NAV_WRAP_BOTTOM_DP));
        GradientDrawable bar = new GradientDrawable();
        bar.setColor(Color.rgb(22, 30, 46));
        nav.setBackground(bar);
        float density = a.getResources().getDisplayMetrics().density;
        float ringRadius = FocusRingPolicy.navRadiusPx(density);
        float ringInset = FocusRingPolicy.extraInsetPx(FocusRingPolicy.contour(true, false), density);
        for (int i = 0; i < nav.getChildCount(); i++) {
            View child = nav.getChildAt(i);
            // Children that are not Buttons keep their own style and layout.
            if (!(child instanceof Button)) continue;
            Button button = (Button) child;
            button.setTextColor(Color.WHITE);
            button.setTextSize(13);
            GradientDrawable pill = new GradientDrawable();
            pill.setColor(Color.rgb(36, 50, 76));
            pill.setCornerRadius(a.dp(WideLayoutPolicy.NAV_CAPSULE_RADIUS_DP));
            button.setBackground(pill);
            // The shared focus ring around the pill while the button has D-pad focus.
            FocusRingDrawable ring = new FocusRingDrawable(Color.WHITE, Color.rgb(14, 20, 32), density);
            ring.setShape(FocusRingPolicy.SHAPE_ROUND_RECT, ringRadius, ringRadius, ringInset);
            StateListDrawable focus = new StateListDrawable();
            // The ring appears only in the focused state; in every other state the foreground
            // draws nothing.
            focus.addState(new int[] {android.R.attr.state_focused}, ring);
            button.setForeground(focus);
            button.setMinHeight(a.dp(40));
            button.setMinimumHeight(a.dp(40));
            // Zero width with weight 1 gives every button an equal share of the bar.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            lp.setMargins(a.dp(3), 0, a.dp(3), 0);
            button.setLayoutParams(lp);
        }
    }

    /** D-pad between the stage and the nav (RemoteFocusPolicy.stageMove); true when handled. */
    static boolean moveFocus(UserReleaseActivity a, int keyCode) {
        // Keys other than the four D-pad arrows map to 0 and are left unhandled.
        int direction = keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        if (direction == 0) return false;
        View focused = a.root.findFocus();
        // With nothing focused, any arrow enters the primary control.
        if (focused == null) return focusPrimary(a);
        // Zones: 2 is the nav, 1 is the stage and 0 is anywhere else; the nav is checked first.
        int zone = within(focused, a.nav) ? 2 : within(focused, a.stage) ? 1 : 0;
        int move = RemoteFocusPolicy.stageMove(zone, direction);
        if (move == RemoteFocusPolicy.MOVE_ENTER_CONTENT) return focusPrimary(a);
        if (move == RemoteFocusPolicy.MOVE_WITHIN_THEN_NAV) {
            View next = focused.focusSearch(direction);
            // When the next focus target is still inside the stage, false lets the default focus
            // search move there.
            if (next != null && within(next, a.stage)) return false;
            return a.nav.getChildCount() > 0 && a.nav.getChildAt(0).requestFocus();
        }
        return false;
    }

    private static boolean focusPrimary(UserReleaseActivity a) {
        // The connect button is preferred while visible; it is hidden while the panel is open.
        if (a.home != null && a.home.connect.getVisibility() == View.VISIBLE) return a.home.connect.requestFocus();
        List<View> focusables = RemoteFocusViews.focusables(a.stage);
        int entry = RemoteFocusPolicy.entryIndex(RemoteFocusViews.entrySkips(focusables, a.stage), -1);
        return entry >= 0 && focusables.get(entry).requestFocus();
    }

    private static boolean within(View view, View container) {
        // The walk stops at the first parent that is not a View, such as the window root.
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (v == container) return true;
        }
        return false;
    }
}
