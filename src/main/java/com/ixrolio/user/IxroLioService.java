package com.ixrolio.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;

import java.util.ArrayList;
import java.util.List;

/**
 * The VPN service: goes foreground, runs the route ladder through ProtocolCoreRunner, validates
 * each rung and publishes its state to the activity and the tile.
 */
public class IxroLioService extends VpnService {
    private static final String TAG = "IxroLioService";

    private static volatile RuntimeState current;

    /** One published state of the service; immutable. */
    static final class RuntimeState {
        final String state;
        final boolean ladderActive;
        final boolean coreActive;
        final long statePublicationSeq;
        final String region;
        /** The failure phase or code of a failed state, else "". */
        final String reason;
        /** The candidate id of the current (or last) rung, else "". */
        final String rungId;

        RuntimeState(String state, boolean ladderActive, boolean coreActive, long statePublicationSeq,
                     String region, String reason, String rungId) {
            this.state = state;
            this.ladderActive = ladderActive;
            this.coreActive = coreActive;
            this.statePublicationSeq = statePublicationSeq;
            this.region = region;
            this.reason = reason == null ? "" : reason;
            this.rungId = rungId == null ? "" : rungId;
        }
    }

    /** The identity of one route-validation run. */
    static final class RouteValidationOwner {
    }

    /**
     * Stores an authenticated connection bundle fetched from {@code endpoint} in the {@code cb_*}
     * cache that the next connect reads (the activity calls this after its control-plane fetch).
     */
    static void cacheBundle(SharedPreferences prefs, String endpoint, String bundleJson) {
    }

    static RuntimeState currentRuntimeState(Context context) {
        return current;
    }

    static boolean requestStopFromApp(Context context) {
        return false;
    }

    static boolean isRuntimeAliveState(String state) {
        return "connecting".equals(state) || "validating".equals(state) || "active".equals(state);
    }

    static boolean isUsableUnderlyingInternetCapabilities(NetworkCapabilities caps) {
        return false;
    }

    static Network findOwnInternetVpnNetwork(Context context) {
        return null;
    }

    static List<Network> orderedUsableUnderlyingNetworks(Context context, Network preferred) {
        return new ArrayList<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    /** Route-validation deadline (Lambda10). */
    static void $r8$lambda$fSAwgLlNq8m1v1wqQ0XfAXHgmRg(IxroLioService service, RouteValidationOwner owner,
            String[] code, boolean z, int i1, int i2, Runnable[] self, long l, SharedPreferences.Editor[] editor,
            boolean[] done) {
    }

    /** Route-validation tick (Lambda11). */
    static void $r8$lambda$vnvOKHempj0epe4V9_ST9nilKnQ(IxroLioService service, boolean[] a,
            RouteValidationOwner owner, boolean z, String[] code, SharedPreferences.Editor[] editor,
            Runnable[] self, int i, long start, long[] deadline, boolean[] b) {
    }

    /** Rung failed (Lambda38). */
    static void $r8$lambda$OyNyWRnEtjYbYmOTuYEAcoPdONQ(IxroLioService service, RouteValidationOwner owner,
            int attemptId, int generation, String code, String phase, String evidence, boolean wasActive,
            boolean finalRoute, String detail, HeldRecoveryFailure held, AdaptiveFailureEvidence failure) {
    }

    /** Core started (Lambda40). */
    static void $r8$lambda$rJQJXZlYq0H9m4a4zLlCBRfmYBU(IxroLioService service, ProtocolCoreRunner runner,
            ProtocolCoreRunner.Session session, int i1, int i2, int i3, int i4, int i5) {
    }
}
