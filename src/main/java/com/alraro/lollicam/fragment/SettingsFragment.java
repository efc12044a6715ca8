/*
 * Builds the settings screen: it inflates the layout, seeds each toggle from AppPreferences, and
 * registers this fragment as click or checked-change listener, so onClick and onCheckedChanged
 * dispatch by view id. Toggle changes are written straight back to AppPreferences. Clicks open
 * detail fragments over android.R.id.content on the back stack, start mail or permission flows,
 * clear caches, or reset tutorial flags. A developer section is shown for debug builds or testers
 * and can be flipped by a hidden tap sequence on the title and version rows, whose counters live
 * in fields and are zeroed in onResume.
 */
package com.alraro.lollicam.fragment;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.SettingsActivity;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.dialog2.DevModeDialog;
import com.alraro.lollicam.dialog2.MarketingNameDialog;
import com.alraro.lollicam.dialog2.NoticeOkDialog;
import com.alraro.lollicam.models.contents.UrlProvider;
import com.alraro.lollicam.utils.DensityUtils;
import com.alraro.lollicam.utils.DeviceInfo;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Kept as a field so the dev-mode dialog callback can show or hide the developer section after
     * the view has been built.
     */
    private LinearLayout devModeLayout;

    /**
     * Counters for the hidden tap gestures. The title and version counts are zeroed in onResume
     * and after the dev-mode dialog opens; the marketing count is zeroed only after its own dialog
     * opens.
     */
    private int titleClickCount = 0;
    private int versionClickCount = 0;
    private int marketingClickCount = 0;
    /**
     * Filled from the "IsActivity" argument in onCreateView; decides whether the back button
     * finishes the host activity or pops this fragment off the back stack.
     */
    private boolean openedAsActivity = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewSettings = inflater.inflate(R.layout.fragment_settings, container, false);

        TextView geoSettings = viewSettings.findViewById(R.id.geo_settings);
        // The permission row is made visible and clickable only when neither fine nor coarse
        // location is granted; if either one is granted, the row keeps its layout default and gets
        // no click listener.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            geoSettings.setVisibility(View.VISIBLE);
            geoSettings.setOnClickListener(this);
        }

        // top
        TextView tvTitle = viewSettings.findViewById(R.id.settings_title);
        final ImageButton ibBack = viewSettings.findViewById(R.id.settings_back_btn);

        // content
        TextView tvIntro = viewSettings.findViewById(R.id.settings_intro);
        TextView tvCompany = viewSettings.findViewById(R.id.settings_company);
        TextView tvFeedback = viewSettings.findViewById(R.id.settings_feedback);
        RelativeLayout rlVersionLayout = viewSettings.findViewById(R.id.settings_version_layout);
        TextView tvTerms = viewSettings.findViewById(R.id.settings_terms);
        TextView tvPersonalInfo = viewSettings.findViewById(R.id.settings_personal_info);
        TextView tvOpensource = viewSettings.findViewById(R.id.settings_opensource);
        final ToggleButton autoSaveButton = viewSettings.findViewById(R.id.settings_autosave);
        // The listener is registered before setChecked, so setChecked calls onCheckedChanged
        // whenever the stored value differs from the toggle's initial layout state, and that
        // writes the same value straight back to AppPreferences; the same order is used for every
        // toggle below.
        autoSaveButton.setOnCheckedChangeListener(this);
        autoSaveButton.setChecked(AppPreferences.getInstance(getActivity()).isAutoSaveSetting());

        final ToggleButton videoQualityButton = viewSettings.findViewById(R.id.settings_video_quality_toggle);
        videoQualityButton.setOnCheckedChangeListener(this);
        videoQualityButton.setChecked(AppPreferences.getInstance(getActivity()).isHighVideoQuality());

        final ToggleButton videoWatermarkButton = viewSettings.findViewById(R.id.settings_video_watermark_toggle);
        videoWatermarkButton.setOnCheckedChangeListener(this);
        videoWatermarkButton.setChecked(AppPreferences.getInstance(getActivity()).isVideoWatermarkAuto());

        TextView logOutButton = viewSettings.findViewById(R.id.textViewMessageLogout);
        logOutButton.setOnClickListener(this);

        final ToggleButton geoTagToggle = viewSettings.findViewById(R.id.settings_location_metadata_toggle);
        View geoTagLayout = viewSettings.findViewById(R.id.settings_location_metadata_layout);
        // When DensityUtils reports no location-metadata support, the whole row is hidden and its
        // toggle never gets a listener or a stored value.
        if (DensityUtils.isLocationMetadataSupported()) {
            geoTagLayout.setVisibility(View.VISIBLE);
            geoTagToggle.setOnCheckedChangeListener(this);
            geoTagToggle.setChecked(AppPreferences.getInstance(getActivity()).isUseLocation());
        } else {
            geoTagLayout.setVisibility(View.GONE);
        }

        final ToggleButton notificationButton = viewSettings.findViewById(R.id.settings_notification_toggle);
        notificationButton.setOnCheckedChangeListener(this);
        notificationButton.setChecked(AppPreferences.getInstance(getActivity()).isNotificationUse());

        TextView tutorialButton = viewSettings.findViewById(R.id.settings_tutorial);
        tutorialButton.setOnClickListener(this);

        // dev
        devModeLayout = viewSettings.findViewById(R.id.dev_mode_layout);
        // The developer section shows for the DEBUG release type or when the tester flag is set;
        // handleDevModeTap can flip the tester flag and this visibility later while the screen is
        // open.
        if (SLConfig.releaseType == SLConfig.ReleaseType.DEBUG || AppPreferences.getInstance(getActivity()).isTester()) {
            devModeLayout.setVisibility(View.VISIBLE);
        } else {
            devModeLayout.setVisibility(View.GONE);
        }

        final TextView tvBuildInfo =  viewSettings.findViewById(R.id.build_information);
        tvBuildInfo.setText("ForMinishot");

        final TextView tvSendDebugMail =  viewSettings.findViewById(R.id.send_debug_mail);
        tvSendDebugMail.setOnClickListener(this);
        // The click listener is attached either way, but a view set to GONE cannot receive clicks,
        // so the report action is reachable only when SLConfig allows debug mail.
        if(SLConfig.canSendDebugMail()) {
            tvSendDebugMail.setVisibility(View.VISIBLE);
        } else {
            tvSendDebugMail.setVisibility(View.GONE);
        }

        // Each developer toggle mirrors one AppPreferences flag; onCheckedChanged picks the setter
        // by the view id, not by the local variable name used here.
        final ToggleButton contentsTestMode = viewSettings.findViewById(R.id.settings_locale_by_device);
        contentsTestMode.setOnCheckedChangeListener(this);
        contentsTestMode.setChecked(AppPreferences.getInstance(getActivity()).isSetLocaleByDevice());

        final ToggleButton makeupLocaleMode = viewSettings.findViewById(R.id.settings_contents_test_mode);
        makeupLocaleMode.setOnCheckedChangeListener(this);
        makeupLocaleMode.setChecked(AppPreferences.getInstance(getActivity()).isContentsTestMode());

        final ToggleButton retriverNoticeMode = viewSettings.findViewById(R.id.settings_albumbanner_test_mode);
        retriverNoticeMode.setOnCheckedChangeListener(this);
        retriverNoticeMode.setChecked(AppPreferences.getInstance(getActivity()).isAlbumBannerTestMode());

        final ToggleButton updateVersion = viewSettings.findViewById(R.id.settings_front_popup_test_mode);
        updateVersion.setOnCheckedChangeListener(this);
        updateVersion.setChecked(AppPreferences.getInstance(getActivity()).isFrontPopupTestMode());

        final ToggleButton isTutorial = viewSettings.findViewById(R.id.settings_push_test_mode);
        isTutorial.setOnCheckedChangeListener(this);
        isTutorial.setChecked(AppPreferences.getInstance(getActivity()).isPushTestMode());

        final ToggleButton geoTestModeButton = viewSettings.findViewById(R.id.settings_geo_test_mode);
        geoTestModeButton.setOnCheckedChangeListener(this);
        geoTestModeButton.setChecked(AppPreferences.getInstance(getActivity()).isGeoTestMode());

        final ToggleButton geoTestModePolicyButton = viewSettings.findViewById(R.id.settings_geo_test_mode_policy);
        geoTestModePolicyButton.setOnCheckedChangeListener(this);
        geoTestModePolicyButton.setChecked(AppPreferences.getInstance(getActivity()).isGeoModePolicy());

        final ToggleButton geoMockDataToggle = viewSettings.findViewById(R.id.settings_geo_test_mode_mock);
        geoMockDataToggle.setOnCheckedChangeListener(this);
        geoMockDataToggle.setChecked(AppPreferences.getInstance(getActivity()).isGeoModeMockLocation());

        final TextView tvCustomUrl = viewSettings.findViewById(R.id.settings_custom_url);
        tvCustomUrl.setOnClickListener(this);

        viewSettings.findViewById(R.id.settings_geo_map).setOnClickListener(this);

        final TextView tvClearCache = viewSettings.findViewById(R.id.settings_clear_cache);
        tvClearCache.setOnClickListener(this);

        final TextView tvClearNoticeCache = viewSettings.findViewById(R.id.settings_clear_notice_cache);
        tvClearNoticeCache.setOnClickListener(this);

        final TextView tvAndroidId = viewSettings.findViewById(R.id.settings_android_id_text);
        tvAndroidId.setText(DeviceInfo.getAndroidId());

        final TextView tvServerToken = viewSettings.findViewById(R.id.settings_server_token_text);
        // The text is read once at inflate time, so the copy button copies this snapshot even if
        // the UrlProvider value changes later.
        tvServerToken.setText(UrlProvider.getInstance(activity).getUrl());

        final Button btnServerTokenCopy = viewSettings.findViewById(R.id.settings_server_token_copy_btn);
        // Puts the currently shown text on the clipboard as plain text and confirms with a toast;
        // it does nothing when the fragment has no activity.
        btnServerTokenCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText( "Server Token", tvServerToken.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(activity, "Copied to clipboard", Toast.LENGTH_SHORT).show();
                }
            }
        });

        final TextView tvPushToken = viewSettings.findViewById(R.id.settings_push_token_text);
        // Shows the push token stored in AppPreferences as read at inflate time; the copy button
        // below copies this displayed text the same way as the server token button.
        tvPushToken.setText(AppPreferences.getInstance(activity).getGcmPushToken());

        final Button btnPushTokenCopy = viewSettings.findViewById(R.id.settings_push_token_copy_btn);
        btnPushTokenCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText( "Push Token", tvPushToken.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(activity, "Copied to clipboard", Toast.LENGTH_SHORT).show();
                }
            }
        });

        View viewHiddenMarketing = viewSettings.findViewById(R.id.viewHiddenMarketing);

        // listener
        ibBack.setOnClickListener(this);
        tvIntro.setOnClickListener(this);
        tvCompany.setOnClickListener(this);
        tvFeedback.setOnClickListener(this);
        rlVersionLayout.setOnClickListener(this);
        tvTerms.setOnClickListener(this);
        tvPersonalInfo.setOnClickListener(this);
        tvOpensource.setOnClickListener(this);
        tvTitle.setOnClickListener(this);
        // Taps on this hidden view count toward the marketing dialog in handleMarketingTap.
        viewHiddenMarketing.setOnClickListener(this);

        final TextView tvVersion = viewSettings.findViewById(R.id.settings_version);
        tvVersion.setText(DensityUtils.getAppVersion(activity));

        // With no arguments openedAsActivity keeps its default of false, so the back button pops
        // the fragment back stack.
        Bundle bundle = getArguments();
        if (bundle != null) {
            openedAsActivity = bundle.getBoolean("IsActivity", false);
        }

        return viewSettings;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Zeroing here means a partial tap sequence does not survive leaving and returning to the
        // screen; the marketing counter is not reset here.
        titleClickCount = 0;
        versionClickCount = 0;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.send_debug_mail:
                // createReportIntent can return null, in which case nothing is started and the
                // click has no effect.
                Intent chooser = SLLog.createReportIntent("");
                if (chooser != null) {
                    startActivity(chooser);
                }
                break;
            case R.id.settings_back_btn:
                if (openedAsActivity) {
                    getActivity().finish();
                } else {
                    getFragmentManager().popBackStack();
                }
                break;
            case R.id.settings_clear_cache:
                if (activity != null) {
                    // Clears the Fresco image pipeline caches, then confirms through showToast,
                    // which also checks that the fragment is still added.
                    Fresco.getImagePipeline().clearCaches();
                    showToast("Clear Cache Complete");
                }
                break;
            case R.id.settings_clear_notice_cache:
                // Clears the notice, album banner and front popup caches together, with no toast
                // or other feedback.
                AppPreferences.getInstance(activity).clearNoticeCache();
                AppPreferences.getInstance(activity).clearAlbumBannerCache();
                AppPreferences.getInstance(activity).clearFrontPopupCache();
                break;
            case R.id.settings_company: {
                Fragment fragment = new SettingsDetailFragment();
                Bundle bun = new Bundle();
                bun.putInt("KeyFragment", 2);
                fragment.setArguments(bun);
                // The detail fragment is added, not replaced, over android.R.id.content, so this
                // screen stays underneath and the back stack entry returns to it; the company row
                // passes 2 under "KeyFragment".
                getFragmentManager().beginTransaction().add(android.R.id.content, fragment, "SettingsCompanyFragment").addToBackStack("SettingsCompanyFragment").commit();
            }
            break;
            case R.id.settings_custom_url: {
                Fragment fragment = new SettingsUrlFragment();
                // Opens the custom URL screen the same way, layered on top and reversible with
                // back.
                getFragmentManager().beginTransaction().add(android.R.id.content, fragment, "SettingsCustomUriFragment").addToBackStack("SettingsCustomUriFragment").commit();
            }
            break;
            case R.id.settings_geo_map:
                // The map binds LocationService itself and hands it to setLocationService.
                getFragmentManager().beginTransaction().add(android.R.id.content, GeofenceMapFragment.newInstance(activity), GeofenceMapFragment.TAG).addToBackStack(GeofenceMapFragment.TAG).commit();
                break;
            case R.id.settings_tutorial:
                if (activity != null) {
                    // Clearing all four tutorial-shown flags makes each tutorial show again; the
                    // tutorial starts right away only when the host is a SettingsActivity,
                    // otherwise the flags just take effect later.
                    AppPreferences.getInstance(activity).setCameraTutorialShown(false);
                    AppPreferences.getInstance(activity).setFilterTutorialShown(false);
                    AppPreferences.getInstance(activity).setVideoTutorialShown(false);
                    AppPreferences.getInstance(activity).setPhotoTutorialShown(false);

                    if (activity instanceof SettingsActivity) {
                        ((SettingsActivity)activity).startTutorial();
                    }
                }
                break;
            case R.id.settings_feedback:
                try {
                    // The recipient comes from a string resource parsed as a URI and sent with
                    // ACTION_SENDTO, so only apps that handle that URI scheme are offered.
                    Uri uri = Uri.parse(getString(R.string.mail_lollicam));
                    Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                    // Five leading blank lines leave room for the user's message above a footer
                    // listing app version, OS version, device model and a fixed market label.
                    StringBuilder sb = new StringBuilder();
                    sb.append("\n");
                    sb.append("\n");
                    sb.append("\n");
                    sb.append("\n");
                    sb.append("\n");
                    sb.append("lollicam Version: ").append(DensityUtils.getAppVersion(activity)).append("\n");
                    sb.append("OS Version: ").append(DensityUtils.getOsVersion()).append("\n");
                    sb.append("Device Model: ").append(DensityUtils.getDeviceModel()).append("\n");
                    sb.append("Market: ").append("ForMinishot");
                    i.putExtra(Intent.EXTRA_TEXT, sb.toString());
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // Reached when no installed app can handle the send intent; the user sees a
                    // short toast instead of a crash.
                    Toast.makeText(getActivity(), R.string.msg_no_mail_app, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.settings_personal_info:
            case R.id.settings_terms:
            case R.id.settings_opensource:
                // Shared branch for three rows: each opens SettingsDetailFragment with
                // "KeyFragment" set to 1 and a web URL from a string resource chosen by the
                // clicked id under "KeyWebView".
                Fragment fragment = new SettingsDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("KeyFragment", 1);
                if (v.getId() == R.id.settings_terms) {
                    bundle.putString("KeyWebView", getString(R.string.web_link_agreement));
                } else if( v.getId() == R.id.settings_personal_info){
                    bundle.putString("KeyWebView", getString(R.string.web_link_personal_link));
                } else if (v.getId() ==  R.id.settings_opensource) {
                    bundle.putString("KeyWebView", getString(R.string.web_link_opensource));
                }
                fragment.setArguments(bundle);
                getFragmentManager().beginTransaction().add(android.R.id.content, fragment, "SettingsTermsFragment").addToBackStack("SettingsTermsFragment").commit();
                break;
            case R.id.settings_title:
                // Both gesture counters feed one check; incrementing before handleDevModeTap lets
                // the fifth tap itself trigger the dialog.
                titleClickCount++;
                handleDevModeTap();
                break;
            case R.id.settings_version_layout:
                versionClickCount++;
                handleDevModeTap();
                break;
            case R.id.viewHiddenMarketing:
                marketingClickCount++;
                handleMarketingTap();
                break;
            case R.id.geo_settings:
                // Requests the permissions directly when no rationale is due for either one, as on
                // a first request; otherwise it shows the rationale dialog first, and its OK
                // action makes the same request.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    requestLocationPermissions();
                } else {
                    showLocationRationale();
                }
                break;
            default:
                break;
        }
    }

    private void requestLocationPermissions() {
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Requested through ActivityCompat with the activity, so the result goes to the host
        // activity's permission callback, not to this fragment.
        ActivityCompat.requestPermissions(activity, permissions, 107);
    }

    private void showLocationRationale() {
        // Deferred request handed to the dialog, so the permission prompt appears only after the
        // user confirms the rationale.
        Runnable confirmAction  = new Runnable() {
            @Override
            public void run() {
                requestLocationPermissions();
            }
        };
        final NoticeOkDialog rationaleDialog = new NoticeOkDialog();
        rationaleDialog.setOkAction(confirmAction);
        rationaleDialog.enableAsync();
        rationaleDialog.setMessage(getString(R.string.geo_sticker_setting_rationale));
        // Shown with its own fragment transaction under a fixed tag.
        rationaleDialog.show(getFragmentManager().beginTransaction(), "PermissionDialogFragment");
    }

    // Five taps on both the title and the version row open the developer mode dialog
    private void handleDevModeTap() {
        // Both counts must equal exactly 5. Example: five title taps give (5, 0); the fifth
        // version tap then makes (5, 5), the dialog opens and both counts return to 0.
        if (titleClickCount == 5 && versionClickCount == 5) {
            DevModeDialog dialog = new DevModeDialog();
            // Each successful verification inverts the tester flag and the developer section's
            // visibility together, so one gesture turns tester mode on and the next turns it off.
            dialog.setListener(new DevModeDialog.OnVerifiedListener() {
                @Override
                public void onVerified() {
                    if (AppPreferences.getInstance(getActivity()).isTester()) {
                        devModeLayout.setVisibility(View.GONE);
                        AppPreferences.getInstance(getActivity()).setTester(false);
                    } else {
                        devModeLayout.setVisibility(View.VISIBLE);
                        AppPreferences.getInstance(getActivity()).setTester(true);
                    }
                }
            });
            dialog.show(getFragmentManager().beginTransaction(), DevModeDialog.TAG);
            titleClickCount = 0;
            versionClickCount = 0;
        }
    }

    private void handleMarketingTap() {
        // The fifth tap on the hidden view opens the marketing dialog and restarts the count from
        // zero.
        if (marketingClickCount == 5) {
            MarketingNameDialog dialog = new MarketingNameDialog();
            dialog.show(getFragmentManager().beginTransaction(), "MarketingDialogFragment");
            marketingClickCount = 0;
        }
    }

    private void showToast(String text) {
        // Skips the toast when the fragment has no activity or is no longer added.
        if (activity != null && isAdded()) {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Every case passes isChecked to a single AppPreferences setter; ids without a case,
        // including any unknown toggle, are ignored.
        switch (buttonView.getId()) {
            case R.id.settings_autosave: {
                AppPreferences.getInstance(getActivity()).setAutoSaveSetting(isChecked);
            }
            break;
            case R.id.settings_notification_toggle: {
                AppPreferences.getInstance(getActivity()).setNotificationUse(isChecked);
            }
            break;
            case R.id.settings_video_quality_toggle: {
                AppPreferences.getInstance(getActivity()).setHighVideoQuality(isChecked);
            }
            break;
            case R.id.settings_video_watermark_toggle: {
                AppPreferences.getInstance(getActivity()).setVideoWatermarkAuto(isChecked);
            }
            break;
            case R.id.settings_location_metadata_toggle:
                AppPreferences.getInstance(getActivity()).setUseLocation(isChecked);
                break;
            case R.id.settings_locale_by_device: {
                AppPreferences.getInstance(getActivity()).setSetLocaleByDevice(isChecked);
            }
            break;
            case R.id.settings_contents_test_mode: {
                AppPreferences.getInstance(getActivity()).setContentsTestMode(isChecked);
                // Switching content test mode also resets the stored category last-updated time to
                // 0L in the same step.
                AppPreferences.getInstance(getActivity()).setCategoryLastUpdatedAt(0L);
            }
            break;
            case R.id.settings_albumbanner_test_mode: {
                AppPreferences.getInstance(getActivity()).setAlbumBannerTestMode(isChecked);
            }
            break;
            case R.id.settings_front_popup_test_mode: {
                AppPreferences.getInstance(getActivity()).setFrontPopupTestMode(isChecked);
            }
            break;
            case R.id.settings_push_test_mode: {
                AppPreferences.getInstance(getActivity()).setPushTestMode(isChecked);
            }
            break;
            case R.id.settings_geo_test_mode: {
                AppPreferences.getInstance(getActivity()).setGeoTestMode(isChecked);
            }
            break;
            case R.id.settings_geo_test_mode_mock: {
                AppPreferences.getInstance(getActivity()).setGeoModeMockLocation(isChecked);
            }
            break;
            case R.id.settings_geo_test_mode_policy: {
                AppPreferences.getInstance(getActivity()).setGeoModePolicy(isChecked);
            }
            break;
        }
    }
}
