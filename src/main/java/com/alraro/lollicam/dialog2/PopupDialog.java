/*
 * Shows a full-screen, untitled two-button prompt with a main message, a sub-message that is
 * hidden when empty, and button labels chosen by buttonMode. Callers set the content and the
 * yes/no callbacks on the instance before it is shown. Each button marks itself clicked, runs its
 * callback directly or hands it to ThreadUtils.execute2 when enablePostCallbacks was called, and
 * then dismisses. onDismiss reads the clicked flags so the no callback also covers dismissals by
 * other means without running twice.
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
import com.alraro.lollicam.base.ThreadUtils;

/**
 * Popup dialog fragment.
 */
public class PopupDialog extends SafeDialogFragment {
    private String message = "";
    private String subMessage = "";
    /**
     * A null callback means the button only dismisses.
     */
    private Runnable onYesCallback = null;
    private Runnable onNoCallback = null;
    private Runnable onYesAfterPost = null;
    /**
     * Both flags are set before dismiss(), which lets onDismiss tell a button dismissal from any
     * other.
     */
    private boolean yesClicked = false;
    private boolean noClicked = false;
    /**
     * False by default, so callbacks run synchronously inside the click handler unless
     * enablePostCallbacks is called.
     */
    private boolean postCallbacks = false;

    // 2: "OK" + "LATER", 3: "OK" + "CANCEL"
    private int buttonMode;

    /**
     * Sets a runnable object instance for executing when YES button is clicked
     *
     * @param onYesCallback
     */
    public void setOnYesListener(Runnable onYesCallback) {
        this.onYesCallback = onYesCallback;
    }

    /**
     * Sets a runnable object instance for executing when NO button is clicked
     *
     * @param onNoCallback
     */
    public void setOnNoListener(Runnable onNoCallback) {
        this.onNoCallback = onNoCallback;
    }

    public void enablePostCallbacks() {
        this.postCallbacks = true;
    }

    /**
     * A null message or sub-message keeps the previous text (empty by default), while buttonMode
     * is always replaced.
     */
    public void setContent(String message, String subMessage, int buttonMode) {
        if (message != null) {
            this.message = message;
        }
        if (subMessage != null) {
            this.subMessage = subMessage;
        }
        this.buttonMode = buttonMode;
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
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_popup, container, false);

        TextView messageText = (TextView) rootView.findViewById(R.id.dialog_msg);
        TextView subMessageText = (TextView) rootView.findViewById(R.id.dialog_sub_msg);

        Button btnYes = (Button) rootView.findViewById(R.id.dialog_btn_yes);
        Button btnNo = (Button) rootView.findViewById(R.id.dialog_btn_no);

        // Modes other than 2 and 3 keep whatever button texts the layout defines.
        if (buttonMode == 2) {
            btnYes.setText(getString(R.string.ok));
            btnNo.setText(getString(R.string.later));
        } else if (buttonMode == 3) {
            btnYes.setText(getString(R.string.ok));
            btnNo.setText(getString(R.string.cancel));
        }

        messageText.setText(message);

        // The null check still matters because the field can only become null if something other
        // than setContent assigns it.
        if (subMessage == null || subMessage.length() == 0) {
            subMessageText.setVisibility(View.GONE);
        } else {
            subMessageText.setVisibility(View.VISIBLE);
            subMessageText.setText(subMessage);
        }

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yesClicked = true;
                if (onYesCallback != null) {
                    if (postCallbacks) {
                        // In posted mode the callback goes to execute2, and onYesAfterPost, when
                        // set, runs right after on the click thread.
                        ThreadUtils.execute2(onYesCallback);
                        if (onYesAfterPost != null) {
                            onYesAfterPost.run();
                        }
                    } else {
                        onYesCallback.run();
                    }
                }
                dismiss();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noClicked = true;
                if (onNoCallback != null) {
                    if (postCallbacks) {
                        // The no button goes through the same direct-or-posted choice as yes, but
                        // has no after-post hook.
                        ThreadUtils.execute2(onNoCallback);
                    } else {
                        onNoCallback.run();
                    }
                }
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The no button has already run the callback itself, so it runs here only for a dismissal
        // by other means.
        if (!yesClicked && !noClicked && onNoCallback != null) {
            onNoCallback.run();
        }
        super.onDismiss(dialog);
    }
}
