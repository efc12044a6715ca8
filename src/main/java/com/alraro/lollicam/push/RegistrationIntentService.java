package com.alraro.lollicam.push;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

/**
 * An IntentService handles intents one at a time on a background thread; handling here reads the
 * current push token and stores it where getGcmPushToken reads it.
 */
public class RegistrationIntentService extends IntentService {
    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logInfo("RegistrationIntentService", "onHandleIntent");
        }

        // A token that is not ready yet (null) leaves the stored one as it is; the next refresh
        // starts this service again.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logInfo("RegistrationIntentService", "push token=" + token);
        }
        if (token != null) {
            AppPreferences.getInstance(getApplicationContext()).setGcmPushToken(token);
        }
    }
}
