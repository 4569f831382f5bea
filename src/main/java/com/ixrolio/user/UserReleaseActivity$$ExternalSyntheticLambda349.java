package com.ixrolio.user;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Runnable that forwards the dialog, two layouts, the input field and the promo helpers to a
 * static method of UserReleaseActivity.
 */
public final /* synthetic */ class UserReleaseActivity$$ExternalSyntheticLambda349 implements Runnable {
    public final /* synthetic */ UserReleaseActivity f$0;
    public final /* synthetic */ Dialog f$1;
    public final /* synthetic */ LinearLayout f$2;
    public final /* synthetic */ LinearLayout f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ UserReleaseActivity.PromoActionFill f$5;
    public final /* synthetic */ UserReleaseActivity.PromoViews f$6;

    /**
     * The two LinearLayout arguments share a type, so passing them in reversed order compiles but
     * hands the target the wrong container.
     */
    public UserReleaseActivity$$ExternalSyntheticLambda349(UserReleaseActivity userReleaseActivity, Dialog dialog, LinearLayout linearLayout, LinearLayout linearLayout2, EditText editText, UserReleaseActivity.PromoActionFill promoActionFill, UserReleaseActivity.PromoViews promoViews) {
        this.f$0 = userReleaseActivity;
        this.f$1 = dialog;
        this.f$2 = linearLayout;
        this.f$3 = linearLayout2;
        this.f$4 = editText;
        this.f$5 = promoActionFill;
        this.f$6 = promoViews;
    }

    @Override // java.lang.Runnable
    public final void run() {
        UserReleaseActivity.$r8$lambda$w31JxfeUarbsIXGjNsoL4eITxvc(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
