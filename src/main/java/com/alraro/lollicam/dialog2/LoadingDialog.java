/*
 * Progress dialog styled with ProgressDialogStyle whose content is swapped for the custom
 * dialog_progress layout when it is created.
 */
package com.alraro.lollicam.dialog2;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.alraro.lollicam.R;

public class LoadingDialog extends ProgressDialog {
    public LoadingDialog(Context context) {
        super(context, R.style.ProgressDialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_progress);
    }
}
