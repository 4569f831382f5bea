/*
 * Robolectric tests of content sync: news and messages published on a local control-plane server
 * are fetched by ContentSync.runOnce and announced as notifications by ContentNotifier. The first
 * run only records the current lists, so later runs notify the items added since, and items
 * already announced are remembered up to ANNOUNCED_MEMORY. One test checks that items past that
 * memory are not announced again; the other checks which items are announced, that a repeated sync
 * costs one request and that a notification's intent opens the rendered item, also through
 * onNewIntent.
 */
package com.ixrolio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.ixrolio.user.server.ControlPlaneServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ContentSyncTest {
    private ControlPlaneServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = UiWait.signedIn(new ControlPlaneServer());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        System.clearProperty("ixrolio.api");
        server.stop();
    }

    /**
     * Copies the shadow's posted notifications into a new list.
     */
    private List<Notification> posted() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return new ArrayList<>(shadowOf(nm).getAllNotifications());
    }

    @Test
    public void itemsBeyondTheRememberedTwoHundredAreNotNotifiedAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Marks the app as not in the foreground before the syncs run.
        UserReleaseActivity.isForeground = false;
        // First sync, run before any news exists.
        ContentSync.runOnce(app);
        JSONObject push = new JSONObject().put("mode", "push");
        // The inclusive bound publishes ANNOUNCED_MEMORY + 1 push items, n0 to
        // n{ANNOUNCED_MEMORY}, one more than the notifier remembers.
        for (int i = 0; i <= ContentNotifier.ANNOUNCED_MEMORY; i++) {
            server.publishNews(new JSONObject().put("id", "n" + i).put("title", "Новость " + i).put("notify", push));
        }
        ContentSync.runOnce(app);
        assertTrue(posted().size() > 0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll(); // the user has seen them
        // A new item without a push request forces another sync with changed content; nothing
        // should be notified, including the older items that fell out of memory.
        server.publishNews(new JSONObject().put("id", "quiet").put("title", "Тихая"));
        ContentSync.runOnce(app);
        assertEquals(0, posted().size());
    }

    @Test
    public void newItemsAreNotifiedOnceAndTheirIntentOpensTheRenderedBody() throws Exception {
        // A fresh start asks for the notification permission; the user grants it.
        UserReleaseActivity start = Robolectric.buildActivity(UserReleaseActivity.class).setup().get();
        // The first permission the fresh start requested is the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(start).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        UserReleaseActivity.isForeground = false;
        ContentSync.runOnce(app); // first run: remembers the (empty) lists, notifies nothing
        JSONObject push = new JSONObject().put("mode", "push");
        server.publishNews(new JSONObject().put("id", "n1").put("title", "Первая").put("notify", push)
                .put("body", "## Заголовок\nОбычный **важный** текст [сайт](https://vpn.example.org)"));
        server.publishNews(new JSONObject().put("id", "n2").put("title", "Вторая").put("notify", push));
        server.publishNews(new JSONObject().put("title", "Без id").put("notify", push)); // malformed: skipped
        server.publishNews(new JSONObject().put("id", "n3").put("title", "Тихая")); // no push: not announced
        // A message sent to the account "a1"; it is announced without any notify field.
        server.publishMessage("a1", new JSONObject().put("id", "m1").put("title", "Письмо").put("body", "Привет"));

        ContentSync.runOnce(app);
        List<Notification> first = posted();
        // Three notifications: n1 and n2 for their push, and m1 as a message; the item without an
        // id and n3 are not announced.
        assertEquals(3, first.size());

        int requests = server.requestCount();
        ContentSync.runOnce(app);
        // The unchanged sync adds no notifications.
        assertEquals(3, posted().size());
        assertEquals(requests + 1, server.requestCount()); // only the live probe: 304

        Intent open = null;
        for (Notification n : first) {
            // Reads the intent saved in the notification's PendingIntent and picks the one that
            // opens n1.
            Intent i = shadowOf(n.contentIntent).getSavedIntent();
            if ("n1".equals(i.getStringExtra(ContentNotifier.EXTRA_OPEN_NEWS))) open = i;
        }
        assertNotNull(open);
        // Starts the activity with that intent, as a tap on the notification would.
        ActivityController<UserReleaseActivity> controller =
                Robolectric.buildActivity(UserReleaseActivity.class, open).setup();
        UserReleaseActivity a = controller.get();
        View reader = UiWait.until(() -> a.stage.findViewWithTag("reader:n1"));
        // The markdown is rendered: the markers are dropped and only the link text is shown.
        TextView body = UiWait.text(reader, "Обычный важный текст сайт");
        Spanned spans = (Spanned) body.getText();
        StyleSpan bold = spans.getSpans(0, spans.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        // The bold span covers exactly the word marked with double asterisks.
        assertEquals("важный", spans.subSequence(spans.getSpanStart(bold), spans.getSpanEnd(bold)).toString());
        // The link text carries the link's address as a URLSpan.
        assertEquals("https://vpn.example.org", spans.getSpans(0, spans.length(), URLSpan.class)[0].getURL());
        // The heading line is rendered as its own text, without the hash marks.
        assertNotNull(UiWait.text(reader, "Заголовок"));

        // A tap on another notification while the app is open reaches it through onNewIntent.
        controller.newIntent(new Intent(app, UserReleaseActivity.class)
                .putExtra(ContentNotifier.EXTRA_OPEN_MESSAGES, "m1"));
        // The message reader is shown under its own tag, opened through the new intent.
        View message = UiWait.until(() -> a.stage.findViewWithTag("reader:m1"));
        assertTrue(UiWait.text(message, "Привет") != null);
    }
}
