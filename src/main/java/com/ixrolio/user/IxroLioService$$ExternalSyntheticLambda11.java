package com.ixrolio.user;

import android.content.SharedPreferences;

/**
 * Same forwarding pattern as Lambda10, but with a different parameter order. The two boolean
 * arrays, f$1 and f$10, are separate references, and swapping them at construction would still
 * compile.
 */
public final /* synthetic */ class IxroLioService$$ExternalSyntheticLambda11 implements Runnable {
    public final /* synthetic */ IxroLioService f$0;
    public final /* synthetic */ boolean[] f$1;
    public final /* synthetic */ IxroLioService.RouteValidationOwner f$2;
    public final /* synthetic */ boolean f$3;
    public final /* synthetic */ String[] f$4;
    public final /* synthetic */ SharedPreferences.Editor[] f$5;
    public final /* synthetic */ Runnable[] f$6;
    public final /* synthetic */ int f$7;
    public final /* synthetic */ long f$8;
    /**
     * f$9 is shared by reference, so writes made during run are visible to whoever built this
     * Runnable.
     */
    public final /* synthetic */ long[] f$9;
    public final /* synthetic */ boolean[] f$10;

    public /* synthetic */ IxroLioService$$ExternalSyntheticLambda11(IxroLioService ixroLioService, boolean[] zArr, IxroLioService.RouteValidationOwner routeValidationOwner, boolean z, String[] strArr, SharedPreferences.Editor[] editorArr, Runnable[] runnableArr, int i, long j, long[] jArr, boolean[] zArr2) {
        this.f$0 = ixroLioService;
        this.f$1 = zArr;
        this.f$2 = routeValidationOwner;
        this.f$3 = z;
        this.f$4 = strArr;
        this.f$5 = editorArr;
        this.f$6 = runnableArr;
        this.f$7 = i;
        this.f$8 = j;
        this.f$9 = jArr;
        this.f$10 = zArr2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        IxroLioService.$r8$lambda$vnvOKHempj0epe4V9_ST9nilKnQ(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10);
    }
}
