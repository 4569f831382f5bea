/*
 * Runs the news screen: it loads the news, message and survey lists, shows them as cards, opens a
 * reader for one item and handles survey answers, covers and follow-up subscription data. show()
 * fetches all three lists on the io executor and posts them to loaded() on the main thread.
 * loaded() stores the lists, records their ids through ContentNotifier.claimUnannounced, renders
 * the list and may open a requested item. put() is the only writer of shown and reading; async
 * results check shown so they are dropped once another view has replaced theirs. The reader turns
 * a body into NewsDocument blocks and NewsBodyMarkup spans.
 */
package com.ixrolio.user;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The news screen. Lists {@code /v1/surveys}, {@code /v1/messages} and {@code /v1/news},
 * marks what it showed as announced (so the sync job does not notify it again), renders an item's
 * body through {@link NewsDocument} and {@link NewsBodyMarkup}, opens surveys in the overlay and
 * submits their answers.
 */
final class ContentScreen {
    /**
     * Kind keys used by show, list and titleOf; REMINDER only routes show to openReminder and has
     * no list of its own.
     */
    static final String NEWS = "news";
    static final String MESSAGES = "messages";
    static final String SURVEYS = "surveys";
    static final String REMINDER = "reminder";
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes, the most media() will buffer for one cover before it
     * throws.
     */
    static final int MAX_MEDIA_BYTES = 4 * 1024 * 1024;

    private final UserReleaseActivity a;
    /** The lists of the last load; null until loaded or after a failed fetch. */
    private JSONArray news;
    private JSONArray messages;
    private JSONArray surveys;
    /** The view this screen last put on the stage, and whether it is a reader. */
    private View shown;
    /**
     * True only when shown was put with reader = true; back() and surveyDone() use it to tell the
     * reader from the list.
     */
    private boolean reading;

    ContentScreen(UserReleaseActivity a) {
        this.a = a;
    }

    /** Loads the lists, then opens {@code id} of {@code kind} (any list when kind is null). */
    void show(String kind, String id) {
        // Reminders open straight from stored preferences with no network load.
        if (REMINDER.equals(kind)) {
            openReminder(id);
            return;
        }
        LinearLayout col = column();
        col.addView(a.text(a.loc("Загружаем…"), 14, SurveyViews.MUTED));
        // The placeholder becomes shown, and loaded() compares against it, so a later put() makes
        // this fetch's result be dropped.
        View screen = put(col, false);
        // Token and client are read on the main thread before the work moves to the io executor.
        String token = a.session().identity.token;
        UserReleaseActivity.ApiClient api = a.api();
        a.io.execute(() -> {
            // The three fetches run one after another in one task; each catches its own failure
            // and yields null, so one failed list does not stop the others.
            JSONArray n = fetch(api, token, "/v1/news", "news");
            JSONArray m = fetch(api, token, "/v1/messages", "messages");
            JSONArray s = fetch(api, token, "/v1/surveys", "surveys");
            a.main.post(() -> loaded(screen, n, m, s, kind, id));
        });
    }

    /** Back inside the screen: a reader returns to the list. */
    boolean back() {
        // Returns false when the shown view is not a reader or is no longer attached, meaning this
        // screen did not handle the back step.
        if (!reading || shown == null || shown.getParent() == null) return false;
        // A reminder opens without the lists; they load now.
        if (news == null && messages == null && surveys == null) show(null, null);
        else renderList();
        return true;
    }

    private void loaded(View screen, JSONArray n, JSONArray m, JSONArray s, String kind, String id) {
        // Drops the result if the activity is finishing, another view has replaced this screen, or
        // the screen was detached.
        if (a.isFinishing() || screen != shown || screen.getParent() == null) return;
        // Null lists are stored as null so renderList shows the error row and the retry button.
        news = n;
        messages = m;
        surveys = s;
        // What the app has shown is announced: the next sync run must not notify it.
        if (n != null) ContentNotifier.claimUnannounced(a.prefs, ContentNotifier.SET_NEWS, ids(n));
        // A failed list is skipped here, so none of its ids are claimed.
        if (m != null) ContentNotifier.claimUnannounced(a.prefs, ContentNotifier.SET_MESSAGES, ids(m));
        if (s != null) ContentNotifier.claimUnannounced(a.prefs, ContentNotifier.SET_SURVEYS, ids(s));
        renderList();
        // With no id requested only the list is shown.
        if (id == null || id.isEmpty()) return;
        // A null kind searches news, then messages, then surveys, and the first match wins: an id
        // found in both messages and surveys opens as a message.
        String[] kinds = kind != null ? new String[] {kind} : new String[] {NEWS, MESSAGES, SURVEYS};
        for (String k : kinds) {
            JSONObject item = find(list(k), id);
            if (item == null) continue;
            // A survey opened by id passes true to showSurvey, while a tap on a list card passes
            // false.
            if (SURVEYS.equals(k)) a.showSurvey(item, true);
            else openItem(k, item);
            return;
        }
        // Reached when no searched list holds the id, including when that list's fetch failed and
        // it is null.
        a.toasts.show(a.loc("Материал недоступен"), a.loc("Возможно, он уже удалён."), "warning");
    }

