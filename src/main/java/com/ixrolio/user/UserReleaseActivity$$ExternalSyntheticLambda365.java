package com.ixrolio.user;

/**
 * Runnable that forwards thirteen captured values to a static method of UserReleaseActivity.
 */
public final /* synthetic */ class UserReleaseActivity$$ExternalSyntheticLambda365 implements Runnable {
    public final /* synthetic */ UserReleaseActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ ControlPlaneEvidence.Request f$2;
    public final /* synthetic */ UserReleaseActivity.ApiClient f$3;
    public final /* synthetic */ ControlPlaneSessionSnapshot f$4;
    public final /* synthetic */ int f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ boolean f$7;
    public final /* synthetic */ String f$8;
    public final /* synthetic */ int f$9;
    public final /* synthetic */ int f$10;
    public final /* synthetic */ long f$11;
    public final /* synthetic */ String f$12;
    public final /* synthetic */ int f$13;

    /**
     * Every primitive and String is fixed when the Runnable is built, so a delayed run() still
     * uses the values from that moment, not current ones.
     */
    public UserReleaseActivity$$ExternalSyntheticLambda365(UserReleaseActivity userReleaseActivity, int i, ControlPlaneEvidence.Request request, UserReleaseActivity.ApiClient apiClient, ControlPlaneSessionSnapshot controlPlaneSessionSnapshot, int i2, String str, boolean z, String str2, int i3, int i4, long j, String str3, int i5) {
        this.f$0 = userReleaseActivity;
        this.f$1 = i;
        this.f$2 = request;
        this.f$3 = apiClient;
        this.f$4 = controlPlaneSessionSnapshot;
        this.f$5 = i2;
        this.f$6 = str;
        this.f$7 = z;
        this.f$8 = str2;
        this.f$9 = i3;
        this.f$10 = i4;
        this.f$11 = j;
        this.f$12 = str3;
        this.f$13 = i5;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Five ints, three Strings and a long travel in this exact order; reordering any
        // same-typed pair compiles silently and mixes them up.
        UserReleaseActivity.$r8$lambda$Yr2ZxBZO7_OlA1c1R6mnK8dK9hg(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13);
    }
}
