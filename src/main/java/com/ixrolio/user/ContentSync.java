/*
 * Keeps one periodic background job registered and, on each run, connects shared preferences, the
 * API client and notification posting to ContentSyncDecision, then posts due reminders. schedule
 * registers the job, and ContentSyncJobService calls runOnce on a worker thread. runOnce reads the
 * credential snapshot, stored ETag and first-run time from one preferences file. It builds a
 * Source that creates one API client lazily and a Sink that writes the announced-id sets, the ETag
 * and the reminder JSON back to that same file. The decision runs before postDueReminders, so any
 * reminder JSON it saves is what the reminder step reads in the same run.
 */
package com.ixrolio.user;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Scheduling and a single run of the content sync: a half-hourly
 * {@link JobScheduler} job probes {@code /v1/account/live} conditionally
 * with the stored ETag, and only on change re-fetches
 * news/messages/surveys/subscription and posts deduplicated local alerts via
 * {@link ContentNotifier}. Due reminders are posted at the end of every run.
 *
 * <p>The decision skips when the Activity is in the foreground and when the
 * credential snapshot is incomplete.
 */
final class ContentSync {

    /**
     * This id is used both to detect an already pending job and to build the new one, so a pending
     * job is never replaced and keeps its existing settings.
     */
    static final int JOB_ID = 3153;

    /** 30 min period with a 15 min flex window (flex only on API 24+). */
    static final long PERIOD_MS = 30L * 60_000L;
    static final long FLEX_MS = 15L * 60_000L;

    static final String PREFS = "ixrolio-user";
    static final String PREF_ETAG = "content.sync.etag";
    static final String PREF_REMINDERS_JSON = "content.reminders.json";
    static final String PREF_LAST_OPEN_AT = "content.lastOpenAt";
    static final String PREF_FIRST_RUN_AT = "content.sync.firstRunAt";
    static final String PREF_REMINDER_LAST_PREFIX = "content.reminder.last.";

    private ContentSync() {
    }

