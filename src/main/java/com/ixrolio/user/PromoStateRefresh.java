package com.ixrolio.user;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Runnable that shows the promo dialog's form or result: forwards the dialog, both layouts, the
 * input field and the promo helpers to UserReleaseActivity.showPromoState.
 */
public final class PromoStateRefresh implements Runnable {
    public final UserReleaseActivity activity;
    public final Dialog dialog;
    public final LinearLayout form;
    public final LinearLayout result;
    public final EditText input;
    public final UserReleaseActivity.PromoActionFill fill;
    public final UserReleaseActivity.PromoViews views;

    /**
     * The two LinearLayout arguments share a type, so passing them in reversed order compiles but
     * hands the target the wrong container.
     */
    public PromoStateRefresh(UserReleaseActivity activity, Dialog dialog, LinearLayout form, LinearLayout result,
            EditText input, UserReleaseActivity.PromoActionFill fill, UserReleaseActivity.PromoViews views) {
        this.activity = activity;
        this.dialog = dialog;
        this.form = form;
        this.result = result;
        this.input = input;
        this.fill = fill;
        this.views = views;
    }

    @Override
    public final void run() {
        UserReleaseActivity.showPromoState(activity, dialog, form, result, input, fill, views);
    }
}
