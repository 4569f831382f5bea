package com.ixrolio.user;

import android.content.SharedPreferences;

/**
 * Runnable that holds its constructor arguments and passes them unchanged, in the same order, to
 * one IxroLioService static method each time it runs.
 */
public final /* synthetic */ class IxroLioService$$ExternalSyntheticLambda10 implements Runnable {
    public final /* synthetic */ IxroLioService f$0;
    public final /* synthetic */ IxroLioService.RouteValidationOwner f$1;
    public final /* synthetic */ String[] f$2;
    public final /* synthetic */ boolean f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ int f$5;
    public final /* synthetic */ Runnable[] f$6;
    public final /* synthetic */ long f$7;
    /**
     * The array fields hold references, not copies. Anything the target writes into them is seen
     * by every other holder of the same array.
     */
    public final /* synthetic */ SharedPreferences.Editor[] f$8;
    public final /* synthetic */ boolean[] f$9;

    public /* synthetic */ IxroLioService$$ExternalSyntheticLambda10(IxroLioService ixroLioService, IxroLioService.RouteValidationOwner routeValidationOwner, String[] strArr, boolean z, int i, int i2, Runnable[] runnableArr, long j, SharedPreferences.Editor[] editorArr, boolean[] zArr) {
        this.f$0 = ixroLioService;
        this.f$1 = routeValidationOwner;
        this.f$2 = strArr;
        this.f$3 = z;
        this.f$4 = i;
        this.f$5 = i2;
        this.f$6 = runnableArr;
        this.f$7 = j;
        this.f$8 = editorArr;
        this.f$9 = zArr;
    }

    @Override // java.lang.Runnable
    public final void run() {
        IxroLioService.$r8$lambda$fSAwgLlNq8m1v1wqQ0XfAXHgmRg(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9);
    }
}
