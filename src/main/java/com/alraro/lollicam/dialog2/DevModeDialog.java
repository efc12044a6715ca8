/*
 * Shows a full-screen, untitled password prompt and notifies a registered listener when the
 * entered text matches a code built from the app's version name. The yes button does the check and
 * then dismisses the dialog whether or not the check passed, so the listener hears only of
 * success.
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
import android.widget.EditText;

import com.alraro.lollicam.R;
import com.alraro.lollicam.base.SafeDialogFragment;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

public class DevModeDialog extends SafeDialogFragment {

    public static final String TAG = "a";

    private EditText passwordEdit;

    /**
     * Optional; when null, a correct password still just dismisses the dialog.
     */
    private OnVerifiedListener listener;

    public interface OnVerifiedListener {
        public void onVerified();
    }

    public void setListener(OnVerifiedListener l) {
        this.listener = l;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the fullscreen window flag on every resume; getDialog() returns the Dialog built in
        // onCreateDialog.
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
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_devmode, container, false);

        passwordEdit = (EditText) rootView.findViewById(R.id.editPassword);

        Button btnYes = (Button) rootView.findViewById(R.id.dialog_btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    String password = passwordEdit.getText().toString();
                    String version = SLConfig.getVersionName();
                    // The dot is escaped because split takes a regex; a version name "3.7" splits
                    // into "3" and "7".
                    String[] split = version.split("\\.");

                    // The expected code is the fixed prefix followed by the second part and then
                    // the first, so version "3.7" expects the prefix plus "73".
                    String mash = "개발자" + split[1] + split[0];

                    // The length check means only a two-part version can ever match; "3.7.1" never
                    // verifies.
                    if (password != null && split.length == 2 && password.equals(mash)) {
                        if (listener != null) {
                            listener.onVerified();
                        }
                    }
                }
                // Runs for every click, so a wrong password or a detached fragment also closes the
                // dialog.
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onDismiss");
        }
        super.onDismiss(dialog);
    }
}
