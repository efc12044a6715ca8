// Stand-in for Google Analytics (com.google.android.gms:play-services-analytics), which is not
// served: GoogleAnalytics hands out trackers whose hits are written to the log.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The tracker's configuration resource is not read. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /** Hits are logged as they are sent, so none wait to be dispatched. */
    public void dispatchLocalHits() {
    }
}
