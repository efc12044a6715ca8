/*
 * Builds a developer screen for overriding server URLs and test flags stored in AppPreferences.
 * onCreateView fills seven editable URL fields from preferences, using fixed defaults when a
 * preference is empty, and binds three toggles to their stored flags. The custom-URL toggle
 * controls the other two toggles and the fields' editability. onCheckedChanged writes each
 * toggle's state back and applies that dependency when the state changes. onPause saves the field
 * text back to preferences, skipping most fields whose text still equals its built-in default.
 */
package com.alraro.lollicam.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.view.EditTextView;

public class SettingsUrlFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Kept as fields because onPause, onCheckedChanged and setUrlEditsEnabled use them after
     * onCreateView returns.
     */
    private EditTextView zipFileEdit;
    private EditTextView thumbnailEdit;
    private EditTextView staticEdit;
    private EditTextView lollitvEdit;
    private EditTextView dynamicEdit;
    private EditTextView pushTokenEdit;
    private EditTextView awsUploadEdit;
    private ToggleButton marketingTestToggle;
    private ToggleButton testServerToggle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_url, container, false);

        zipFileEdit = (EditTextView) view.findViewById(R.id.settings_url_custom_zip_file);
        thumbnailEdit = (EditTextView) view.findViewById(R.id.settings_url_custom_thumbnail);
        staticEdit = (EditTextView) view.findViewById(R.id.settings_url_custom_static);
        lollitvEdit = (EditTextView) view.findViewById(R.id.settings_url_custom_lollitv);
        dynamicEdit = (EditTextView) view.findViewById(R.id.settings_url_custom_dynamic);
        pushTokenEdit = (EditTextView) view.findViewById(R.id.settings_url_custom_push_token);
        awsUploadEdit = (EditTextView) view.findViewById(R.id.settings_url_custom_aws_upload);

        // Resolution order is the dev hostname preference, then the CDN preference, then the fixed
        // URL. For example, an empty dev value and a CDN value of "x" shows "x".
        String zipFile = AppPreferences.getInstance(getActivity()).getDevHostnameContentsZipfile();
        if (zipFile.isEmpty()) {
            zipFile= AppPreferences.getInstance(getActivity()).getApiUrlCdnZipFile();
        }
        if (zipFile.isEmpty()) {
            zipFile= "http://cdn.example/zipfiles";
        }
        zipFileEdit.setTitle("Zip File");
        zipFileEdit.setTextValue(zipFile);

        String thumbnail= AppPreferences.getInstance(getActivity()).getDevHostnameContentsThumbnail();
        if (thumbnail.isEmpty()) {
            thumbnail= AppPreferences.getInstance(getActivity()).getApiUrlCdnThumbnail();
        }
        if (thumbnail.isEmpty()) {
            thumbnail= "http://cdn.example/item_thumbnail";
        }
        thumbnailEdit.setTitle("Thumbnail");
        thumbnailEdit.setTextValue(thumbnail);

        // The remaining five fields have one fallback only: their own preference, else a fixed
        // URL.
        String statics= AppPreferences.getInstance(getActivity()).getDevHostnameStatic();
        if (statics.isEmpty()) {
            statics= "http://static.example";
        }
        staticEdit.setTitle("L/B1");
        staticEdit.setTextValue(statics);

        String lollitv= AppPreferences.getInstance(getActivity()).getDevHostnameLollitv();
        if (lollitv.isEmpty()) {
            lollitv= "http://tv.example";
        }
        lollitvEdit.setTitle("L/B2");
        lollitvEdit.setTextValue(lollitv);

        String dynamic= AppPreferences.getInstance(getActivity()).getDevHostnamesDynamic();
        if (dynamic.isEmpty()) {
            dynamic= "http://static2.example";
        }
        dynamicEdit.setTitle("L/B3");
        dynamicEdit.setTextValue(dynamic);

        String pushToken= AppPreferences.getInstance(getActivity()).getDevHostnamesPushToken();
        if (pushToken.isEmpty()) {
            pushToken= "http://push.example";
        }
        pushTokenEdit.setTitle("Push Token");
        pushTokenEdit.setTextValue(pushToken);

        String awsUpload= AppPreferences.getInstance(getActivity()).getDevHostnamesAwsUpload();
        if (awsUpload.isEmpty()) {
            awsUpload= "http://media.example";
        }
        awsUploadEdit.setTitle("AWS Upload");
        awsUploadEdit.setTextValue(awsUpload);

        ImageButton backBtn = (ImageButton) view.findViewById(R.id.settings_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // marketing
        boolean isMarketing = AppPreferences.getInstance(getActivity()).isMarketingTestEnable();
        marketingTestToggle = (ToggleButton) view.findViewById(R.id.settings_maketing_test_toggle_button);
        // The listener is attached before setChecked, so if setChecked changes the state,
        // onCheckedChanged runs and writes the same flag back.
        marketingTestToggle.setOnCheckedChangeListener(this);
        marketingTestToggle.setChecked(isMarketing);

        boolean isTestServer = AppPreferences.getInstance(getActivity()).isTestServerZipFile();
        testServerToggle = (ToggleButton) view.findViewById(R.id.settings_test_server_file_toggle_button);
        // If this checks the toggle, the callback overwrites zipFileEdit with the dev zip-file
        // URL, replacing the value loaded above; zipFileEdit must already be found by then.
        testServerToggle.setOnCheckedChangeListener(this);
        testServerToggle.setChecked(isTestServer);

        boolean isUrlCustom = AppPreferences.getInstance(getActivity()).isDevModeUrlCustomEnable();
        ToggleButton toggle = (ToggleButton) view.findViewById(R.id.settings_url_custom_toggle_button);
        toggle.setOnCheckedChangeListener(this);
        toggle.setChecked(isUrlCustom);
        // Unchecking the dependent toggles runs their callbacks only if they were checked; for the
        // test-server toggle that also resets the zip field to the CDN URL. The marketing flag is
        // also cleared directly, so it ends false even when the toggle was already off.
        if (!isUrlCustom) {
            testServerToggle.setChecked(false);
            marketingTestToggle.setChecked(false);
            AppPreferences.getInstance(getActivity()).setMarketingTestEnable(false);
        }
        // When custom URLs are off, both dependent toggles are greyed out.
        marketingTestToggle.setEnabled(isUrlCustom);
        testServerToggle.setEnabled(isUrlCustom);
        // The custom-URL toggle's callback sets the edit state only when setChecked changes it, so
        // it is set here from the custom-URL flag.
        setUrlEditsEnabled(isUrlCustom);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The zip-file text is saved even when it equals a default. The other fields are saved
        // only when they differ from their fixed URL, so an untouched default leaves an empty
        // preference empty. A thumbnail that came from the CDN preference and differs from its
        // fixed URL is saved here as the dev hostname.
        AppPreferences.getInstance(getActivity()).setDevHostnameContentsZipfile(zipFileEdit.getTextValue());
        if (!"http://cdn.example/item_thumbnail".equals(thumbnailEdit.getTextValue())) {
            AppPreferences.getInstance(getActivity()).setDevHostnameContentsThumbnail(thumbnailEdit.getTextValue());
        }
        if (!"http://static.example".equals(staticEdit.getTextValue())) {
            AppPreferences.getInstance(getActivity()).setDevHostnameStatic(staticEdit.getTextValue());
        }
        if (!"http://tv.example".equals(lollitvEdit.getTextValue())) {
            AppPreferences.getInstance(getActivity()).setDevHostnameLollitv(lollitvEdit.getTextValue());
        }
        if (!"http://static2.example".equals(dynamicEdit.getTextValue())) {
            AppPreferences.getInstance(getActivity()).setDevHostnamesDynamic(dynamicEdit.getTextValue());
        }
        if (!"http://push.example".equals(pushTokenEdit.getTextValue())) {
            AppPreferences.getInstance(getActivity()).setDevHostnamesPushToken(pushTokenEdit.getTextValue());
        }
        if (!"http://media.example".equals(awsUploadEdit.getTextValue())) {
            AppPreferences.getInstance(getActivity()).setDevHostnamesAwsUpload(awsUploadEdit.getTextValue());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // There is no default case; only these three toggles have this fragment as their listener.
        switch (buttonView.getId()) {
            case R.id.settings_maketing_test_toggle_button :
                AppPreferences.getInstance(getActivity()).setMarketingTestEnable(isChecked);
                break;
            case R.id.settings_test_server_file_toggle_button :
                // Checking loads the dev zip-file URL and unchecking loads the CDN URL,
                // overwriting any typed text; onPause then saves whichever is shown.
                AppPreferences.getInstance(getActivity()).setTestServerZipFile(isChecked);
                if (isChecked) {
                    zipFileEdit.setTextValue("https://contents-dev.example/resources/distribution/zipfiles");
                } else {
                    zipFileEdit.setTextValue("http://cdn.example/zipfiles");
                }
                break;
            case R.id.settings_url_custom_toggle_button :
                AppPreferences.getInstance(getActivity()).setDevModeUrlCustomEnable(isChecked);
                // Editability follows the toggle, so disabling custom URLs locks all seven fields;
                // their text is still saved in onPause.
                setUrlEditsEnabled(isChecked);
                if (!isChecked) {
                    // As in onCreateView, the flag is cleared directly because the marketing
                    // toggle's callback runs only if that toggle was checked.
                    AppPreferences.getInstance(getActivity()).setMarketingTestEnable(false);
                    marketingTestToggle.setChecked(false);
                    testServerToggle.setChecked(false);
                }
                marketingTestToggle.setEnabled(isChecked);
                testServerToggle.setEnabled(isChecked);
                break;

        }
    }

    /**
     * Sets editability of all seven URL fields at once; it is called from onCreateView and from
     * the custom-URL toggle's callback.
     */
    private void setUrlEditsEnabled(boolean isEnabled) {
        zipFileEdit.setEnableEditText(isEnabled);
        thumbnailEdit.setEnableEditText(isEnabled);
        staticEdit.setEnableEditText(isEnabled);
        lollitvEdit.setEnableEditText(isEnabled);
        dynamicEdit.setEnableEditText(isEnabled);
        pushTokenEdit.setEnableEditText(isEnabled);
        awsUploadEdit.setEnableEditText(isEnabled);
    }
}
