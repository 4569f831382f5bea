/*
 * Builds a full-screen survey overlay as a FrameLayout that moves through an offer page, one page
 * per question and a result page. render() rebuilds the children whenever the page, index, error
 * or submit state changes. Answers live in the chosen and typed maps, which outlast rebuilds.
 * SurveyAnswerValidator checks them on each Next and checks every question again before
 * Host.surveySubmit, whose SubmitCallback drives the result or error state. Every exit goes
 * through dismiss(), which sets closing and fades out before calling the Host, so late taps and
 * callbacks are ignored; an animated PulseGridView stays behind every page, and with a remote
 * control focus is kept inside and restored after each rebuild.
 */
package com.ixrolio.user;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.FocusFinder;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Полноэкранный оверлей опроса. Весь UI построен из Views и Canvas; строки, кнопки,
 * отправка ответов и загрузка обложек приходят через {@link Host}.
 */
public final class SurveyOverlayView extends FrameLayout {

    /** Цвета оверлея. */
    public static final class Palette {
        /**
         * Packed ARGB colors: ink is the page background and grid base, card the card fill at 80%
         * alpha, accent the grid wave, progress bar and borders, accentText the reward texts,
         * amber the required badge and revoked-reward warning, violet the promo box tint, danger
         * the error text.
         */
        final int ink, card, text, muted, accent, accentText, onAccent, amber, violet, danger;

        public Palette(int ink, int card, int text, int muted, int accent,
                       int accentText, int onAccent, int amber, int violet, int danger) {
            this.ink = ink;
            this.card = card;
            this.text = text;
            this.muted = muted;
            this.accent = accent;
            this.accentText = accentText;
            this.onAccent = onAccent;
            this.amber = amber;
            this.violet = violet;
            this.danger = danger;
        }
    }

    /** Всё, что оверлею нужно от владельца. */
    public interface Host {
        /**
         * Called through loc() for every fixed string the overlay shows, with the source text as
         * the argument; the returned string is displayed as is.
         */
        String surveyLocalize(String en);

        /**
         * filled is true for primary actions (start, Next/Send, Apply, Done) and false for Back,
         * Copy and the emergency Close.
         */
        Button surveyButton(String text, boolean filled);

        /**
         * The overlay always passes an empty value and restores saved text itself, then overrides
         * line mode, input type, gravity, padding and length filter on the returned field.
         */
        EditText surveyInput(String placeholder, String value);

        /**
         * Used for single-choice answers; onTap replaces the selection and triggers a full
         * rebuild, so the row is recreated with the new selected flag.
         */
        View surveyOptionRow(String title, boolean selected, View.OnClickListener onTap);

        /**
         * Used for multi-choice answers; after onTap the overlay only updates its set and hides
         * the error without rebuilding, so the row stays on screen with its original checked
         * argument until the next render().
         */
        View surveyCheckboxRow(String title, boolean checked, Runnable onTap);

        /** Ключ глифа: 0 = poll, 1 = reward, 2 = done. */
        View surveyGlyph(int glyph, int sizeDp);

        /** Загрузка обложки по mediaId. */
        void surveyBindCover(String mediaId, ImageView target);

        /**
         * Applied to the clickable text labels (skip, close, required badge) that are not built by
         * surveyButton.
         */
        void surveyPressFeedback(View target);

        /** Отправка ответов. */
        void surveySubmit(String id, JSONArray answers, SubmitCallback callback);

        /** Применить награду (revoked сюда не доходит). */
        void surveyRewardDays(int days);

        /** Оверлей закрыт; completed - опрос пройден. */
        void surveyFinish(String id, boolean completed);

        /** Отложить опрос на потом. */
        void surveyDefer(String id);

        /**
         * Wired only to the Copy button on the promo result; it does not close the overlay.
         */
        void surveyCopyPromo(String code);

        /**
         * Called after surveyFinish(id, true), once the fade-out has ended.
         */
        void surveyApplyPromo(String code);
    }

    /** Результат отправки ответов. */
    public interface SubmitCallback {
        /** reward может быть null; rewardSkipped - причина, по которой награда не выдана, если есть. */
        void onSubmitted(JSONObject reward, String rewardSkipped);

        /** Код ошибки бэкенда, напр. "survey_closed". */
        void onFailed(String code);
    }

    /**
     * GLYPH_POLL appears on the offer page without a cover, GLYPH_REWARD in the reward row,
     * GLYPH_DONE on the result page.
     */
    public static final int GLYPH_POLL = 0;
    public static final int GLYPH_REWARD = 1;
    public static final int GLYPH_DONE = 2;

    /**
     * Values of page; render() picks the page builder from it, and any value other than offer or
     * questions falls through to the result page.
     */
    static final int PAGE_OFFER = 0;
    static final int PAGE_QUESTIONS = 1;
    static final int PAGE_RESULT = 2;

    /** После стольких ошибок отправки подряд появляется выход из обязательного опроса. */
    static final int EMERGENCY_AFTER_FAILURES = 3;

    /** Длительность fade-переходов оверлея. */
    static final long FADE_MS = 260L;

    /**
     * The survey JSON is never null after construction; a null argument becomes an empty object,
     * so id defaults to "" and questions to an empty array.
     */
    private final Host host;
    private final Palette palette;
    private final JSONObject survey;
    private final String id;
    private final boolean mandatory;
    private final JSONArray questions;

    /** Выбранные варианты по id вопроса ("__other" - флаг своего варианта) и введённый текст. */
    private final Map<String, Set<String>> chosen = new HashMap<>();
    private final Map<String, String> typed = new HashMap<>();

    /**
     * Passed to WideLayoutViews.inset for this view and to WideLayoutViews.bleed for the grid's
     * layout params.
     */
    private final WideLayoutPolicy.Frame wide;

    /**
     * page is one of the PAGE_ constants; index is the zero-based question position, clamped into
     * range by pageQuestion().
     */
    private int page;
    private int index;
    /**
     * Message shown under the answers on the next rebuild; null means no error and hides
     * errorView.
     */
    private String error;
    /**
     * True from submit() until the callback arrives; blocks Back and Next and switches the Next
     * label to the sending text.
     */
    private boolean submitting;
    /**
     * reward is the body handed to onSubmitted and may be null; rewardSkipped is never null, ""
     * when no reason was given, and "revoked" suppresses both the reward display and
     * surveyRewardDays.
     */
    private JSONObject reward;
    private String rewardSkipped = "";
    /** Ключ элемента, на котором был фокус перед перерисовкой. */
    private String markKey;
    /** Позиция этого элемента среди фокусируемых. */
    private int markOrdinal = -1;
    /** Страница и вопрос, на которых был запомнен фокус. */
    private String markPage;
    /** Страница и вопрос, показанные последним render(). */
    private String shownPageKey;
    /** Бейдж обязательности текущего вопроса; учитывается при выборе точки входа фокуса. */
    private View requiredBadgeView;

