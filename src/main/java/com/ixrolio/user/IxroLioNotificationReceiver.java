/*
 * Handles the disconnect broadcast: an intent with action IxroLioService.ACTION_DISCONNECT asks
 * the service to stop, and every other intent is ignored.
 */
package com.ixrolio.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class IxroLioNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !IxroLioService.ACTION_DISCONNECT.equals(intent.getAction())) return;

        IxroLioService.requestStopFromApp(context);
    }
}
