/*
 * Runs sign-in flows against a local control-plane server where account a1 is paid up for a day
 * ahead. On TV, the account screen shows a pairing code that the server approves for a1. Token,
 * device id and plan then land in prefs, and an update check runs with the new session. If the
 * user leaves that screen before approval, the flow stops and no token is stored. On a phone that
 * already has a session, the scanner decodes a synthetic camera frame carrying the TV request's QR
 * URL. The request then turns approved, and a code the server never issued is reported to the
 * user.
 */
package com.ixrolio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.ixrolio.user.server.ControlPlaneServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private ControlPlaneServer server;

    @Before
    public void setUp() throws Exception {
        server = new ControlPlaneServer().start();
        // Points the app at the server before any activity is built.
        System.setProperty("ixrolio.api", server.origin());
        // a1 is paid for 86,400,000 ms, one day, from now; the sign-in test expects the plan code
        // premium.
        server.createAccount("a1").paidUntilMs = System.currentTimeMillis() + 86_400_000L;
    }

    @After
    public void tearDown() {
        System.clearProperty("ixrolio.api");
        server.stop();
    }

    @Test
    public void tvShowsCodeThatAPhoneConfirmsThenSignsOut() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        UserReleaseActivity activity = Robolectric.buildActivity(UserReleaseActivity.class).setup().get();
        activity.showAccount();
        // Waits first for the server to issue a code, then for that same code to appear on screen.
        UiWait.until(() -> !server.latestPairingCode().isEmpty());
        String code = server.latestPairingCode();
        UiWait.until(() -> UiWait.text(activity.stage, code));
        // The status line shown with the code must keep the screen awake.
        assertTrue(UiWait.text(activity.stage, TvLoginPolicy.status(TvLoginPolicy.SHOWN, TvLoginPolicy.METHOD_APP))
                .getKeepScreenOn());
        server.approve(code, "a1");
        SharedPreferences prefs = activity.prefs;
        UiWait.until(() -> !prefs.getString("token", "").isEmpty());
        assertFalse(prefs.getString("deviceId", "").isEmpty());
        // The plan code is awaited on its own rather than assumed to arrive with the token.
        UiWait.until(() -> prefs.contains("effectivePlanCode"));
        assertEquals("premium", prefs.getString("effectivePlanCode", ""));
        // The update check right after sign-in runs with the new session.
        server.publishRelease(217, "2.17", new byte[1000], false);
        activity.showSettings();
        UiWait.click(activity.stage, "Проверить обновления");
        UiWait.until(() -> activity.updates.state() == AppUpdateGate.AVAILABLE);
        activity.showAccount();

        // Sign-out must clear the token by the time the click returns.
        UiWait.click(activity.stage, "Выйти");
        assertEquals("", prefs.getString("token", ""));
    }

    @Test
    public void leavingTheTvSignInScreenEndsItsFlow() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        UserReleaseActivity activity = Robolectric.buildActivity(UserReleaseActivity.class).setup().get();
        activity.showAccount();
        UiWait.until(() -> UiWait.text(activity.stage, TvLoginPolicy.status(TvLoginPolicy.SHOWN, TvLoginPolicy.METHOD_APP)));
        // Leaves for home before approving. 40 passes of 200 ms fake time and 50 ms real sleep
        // give any poll still running the chance to store a token, which must not happen.
        activity.showHome();
        server.approve(server.latestPairingCode(), "a1");
        for (int i = 0; i < 40; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            Thread.sleep(50);
        }
        assertEquals("", activity.prefs.getString("token", ""));
    }

    @Test
    public void signedInPhoneScansTvCodeAndApprovesIt() throws Exception {
        UserReleaseActivity activity = Robolectric.buildActivity(UserReleaseActivity.class).setup().get();
        String[] session = server.issueSession("a1");
        // Writes the session through the credential store's mutation wrapper before any request
        // uses it.
        SessionCredentialStore.commitCredentialMutation(activity.prefs, () -> activity.prefs.edit()
                .putString("token", session[0]).putString("deviceId", session[1]).apply());
        // The TV's side: a sign-in request through the app's own client.
        UserReleaseActivity.ApiClient api = activity.api();
        // Creates the TV's login request with method app; its qrUrl and requestToken drive the
        // rest of the test.
        JSONObject tv = api.post("/v1/auth/login-requests", null, new JSONObject().put("method", "app"));
        activity.showAccount();
        UiWait.click(activity.stage, "Сканировать QR-код");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(QrScannerActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner decodes a camera frame that shows the TV's QR code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class, scan).setup().get();
        android.hardware.Camera camera = android.hardware.Camera.open();
        // The QR is encoded as a square at the preview height so that it fits the frame. For a
        // 640×480 preview it would be 480×480 in the leftmost columns.
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        com.google.zxing.common.BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter().encode(
                tv.getString("qrUrl"), com.google.zxing.BarcodeFormat.QR_CODE, size.height, size.height);
        // A YUV 4:2:0 frame is a width × height luminance plane followed by half as many chroma
        // bytes, hence the factor 3/2. Only the luminance plane is filled: dark modules are 0 and
        // everything else is 255.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Columns past the code's width stay light.
                boolean dark = x < code.getWidth() && code.get(x, y);
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        scanner.onPreviewFrame(frame, camera);
        UiWait.until(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // Hands the scanner's result back to the account screen that launched it.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        String path = "/v1/auth/login-requests/" + tv.getString("requestToken");
        // Polls the request until the server reports approved; a failed request counts as not yet.
        UiWait.until(() -> {
            try {
                return "approved".equals(api.get(path, null).optString("status"));
            } catch (Exception e) {
                return false;
            }
        });
        // A code the server never issued is refused, and the user is told.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(QrScannerActivity.EXTRA_RESULT, "ixrolio://pair/NOSUCHCODE"));
        UiWait.until(() -> UiWait.text(activity.toasts, "Код не принят"));
    }
}
