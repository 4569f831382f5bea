/*
 * Builds the account screen and runs device sign-in. Signed out, it posts a login request on the
 * io executor, draws the returned code as a QR on a TV or opens it as a link on a phone, and polls
 * the request through SignInPoll until it is approved, refused or out of attempts; a timer at
 * expiry either asks for a fresh code or stops. The static GENERATION counter is shared by all of
 * these callbacks: each captures the value current when it was posted and does nothing once the
 * counter has moved. Signed in, it loads the subscription, offers the scanner that pairs another
 * device's code, and offers sign-out.
 */
package com.ixrolio.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The account screen: signed out, a TV shows TvLoginPolicy's code as a QR and polls it
 * ({@link SignInPoll}), a phone scans a pairing QR or signs in through Telegram; signed in, the account state,
 * the scanner that confirms a TV's code, and sign-out.
 */
final class AccountScreen {
    /**
     * onActivityResult ignores any result whose request code differs from this one.
     */
    static final int REQUEST_SCAN = 0x51c;
    private static final String LOGIN_REQUESTS = "/v1/auth/login-requests";
    /**
     * Text after this prefix is the bare pairing code, which is shown under the TV's QR and sent
     * by onActivityResult.
     */
    private static final String PAIR_PREFIX = "ixrolio://pair/";
    /** Bumped whenever a sign-in flow starts or ends; a poll of an older flow does nothing. */
    private static final AtomicInteger GENERATION = new AtomicInteger();
    /** The sign-in flow's phase (TvLoginPolicy); main thread. */
    private static int phase = TvLoginPolicy.IDLE;

    private AccountScreen() {
    }

    /**
     * Signed in, the counter is bumped so that any poll or expiry timer still queued from a
     * signed-out screen finds a stale generation and stops. The signed-out path bumps it inside
     * showSignedOut.
     */
    static void show(UserReleaseActivity a) {
        SessionCredentialStore.Snapshot session = a.session();
        if (session.identity.complete()) {
            GENERATION.incrementAndGet();
            showSignedIn(a, session);
        } else {
            showSignedOut(a, TvLoginPolicy.defaultMethod());
        }
    }

    /** Another screen replaces this one: a running sign-in flow ends. */
    static void leave() {
        // cancelsOnLeave decides from the last phase whether a running flow must be invalidated.
        // The phase is reset either way, so the next showing starts from IDLE.
        if (TvLoginPolicy.cancelsOnLeave(phase, false)) GENERATION.incrementAndGet();
        phase = TvLoginPolicy.IDLE;
    }

    // ---------------------------------------------------------------- signed out

    private static void showSignedOut(UserReleaseActivity a, int method) {
        // The refresh and switch buttons re-enter here, so taking a new generation makes every
        // answer, poll and expiry timer of the previous code stale.
        phase = TvLoginPolicy.IDLE;
        int generation = GENERATION.incrementAndGet();
        // On a TV the code is requested at once and drawn as a QR. On a phone nothing is requested
        // until the Telegram button is tapped.
        boolean tv = WideLayoutViews.frame(a).television;
        LinearLayout col = column(a);
        col.addView(a.text(a.loc(TvLoginPolicy.HEADING), 22, Color.WHITE));
        TextView status = a.text(a.loc(TvLoginPolicy.status(TvLoginPolicy.REQUESTING, method)), 14, Color.LTGRAY);
        if (tv) {
            ImageView qr = new ImageView(a);
            qr.setContentDescription(TvHandoffPolicy.QR_LABEL);
            col.addView(qr, new LinearLayout.LayoutParams(a.dp(TvHandoffPolicy.QR_DP), a.dp(TvHandoffPolicy.QR_DP)));
            TextView slot = a.text(a.loc(TvLoginPolicy.slotText(TvLoginPolicy.REQUESTING)), 20, Color.WHITE);
            col.addView(slot);
            col.addView(a.text(a.loc(TvLoginPolicy.caption(method)), 14, Color.LTGRAY));
            col.addView(status);
            // Refresh rebuilds the whole view tree with the same method and a new generation.
            col.addView(a.button(a.loc(TvLoginPolicy.REFRESH_LABEL), v -> showSignedOut(a, method)));
            col.addView(a.button(a.loc(TvLoginPolicy.switchLabel(method)),
                    v -> showSignedOut(a, TvLoginPolicy.otherMethod(method))));
            String hint = TvLoginPolicy.newUserHint(method);
            if (!hint.isEmpty()) col.addView(a.text(a.loc(hint), 14, Color.LTGRAY));
            a.show(scroll(a, col));
            // autoRefresh starts at 0 and counts consecutive automatic refreshes after expiry.
            request(a, generation, method, 0, status, qr, slot);
        } else {
            status.setText("");
            if (TvHandoffPolicy.offersScanner(false)) {
                col.addView(a.button(a.loc("Сканировать QR-код"), v -> scan(a)));
            }
            // The tap takes its own generation, so a second tap supersedes the first flow. The
            // null qr and slot mark the phone path: the platform becomes "android" and the code is
            // opened as a link.
            col.addView(a.button(a.loc("Войти через Telegram"),
                    v -> request(a, GENERATION.incrementAndGet(), TvLoginPolicy.METHOD_TELEGRAM, 0, status, null, null)));
            col.addView(status);
            a.show(scroll(a, col));
        }
    }

