/*
 * Shows a full-screen, untitled dialog where the user enters or clears a marketing code, prefilled
 * from the message passed to newInstance. The OK button stores a non-empty code, marks
 * registration done in AppPreferences, logs a signup event and calls the listener from
 * setDismissListener. The other button stores an empty code but still marks registration done.
 * Both buttons choose their toast from the registered flag as it stood before the click, so the
 * first confirmation shows the registered text and later ones the modified text.
 */
package com.alraro.lollicam.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.analytics.FirebaseEventTracker;
import com.alraro.lollicam.base.SafeDialogFragment;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

public class MarketingCodeDialog extends SafeDialogFragment {

    private EditText codeEditText;
    /**
     * Defaults to empty so the edit text starts blank when the fragment has no arguments.
     */
    private String message = "";
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * The prefill text travels in the fragment arguments, which the framework keeps when it
     * recreates the fragment; a plain field would be lost.
     */
    public static MarketingCodeDialog newInstance(String message) {
        MarketingCodeDialog dialog = new MarketingCodeDialog();
        Bundle args = new Bundle();
        args.putString("KeyMessage", message);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // The "" default also covers a missing key or a null message given to newInstance.
            message = args.getString("KeyMessage", "");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplied on every resume so the status bar stays hidden while the dialog is shown.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity());
        // Window features must be requested before content is set, which happens only after
        // onCreateView returns the view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_marketing_amway, container, false);

        codeEditText = (EditText) view.findViewById(R.id.marketing_code_edittext);
        codeEditText.setText(message);

        Button okButton = (Button) view.findViewById(R.id.marketing_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = codeEditText.getText().toString();
                // An empty code skips storing, logging and the listener, but the dialog is still
                // dismissed below, leaving the preferences unchanged.
                if (!code.isEmpty()) {
                    // The toast depends on the flag's state before this click, so this check must
                    // stay before setMarketingAmwayRegistered(true).
                    if (AppPreferences.getInstance(getContext()).isMarketingAmwayRegistered()) {
                        Toast.makeText(getActivity(), R.string.marketing_amway_modified, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.marketing_amway_registered, Toast.LENGTH_SHORT).show();
                    }
                    AppPreferences.getInstance(getContext()).setMarketingAmwayCode(code);
                    AppPreferences.getInstance(getContext()).setMarketingAmwayRegistered(true);
                    // The entered code itself is the signup event value.
                    FirebaseEventTracker.getInstance(getContext()).logSignup(code);
                    // The listener is called by hand before dismiss(), and only on this path, so
                    // it is not told when the OK button is pressed with an empty field.
                    dismissListener.onDismiss(getDialog());
                }
                dismiss();
            }
        });

        Button nonButton = (Button) view.findViewById(R.id.marketing_non_button);
        // ORs the underline bit into the current flags instead of replacing them, so bits already
        // set, such as antialiasing, are kept.
        nonButton.setPaintFlags(nonButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        nonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toast choice as the OK button, read before the flag is set two lines below.
                if (AppPreferences.getInstance(getContext()).isMarketingAmwayRegistered()) {
                    Toast.makeText(getActivity(), R.string.marketing_amway_modified, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.marketing_amway_registered, Toast.LENGTH_SHORT).show();
                }
                // Clearing writes an empty code yet sets registered to true, so any later save
                // through this dialog shows the modified toast.
                AppPreferences.getInstance(getContext()).setMarketingAmwayCode("");
                AppPreferences.getInstance(getContext()).setMarketingAmwayRegistered(true);
                // Unlike the OK button, this button calls the listener on every click.
                dismissListener.onDismiss(getDialog());
                dismiss();
            }
        });

        // The keyboard is shown while the dialog's window has focus and closes with the dialog.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("MarketingDialogFragment", "onDismiss");
        }
        super.onDismiss(dialog);
    }

    /**
     * Both buttons call this listener with no null check, so it has to be set before the dialog
     * can be clicked.
     */
    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }
}
