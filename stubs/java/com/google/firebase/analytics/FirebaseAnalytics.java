// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which is not served:
// events are written to the log and go nowhere else.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FA";

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    @NonNull
    public static synchronized FirebaseAnalytics getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Unlike the real library, this stub neither checks event names nor uses the context given to
     * getInstance.
     */
    public void logEvent(@NonNull String name, @Nullable Bundle params) {
        StringBuilder builder = new StringBuilder("Logging event: ").append(name);
        if (params != null) {
            builder.append(" {");
            for (String key : params.keySet()) {
                builder.append(' ').append(key).append('=').append(params.get(key));
            }
            builder.append(" }");
        }
        Log.i(TAG, builder.toString());
    }
}