    /** Asks for a sign-in request; on SHOWN draws the code and starts the 2 s poll. */
    private static void request(UserReleaseActivity a, int generation, int method, int autoRefresh, TextView status,
            ImageView qr, TextView slot) {
        status(a, status, TvLoginPolicy.REQUESTING, method);
        boolean telegram = method == TvLoginPolicy.METHOD_TELEGRAM;
        // The device id and API client are read on the main thread before the io task captures
        // them.
        String deviceId = deviceId(a);
        String platform = qr != null ? "android-tv" : "android";
        UserReleaseActivity.ApiClient api = a.api();
        a.io.execute(() -> {
            JSONObject answer;
            try {
                answer = api.post(LOGIN_REQUESTS, null, new JSONObject()
                        .put("method", telegram ? "telegram" : "app").put("deviceId", deviceId).put("platform", platform));
            } catch (Exception e) {
                // A failed request becomes an empty answer, so requestToken, qrUrl and ttlSec fall
                // back to their defaults and afterStart sees no token.
                answer = new JSONObject();
            }
            // answer is assigned twice, so it is not effectively final. This copy lets the
            // main-thread lambda hand it to SignInPoll.
            JSONObject started = answer;
            String requestToken = answer.optString("requestToken", "");
            String qrUrl = answer.optString("qrUrl", "");
            int ttlSec = answer.optInt("ttlSec", 0);
            a.main.post(() -> {
                if (generation != GENERATION.get()) return;
                // This local shadows the static phase; status() stores it back into the field.
                int phase = TvLoginPolicy.afterStart(method, requestToken, qrUrl);
                status(a, status, phase, method);
                // Without a shown code, no poll and no expiry timer are set; on a TV the slot
                // shows the phase's text instead.
                if (phase != TvLoginPolicy.SHOWN) {
                    if (slot != null) slot.setText(a.loc(TvLoginPolicy.slotText(phase)));
                    return;
                }
                String content = TvLoginPolicy.qrContent(method, qrUrl);
                if (qr != null) {
                    qr.setImageBitmap(SettingsScreen.qrBitmap(content, a.dp(TvHandoffPolicy.QR_DP)));
                    // slot is non-null whenever qr is, because the TV branch passes both.
                    slot.setText(content.startsWith(PAIR_PREFIX) ? content.substring(PAIR_PREFIX.length()) : "");
                } else {
                    new SettingsScreen(a).openLink(content);
                }
                // The attempt count comes from the expiry and the poll interval by integer
                // division. For example, 120000 ms with a 2000 ms interval gives 60;
                // telegramPollAttempts then decides what a Telegram flow gets.
                long expiryMs = TvLoginPolicy.expiryDelayMs(method, ttlSec);
                int attempts = TvLoginPolicy.telegramPollAttempts(telegram,
                        (int) (expiryMs / TvLoginPolicy.POLL_INTERVAL_MS));
                // The first poll runs one interval from now. last starts empty and lastError
                // starts as "".
                schedule(a, new SignInPoll(a, generation, requestToken, telegram,
                        deviceId, platform, content, qrUrl, LOGIN_REQUESTS + "/" + requestToken, started, new JSONObject(),
                        "", attempts, status, api));
                // This timer acts only if nothing has changed the generation since the code was
                // shown, such as a sign-in, refresh or leave.
                a.main.postDelayed(() -> {
                    if (generation != GENERATION.get()) return;
                    int next = TvLoginPolicy.afterExpiry(true, autoRefresh, false);
                    status(a, status, next, method);
                    if (next == TvLoginPolicy.REQUESTING) {
                        // A fresh generation orphans the old code's polls, and the count goes up
                        // by one so afterExpiry can stop the refreshes.
                        request(a, GENERATION.incrementAndGet(), method, autoRefresh + 1, status, qr, slot);
                    } else {
                        // Bumping without a new request stops the remaining polls of the expired
                        // code.
                        GENERATION.incrementAndGet();
                        if (slot != null) slot.setText(a.loc(TvLoginPolicy.slotText(next)));
                    }
                }, expiryMs);
            });
        });
    }