    private void renderList() {
        LinearLayout col = column();
        // Sections go in the order surveys, messages, news; a null list or one with no valid
        // entries adds nothing.
        section(col, SURVEYS, a.loc("Опросы"), surveys);
        section(col, MESSAGES, a.loc("Сообщения"), messages);
        section(col, NEWS, a.loc("Новости"), news);
        // Any failed list adds the error text and a retry that reloads all three through
        // show(null, null).
        if (news == null || messages == null || surveys == null) {
            col.addView(a.text(a.loc("Не удалось загрузить всё. Проверьте связь."), 13, SurveyViews.DANGER));
            col.addView(a.button(a.loc("Обновить"), v -> show(null, null)));
        }
        // An empty column means every loaded list had no valid entry; the error row would
        // otherwise be present.
        if (col.getChildCount() == 0) col.addView(a.text(a.loc("Пока ничего нет"), 15, SurveyViews.MUTED));
        put(col, false);
    }

    private void section(LinearLayout col, String kind, String title, JSONArray items) {
        if (items == null) return;
        List<JSONObject> valid = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            // As the sync job: entries that are not objects or have no id are skipped.
            JSONObject item = items.optJSONObject(i);
            if (item != null && !item.optString("id", "").isEmpty()) valid.add(item);
        }
        if (valid.isEmpty()) return;
        TextView head = a.text(title, 13, SurveyViews.MUTED);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setPadding(0, a.dp(14), 0, a.dp(4));
        col.addView(head);
        for (JSONObject item : valid) {
            LinearLayout card = new LinearLayout(a);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(a.dp(16), a.dp(12), a.dp(16), a.dp(12));
            card.setBackground(SurveyViews.rounded(SurveyViews.CARD, 0, a.dp(14), 0));
            card.setClickable(true);
            card.setFocusable(true);
            SurveyViews.pressFeedback(a, card);
            TextView t = a.text(titleOf(kind, item), 16, SurveyViews.TEXT);
            t.setTypeface(Typeface.DEFAULT_BOLD);
            card.addView(t);
            // Messages show the first line of their body, other kinds show their excerpt; for the
            // body "  Hi\nthere" the teaser is "Hi".
            String teaser = MESSAGES.equals(kind) ? firstLine(item.optString("body", ""))
                    : item.optString("excerpt", "");
            if (!teaser.isEmpty()) card.addView(a.text(teaser, 13, SurveyViews.MUTED));
            if (SURVEYS.equals(kind)) {
                // The reward line is added only when rewardText returns a non-null string.
                String reward = SurveyOverlayView.rewardText(item.optJSONObject("reward"), a::loc);
                if (reward != null) card.addView(a.text(reward, 12, SurveyViews.ACCENT_TEXT));
                card.setOnClickListener(v -> a.showSurvey(item, false));
            } else {
                card.setOnClickListener(v -> openItem(kind, item));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = a.dp(8);
            col.addView(card, lp);
        }
    }

    /** The reader: title and the body rendered block by block. */
    void openItem(String kind, JSONObject item) {
        // An item with an empty body falls back to its excerpt in the reader.
        String body = item.optString("body", "");
        if (body.isEmpty()) body = item.optString("excerpt", "");
        reader(titleOf(kind, item), body, item.optString("id", ""));
    }

    private void openReminder(String id) {
        // Reminders are parsed from the JSON string stored in preferences, read as an empty string
        // when absent.
        for (ReminderPolicy.Item item : ReminderPolicy.parse(a.prefs.getString(ContentSync.PREF_REMINDERS_JSON, "")).items) {
            if (item.id.equals(id)) {
                reader(item.title, item.text, id);
                return;
            }
        }
        // An unknown reminder id falls back to loading the full list.
        show(null, null);
    }

