// Stand-in for HelloDaemon's IntentWrapper: the settings screens that keep a service alive, and back-to-home.
package com.xdandroid.hellodaemon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class IntentWrapper {
    public final Intent intent;

    private IntentWrapper(Intent intent) {
        this.intent = intent;
    }

    /**
     * Opens each settings screen that would let the work keep running (the battery-optimisation exemption while the
     * app is not exempt and the system has the screen) and returns them; none apply gives an empty list.
     */
    public static List<IntentWrapper> whiteListMatters(Activity activity, String reason) {
        List<IntentWrapper> matters = new ArrayList<>();
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (pm != null && !pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + activity.getPackageName()));
            if (intent.resolveActivity(activity.getPackageManager()) != null) matters.add(new IntentWrapper(intent));
        }
        for (IntentWrapper matter : matters) {
            activity.startActivity(matter.intent);
        }
        return matters;
    }

    /** Back leaves the app running and shows the home screen. */
    public static void onBackPressed(Activity activity) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        activity.startActivity(home);
    }
}
