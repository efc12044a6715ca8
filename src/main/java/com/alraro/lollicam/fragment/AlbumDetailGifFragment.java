/*
 * Shows one album item as an animated image in a Fresco SimpleDraweeView inflated from
 * page_album_detail_gif, and falls back to a thumbnail when the main path is null or fails to
 * load. newInstance packs the position and both paths into the arguments Bundle, and onCreate
 * reads them back. onCreateView then builds the controller. A final load failure, or a null main
 * path, runs fetchImageUrl, which looks up the item's MediaContentsModel by position; if one
 * exists, replaceThumbnail posts a controller swap to the thumbnail path. Taps on a loaded page go
 * to the listener set through setListener.
 */
package com.alraro.lollicam.fragment;

import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.alraro.lollicam.R;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.base.ThreadUtils;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.MediaContentsModel;

public class AlbumDetailGifFragment extends BaseFragment {
    private static final String TAG = AlbumDetailGifFragment.class.getSimpleName();

    private SimpleDraweeView imageView;
    private String imagePath;
    private String thumbPath;
    private int position;

    /**
     * Set by the host through setListener and allowed to stay null, which the click handler checks
     * before calling it.
     */
    private OnFragmentClickListener listener;

    public interface OnFragmentClickListener {
        void onFragmentClick();
    }

    /**
     * Values go into the arguments Bundle rather than fields so the framework can restore them
     * when it recreates the fragment. The keys "path", "thumbpath" and "pos" must match the ones
     * onCreate reads, and either path may be null.
     */
    public static AlbumDetailGifFragment newInstance(int pos, String path, String thumbPath) {
        AlbumDetailGifFragment ins = new AlbumDetailGifFragment();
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
            SLLog.logDebug(TAG, "onCreateView " + imagePath + " " + thumbPath);
        }

        View parent = inflater.inflate(R.layout.page_album_detail_gif, container, false);
        imageView = (SimpleDraweeView) parent.findViewById(R.id.album_detail_view_image_view);
        // With a null main path no controller and no click listener are set, so the page goes
        // straight to the thumbnail lookup and never reports taps.
        if (imagePath != null) {
            // setOldController lets Fresco reuse the view's current controller.
            // setAutoPlayAnimations(true) starts an animated image as soon as it is decoded, so
            // the GIF plays without a tap.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setUri(
                    Uri.parse(imagePath)
            ).setOldController(imageView.getController()).setControllerListener(new ControllerListener<ImageInfo>() {
                @Override
                public void onSubmit(String id, Object callerContext) {

                }

                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {

                }

                @Override
                public void onIntermediateImageFailed(String id, Throwable throwable) {

                }

                // Only the final failure is acted on; every other callback is left empty. A failed
                // main image leads to the thumbnail through fetchImageUrl.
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
            }).setAutoPlayAnimations(true).build();

            imageView.setController(controller);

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

        return parent;
    }

    /**
     * View.post queues the controller swap on the UI thread, because the caller runs inside the
     * ThreadUtils.execute2 task. A null thumbPath leaves the current controller in place.
     */
    private void replaceThumbnail() {
        imageView.post(new Runnable() {
            @Override
            public void run() {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(TAG, "tryToReplaceThumbnail " + position + " " + thumbPath);
                }
                if (thumbPath != null) {
                    AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setUri(Uri.parse(thumbPath))
                            .setOldController(imageView.getController())
                            .setAutoPlayAnimations(true)
                            .build();
                    imageView.setController(controller);
                }
            }
        });
    }

    /**
     * The model from AlbumDetailViewFragment.getMediaContentsModel is only tested for null. The
     * thumbnail URI comes from the thumbPath argument, not from the model.
     */
    private void fetchImageUrl() {
        ThreadUtils.execute2(new Runnable() {
            @Override
            public void run() {
                MediaContentsModel model = AlbumDetailViewFragment.getMediaContentsModel(AlbumDetailGifFragment.this, position);
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(TAG, "tryToFetchUrl " + position + " " + model);
                }

                if (model != null) {
                    replaceThumbnail();
                }
            }
        });
    }
}