    private void reader(String title, String body, String id) {
        LinearLayout col = column();
        col.setTag("reader:" + id);
        Button back = SurveyViews.button(a, "← " + a.loc("Назад"), false);
        // Since put marks this view as a reader, back() returns to the list or reloads it.
        back.setOnClickListener(v -> back());
        col.addView(back);
        TextView t = a.text(title, 22, SurveyViews.TEXT);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, a.dp(8), 0, a.dp(8));
        col.addView(t);
        // Each parsed block becomes one child view, in order.
        for (NewsDocument.Block block : NewsDocument.parse(body)) col.addView(block(block));
        put(col, true);
    }

    private View block(NewsDocument.Block block) {
        // A divider is a 1 dp line in the muted color at 40% alpha, with 10 dp above and below.
        if (block.kind == NewsDocument.DIVIDER) {
            View line = new View(a);
            line.setBackgroundColor(SurveyViews.withAlpha(SurveyViews.MUTED, 0.4f));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, a.dp(1));
            lp.topMargin = a.dp(10);
            lp.bottomMargin = a.dp(10);
            line.setLayoutParams(lp);
            return line;
        }
        if (block.kind == NewsDocument.BUTTON) {
            // A button block uses its content text as the label and opens block.url on click.
            Button b = SurveyViews.button(a, block.content.text, true);
            String url = block.url;
            b.setOnClickListener(v -> open(url));
            return b;
        }
        // Sizes: heading 20, subheading 17, every other kind 15.
        float size = block.kind == NewsDocument.HEADING ? 20 : block.kind == NewsDocument.SUBHEADING ? 17 : 15;
        // Bullets get a dot prefix and numbered items their number, so block.number 3 gives "3.
        // ".
        String prefix = block.kind == NewsDocument.BULLET ? "•  "
                : block.kind == NewsDocument.NUMBER ? block.number + ".  " : "";
        TextView t = a.text("", size, block.kind == NewsDocument.QUOTE ? SurveyViews.MUTED : SurveyViews.TEXT);
        t.setText(styled(prefix, block.content));
        t.setLineSpacing(0f, 1.25f);
        if (block.kind == NewsDocument.HEADING || block.kind == NewsDocument.SUBHEADING) {
            t.setTypeface(Typeface.DEFAULT_BOLD);
        }
        if (block.kind == NewsDocument.QUOTE) {
            // Quotes are italic, muted and set on an 8% alpha accent background.
            t.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            t.setBackground(SurveyViews.rounded(SurveyViews.withAlpha(SurveyViews.ACCENT, 0.08f), 0, a.dp(8), 0));
        }
        // Bullet, numbered and quote blocks are indented 12 dp on both sides.
        int indent = block.kind == NewsDocument.BULLET || block.kind == NewsDocument.NUMBER
                || block.kind == NewsDocument.QUOTE ? a.dp(12) : 0;
        t.setPadding(indent, a.dp(4), indent, a.dp(4));
        // The movement method is set only when links exist, which makes the URLSpans respond to
        // taps.
        if (!block.content.links.isEmpty()) t.setMovementMethod(LinkMovementMethod.getInstance());
        return t;
    }

    /** The normalized text with its styles, roles and links as spans. */
    static CharSequence styled(String prefix, NewsBodyMarkup.Parsed parsed) {
        // Style and link offsets count from the start of parsed.text, so every span is shifted by
        // the prefix length.
        SpannableString s = new SpannableString(prefix + parsed.text);
        int off = prefix.length();
        int len = parsed.text.length();
        for (NewsBodyMarkup.Style st : parsed.styles) {
            // Ranges that are negative, run past the text or are empty are skipped; with the
            // prefix "•  " (3 chars) a style 0..5 becomes span 3..8.
            if (st.start < 0 || st.end > len || st.start >= st.end) continue;
            Object span;
            switch (st.kind) {
                case NewsBodyMarkup.Style.BOLD: span = new StyleSpan(Typeface.BOLD); break;
                case NewsBodyMarkup.Style.ITALIC: span = new StyleSpan(Typeface.ITALIC); break;
                case NewsBodyMarkup.Style.UNDERLINE: span = new UnderlineSpan(); break;
                case NewsBodyMarkup.Style.STRIKE: span = new StrikethroughSpan(); break;
                // Any other kind is treated as a named role; an unknown role gives null and no
                // span.
                default: span = role(st.role);
            }
            // Exclusive-exclusive spans do not grow over text inserted at their edges.
            if (span != null) s.setSpan(span, off + st.start, off + st.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        for (NewsBodyMarkup.Link link : parsed.links) {
            if (link.start < 0 || link.end > len || link.start >= link.end) continue;
            s.setSpan(new URLSpan(link.url), off + link.start, off + link.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    /**
     * Maps a known role name to a color span (accent, amber, danger, muted) or a relative size
     * (1.25 or 0.85).
     */
    private static Object role(String role) {
        switch (role) {
            case "акцент": return new ForegroundColorSpan(SurveyViews.ACCENT);
            case "внимание": return new ForegroundColorSpan(SurveyViews.AMBER);
            case "тревога": return new ForegroundColorSpan(SurveyViews.DANGER);
            case "тише": return new ForegroundColorSpan(SurveyViews.MUTED);
            case "крупно": return new RelativeSizeSpan(1.25f);
            case "мелко": return new RelativeSizeSpan(0.85f);
            default: return null;
        }
    }

    private void open(String url) {
        // Only URLs that NewsBodyMarkup.isSafeUrl accepts are opened, trimmed, through
        // SettingsScreen.openLink.
        if (NewsBodyMarkup.isSafeUrl(url)) new SettingsScreen(a).openLink(url.trim());
    }

    // ---------------------------------------------------------------- surveys

    /** POST /v1/surveys/<id>/answers {answers} → {reward, rewardSkipped}; errors by code. */
    void submitSurvey(String id, JSONArray answers, SurveyOverlayView.SubmitCallback callback) {
        // Session and client are captured before the io task, so the request and any session
        // ending use the identity of this moment.
        SessionCredentialStore.Snapshot session = a.session();
        UserReleaseActivity.ApiClient api = a.api();
        a.io.execute(() -> {
            try {
                // The survey id is URL-encoded into the path.
                JSONObject r = api.post("/v1/surveys/" + Uri.encode(id) + "/answers", session.identity.token,
                        new JSONObject().put("answers", answers));
                // The callback runs on the main thread with the reward object, possibly null, and
                // rewardSkipped, empty when absent.
                a.main.post(() -> callback.onSubmitted(r.optJSONObject("reward"), r.optString("rewardSkipped", "")));
            } catch (UserReleaseActivity.ApiClient.ApiError e) {
                // An API error may end the session if endSessionIfTerminal judges it terminal for
                // the captured identity and epoch; the callback then gets the error code.
                a.endSessionIfTerminal(session.identity, session.credentialEpoch, e.status, e.code, e.description);
                a.main.post(() -> callback.onFailed(e.code));
            } catch (Exception e) {
                // Any other failure reports an empty code.
                a.main.post(() -> callback.onFailed(""));
            }
        });
    }

    /** An answered survey leaves the list. */
    void surveyDone(String id) {
        // Nothing is removed before the lists have loaded.
        if (surveys == null) return;
        JSONArray left = new JSONArray();
        for (int i = 0; i < surveys.length(); i++) {
            JSONObject s = surveys.optJSONObject(i);
            // Keeps entries that are not objects or have a different id; every entry with the
            // answered id is removed.
            if (s == null || !id.equals(s.optString("id", ""))) left.put(surveys.opt(i));
        }
        surveys = left;
        // The list is redrawn only when it, not a reader, is on stage.
        if (!reading && shown != null && shown.getParent() != null) renderList();
    }

    /** A survey cover: GET /v1/media/<id>, decoded off the main thread. */
    void bindCover(String mediaId, ImageView target) {
        String token = a.session().identity.token;
        // Endpoints and the TLS factory are obtained on the calling thread before the io task.
        List<String> endpoints = ContentSync.apiEndpoints(a.prefs);
        SSLSocketFactory factory = PinnedApiTls.socketFactory(a);
        a.io.execute(() -> {
            // Endpoints are tried in order; the first that returns bytes ends the loop, and any
            // exception moves on to the next.
            for (String endpoint : endpoints) {
                try {
                    byte[] bytes = media(endpoint, factory, token, mediaId);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // Bytes that do not decode give a null bitmap, which sets nothing but still
                    // ends the loop.
                    if (bitmap != null) a.main.post(() -> target.setImageBitmap(bitmap));
                    return;
                } catch (Exception ignored) {
                    // next endpoint
                }
            }
        });
    }

    private static byte[] media(String endpoint, SSLSocketFactory factory, String token, String id) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(endpoint + "/v1/media/" + Uri.encode(id)).openConnection();
        try {
            PinnedApiTls.configure(c, endpoint, factory);
            c.setConnectTimeout(ConnectionPolicy.PER_ENDPOINT_CONNECT_TIMEOUT_MS);
            c.setReadTimeout(ConnectionPolicy.PER_ENDPOINT_READ_TIMEOUT_MS);
            // Redirects are not followed, so a 3xx status fails the 2xx check below and the next
            // endpoint is tried.
            c.setInstanceFollowRedirects(false);
            if (token != null && !token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
            int status = c.getResponseCode();
            // Any status outside 200–299 throws, so the caller tries the next endpoint.
            if (status / 100 != 2) throw new java.io.IOException("HTTP " + status);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    // The size check runs before each write, so the buffer never holds more than
                    // MAX_MEDIA_BYTES.
                    if (out.size() + n > MAX_MEDIA_BYTES) throw new java.io.IOException("media too large");
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            // The connection is disconnected in finally, whether reading succeeded or threw.
            c.disconnect();
        }
    }

    /** After a reward: the subscription again (access, reminders). */
    void refreshSubscription() {
        SessionCredentialStore.Snapshot session = a.session();
        // Nothing is requested unless the session identity reports complete.
        if (!session.identity.complete()) return;
        UserReleaseActivity.ApiClient api = a.api();
        a.io.execute(() -> {
            try {
                JSONObject sub = api.get("/v1/account/subscription", session.identity.token);
                // The subscription is applied on the main thread.
                a.main.post(() -> applySubscription(session, sub));
            } catch (UserReleaseActivity.ApiClient.ApiError e) {
                a.endSessionIfTerminal(session.identity, session.credentialEpoch, e.status, e.code, e.description);
            } catch (Exception ignored) {
                // The next sync or account load brings it.
            }
        });
    }

    /** Stores what the content side reads of a subscription, if the session that asked is still signed in. */
    void applySubscription(SessionCredentialStore.Snapshot session, JSONObject sub) {
        // The prefs write is skipped when the stored credentials no longer match the identity and
        // epoch that made the request.
        if (sub == null || !SessionCredentialStore.matches(a.prefs, session.identity, session.credentialEpoch)) return;
        android.content.SharedPreferences.Editor e = a.prefs.edit();
        // connectAllowed is written only when the key is present; a value optBoolean cannot read
        // as a boolean stores true.
        if (sub.has("connectAllowed")) e.putBoolean("connectAllowed", sub.optBoolean("connectAllowed", true));
        // Reminders are stored as the string form of the value, which openReminder parses again
        // through ReminderPolicy.
        if (sub.has("reminders")) e.putString(ContentSync.PREF_REMINDERS_JSON, String.valueOf(sub.opt("reminders")));
        e.apply();
    }

    // ---------------------------------------------------------------- helpers

    private View put(LinearLayout col, boolean reader) {
        // Wraps the column in a new padded ScrollView, records it as shown with its reader flag,
        // and puts it on stage.
        ScrollView scroll = new ScrollView(a);
        col.setPadding(a.dp(16), a.dp(12), a.dp(16), a.dp(16));
        scroll.addView(col);
        shown = scroll;
        reading = reader;
        a.show(scroll);
        return scroll;
    }

    private LinearLayout column() {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        return col;
    }

    private JSONArray list(String kind) {
        // An unknown kind, such as the reminder kind, has no list and gives null.
        return NEWS.equals(kind) ? news : MESSAGES.equals(kind) ? messages : SURVEYS.equals(kind) ? surveys : null;
    }

    private String titleOf(String kind, JSONObject item) {
        String title = item.optString("title", "");
        if (!title.isEmpty()) return title;
        // An item with no title gets a localized generic name for its kind.
        return a.loc(NEWS.equals(kind) ? "Новость" : MESSAGES.equals(kind) ? "Сообщение" : "Опрос");
    }

    private static JSONArray fetch(UserReleaseActivity.ApiClient api, String token, String path, String key) {
        try {
            // A response without the key yields an empty array, while any failure yields null;
            // renderList treats null as a failed load.
            JSONArray arr = api.get(path, token).optJSONArray(key);
            return arr != null ? arr : new JSONArray();
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject find(JSONArray items, String id) {
        // A null array simply finds nothing.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && id.equals(item.optString("id", ""))) return item;
        }
        return null;
    }

    private static List<String> ids(JSONArray items) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Non-object entries and empty ids are left out, matching the filter section() uses.
            String id = item == null ? "" : item.optString("id", "");
            if (!id.isEmpty()) ids.add(id);
        }
        return ids;
    }

    private static String firstLine(String body) {
        // Trimming first drops leading blank lines, so the teaser is the first line with text.
        String line = body.trim();
        int nl = line.indexOf('\n');
        return nl >= 0 ? line.substring(0, nl) : line;
    }
}