    /**
     * closing is set once by dismiss() and turns every handler and submit callback into a no-op;
     * emergencyExit lets a mandatory survey be closed by Back and shows Close; failedSubmits
     * counts failures since the last success.
     */
    private boolean closing;
    private boolean emergencyExit;
    private int failedSubmits;

    /**
     * gridView is kept across rebuilds; card is the view shake() moves and errorView the label
     * hideError() hides, both replaced on each rebuild and null on the emergency page.
     */
    private PulseGridView gridView;
    private View card;
    private TextView errorView;

    /**
     * startWithQuestions skips the offer page. render() runs here before the view is attached, so
     * its focus claim is skipped; an empty question list on the questions page lands on the
     * emergency page through render()'s catch.
     */
    public SurveyOverlayView(Context context, Host host, Palette palette,
                             JSONObject survey, boolean startWithQuestions) {
        super(context);
        wide = WideLayoutViews.frame(context);
        this.host = host;
        this.palette = palette;
        this.survey = survey != null ? survey : new JSONObject();
        this.id = this.survey.optString("id", "");
        this.mandatory = this.survey.optBoolean("mandatory", false);
        JSONArray questionList = this.survey.optJSONArray("questions");
        this.questions = questionList != null ? questionList : new JSONArray();
        this.page = startWithQuestions ? PAGE_QUESTIONS : PAGE_OFFER;
        setClickable(true); // поглощаем тапы под оверлеем
        setFocusable(false);
        WideLayoutViews.inset(this, wide);
        render();
    }

