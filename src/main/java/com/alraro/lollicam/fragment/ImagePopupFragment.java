/*
 * Shows one image popup tied to a geofence, loaded with Fresco from the URL given to newInstance,
 * with a close button and a do-not-show button. Each button records a postponement for the
 * geofence in GeofenceTable, 1 for close and 7 for do-not-show, and then pops the activity's back
 * stack. The view's aspect ratio follows the loaded image. Tapping the image calls
 * onMainFragmentReady when the host is MainActivity.
 */
package com.alraro.lollicam.fragment;

import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.database.tables.GeofenceTable;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

public class ImagePopupFragment extends BaseFragment {
    public static final String TAG = "k";

    private SimpleDraweeView imageView;
    private String geofenceId;

    /**
     * Both values go into the arguments, so they survive fragment recreation; onCreateView reads
     * them back.
     */
    public static ImagePopupFragment newInstance(String geofenceId, String resource) {
        ImagePopupFragment fragment = new ImagePopupFragment();
        Bundle args = new Bundle();
        args.putString("keyGeofenceId", geofenceId);
        args.putString("keyImageUrl", resource);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.image_popup, container, false);

        String url = null;

        // Get param
        Bundle args = getArguments();
        // The arguments are read here rather than in onCreate, so geofenceId stays null until the
        // view is built; the button handlers read it only after that.
        if (args != null) {
            geofenceId = args.getString("keyGeofenceId");
            url = args.getString("keyImageUrl");
        }

        imageView = (SimpleDraweeView) view.findViewById(R.id.popup_image);

        ImageButton closeButton = (ImageButton) view.findViewById(R.id.popup_close_button);
        LinearLayout doNotShowButton = (LinearLayout) view.findViewById(R.id.popup_do_not_show_button);

        // A null or empty URL skips loading and pops the back stack at once, yet the buttons below
        // are still wired.
        if (url != null && !url.isEmpty()) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "load image. url=" + url);
            }

            // Both intermediate and final images update the ratio, so a progressive image sizes
            // the view before it finishes loading.
            BaseControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                    setImageAspectRatio(imageInfo);
                }

                @Override
                public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                    setImageAspectRatio(imageInfo);
                }
            };

            DraweeController imageController = Fresco.newDraweeControllerBuilder().setUri(
                    Uri.parse(url)).setControllerListener(
                    listener).build();
            imageView.setController(imageController);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).onMainFragmentReady();
                    }
                }
            });
        } else {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorMessage(TAG, "invalid image url.");
            }

            dismiss();
        }

        doNotShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GeofenceTable.postponeImagePopup(getActivity(), geofenceId, 7);
                dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GeofenceTable.postponeImagePopup(getActivity(), geofenceId, 1);
                dismiss();
            }
        });

        return view;
    }

    private void setImageAspectRatio(@Nullable ImageInfo image) {
        if (image != null) {
            // The float cast keeps the fraction: 1200 by 800 gives 1.5, where integer division
            // would give 1.
            imageView.setAspectRatio((float) image.getWidth() / image.getHeight());
        }
    }

    /**
     * Does nothing once detached, since getActivity is null then.
     */
    private void dismiss() {
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
