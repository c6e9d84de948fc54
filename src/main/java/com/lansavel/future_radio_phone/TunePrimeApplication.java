package com.lansavel.future_radio_phone;

import android.app.Application;

/**
 * Application entry — installs the crash collector when the application is created (see
 * [CrashCollector]).
 */
public final class TunePrimeApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Installed in Application.onCreate, so it is in place before any activity of the process
        // is created.
        CrashCollector.INSTANCE.install(this);
    }
}
