/*
 * Hosts every screen of the user app in one activity. onCreate builds a root frame holding a stage
 * that screens are swapped into, a bottom nav row and a toast layer on top, then shows home and
 * opens any item a notification intent names. Runtime VPN state arrives through a broadcast
 * receiver that is registered only between onResume and onPause. Each broadcast passes a
 * publication-sequence gate, then onRuntimeState reads the service's current state and hands it to
 * the connect flow and, while home is shown, to the home screen. Shared helpers (loc, dp, text,
 * button, api, session handling) serve the screen classes, and static entry points forward task
 * and listener callbacks to ConnectFlow, AccountScreen, SettingsScreen and PromoDialog. Nested
 * types supply the failover HTTP client for the control-plane API and the home screen's globe,
 * connect-button and location-flag views.
 */
package com.ixrolio.user;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSocketFactory;

/**
 * The app's one screen host: home (connect scene and locations), news and messages, settings,
 * account, surveys and dialogs. Screens are built in code and swapped inside {@link #stage}.
 */
public final class UserReleaseActivity extends Activity implements SurveyOverlayView.Host {
    private static final String TAG = "IxroLioActivity";
    /**
     * Package-visible name of the private preferences file that onCreate opens into prefs.
     */
    static final String PREFS = "ixrolio-user";
    /**
     * Request code sent with the POST_NOTIFICATIONS permission request in onCreate.
     */
    private static final int REQUEST_NOTIFICATIONS = 4102;

    /** Read by the content-sync job thread: a foreground app gets no notifications. */
    static volatile boolean isForeground;

