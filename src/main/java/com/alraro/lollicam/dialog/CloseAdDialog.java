/*
 * Translucent full-screen dialog that dims what lies behind it and offers a close button. The
 * Builder attaches a CloseListener. A back press and the negative button both dismiss the dialog
 * and notify the listener, while a tap on the root view only dismisses it.
 */
package com.alraro.lollicam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alraro.lollicam.R;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

public class CloseAdDialog extends Dialog {

	private static final String tag = "a";

	private TextView negativeButton;
	private RelativeLayout contentLayout;

	private View rootView;

	public interface CloseListener {
		void onCloseClicked();
	}

	public static class Builder {
		private Context context;
		private CloseListener listener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setListener(CloseListener listener) {
			this.listener = listener;
			return this;
		}

		public CloseAdDialog build() {
			CloseAdDialog customDialog = new CloseAdDialog(this.context);
			customDialog.setListener(this.listener);
			return customDialog;
		}
	}

	private CloseListener listener;

	public CloseAdDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	/**
	 * Dismisses first, then notifies the listener, in the same order as the negative button.
	 */
	@Override
	public void onBackPressed() {
		if (SLConfig.isLoggingEnabled()) {
			SLLog.logDebug(tag, "onBackPressed");
		}
		dismiss();

		if (listener != null) {
			listener.onCloseClicked();
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Fresh params carry only the dim-behind flag and a 0.8 dim amount; all other fields keep
		// their LayoutParams defaults.
		final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.8f;

		// Without a window, no content is set and no click handlers are attached.
		if(getWindow() != null) {
			getWindow().setAttributes(lp);
			setContentView(R.layout.close_ad_dialog_layout);

			rootView = findViewById(R.id.rootView);
			// Dismisses without calling the listener, so only the back key and the negative button
			// report a close.
			rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
				}
			});

			contentLayout = (RelativeLayout) findViewById(R.id.contentLayout);

			negativeButton = (TextView) findViewById(R.id.negativeButton);
			negativeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					dismiss();

					if (listener != null) {
						listener.onCloseClicked();
					}
				}
			});
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	public void setListener(CloseListener listener) {
		this.listener = listener;
	}
}
