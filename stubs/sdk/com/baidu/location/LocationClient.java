// Stand-in for the Baidu Location SDK class com.baidu.location.LocationClient: fixes come from the stubs.location property.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ignores the Context it is built with, and options other than scanSpan, needAddress and
 * needDescribe have no effect on the fixes it delivers, whereas the Baidu SDK uses both.
 */
public class LocationClient {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<BDLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private final Runnable locate = this::locate;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    /** The first fix is posted to the main looper, then one every scanSpan ms (if >= 1000) until stop(). */
    public void start() {
        if (started) return;
        started = true;
        main.post(locate);
    }

    public void stop() {
        started = false;
        main.removeCallbacks(locate);
    }

    private void locate() {
        if (!started) return;
        BDLocation loc = BDLocation.fromSetting(option.needAddress || option.needDescribe);
        for (BDLocationListener l : listeners) l.onReceiveLocation(loc);
        if (!started) return;
        if (option.scanSpan >= 1000) main.postDelayed(locate, option.scanSpan);
        else started = false;
    }
}
