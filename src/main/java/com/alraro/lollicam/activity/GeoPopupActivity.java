/*
 * Handles a geofence event as a popup: it keeps the screen on, briefly wakes the device, shows the
 * message from the intent, and on "go" opens MainActivity, passing the geofence id when there is
 * one. Creation and each new intent take the same path: bind views if needed, take a fresh wake
 * lock that is released after 3 seconds, and read the extras. The go button always acts on the
 * geofence id from the latest intent.
 */
package com.alraro.lollicam.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alraro.lollicam.R;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

public class GeoPopupActivity extends Activity {
    private static final String TAG = "GeoPopupActivity";

    private TextView messageText = null;
    private String geofenceId = null;

    /**
     * Holds the most recent lock only, since each acquireWakeLock replaces it.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "geo-mode: onCreate");
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_geo_popup);
        bindViews();
        acquireWakeLock();
        readIntentData(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "geo-mode: onNewIntent4");
        }
        if (messageText == null) {
            bindViews();
        }

        acquireWakeLock();

        readIntentData(intent);
    }

    private void bindViews() {
        messageText = (TextView) findViewById(R.id.geo_popup_text);
    }

    private void acquireWakeLock() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "geo-mode: acquireWakeLock");
        }

        PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP makes acquiring this full wake lock turn the screen on.
        wakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
        wakeLock.acquire();

        // Release the lock acquired here, even if a newer one replaced it meanwhile
        final PowerManager.WakeLock acquiredLock = wakeLock;
        // The Handler posts to the calling thread's looper, and the lock is released 3000 ms after
        // it was taken.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                releaseWakeLock(acquiredLock);
            }
        }, 3000);
    }

    private void releaseWakeLock(PowerManager.WakeLock lock) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "geo-mode: releaseWakeLock");
        }

        // Each acquire is paired with exactly one release, made by its own delayed runnable.
        lock.release();
    }

    private void readIntentData(Intent intent) {
        if (intent == null) {
            return;
        }
        String msg = intent.getStringExtra("KeyMessage");
        // Overwritten on every intent, so it becomes null when the extra is absent.
        geofenceId = intent.getStringExtra("KeyGeofence");

        if (msg != null) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "geo-mode: getIntentData: msg=" + msg);
            }
            // Without a message extra, the previously shown text stays.
            messageText.setText(msg);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_popup_go:
            if (geofenceId == null || geofenceId.isEmpty()) {
                Intent intent = new Intent(GeoPopupActivity.this, MainActivity.class);
                // CLEAR_TOP reuses an existing MainActivity in the task and clears the activities
                // above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                Intent intent = new Intent(GeoPopupActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("KeyDisplayGeofence", geofenceId);
                startActivity(intent);
            }
            finish();
            break;
        case R.id.btn_popup_later:
            // Closes this activity and the activities below it that share its affinity.
            finishAffinity();
            break;
        }
    }
}