    /**
     * A Handler bound to the main looper, for posting work to the UI thread.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * An unbounded cached pool for background work. onDestroy shuts it down, after which new
     * submissions are rejected by the executor.
     */
    final ExecutorService io = Executors.newCachedThreadPool();
    SharedPreferences prefs;
    FrameLayout root;
    FrameLayout stage;
    LinearLayout nav;
    InAppToastHost toasts;
    AppUpdateGate updates;
    /**
     * A lazily loaded map from Russian UI text to English. It is filled on the first loc call in
     * English mode, and is an empty object after a read or parse failure.
     */
    private JSONObject english;
    /** The home screen while it is shown, else null. */
    HomeScreen home;
    /** Connect: consent, the control-plane attempt, the service start and its reports. */
    ConnectFlow flow;
    /**
     * Tracks whether vpnStateReceiver is registered. onResume sets it and onPause clears it, so
     * registrations and unregistrations stay paired.
     */
    private boolean receiverRegistered;
    /**
     * Screens state broadcasts by publication sequence. onRuntimeState feeds it the sequence of
     * each state it reads, and the receiver refreshes only for sequences it accepts.
     */
    private final TileInteractionPolicy.PublicationGate publicationGate =
            new TileInteractionPolicy.PublicationGate();
    /**
     * Refreshes the shown state on the internal VPN-state broadcast. A null intent or any other
     * action is ignored.
     */
    private final BroadcastReceiver vpnStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.ixrolio.user.action.VPN_STATE".equals(intent.getAction())) return;
            // A broadcast without the extra reads as sequence 0, and the gate decides whether it
            // still warrants a refresh.
            if (!publicationGate.accept(intent.getLongExtra("statePublicationSeq", 0L))) return;
            // The broadcast only triggers a re-read; the state itself comes from
            // IxroLioService.currentRuntimeState.
            onRuntimeState();
        }
    };

    // ---------------------------------------------------------------- lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs is set first because the endpoint migration, sync scheduling and the helpers used
        // later in onCreate all read it.
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Paired with MainThreadWatchdog.stop in onDestroy under the same "activity" key.
        MainThreadWatchdog.start(this, "activity");
        // Migrates stored endpoint preferences using the endpoint list ContentSync derives from
        // the same prefs. This runs before any ApiClient is built here.
        ApiEndpointPreferences.migrate(prefs, ContentSync.apiEndpoints(prefs));
        ContentSync.schedule(this);
        // Content notifications need the runtime permission from API 33 on.
        if (!ContentNotifier.canPost(this)) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
        }
        // Creates the update gate and wires its state changes to UpdatePrompt. UpdatePrompt
        // re-renders the settings row found by tag in stage and announces an available version
        // once.
        UpdatePrompt.attach(this, updates = new AppUpdateGate(this));
        // The connect flow is created before any screen, because showHome and handleExtras below
        // reach it through onRuntimeState.
        flow = new ConnectFlow(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(14, 20, 32));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        stage = new FrameLayout(this);
        // Weight 1 with zero height lets the stage take all the height the nav row leaves.
        column.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        nav = new LinearLayout(this);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setGravity(Gravity.CENTER);
        column.addView(nav, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The toast host is added after the column so it draws above every screen, pinned to the
        // top. showSurvey inserts overlays just below it.
        toasts = new InAppToastHost(this);
        root.addView(toasts, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // Applies the wide-layout frame's insets to the whole root, toasts included.
        WideLayoutViews.inset(root, WideLayoutViews.frame(this));
        setContentView(root);
        buildNav();
        // Home is the default screen; handleExtras may then open a notification's item on top of
        // it.
        showHome();
        handleExtras(getIntent());
        // Sends connection reports queued earlier, now that the flow exists.
        flow.flushQueuedReports();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read by the sync job's thread, so it is set before anything else in resume.
        isForeground = true;
        // Records the time the app was last opened in ContentSync's preference key.
        prefs.edit().putLong(ContentSync.PREF_LAST_OPEN_AT, System.currentTimeMillis()).apply();
        // Gives the update gate the current session token, then starts a background check.
        UpdatePrompt.resume(this, updates);
        // The flag guard means a repeated onResume without an onPause never registers the receiver
        // twice.
        if (!receiverRegistered) {
            try {
                // Passes the internal permission and the not-exported flag to ApiLevelCalls, which
                // registers the receiver.
                ApiLevelCalls.registerReceiver(this, vpnStateReceiver,
                        new IntentFilter("com.ixrolio.user.action.VPN_STATE"),
                        "com.ixrolio.user.permission.INTERNAL_STATE", null, Context.RECEIVER_NOT_EXPORTED);
                receiverRegistered = true;
            } catch (RuntimeException e) {
                // A failed registration leaves the flag false, so the next onResume tries again.
                // The screen still gets one refresh below.
                Log.w(TAG, "State receiver registration failed: " + e.getClass().getSimpleName());
            }
        }
        // Reads the state once now, because broadcasts sent while the activity was paused were not
        // received.
        onRuntimeState();
    }

    @Override
    protected void onPause() {
        // Cleared first, so the sync job treats the app as background from this point on.
        isForeground = false;
        // Unregisters only what onResume registered; the flag is reset before the call, so a
        // failure cannot leave it set.
        if (receiverRegistered) {
            receiverRegistered = false;
            try {
                unregisterReceiver(vpnStateReceiver);
            } catch (IllegalArgumentException ignored) {
                // Not registered.
            }
        }
        super.onPause();
    }

    /** The service's current state: shown on the home screen and ends a pending report. */
    void onRuntimeState() {
        // The state may be null; the flow and home both receive it as it is.
        IxroLioService.RuntimeState runtime = IxroLioService.currentRuntimeState(this);
        // Feeds the sequence of the state just read to the gate that screens later broadcasts.
        if (runtime != null) publicationGate.observe(runtime.statePublicationSeq);
        flow.onRuntimeState(runtime);
        // Home gets the state only while it is on the stage, because show() nulls home when
        // another screen replaces it.
        if (home != null) home.showState(runtime);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acts only on key down. A remote-control key that HomeScreen turns into a focus move is
        // consumed, and every other key goes to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN && RemoteFocusPolicy.isRemoteKey(event.getKeyCode())
                && HomeScreen.moveFocus(this, event.getKeyCode())) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the newest intent, so handleExtras's removal of consumed extras
        // applies to the stored intent.
        setIntent(intent);
        handleExtras(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The VPN consent result goes to ConnectFlow as granted or refused. Every result, this one
        // included, is also passed to AccountScreen.
        if (requestCode == ConnectFlow.REQUEST_VPN_CONSENT) flow.onConsent(resultCode == RESULT_OK);
        AccountScreen.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Stops the watchdog that onCreate started under the same key.
        MainThreadWatchdog.stop("activity");
        // Lets the update gate release its own work before the io pool stops.
        updates.onDestroy();
        // shutdown lets running io tasks finish but accepts no new ones.
        io.shutdown();
        super.onDestroy();
    }

    /** Opens the item a notification names (ContentNotifier's extras). */
    void handleExtras(Intent intent) {
        if (intent == null) return;
        // Each row maps a notification extra to a content section. Rows are checked in this order,
        // the first non-empty id wins, and the remaining extras stay on the intent.
        String[][] opens = {
                {ContentNotifier.EXTRA_OPEN_NEWS, ContentScreen.NEWS},
                {ContentNotifier.EXTRA_OPEN_MESSAGES, ContentScreen.MESSAGES},
                {ContentNotifier.EXTRA_OPEN_SURVEY, ContentScreen.SURVEYS},
                {ContentNotifier.EXTRA_OPEN_REMINDER, ContentScreen.REMINDER}};
        for (String[] open : opens) {
            String id = intent.getStringExtra(open[0]);
            if (id == null || id.isEmpty()) continue;
            // Consumed, so a re-created activity does not open the item again.
            intent.removeExtra(open[0]);
            // For example, an intent with a messages id opens the MESSAGES section on that id.
            content().show(open[1], id);
            return;
        }
    }

    // ---------------------------------------------------------------- shared helpers

    boolean english() {
        // The stored language choice 1 means English; any other value, including the default 0,
        // means Russian.
        return prefs.getInt("selectedLanguage", 0) == 1;
    }

    /** The UI text: Russian as written, or its English line from raw/i18n_en. */
    String loc(String ru) {
        // Null passes through. In Russian mode the key text is itself the display text.
        if (ru == null || !english()) return ru;
        // The table is loaded once per activity instance, and later calls reuse it.
        if (english == null) {
            try (InputStream in = getResources().openRawResource(R.raw.i18n_en)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // Copies the whole raw resource in 8 KiB chunks before parsing it as UTF-8 JSON.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                english = new JSONObject(out.toString("UTF-8"));
            } catch (Exception e) {
                // Any read or parse failure leaves an empty table, so every line falls back to its
                // Russian text instead of retrying the load on each call.
                english = new JSONObject();
            }
        }
        // A key missing from the table returns the Russian text unchanged, so an untranslated line
        // still shows.
        return english.optString(ru, ru);
    }

    int dp(float v) {
        // Rounds to the nearest pixel; for example, 24 dp at density 2.75 gives 66 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /** The installed versionName, "" when unknown. */
    String versionName() {
        // Any lookup failure gives an empty string.
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    SessionCredentialStore.Snapshot session() {
        // Takes a fresh snapshot of the stored credential on each call; nothing is cached here.
        return SessionCredentialStore.capture(prefs);
    }

    /** Removes the credential; callers run it inside a SessionCredentialStore mutation. */
    void clearSession() {
        // Removes the token and device id in one edit, then gives the update gate an empty token.
        prefs.edit().remove("token").remove("deviceId").apply();
        updates.setSession("");
    }

    /** A refusal that ends the session (SessionFailure) signs out, once, the session that made it; true when terminal. */
    boolean endSessionIfTerminal(ControlPlaneSessionSnapshot session, int epoch, int status, String code,
                                 String description) {
        // A refusal that is not terminal returns false and leaves the credential alone.
        if (!SessionFailure.isTerminal(status, code, description)) return false;
        // Passes the session and epoch that got the refusal, so the store can tie the sign-out to
        // that session. The method returns true whether or not the store clears.
        SessionCredentialStore.commitCredentialMutationIfMatches(prefs, session, epoch, this::clearSession);
        return true;
    }

    ApiClient api() {
        // Builds a new client on each call from the current endpoint list and the pinned TLS
        // socket factory, so a changed endpoint list applies from the next request.
        return new ApiClient(ContentSync.apiEndpoints(prefs), PinnedApiTls.socketFactory(this));
    }

    TextView text(String s, float sp, int color) {
        // setTextSize(float) takes sp, so the size argument is in sp.
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    Button button(String label, View.OnClickListener onClick) {
        Button b = new Button(this);
        b.setText(label);
        // Labels keep their own case instead of the platform's all-caps button style.
        b.setAllCaps(false);
        b.setOnClickListener(onClick);
        return b;
    }

    void show(View screen) {
        // Runs on every screen swap, before the stage changes.
        AccountScreen.leave();
        // Drops the home reference when another screen replaces it, so onRuntimeState stops
        // updating a detached home.
        if (home != null && home.root != screen) home = null;
        stage.removeAllViews();
        stage.addView(screen, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void buildNav() {
        // Clears the row first, so a later call rebuilds the four buttons with current loc labels
        // instead of adding more.
        nav.removeAllViews();
        nav.addView(button(loc("Главная"), v -> showHome()));
        nav.addView(button(loc("Новости"), v -> showNews(null)));
        nav.addView(button(loc("Аккаунт"), v -> showAccount()));
        nav.addView(button(loc("Настройки"), v -> showSettings()));
        HomeScreen.styleNav(this, nav);
    }

    // ---------------------------------------------------------------- screens

    /** Home: connect scene, location flag and panel, connect/disconnect, state. */
    void showHome() {
        // Builds a new HomeScreen on every visit. show() drops the previous home, the new one is
        // then recorded and started, and onRuntimeState fills it with the current state at once.
        HomeScreen screen = new HomeScreen(this);
        show(screen.root);
        home = screen;
        screen.start();
        onRuntimeState();
    }

    /** Content: news and messages list and reader; openId opens one item. */
    void showNews(String openId) {
        // A null section with a null id opens the content screen's default view. The nav passes
        // null here, while handleExtras calls content().show directly.
        content().show(null, openId);
    }

    /** Account: sign in (TV code / QR), account state, sign out. */
    void showAccount() {
        AccountScreen.show(this);
    }

    /** Settings: language, split tunnelling, ad blocker, direct-first, update, help, diagnostics. */
    void showSettings() {
        show(new SettingsScreen(this).build());
    }

    // ---------------------------------------------------------------- SurveyOverlayView.Host

    SurveyOverlayView surveyOverlay;
    private ContentScreen content;

    /**
     * Created lazily and kept for the life of the activity, so content state survives switching
     * screens.
     */
    ContentScreen content() {
        if (content == null) content = new ContentScreen(this);
        return content;
    }

    /** Shows an open survey over everything but the toasts. */
    void showSurvey(JSONObject survey, boolean startWithQuestions) {
        // Only one survey is shown at a time; a call while one is on screen is ignored.
        if (surveyOverlay != null) return;
        surveyOverlay = new SurveyOverlayView(this, this, SurveyViews.palette(), survey, startWithQuestions);
        // Inserted at the toasts' index so it sits just below them, which keeps toasts visible
        // over the survey.
        root.addView(surveyOverlay, root.indexOfChild(toasts), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        surveyOverlay.appear();
        // The local keeps the overlay that the post captures, even if the field changes before the
        // post runs.
        SurveyOverlayView shown = surveyOverlay;
        // Without touch mode (remote or keyboard), focus is moved into the overlay once it is
        // attached and laid out.
        if (!root.isInTouchMode()) shown.post(shown::claimFocus);
    }

    /** The promo-code dialog; {@code code} pre-fills the field (may be null). */
    void showPromoDialog(String code) {
        PromoDialog.show(this, code);
    }

    @Override
    public void onBackPressed() {
        // Back goes first to an open survey, then to the content screen's own back handling, and
        // only then to the default, which finishes the activity.
        if (surveyOverlay != null) {
            surveyOverlay.onBack();
            return;
        }
        if (content != null && content.back()) return;
        super.onBackPressed();
    }

    @Override
    public String surveyLocalize(String en) {
        return loc(en);
    }

    @Override
    public Button surveyButton(String text, boolean filled) {
        return SurveyViews.button(this, text, filled);
    }

    @Override
    public EditText surveyInput(String placeholder, String value) {
        return SurveyViews.input(this, placeholder, value);
    }

    @Override
    public View surveyOptionRow(String title, boolean selected, View.OnClickListener onTap) {
        return SurveyViews.optionRow(this, title, selected, onTap);
    }

    @Override
    public View surveyCheckboxRow(String title, boolean checked, Runnable onTap) {
        return SurveyViews.checkboxRow(this, title, checked, onTap);
    }

    @Override
    public View surveyGlyph(int glyph, int sizeDp) {
        return new SurveyViews.Glyph(this, glyph);
    }

    @Override
    public void surveyBindCover(String mediaId, ImageView target) {
        content().bindCover(mediaId, target);
    }

    @Override
    public void surveyPressFeedback(View target) {
        SurveyViews.pressFeedback(this, target);
    }

    @Override
    public void surveySubmit(String id, JSONArray answers, SurveyOverlayView.SubmitCallback callback) {
        content().submitSurvey(id, answers, callback);
    }

    @Override
    public void surveyRewardDays(int days) {
        // For example, 7 days shows "+7" followed by the localized word that daysWord(7) gives.
        toasts.show(loc("Награда получена"), "+" + days + " " + loc(SurveyOverlayView.daysWord(days)), "success");
        // The reward changes the subscription, so content reloads it.
        content().refreshSubscription();
    }

    @Override
    public void surveyFinish(String id, boolean completed) {
        // Removes the overlay only when it belongs to the finishing survey id. A completed survey
        // is reported to content either way.
        if (surveyOverlay != null && surveyOverlay.surveyId().equals(id)) {
            root.removeView(surveyOverlay);
            surveyOverlay = null;
        }
        if (completed) content().surveyDone(id);
    }

    @Override
    public void surveyDefer(String id) {
        toasts.show(loc("Опрос отложен"), loc("Он останется в новостях."), "info");
    }

    @Override
    public void surveyCopyPromo(String code) {
        android.content.ClipboardManager clipboard =
                (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Copying is skipped when there is no clipboard service, yet the toast still shows the
        // code.
        if (clipboard != null) clipboard.setPrimaryClip(android.content.ClipData.newPlainText("promo", code));
        toasts.show(loc("Промокод скопирован"), code, "promo");
    }

    @Override
    public void surveyApplyPromo(String code) {
        showPromoDialog(code);
    }

    // ---------------------------------------------------------------- entry points of tasks and listeners

    /** Promo dialog "Apply" click. */
    static void onPromoApplyClick(UserReleaseActivity activity, EditText input, Dialog dialog,
            LinearLayout form, Button apply, TextView status, PromoCellsView cells, Runnable showState,
            LinearLayout result, View clicked) {
        // Forwards the dialog's views to PromoDialog.apply.
        PromoDialog.apply(activity, input, dialog, form, apply, status, cells, showState, result);
    }

    /** Promo dialog: the form or the result. */
    static void showPromoState(UserReleaseActivity activity, Dialog dialog, LinearLayout form,
            LinearLayout result, EditText input, PromoActionFill fill, PromoViews views) {
        // Forwards to PromoDialog.showState, which chooses between the form and the result.
        PromoDialog.showState(activity, dialog, form, result, input, fill, views);
    }

    /** Single-choice list row click. */
    static void onChoiceRowClick(UserReleaseActivity activity, int[] selected, int row,
            int[] previous, int[] focus, boolean[] busy, LinearLayout[] rows, Runnable[] render, View clicked) {
        // Forwards to SettingsScreen.onChoiceClick with the shared single-element state arrays.
        SettingsScreen.onChoiceClick(activity, selected, row, previous, focus, busy, rows, render, clicked);
    }

    /** Sends one queued connection report. */
    static void sendQueuedReport(UserReleaseActivity activity, ControlPlaneSessionSnapshot session,
            int generation, int epoch, ApiClient api, JSONObject body, String clientReportId, String deviceId,
            String ownerBinding, boolean hasEvidence, int index, int count) {
        // Forwards to the activity's ConnectFlow, which onCreate creates before it flushes queued
        // reports.
        activity.flow.flushOne(session, generation, epoch, api, body, clientReportId, deviceId, ownerBinding,
                hasEvidence, index, count);
    }

    /** One control-plane attempt, or its watchdog. */
    static void runControlPlaneAttempt(UserReleaseActivity activity, int generation,
            ControlPlaneEvidence.Request request, ApiClient api, ControlPlaneSessionSnapshot session, int epoch,
            String region, boolean directFirst, String networkType, int networkIndex, int endpointIndex, long seq,
            String verdictName, int watchdog) {
        // Forwards every argument to ConnectFlow.controlPlaneAttempt in the same order.
        activity.flow.controlPlaneAttempt(generation, request, api, session, epoch, region, directFirst,
                networkType, networkIndex, endpointIndex, seq, verdictName, watchdog);
    }

    /** Connection-attempt report. */
    static void sendConnectionReport(UserReleaseActivity activity, int generation, int epoch, int hasRung,
            ControlPlaneSessionSnapshot session, boolean success, JSONObject extra, long startedAt,
            ArrayList<String> apiEndpoints, String profileId, long connectMs, String serverId,
            ControlPlaneEvidence.Event event, ControlPlaneEvidence.Request request, ApiClient api,
            String actualEndpointId, int unused, NetworkFingerprint.Snapshot network, boolean wasActive,
            String resultCode, boolean coreActive, boolean tunEstablished, String phase, String appVersion,
            ConnectionPolicy.Rung rung, String clientReportId, ConnectionPolicy.NetworkFilterVerdict verdict,
            long observedAt, String ownerBinding) {
        // Forwards every argument to ConnectFlow.report in the same order.
        activity.flow.report(generation, epoch, hasRung, session, success, extra, startedAt, apiEndpoints,
                profileId, connectMs, serverId, event, request, api, actualEndpointId, unused, network, wasActive,
                resultCode, coreActive, tunEstablished, phase, appVersion, rung, clientReportId, verdict,
                observedAt, ownerBinding);
    }

    /** Main-thread apply of a control-plane result. */
    static void applyControlPlaneResult(UserReleaseActivity activity, int generation, int epoch,
            ControlPlaneSessionSnapshot session, String endpoint, String bundleJson, String region,
            String networkType, boolean connectAllowed, boolean accountAdmin, String plan, String apiUrls,
            String verdictName, String endpointLabel, boolean adblockAllowed, String firstRungId, String regionName,
            JSONObject bundle, JSONObject subscription, JSONObject networkJson, boolean directFirst,
            JSONObject reminders, int rungCount, JSONArray candidates) {
        // Forwards to ConnectFlow.applyResult, which applies the result on the main thread.
        activity.flow.applyResult(generation, epoch, session, endpoint, bundleJson, region, networkType,
                connectAllowed, accountAdmin, plan, apiUrls, verdictName, endpointLabel, adblockAllowed, firstRungId,
                regionName, bundle, subscription, networkJson, directFirst, reminders, rungCount, candidates);
    }

    /** One poll of a sign-in request. */
    static void pollSignIn(UserReleaseActivity activity, int generation, String requestToken,
            boolean telegram, String deviceId, String platform, String content, String qrUrl, String requestPath,
            JSONObject started, JSONObject last, String lastError, int attemptsLeft, TextView status, ApiClient api) {
        // Forwards one poll to AccountScreen.poll.
        AccountScreen.poll(activity, generation, requestToken, telegram, deviceId, platform, content, qrUrl,
                requestPath, started, last, lastError, attemptsLeft, status, api);
    }

    // ---------------------------------------------------------------- nested types

    /** HTTP client of the control-plane API. Static: the sync job builds it too. */
    static final class ApiClient {
        /**
         * Copied at construction, so later changes to the caller's list do not affect this client.
         */
        private final List<String> endpoints;
        private final SSLSocketFactory factory;

        ApiClient(List<String> endpoints, SSLSocketFactory factory) {
            this.endpoints = new ArrayList<>(endpoints);
            this.factory = factory;
        }

        JSONObject get(String path, String bearerToken) throws Exception {
            return execute("GET", path, bearerToken, null, null);
        }

        /** Null when the server answers 304 for etagInOut[0]; otherwise the body, with its ETag kept. */
        JSONObject getConditional(String path, String bearerToken, String[] etagInOut) throws Exception {
            return execute("GET", path, bearerToken, null, etagInOut);
        }

        /** POST of a JSON body; the parsed 2xx answer ({} for an empty one). */
        JSONObject post(String path, String bearerToken, JSONObject body) throws Exception {
            // The body must not be null; it is sent as UTF-8 JSON text.
            return execute("POST", path, bearerToken, body.toString().getBytes(StandardCharsets.UTF_8), null);
        }

        /** Endpoints in order within one control-plane budget: 5xx, transport and malformed 2xx go on. */
        private JSONObject execute(String method, String path, String token, byte[] body, String[] etagInOut)
                throws IOException {
            // Picks the deadline lane from the path prefix: account-live, reports, or control
            // plane for everything else.
            HttpDeadlineGuard.Lane lane = path.startsWith("/v1/account/live") ? HttpDeadlineGuard.Lane.LIVE
                    : path.startsWith("/v1/reports") ? HttpDeadlineGuard.Lane.REPORT
                    : HttpDeadlineGuard.Lane.CONTROL_PLANE;
            // A single time budget, sized by the endpoint count, covers all attempts of this call.
            long budgetMs = ConnectionPolicy.controlPlaneBudgetMs(endpoints.size());
            long startedNs = System.nanoTime();
            IOException last = null;
            for (int i = 0; i < endpoints.size(); i++) {
                long elapsedMs = (System.nanoTime() - startedNs) / 1_000_000L;
                // Each attempt gets timeouts from what is left of the budget, shared among the
                // endpoints still to try. A null result means too little time remains.
                NetworkAttemptBudget.Timeouts timeouts = NetworkAttemptBudget.remaining(budgetMs,
                        elapsedMs, ConnectionPolicy.PER_ENDPOINT_CONNECT_TIMEOUT_MS,
                        ConnectionPolicy.PER_ENDPOINT_READ_TIMEOUT_MS, endpoints.size() - i);
                // When the budget is spent, the call throws the last failure, or
                // control_plane_budget_exhausted when no attempt was made.
                if (timeouts == null) break;
                try {
                    // The attempt's deadline is made relative to now: its absolute deadline minus
                    // the time already used.
                    return executeAt(endpoints.get(i), method, path, token, body, etagInOut, lane, timeouts,
                            timeouts.attemptDeadlineMs(elapsedMs, budgetMs) - elapsedMs);
                } catch (ApiError error) {
                    // A status the policy fails over on is kept as the last error and the next
                    // endpoint is tried; any other status is thrown at once.
                    if (!ConnectionPolicy.shouldFailOverHttpStatus(error.status)) throw error;
                    last = error;
                } catch (IOException error) {
                    // A transport-class failure moves on to the next endpoint; any other
                    // IOException ends the call.
                    if (!ConnectionPolicy.isTransportErrorClass(error)) throw error;
                    last = error;
                }
            }
            throw last != null ? last : new IOException("control_plane_budget_exhausted");
        }

        private JSONObject executeAt(String endpoint, String method, String path, String token, byte[] body,
                String[] etagInOut, HttpDeadlineGuard.Lane lane, NetworkAttemptBudget.Timeouts timeouts,
                long attemptMs) throws IOException {
            // The endpoint is a base URL, and the path is appended as it is.
            HttpURLConnection conn = (HttpURLConnection) new URL(endpoint + path).openConnection();
            // Set when the deadline guard has already scheduled a disconnect on another thread, so
            // finally must not disconnect again.
            boolean guardDisconnects = false;
            try {
                // Pinning is configured on the connection before anything is sent.
                PinnedApiTls.configure(conn, endpoint, factory);
                // Redirects are not followed, so a 3xx comes back as a status.
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(timeouts.connectMs);
                conn.setReadTimeout(timeouts.readMs);
                conn.setRequestMethod(method);
                conn.setRequestProperty("Accept", "application/json");
                // No Authorization header is sent for a null or empty token.
                if (token != null && !token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
                // The request is conditional only when a non-empty ETag is stored.
                if (etagInOut != null && etagInOut[0] != null && !etagInOut[0].isEmpty()) {
                    conn.setRequestProperty("If-None-Match", etagInOut[0]);
                }
                // The lane thread fills status and etag, and this thread reads them after the call
                // returns or fails.
                AtomicInteger status = new AtomicInteger();
                String[] etag = new String[1];
                String text;
                try {
                    // Runs exchange under the lane's deadline, with conn::disconnect as the cancel
                    // action. Bodies are capped at the bundle size limit.
                    text = HttpDeadlineGuard.call(lane, new ApiExchange(
                            body, conn, status, etag, "application/json; charset=utf-8",
                            AuthenticatedBundleCachePolicy.MAX_BUNDLE_BYTES), conn::disconnect, attemptMs);
                } catch (IOException failure) {
                    guardDisconnects = HttpDeadlineGuard.disconnectAlreadyScheduled(failure);
                    // A body that fails after a 3xx/4xx status line ends here like that answer; 2xx/5xx go on.
                    int seen = status.get();
                    // When a status line arrived before the body failed and the policy does not
                    // fail over for it, the failure becomes an ApiError with that status and an
                    // empty code and description.
                    if (ConnectionPolicy.hasObservedHttpResponse(seen)
                            && !ConnectionPolicy.shouldFailOverHttpBodyFailure(seen)) throw new ApiError(seen, "", "");
                    throw failure;
                }
                int code = status.get();
                // A 304 on a conditional request returns null; a new ETag replaces the stored one
                // and a missing one keeps it. Without an ETag holder, a 304 falls through: the
                // null text parses to {} and 304 is outside 2xx, so the call throws ApiError 304.
                if (code == HttpURLConnection.HTTP_NOT_MODIFIED && etagInOut != null) {
                    etagInOut[0] = etag[0] == null ? etagInOut[0] : etag[0];
                    return null;
                }
                // An empty or blank body parses to {}, and a body that is not JSON parses to null.
                JSONObject parsed = parse(text);
                if (code < 200 || code > 299) {
                    // The error carries the body's code and description when it parsed, else empty
                    // strings. For example, 503 with {"code":"busy"} gives an ApiError with
                    // message "HTTP 503 busy".
                    throw new ApiError(code, parsed == null ? "" : parsed.optString("code", ""),
                            parsed == null ? "" : parsed.optString("description", ""));
                }
                // A 2xx that is not JSON becomes control_plane_malformed, which execute then
                // judges like any other IOException.
                if (parsed == null) throw new IOException("control_plane_malformed");
                // On success the stored ETag becomes the response's ETag, which is null when the
                // server sent none.
                if (etagInOut != null) etagInOut[0] = etag[0];
                return parsed;
            } finally {
                // A timed-out or interrupted attempt is already being disconnected off this thread.
                if (!guardDisconnects) conn.disconnect();
            }
        }

        private static JSONObject parse(String text) {
            // Empty or whitespace-only text counts as an empty object, not as malformed.
            if (text == null || text.trim().isEmpty()) return new JSONObject();
            try {
                return new JSONObject(text);
            } catch (org.json.JSONException malformed) {
                return null;
            }
        }

        /** A non-2xx answer: status and the body's {code, description}, for SessionFailure. */
        static final class ApiError extends java.io.IOException {
            final int status;
            final String code;
            final String description;

            ApiError(int status, String code, String description) {
                // The message is "HTTP <status>" plus the code when one is present, for example
                // "HTTP 401" when the code is empty.
                super("HTTP " + status + (code == null || code.isEmpty() ? "" : " " + code));
                this.status = status;
                // Null code and description are normalised to empty strings, so readers never see
                // null.
                this.code = code == null ? "" : code;
                this.description = description == null ? "" : description;
            }
        }

        /** One attempt on the guard's lane thread: send, then status, ETag and the body text (null on 304). */
        static String exchange(byte[] body, HttpURLConnection conn, AtomicInteger statusOut,
                String[] etagOut, String contentType, long maxBytes) throws Exception {
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                // Fixed-length streaming sends the exact byte count without buffering the whole
                // request.
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            // getResponseCode sends the request if the body write did not already, and blocks
            // until the status line arrives.
            int status = conn.getResponseCode();
            // The status is published before the body is read, so a later body failure still
            // reports it to executeAt.
            statusOut.set(status);
            etagOut[0] = conn.getHeaderField("ETag");
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) return null;
            // Statuses of 400 and above are read from the error stream, which can be null.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // With no stream the result is an empty string, which parse turns into {}.
            if (in == null) return "";
            try (InputStream stream = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = stream.read(buf)) > 0; ) {
                    // Rejects as soon as the running total would pass maxBytes. For example, with
                    // a cap of 10000 and 8192 bytes already read, a second full 8192-byte chunk
                    // throws.
                    if (out.size() + n > maxBytes) throw new IOException("control_plane_body_too_large");
                    out.write(buf, 0, n);
                }
                return out.toString("UTF-8");
            }
        }
    }

    /** The globe scene behind the connect button. */
    static final class ConnectSceneView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;
        /** Globe rotation (degrees), zoom and centre-shift progress (0..1), animated together. */
        float yaw, pitch, zoom, shiftX, shiftY;
        /** The largest unzoomed globe radius that the home screen's text leaves room for. */
        float maxRadius = Float.MAX_VALUE;
        /**
         * The pins drawn; setPins replaces them with a copy of the caller's list.
         */
        private List<GlobeLocationPolicy.Location> pins = new ArrayList<>();
        private String chosen = "";
        /**
         * Screen positions and visibility of each pin from the last onDraw, index-aligned with
         * pins. onTouchEvent hit-tests against them, so they lag one frame behind setPins.
         */
        private float[] pinX = new float[0];
        private float[] pinY = new float[0];
        private boolean[] pinVisible = new boolean[0];
        /**
         * The running focus animation, kept so that a new focusOn can cancel it.
         */
        private ValueAnimator animator;
        /** Called with the region of a tapped pin. */
        java.util.function.Consumer<String> onPick;

        ConnectSceneView(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
        }

        void setPins(List<GlobeLocationPolicy.Location> locations, String chosenRegion) {
            pins = new ArrayList<>(locations);
            // A null region is stored as empty, which matches no pin.
            chosen = chosenRegion == null ? "" : chosenRegion;
            invalidate();
        }

        /** Turns the globe to the region and animates zoom and shift to the given progress. */
        void focusOn(String region, float zoomTo, float shiftTo) {
            chosen = region == null ? "" : region;
            double[] point = pointOf(chosen);
            // Yaw is the negated longitude, so the region turns to the front, and pitch is its
            // latitude clamped to ±60 degrees. Without a point, the current angles are kept. For
            // example, going from yaw 170 to a target of -170, the loop below makes the target
            // 190, a 20-degree turn.
            float toYaw = point == null ? yaw : (float) -point[1];
            float toPitch = point == null ? pitch : (float) Math.max(-60, Math.min(60, point[0]));
            // The shorter way round.
            while (toYaw - yaw > 180f) toYaw -= 360f;
            while (toYaw - yaw < -180f) toYaw += 360f;
            // Cancels any running focus animation; the new one starts from wherever the old one
            // left the fields.
            if (animator != null) animator.cancel();
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(650);
            // Zoom animates to zoomTo, and both shift axes animate to the same shiftTo.
            animator.addUpdateListener(new GlobeFocusAnimation(this,
                    yaw, toYaw, pitch, toPitch, zoom, zoomTo, shiftX, shiftTo, shiftY, shiftTo));
            animator.start();
        }

        private double[] pointOf(String region) {
            for (GlobeLocationPolicy.Location location : pins) {
                // A listed pin with coordinates wins; otherwise the cached coordinates for the
                // region are used, and those can be null.
                if (location.region.equals(region) && location.hasPoint()) {
                    return new double[] {location.lat, location.lon};
                }
            }
            return GlobeLocationPolicy.cachedLatLon(region);
        }

        /** One animation frame: five from/to pairs at the animator's fraction. */
        static void animateFocus(ConnectSceneView view, float fromYaw, float toYaw, float fromPitch,
                float toPitch, float fromZoom, float toZoom, float fromShiftX, float toShiftX, float fromShiftY,
                float toShiftY, ValueAnimator animator) {
            // The fraction runs from 0 to 1 over the 650 ms that focusOn sets; each field is
            // interpolated between its from and to values.
            float t = animator.getAnimatedFraction();
            view.yaw = GlobeLocationPolicy.lerp(fromYaw, toYaw, t);
            view.pitch = GlobeLocationPolicy.lerp(fromPitch, toPitch, t);
            view.zoom = GlobeLocationPolicy.lerp(fromZoom, toZoom, t);
            view.shiftX = GlobeLocationPolicy.lerp(fromShiftX, toShiftX, t);
            view.shiftY = GlobeLocationPolicy.lerp(fromShiftY, toShiftY, t);
            view.invalidate();
        }

        float centerX() {
            // The horizontal centre moves from the view's middle by shiftX, computed against the
            // wide-layout screen width.
            return GlobeLocationPolicy.shiftedCenterX(getWidth() / 2f, width(), shiftX);
        }

        float centerY() {
            WideLayoutPolicy.Frame frame = WideLayoutViews.frame(getContext());
            // The vertical centre starts from the wide layout's connect centre and moves by
            // shiftY.
            return GlobeLocationPolicy.shiftedCenterY(
                    WideLayoutPolicy.connectCenterYPx(frame, getHeight(), getHeight() / 2f), getHeight(), shiftY);
        }

        private float width() {
            return WideLayoutPolicy.screenWidthPx(WideLayoutViews.frame(getContext()), getWidth());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn until the view has a size.
            float w = width();
            float h = getHeight();
            if (w <= 0 || h <= 0) return;
            WideLayoutPolicy.Frame frame = WideLayoutViews.frame(getContext());
            // The base radius is 44% of the shorter side times the wide-layout globe scale, capped
            // by maxRadius and then zoomed. For example, a 400 px short side at scale 1 gives 176
            // px before zoom.
            float base = Math.min(maxRadius,
                    Math.min(w, h) * 0.44f * WideLayoutPolicy.globeScale(frame, Math.min(w, h), w));
            float radius = GlobeLocationPolicy.zoomedRadius(base, w, zoom);
            float cx = centerX();
            float cy = centerY();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(20, 36, 62));
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(Color.rgb(44, 72, 112));
            float[] p = new float[3];
            // Parallels every 30 degrees from -60 to 60 and meridians every 30 degrees all round
            // are drawn over the filled disc and under the outline.
            for (int lat = -60; lat <= 60; lat += 30) gridLine(canvas, lat, false, cx, cy, radius, p);
            for (int lon = -180; lon < 180; lon += 30) gridLine(canvas, lon, true, cx, cy, radius, p);
            paint.setColor(Color.rgb(64, 196, 255));
            canvas.drawCircle(cx, cy, radius, paint);
            int n = pins.size();
            // The pin arrays are rebuilt every frame to match the current pin count.
            pinX = new float[n];
            pinY = new float[n];
            pinVisible = new boolean[n];
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < n; i++) {
                GlobeLocationPolicy.Location location = pins.get(i);
                // Pins without a point keep position 0,0 and stay invisible, so a tap never picks
                // them.
                if (!location.hasPoint()) continue;
                pinVisible[i] = project((float) location.lat, (float) location.lon, cx, cy, radius, p);
                pinX[i] = p[0];
                pinY[i] = p[1];
                if (!pinVisible[i]) continue;
                boolean selected = location.region.equals(chosen);
                // Unavailable pins are grey whatever the selection; the chosen pin is green and
                // larger, 7 dp against 5 dp.
                paint.setColor(!location.available ? Color.GRAY
                        : selected ? Color.rgb(64, 229, 138) : Color.rgb(255, 214, 102));
                canvas.drawCircle(p[0], p[1], (selected ? 7 : 5) * density, paint);
            }
        }

        /** A parallel at latitude {@code at}, or a meridian at longitude {@code at}, where it faces the viewer. */
        private void gridLine(Canvas canvas, int at, boolean meridian, float cx, float cy, float radius, float[] p) {
            float lastX = 0, lastY = 0;
            boolean last = false;
            // Samples every 6 degrees, pole to pole for meridians and all round for parallels. A
            // segment is drawn only where both of its ends face the viewer.
            for (int step = meridian ? -90 : -180; step <= (meridian ? 90 : 180); step += 6) {
                boolean visible = meridian ? project(step, at, cx, cy, radius, p)
                        : project(at, step, cx, cy, radius, p);
                if (visible && last) canvas.drawLine(lastX, lastY, p[0], p[1], paint);
                lastX = p[0];
                lastY = p[1];
                last = visible;
            }
        }

        /** Orthographic projection; false when the point is on the far side. */
        private boolean project(float lat, float lon, float cx, float cy, float radius, float[] out) {
            // Longitude is offset by yaw, then the sphere is tilted by pitch about the horizontal
            // axis. x and y give the screen offset, with y subtracted because screen y grows
            // downward, and z is the depth toward the viewer.
            double lambda = Math.toRadians(lon + yaw);
            double phi = Math.toRadians(lat);
            double theta = Math.toRadians(pitch);
            double x = Math.cos(phi) * Math.sin(lambda);
            double y = Math.cos(theta) * Math.sin(phi) - Math.sin(theta) * Math.cos(phi) * Math.cos(lambda);
            double z = Math.sin(theta) * Math.sin(phi) + Math.cos(theta) * Math.cos(phi) * Math.cos(lambda);
            out[0] = (float) (cx + radius * x);
            out[1] = (float) (cy - radius * y);
            // For example, lat 0 and lon 0 with yaw and pitch at 0 give x 0, y 0 and z 1: the
            // centre point, visible.
            return z > 0;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The view claims the gesture on down so that the up event arrives here.
            if (event.getAction() == MotionEvent.ACTION_DOWN) return true;
            if (event.getAction() != MotionEvent.ACTION_UP) return super.onTouchEvent(event);
            // Picks the nearest visible pin within 24 dp of the lift point, using the positions
            // from the last draw.
            int index = GlobeLocationPolicy.nearestIndex(pinX, pinY, pinVisible, event.getX(), event.getY(),
                    24 * density);
            // A pick is made only for an available pin, and only when a listener is set.
            if (index >= 0 && index < pins.size() && pins.get(index).available && onPick != null) {
                onPick.accept(pins.get(index).region);
            }
            return true;
        }
    }

    /** The connect button's touch and focus target. */
    static final class ConnectButtonHitTargetView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final FocusRingDrawable ring;
        private String label = "";
        private int color = Color.rgb(40, 120, 220);

        ConnectButtonHitTargetView(Context context) {
            super(context);
            float density = context.getResources().getDisplayMetrics().density;
            setFocusable(true);
            setClickable(true);
            ring = new FocusRingDrawable(Color.WHITE, Color.rgb(14, 20, 32), density);
            ring.setShape(FocusRingPolicy.shape(true), -1f, 0f, 0f);
            // The callback lets the ring's own invalidations redraw this view.
            ring.setCallback(this);
            // The ring replaces the platform's default focus highlight.
            ViewApiCalls.setDefaultFocusHighlight(this, false);
        }

        void set(String label, int color) {
            this.label = label == null ? "" : label;
            this.color = color;
            // The label doubles as the accessibility description.
            setContentDescription(this.label);
            invalidate();
        }

        String label() {
            return label;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            float depth = FocusRingPolicy.depthPx(getResources().getDisplayMetrics().density);
            // The circle leaves a ring-depth margin inside the view so the focus ring fits around
            // it.
            float radius = Math.min(w, h) / 2f - depth;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawCircle(w / 2f, h / 2f, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setFakeBoldText(true);
            // Text starts at 26% of the radius, at least 12 px, and shrinks so its width stays
            // within 1.7 radii. For example, with radius 100 and text 200 px wide, size 26 becomes
            // 26 × 170 / 200 = 22.1.
            paint.setTextSize(Math.max(12f, radius * 0.26f));
            float textWidth = paint.measureText(label);
            if (textWidth > radius * 1.7f) paint.setTextSize(paint.getTextSize() * radius * 1.7f / textWidth);
            // Offsets the baseline by half of ascent plus descent, which centres the text
            // vertically.
            canvas.drawText(label, w / 2f, h / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
            if (FocusRingPolicy.show(false, isFocused(), false)) {
                ring.setBounds(0, 0, (int) w, (int) h);
                ring.draw(canvas);
            }
        }
    }

    /** The chosen location's flag. */
    static final class LocationFlagView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        private final FocusRingDrawable ring;
        private final float density;
        String region = "";
        String country = "";
        String title = "";

        LocationFlagView(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            setFocusable(true);
            setClickable(true);
            ring = new FocusRingDrawable(Color.WHITE, Color.rgb(14, 20, 32), density);
            // The flag's ring uses the non-circular shape with 22 dp corner radii, matching its
            // pill outline.
            ring.setShape(FocusRingPolicy.shape(false), 22 * density, 22 * density, 0f);
        }

        void set(String region, String country, String title) {
            this.region = region == null ? "" : region;
            // The country is normalised before it is used for the emoji and the fallback mark.
            this.country = GlobeLocationPolicy.normalizeCountry(country);
            this.title = title == null ? "" : title;
            setContentDescription(GlobeLocationPolicy.flagEmoji(this.country) + " " + this.title);
            // A new text changes the measured width, so layout is requested as well as a redraw.
            requestLayout();
            invalidate();
        }

        /** The flag emoji, or the country code when no font draws it. */
        private String mark() {
            String flag = GlobeLocationPolicy.flagEmoji(country);
            // Falls back to the country code when the emoji is empty or the paint has no glyph for
            // it.
            return !flag.isEmpty() && paint.hasGlyph(flag) ? flag : country;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measures at the same 16 dp text size that onDraw uses.
            paint.setTextSize(16 * density);
            // The width is the title plus the mark plus 64 dp of padding, and the height asks for
            // 44 dp; both are bounded by the parent's spec.
            float width = paint.measureText(title) + paint.measureText(mark()) + 64 * density;
            setMeasuredDimension(resolveSize((int) width, widthMeasureSpec),
                    resolveSize((int) (44 * density), heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // A swipe on the flag opens the panel, not the system back gesture.
            ViewApiCalls.setGestureExclusionRects(this,
                    Collections.singletonList(new Rect(0, 0, right - left, bottom - top)));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float h = getHeight();
            // A corner radius of half the height gives a pill shape.
            float r = h / 2f;
            box.set(0, 0, getWidth(), h);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(230, 30, 44, 70));
            canvas.drawRoundRect(box, r, r, paint);
            paint.setTextSize(16 * density);
            paint.setTextAlign(Paint.Align.LEFT);
            float baseline = h / 2f - (paint.descent() + paint.ascent()) / 2f;
            String mark = mark();
            paint.setFakeBoldText(true);
            paint.setColor(Color.rgb(255, 214, 102));
            canvas.drawText(mark, 16 * density, baseline, paint);
            // The title starts 8 dp after the mark, measured while bold is still on, because the
            // mark is drawn bold.
            float x = 16 * density + paint.measureText(mark) + 8 * density;
            paint.setFakeBoldText(false);
            paint.setColor(Color.WHITE);
            // The title is followed by a down-pointing triangle.
            canvas.drawText(title + " \u25BE", x, baseline, paint);
            if (FocusRingPolicy.show(false, isFocused(), false)) {
                ring.setBounds(0, 0, getWidth(), (int) h);
                ring.draw(canvas);
            }
        }
    }

    /** The promo code drawn as cells, mirroring the input (drawing in PromoDialog.Cells). */
    static final class PromoCellsView extends PromoDialog.Cells {
        PromoCellsView(Context context, int ink, int accent) {
            super(context, ink, accent);
        }
    }

    /** The fill on the Apply button while a redeem runs (drawing in PromoDialog.Fill). */
    static final class PromoActionFill extends PromoDialog.Fill {
        PromoActionFill(int color) {
            super(color);
        }
    }

    /** The promo dialog's views that a state refresh resets. */
    static final class PromoViews {
        /**
         * Views that a state refresh resets, held together so PromoDialog.showState receives them
         * as one argument.
         */
        final PromoCellsView cells;
        final TextView status;
        final Button apply;

        PromoViews(PromoCellsView cells, TextView status, Button apply) {
            this.cells = cells;
            this.status = status;
            this.apply = apply;
        }
    }
}
