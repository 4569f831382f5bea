/*
 * Data flows from show into a FIFO queue. pump moves entries into live cards, up to three at a
 * time, adding each to the bottom of a vertical column and running its entrance animation. Each
 * card ends through dismiss, started by its reading timer or a swipe; dismiss animates the card
 * out, collapse shrinks its slot, and forget drops it and calls pump again so a waiting toast
 * takes the freed place. The live list, the queue and the shared style are touched only through
 * view callbacks and animations, so all calls belong on the thread that owns the view.
 */
package com.ixrolio.user;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

// Stacked, swipe-to-dismiss toasts drawn at the top of the screen.
//
// Up to three cards are alive at once; further toasts wait in a queue.
// A card swipes away sideways or fades out when its timer expires, then
// shrinks closed so the column below relaxes into the space instead of
// snapping.
//
// The host view captures no touches of its own; only the cards respond.
public final class InAppToastHost extends FrameLayout {

    /**
     * Holds colours as packed ARGB ints. markTint of 0 means the logo keeps its own colours; info,
     * success, warning and promo are the accents chosen by kind.
     */
    public static final class Style {
        int card;
        int text;
        int muted;
        int border;
        int panel;
        int markTint;
        int info;
        int success;
        int warning;
        int promo;

        public Style(int card, int text, int muted, int border, int panel,
                     int markTint, int info, int success, int warning, int promo) {
            this.card = card;
            this.text = text;
            this.muted = muted;
            this.border = border;
            this.panel = panel;
            this.markTint = markTint;
            this.info = info;
            this.success = success;
            this.warning = warning;
            this.promo = promo;
        }
    }

    private static final int MAX_VISIBLE_CARDS = 3;
    // Reading time: a base plus time per character, capped at a maximum.
    private static final long BASE_VISIBLE_MS = 4200L;
    private static final long PER_CHAR_MS = 26L;
    private static final long MAX_VISIBLE_MS = 9_000L;

    /**
     * A horizontal move must exceed this platform distance before a touch becomes a swipe.
     */
    private final int touchSlop;
    private final LinearLayout column;

    private Style style = new Style(
            Color.rgb(16, 20, 18),       // card
            Color.WHITE,                 // text
            Color.rgb(150, 165, 158),    // muted
            Color.rgb(40, 48, 44),       // border
            Color.rgb(30, 36, 33),       // panel
            0,                           // mark tint: none, asset colours kept
            Color.rgb(56, 189, 248),     // info
            Color.rgb(64, 229, 138),     // success
            Color.rgb(241, 184, 75),     // warning
            Color.rgb(167, 139, 250));   // promo

    private final List<Card> live = new ArrayList<>();
    private final Deque<Pending> queue = new ArrayDeque<>();

    public InAppToastHost(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(8), dp(10), dp(8), 0);
        addView(column, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        setVisibility(GONE);
    }

    /**
     * A null style keeps the current one, but live cards are restyled either way.
     */
    public void setStyle(Style style) {
        if (style != null) {
            this.style = style;
        }
        for (Card card : live) {
            card.applyStyle();
        }
    }

    /**
     * A blank or null title drops the toast. A null body becomes an empty string, so Card can hide
     * the body by testing isEmpty, and a null or unknown kind falls back to the info accent.
     */
    public void show(String title, String body, String kind) {
        if (title == null || title.trim().isEmpty()) {
            return;
        }
        queue.addLast(new Pending(title.trim(), body == null ? "" : body.trim(), kind));
        pump();
    }

    /**
     * removeNow stops each card's timer and view animation so no dismiss end action runs later;
     * removing all views from the column then detaches the cards.
     */
    public void clear() {
        queue.clear();
        for (Card card : new ArrayList<>(live)) {
            card.removeNow();
        }
        live.clear();
        column.removeAllViews();
        setVisibility(GONE);
    }

