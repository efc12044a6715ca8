/*
 * Full-screen, untitled dialog fragment showing a description message, a 0–100 seek bar and a
 * percentage label. newInstance stores the message in the arguments and onCreate reads it back.
 * onCreateView binds the views, and callers then push values through setProgress.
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.alraro.lollicam.R;
import com.alraro.lollicam.base.SafeDialogFragment;

/**
 * Popup dialog fragment.
 */
public class ProgressDialogFragment extends SafeDialogFragment {
    /**
     * Stays null when the fragment has no arguments; a missing key gives an empty string.
     */
    private String message;

    private SeekBar progressBar;
    private TextView percentText;
    private TextView descriptionText;

    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment progressDialog = new ProgressDialogFragment();

        Bundle args = new Bundle();
        args.putString("KeyMessage", message);
        progressDialog.setArguments(args);

        return progressDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            this.message = args.getString("KeyMessage", "");
        }
    }

    /**
     * Only works once onCreateView has bound the views, since both fields are null before then.
     * setProgress(42) shows "42%" and moves the bar to 42 of 100. The bar clamps values outside
     * 0–100, but the label shows the raw number.
     */
    public void setProgress(int progress) {
        percentText.setText("" + progress + "%");
        progressBar.setProgress(progress);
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
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.dialog_progressbar, container, false);
        percentText = (TextView) layout.findViewById(R.id.textViewPercent);
        descriptionText = (TextView) layout.findViewById(R.id.textViewDescription);
        descriptionText.setText(message);

        progressBar = (SeekBar) layout.findViewById(R.id.seekBarProgressBar);
        // With max 100 the progress value equals the displayed percent.
        progressBar.setMax(100);

        return layout;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

}
