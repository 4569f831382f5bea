package com.ixrolio.user;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Click handler that forwards each click to a static method of UserReleaseActivity.
 */
public final /* synthetic */ class UserReleaseActivity$$ExternalSyntheticLambda201 implements View.OnClickListener {
    public final /* synthetic */ UserReleaseActivity f$0;
    public final /* synthetic */ int[] f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ int[] f$3;
    public final /* synthetic */ int[] f$4;
    public final /* synthetic */ boolean[] f$5;
    public final /* synthetic */ LinearLayout[] f$6;
    public final /* synthetic */ Runnable[] f$7;

    /**
     * The arrays are stored by reference, not copied, so anything written into them between clicks
     * is seen on the next click. Only i is a fixed value.
     */
    public UserReleaseActivity$$ExternalSyntheticLambda201(UserReleaseActivity userReleaseActivity, int[] iArr, int i, int[] iArr2, int[] iArr3, boolean[] zArr, LinearLayout[] linearLayoutArr, Runnable[] runnableArr) {
        this.f$0 = userReleaseActivity;
        this.f$1 = iArr;
        this.f$2 = i;
        this.f$3 = iArr2;
        this.f$4 = iArr3;
        this.f$5 = zArr;
        this.f$6 = linearLayoutArr;
        this.f$7 = runnableArr;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Argument order must match the target's parameters. The three int[] are interchangeable
        // to the compiler, so a swap would still build.
        UserReleaseActivity.$r8$lambda$QpmPujxNMj9yMLmgyFZPq7LkzzA(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, view);
    }
}
