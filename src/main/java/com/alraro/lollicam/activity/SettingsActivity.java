package com.alraro.lollicam.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.base.SLActivity;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.fragment.NoticeWebFragment;
import com.alraro.lollicam.fragment.SettingsFragment;
import com.alraro.lollicam.location.LocationService;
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

    /**
     * The location row asked with code 107: a coarse-location grant hides the row and starts the
     * location service, as MainActivity does with its own answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; requestCode == 107 && i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                findViewById(R.id.geo_settings).setVisibility(View.GONE);
                startService(new Intent(this, LocationService.class));
            }
        }
    }

    @Override
    public String getScreenName() {
        return TAG;
    }
}