    /** Schedules the half-hourly persisted network job unless it is already pending. */
    static void schedule(Context context) {
        if (context == null) return;
        // Any RuntimeException from the system service is swallowed, so a failed schedule just
        // leaves no job until the next call.
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) return;
            // API 24+ can look up a job by id, while older releases only offer the full pending
            // list, which is scanned instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                JobInfo pending = scheduler.getPendingJob(JOB_ID);
                if (pending != null) return;
            } else {
                for (JobInfo info : scheduler.getAllPendingJobs()) {
                    if (info != null && info.getId() == JOB_ID) return;
                }
            }
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID,
                    new ComponentName(context, ContentSyncJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // With a 15-minute flex, each run falls somewhere in the last 15 minutes of every
                // 30-minute period.
                builder.setPeriodic(PERIOD_MS, FLEX_MS);
            } else {
                builder.setPeriodic(PERIOD_MS);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setRequiresBatteryNotLow(false);
            }
            scheduler.schedule(builder.build());
        } catch (RuntimeException ignored) {
        }
    }

    /** One probe and fetch run, executed on the job service's worker thread. */
    static void runOnce(Context context) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SessionCredentialStore.Snapshot snapshot = SessionCredentialStore.capture(prefs);
        final String token = snapshot.identity.token;
        // An empty string means no ETag is known, and the decision sends it to the server as is.
        String etag = prefs.getString(PREF_ETAG, "");
        long firstRunAt = prefs.getLong(PREF_FIRST_RUN_AT, 0L);
        long now = System.currentTimeMillis();
        // The first run time is written only once and is never overwritten by later runs.
        // postDueReminders reads it, so the apply must happen before that call.
        if (firstRunAt <= 0L) {
            prefs.edit().putLong(PREF_FIRST_RUN_AT, now).apply();
        }
        // The API client is created lazily and reused for every request of this run.
        final ContentSyncDecision.Source source = new ContentSyncDecision.Source() {
            private UserReleaseActivity.ApiClient api;

            private UserReleaseActivity.ApiClient api() {
                if (api == null) {
                    api = new UserReleaseActivity.ApiClient(apiEndpoints(prefs), PinnedApiTls.socketFactory(context));
                }
                return api;
            }

            @Override
            public JSONObject live(String[] etagInOut) throws Exception {
                // etagInOut carries the stored ETag in and the server's ETag out, and a null
                // result means nothing changed.
                return api().getConditional("/v1/account/live", token, etagInOut);
            }

            @Override
            public JSONObject get(String path) throws Exception {
                return api().get(path, token);
            }
        };
        ContentSyncDecision.Sink sink = new ContentSyncDecision.Sink() {
            @Override
            public Set<String> announced(String prefKey) {
                return ContentNotifier.announced(prefs, prefKey);
            }

            @Override
            public void remember(String prefKey, Set<String> remembered) {
                // A fresh HashSet is stored, so later changes to the caller's set cannot alter
                // what was written.
                prefs.edit().putStringSet(prefKey, new HashSet<>(remembered)).apply();
            }

            @Override
            public void post(ContentSyncDecision.Announcement announcement) {
                switch (announcement.kind) {
                    case NEWS:
                        ContentNotifier.postNews(context, announcement.id, announcement.title, announcement.body);
                        break;
                    case MESSAGE:
                        ContentNotifier.postMessage(context, announcement.id, announcement.title, announcement.body);
                        break;
                    case SURVEY:
                        ContentNotifier.postSurvey(context, announcement.id, announcement.title, announcement.body);
                        break;
                }
            }

            @Override
            public void saveEtag(String etagOut) {
                // A null ETag is stored as an empty string, which the next run reads back as no
                // ETag.
                prefs.edit().putString(PREF_ETAG, etagOut == null ? "" : etagOut).apply();
            }

            @Override
            public void saveReminders(String remindersJson) {
                prefs.edit().putString(PREF_REMINDERS_JSON, remindersJson == null ? "" : remindersJson).apply();
            }
        };

        // A selectedLanguage of 1 picks English labels, and any other value, including the default
        // 0, picks the Russian ones.
        ContentSyncDecision.Labels labels = prefs.getInt("selectedLanguage", 0) == 1
                ? new ContentSyncDecision.Labels("News", "Message", "Survey")
                : new ContentSyncDecision.Labels("Новость", "Сообщение", "Опрос");
        // The lambda reads UserReleaseActivity.isForeground each time it is called, so a switch to
        // the foreground during the fetches is seen by the second check.
        ContentSyncDecision.run(source, sink, etag, snapshot.identity.complete(), () -> UserReleaseActivity.isForeground, labels);
        // Reminders are checked after every decision, including skipped or failed ones, using
        // whatever reminder JSON is already stored.
        postDueReminders(context, prefs, now);
    }

    static List<String> apiEndpoints(SharedPreferences prefs) {
        List<String> defaults = HostOverrides.apiEndpoints(ConnectionPolicy.parseApiEndpoints(
                "https://api.provider.example,https://203.0.113.10:9443,https://api-ru-1.provider.example",
                "https://api.provider.example"));
        List<String> endpoints = ConnectionPolicy.migrateApiEndpoints(ConnectionPolicy.parseApiEndpoints(
                prefs.getString("apiUrl", ""), prefs.getString("apiUrls", "")), defaults);
        // If the stored apiUrl/apiUrls settings yield an empty list, the built-in list is used
        // instead.
        return endpoints.isEmpty() ? defaults : endpoints;
    }

    private static void postDueReminders(Context context, SharedPreferences prefs, long now) {
        ReminderPolicy.Config config = ReminderPolicy.parse(prefs.getString(PREF_REMINDERS_JSON, ""));
        // With reminders disabled or no items, nothing is posted and no last-sent times change.
        if (!config.enabled || config.items.isEmpty()) return;
        Map<String, Long> lastSent = new HashMap<>();
        for (ReminderPolicy.Item item : config.items) {
            long sentAt = prefs.getLong(PREF_REMINDER_LAST_PREFIX + item.id, 0L);
            // Only positive times are recorded, so an item whose stored value is 0 counts as never
            // sent.
            if (sentAt > 0L) lastSent.put(item.id, sentAt);
        }
        // This is the local hour from 0 to 23 in the device's default time zone.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        long firstRun = prefs.getLong(PREF_FIRST_RUN_AT, now);
        long lastOpen = prefs.getLong(PREF_LAST_OPEN_AT, 0L);
        List<ReminderPolicy.Item> due = ReminderPolicy.due(config, now, lastSent, hour, firstRun, lastOpen,
                UserReleaseActivity.isForeground);
        for (ReminderPolicy.Item item : due) {
            ContentNotifier.postReminder(context, item.id, item.title, item.text);
            // Each posted reminder is stamped with this run's now under its id, so the next run's
            // due check sees when it was last sent.
            prefs.edit().putLong(PREF_REMINDER_LAST_PREFIX + item.id, now).apply();
        }
    }
}