    private void pump() {
        // Cards must be added to the column before enter, because enter reads the LinearLayout
        // params that addView sets here.
        while (live.size() < MAX_VISIBLE_CARDS && !queue.isEmpty()) {
            Pending pending = queue.pollFirst();
            Card card = new Card(getContext(), pending);
            live.add(card);
            column.addView(card, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            card.enter();
        }
        // Past capacity, the oldest card is dismissed.
        while (live.size() > MAX_VISIBLE_CARDS) {
            live.get(0).dismiss(0);
        }
        setVisibility(live.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * Calling pump afterwards promotes the next queued toast into the freed slot and sets the
     * final visibility.
     */
    private void forget(Card card) {
        live.remove(card);
        column.removeView(card);
        if (live.isEmpty() && queue.isEmpty()) {
            setVisibility(GONE);
        }
        pump();
    }

    private static final class Pending {
        final String title;
        final String body;
        final String kind;
        Pending(String title, String body, String kind) {
            this.title = title;
            this.body = body;
            this.kind = kind;
        }
    }

    // The app logo on a rounded plate outlined in the toast's accent colour.
    private final class MarkView extends ImageView {
        /**
         * SRC_IN paints the tint over the logo's opaque pixels and keeps their alpha, so the shape
         * stays the same.
         */
        MarkView(Context context, int accent, int fill, int tint) {
            super(context);
            setImageResource(R.drawable.orbita_logo);
            setScaleType(ScaleType.FIT_CENTER);
            if (tint != 0) {
                // A non-zero tint recolours the logo.
                setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
            }
            int pad = dp(1);
            setPadding(pad, pad, pad, pad);
            setColors(accent, fill);
        }
        void setColors(int accent, int fill) {
            // A new drawable is built on each call so that restyling does not change a background
            // shared with another view. The outline is the accent at 38% opacity, an alpha of
            // round(0.38 × 255) = 97.
            GradientDrawable plate = new GradientDrawable();
            plate.setColor(fill);
            plate.setCornerRadius(dp(13));
            plate.setStroke(dp(1), withAlpha(accent, 0.38f));
            setBackground(plate);
        }
    }

    private final class Card extends LinearLayout {
        private final Pending data;
        private final Runnable autoHide = () -> dismiss(0);
        private final MarkView mark;
        private final TextView titleView;
        private final TextView bodyView;
        /**
         * Raw screen coordinates are used because the card moves under the finger while dragging;
         * view-relative coordinates would shift with its own translation.
         */
        private float downX;
        private float downY;
        private boolean dragging;
        /**
         * Set once the card is leaving, so the timer and a swipe cannot both start a dismiss.
         */
        private boolean removed;

        Card(Context context, Pending data) {
            super(context);
            this.data = data;
            setOrientation(HORIZONTAL);
            setClickable(true);
            setFocusable(false);

            mark = new MarkView(context, accentFor(data.kind), style.panel, style.markTint);
            LinearLayout.LayoutParams markParams =
                    new LinearLayout.LayoutParams(dp(40), dp(40));
            markParams.rightMargin = dp(12);
            markParams.gravity = Gravity.CENTER_VERTICAL;
            addView(mark, markParams);

            LinearLayout text = new LinearLayout(context);
            text.setOrientation(VERTICAL);
            titleView = new TextView(context);
            titleView.setTextSize(16);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setText(data.title);
            text.addView(titleView);
            bodyView = new TextView(context);
            bodyView.setTextSize(13.5f);
            bodyView.setLineSpacing(0, 1.25f);
            bodyView.setText(data.body);
            // With no body the text block holds only the title, which then centres vertically
            // beside the mark.
            bodyView.setVisibility(data.body.isEmpty() ? GONE : VISIBLE);
            LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bodyParams.topMargin = dp(3);
            text.addView(bodyView, bodyParams);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            textParams.gravity = Gravity.CENTER_VERTICAL;
            addView(text, textParams);

            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(16), dp(15), dp(16), dp(15));
            applyStyle();
        }

        void applyStyle() {
            GradientDrawable card = new GradientDrawable();
            card.setColor(style.card);
            card.setCornerRadius(dp(18));
            card.setStroke(dp(1), style.border);
            setBackground(card);
            setElevation(dp(8));
            mark.setColors(accentFor(data.kind), style.panel);
            // The filter is cleared when the tint is 0, so switching to such a style removes an
            // earlier tint.
            mark.setColorFilter(style.markTint == 0 ? null
                    : new PorterDuffColorFilter(style.markTint, PorterDuff.Mode.SRC_IN));
            titleView.setTextColor(style.text);
            bodyView.setTextColor(style.muted);
        }

        void enter() {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
            // The 8 dp gap sits below each card so collapse can shrink it along with the card's
            // height.
            params.bottomMargin = dp(8);
            setLayoutParams(params);
            setAlpha(0f);
            setTranslationY(-dp(18));
            animate().alpha(1f).translationY(0f).setDuration(260)
                    .setInterpolator(new PathInterpolator(0.16f, 1f, 0.3f, 1f))
                    .start();
            armAutoHide();
        }

        private void armAutoHide() {
            // Removing the timer first means re-arming after a touch never leaves two pending
            // hides.
            removeCallbacks(autoHide);
            long readTime = Math.min(MAX_VISIBLE_MS, BASE_VISIBLE_MS + PER_CHAR_MS * data.body.length());
            postDelayed(autoHide, readTime);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Swipe sideways to dismiss; touching pauses the auto-hide timer
            // until the finger is released.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    dragging = false;
                    removeCallbacks(autoHide);
                    // Returning true on down is needed to receive the move and up events that
                    // follow.
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    // A swipe starts only when horizontal movement passes the slop and outweighs
                    // vertical movement, so vertical scroll-like motion is left alone.
                    if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                        dragging = true;
                    }
                    if (dragging) {
                        setTranslationX(dx);
                        // Opacity falls with distance, down to a floor of 0.25; for example, on a
                        // 400 px card a 180 px drag gives 1 − 180 / 360 = 0.5.
                        setAlpha(Math.max(0.25f, 1f - Math.abs(dx) / (getWidth() * 0.9f)));
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    float dx = event.getRawX() - downX;
                    // A cancel is handled like a release. On a 400 px card the swipe must pass 128
                    // px to dismiss; a shorter one springs back and restarts the full reading
                    // timer.
                    if (dragging && Math.abs(dx) > getWidth() * 0.32f) {
                        dismiss(dx);
                    } else {
                        springBack();
                        armAutoHide();
                    }
                    return true;
                }
                default:
                    return super.onTouchEvent(event);
            }
        }

        private void springBack() {
            animate().translationX(0f).alpha(1f).setDuration(200)
                    .setInterpolator(new PathInterpolator(0.2f, 0.9f, 0.2f, 1f))
                    .start();
        }

        void dismiss(float offsetX) {
            if (removed) {
                return;
            }
            removed = true;
            removeCallbacks(autoHide);
            animate().cancel();
            // Swipes fly off sideways; a zero offset (timeout) fades upward.
            float flyTarget = offsetX == 0 ? 0 : Math.signum(offsetX) * getWidth();
            float upward = offsetX == 0 ? -dp(10) : 0;
            animate().translationX(flyTarget).translationY(upward).alpha(0f)
                    .setDuration(200)
                    .setInterpolator(new PathInterpolator(0.4f, 0f, 1f, 1f))
                    .withEndAction(this::collapse)
                    .start();
        }

        // Relax the column around the gap instead of letting the card
        // vanish in a snap.
        private void collapse() {
            int height = getHeight();
            // A card that was never laid out has no height to shrink, so it is forgotten at once.
            if (height <= 0) {
                forget(this);
                return;
            }
            ValueAnimator shrink = ValueAnimator.ofInt(height, 0);
            shrink.setDuration(160);
            shrink.addUpdateListener(anim -> {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
                // Params can be null once the card has been detached, for example after clear.
                if (params == null) {
                    return;
                }
                params.height = (int) anim.getAnimatedValue();
                // The gap shrinks with the height; halfway through, it is round(dp(8) × 0.5).
                params.bottomMargin = Math.round(dp(8) * (1f - anim.getAnimatedFraction()));
                setLayoutParams(params);
            });
            shrink.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    forget(Card.this);
                }
            });
            shrink.start();
        }

        /**
         * Leaves the view in the column; the caller removes it.
         */
        void removeNow() {
            removed = true;
            removeCallbacks(autoHide);
            animate().cancel();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Dropping the timer here keeps a detached card from being dismissed later.
            removeCallbacks(autoHide);
        }
    }

    /**
     * Any kind other than success, warning or promo, including null, gets the info accent.
     */
    private int accentFor(String kind) {
        if ("success".equals(kind)) {
            return style.success;
        }
        if ("warning".equals(kind)) {
            return style.warning;
        }
        if ("promo".equals(kind)) {
            return style.promo;
        }
        return style.info;
    }

    /**
     * Takes alpha as a fraction from 0 to 1 and scales it to 0 to 255, keeping the colour's RGB.
     */
    private static int withAlpha(int color, float alpha) {
        return Color.argb(Math.round(alpha * 255f), Color.red(color), Color.green(color), Color.blue(color));
    }

    private int dp(float value) {
        // For example, at a density of 2.625, dp(8) is round(21.0) = 21 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // The host itself never consumes touches.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