    /** The status line of a phase in TvLoginPolicy's tone; the screen stays on while a code is shown. */
    private static void status(UserReleaseActivity a, TextView status, int phase, int method) {
        // The static phase must track the status line, because leave() reads it.
        AccountScreen.phase = phase;
        status.setText(a.loc(TvLoginPolicy.status(phase, method)));
        int tone = TvLoginPolicy.tone(phase);
        status.setTextColor(tone == TvLoginPolicy.TONE_ERROR ? SurveyViews.DANGER
                : tone == TvLoginPolicy.TONE_WARN ? SurveyViews.AMBER : Color.LTGRAY);
        status.setKeepScreenOn(TvLoginPolicy.keepsScreenOn(phase));
    }

    /**
     * The wait happens on the main thread and the poll runs on io. Nothing runs if the activity
     * was destroyed during the wait.
     */
    private static void schedule(UserReleaseActivity a, Runnable poll) {
        a.main.postDelayed(() -> {
            if (!a.isDestroyed()) a.io.execute(poll);
        }, TvLoginPolicy.POLL_INTERVAL_MS);
    }

    /**
     * One poll of a sign-in request, on the io thread. Pending polls again while attempts
     * remain; approved registers this device and commits the session; a refusal shows its phase.
     */
    static void poll(UserReleaseActivity a, int generation, String requestToken, boolean telegram, String deviceId,
            String platform, String content, String qrUrl, String requestPath, JSONObject started, JSONObject last,
            String lastError, int attemptsLeft, TextView status, UserReleaseActivity.ApiClient api) {
        // A stale generation or exhausted attempts end the chain quietly, with no status change
        // and no further schedule.
        if (generation != GENERATION.get() || attemptsLeft <= 0) return;
        int method = telegram ? TvLoginPolicy.METHOD_TELEGRAM : TvLoginPolicy.METHOD_APP;
        try {
            JSONObject answer = api.get(requestPath, null);
            // Any status other than approved or pending ends polling without rescheduling.
            if (!"approved".equals(answer.optString("status"))) {
                if ("pending".equals(answer.optString("status"))) {
                    // The pending answer becomes last, and the error is cleared because this poll
                    // succeeded.
                    schedule(a, new SignInPoll(a, generation, requestToken, telegram,
                            deviceId, platform, content, qrUrl, requestPath, started, answer, "", attemptsLeft - 1, status, api));
                }
                return;
            }
            // Registration runs on this io thread; only the resulting session is handed to the
            // main thread.
            JSONObject session = api.post(requestPath + "/register", null,
                    new JSONObject().put("deviceId", deviceId).put("platform", platform));
            a.main.post(() -> {
                if (generation != GENERATION.get()) return;
                // The server's deviceId wins, and the local one is the fallback. signIn ignores an
                // empty token.
                signIn(a, session.optString("token", ""), session.optString("deviceId", deviceId));
            });
        } catch (UserReleaseActivity.ApiClient.ApiError refused) {
            // Both the status GET and the register POST can raise ApiError here, and
            // afterRegisterFailure maps its code to a phase.
            int phase = TvLoginPolicy.afterRegisterFailure(refused.code);
            a.main.post(() -> {
                if (generation != GENERATION.get()) return;
                // LIMIT is final, so the generation bump stops any other callback of this flow.
                if (phase == TvLoginPolicy.LIMIT) GENERATION.incrementAndGet();
                status(a, status, phase, method);
            });
            // This is decided on the io thread from the phase alone; the rescheduled poll still
            // rechecks the generation before it acts.
            if (phase != TvLoginPolicy.LIMIT) {
                schedule(a, new SignInPoll(a, generation, requestToken, telegram,
                        deviceId, platform, content, qrUrl, requestPath, started, last, refused.code, attemptsLeft - 1,
                        status, api));
            }
        } catch (Exception transport) {
            // Transport failures retry with one fewer attempt and record "transport" as the last
            // error.
            schedule(a, new SignInPoll(a, generation, requestToken, telegram,
                    deviceId, platform, content, qrUrl, requestPath, started, last, "transport", attemptsLeft - 1,
                    status, api));
        }
    }

