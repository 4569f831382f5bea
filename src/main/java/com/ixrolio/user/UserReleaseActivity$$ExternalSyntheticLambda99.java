package com.ixrolio.user;

import android.widget.TextView;

import org.json.JSONObject;

/**
 * Runnable that forwards fourteen captured values, including a TextView and an ApiClient, to a
 * static method of UserReleaseActivity.
 */
public final /* synthetic */ class UserReleaseActivity$$ExternalSyntheticLambda99 implements Runnable {
    public final /* synthetic */ UserReleaseActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ boolean f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ String f$8;
    public final /* synthetic */ JSONObject f$9;
    public final /* synthetic */ JSONObject f$10;
    public final /* synthetic */ String f$11;
    public final /* synthetic */ int f$12;
    public final /* synthetic */ TextView f$13;
    public final /* synthetic */ UserReleaseActivity.ApiClient f$14;

    /**
     * Five Strings sit in a row in this parameter list, so reordering them here or at the call
     * compiles without complaint and puts values in the wrong slots. The TextView and both
     * JSONObjects are held by reference, so run() acts on their state at that time, not a copy
     * taken here.
     */
    public UserReleaseActivity$$ExternalSyntheticLambda99(UserReleaseActivity userReleaseActivity, int i, String str, boolean z, String str2, String str3, String str4, String str5, String str6, JSONObject jSONObject, JSONObject jSONObject2, String str7, int i2, TextView textView, UserReleaseActivity.ApiClient apiClient) {
        this.f$0 = userReleaseActivity;
        this.f$1 = i;
        this.f$2 = str;
        this.f$3 = z;
        this.f$4 = str2;
        this.f$5 = str3;
        this.f$6 = str4;
        this.f$7 = str5;
        this.f$8 = str6;
        this.f$9 = jSONObject;
        this.f$10 = jSONObject2;
        this.f$11 = str7;
        this.f$12 = i2;
        this.f$13 = textView;
        this.f$14 = apiClient;
    }

    @Override // java.lang.Runnable
    public final void run() {
        UserReleaseActivity.$r8$lambda$tDZomvVH11_mnEe8iwMxgIFMjqA(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14);
    }
}
