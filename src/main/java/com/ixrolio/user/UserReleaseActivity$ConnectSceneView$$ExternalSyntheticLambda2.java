package com.ixrolio.user;

import android.animation.ValueAnimator;

/**
 * Animation listener: on every frame of the ValueAnimator it hands ten fixed floats plus the
 * animator to a static method of ConnectSceneView.
 */
public final /* synthetic */ class UserReleaseActivity$ConnectSceneView$$ExternalSyntheticLambda2 implements ValueAnimator.AnimatorUpdateListener {
    /**
     * Fields are declared in name order, with f$10 right after f$1. The call below passes them by
     * number, f$1 to f$10.
     */
    public final /* synthetic */ UserReleaseActivity.ConnectSceneView f$0;
    public final /* synthetic */ float f$1;
    public final /* synthetic */ float f$10;
    public final /* synthetic */ float f$2;
    public final /* synthetic */ float f$3;
    public final /* synthetic */ float f$4;
    public final /* synthetic */ float f$5;
    public final /* synthetic */ float f$6;
    public final /* synthetic */ float f$7;
    public final /* synthetic */ float f$8;
    public final /* synthetic */ float f$9;

    /**
     * The floats are read once here, so later changes in the view do not alter an animation
     * already running with this listener.
     */
    public UserReleaseActivity$ConnectSceneView$$ExternalSyntheticLambda2(UserReleaseActivity.ConnectSceneView connectSceneView, float f, float f2, float f3, float f4, float f5, float f6, float f7, float f8, float f9, float f10) {
        this.f$0 = connectSceneView;
        this.f$1 = f;
        this.f$2 = f2;
        this.f$3 = f3;
        this.f$4 = f4;
        this.f$5 = f5;
        this.f$6 = f6;
        this.f$7 = f7;
        this.f$8 = f8;
        this.f$9 = f9;
        this.f$10 = f10;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        UserReleaseActivity.ConnectSceneView.$r8$lambda$tUyuzAne9OrECNF3_wL4YWqFRlk(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, valueAnimator);
    }
}
