/*
 * Builds and runs the promo-code dialog, where one box holds a form column and a result column and
 * only one is visible at a time. The state of the PromoCellsView is the shared flag: the text
 * watcher mirrors the normalized input into it, failures mark it ERROR, a successful redeem marks
 * it DONE, and showState reads it to pick the column. apply checks the code and the session, locks
 * the form, starts the sweeping fill and sends the request on the activity's io executor. It then
 * posts the outcome back to the main thread and runs the refresh Runnable. Cells and Fill hold the
 * drawing for the code boxes and the busy band.
 */
package com.ixrolio.user;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The promo-code dialog. Apply ({@link PromoApplyClick}) redeems the code with
 * {@code POST /v1/promo/redeem {code}} → {@code {days, subscription}}; the state refresh
 * ({@link PromoStateRefresh}) shows the form or the result, stops the busy fill and gives the field
 * its focus back.
 */
final class PromoDialog {
    /**
     * Enforced by the input's LengthFilter, so the cells view never has to draw more than 24
     * boxes.
     */
    static final int MAX_LEN = 24;
    /**
     * Lets apply find the result label by tag inside the result column instead of keeping a field
     * for it.
     */
    static final String RESULT_TAG = "promo.result";

    private PromoDialog() {
    }

    /**
     * Returns the dialog after it is shown; a non-null code is typed into the field before
     * showing, as if the user had entered it.
     */
    static Dialog show(UserReleaseActivity a, String code) {
        // One palette flag decides the ink, muted and accent colors and the dialog style together,
        // so the cells, status and fill match the theme.
        boolean light = SurveyViews.lightPalette();
        int ink = light ? Color.rgb(20, 26, 38) : Color.WHITE;
        int muted = light ? Color.rgb(90, 100, 120) : Color.rgb(154, 167, 189);
        int accent = light ? Color.rgb(40, 120, 220) : Color.rgb(64, 196, 255);
        Dialog dialog = new Dialog(a, light ? R.style.OxDialogLight : R.style.OxDialog);

        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(a.dp(24), a.dp(22), a.dp(24), a.dp(18));
        ImageView coupon = new ImageView(a);
        coupon.setImageResource(R.drawable.ic_promo_coupon);
        box.addView(coupon, new LinearLayout.LayoutParams(a.dp(56), a.dp(56)));
        TextView title = a.text(a.loc("Промокод"), 20, ink);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        box.addView(title);

        // The form holds everything needed to enter a code; showState hides it once the cells view
        // reaches DONE.
        LinearLayout form = column(a);
        TextView hint = a.text(a.loc("Введите промокод, чтобы продлить подписку."), 14, muted);
        hint.setGravity(Gravity.CENTER);
        form.addView(hint);
        EditText input = new EditText(a);
        input.setSingleLine(true);
        input.setHint(a.loc("Код"));
        input.setTextColor(ink);
        input.setHintTextColor(muted);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // AllCaps upper-cases typed text as it arrives, and LengthFilter caps it at MAX_LEN, so
        // normalize mostly just strips whitespace.
        input.setFilters(new InputFilter[] {new InputFilter.AllCaps(), new InputFilter.LengthFilter(MAX_LEN)});
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        form.addView(input, matchWidth(a));
        UserReleaseActivity.PromoCellsView cells = new UserReleaseActivity.PromoCellsView(a, ink, accent);
        form.addView(cells, matchWidth(a));
        TextView status = a.text("", 13, muted);
        status.setGravity(Gravity.CENTER);
        form.addView(status, matchWidth(a));
        Button apply = SurveyViews.button(a, a.loc("Применить"), true);
        // The fill is a translucent copy of the accent (alpha 90 of 255), set as the button's
        // foreground so it is drawn over the label.
        UserReleaseActivity.PromoActionFill fill = new UserReleaseActivity.PromoActionFill(
                Color.argb(90, Color.red(accent), Color.green(accent), Color.blue(accent)));
        apply.setForeground(fill);
        form.addView(apply, matchWidth(a));
        // The lambda can use dialog because it is an effectively final local assigned above.
        form.addView(button(a, a.loc("Отмена"), v -> dialog.dismiss()), matchWidth(a));

        // Starts GONE; only showState makes it visible, after a redeem sets the cells to DONE.
        LinearLayout result = column(a);
        result.setVisibility(View.GONE);
        TextView resultText = a.text("", 18, ink);
        resultText.setTag(RESULT_TAG);
        resultText.setTypeface(Typeface.DEFAULT_BOLD);
        resultText.setGravity(Gravity.CENTER);
        result.addView(resultText, matchWidth(a));
        result.addView(button(a, a.loc("Готово"), v -> dialog.dismiss()), matchWidth(a));

        box.addView(form, matchWidth(a));
        box.addView(result, matchWidth(a));

        // Bundles the three views showState needs besides those passed to it directly.
        UserReleaseActivity.PromoViews views = new UserReleaseActivity.PromoViews(cells, status, apply);
        // The same Runnable runs when the dialog is shown, after each redeem attempt and after
        // "enter another code", so every path ends in one refresh.
        Runnable showState = new PromoStateRefresh(a, dialog, form, result, input, fill, views);
        // The listener keeps the views built here, so a click always acts on this dialog's form.
        apply.setOnClickListener(new PromoApplyClick(
                a, input, dialog, form, apply, status, cells, showState, result));
        // Resetting the cells to NORMAL is what makes showState swap back from the result to the
        // form.
        result.addView(button(a, a.loc("Ввести другой код"), v -> {
            input.setText("");
            cells.setState(UserReleaseActivity.PromoCellsView.NORMAL);
            status.setText("");
            showState.run();
        }), matchWidth(a));
        // Only afterTextChanged does work: it runs once the Editable holds the filtered text.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Read before setCode, because setCode itself turns ERROR back into NORMAL and the
                // old state would be lost; the red status message is cleared only when an error
                // was shown.
                boolean wasError = cells.state() == UserReleaseActivity.PromoCellsView.ERROR;
                cells.setCode(normalize(s.toString()));
                if (wasError) status.setText("");
            }
        });
        // Lets the keyboard's Done key submit; the return value tells the editor the action was
        // handled.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            apply.performClick();
            return true;
        });
        // setText goes through the filters and the text watcher, so a prefilled code is
        // upper-cased, capped at 24 characters and shown in the cells.
        if (code != null) input.setText(code);

        dialog.setContentView(box);
        // Refreshing from the show listener ensures the focus and keyboard request happen while
        // the dialog is showing, since showState returns early otherwise.
        dialog.setOnShowListener(d -> showState.run());
        dialog.show();
        WideLayoutViews.narrow(dialog.getWindow(), WideLayoutViews.frame(a));
        return dialog;
    }

    /** Apply: validates the code, locks the form and redeems it off the main thread. */
    static void apply(UserReleaseActivity a, EditText input, Dialog dialog, LinearLayout form, Button apply,
            TextView status, UserReleaseActivity.PromoCellsView cells, Runnable showState, LinearLayout result) {
        // Drops a repeat request while one is in flight, including one coming from the Done key
        // through performClick.
        if (!apply.isEnabled()) return;
        // The same normalization the cells display uses, so the code sent matches what the user
        // sees; all-whitespace input becomes empty and fails here.
        String code = normalize(input.getText().toString());
        if (code.isEmpty()) {
            fail(a, status, cells, a.loc("Введите промокод"));
            return;
        }
        // One snapshot is taken on the main thread so the token, the credential epoch and the
        // later subscription update all refer to the same session.
        SessionCredentialStore.Snapshot session = a.session();
        if (!session.identity.complete()) {
            fail(a, status, cells, a.loc("Войдите в аккаунт, чтобы применить промокод"));
            return;
        }
        // Both controls stay disabled until showState re-enables them after the answer arrives.
        apply.setEnabled(false);
        input.setEnabled(false);
        // Uses the hint color so the busy message looks neutral, in contrast to the red fail
        // color.
        status.setTextColor(input.getCurrentHintTextColor());
        status.setText(a.loc("Проверяем промокод…"));
        // The check keeps apply working if the button's foreground is not the promo fill.
        if (apply.getForeground() instanceof UserReleaseActivity.PromoActionFill) {
            ((UserReleaseActivity.PromoActionFill) apply.getForeground()).start();
        }
        UserReleaseActivity.ApiClient api = a.api();
        // The network call runs off the main thread; no view is touched until the post back to
        // main below.
        a.io.execute(() -> {
            JSONObject answer = null;
            String error;
            try {
                // A non-null answer means success; error stays null only on this path.
                answer = api.post("/v1/promo/redeem", session.identity.token, new JSONObject().put("code", code));
                error = null;
            } catch (UserReleaseActivity.ApiClient.ApiError e) {
                // A terminal session error becomes the "session" key; any other API error keeps
                // its server code, for example promo_used.
                error = a.endSessionIfTerminal(session.identity, session.credentialEpoch,
                        e.status, e.code, e.description) ? "session" : e.code;
            } catch (Exception e) {
                // A non-API failure maps to the empty key, which message turns into the generic
                // connection text.
                error = "";
            }
            // Copied into final locals because the main-thread lambda may only capture effectively
            // final values.
            final JSONObject redeemed = answer;
            final String failure = error;
            a.main.post(() -> {
                if (redeemed != null) {
                    // Missing or non-positive days falls back to the plain "applied" text; for
                    // days = 30 the text is "+30 " plus the localized word for 30 days.
                    int days = redeemed.optInt("days", 0);
                    String added = days > 0 ? "+" + days + " " + a.loc(SurveyOverlayView.daysWord(days))
                            : a.loc("Промокод применён");
                    a.toasts.show(a.loc("Промокод применён"), added, "promo");
                    // The subscription is applied against the snapshot taken before the request.
                    a.content().applySubscription(session, redeemed.optJSONObject("subscription"));
                    cells.setState(UserReleaseActivity.PromoCellsView.DONE);
                    // Found through RESULT_TAG; the null check keeps a missing label from
                    // throwing.
                    TextView text = result.findViewWithTag(RESULT_TAG);
                    if (text != null) text.setText(added);
                    status.setText("");
                } else {
                    fail(a, status, cells, message(a, failure));
                }
                // A dismissed dialog is not refreshed; the cells state, toast and subscription
                // have already been updated.
                if (dialog.isShowing()) showState.run();
            });
        });
    }

    /** The form or the result, the busy fill stopped, the field focused again. */
    static void showState(UserReleaseActivity a, Dialog dialog, LinearLayout form, LinearLayout result, EditText input,
            UserReleaseActivity.PromoActionFill fill, UserReleaseActivity.PromoViews views) {
        // DONE is the only state that shows the result; NORMAL and ERROR both keep the form.
        boolean done = views.cells.state() == UserReleaseActivity.PromoCellsView.DONE;
        form.setVisibility(done ? View.GONE : View.VISIBLE);
        result.setVisibility(done ? View.VISIBLE : View.GONE);
        // Stopped and controls re-enabled on every refresh, undoing the lock that apply sets.
        fill.stop();
        views.apply.setEnabled(true);
        input.setEnabled(true);
        // Focus and keyboard are only requested for a visible form.
        if (done || !dialog.isShowing()) return;
        input.requestFocus();
        input.setSelection(input.getText().length());
        // After layout, so the keyboard attaches to a laid-out field.
        input.post(() -> {
            InputMethodManager ime = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (ime != null && input.isInTouchMode()) ime.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /** The server's promo codes are upper-case letters, digits and dashes; spaces are dropped. */
    static String normalize(String raw) {
        // Whitespace anywhere is removed, so "ab 12" becomes "AB12"; null gives an empty string,
        // which apply rejects.
        return raw == null ? "" : raw.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
    }

    static String message(UserReleaseActivity a, String code) {
        // A null code is treated like an unknown one and gets the generic message.
        switch (code == null ? "" : code) {
            case "promo_invalid": return a.loc("Такого промокода нет");
            case "promo_used": return a.loc("Этот промокод уже использован");
            case "promo_expired": return a.loc("Срок действия промокода истёк");
            case "session": return a.loc("Сессия завершена. Войдите снова.");
            default: return a.loc("Не удалось применить промокод. Проверьте связь и попробуйте снова.");
        }
    }

    /**
     * Marking the cells ERROR draws every box red until the next edit.
     */
    private static void fail(UserReleaseActivity a, TextView status, UserReleaseActivity.PromoCellsView cells,
            String message) {
        status.setTextColor(Color.rgb(255, 107, 107));
        status.setText(message);
        cells.setState(UserReleaseActivity.PromoCellsView.ERROR);
    }

    /**
     * Secondary buttons take the non-primary style; only Apply uses the primary one.
     */
    private static Button button(UserReleaseActivity a, String label, View.OnClickListener onClick) {
        Button b = SurveyViews.button(a, label, false);
        b.setOnClickListener(onClick);
        return b;
    }

    private static LinearLayout column(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        return column;
    }

    /**
     * A new params object each call, because a LayoutParams instance should not be shared by
     * several views.
     */
    private static LinearLayout.LayoutParams matchWidth(UserReleaseActivity a) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = a.dp(8);
        return lp;
    }

    /** Drawing of {@link UserReleaseActivity.PromoCellsView}: one cell per character. */
    abstract static class Cells extends View {
        /**
         * States of the code boxes: NORMAL draws a cursor box, ERROR draws red borders, DONE draws
         * accent borders.
         */
        static final int NORMAL = 0;
        static final int ERROR = 1;
        static final int DONE = 2;
        /**
         * The box count is at least 8; longer codes add boxes up to the 24-character limit.
         */
        static final int MIN_CELLS = 8;

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF cell = new RectF();
        private final int ink;
        private final int accent;
        private String code = "";
        private int state = NORMAL;

        Cells(Context context, int ink, int accent) {
            super(context);
            this.ink = ink;
            this.accent = accent;
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.MONOSPACE);
        }

        /** The shown code; an edit clears an error mark. */
        void setCode(String code) {
            // Null is stored as empty so onDraw can call length safely.
            this.code = code == null ? "" : code;
            if (state == ERROR) state = NORMAL;
            invalidate();
        }

        void setState(int state) {
            this.state = state;
            invalidate();
        }

        int state() {
            return state;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Wants 280dp by 44dp; the form's match-parent width usually overrides the width.
            float density = getResources().getDisplayMetrics().density;
            setMeasuredDimension(getDefaultSize(Math.round(280 * density), widthSpec),
                    resolveSize(Math.round(44 * density), heightSpec));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // At least MIN_CELLS boxes, growing with the code: 5 characters give 8 boxes, 12 give
            // 12.
            int cells = Math.max(MIN_CELLS, code.length());
            float density = getResources().getDisplayMetrics().density;
            float gap = 4 * density;
            // Width left after the gaps, shared evenly; at 560px wide, density 2 and 8 boxes: (560
            // - 7*8) / 8 = 63px per box.
            float w = (getWidth() - gap * (cells - 1)) / cells;
            float h = getHeight();
            // Skips drawing before layout or when gaps take up the whole width.
            if (w <= 0 || h <= 0) return;
            // Translucent ink (alpha 110) is the normal border; error and done colors replace it
            // for every box.
            int edge = state == ERROR ? Color.rgb(255, 107, 107) : state == DONE ? accent
                    : Color.argb(110, Color.red(ink), Color.green(ink), Color.blue(ink));
            // The glyph fits both box width and height; with 63px by 88px boxes it is min(50.4,
            // 48.4) = 48.4px.
            paint.setTextSize(Math.min(w * 0.8f, h * 0.55f));
            for (int i = 0; i < cells; i++) {
                // The box right after the last character gets the thicker accent border, but only
                // in NORMAL state; a full 24-character code has no such box.
                boolean cursor = i == code.length() && state == NORMAL;
                float left = i * (w + gap);
                cell.set(left, 0, left + w, h);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth((cursor ? 2f : 1f) * density);
                paint.setColor(cursor ? accent : edge);
                canvas.drawRoundRect(cell, 6 * density, 6 * density, paint);
                if (i < code.length()) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(ink);
                    // Subtracting half of descent plus ascent centers the glyph vertically on the
                    // box middle.
                    canvas.drawText(String.valueOf(code.charAt(i)), cell.centerX(),
                            cell.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
                }
            }
        }
    }

    /** Drawing of {@link UserReleaseActivity.PromoActionFill}: a band sweeping across the button. */
    abstract static class Fill extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Null when idle; draw uses this to decide whether to paint anything.
         */
        private ValueAnimator sweep;
        /**
         * Fraction of the width covered, from 0 to 1.
         */
        private float level;

        Fill(int color) {
            paint.setColor(color);
        }

        void start() {
            // Cancels any running sweep first, so repeated start calls never leave two animators
            // updating level.
            stop();
            sweep = ValueAnimator.ofFloat(0f, 1f);
            sweep.setDuration(1100L);
            // Repeats until stop; each cycle grows the band from the left edge to full width over
            // 1100 ms.
            sweep.setRepeatCount(ValueAnimator.INFINITE);
            sweep.addUpdateListener(animator -> {
                level = (float) animator.getAnimatedValue();
                invalidateSelf();
            });
            sweep.start();
        }

        void stop() {
            if (sweep != null) sweep.cancel();
            sweep = null;
            level = 0f;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            // After stop nothing is drawn, so the button shows no leftover band.
            if (sweep == null) return;
            Rect bounds = getBounds();
            // At level 0.5 on a 300px-wide bound the band covers the left 150px.
            canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width() * level, bounds.bottom, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            // Translucent because the band covers only part of the bounds and its color has
            // partial alpha.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
