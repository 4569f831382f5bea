package com.ixrolio.user;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The promo dialog's Apply click: forwards the click, with the dialog and views captured at
 * construction, to UserReleaseActivity.onPromoApplyClick.
 */
public final class PromoApplyClick implements View.OnClickListener {
    public final UserReleaseActivity activity;
    public final EditText input;
    public final Dialog dialog;
    public final LinearLayout form;
    public final Button apply;
    public final TextView status;
    public final UserReleaseActivity.PromoCellsView cells;
    public final Runnable showState;
    public final LinearLayout result;

    /**
     * The fields are final, so this listener always acts on the dialog, views and Runnable it was
     * built with, and keeps them reachable while it is attached.
     */
    public PromoApplyClick(UserReleaseActivity activity, EditText input, Dialog dialog, LinearLayout form,
            Button apply, TextView status, UserReleaseActivity.PromoCellsView cells, Runnable showState,
            LinearLayout result) {
        this.activity = activity;
        this.input = input;
        this.dialog = dialog;
        this.form = form;
        this.apply = apply;
        this.status = status;
        this.cells = cells;
        this.showState = showState;
        this.result = result;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is passed last, after the captured values in field order.
        UserReleaseActivity.onPromoApplyClick(activity, input, dialog, form, apply, status, cells, showState,
                result, view);
    }
}
