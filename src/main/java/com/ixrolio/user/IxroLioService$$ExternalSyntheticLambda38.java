package com.ixrolio.user;

/**
 * Forwards twelve captured values, in order, to an IxroLioService static method. Nothing is
 * validated here, so null strings or null failure evidence reach the target unchanged.
 */
public final /* synthetic */ class IxroLioService$$ExternalSyntheticLambda38 implements Runnable {
    public final /* synthetic */ IxroLioService f$0;
    public final /* synthetic */ IxroLioService.RouteValidationOwner f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ String f$6;
    /**
     * The two booleans and the four strings are positional. Constructor order must match the
     * target's parameter order exactly.
     */
    public final /* synthetic */ boolean f$7;
    public final /* synthetic */ boolean f$8;
    public final /* synthetic */ String f$9;
    public final /* synthetic */ HeldRecoveryFailure f$10;
    public final /* synthetic */ AdaptiveFailureEvidence f$11;

    public /* synthetic */ IxroLioService$$ExternalSyntheticLambda38(IxroLioService ixroLioService, IxroLioService.RouteValidationOwner routeValidationOwner, int i, int i2, String str, String str2, String str3, boolean z, boolean z2, String str4, HeldRecoveryFailure heldRecoveryFailure, AdaptiveFailureEvidence adaptiveFailureEvidence) {
        this.f$0 = ixroLioService;
        this.f$1 = routeValidationOwner;
        this.f$2 = i;
        this.f$3 = i2;
        this.f$4 = str;
        this.f$5 = str2;
        this.f$6 = str3;
        this.f$7 = z;
        this.f$8 = z2;
        this.f$9 = str4;
        this.f$10 = heldRecoveryFailure;
        this.f$11 = adaptiveFailureEvidence;
    }

    @Override // java.lang.Runnable
    public final void run() {
        IxroLioService.$r8$lambda$OyNyWRnEtjYbYmOTuYEAcoPdONQ(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11);
    }
}
