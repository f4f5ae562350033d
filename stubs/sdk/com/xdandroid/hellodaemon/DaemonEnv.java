// Stand-in for HelloDaemon's DaemonEnv: keeps the app context and starts the work service.
package com.xdandroid.hellodaemon;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

public final class DaemonEnv {
    private static Context sApp;

    private DaemonEnv() {
    }

    /** The service class and wake-up interval (ms) serve the library's watchdog, which this stand-in has not. */
    public static void initialize(Context app, Class<? extends AbsWorkService> serviceClass, Integer wakeUpInterval) {
        sApp = app.getApplicationContext();
    }

    /** Does nothing before initialize, as the library does. */
    public static void startServiceMayBind(Class<? extends Service> serviceClass) {
        if (sApp == null) return;
        sApp.startService(new Intent(sApp, serviceClass));
    }
}
