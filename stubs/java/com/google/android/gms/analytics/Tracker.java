// Stand-in for com.google.android.gms.analytics.Tracker (play-services-analytics, not served):
// each hit sent is written to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "GAv4";

    private boolean advertisingIdCollection;

    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, "Hit " + params + (advertisingIdCollection ? " (with advertising id)" : ""));
    }
}
