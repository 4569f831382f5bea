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

/* synthetic */ public final class ContentSync$$ExternalSyntheticApiModelOutline0 {
    /**
     * Notification.Builder(Context, String) binds the notification to a channel id and exists only
     * from API 26.
     */
    public static /* synthetic */ Notification.Builder m(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    /**
     * NotificationChannel exists only from API 26.
     */
    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ ComponentName m(OxQuickSettingsTileService oxQuickSettingsTileService, Intent intent) {
        // startForegroundService exists from API 26. The started service must call startForeground
        // soon after.
        return oxQuickSettingsTileService.startForegroundService(intent);
    }

    public static /* synthetic */ ComponentName m(UserReleaseActivity userReleaseActivity, Intent intent) {
        return userReleaseActivity.startForegroundService(intent);
    }

    public static /* synthetic */ Context m(OxQuickSettingsTileService oxQuickSettingsTileService) {
        return oxQuickSettingsTileService.getApplicationContext();
    }

    /**
     * The receiver permission and handler are passed through unchanged.
     */
    public static /* synthetic */ Intent m(OxQuickSettingsTileService oxQuickSettingsTileService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, String str, Handler handler) {
        return oxQuickSettingsTileService.registerReceiver(broadcastReceiver, intentFilter, str, handler);
    }

    public static /* synthetic */ Intent m(OxQuickSettingsTileService oxQuickSettingsTileService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, String str, Handler handler, int i) {
        // The variant with an int flags argument exists only from API 26.
        return oxQuickSettingsTileService.registerReceiver(broadcastReceiver, intentFilter, str, handler, i);
    }

    public static /* synthetic */ Intent m(UserReleaseActivity userReleaseActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, String str, Handler handler, int i) {
        return userReleaseActivity.registerReceiver(broadcastReceiver, intentFilter, str, handler, i);
    }

    public static /* synthetic */ SharedPreferences m(OxQuickSettingsTileService oxQuickSettingsTileService, String str, int i) {
        return oxQuickSettingsTileService.getSharedPreferences(str, i);
    }

    /**
     * The public IpPrefix(InetAddress, int) constructor exists only from API 33.
     */
    public static /* synthetic */ IpPrefix m(InetAddress inetAddress, int i) {
        return new IpPrefix(inetAddress, i);
    }

    /**
     * Returns null when the tile is not currently bound.
     */
    public static /* synthetic */ Tile m_2(OxQuickSettingsTileService oxQuickSettingsTileService) {
        return oxQuickSettingsTileService.getQsTile();
    }

    public static /* synthetic */ String m(OxQuickSettingsTileService oxQuickSettingsTileService, int i) {
        return oxQuickSettingsTileService.getString(i);
    }

    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ void m(Context context, ComponentName componentName) {
        // Requests that the system bind the tile service so it can refresh its tile state.
        // Available from API 24.
        TileService.requestListeningState(context, componentName);
    }

    public static /* synthetic */ void m(OxQuickSettingsTileService oxQuickSettingsTileService, BroadcastReceiver broadcastReceiver) {
        oxQuickSettingsTileService.unregisterReceiver(broadcastReceiver);
    }

    public static /* synthetic */ void m(IxroLioService ixroLioService, int i) {
        // stopForeground(int) takes flags and exists from API 24.
        ixroLioService.stopForeground(i);
    }

    public static /* synthetic */ void m(IxroLioService ixroLioService, int i, Notification notification, int i2) {
        // The three-argument startForeground that takes a foreground service type exists only from
        // API 29.
        ixroLioService.startForeground(i, notification, i2);
    }

    public static /* synthetic */ ComponentName m$1(OxQuickSettingsTileService oxQuickSettingsTileService, Intent intent) {
        return oxQuickSettingsTileService.startService(intent);
    }

    public static /* synthetic */ void m$1() {
    }
}
