package com.alraro.lollicam.activity;

import android.os.Bundle;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.base.SLActivity;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.fragment.NoticeWebFragment;
import com.alraro.lollicam.fragment.SettingsFragment;
import com.alraro.lollicam.models.PopupNotice;

/**
 * Hosts SettingsFragment (and, for lollicam://setting/notice, the stored notice page over it).
 * The detail pages (terms, company, URL overrides, geofence map) are added
 * by the fragment over it in android.R.id.content, and back pops them first. The album starts this
 * activity with request 1040.
 */
public class SettingsActivity extends SLActivity {
    private static final String TAG = "SettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            SettingsFragment fragment = new SettingsFragment();
            Bundle args = new Bundle();
            // Hosted as an activity: the fragment's back button finishes this activity.
            args.putBoolean("IsActivity", true);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "SettingsFragment").commit();

            // lollicam://setting/notice comes with the extra "notice": the stored notice page
            // opens over the settings, and back returns to them.
            PopupNotice notice = "notice".equals(getIntent().getStringExtra("extra_scheme")) ? AppPreferences.getInstance(this).getNoticeViewModel() : null;
            if (notice != null && notice.getUrl() != null && !notice.getUrl().isEmpty()) {
                NoticeWebFragment noticeFragment = new NoticeWebFragment();
                Bundle noticeArgs = new Bundle();
                noticeArgs.putString("KeyWebLink", notice.getUrl());
                noticeArgs.putString("KeyNoticeId", notice.getId());
                noticeFragment.setArguments(noticeArgs);
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, noticeFragment, "NoticeWebFragment").addToBackStack("NoticeWebFragment").commit();
            }
        }
    }

    /**
     * SettingsFragment has reset the tutorial flags. RESULT_OK tells the caller (request 1040) to
     * go back to the camera page, where the tutorials show again.
     */
    public void startTutorial() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "startTutorial");
        }

        setResult(RESULT_OK);
        finish();
    }

    @Override
    public String getScreenName() {
        return TAG;
    }
}
