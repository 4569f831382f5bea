package com.ixrolio.user;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Click handler that forwards one click, with the nine values captured at construction, to a
 * static method of UserReleaseActivity.
 */
public final /* synthetic */ class UserReleaseActivity$$ExternalSyntheticLambda157 implements View.OnClickListener {
    public final /* synthetic */ UserReleaseActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ Dialog f$2;
    public final /* synthetic */ LinearLayout f$3;
    public final /* synthetic */ Button f$4;
    public final /* synthetic */ TextView f$5;
    public final /* synthetic */ UserReleaseActivity.PromoCellsView f$6;
    public final /* synthetic */ Runnable f$7;
    public final /* synthetic */ LinearLayout f$8;

    /**
     * The fields are final, so this listener always acts on the dialog, views and Runnable it was
     * built with, and keeps them reachable while it is attached.
     */
    public UserReleaseActivity$$ExternalSyntheticLambda157(UserReleaseActivity userReleaseActivity, EditText editText, Dialog dialog, LinearLayout linearLayout, Button button, TextView textView, UserReleaseActivity.PromoCellsView promoCellsView, Runnable runnable, LinearLayout linearLayout2) {
        this.f$0 = userReleaseActivity;
        this.f$1 = editText;
        this.f$2 = dialog;
        this.f$3 = linearLayout;
        this.f$4 = button;
        this.f$5 = textView;
        this.f$6 = promoCellsView;
        this.f$7 = runnable;
        this.f$8 = linearLayout2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The clicked view is passed last, after f$0 to f$8 in field order.
        UserReleaseActivity.$r8$lambda$1_VKU_RZX2pZk0xFZzqLOzmrm9w(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, view);
    }
}
