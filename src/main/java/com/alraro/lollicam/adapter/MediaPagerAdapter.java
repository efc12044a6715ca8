/*
 * Pages through a list of media items, creating one page fragment per position. Placeholder items
 * get a placeholder page, and real items are routed by a media type code, derived from the MIME
 * type of their path, to a video, photo or gif detail fragment. The adapter registers itself as
 * each detail fragment's click listener and forwards clicks to its own OnContentChangedListener.
 * It also tracks the current page, so that setCurrentPosition can stop the player of a video page
 * that is being left while the pager still holds it.
 */
package com.alraro.lollicam.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.fragment.AlbumDetailGifFragment;
import com.alraro.lollicam.fragment.AlbumDetailPhotoFragment;
import com.alraro.lollicam.fragment.AlbumDetailVideoFragment;
import com.alraro.lollicam.fragment.PagePlaceholderFragment;
import com.alraro.lollicam.models.MediaContentsModel;
import com.alraro.lollicam.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class MediaPagerAdapter extends CachedFragmentPagerAdapter
        implements
        AlbumDetailGifFragment.OnFragmentClickListener,
        AlbumDetailPhotoFragment.OnFragmentClickListener,
        AlbumDetailVideoFragment.OnFragmentClickListener {

    private static final String logTag = "b";

    /**
     * Starts empty rather than null, though setModels may later store null, which getCount reports
     * as 0 pages.
     */
    private List<MediaContentsModel> models = new ArrayList<>();
    private OnContentChangedListener listener;

    /**
     * Page last passed to setCurrentPosition, used there to find the page being left.
     */
    private int currentPosition = 0;

    public interface OnContentChangedListener {
        void onContentChanged();
    }

    public MediaPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setModels(List<MediaContentsModel> models) {
        this.models = models;
    }

    public void setListener(OnContentChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public Fragment getItem(int position) {
        MediaContentsModel model = models.get(position);

        // Placeholder models are checked before their path is read, so they never reach the MIME
        // lookup.
        if (model.isPlaceholder()) {
            PagePlaceholderFragment fragment = PagePlaceholderFragment.newInstance(position);

            return fragment;
        }

        // The type code is derived from the MIME type of the model's path; the switch below
        // handles codes 0 to 2.
        int contentType = FileUtils.getMediaTypeCode(FileUtils.getMimeType(model.getPath()));

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(logTag, "getItem " + position + " " + model.getName() + " " + contentType);
        }

        Fragment fragment = null;

        // Types 0, 1 and 2 map to video, photo and gif. Each fragment gets this adapter as its
        // click listener. A page shows the preview URI, with the display URI as its thumbnail;
        // the video page also checks the local file.
        switch (contentType) {
            // video
            case 0: {
                AlbumDetailVideoFragment detailFragment = AlbumDetailVideoFragment.newInstance(
                        position, model.getFilePath(), MediaContentsModel.getPreviewUri(model), MediaContentsModel.getDisplayUri(model));
                detailFragment.setListener(this);
                fragment = detailFragment;
            }
            break;

            // photo
            case 1: {
                AlbumDetailPhotoFragment detailFragment = AlbumDetailPhotoFragment.newInstance(
                        position, MediaContentsModel.getPreviewUri(model), MediaContentsModel.getDisplayUri(model));
                detailFragment.setListener(this);
                fragment = detailFragment;
            }
            break;

            // gif
            case 2: {
                AlbumDetailGifFragment detailFragment = AlbumDetailGifFragment.newInstance(
                        position, MediaContentsModel.getPreviewUri(model), MediaContentsModel.getDisplayUri(model));
                detailFragment.setListener(this);
                fragment = detailFragment;
            }
            break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return models != null ? models.size() : 0;
    }

    public void setCurrentPosition(int position) {
        // This looks up the page being left, not the new one; if the pager has already destroyed
        // it, getFragment gives null and nothing is stopped.
        Fragment fragment = getFragment(currentPosition);
        if (fragment instanceof AlbumDetailVideoFragment) {
            ((AlbumDetailVideoFragment) fragment).stopVideoPlayer();
        }

        currentPosition = position;
    }

    public boolean isImageAt(int position) {
        // Answers only for pages the pager currently holds, so a photo page not yet created or
        // already destroyed reports false.
        Fragment fragment = getFragment(position);
        return fragment instanceof AlbumDetailPhotoFragment;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public void onFragmentClick() {
        // A click with no listener set is ignored.
        if (listener != null){
            listener.onContentChanged();
        }

    }
}
