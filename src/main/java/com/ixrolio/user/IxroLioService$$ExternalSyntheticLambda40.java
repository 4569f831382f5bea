package com.ixrolio.user;

/**
 * Forwards a runner, its session and five ints to an IxroLioService static method. The ints are
 * positional, and swapping any two still compiles.
 */
public final /* synthetic */ class IxroLioService$$ExternalSyntheticLambda40 implements Runnable {
    public final /* synthetic */ IxroLioService f$0;
    public final /* synthetic */ ProtocolCoreRunner f$1;
    public final /* synthetic */ ProtocolCoreRunner.Session f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ int f$5;
    public final /* synthetic */ int f$6;
    public final /* synthetic */ int f$7;

    public /* synthetic */ IxroLioService$$ExternalSyntheticLambda40(IxroLioService ixroLioService, ProtocolCoreRunner protocolCoreRunner, ProtocolCoreRunner.Session session, int i, int i2, int i3, int i4, int i5) {
        this.f$0 = ixroLioService;
        this.f$1 = protocolCoreRunner;
        this.f$2 = session;
        this.f$3 = i;
        this.f$4 = i2;
        this.f$5 = i3;
        this.f$6 = i4;
        this.f$7 = i5;
    }

    @Override // java.lang.Runnable
    public final void run() {
        IxroLioService.$r8$lambda$rJQJXZlYq0H9m4a4zLlCBRfmYBU(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
