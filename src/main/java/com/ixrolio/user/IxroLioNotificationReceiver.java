package com.ixrolio.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class IxroLioNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the disconnect action is handled. A null intent or any other action is ignored.
        if (intent == null || !"com.ixrolio.user.action.DISCONNECT_VPN".equals(intent.getAction())) return;

        IxroLioService.requestStopFromApp(context);
    }
}
