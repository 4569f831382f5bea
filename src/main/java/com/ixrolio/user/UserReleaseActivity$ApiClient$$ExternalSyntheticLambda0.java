package com.ixrolio.user;

import java.net.HttpURLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Callable whose result is whatever the static helper on ApiClient returns. Exceptions from that
 * helper propagate out of call().
 */
public final /* synthetic */ class UserReleaseActivity$ApiClient$$ExternalSyntheticLambda0 implements Callable {
    public final /* synthetic */ byte[] f$0;
    public final /* synthetic */ HttpURLConnection f$1;
    public final /* synthetic */ AtomicInteger f$2;
    public final /* synthetic */ String[] f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ long f$5;

    /**
     * The AtomicInteger and String[] are shared with the creator by reference, so values the
     * target stores in them are visible to the creator after call().
     */
    public UserReleaseActivity$ApiClient$$ExternalSyntheticLambda0(byte[] bArr, HttpURLConnection httpURLConnection, AtomicInteger atomicInteger, String[] strArr, String str, long j) {
        this.f$0 = bArr;
        this.f$1 = httpURLConnection;
        this.f$2 = atomicInteger;
        this.f$3 = strArr;
        this.f$4 = str;
        this.f$5 = j;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws Exception {
        return UserReleaseActivity.ApiClient._lambda$executeAt$0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
