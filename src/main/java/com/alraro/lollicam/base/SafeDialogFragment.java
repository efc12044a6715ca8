/*
 * Dialog fragment whose show(manager, tag) adds itself in a transaction and swallows
 * IllegalStateException, logging it when logging is enabled. When that exception occurs, the
 * dialog is simply not shown.
 */
package com.alraro.lollicam.base;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

public class SafeDialogFragment extends DialogFragment {

	private static final String tag = "a";

	@Override
	public void show(FragmentManager manager, String tag) {

		// commit throws IllegalStateException if the manager's state has already been saved, for
		// example after onSaveInstanceState.
		try {
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(this, tag);
			transaction.commit();

		} catch (IllegalStateException e) {
			if (SLConfig.isLoggingEnabled()) {
				SLLog.logDebug(SafeDialogFragment.tag, "Exception " + e);
			}
		}
	}

	/**
	 * This overload delegates unchanged, so its exceptions are not caught.
	 */
	@Override
	public int show(FragmentTransaction transaction, String tag) {
		return super.show(transaction, tag);
	}
}
