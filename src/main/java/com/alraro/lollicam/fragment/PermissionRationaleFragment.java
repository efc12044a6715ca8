/*
 * Shows one button that sends the user to the system settings page for this app. openAppSettings
 * first requests the app details screen for the package returned by SLConfig.getPackageName(). If
 * no activity handles that action, it opens the general application list instead.
 */
package com.alraro.lollicam.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alraro.lollicam.R;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.debug.SLConfig;

public class PermissionRationaleFragment extends BaseFragment {

	private Button settingsButton;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_permissionrationale, container, false);
		settingsButton = (Button) view.findViewById(R.id.buttonPermissionSetting);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAppSettings();
			}
		});
		return view;
	}

	private void openAppSettings() {
		try {
			Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
			// NEW_TASK starts the settings screen in its own task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The package: URI selects which app's details page the settings screen opens.
			intent.setData(Uri.parse("package:" + SLConfig.getPackageName()));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Reached only when the details action has no handler; this list screen takes no
			// package data.
			Intent intent = new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
}
