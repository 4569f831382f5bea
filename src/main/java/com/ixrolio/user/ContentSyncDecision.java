package com.ixrolio.user;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The content-sync decision without Android dependencies: probe
 * {@code /v1/account/live} (conditional), and only on a change fetch the
 * lists and the subscription and announce any id not yet in the remembered
 * set, through a {@link Sink} that owns persistence and notification.
 * {@link Presence#activityForeground()} is checked before the probe and again
 * after all fetches, so a run that finds the app in the foreground announces
 * nothing.
 */
final class ContentSyncDecision {

    /**
     * runOnce ignores the returned value. It only reports which path a run took.
     */
    enum Result {
        SKIPPED_NO_SESSION, SKIPPED_FOREGROUND, UNCHANGED, LIVE_FAILED,
        CHANGED, CHANGED_INCOMPLETE
    }

    enum Kind { NEWS, MESSAGE, SURVEY }

    interface Presence {
        boolean activityForeground();
    }

    /**
     * @param etagInOut single-element array: sent in, replaced by the
     *     server ETag out. A null result means unchanged.
     */
    interface Source {
        JSONObject live(String[] etagInOut) throws Exception;

        JSONObject get(String path) throws Exception;
    }

    interface Sink {
        Set<String> announced(String kindPrefKey);

        void remember(String kindPrefKey, Set<String> ids);

        void post(Announcement announcement);

        void saveEtag(String etag);

        void saveReminders(String remindersJsonText);
    }

    static final class Announcement {
        final Kind kind;
        final String id;
        final String title;
        final String body;

        Announcement(Kind kind, String id, String title, String body) {
            this.kind = kind;
            this.id = id;
            this.title = title == null ? "" : title;
            this.body = body == null ? "" : body;
        }

        @Override
        public String toString() {
            return kind + ":" + id;
        }
    }

    static final class Labels {
        final String news;
        final String message;
        final String survey;

        Labels(String news, String message, String survey) {
            this.news = news;
            this.message = message;
            this.survey = survey;
        }
    }

    private ContentSyncDecision() {
    }

    static Result run(Source source, Sink sink, String lastEtag, boolean hasSession, Presence presence, Labels labels) {
        if (!hasSession) return Result.SKIPPED_NO_SESSION;
        if (presence.activityForeground()) return Result.SKIPPED_FOREGROUND;
        // A single-element array lets the source replace the ETag with the one the server returns.
        String[] etagHolder = new String[] { lastEtag == null ? "" : lastEtag };
        JSONObject live;
        try {
            live = source.live(etagHolder);
        } catch (Exception ignored) {
            return Result.LIVE_FAILED;
        }
        // Null means the server reported no change, so nothing is fetched, announced or saved.
        if (live == null) return Result.UNCHANGED;

        // Fetch everything before any notification so a foreground switch
        // during the fetches aborts the whole run without announcing anything.
        JSONArray news = fetchArray(source, "/v1/news", "news");
        JSONArray messages = fetchArray(source, "/v1/messages", "messages");
        JSONArray surveys = fetchArray(source, "/v1/surveys", "surveys");
        JSONObject subscription = fetchObject(source, "/v1/account/subscription");
        if (presence.activityForeground()) {
            return Result.SKIPPED_FOREGROUND;
        }

        // Each list's claim is remembered before its posts. The ETag is only
        // saved when every fetch succeeded, so an incomplete sync is retried.
        if (news != null) announce(sink, "content.announced.news", news, Kind.NEWS, labels);
        if (messages != null) announce(sink, "content.announced.messages", messages, Kind.MESSAGE, labels);
        if (surveys != null) announce(sink, "content.announced.surveys", surveys, Kind.SURVEY, labels);
        // Reminders are saved even when other fetches failed, stored as the text form of the
        // reminders value.
        if (subscription != null && subscription.has("reminders")) {
            sink.saveReminders(String.valueOf(subscription.opt("reminders")));
        }
        boolean complete = news != null && messages != null && surveys != null && subscription != null;
        // An incomplete sync keeps the old ETag, so the next probe reports a change and everything
        // is fetched again. Ids already remembered are filtered out on that pass.
        if (complete) sink.saveEtag(etagHolder[0] != null ? etagHolder[0] : "");
        return complete ? Result.CHANGED : Result.CHANGED_INCOMPLETE;
    }

    private static void announce(Sink sink, String prefKey, JSONArray items, Kind kind, Labels labels) {
        List<String> ids = new ArrayList<>();
        // Entries that are not objects or have no id are skipped here and again when posting.
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String id = item == null ? "" : item.optString("id", "");
            if (!id.isEmpty()) ids.add(id);
        }
        ContentNotifier.Claim claim = ContentNotifier.claim(sink.announced(prefKey), ids);
        sink.remember(prefKey, claim.remembered);
        // Post in reverse list order.
        for (int i = items.length() - 1; i >= 0; i--) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString("id", "");
            if (id.isEmpty() || !claim.fresh.contains(id)) continue;
            Announcement announcement = describe(kind, id, item, labels);
            if (announcement != null) sink.post(announcement);
        }
    }

    /**
     * News only with notify.mode "push", surveys with "push" or when
     * mandatory, messages unless notify=false. Title/text from
     * notify.{title,text}, else the item's title/excerpt, else the label.
     */
    static Announcement describe(Kind kind, String id, JSONObject item, Labels labels) {
        if (kind == Kind.MESSAGE) {
            // A missing notify field counts as true, so such a message is announced.
            if (!item.optBoolean("notify", true)) return null;
            String title = item.optString("title", "");
            return new Announcement(kind, id, title.isEmpty() ? labels.message : title,
                    item.optString("body", ""));
        }
        JSONObject notify = item.optJSONObject("notify");
        // A missing notify object counts as mode "local". That posts no news, and posts a survey
        // only when it is mandatory.
        String mode = notify == null ? "local" : notify.optString("mode", "local");
        if (kind == Kind.NEWS && !"push".equals(mode)) return null;
        if (kind == Kind.SURVEY && !"push".equals(mode) && !item.optBoolean("mandatory", false)) return null;
        String generic = kind == Kind.NEWS ? labels.news : labels.survey;
        String title = notify == null ? "" : notify.optString("title", "");
        String text = notify == null ? "" : notify.optString("text", "");
        if (title.isEmpty()) title = item.optString("title", "");
        if (title.isEmpty()) title = generic;
        if (text.isEmpty()) text = item.optString("excerpt", "");
        return new Announcement(kind, id, title, text);
    }

    private static JSONArray fetchArray(Source source, String path, String key) {
        JSONObject result = fetchObject(source, path);
        if (result == null) return null;
        JSONArray out = result.optJSONArray(key);
        // A missing key gives an empty array, which still counts as a successful fetch. Null means
        // only that the request failed.
        return out != null ? out : new JSONArray();
    }

    private static JSONObject fetchObject(Source source, String path) {
        try {
            return source.get(path);
        } catch (Exception ignored) {
            return null;
        }
    }
}