    // ---------------------------------------------------------------- phone scanner

    private static void scan(UserReleaseActivity a) {
        a.startActivityForResult(new Intent(a, QrScannerActivity.class), REQUEST_SCAN);
    }

    /** The scanner's result: signed in, confirm the code's request; signed out, sign in through it. */
    static void onActivityResult(UserReleaseActivity a, int requestCode, int resultCode, Intent data) {
        // Other request codes, a cancelled scan and a missing intent are all ignored.
        if (requestCode != REQUEST_SCAN || resultCode != Activity.RESULT_OK || data == null) return;
        // Passing the scanned text through qrContent with METHOD_APP filters it; an empty result
        // means it is not a sign-in code.
        String content = TvLoginPolicy.qrContent(TvLoginPolicy.METHOD_APP, data.getStringExtra(QrScannerActivity.EXTRA_RESULT));
        if (content.isEmpty()) {
            a.toasts.show(a.loc("Это не код входа"), "", "warning");
            return;
        }
        // Precondition: a non-empty content from qrContent here begins with PAIR_PREFIX, so the
        // substring leaves only the code.
        String code = content.substring(PAIR_PREFIX.length());
        // Session, client and device id are captured on the main thread before the io task.
        SessionCredentialStore.Snapshot session = a.session();
        UserReleaseActivity.ApiClient api = a.api();
        String deviceId = deviceId(a);
        a.io.execute(() -> {
            try {
                JSONObject body = new JSONObject().put("code", code);
                // Signed in, the token approves the request behind the code, for example a TV's,
                // and this screen stays as it is.
                if (session.identity.complete()) {
                    api.post("/v1/auth/pair", session.identity.token, body);
                    a.main.post(() -> a.toasts.show(a.loc("Устройство подключено"), "", "success"));
                    return;
                }
                // Signed out, an anonymous pair call yields a requestToken, and registering it at
                // once signs this phone in.
                String path = LOGIN_REQUESTS + "/" + api.post("/v1/auth/pair", null, body).optString("requestToken");
                JSONObject issued = api.post(path + "/register", null,
                        new JSONObject().put("deviceId", deviceId).put("platform", "android"));
                a.main.post(() -> signIn(a, issued.optString("token", ""), issued.optString("deviceId", deviceId)));
            } catch (UserReleaseActivity.ApiClient.ApiError refused) {
                a.main.post(() -> {
                    // A terminal refusal already ended the session and redrew the screen, so the
                    // generic warning is skipped.
                    if (!refusedSession(a, session, refused)) {
                        a.toasts.show(a.loc("Код не принят"), refused.description, "warning");
                    }
                });
            } catch (Exception transport) {
                a.main.post(() -> a.toasts.show(a.loc("Нет связи"), "", "warning"));
            }
        });
    }

    // ---------------------------------------------------------------- signed in

