package com.ixrolio.user;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable that forwards twenty-three captured values to a static method of UserReleaseActivity.
 */
public final /* synthetic */ class UserReleaseActivity$$ExternalSyntheticLambda51 implements Runnable {
    /**
     * Fields are listed in string order of their names (f$1, f$10, f$11, ...), not by position.
     * The call in run() uses numeric order, and that order is what matches the target's
     * parameters.
     */
    public final /* synthetic */ UserReleaseActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ String f$10;
    public final /* synthetic */ String f$11;
    public final /* synthetic */ String f$12;
    public final /* synthetic */ String f$13;
    public final /* synthetic */ boolean f$14;
    public final /* synthetic */ String f$15;
    public final /* synthetic */ String f$16;
    public final /* synthetic */ JSONObject f$17;
    public final /* synthetic */ JSONObject f$18;
    public final /* synthetic */ JSONObject f$19;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ boolean f$20;
    public final /* synthetic */ JSONObject f$21;
    public final /* synthetic */ int f$22;
    public final /* synthetic */ JSONArray f$23;
    public final /* synthetic */ ControlPlaneSessionSnapshot f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ boolean f$8;
    public final /* synthetic */ boolean f$9;

    /**
     * The four JSONObjects and the JSONArray are held by reference, so edits made to them after
     * construction and before run() reach the target. The ten Strings, three ints and four
     * booleans are fixed here.
     */
    public UserReleaseActivity$$ExternalSyntheticLambda51(UserReleaseActivity userReleaseActivity, int i, int i2, ControlPlaneSessionSnapshot controlPlaneSessionSnapshot, String str, String str2, String str3, String str4, boolean z, boolean z2, String str5, String str6, String str7, String str8, boolean z3, String str9, String str10, JSONObject jSONObject, JSONObject jSONObject2, JSONObject jSONObject3, boolean z4, JSONObject jSONObject4, int i3, JSONArray jSONArray) {
        this.f$0 = userReleaseActivity;
        this.f$1 = i;
        this.f$2 = i2;
        this.f$3 = controlPlaneSessionSnapshot;
        this.f$4 = str;
        this.f$5 = str2;
        this.f$6 = str3;
        this.f$7 = str4;
        this.f$8 = z;
        this.f$9 = z2;
        this.f$10 = str5;
        this.f$11 = str6;
        this.f$12 = str7;
        this.f$13 = str8;
        this.f$14 = z3;
        this.f$15 = str9;
        this.f$16 = str10;
        this.f$17 = jSONObject;
        this.f$18 = jSONObject2;
        this.f$19 = jSONObject3;
        this.f$20 = z4;
        this.f$21 = jSONObject4;
        this.f$22 = i3;
        this.f$23 = jSONArray;
    }

    @Override // java.lang.Runnable
    public final void run() {
        UserReleaseActivity.$r8$lambda$B3Xi52SFBc_0nm_X1ZeA8o7b0G4(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, this.f$16, this.f$17, this.f$18, this.f$19, this.f$20, this.f$21, this.f$22, this.f$23);
    }
}
