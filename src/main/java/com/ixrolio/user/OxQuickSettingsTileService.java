/*
 * Drives a Quick Settings tile from the service's runtime state. On a click, the service state is
 * mapped through TilePolicy and readiness is checked from VPN consent and stored session values.
 * TileInteractionPolicy then claims or overrides the proposed action, after which the service is
 * started or stopped behind an interim subtitle. While the system is listening, a
 * permission-guarded receiver accepts state broadcasts that pass a publication gate. Each repaint
 * feeds that gate with the latest sequence number. A user intent recently recorded by the
 * interaction policy overrides a runtime state that still shows the opposite.
 */
package com.ixrolio.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.SystemClock;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

/**
 * Quick Settings tile that shows VPN state and starts or stops the service on click. Every repaint
 * reads state from IxroLioService.currentRuntimeState. Broadcasts only trigger a repaint.
 */
public final class OxQuickSettingsTileService extends TileService {

    /**
     * Name of the preferences file that readiness() reads session, endpoint and permission values
     * from.
     */
    private static final String PREFS = "ixrolio-user";
    private static final String TAG = "OxQsTile";
    /**
     * Static, so one claim history is shared by every instance of this service in the process.
     */
    private static final TileInteractionPolicy INTERACTION = new TileInteractionPolicy();

    /**
     * True only between onStartListening and onStopListening or onDestroy. The receiver ignores
     * broadcasts outside that window.
     */
    private boolean listening;
    /**
     * Tracks registration so repeated register or unregister calls do nothing.
     */
    private boolean receiverRegistered;
    /**
     * Per-instance gate. updateTile records the observed sequence with observe(), and the receiver
     * asks accept() about each broadcast.
     */
    private final TileInteractionPolicy.PublicationGate publicationGate =
            new TileInteractionPolicy.PublicationGate();

