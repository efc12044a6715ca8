/*
 * Builds a full-screen popup from the popup_notice layout that shows an optional remote image and
 * offers actions that close it. The constructor inflates the layout, wires each control and loads
 * the image; show then applies the window settings from configureWindow and centers the popup over
 * the anchor's window. The connecting button reports a "PushClicked" event through NoticeUtils
 * with the push id and label before dismissing, while a touch on the root layout, the close button
 * or the exit button only dismisses.
 */
package com.alraro.lollicam.view.popup;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.facebook.drawee.view.SimpleDraweeView;
import com.alraro.lollicam.R;
import com.alraro.lollicam.utils.NoticeUtils;

public class NoticePopup {
    private PopupWindow popupWindow;
    private WindowManager windowManager;
    private LayoutInflater inflater;
    private ViewGroup rootLayout;
    private SimpleDraweeView noticeImage;
    private ImageButton closeButton;
    private Button exitButton;
    private Button connectingButton;
    private View contentView;

    private Activity activity;
    private String title;
    private String pushId;
    private String pushLabel;

    /**
     * The activity must be a FragmentActivity, because the connecting button casts it to one.
     */
    public NoticePopup(final Activity activity, String title, String pushId, String pushLabel, String noticeImageUrl) {
        this.activity = activity;
        this.title = title;
        this.pushId = pushId;
        this.pushLabel = pushLabel;

        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        windowManager = (WindowManager) activity
                .getSystemService(Context.WINDOW_SERVICE);
        // get screen dimensions
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        popupWindow = new PopupWindow(activity);
        popupWindow.setAnimationStyle(R.style.popup_out_ani);
        // Goes through setContentView so the contentView field is set before the findViewById
        // calls below read it.
        this.setContentView(inflater.inflate(R.layout.popup_notice, null));

        rootLayout = (ViewGroup) contentView.findViewById(R.id.root);
        // Dismisses on the first touch event that reaches the root and returns false, so the event
        // is not consumed here.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                dismiss();
                return false;
            }
        });

        closeButton = (ImageButton) contentView.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        exitButton = (Button) contentView.findViewById(R.id.exit_btn);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        connectingButton = (Button) contentView.findViewById(R.id.connecting_btn);
        connectingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the click with the push id, passed through parseIntOrDefault with 0 as the
                // fallback, and the label, then closes the popup.
                NoticeUtils.executeMarketing((FragmentActivity) NoticePopup.this.activity, "PushClicked", NoticeUtils.parseIntOrDefault(NoticePopup.this.pushId, 0), NoticePopup.this.pushLabel, null, null);
                dismiss();
            }
        });

        noticeImage = (SimpleDraweeView) contentView.findViewById(R.id.notice_img);
        // A null URL leaves the image view as the layout inflated it.
        if (noticeImageUrl != null) {
            noticeImage.setImageURI(Uri.parse(noticeImageUrl));
        }
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
        popupWindow.setContentView(contentView);
    }

    /**
     * The window settings are reapplied on every show, before showAtLocation; any exception thrown
     * while showing is printed and not rethrown to the caller.
     */
    public void show(View anchor, PopupWindow.OnDismissListener listener) {
        configureWindow();
        try {
            popupWindow.setOnDismissListener(listener);
            popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void configureWindow() {
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // MATCH_PARENT in both directions makes the popup cover the whole window, and show places
        // it centered with no offset.
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.tw__transparent));
    }

    public void dismiss() {
        // The guard makes extra calls do nothing, e.g. when the popup is already closed or was
        // never shown.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
