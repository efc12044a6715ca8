/*
 * Asks for a name in a full-screen, untitled dialog and, on confirm, turns on a marketing mode
 * keyed by that name. The yes handler reads the activity and the text on the UI thread. Then, on a
 * worker thread, it stores the name, deletes all stored categories and resets the user's last-sync
 * time to 0. The dialog closes at once, without waiting for that work.
 */
package com.alraro.lollicam.dialog2;

import android.app.Activity;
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

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.base.SafeDialogFragment;
import com.alraro.lollicam.base.ThreadUtils;
import com.alraro.lollicam.database.PixbeeDatabaseHelper;
import com.alraro.lollicam.database.tables.CategoryTable;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

public class MarketingNameDialog extends SafeDialogFragment {

    private EditText nameEditText;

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
        View view = inflater.inflate(R.layout.dialog_maketing, container, false);

        nameEditText = (EditText)view.findViewById(R.id.editTextMarketingName);

        Button yesButton = (Button)view.findViewById(R.id.dialog_btn_yes);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captured here because the worker still needs a Context after dismiss(), when the
                // fragment may be detached and getActivity() would return null.
                final Activity activity = getActivity();

                if (activity != null) {
                    // Read on the UI thread before the hand-off, so the worker never touches the
                    // EditText.
                    final String name = nameEditText.getText().toString();
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug("MarketingDialogFragment", "text " + name);
                    }

                    ThreadUtils.execute2(new Runnable() {
                        @Override
                        public void run() {
                            // The three steps run in order on one worker: the preference first,
                            // then the category delete, then the sync reset.
                            AppPreferences.getInstance(activity).setMarketingModeEnable(name);
                            // clean up previous categories
                            CategoryTable.deleteAll(activity);
                            // Stores 0L as the user's last sync time once the categories are gone.
                            PixbeeDatabaseHelper.getInstance(activity).updateUserLastSync(activity, 0L);
                        }
                    });
                }
                // Runs whether or not an activity was found, so a click after detachment only
                // closes the dialog and saves nothing.
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("MarketingDialogFragment", "onDismiss");
        }

        super.onDismiss(dialog);
    }
}
