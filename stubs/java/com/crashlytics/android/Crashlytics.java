// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), which is not served: the
// kit and its static logException. Nothing is reported anywhere; see CrashlyticsCore.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {

    private static Crashlytics instance;

    public final CrashlyticsCore core = new CrashlyticsCore();

    private Crashlytics() {
    }

    public static synchronized Crashlytics getInstance() {
        if (instance == null) {
            instance = new Crashlytics();
        }
        return instance;
    }

    public static void logException(Throwable throwable) {
        getInstance().core.logException(throwable);
    }
}
