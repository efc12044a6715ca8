/*
 * Shows a message with optional yes and no buttons in a full-screen, untitled dialog. A button is
 * shown only if its Runnable was set before the view was built. A click sends a "Marketing"
 * analytics event with the shared eventLabel, runs that button's action and dismisses. Actions run
 * inline on the UI thread unless runInBackground is true, in which case they go to
 * ThreadUtils.execute2.
 */
package com.alraro.lollicam.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.alraro.lollicam.R;
import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.base.SafeDialogFragment;
import com.alraro.lollicam.base.ThreadUtils;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

public class NoticeYesNoDialog extends SafeDialogFragment {
    private String message;
    /**
     * Null hides the yes button; noAction works the same way for the no button.
     */
    private Runnable yesAction = null;
    private Runnable noAction = null;
    private String eventLabel;
    private boolean runInBackground = false;

    public void setEventLabel(String label) {
        eventLabel = label;
    }

    public void setYesAction(Runnable action) {
        yesAction = action;
    }

    public void setNoAction(Runnable action) {
        noAction = action;
    }

    public void setMessage(String msg) {
        message = msg;
    }

    @Override
    public void onResume() {
        super.onResume();

        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_notice_yn, container, false);

        TextView msgView = (TextView)view.findViewById(R.id.dialog_msg);
        Button yesButton = (Button)view.findViewById(R.id.dialog_btn_yes);
        Button noButton = (Button)view.findViewById(R.id.dialog_btn_no);

        msgView.setText(message);

        // Each button is checked on its own, so with both actions null the dialog shows only the
        // message and has no button to close it.
        if (yesAction == null) {
            yesButton.setVisibility(View.GONE);
        } else {
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Dialog1 event names keep these clicks apart from NoticeOkDialog's
                    // Dialog2 events, while yes and no share the same eventLabel.
                    Analytics.sendEventWithLabel("Marketing", "Dialog1_yes_android", eventLabel);
                    if (runInBackground) {
                        ThreadUtils.execute2(yesAction);
                    } else {
                        // Inline, the action finishes on the UI thread before dismiss() runs.
                        yesAction.run();
                    }
                    dismiss();
                }
            });
        }

        if (noAction == null) {
            noButton.setVisibility(View.GONE);
        } else {
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same flow as the yes button, with its own event name and action.
                    Analytics.sendEventWithLabel("Marketing", "Dialog1_no_android", eventLabel);
                    if (runInBackground) {
                        ThreadUtils.execute2(noAction);
                    } else {
                        noAction.run();
                    }
                    dismiss();
                }
            });
        }

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("NoticeYNDialogFragment", "onDismiss");
        }

        super.onDismiss(dialog);
    }
}
