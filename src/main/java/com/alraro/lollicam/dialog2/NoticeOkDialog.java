/*
 * Shows a message and a single OK button in a full-screen, untitled dialog, configured through
 * setters that must run before the view is built. With no OK action set, the button is hidden and
 * only the message is shown. Otherwise a click sends a "Marketing" analytics event tagged with
 * eventLabel, runs the action inline or, after enableAsync, through ThreadUtils.execute2, and then
 * dismisses.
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

public class NoticeOkDialog extends SafeDialogFragment {
    /**
     * Copied into the TextView only when the view is built, so calling setMessage later does not
     * change a dialog already on screen.
     */
    private String message;
    /**
     * Null hides the OK button entirely.
     */
    private Runnable okAction = null;
    private String eventLabel;
    private boolean runInBackground = false;

    public void setEventLabel(String label) {
        eventLabel = label;
    }

    public void setOkAction(Runnable action) {
        okAction = action;
    }

    public void setMessage(String msg) {
        message = msg;
    }

    /**
     * Runs the OK action on a worker thread instead of the UI thread.
     */
    public void enableAsync() {
        runInBackground = true;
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
        View view = inflater.inflate(R.layout.dialog_notice_ok, container, false);

        TextView msgView = (TextView)view.findViewById(R.id.dialog_msg);
        Button okButton = (Button)view.findViewById(R.id.dialog_btn_ok);

        // A message that was never set shows as empty text, because TextView treats null as "".
        msgView.setText(message);

        if (okAction == null) {
            // GONE rather than INVISIBLE, so the hidden button takes up no layout space.
            okButton.setVisibility(View.GONE);
        } else {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.sendEventWithLabel("Marketing", "Dialog2_yes_android", eventLabel);
                    if (runInBackground) {
                        // In async mode the action may still be running after dismiss(), so it
                        // must not depend on this dialog's views.
                        ThreadUtils.execute2(okAction);
                    } else {
                        // Inline mode runs the action to completion on the UI thread before
                        // dismiss().
                        okAction.run();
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
            SLLog.logDebug("NoticeOKDialogFragment", "onDismiss");
        }

        super.onDismiss(dialog);
    }
}
