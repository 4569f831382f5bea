/*
 * Gathers one-line static wrappers around framework calls from newer API levels. Each takes its
 * receiver (the tile service, the activity or the foreground service) as the first argument, makes
 * exactly one call and returns that call's result unchanged. No state is kept, and nothing here
 * checks the running API level, so whether a call is supported depends entirely on the code path
 * that reaches the wrapper.
 */
package com.ixrolio.user;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.IpPrefix;
import android.os.Handler;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import java.net.InetAddress;

/**
 * Framework calls that exist only from a given API level, each kept behind its own method.
 */
public final class ApiLevelCalls {
    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /**
     * The channel object is only a description: notifications posted with its id need it
     * registered through NotificationManager.createNotificationChannel first.
     */
    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * After startForegroundService, the started service must go foreground itself within the
     * system's time limit, for example through the startForeground wrapper below.
     */
    public static ComponentName startForegroundService(OxQuickSettingsTileService tileService, Intent intent) {
        return tileService.startForegroundService(intent);
    }

    public static ComponentName startForegroundService(UserReleaseActivity activity, Intent intent) {
        return activity.startForegroundService(intent);
    }

    public static Context getApplicationContext(OxQuickSettingsTileService tileService) {
        return tileService.getApplicationContext();
    }

    public static Intent registerReceiver(OxQuickSettingsTileService tileService, BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler) {
        return tileService.registerReceiver(receiver, filter, permission, handler);
    }

    /**
     * Same as the overload above plus receiver flags, such as whether other apps may send to the
     * receiver. A null handler delivers on the main thread, and a null permission sets no sender
     * requirement.
     */
    public static Intent registerReceiver(OxQuickSettingsTileService tileService, BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler, int flags) {
        return tileService.registerReceiver(receiver, filter, permission, handler, flags);
    }

    public static Intent registerReceiver(UserReleaseActivity activity, BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler, int flags) {
        return activity.registerReceiver(receiver, filter, permission, handler, flags);
    }

    public static SharedPreferences getSharedPreferences(OxQuickSettingsTileService tileService, String name, int mode) {
        return tileService.getSharedPreferences(name, mode);
    }

    public static IpPrefix newIpPrefix(InetAddress address, int prefixLength) {
        return new IpPrefix(address, prefixLength);
    }

    public static Tile getQsTile(OxQuickSettingsTileService tileService) {
        return tileService.getQsTile();
    }

    public static String getString(OxQuickSettingsTileService tileService, int resId) {
        return tileService.getString(resId);
    }

    public static void requestListeningState(Context context, ComponentName component) {
        TileService.requestListeningState(context, component);
    }

    public static void unregisterReceiver(OxQuickSettingsTileService tileService, BroadcastReceiver receiver) {
        tileService.unregisterReceiver(receiver);
    }

    public static void stopForeground(IxroLioService service, int flags) {
        service.stopForeground(flags);
    }

    public static void startForeground(IxroLioService service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

    public static ComponentName startService(OxQuickSettingsTileService tileService, Intent intent) {
        return tileService.startService(intent);
    }
}
