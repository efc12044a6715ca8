/*
 * Base fragment that captures its host activity and application context in onCreate. runOnUi posts
 * work to the UI thread only while that activity is neither finishing nor destroyed.
 */
package com.alraro.lollicam.base;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public abstract class BaseFragment extends Fragment {

	protected FragmentActivity activity;
	protected Context appContext;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes the fragment is attached when onCreate runs, because getApplicationContext is
		// called on the result.
		activity = getActivity();
		appContext = activity.getApplicationContext();
	}

	protected void runOnUi(Runnable runnable) {

		if (activity != null && isActivityAvailable()) {
			activity.runOnUiThread(runnable);
		}
	}

	protected boolean isActivityAvailable() {
		// isDestroyed exists only from API 17, so older versions check only isFinishing.
		if (Build.VERSION.SDK_INT >= 17)
			return activity != null && !activity.isFinishing() && !activity.isDestroyed();

		return activity != null && !activity.isFinishing();
	}
}
