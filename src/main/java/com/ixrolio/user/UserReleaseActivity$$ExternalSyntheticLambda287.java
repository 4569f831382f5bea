package com.ixrolio.user;

import org.json.JSONObject;

/**
 * Runnable that forwards eleven captured values to a static method of UserReleaseActivity and
 * decides nothing itself.
 */
public final /* synthetic */ class UserReleaseActivity$$ExternalSyntheticLambda287 implements Runnable {
    public final /* synthetic */ UserReleaseActivity f$0;
    public final /* synthetic */ ControlPlaneSessionSnapshot f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ UserReleaseActivity.ApiClient f$4;
    public final /* synthetic */ JSONObject f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ String f$8;
    public final /* synthetic */ boolean f$9;
    public final /* synthetic */ int f$10;
    public final /* synthetic */ int f$11;

    /**
     * The ints, Strings and boolean are fixed at construction. The JSONObject is held by
     * reference, so changes made to it before run() are what the target sees.
     */
    public UserReleaseActivity$$ExternalSyntheticLambda287(UserReleaseActivity userReleaseActivity, ControlPlaneSessionSnapshot controlPlaneSessionSnapshot, int i, int i2, UserReleaseActivity.ApiClient apiClient, JSONObject jSONObject, String str, String str2, String str3, boolean z, int i3, int i4) {
        this.f$0 = userReleaseActivity;
        this.f$1 = controlPlaneSessionSnapshot;
        this.f$2 = i;
        this.f$3 = i2;
        this.f$4 = apiClient;
        this.f$5 = jSONObject;
        this.f$6 = str;
        this.f$7 = str2;
        this.f$8 = str3;
        this.f$9 = z;
        this.f$10 = i3;
        this.f$11 = i4;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Order must match the target exactly; the four ints and three Strings can be swapped
        // without a compile error.
        UserReleaseActivity.$r8$lambda$VP8Mhs0FxLSA66GxfKHXtoUta3g(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11);
    }
}
