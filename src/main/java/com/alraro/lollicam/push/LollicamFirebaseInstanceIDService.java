/*
 * When Firebase reports a new or changed instance token, starts RegistrationIntentService, which
 * reads the token and stores it in AppPreferences.
 */
package com.alraro.lollicam.push;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class LollicamFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "LollicamFirebaseInstanceIDService";

    @Override
    public void onTokenRefresh() {
        Intent intentService = new Intent(this, RegistrationIntentService.class);
        startService(intentService);
    }
}