    private final BroadcastReceiver vpnStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!listening || intent == null || !IxroLioService.ACTION_STATE.equals(intent.getAction())) {
                return;
            }
            // Drop broadcasts the publication gate rejects as stale.
            long publicationSequence = intent.getLongExtra("statePublicationSeq", 0L);
            if (!publicationGate.accept(publicationSequence)) {
                return;
            }
            // The repaint reads fresh state from the service rather than from the broadcast's
            // extras.
            updateTile();
        }
    };

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        updateTile();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        // Registers the receiver, then repaints at once so the tile is current without waiting for
        // a broadcast.
        listening = true;
        registerStateReceiver();
        updateTile();
    }

    @Override
    public void onStopListening() {
        // Cleared first so a broadcast delivered before unregistering finishes is ignored.
        listening = false;
        unregisterStateReceiver();
        super.onStopListening();
    }

    @Override
    public void onClick() {
        super.onClick();
        // Derives the state the same way updateTile does, so the decision matches what the tile
        // showed. A null runtime counts as stopped, with neither core nor ladder active.
        IxroLioService.RuntimeState runtime = IxroLioService.currentRuntimeState(this);
        TilePolicy.RuntimeState runtimeState = TilePolicy.effectiveState(
                mapRuntimeState(runtime),
                runtime != null && runtime.ladderActive);
        boolean coreActive = runtime != null && runtime.coreActive;
        TilePolicy.Readiness readiness = readiness();
        TilePolicy.Click proposed = TilePolicy.clickFor(runtimeState, coreActive, readiness);
        // claim receives elapsedRealtime, a monotonic clock that wall-clock changes do not affect.
        // The decision may differ from the proposal, and both are logged.
        TilePolicy.Click decision = INTERACTION.claim(
                proposed, SystemClock.elapsedRealtime());
        logDecision(runtimeState, coreActive, readiness, proposed, decision);

        switch (decision) {
            case START:
                // Paints the interim state before starting so the user gets feedback at once.
                updateTile(Tile.STATE_INACTIVE, "Подключается");
                if (!startHeadlessConnect()) {
                    // Nothing started: give the claim back and repaint the real state.
                    INTERACTION.release(TilePolicy.Click.START);
                    updateTile();
                }
                break;
            case STOP:
                updateTile(Tile.STATE_INACTIVE, "Отключаем");
                // requestStopFromApp reports success as a boolean. On false, the STOP claim is
                // handed back the same way as after a failed start.
                if (!IxroLioService.requestStopFromApp(getApplicationContext())) {
                    INTERACTION.release(TilePolicy.Click.STOP);
                    updateTile();
                }
                break;
            case NOOP:
            default:
                // Repaint only.
                updateTile();
                break;
        }
    }

    /**
     * Sends ACTION_CONNECT to the service and returns whether the platform accepted the start. On
     * failure only the exception class name is logged.
     */
    private boolean startHeadlessConnect() {
        Intent intent = new Intent(this, IxroLioService.class)
                .setAction(IxroLioService.ACTION_CONNECT);
        try {
            // From API 26, starting from the background requires startForegroundService, which
            // obliges the service to call startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            return true;
        } catch (IllegalStateException e) {
            Log.w(TAG, "Foreground service start rejected: " + e.getClass().getSimpleName());
            return false;
        } catch (SecurityException e) {
            Log.w(TAG, "Foreground service start denied: " + e.getClass().getSimpleName());
            return false;
        } catch (RuntimeException e) {
            Log.w(TAG, "Foreground service start failed: " + e.getClass().getSimpleName());
            return false;
        }
    }

    private void registerStateReceiver() {
        if (receiverRegistered) return;
        try {
            IntentFilter filter = new IntentFilter(IxroLioService.ACTION_STATE);
            // On API 33+ a runtime receiver must declare whether it is exported;
            // RECEIVER_NOT_EXPORTED limits delivery to this app. PERMISSION_STATE also requires
            // the sender to hold that permission. If registration fails, the flag stays false and
            // the next onStartListening tries again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(vpnStateReceiver, filter,
                        IxroLioService.PERMISSION_STATE, null,
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerStateReceiverLegacy(filter);
            }
            receiverRegistered = true;
        } catch (RuntimeException e) {
            receiverRegistered = false;
            Log.w(TAG, "State receiver registration failed: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Four-argument overload for releases before API 33; the annotation silences the lint warning
     * about the missing export flag.
     */
    @SuppressWarnings("UnspecifiedRegisterReceiverFlag")
    private void registerStateReceiverLegacy(IntentFilter filter) {
        registerReceiver(vpnStateReceiver, filter,
                IxroLioService.PERMISSION_STATE, null);
    }

    private void unregisterStateReceiver() {
        if (!receiverRegistered) return;
        // Cleared before the call, so an unregister that throws is not attempted a second time.
        receiverRegistered = false;
        try {
            unregisterReceiver(vpnStateReceiver);
        } catch (IllegalArgumentException ignored) {
            // The receiver was not registered.
        } catch (RuntimeException e) {
            Log.w(TAG, "State receiver cleanup failed: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Checks in a fixed order, and the first failed check decides the result: VPN consent, then
     * token and deviceId, then endpoints (either apiUrls or apiUrl is enough), then
     * connectAllowed. For example, with consent granted and deviceId blank the result is
     * NEEDS_SESSION even if endpoints are also missing. A non-null result from prepare means a
     * consent intent is still needed.
     */
    private TilePolicy.Readiness readiness() {
        try {
            if (VpnService.prepare(this) != null) return TilePolicy.Readiness.NEEDS_CONSENT;
        } catch (RuntimeException e) {
            Log.w(TAG, "VpnService.prepare threw " + e.getClass().getSimpleName());
            return TilePolicy.Readiness.NEEDS_CONSENT;
        }
        try {
            SharedPreferences store = getSharedPreferences(PREFS, MODE_PRIVATE);
            if (isBlank(store.getString("token", ""))
                    || isBlank(store.getString("deviceId", ""))) {
                return TilePolicy.Readiness.NEEDS_SESSION;
            }
            if (isBlank(store.getString("apiUrls", ""))
                    && isBlank(store.getString("apiUrl", ""))) {
                return TilePolicy.Readiness.NEEDS_ENDPOINTS;
            }
            // Only an explicit denial blocks connecting; a missing value counts as allowed.
            if (!store.getBoolean("connectAllowed", true)) {
                return TilePolicy.Readiness.NEEDS_SUBSCRIPTION;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Readiness check failed: " + e.getClass().getSimpleName());
            return TilePolicy.Readiness.NEEDS_SESSION;
        }
        return TilePolicy.Readiness.READY;
    }

    @Override
    public void onDestroy() {
        // Repeats the teardown; the registration flag makes a second unregister do nothing.
        listening = false;
        unregisterStateReceiver();
        super.onDestroy();
    }

    private void updateTile() {
        IxroLioService.RuntimeState runtime = IxroLioService.currentRuntimeState(this);
        TilePolicy.RuntimeState runtimeState = TilePolicy.effectiveState(
                mapRuntimeState(runtime),
                runtime != null && runtime.ladderActive);
        boolean coreActive = runtime != null && runtime.coreActive;
        if (runtime != null) {
            // Records the sequence of the state being painted, which accept() then compares
            // incoming broadcasts against.
            publicationGate.observe(runtime.statePublicationSeq);
        }
        TilePolicy.Readiness readiness = readiness();
        TilePolicy.Display display = TilePolicy.displayFor(runtimeState, coreActive);
        String subtitle = TilePolicy.subtitle(
                runtimeState,
                coreActive,
                readiness,
                runtime == null
                        ? "IXROLIO"
                        : runtime.region);
        // A recent intent only takes effect in the two opposite-state cases below; in any other
        // combination the runtime-derived display stays.
        TileInteractionPolicy.UserIntent intent =
                INTERACTION.recentIntent(SystemClock.elapsedRealtime());
        if (intent == TileInteractionPolicy.UserIntent.CONNECT
                && runtimeState == TilePolicy.RuntimeState.STOPPED) {
            // A recent user command outranks a runtime state that has not caught up yet.
            display = TilePolicy.Display.INACTIVE;
            subtitle = "Подключается";
        } else if (intent == TileInteractionPolicy.UserIntent.DISCONNECT
                && runtimeState == TilePolicy.RuntimeState.ACTIVE) {
            // Same override for a pending stop: the tile shows inactive with the stopping subtitle
            // while the service still reports active.
            display = TilePolicy.Display.INACTIVE;
            subtitle = "Отключаем";
        }
        updateTile(display == TilePolicy.Display.ACTIVE
                ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE, subtitle);
    }

    /**
     * getQsTile can return null when no tile is bound, and the update is then skipped silently, as
     * it is on a lookup error. The subtitle is set only on API 29+, and a blank one falls back to
     * the fixed name.
     */
    private void updateTile(int tileState, String subtitle) {
        Tile tile;
        try {
            tile = getQsTile();
            if (tile == null) return;
        } catch (RuntimeException e) {
            return;
        }
        try {
            tile.setLabel(getString(R.string.quick_settings_tile_label));
            tile.setState(tileState);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                tile.setSubtitle(subtitle == null || subtitle.trim().isEmpty()
                        ? "OrbitaVPN"
                        : subtitle.trim());
            }
            tile.updateTile();
        } catch (IllegalArgumentException e) {
            // Ignored.
        } catch (SecurityException e) {
            Log.w(TAG, "Tile update denied: " + e.getClass().getSimpleName());
        } catch (RuntimeException e) {
            Log.w(TAG, "Tile update failed: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Matching is exact and case-sensitive. A null runtime, a null state or any other string maps
     * to STOPPED.
     */
    private static TilePolicy.RuntimeState mapRuntimeState(IxroLioService.RuntimeState runtime) {
        if (runtime == null) return TilePolicy.RuntimeState.STOPPED;
        String state = runtime.state;
        if ("active".equals(state)) {
            return TilePolicy.RuntimeState.ACTIVE;
        }
        if ("validating".equals(state)) {
            return TilePolicy.RuntimeState.VALIDATING;
        }
        if ("connecting".equals(state)) {
            return TilePolicy.RuntimeState.CONNECTING;
        }
        if ("failed".equals(state)) {
            return TilePolicy.RuntimeState.FAILED;
        }
        return TilePolicy.RuntimeState.STOPPED;
    }

    /**
     * Treats null like empty, so a missing preference counts as blank.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Logs the proposal next to the final decision, so cases where the interaction policy changed
     * the action can be seen.
     */
    private static void logDecision(
            TilePolicy.RuntimeState runtime,
            boolean coreActive,
            TilePolicy.Readiness readiness,
            TilePolicy.Click proposed,
            TilePolicy.Click actual
    ) {
        Log.i(TAG, "click state=" + runtime
                + " coreActive=" + coreActive
                + " readiness=" + readiness
                + " proposed=" + proposed
                + " decision=" + actual);
    }
}