    public String surveyId() {
        return id;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    // region appearance

    /** Плавное появление оверлея. */
    public void appear() {
        // Starts fully transparent and fades to opaque over FADE_MS; dismiss() runs the reverse
        // fade.
        setAlpha(0f);
        animate().alpha(1f).setDuration(FADE_MS).setInterpolator(new DecelerateInterpolator()).start();
    }

    /** Системный "Назад": закрытие результата, шаг назад, отказ или тряска обязательного опроса. */
    public void onBack() {
        // Once a dismiss is running, Back does nothing, so surveyFinish cannot be scheduled twice.
        if (closing) {
            return;
        }
        if (page == PAGE_RESULT) {
            dismiss(() -> host.surveyFinish(id, true));
            return;
        }
        // On the questions page Back first steps to the previous question; only on question 0 does
        // it fall through to the close rule below, and during a submit it is ignored entirely.
        if (page == PAGE_QUESTIONS) {
            if (submitting) {
                return;
            }
            if (index > 0) {
                index--;
                error = null;
                render();
                return;
            }
        }
        // Reached from the offer page or the first question: optional surveys close as not
        // completed, while mandatory ones only shake the card unless emergencyExit was set by a
        // broken page or failed submits.
        if (!mandatory || emergencyExit) {
            dismiss(() -> host.surveyFinish(id, false));
        } else {
            shake();
        }
    }

    // endregion

    // region rendering

    private void render() {
        // Запоминаем фокус пульта, чтобы вернуть его после перестройки страницы.
        final boolean remoteFocus = !isInTouchMode() && ownsFocus();
        // Runs only in non-touch mode with focus inside; markPage records which page:index the
        // mark came from, so claimFocus() can tell whether the rebuild changed the page or
        // question.
        if (remoteFocus) {
            View currentFocus = findFocus();
            markKey = RemoteFocusViews.key(currentFocus);
            markOrdinal = RemoteFocusViews.focusables(this).indexOf(currentFocus);
            markPage = shownPageKey;
        }
        // Reset before building, because requiredBadge() sets it again only when the new page has
        // a required question.
        requiredBadgeView = null;

        try {
            // gridView переживает смену страниц, остальное пересоздаётся
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View child = getChildAt(i);
                // Removing only the other children keeps the grid attached, so its animator is not
                // cancelled and the waves keep running across page changes.
                if (child != gridView) {
                    removeViewAt(i);
                }
            }
            card = null;
            errorView = null;
            // After the catch below, removeAllViews() detaches the grid but keeps the reference,
            // so the next render() finds it without a parent and re-adds it at index 0, behind the
            // page.
            if (gridView == null) {
                gridView = new PulseGridView(getContext(), palette.ink, palette.accent);
            }
            if (gridView.getParent() == null) {
                addView(gridView, 0, WideLayoutViews.bleed(new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), wide));
            }
            if (page == PAGE_OFFER) {
                addView(pageOffer(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            } else if (page == PAGE_QUESTIONS) {
                addView(pageQuestion(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            } else {
                addView(pageResult(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        } catch (RuntimeException e) {
            // Битый опрос: запасная страница, из которой всегда можно выйти.
            removeAllViews();
            // Setting emergencyExit lets Back and the Close button leave even a mandatory survey
            // from this page.
            emergencyExit = true;
            addView(pageEmergency(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // Recorded after either branch; the next render() copies it into markPage when it saves
        // the focus.
        shownPageKey = page + ":" + index;

        // Claims focus when it was inside before the rebuild, so it is restored, or when no child
        // holds focus at all, so the overlay takes it.
        if (!isInTouchMode() && isAttachedToWindow() && (remoteFocus || !ownsFocus())) {
            claimFocus(); // с пульта фокус должен оставаться внутри оверлея
        }
    }

    /** Стартовая страница: обложка или глиф, описание, кнопка и «Пройти чуть позже». */
    private View pageOffer() {
        // The offer page draws over ink at 96% opacity (alpha 245), so the screen below shows
        // faintly; the other pages use opaque ink.
        setBackgroundColor(withAlpha(palette.ink, 0.96f));

        FrameLayout root = new FrameLayout(getContext());

        LinearLayout cardView = column(0);
        cardView.setBackground(roundFill(cardFill(), 26));
        // The foreground has a transparent fill, so it only draws a 1dp border in an ink-accent
        // mix over cover and body, and the outline clip rounds the cover's corners.
        cardView.setForeground(round(0, mix(palette.ink, palette.accent, 0.34f), 26));
        cardView.setClipToOutline(true);
        // тапы по карточке не должны уходить под оверлей
        cardView.setClickable(true);
        cardView.setFocusable(false);

        LinearLayout body = column(12);
        body.setPadding(dp(24), dp(28), dp(24), dp(22));
        body.setGravity(Gravity.CENTER_HORIZONTAL);

        JSONObject intro = survey.optJSONObject("intro");
        String coverId = survey.optString("coverMediaId", "");
        // An empty id or the literal string "null" counts as no cover; the poll glyph is shown
        // instead and the body keeps its larger top padding.
        if (!coverId.isEmpty() && !"null".equals(coverId)) {
            ImageView cover = attachedCoverView(coverId);
            cardView.addView(cover, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            body.setPadding(dp(24), dp(20), dp(24), dp(22));
        } else {
            View glyph = host.surveyGlyph(GLYPH_POLL, 56);
            LinearLayout.LayoutParams glyphParams = new LinearLayout.LayoutParams(dp(56), dp(56));
            glyphParams.gravity = Gravity.CENTER_HORIZONTAL;
            body.addView(glyph, glyphParams);
        }

        // Title and body prefer the intro fields and fall back to the survey's title and excerpt;
        // the body label is omitted when both are empty, the title label never is.
        String titleText = intro == null ? "" : intro.optString("title", "");
        if (titleText.isEmpty()) {
            titleText = survey.optString("title", "");
        }
        TextView titleView = label(21, Typeface.BOLD, palette.text);
        titleView.setText(titleText);
        titleView.setGravity(Gravity.CENTER);
        titleView.setLineSpacing(0f, 1.12f);
        body.addView(titleView);

        String bodyText = intro == null ? "" : intro.optString("body", "");
        if (bodyText.isEmpty()) {
            bodyText = survey.optString("excerpt", "");
        }
        if (!bodyText.isEmpty()) {
            TextView bodyView = label(14, Typeface.BOLD, palette.muted);
            bodyView.setText(bodyText);
            bodyView.setGravity(Gravity.CENTER);
            bodyView.setLineSpacing(0f, 1.35f);
            body.addView(bodyView);
        }

        // rewardRow returns null for a missing reward, zero days or an unknown kind, and then
        // nothing is added.
        View reward = rewardRow(survey.optJSONObject("reward"), Gravity.CENTER);
        if (reward != null) {
            body.addView(reward);
        }

        body.addView(gap(dp(6)));
        Button start = host.surveyButton(loc("Пройти опрос"), true);
        // Always starts at the first question, even if index was left elsewhere.
        start.setOnClickListener(v -> {
            if (closing) {
                return;
            }
            page = PAGE_QUESTIONS;
            index = 0;
            error = null;
            render();
        });
        body.addView(start);

        TextView skip = label(14, Typeface.BOLD, palette.muted);
        skip.setText(loc("Пройти чуть позже"));
        skip.setGravity(Gravity.CENTER);
        skip.setPadding(dp(12), dp(12), dp(12), dp(4));
        skip.setClickable(true);
        skip.setFocusable(true);
        host.surveyPressFeedback(skip);
        // Deferring tells the Host first, then fades out and finishes as not completed.
        skip.setOnClickListener(v -> defer());
        body.addView(skip);

        cardView.addView(body);

        LayoutParams cardParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        cardParams.leftMargin = dp(24);
        cardParams.rightMargin = dp(24);
        root.addView(cardView, cardParams);

        // Stored for shake(); the card slides up 18dp while fading in each time this page is
        // rebuilt.
        card = cardView;
        cardView.setAlpha(0f);
        cardView.setTranslationY(dp(18));
        cardView.animate().alpha(1f).translationY(0f).setDuration(FADE_MS)
                .setInterpolator(new DecelerateInterpolator()).start();
        return root;
    }

    /** Один вопрос: прогресс сверху, карточка с ответами, навигация снизу. */
    private View pageQuestion() {
        setBackgroundColor(palette.ink);
        // An empty question list throws, and so does a non-object entry at index; render() turns
        // either into the emergency page.
        final int total = questions.length();
        if (total == 0) {
            throw new IllegalStateException("survey without questions");
        }
        // Clamped so a stale index, e.g. 7 with 5 questions, shows the fifth question instead of
        // failing.
        if (index < 0) {
            index = 0;
        }
        if (index >= total) {
            index = total - 1;
        }
        final JSONObject question = questions.optJSONObject(index);
        if (question == null) {
            throw new IllegalStateException("question missing");
        }
        // Answers are stored under this id; questions without an id share the "" key.
        final String qid = question.optString("id", "");
        final boolean last = index == total - 1;

        // Прокрутка для длинных вопросов.
        ScrollView scroll = new ScrollView(getContext());
        scroll.setFillViewport(true);
        LinearLayout frame = column(14);
        frame.setPadding(dp(18), dp(28), dp(18), dp(28));

        LinearLayout progress = row(10);
        progress.setGravity(Gravity.CENTER_VERTICAL);
        TextView surveyTitle = label(15, Typeface.BOLD, palette.text);
        surveyTitle.setText(survey.optString("title", ""));
        surveyTitle.setMaxLines(2);
        surveyTitle.setEllipsize(TextUtils.TruncateAt.END);
        progress.addView(surveyTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView counter = label(12, Typeface.BOLD, palette.muted);
        // E.g. index 1 of 4 reads "2 из 4" with each word localized, and the bar below gets (1 +
        // 1) / 4 = 0.5.
        counter.setText((index + 1) + " " + loc("из") + " " + total);
        progress.addView(counter);
        frame.addView(progress);

        frame.addView(new ProgressLine(getContext(), (index + 1f) / total, palette.accent),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(4)));

        LinearLayout qcard = column(12);
        qcard.setPadding(dp(20), dp(20), dp(20), dp(20));
        qcard.setBackground(round(cardFill(), withAlpha(palette.accent, 0.3f), 22));

        // вопрос и бейдж обязательности в одной строке
        LinearLayout titleRow = row(8);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView questionTitle = label(17, Typeface.BOLD, palette.text);
        questionTitle.setText(question.optString("title", ""));
        questionTitle.setLineSpacing(0f, 1.2f);
        titleRow.addView(questionTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        qcard.addView(titleRow);

        // requiredBadge() both returns the badge and records it in requiredBadgeView for
        // claimFocus().
        if (SurveyAnswerValidator.required(question)) {
            // пояснение скрыто; тап по "!" его показывает
            TextView requiredExplanation = label(12, Typeface.BOLD, palette.amber);
            requiredExplanation.setText(loc("Этот вопрос является обязательным"));
            requiredExplanation.setLineSpacing(0f, 1.2f);
            requiredExplanation.setVisibility(View.GONE);
            titleRow.addView(requiredBadge(requiredExplanation),
                    new LinearLayout.LayoutParams(dp(24), dp(24)));
            qcard.addView(requiredExplanation);
        }

        String type = SurveyAnswerValidator.type(question);
        JSONArray options = question.optJSONArray("options");
        // Label of the extra free-text option; an empty label from the question falls back to the
        // localized default.
        boolean allowOther = SurveyAnswerValidator.otherEnabled(question);
        String otherHint = SurveyAnswerValidator.otherLabel(question);
        if (otherHint.isEmpty()) {
            otherHint = loc("Другое");
        }

        // Types other than single and multi, including a missing type, fall to the free-text
        // branch.
        if ("single".equals(type)) {
            Set<String> current = chosen.get(qid);
            for (int i = 0; options != null && i < options.length(); i++) {
                JSONObject option = options.optJSONObject(i);
                if (option == null) {
                    continue;
                }
                String oid = option.optString("id", "");
                boolean selected = current != null && current.contains(oid);
                // A tap replaces the whole selection with a new one-element set and rebuilds,
                // which also hides the other-text field if it was selected before.
                View row = host.surveyOptionRow(option.optString("text", ""), selected, v -> {
                    Set<String> set = new LinkedHashSet<>();
                    set.add(oid);
                    chosen.put(qid, set);
                    error = null;
                    render();
                });
                qcard.addView(row);
            }
            // The other option stores the marker "__other" instead of an option id; its text field
            // is shown only while the marker is selected, and its text stays in typed even when
            // hidden.
            if (allowOther) {
                boolean otherSel = current != null && current.contains("__other");
                View other = host.surveyOptionRow(otherHint, otherSel, v -> {
                    Set<String> set = new LinkedHashSet<>();
                    set.add("__other");
                    chosen.put(qid, set);
                    error = null;
                    render();
                });
                qcard.addView(other);
                qcard.addView(otherInput(qid, question, otherSel));
            }
        } else if ("multi".equals(type)) {
            // The set is created and stored before the rows, so every checkbox lambda mutates the
            // same object that chosen holds and toggles survive rebuilds without another put.
            Set<String> set = chosen.get(qid);
            if (set == null) {
                set = new LinkedHashSet<>();
                chosen.put(qid, set);
            }
            for (int i = 0; options != null && i < options.length(); i++) {
                JSONObject option = options.optJSONObject(i);
                if (option == null) {
                    continue;
                }
                String oid = option.optString("id", "");
                final Set<String> current = set;
                View row = host.surveyCheckboxRow(option.optString("text", ""), current.contains(oid), () -> {
                    // remove() returns false when oid was absent, so one call toggles: an absent
                    // id is added, a present one removed.
                    if (!current.remove(oid)) {
                        current.add(oid);
                    }
                    hideError();
                });
                qcard.addView(row);
            }
            if (allowOther) {
                boolean otherSel = set.contains("__other");
                View otherInput = otherInput(qid, question, otherSel);
                final Set<String> current = set;
                View row = host.surveyCheckboxRow(otherHint, otherSel, () -> {
                    // Same toggle for the marker; the text field is shown or hidden directly
                    // because checkbox taps do not rebuild.
                    boolean nowSel = !current.remove("__other");
                    if (nowSel) {
                        current.add("__other");
                    }
                    otherInput.setVisibility(nowSel ? View.VISIBLE : View.GONE);
                    hideError();
                });
                qcard.addView(row);
                qcard.addView(otherInput);
            }
        } else {
            // Free-text answers are keyed by qid itself, with at least three visible lines.
            qcard.addView(textBlock(qid, loc("Ваш ответ"), SurveyAnswerValidator.maxLen(question), 3),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        errorView = label(12, Typeface.BOLD, palette.danger);
        errorView.setLineSpacing(0f, 1.2f);
        // Rebuilt from error on every render, so a message set before render() survives the
        // rebuild.
        errorView.setText(error != null ? error : "");
        errorView.setVisibility(error == null ? View.GONE : View.VISIBLE);
        qcard.addView(errorView);

        card = qcard;

        LinearLayout bottom = column(14);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.addView(qcard);

        LinearLayout nav = row(10);
        if (index > 0) { // "Назад"
            Button back = host.surveyButton(loc("Назад"), false);
            // Only affects the button while submitting; see holdWhileSubmitting for the touch and
            // remote cases.
            holdWhileSubmitting(back);
            back.setOnClickListener(v -> {
                if (!submitting && !closing) {
                    index--;
                    error = null;
                    render();
                }
            });
            nav.addView(back, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        // Chosen before localizing: the last question reads Send, others Next, and during a submit
        // the label shows sending.
        String nextText = submitting ? "Отправляем…" : (last ? "Отправить" : "Далее");
        Button next = host.surveyButton(loc(nextText), true);
        holdWhileSubmitting(next);
        // Validation and the choice between advancing and submitting happen in onNext, which
        // ignores taps while submitting or closing.
        next.setOnClickListener(v -> onNext(question));
        // With Back present, Next takes 1.4 of the 2.4 total weight; alone it takes the whole row.
        nav.addView(next, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,
                index > 0 ? 1.4f : 1f));
        bottom.addView(nav);

        // Zero height with weight 1 lets the answer block fill what is left of the viewport and
        // center there; fillViewport makes the frame at least the screen height.
        frame.addView(bottom, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1f));

        // Close is offered only for optional surveys or after emergencyExit, which is why failed
        // submits end with a re-render of this page.
        if (!mandatory || emergencyExit) {
            TextView exit = label(14, Typeface.BOLD, palette.muted);
            exit.setText(loc("Закрыть"));
            exit.setGravity(Gravity.CENTER);
            exit.setPadding(dp(12), dp(10), dp(12), dp(4));
            exit.setClickable(true);
            exit.setFocusable(true);
            host.surveyPressFeedback(exit);
            exit.setOnClickListener(v -> dismiss(() -> host.surveyFinish(id, false)));
            frame.addView(exit);
        }

        scroll.addView(frame, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    /** Финальная страница с наградой. */
    private View pageResult() {
        // Opaque background; the content below comes from reward and rewardSkipped saved by
        // onSubmitted.
        setBackgroundColor(palette.ink);
        ScrollView scroll = new ScrollView(getContext());
        scroll.setFillViewport(true);
        LinearLayout frame = column(0);
        frame.setGravity(Gravity.CENTER_VERTICAL);
        frame.setPadding(dp(24), dp(24), dp(24), dp(24));

        LinearLayout rcard = column(0);
        rcard.setBackground(roundFill(cardFill(), 26));
        rcard.setForeground(round(0, mix(palette.ink, palette.accent, 0.34f), 26));
        rcard.setClipToOutline(true);
        LinearLayout body = column(14);
        body.setPadding(dp(24), dp(30), dp(24), dp(24));
        body.setGravity(Gravity.CENTER_HORIZONTAL);

        View check = host.surveyGlyph(GLYPH_DONE, 72);
        LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(dp(72), dp(72));
        checkParams.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(check, checkParams);

        TextView thanks = label(23, Typeface.BOLD, palette.text);
        thanks.setText(loc("Спасибо!"));
        thanks.setGravity(Gravity.CENTER);
        body.addView(thanks);

        // A missing, empty or literal "null" note shows nothing.
        String rewardNote = reward == null ? "" : reward.optString("note", "");
        if (!rewardNote.isEmpty() && !"null".equals(rewardNote)) {
            TextView noteView = label(14, Typeface.BOLD, palette.muted);
            noteView.setText(rewardNote);
            noteView.setGravity(Gravity.CENTER);
            noteView.setLineSpacing(0f, 1.35f);
            body.addView(noteView);
        }
        String kind = reward == null ? "none" : reward.optString("kind", "none");
        // A revoked reward wins over the promo and days branches, so no code or day count is
        // shown; with kind none no warning appears either.
        if ("revoked".equals(rewardSkipped) && !"none".equals(kind)) {
            // награду не выдали - сообщаем прямо
            TextView warn = label(12, Typeface.BOLD, palette.amber);
            warn.setText(loc("Награда не начислена: доступ приостановлен."));
            warn.setGravity(Gravity.CENTER);
            body.addView(warn);
        } else if ("promo".equals(kind)) {
            // reward is non-null here because kind was read from it; an empty or "null" code hides
            // the code box and both its buttons.
            String code = reward.optString("promoCode", "");
            if (!code.isEmpty() && !"null".equals(code)) {
                LinearLayout codeBox = column(0);
                codeBox.setBackground(roundFill(withAlpha(palette.violet, 0.14f), 16));
                codeBox.setPadding(dp(18), dp(16), dp(18), dp(16));
                TextView codeView = label(22, Typeface.BOLD, palette.text);
                codeView.setText(code);
                codeView.setLetterSpacing(0.12f);
                codeView.setGravity(Gravity.CENTER);
                codeBox.addView(codeView);
                body.addView(codeBox, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                LinearLayout promoRow = row(10);
                Button copy = host.surveyButton(loc("Скопировать"), false);
                copy.setOnClickListener(v -> host.surveyCopyPromo(code));
                promoRow.addView(copy, new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                Button apply = host.surveyButton(loc("Применить"), true);
                // Apply closes first and, once the fade ends, reports completion and then hands
                // the code to the Host.
                apply.setOnClickListener(v -> dismiss(() -> {
                    host.surveyFinish(id, true);
                    host.surveyApplyPromo(code);
                }));
                promoRow.addView(apply, new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                body.addView(promoRow, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        } else if ("days".equals(kind)) {
            // Only describes the days; they are granted through surveyRewardDays in onSubmitted.
            // E.g. 3 days reads "+3 дня уже добавлены" with the words localized.
            int days = reward.optInt("days", 0);
            if (days > 0) {
                TextView daysView = label(14, Typeface.BOLD, palette.accentText);
                daysView.setText("+" + days + " " + loc(daysWord(days)) + " " + loc("уже добавлены"));
                daysView.setGravity(Gravity.CENTER);
                body.addView(daysView);
            }
        }

        body.addView(gap(dp(2)));
        Button done = host.surveyButton(loc("Готово"), true);
        // On this page Done and Back both finish as completed.
        done.setOnClickListener(v -> dismiss(() -> host.surveyFinish(id, true)));
        body.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        rcard.addView(body);
        frame.addView(rcard, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        scroll.addView(frame, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        card = rcard;
        return scroll;
    }

    /** Запасная страница для битого опроса: кнопка "Закрыть" всегда на экране. */
    private View pageEmergency() {
        // Shown only from render()'s catch; it sets neither card nor errorView, so shake() and
        // hideError() do nothing here.
        setBackgroundColor(palette.ink);
        LinearLayout frame = column(12);
        frame.setPadding(dp(24), dp(56), dp(24), dp(36));
        frame.setGravity(Gravity.CENTER);

        TextView title = label(17, Typeface.BOLD, palette.text);
        title.setText(loc("Не удалось показать опрос"));
        title.setGravity(Gravity.CENTER);
        frame.addView(title);

        TextView hint = label(13, Typeface.BOLD, palette.muted);
        hint.setText(loc("Попробуйте позже — опрос останется в новостях."));
        hint.setGravity(Gravity.CENTER);
        frame.addView(hint);

        frame.addView(gap(dp(8)));
        Button close = host.surveyButton(loc("Закрыть"), false);
        // Closes as not completed, whether or not the survey is mandatory.
        close.setOnClickListener(v -> dismiss(() -> host.surveyFinish(id, false)));
        frame.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        FrameLayout wrap = new FrameLayout(getContext());
        wrap.addView(frame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return wrap;
    }

    /** Поле свободного текста под вариантом "Другое" для single/multi. */
    private View otherInput(String qid, JSONObject question, boolean selected) {
        // Kept under the validator's other key for qid, so it never collides with the question's
        // own text entry; two lines minimum.
        View box = textBlock(SurveyAnswerValidator.otherKey(qid), loc("Свой вариант"),
                SurveyAnswerValidator.otherMaxLen(question), 2);
        box.setVisibility(selected ? View.VISIBLE : View.GONE);
        return box;
    }

    /**
     * storageKey is the key in typed that SurveyAnswerValidator also reads; the field is recreated
     * on each render and refilled from typed.
     */
    private View textBlock(final String storageKey, String placeholder, final int maxLen, int minLines) {
        LinearLayout boxedField = column(6);

        final EditText field = host.surveyInput(placeholder, "");
        field.setSingleLine(false);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        field.setMinLines(minLines);
        field.setGravity(Gravity.TOP | Gravity.START);
        field.setPadding(dp(14), dp(12), dp(14), dp(12));
        // длина ограничена лимитом вопроса
        field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLen) });
        // Restored before the watcher is added, so refilling the field neither rewrites typed nor
        // calls hideError(), which would clear an error the rebuild has just shown.
        String saved = typed.get(storageKey);
        if (saved != null) {
            field.setText(saved);
        }
        boxedField.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // пользователь видит, сколько ещё влезает
        final TextView remaining = label(11, Typeface.BOLD, palette.muted);
        remaining.setGravity(Gravity.END);
        // E.g. maxLen 200 with 35 saved characters shows 165; Math.max keeps the count from going
        // negative.
        remaining.setText(loc("Осталось символов:") + " " + Math.max(0, maxLen - field.getText().length()));
        boxedField.addView(remaining);

        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is saved at once, so the text outlives the rebuild of this field and
                // hidden other fields keep their text.
                typed.put(storageKey, s.toString());
                remaining.setText(loc("Осталось символов:") + " " + Math.max(0, maxLen - s.length()));
                // Clears the error without rebuilding, which would replace the field being typed
                // in.
                hideError();
            }
        });
        return boxedField;
    }

    // endregion

    // region navigation & submit

    /** Тап "Далее"/"Отправить" для текущего вопроса. */
    private void onNext(JSONObject question) {
        // Ignored while a submit is running or the overlay is closing.
        if (submitting || closing) {
            return;
        }
        String qid = question.optString("id", "");
        // Only the current question is checked first; a problem sets error and rebuilds on the
        // same question.
        SurveyAnswerValidator.Problem problem = SurveyAnswerValidator.check(question, chosen.get(qid),
                SurveyAnswerValidator.typedText(question, typed));
        if (problem != null) {
            error = explain(problem, question);
            render();
            return;
        }
        error = null;
        // Not the last question: advance one step.
        if (index < questions.length() - 1) {
            index++;
            render();
            return;
        }
        // Последний вопрос: проверяем все вопросы перед отправкой.
        List<String> problemIds = SurveyAnswerValidator.problems(questions, chosen, typed);
        // The first problem id in the validator's list is opened through jumpTo, which shows its
        // exact error; nothing is sent.
        if (!problemIds.isEmpty()) {
            jumpTo(problemIds.get(0));
            return;
        }
        submit();
    }

    /** Отправка ответов; итог приходит в SubmitCallback. */
    private void submit() {
        // The rebuild before the Host call shows the sending label and held buttons at once,
        // however long the Host takes to answer.
        submitting = true;
        error = null;
        render();
        JSONArray answers = SurveyAnswerValidator.buildAnswers(questions, chosen, typed);
        // The callback may arrive after the overlay has started closing; both methods then return
        // without touching state.
        host.surveySubmit(id, answers, new SubmitCallback() {
            @Override
            public void onSubmitted(JSONObject rewardBody, String skipped) {
                if (closing) {
                    return;
                }
                // Success resets the consecutive-failure count behind the emergency exit.
                submitting = false;
                failedSubmits = 0;
                reward = rewardBody;
                rewardSkipped = skipped != null ? skipped : "";
                // The result page is rendered before days are granted. Days are granted only for
                // kind days with a positive count and no revoked reason, e.g. kind days and days 7
                // with skipped null grants 7.
                page = PAGE_RESULT;
                render();
                int days = reward != null && "days".equals(reward.optString("kind", ""))
                        ? reward.optInt("days", 0) : 0;
                if (days > 0 && !"revoked".equals(rewardSkipped)) {
                    host.surveyRewardDays(days);
                }
            }

            @Override
            public void onFailed(String code) {
                if (closing) {
                    return;
                }
                submitting = false;
                String reason = code != null ? code : "";
                // An already answered survey closes as completed and is not counted as a failure.
                if ("survey_already_answered".equals(reason)) {
                    // уже отвечен - закрываем как пройденный
                    dismiss(() -> host.surveyFinish(id, true));
                    return;
                }
                failedSubmits++;
                // Эти коды форма уже не исправит - открываем выход.
                if ("survey_closed".equals(reason) || "survey_not_found".equals(reason)) {
                    emergencyExit = true;
                    error = loc("Опрос уже закрыт");
                } else if ("survey_invalid_answers".equals(reason)) {
                    // переходим к первому вопросу с проблемой, если она видна локально
                    List<String> problemIds = SurveyAnswerValidator.problems(questions, chosen, typed);
                    if (!problemIds.isEmpty()) {
                        jumpTo(problemIds.get(0));
                        return;
                    }
                    error = loc("Сервер не принял ответы. Проверьте их и отправьте снова.");
                } else {
                    error = loc("Не удалось отправить ответы. Проверьте связь и попробуйте снова.");
                }
                // E.g. three network failures in a row set emergencyExit, so the re-rendered
                // question page shows Close even for a mandatory survey.
                if (failedSubmits >= EMERGENCY_AFTER_FAILURES) {
                    emergencyExit = true; // render() покажет "Закрыть"
                }
                render();
            }
        });
    }

    /** Переход к вопросу с проблемой и показ точной ошибки. */
    private void jumpTo(String qid) {
        // Finds the question by id, moves index there and recomputes its message; an id not in the
        // list just re-renders the current question with the existing error.
        for (int i = 0; i < questions.length(); i++) {
            JSONObject candidate = questions.optJSONObject(i);
            if (candidate != null && qid.equals(candidate.optString("id", ""))) {
                index = i;
                SurveyAnswerValidator.Problem problem = SurveyAnswerValidator.check(candidate,
                        chosen.get(qid), SurveyAnswerValidator.typedText(candidate, typed));
                error = problem == null ? null : explain(problem, candidate);
                render();
                return;
            }
        }
        render();
    }

    /**
     * Maps each validator problem to a localized message, and unlisted values fall back to the
     * required message. TOO_LONG appends the limit, e.g. with a limit of 500 the localized text is
     * followed by " (500)".
     */
    private String explain(SurveyAnswerValidator.Problem problem, JSONObject question) {
        switch (problem) {
            case REQUIRED: return loc("Ответ обязателен");
            case SINGLE_ONE: return loc("Выберите один вариант");
            case UNKNOWN_OPTION: return loc("Выберите вариант из списка");
            case TOO_LONG: return loc("Слишком длинный ответ") + " (" + SurveyAnswerValidator.textLimit(question) + ")";
            case OTHER_TEXT: return loc("Напишите свой вариант");
            default: return loc("Ответ обязателен");
        }
    }

    private void defer() {
        if (closing) {
            return;
        }
        host.surveyDefer(id);
        dismiss(() -> host.surveyFinish(id, false));
    }

    private void dismiss(Runnable afterFade) {
        if (closing) {
            return;
        }
        // Set before the animation, so repeated taps during the fade do nothing; afterFade runs
        // when the fade ends, and the view is not removed from its parent here.
        closing = true;
        animate().alpha(0f).setDuration(FADE_MS).withEndAction(afterFade).start();
    }

    // endregion

    // region focus guards

    /** С пульта фокус не выходит за пределы оверлея. */
    @Override
    public View focusSearch(View focused, int direction) {
        // Touch mode uses the normal focus search.
        if (isInTouchMode()) {
            return super.focusSearch(focused, direction);
        }
        // Searches only inside this overlay; when nothing lies in that direction focus stays on
        // the current view, so the remote cannot move focus out.
        View next = FocusFinder.getInstance().findNextFocus(this, focused, direction);
        return next != null ? next : focused;
    }

    /** Есть ли у детей реальный фокус. */
    public boolean ownsFocus() {
        // findFocus() returns this view when the overlay itself holds focus, which does not count.
        View focused = findFocus();
        return focused != null && focused != this;
    }

    /** Вернуть фокус на прежний элемент или на точку входа страницы. */
    public void claimFocus() {
        // With no focusable views on the page, focus is left unchanged.
        List<View> focusables = RemoteFocusViews.focusables(this);
        if (focusables.isEmpty()) {
            return;
        }
        // Only the required badge is flagged, and RemoteFocusPolicy.entryIndex picks the page's
        // entry point from these flags.
        boolean[] essential = new boolean[focusables.size()];
        for (int i = 0; i < essential.length; i++) {
            essential[i] = focusables.get(i) == requiredBadgeView;
        }
        final int entry = RemoteFocusPolicy.entryIndex(essential, -1);
        // The first argument is 1 when the current page:index differs from markPage and 0 when the
        // rebuild stayed on the same page and question; the saved key and ordinal and the keys of
        // the new focusables are passed along with the entry index.
        final int marked = RemoteFocusPolicy.placeAfterRebuild(
                !(page + ":" + index).equals(markPage) ? 1 : 0, markKey, markOrdinal,
                RemoteFocusViews.keys(focusables), entry);
        // Results out of range, negatives included, leave focus where it is.
        if (marked >= 0 && marked < focusables.size()) {
            focusables.get(marked).requestFocus();
        }
    }

    /** Во время отправки кнопки блокируются; с пульта они остаются enabled, чтобы не терять фокус. */
    private void holdWhileSubmitting(Button button) {
        // Outside a submit the buttons are left as built.
        if (!submitting) {
            return;
        }
        // In touch mode the button is disabled; with a remote it is only dimmed, and the click
        // handlers' own submitting checks keep it inactive.
        if (isInTouchMode()) {
            button.setEnabled(false);
        } else {
            button.setAlpha(0.55f); // остаётся enabled, но визуально показывает блокировку
        }
    }

    // endregion

    // region small helpers

    interface Localizer {
        /**
         * Lets rewardText localize without needing a view; rewardRow passes loc.
         */
        String apply(String text);
    }

    /** Текст строки награды; null - награды нет. */
    static String rewardText(JSONObject reward, Localizer localize) {
        // Only the kinds days and promo produce text; a null reward reads as none.
        String kind = reward == null ? "none" : reward.optString("kind", "none");
        if ("days".equals(kind)) {
            int days = reward.optInt("days", 0);
            if (days <= 0) {
                return null;
            }
            // E.g. 5 days joins the localized "Награда:", " +5 " and the localized "дней".
            return localize.apply("Награда:") + " +" + days + " " + localize.apply(daysWord(days));
        }
        if ("promo".equals(kind)) {
            return localize.apply("Награда: промокод");
        }
        return null;
    }

    /** Русское склонение: 21 день, 22 дня, но 25 дней. */
    static String daysWord(int days) {
        // Uses the last two digits: endings of 1 give день except 11, endings of 2–4 give дня
        // except 12–14, all others дней; e.g. 101 день, 111 дней, 24 дня, 114 дней. Negative
        // counts give дней because Java remainders keep the sign.
        int mod10 = days % 10;
        int mod100 = days % 100;
        if (mod10 == 1 && mod100 != 11) {
            return "день";
        }
        if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) {
            return "дня";
        }
        return "дней";
    }

    /** Строка награды на стартовой странице; null - награды нет. */
    private View rewardRow(JSONObject reward, int gravity) {
        // null text means no row, and pageOffer then adds nothing.
        String text = rewardText(reward, this::loc);
        if (text == null) {
            return null;
        }
        LinearLayout wrap = row(6);
        // The caller's horizontal gravity is combined with vertical centering so the glyph and the
        // text line up.
        wrap.setGravity(gravity | Gravity.CENTER_VERTICAL);
        wrap.addView(host.surveyGlyph(GLYPH_REWARD, 16), new LinearLayout.LayoutParams(dp(16), dp(16)));
        TextView rewardView = label(12, Typeface.BOLD, palette.accentText);
        rewardView.setText(text);
        wrap.addView(rewardView);
        return wrap;
    }

    /** Обложка опроса вверху стартовой карточки; высота ограничена в dp. */
    private ImageView attachedCoverView(String mediaId) {
        ImageView image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);
        // Height stays between 120dp and 190dp; FIT_CENTER with adjusted bounds keeps the aspect
        // ratio, and the tinted background fills the space until the Host binds an image.
        image.setMaxHeight(dp(190));
        image.setMinimumHeight(dp(120));
        image.setBackgroundColor(withAlpha(palette.accent, 0.12f));
        host.surveyBindCover(mediaId, image);
        return image;
    }

    /** Бейдж "!", по тапу раскрывающий пояснение обязательности. */
    private View requiredBadge(TextView explanation) {
        TextView marker = label(13, Typeface.BOLD, palette.amber);
        marker.setText("!");
        marker.setGravity(Gravity.CENTER);
        marker.setBackground(round(withAlpha(palette.amber, 0.16f), withAlpha(palette.amber, 0.55f), 999));
        // The badge's accessibility text is the hidden explanation, so screen readers get it
        // without a tap.
        marker.setContentDescription(explanation.getText().toString());
        marker.setClickable(true);
        marker.setFocusable(true);
        host.surveyPressFeedback(marker);
        // Toggles only the explanation's visibility, with no rebuild; a later rebuild hides it
        // again since it starts as GONE.
        marker.setOnClickListener(v -> explanation.setVisibility(
                explanation.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        // Side effect that claimFocus() relies on to find the badge among the focusables.
        requiredBadgeView = marker;
        return marker;
    }

    /** Обложка в скруглённой рамке. */
    private ImageView coverView(String mediaId, int maxHeightDp, int minHeightDp) {
        // Like attachedCoverView but with caller-chosen height bounds and its own 18dp rounded
        // clip and border.
        ImageView image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);
        image.setMaxHeight(dp(maxHeightDp));
        image.setMinimumHeight(dp(minHeightDp));
        image.setClipToOutline(true);
        image.setBackground(roundFill(withAlpha(palette.accent, 0.12f), 18));
        image.setForeground(round(0, mix(palette.ink, palette.accent, 0.28f), 18));
        host.surveyBindCover(mediaId, image);
        return image;
    }

    private void shake() {
        // card is null on the emergency page, where there is nothing to shake.
        if (card == null) {
            return;
        }
        float large = dp(10);
        float small = dp(6);
        // Moves the card 10dp left and right, then 6dp, then back to 0 over 320ms; input is not
        // blocked meanwhile.
        ObjectAnimator.ofFloat(card, View.TRANSLATION_X, 0f, -large, large, -small, small, 0f)
                .setDuration(320)
                .start();
    }

    private void hideError() {
        // Updates the label directly instead of rendering, so typing or toggling clears the
        // message without rebuilding the page.
        error = null;
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
    }

    private String loc(String en) {
        return host.surveyLocalize(en);
    }

    // endregion

    // region view building blocks

    private TextView label(float sp, int style, int color) {
        // All labels use the default typeface with the given style; the 1.12 line spacing is a
        // default that several callers override.
        TextView view = new TextView(getContext());
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, style);
        view.setLineSpacing(0f, 1.12f);
        return view;
    }

    private LinearLayout column(int spacingDp) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Middle dividers put the Gap only between children, e.g. three children in column(12) get
        // two 12dp gaps and none at the ends.
        layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        layout.setDividerDrawable(new Gap(dp(spacingDp), true));
        return layout;
    }

    private LinearLayout row(int gapDp) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        layout.setDividerDrawable(new Gap(dp(gapDp), false));
        return layout;
    }

    /**
     * Adds space on top of the column's own divider gaps.
     */
    private View gap(int sizePx) {
        View view = new View(getContext());
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, sizePx));
        return view;
    }

    private int cardFill() {
        return withAlpha(palette.card, 0.8f); // полупрозрачная заливка карточки
    }

    private GradientDrawable round(int fill, int stroke, int cornerDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(cornerDp));
        // The 1dp stroke draws the border; passing fill 0 gives an outline only, as the card
        // foregrounds do.
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private GradientDrawable roundFill(int fill, int cornerDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(cornerDp));
        return drawable;
    }

    private int dp(int value) {
        // Rounds to whole pixels, e.g. 18dp at density 2.75 is 49.5 and becomes 50.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static int withAlpha(int color, float alpha) {
        // Replaces the color's alpha instead of scaling it, e.g. 0.3 gives alpha 77 whatever the
        // input alpha was.
        return Color.argb(Math.round(alpha * 255f), Color.red(color), Color.green(color), Color.blue(color));
    }

    private static int mix(int a, int b, float t) {
        // Linear blend per channel with t clamped to 0..1, and the result is opaque; e.g. black
        // and (0, 200, 100) at 0.34 give (0, 68, 34).
        float clamped = Math.max(0f, Math.min(1f, t));
        return Color.rgb(
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * clamped),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * clamped),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * clamped));
    }

    // endregion

    /** Прозрачный разделитель-отступ для LinearLayout. */
    private static final class Gap extends ColorDrawable {
        private final int size;
        private final boolean vertical;

        Gap(int size, boolean vertical) {
            // Transparent, so only its intrinsic size matters to LinearLayout.
            super(Color.TRANSPARENT);
            this.size = size;
            this.vertical = vertical;
        }

        @Override
        public int getIntrinsicWidth() {
            // Across the layout direction the divider is 1px; along it, size sets the spacing.
            return vertical ? 1 : size;
        }

        @Override
        public int getIntrinsicHeight() {
            return vertical ? size : 1;
        }
    }

    /** Полоса прогресса по вопросам. */
    private static final class ProgressLine extends View {
        private final float fraction;
        private final int accent;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();

        ProgressLine(Context context, float fraction, int accent) {
            super(context);
            // Clamped to 0..1 so an out-of-range value cannot overdraw the track or shrink below
            // zero.
            this.fraction = Math.max(0f, Math.min(1f, fraction));
            this.accent = accent;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            // Half the height as radius gives fully rounded ends.
            float radius = height / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(withAlpha(accent, 0.25f));
            rect.set(0, 0, width, height);
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setColor(accent);
            // The filled part is at least as wide as it is high, so a small fraction still shows a
            // round dot; e.g. width 300 and fraction 0.25 fill 75px.
            rect.set(0, 0, Math.max(height, width * fraction), height);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }

    }

    /**
     * Фон оверлея: приглушённая сетка на Canvas, по которой от точки выше центра
     * расходятся к краям две гаснущие волны.
     */
    static final class PulseGridView extends View {
        /**
         * One wave travels from the center out to maxRadius in CYCLE_MS, and the animator repeats
         * that cycle forever.
         */
        private static final long CYCLE_MS = 5200L;
        private static final int WAVES = 2;

        private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path grid = new Path();
        private final Matrix shaderMatrix = new Matrix();
        private final int accent;
        private final int line;

        private ValueAnimator animator;
        private float phase;
        private float centerX;
        private float centerY;
        private float maxRadius;
        private RadialGradient wave;

        PulseGridView(Context context, int ink, int accent) {
            super(context);
            this.accent = accent;
            // Grid lines are a 45% ink-accent mix at 30% alpha.
            line = blend(mix(ink, accent, 0.45f), 0.30f); // приглушённый цвет линий
            gridPaint.setStyle(Paint.Style.STROKE);
            // Stroke widths never drop below one pixel on low-density screens.
            gridPaint.setStrokeWidth(Math.max(1f, dp(context, 1) * 0.7f));
            gridPaint.setColor(line);
            wavePaint.setStyle(Paint.Style.STROKE);
            wavePaint.setStrokeWidth(Math.max(1f, dp(context, 1) * 1.1f));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Lines every 26dp, the first half a spacing from the left and top edges.
            float spacing = dp(getContext(), 26);
            grid.reset();
            for (float x = spacing / 2f; x < w; x += spacing) {
                grid.moveTo(x, 0);
                grid.lineTo(x, h);
            }
            for (float y = spacing / 2f; y < h; y += spacing) {
                grid.moveTo(0, y);
                grid.lineTo(w, y);
            }
            centerX = w / 2f;
            // The wave center sits at 38% of the height; maxRadius is the distance to the farthest
            // corner, e.g. 1080x1920 gives center (540, 729.6) and about 1307px.
            centerY = h * 0.38f;
            maxRadius = (float) Math.hypot(Math.max(centerX, w - centerX),
                    Math.max(centerY, h - centerY));
            // A unit-radius gradient at the origin: transparent inside, faint at 0.72, strong at
            // 0.94 and transparent at the edge, so each wave is a thin bright ring; onDraw scales
            // and moves it with the matrix instead of making new shaders.
            wave = new RadialGradient(0f, 0f, 1f, new int[] {
                    0, blend(accent, 0.10f), blend(accent, 0.85f), 0 }, new float[] {
                    0f, 0.72f, 0.94f, 1f }, Shader.TileMode.CLAMP);
            wavePaint.setShader(wave);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(grid, gridPaint);
            // Before the first size change there is no shader, so only the grid itself is drawn.
            if (wave == null || maxRadius <= 0f) {
                return;
            }
            for (int i = 0; i < WAVES; i++) {
                float local = phase + (float) i / WAVES; // волны сдвинуты на полцикла
                // Keeps each wave's phase in 0..1; e.g. phase 0.8 gives waves at 0.8 and 0.3.
                local -= (float) Math.floor(local);
                // At least 1px so the scale matrix never collapses to zero.
                float radius = Math.max(1f, maxRadius * local);
                float fade = 1f - local;
                // Alpha falls with the square of what is left of the cycle: local 0.3 gives 125
                // and local 0.8 gives 10.
                wavePaint.setAlpha(Math.round(255f * fade * fade)); // гаснет к краю
                // Scale then translate maps the unit gradient onto a circle of this radius at the
                // wave center, and drawing the grid path again lights only the grid lines under
                // the ring.
                shaderMatrix.setScale(radius, radius);
                shaderMatrix.postTranslate(centerX, centerY);
                wave.setLocalMatrix(shaderMatrix);
                canvas.drawPath(grid, wavePaint); // один градиент, масштабированный под каждую волну
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Guards against a second animator if attach happens while one already exists.
            if (animator != null) {
                return;
            }
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(CYCLE_MS);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(animation -> {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            });
            animator.start();
            animator.setCurrentPlayTime((long) (phase * CYCLE_MS)); // повторное прикрепление не рвёт цикл
        }

        @Override
        protected void onDetachedFromWindow() {
            if (animator != null) {
                // Cancelled and dropped on detach, e.g. when render() falls back to the emergency
                // page; phase is kept, so the new animator made on reattach resumes from it.
                animator.cancel();
                animator = null;
            }
            super.onDetachedFromWindow();
        }

        private static float dp(Context context, int value) {
            // Unrounded, unlike the outer dp(), because it feeds float stroke widths and spacing.
            return value * context.getResources().getDisplayMetrics().density;
        }

        private static int blend(int color, float alpha) {
            // Same as the outer withAlpha: the alpha is replaced, not scaled.
            return Color.argb(Math.round(alpha * 255f), Color.red(color),
                    Color.green(color), Color.blue(color));
        }

        private static int mix(int a, int b, float t) {
            // Same clamped, opaque per-channel blend as the outer mix.
            float clamped = Math.max(0f, Math.min(1f, t));
            return Color.rgb(
                    Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * clamped),
                    Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * clamped),
                    Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * clamped));
        }
    }
}
