/*
 * Shows a crash or error text in a screen built in code, with a report button on top and the text
 * in a scroll view below it. The text comes from the "message" extra, which SLLog.showErrorScreen
 * sets. The button asks SLLog.createReportIntent for a mail intent that attaches the zipped logs.
 */
package com.alraro.lollicam.debug;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alraro.lollicam.R;
import com.alraro.lollicam.base.SLActivity;

public class ExceptionActivity extends SLActivity {
    private final String tag = "ExceptionActivity@" + Integer.toHexString(this.hashCode());
    private String message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The extra may be absent, leaving message null, so the text view is empty and the report
        // carries no text.
        this.message = intent.getStringExtra("message");

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The same params object serves the button and the text view: full width, height of their
        // own content.
        ViewGroup.LayoutParams childParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Button reportButton = new Button(this);
        reportButton.setText(R.string.settings_report);
        linearLayout.addView(reportButton, childParams);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // createReportIntent gives null when file logging is off or building the report
                // fails, so the check keeps startActivity from getting null.
                Intent intent = SLLog.createReportIntent(message);
                if (intent != null) {
                    startActivity(intent);
                }
            }
        });

        // Added without params, so it takes the layout's defaults and sits under the button; long
        // stack traces scroll inside it.
        ScrollView scrollView = new ScrollView(this);
        linearLayout.addView(scrollView);

        TextView tv = new TextView(this);
        tv.setText(message);
        tv.setLayoutParams(childParams);
        scrollView.addView(tv);

        this.setContentView(linearLayout, parentParams);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public String getScreenName() {
        return "ExceptionActivity";
    }
}
