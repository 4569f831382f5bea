package com.ixrolio.user;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Posts system notifications for newly arrived content. Stateless helper.
 *
 * Each notification carries an extra and targets UserReleaseActivity so tapping it opens the
 * matching screen. The POST_NOTIFICATIONS permission is required on API 33+; nothing is posted
 * when {@link #canPost(Context)} is false.
 */
final class ContentNotifier {
    static final String CHANNEL_ID = "ixrolio-news";

    static final String EXTRA_OPEN_NEWS = "ixrolio.openNews";
    static final String EXTRA_OPEN_MESSAGES = "ixrolio.openMessages";
    static final String EXTRA_OPEN_SURVEY = "ixrolio.openSurvey";
    static final String EXTRA_OPEN_REMINDER = "ixrolio.openReminder";

    /**
     * Each category owns a band of ID_SPAN ids. ID_SPAN must stay at most the gap between bases,
     * or bands overlap.
     */
    static final int NEWS_BASE = 4200;
    static final int MESSAGES_BASE = 4300;
    static final int SURVEYS_BASE = 4400;
    static final int REMINDERS_BASE = 4500;
    static final int DEV_TEST_BASE = 4600;
    static final int ID_SPAN = 100;

    private ContentNotifier() {
    }

    static void postNews(Context context, String itemId, String title, String body) {
        post(context, NEWS_BASE, EXTRA_OPEN_NEWS, itemId, title, body);
    }

    static void postMessage(Context context, String itemId, String title, String body) {
        post(context, MESSAGES_BASE, EXTRA_OPEN_MESSAGES, itemId, title, body);
    }

    static void postSurvey(Context context, String itemId, String title, String body) {
        post(context, SURVEYS_BASE, EXTRA_OPEN_SURVEY, itemId, title, body);
    }

    static void postReminder(Context context, String itemId, String title, String body) {
        post(context, REMINDERS_BASE, EXTRA_OPEN_REMINDER, itemId, title, body);
    }

    /** Developer-only test card; carries no open extra. */
    static void postDevTest(Context context, String title, String body) {
        // The fixed id always maps to one slot, so each test post replaces the previous card.
        post(context, DEV_TEST_BASE, null, "dev-test", title, body);
    }

    /** Stable per-item notification id inside a band so each new item gets its own card and a re-post
        replaces rather than duplicates it. */
    static int notificationId(int base, String itemId) {
        // The remainder lies in -99..99, so abs yields 0..99. A hash of -1234 gives 34, i.e. news
        // id 4234. Different items can share a slot; the later one replaces the earlier card.
        return base + Math.abs((itemId == null ? 0 : itemId.hashCode()) % ID_SPAN);
    }

    /** Whether the app may currently post notifications (runtime permission on API 33+). */
    static boolean canPost(Context context) {
        if (context == null) {
            return false;
        }
        // Before API 33 no runtime notification permission exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static void post(
            Context context, int base, String openExtra, String itemId, String title, String body
    ) {
        if (itemId == null || itemId.isEmpty()) {
            return;
        }
        if (!canPost(context)) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        ensureChannel(context, manager);

        Intent intent = new Intent(context, UserReleaseActivity.class);
        // An existing activity at the top receives the intent instead of a new instance being
        // created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (openExtra != null) {
            intent.putExtra(openExtra, itemId);
        }

        int notificationId = notificationId(base, itemId);
        // Extras don't count in intent matching. A shared request code would make items reuse one
        // PendingIntent, with FLAG_UPDATE_CURRENT overwriting its extra, so the notification id is
        // used instead.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            //noinspection deprecation
            builder = new Notification.Builder(context);
        }
        builder
                .setSmallIcon(R.drawable.ic_qs_tile)
                .setContentTitle(title == null ? "" : title)
                .setContentText(body == null ? "" : body)
                .setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        manager.notify(notificationId, builder.build());
    }

    private static void ensureChannel(Context context, NotificationManager manager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // An existing channel is never recreated, so its name keeps the language chosen when it
        // was first made.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        boolean english = false;
        try {
            // selectedLanguage 1 gives English names; any other value, or a failed read, gives
            // Russian ones.
            english = context.getSharedPreferences("ixrolio-user", Context.MODE_PRIVATE)
                    .getInt("selectedLanguage", 0) == 1;
        } catch (RuntimeException ignored) {
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                english ? "OrbitaVPN news" : "Новости OrbitaVPN",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription(english
                ? "New articles, messages, surveys and reminders"
                : "Новые статьи, сообщения, опросники и напоминания");
        manager.createNotificationChannel(channel);
    }

    /**
     * Outcome of comparing the ids remembered from earlier cycles with the ids fetched now: which
     * new ones to notify plus what to remember next. On the very first run ({@code remembered == null})
     * nothing is notified; the current ids are only remembered.
     */
    static final class Claim {
        /** Ids to post a notification for (empty on the first run or when fully remembered). */
        final Set<String> fresh;
        /** Bounded, insertion-ordered set to persist for the next cycle. */
        final Set<String> remembered;

        Claim(Set<String> fresh, Set<String> remembered) {
            this.fresh = Collections.unmodifiableSet(fresh);
            this.remembered = Collections.unmodifiableSet(remembered);
        }
    }

    static final int ANNOUNCED_MEMORY = 200;

    /**
     * Incoming ids come first, in their order. Remembered ids are then added in their set's
     * iteration order until 200 are held.
     */
    static Claim claim(Set<String> remembered, List<String> incoming) {
        LinkedHashSet<String> next = new LinkedHashSet<>();
        LinkedHashSet<String> fresh = new LinkedHashSet<>();
        if (incoming != null) {
            for (String id : incoming) {
                if (id != null && !id.isEmpty()) {
                    next.add(id);
                    if (remembered != null && !remembered.contains(id)) {
                        fresh.add(id);
                    }
                }
            }
        }
        if (remembered != null) {
            for (String id : remembered) {
                if (next.size() >= ANNOUNCED_MEMORY) {
                    break;
                }
                if (id != null && !id.isEmpty()) {
                    next.add(id);
                }
            }
        }
        // Only reached when incoming alone exceeds 200. Each pass removes the last-inserted id,
        // and fresh drops it too, so no id is notified that is not remembered.
        while (next.size() > ANNOUNCED_MEMORY) {
            String oldest = null;
            for (String id : next) {
                oldest = id;
            }
            next.remove(oldest);
            fresh.remove(oldest);
        }
        // First run (no prior memory): remember the current items but notify none of them.
        return new Claim(fresh, next);
    }

    /** Reads a category's announced-id memory from persistent prefs; null when it has never been
        written (the first run), otherwise the stored ids. */
    static Set<String> announced(SharedPreferences prefs, String setKey) {
        // contains() separates "never written" (null, first run) from a stored empty set. The copy
        // is made because the set returned by getStringSet must not be modified.
        if (prefs == null || !prefs.contains(setKey)) {
            return null;
        }
        Set<String> stored = prefs.getStringSet(setKey, null);
        return stored == null ? null : new HashSet<>(stored);
    }

    /**
     * Decides which of {@code incoming} are new, persists the merged memory, and returns the ids to
     * notify. The memory is stored before the ids are returned to the caller. Returns empty on the
     * first run and for fully remembered items.
     */
    static Set<String> claimUnannounced(SharedPreferences prefs, String setKey, List<String> incoming) {
        if (prefs == null) {
            return Collections.emptySet();
        }
        Claim claim = claim(announced(prefs, setKey), incoming);
        // apply() updates the prefs in memory at once and writes to disk asynchronously. Returned
        // ids are already marked announced, so if posting fails they are not offered again.
        prefs.edit().putStringSet(setKey, new HashSet<>(claim.remembered)).apply();
        return claim.fresh;
    }

    // Preference keys of the announced-id memory per content category.
    static final String SET_NEWS = "content.announced.news";
    static final String SET_MESSAGES = "content.announced.messages";
    static final String SET_SURVEYS = "content.announced.surveys";
}
