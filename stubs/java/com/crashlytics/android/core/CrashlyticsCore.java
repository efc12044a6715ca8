// Stand-in for com.crashlytics.android.core.CrashlyticsCore (crashlytics, not served): custom
// log lines, keys and caught exceptions go to the log and nowhere else.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

    private static final String TAG = "CrashlyticsCore";

    public void log(String msg) {
        Log.d(TAG, msg);
    }

    public void setString(String key, String value) {
        Log.d(TAG, key + " = " + value);
    }

    public void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }
}