    private static void showSignedIn(UserReleaseActivity a, SessionCredentialStore.Snapshot session) {
        LinearLayout col = column(a);
        col.addView(a.text(a.loc("Аккаунт"), 22, Color.WHITE));
        TextView plan = a.text(a.loc("Загружаем…"), 16, Color.LTGRAY);
        col.addView(plan);
        col.addView(a.button(a.loc("Ввести промокод"), v -> a.showPromoDialog(null)));
        col.addView(a.button(a.loc("Сканировать QR-код"), v -> scan(a)));
        col.addView(a.button(a.loc("Выйти"), v -> signOut(a)));
        a.show(scroll(a, col));
        UserReleaseActivity.ApiClient api = a.api();
        a.io.execute(() -> {
            try {
                // The request uses the snapshot's token, and the matches check below rejects an
                // answer for a session that has since changed.
                JSONObject sub = api.get("/v1/account/subscription", session.identity.token);
                a.main.post(() -> {
                    // A sign-out or another sign-in since the request makes this answer stale.
                    if (!SessionCredentialStore.matches(a.prefs, session.identity, session.credentialEpoch)) return;
                    // Absent fields fall back to defaults. connectAllowed defaults to true, and
                    // the others default to false or empty.
                    a.prefs.edit()
                            .putString("effectivePlanCode", sub.optString("effectivePlanCode", ""))
                            .putBoolean("adblockAllowed", sub.optBoolean("adblockAllowed", false))
                            .putBoolean("accountAdmin", sub.optBoolean("accountAdmin", false))
                            .putBoolean("connectAllowed", sub.optBoolean("connectAllowed", true))
                            .apply();
                    plan.setText(a.loc("Тариф") + ": " + sub.optString("effectivePlanCode", "") + "\n"
                            + a.loc("Осталось дней") + ": " + sub.optLong("daysLeft", 0));
                });
            } catch (UserReleaseActivity.ApiClient.ApiError refused) {
                a.main.post(() -> {
                    if (!refusedSession(a, session, refused)) plan.setText(refused.description);
                });
            } catch (Exception transport) {
                a.main.post(() -> plan.setText(a.loc("Нет связи")));
            }
        });
    }

    /** A terminal refusal ends the session it was made for; true when it did. */
    private static boolean refusedSession(UserReleaseActivity a, SessionCredentialStore.Snapshot session,
            UserReleaseActivity.ApiClient.ApiError refused) {
        // Only a complete session refused with a terminal error is ended; anything else lets the
        // caller show its own message.
        if (!session.identity.complete() || !SessionFailure.isTerminal(refused.status, refused.code, refused.description)) {
            return false;
        }
        // The clear is committed only while the stored identity and epoch still match the
        // snapshot, and the toast and redraw follow only on a non-negative result.
        if (SessionCredentialStore.commitCredentialMutationIfMatches(a.prefs, session.identity,
                session.credentialEpoch, a::clearSession) >= 0) {
            a.toasts.show(a.loc("Сеанс завершён"), refused.description, "warning");
            show(a);
        }
        // This returns true even when the stored session had already changed, so the caller stays
        // silent in both cases.
        return true;
    }

    private static void signIn(UserReleaseActivity a, String token, String deviceId) {
        // A missing token or device id leaves the signed-out flow running.
        if (token.isEmpty() || deviceId.isEmpty()) return;
        // Bumping before the commit stops every poll and timer of the finished flow.
        GENERATION.incrementAndGet();
        SessionCredentialStore.commitCredentialMutation(a.prefs,
                () -> a.prefs.edit().putString("token", token).putString("deviceId", deviceId).apply());
        a.updates.setSession(token);
        ContentSync.schedule(a);
        a.toasts.show(a.loc("Вы вошли"), "", "success");
        show(a);
    }

    private static void signOut(UserReleaseActivity a) {
        // show() then finds an incomplete identity and draws the signed-out screen.
        SessionCredentialStore.commitCredentialMutation(a.prefs, a::clearSession);
        show(a);
    }

    // ---------------------------------------------------------------- helpers

    private static String deviceId(UserReleaseActivity a) {
        // The stored id comes first, then ANDROID_ID, then a random UUID. The UUID is not stored
        // here, so each call makes a new one.
        String id = a.prefs.getString("deviceId", "");
        if (id.isEmpty()) id = Settings.Secure.getString(a.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null || id.isEmpty() ? UUID.randomUUID().toString() : id;
    }

    private static LinearLayout column(UserReleaseActivity a) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(a.dp(20), a.dp(20), a.dp(20), a.dp(20));
        return col;
    }

    private static ScrollView scroll(UserReleaseActivity a, LinearLayout col) {
        ScrollView s = new ScrollView(a);
        s.addView(col);
        return s;
    }
}
