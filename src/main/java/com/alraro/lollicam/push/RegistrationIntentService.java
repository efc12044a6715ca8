package com.alraro.lollicam.push;

import android.app.IntentService;
import android.content.Intent;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

/**
 * An IntentService handles intents one at a time on a background thread; handling here only logs
 * the call.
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
    }
}
