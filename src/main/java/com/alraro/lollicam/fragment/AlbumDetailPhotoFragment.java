/*
 * Shows one album item as a still photo in a SimpleDraweeView built in code and returned directly
 * as the fragment's root view. The view is scaled with FIT_CENTER over a ColorDrawable
 * placeholder. The factory and onCreate pass the position and both paths through the arguments
 * Bundle. If the main path is null or fails to load, fetchImageUrl looks up the item's
 * MediaContentsModel by position. When a model is found, replaceThumbnail swaps in a controller
 * for the thumbnail path on the UI thread. Taps reach the listener registered with setListener.
 */
package com.alraro.lollicam.fragment;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.base.ThreadUtils;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.MediaContentsModel;

public class AlbumDetailPhotoFragment extends BaseFragment {
    private static final String TAG = AlbumDetailPhotoFragment.class.getSimpleName();

    private SimpleDraweeView imageView;
    private String imagePath;
    private String thumbPath;
    private int position;

    /**
     * The Bundle keys here are the ones onCreate reads back. Arguments survive fragment
     * recreation, which plain fields set before attaching would not.
     */
    public static AlbumDetailPhotoFragment newInstance(int pos, String path, String thumbPath) {
        AlbumDetailPhotoFragment ins = new AlbumDetailPhotoFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("thumbpath", thumbPath);
        args.putInt("pos", pos);
        ins.setArguments(args);
        return ins;
    }

    public void setListener(OnFragmentClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imagePath = getArguments().getString("path");
        thumbPath = getArguments().getString("thumbpath");
        position = getArguments().getInt("pos");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onCreateView " + position + " " + imagePath + " " + thumbPath);
        }
        // The view is only constructed when imagePath is non-null. Otherwise imageView stays null
        // and this method returns null, so the page has no view of its own.
        if (imagePath != null) {
            imageView = new SimpleDraweeView(getActivity());

            ColorDrawable ph = new ColorDrawable();

            // Tap-to-retry lets the user tap a failed image to have Fresco load it again. Of the
            // listener callbacks, only onFailure does anything: it starts the thumbnail lookup.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(Uri.parse(imagePath)).setTapToRetryEnabled(true)
                    .setControllerListener(new ControllerListener<ImageInfo>() {
                        @Override
                        public void onSubmit(String id, Object callerContext) {

                        }

                        @Override
                        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {

                        }

                        @Override
                        public void onIntermediateImageFailed(String id, Throwable throwable) {

                        }

                        @Override
                        public void onFailure(String id, Throwable throwable) {
                            if (SLConfig.isLoggingEnabled()) {
                                SLLog.logDebug(TAG, "onFailure " + imagePath + " " + thumbPath);
                            }
                            fetchImageUrl();
                        }

                        @Override
                        public void onRelease(String id) {

                        }

                        @Override
                        public void onIntermediateImageSet(String id, ImageInfo imageInfo) {

                        }
                    }).build();

            // FIT_CENTER keeps the whole photo visible at its own aspect ratio. A ColorDrawable
            // created without a color is transparent, so the placeholder shows nothing before the
            // image arrives.
            GenericDraweeHierarchy o = new GenericDraweeHierarchyBuilder(getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER).setPlaceholderImage(ph).build();
            imageView.setController(controller);
            imageView.setHierarchy(o);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onFragmentClick();
                    }
                }
            });
        } else {
            fetchImageUrl();
        }

        return imageView;
    }

    /**
     * Covers the case where onCreateView took the null-path branch and never created imageView;
     * the method then returns without showing anything. Otherwise the swap is posted so it runs on
     * the UI thread.
     */
    private void replaceThumbnail() {
        if (imageView == null) {
            return;
        }
        imageView.post(new Runnable() {
            @Override
            public void run() {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(TAG, "tryToReplaceThumbnail " + position + " " + thumbPath);
                }
                // setOldController reuses the view's current controller, and tap-to-retry stays
                // enabled for the thumbnail as well.
                AbstractDraweeController cont2 = Fresco.newDraweeControllerBuilder()
                        .setUri(Uri.parse(thumbPath)).setTapToRetryEnabled(true)
                        .setOldController(imageView.getController()).build();
                imageView.setController(cont2);
            }
        });
    }

    /**
     * The model is only tested for null before replaceThumbnail runs; its contents are not read.
     */
    private void fetchImageUrl() {
        ThreadUtils.execute2(new Runnable() {
            @Override
            public void run() {
                MediaContentsModel model = AlbumDetailViewFragment.getMediaContentsModel(AlbumDetailPhotoFragment.this, position);
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(TAG, "tryToFetchUrl " + position + " " + model);
                }

                if (model != null) {
                    replaceThumbnail();
                }
            }
        });
    }

    /**
     * The listener field and the interface are declared after the code that uses them, which Java
     * allows. Each detail page nests its own OnFragmentClickListener, so the types are distinct
     * per class.
     */
    private OnFragmentClickListener listener;

    public interface OnFragmentClickListener {
        void onFragmentClick();
    }
}
