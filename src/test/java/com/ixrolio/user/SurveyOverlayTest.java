/*
 * Walks a published two-question survey through the overlay that the survey extra opens on launch.
 * A required single-choice answer comes first, then a required text answer that is refused locally
 * while empty. Submitting must record the answer on the server and add at least three days of paid
 * time to a1. The test also checks that a survey cover loads from published media. Closing the
 * overlay must clear the activity's reference and detach the view.
 */
package com.ixrolio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixrolio.user.server.ControlPlaneServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SurveyOverlayTest {
    private ControlPlaneServer server;

    @Before
    public void setUp() throws Exception {
        server = UiWait.signedIn(new ControlPlaneServer());
    }

    @After
    public void tearDown() {
        System.clearProperty("ixrolio.api");
        server.stop();
    }

    @Test
    public void surveyIsAnsweredThroughTheOverlayAndItsRewardGranted() throws Exception {
        // The reward is three days, and both questions are required.
        server.publishSurvey(new JSONObject().put("id", "s1").put("title", "Скорость")
                .put("reward", new JSONObject().put("kind", "days").put("days", 3))
                .put("questions", new JSONArray()
                        .put(new JSONObject().put("id", "q1").put("type", "single").put("title", "Как скорость?")
                                .put("required", true).put("options", new JSONArray()
                                        .put(new JSONObject().put("id", "fast").put("text", "Быстро"))
                                        .put(new JSONObject().put("id", "slow").put("text", "Медленно"))))
                        .put(new JSONObject().put("id", "q2").put("type", "text").put("title", "Что улучшить?")
                                .put("required", true))));
        long paidBefore = server.account("a1").paidUntilMs;
        UserReleaseActivity a = Robolectric.buildActivity(UserReleaseActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserReleaseActivity.class)
                        .putExtra(ContentNotifier.EXTRA_OPEN_SURVEY, "s1")).setup().get();
        // Returns the overlay once the activity has created it from the launch extra.
        SurveyOverlayView overlay = UiWait.until(() -> a.surveyOverlay);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4×4 PNG served as media cover1; binding it must give the image view a drawable.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.publishMedia("cover1", png.toByteArray());
        ImageView cover = new ImageView(a);
        a.surveyBindCover("cover1", cover);
        UiWait.until(cover::getDrawable);

        UiWait.click(overlay, "Быстро");
        UiWait.click(overlay, "Далее");
        UiWait.text(overlay, "Что улучшить?");
        // Counting requests around the empty submit shows that no call reached the server.
        int requests = server.requestCount();
        UiWait.click(overlay, "Отправить"); // the required text is empty: refused before sending
        assertNotNull(UiWait.text(overlay, "Ответ обязателен"));
        assertEquals(requests, server.requestCount());

        UiWait.find(overlay, EditText.class).setText("Больше серверов");
        UiWait.click(overlay, "Отправить");
        UiWait.until(() -> UiWait.text(overlay, "Спасибо!"));
        // Answers are keyed by survey id and account id, as in s1/a1.
        JSONObject recorded = server.surveyAnswers().get("s1/a1");
        assertTrue(recorded.toString().contains("Больше серверов"));
        // Three days is 3 × 86,400,000 ms over the earlier paid-until time, checked as a lower
        // bound.
        assertTrue(server.account("a1").paidUntilMs >= paidBefore + 3 * 86_400_000L);

        UiWait.click(overlay, "Готово");
        // Tapping done must null the activity's overlay field and remove the view from its parent.
        UiWait.until(() -> a.surveyOverlay == null);
        assertNull(overlay.getParent());
    }
}
