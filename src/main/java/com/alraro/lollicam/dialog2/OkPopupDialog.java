/*
 * Shows a full-screen, untitled message with one OK button. newInstance stores the message and a
 * kill flag as fragment arguments, and onCreate reads them back. Pressing OK runs the OK callback
 * if one is set, otherwise finishes the host activity when the kill flag is on, and then
 * dismisses. onDismiss runs the same callback for dismissals that did not come from OK.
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
import com.alraro.lollicam.base.SafeDialogFragment;

/**
 * OK Popup dialog fragment.
 */
public class OkPopupDialog extends SafeDialogFragment {
    private String message = "";
    private boolean killActivity = false;
    private Runnable okCallback;

    /**
     * Set before dismiss() so that the onDismiss call dismiss() triggers skips the callback
     * already run by the button.
     */
    private boolean okClicked = false;

    /**
     * Keeping the values in the arguments bundle lets the framework hand them back when it
     * recreates the fragment.
     */
    public static OkPopupDialog newInstance(String message, boolean killActivity) {
        OkPopupDialog okPopupDialog = new OkPopupDialog();

        Bundle args = new Bundle();
        args.putString("KeyMessage", message);
        args.putBoolean("KeyKillActivity", killActivity);
        okPopupDialog.setArguments(args);

        return okPopupDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.getDialog().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            // Missing keys fall back to an empty message and no activity kill.
            this.message = args.getString("KeyMessage", "");
            this.killActivity = args.getBoolean("KeyKillActivity", false);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (this.okCallback != null && !okClicked) {
            this.okCallback.run();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.dialog_ok_popup, container, false);
        TextView msgText = (TextView) layout.findViewById(R.id.dialog_msg);
        Button btnOk = (Button) layout.findViewById(R.id.dialog_btn_ok);

        msgText.setText(message);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                okClicked = true;
                if (okCallback != null) {
                    // The callback takes precedence: when one is set, the kill flag is ignored and
                    // the activity keeps running.
                    okCallback.run();
                } else if (killActivity) {
                    getActivity().finish();
                }

                // An IllegalStateException from dismiss() is caught and printed so the click
                // handler does not throw.
                try {
                    dismiss();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });

        return layout;
    }

}
