/*
 * Shows a short-lived heads-up banner for a push, with the text and image taken from intent
 * extras. The banner closes itself 5 seconds after creation and after each new intent. Tapping it
 * opens MainActivity, passing the geofence id when there is one.
 */
package com.alraro.lollicam.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.alraro.lollicam.R;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

public class PushHeadsUpActivity extends Activity {
    private static final String TAG = "PushHeadsUpActivity";

    private TextView messageText = null;

    private SimpleDraweeView imageView = null;

    private String geofenceId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onCreate");
        }

        setContentView(R.layout.activity_heads_up_notification);
        bindViews();
        readIntentData(getIntent());
        scheduleAutoClose();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (messageText == null) {
            bindViews();
        }
        readIntentData(intent);
        scheduleAutoClose();
    }

    private void bindViews() {
        messageText = (TextView) findViewById(R.id.heads_up_notification_text);
        imageView = (SimpleDraweeView) findViewById(R.id.heads_up_notification_image);
    }

    private void readIntentData(Intent intent) {
        if (intent == null) {
            return;
        }
        String imgUrl = intent.getStringExtra("KeyImage");
        String msg = intent.getStringExtra("KeyText");
        // Reset on every intent, so it becomes null when the extra is absent.
        geofenceId = intent.getStringExtra("KeyGeofence");

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "geo-mode: getIntentData: imgUrl=" + imgUrl +
                ", txt=" + msg + ", geofenceId=" + geofenceId);
        }

        if (msg != null) {
            messageText.setText(msg);
        }
        if (imgUrl != null) {
            // SimpleDraweeView fetches and shows the image asynchronously from the parsed URI.
            imageView.setImageURI(Uri.parse(imgUrl));
        }
    }

    private void scheduleAutoClose() {
        // Earlier timers are never cancelled. If a new intent arrives 4 seconds after creation,
        // the first timer still closes the banner 1 second later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 5000);
    }

    /**
     * The tap does not finish this activity; only the auto-close timer does.
     */
    public void onClickHeadsUpNotification(View v) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "geo-mode: onClickHeadsUpNotification: id=" + geofenceId);
        }
        if (geofenceId == null || geofenceId.isEmpty()) {
            Intent intent = new Intent(PushHeadsUpActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Intent intent = new Intent(PushHeadsUpActivity.this, MainActivity.class);
            intent.putExtra("KeyDisplayGeofence", geofenceId);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
}
