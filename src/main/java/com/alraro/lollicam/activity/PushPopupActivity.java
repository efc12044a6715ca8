/*
 * Shows a push popup with a title from the intent. "Go" opens MainActivity with the link when one
 * was given and then closes the popup, while "later" finishes this popup and the activities below
 * it that share its affinity. Each new intent replaces the title and the link.
 */
package com.alraro.lollicam.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alraro.lollicam.R;

public class PushPopupActivity extends Activity {
    private TextView titleText = null;

    private String linkUrl = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup);
        bindViews();
        readIntentData(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (titleText == null) {
            bindViews();
        }
        readIntentData(intent);
    }

    private void bindViews() {
        titleText = (TextView) findViewById(R.id.push_title);
    }

    private void readIntentData(Intent intent) {
        if (intent == null) {
            return;
        }
        String title = intent.getStringExtra("KeyTitle");
        // Replaced by every intent, so it becomes null when the extra is absent.
        linkUrl = intent.getStringExtra("KeyUrl");
        if (title != null) {
            titleText.setText(title);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_popup_go:
                // With no link, "go" only closes the popup without opening MainActivity.
                if (linkUrl != null && !linkUrl.isEmpty()) {
                    Intent intent = new Intent(PushPopupActivity.this, MainActivity.class);
                    intent.putExtra("KeyLink", linkUrl);
                    intent.putExtra("KeyLinkType", "3");
                    startActivity(intent);
                }
                finish();
                break;
            case R.id.btn_popup_later:
                finishAffinity();
                break;
        }
    }
}
