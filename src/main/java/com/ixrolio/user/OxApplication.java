/*
 * Application subclass whose onCreate only calls the platform implementation.
 */
package com.ixrolio.user;

import android.app.Application;

public final class OxApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
