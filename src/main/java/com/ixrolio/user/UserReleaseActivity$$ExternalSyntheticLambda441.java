package com.ixrolio.user;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Runnable that carries twenty-eight captured values to a static method of UserReleaseActivity in
 * one call.
 */
public final /* synthetic */ class UserReleaseActivity$$ExternalSyntheticLambda441 implements Runnable {
    public final /* synthetic */ UserReleaseActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ ControlPlaneSessionSnapshot f$4;
    public final /* synthetic */ boolean f$5;
    public final /* synthetic */ JSONObject f$6;
    public final /* synthetic */ long f$7;
    /**
     * Raw ArrayList: no element type is checked here, so the contents must be whatever the target
     * expects.
     */
    public final /* synthetic */ ArrayList f$8;
    public final /* synthetic */ String f$9;
    public final /* synthetic */ long f$10;
    public final /* synthetic */ String f$11;
    public final /* synthetic */ ControlPlaneEvidence.Event f$12;
    public final /* synthetic */ ControlPlaneEvidence.Request f$13;
    public final /* synthetic */ UserReleaseActivity.ApiClient f$14;
    public final /* synthetic */ String f$15;
    public final /* synthetic */ int f$16;
    public final /* synthetic */ NetworkFingerprint.Snapshot f$17;
    public final /* synthetic */ boolean f$18;
    public final /* synthetic */ String f$19;
    public final /* synthetic */ boolean f$20;
    public final /* synthetic */ boolean f$21;
    public final /* synthetic */ String f$22;
    public final /* synthetic */ String f$23;
    public final /* synthetic */ ConnectionPolicy.Rung f$24;
    public final /* synthetic */ String f$25;
    public final /* synthetic */ ConnectionPolicy.NetworkFilterVerdict f$26;
    public final /* synthetic */ long f$27;
    public final /* synthetic */ String f$28;

    /**
     * Primitives and Strings are frozen at construction. The ArrayList and JSONObject are held by
     * reference, not copied, so items added to the list or keys put into the object before run()
     * executes are visible to the target.
     */
    public UserReleaseActivity$$ExternalSyntheticLambda441(UserReleaseActivity userReleaseActivity, int i, int i2, int i3, ControlPlaneSessionSnapshot controlPlaneSessionSnapshot, boolean z, JSONObject jSONObject, long j, ArrayList arrayList, String str, long j2, String str2, ControlPlaneEvidence.Event event, ControlPlaneEvidence.Request request, UserReleaseActivity.ApiClient apiClient, String str3, int i4, NetworkFingerprint.Snapshot snapshot, boolean z2, String str4, boolean z3, boolean z4, String str5, String str6, ConnectionPolicy.Rung rung, String str7, ConnectionPolicy.NetworkFilterVerdict networkFilterVerdict, long j3, String str8) {
        this.f$0 = userReleaseActivity;
        this.f$1 = i;
        this.f$2 = i2;
        this.f$3 = i3;
        this.f$4 = controlPlaneSessionSnapshot;
        this.f$5 = z;
        this.f$6 = jSONObject;
        this.f$7 = j;
        this.f$8 = arrayList;
        this.f$9 = str;
        this.f$10 = j2;
        this.f$11 = str2;
        this.f$12 = event;
        this.f$13 = request;
        this.f$14 = apiClient;
        this.f$15 = str3;
        this.f$16 = i4;
        this.f$17 = snapshot;
        this.f$18 = z2;
        this.f$19 = str4;
        this.f$20 = z3;
        this.f$21 = z4;
        this.f$22 = str5;
        this.f$23 = str6;
        this.f$24 = rung;
        this.f$25 = str7;
        this.f$26 = networkFilterVerdict;
        this.f$27 = j3;
        this.f$28 = str8;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Argument order is the only contract between this class and the target. Eight Strings,
        // four ints, three longs and four booleans can each be swapped with a same-typed value and
        // still compile.
        UserReleaseActivity.$r8$lambda$mQXcNmjNkIw49dg22PFw3zbV7LQ(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, this.f$16, this.f$17, this.f$18, this.f$19, this.f$20, this.f$21, this.f$22, this.f$23, this.f$24, this.f$25, this.f$26, this.f$27, this.f$28);
    }
}
