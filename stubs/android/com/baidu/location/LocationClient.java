/*
 * Stand-in for the location SDK's client (the vendor SDK can't be had here). It hands on to
 * Android's LocationManager: on start() and after each scan span it reads the network provider's
 * last known location and delivers it on the main thread as a network fix, or a failed fix when
 * there is none.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option;
    private boolean started;

    private final Runnable request = new Runnable() {
        @Override
        public void run() {
            deliver();
            if (started && option != null && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The SDK's access key; nothing checks it here. */
    public void setAK(String key) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        started = true;
        handler.removeCallbacks(request);
        handler.post(request);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(request);
    }

    private void deliver() {
        Location last = null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            if (manager != null) {
                last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (RuntimeException e) {
            last = null;
        }
        BDLocation fix = last != null
                ? new BDLocation(BDLocation.TypeNetWorkLocation, last.getLatitude(), last.getLongitude())
                : new BDLocation(BDLocation.TypeNone, 0d, 0d);
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            listener.onReceiveLocation(fix);
        }
    }
}
