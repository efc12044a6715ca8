/*
 * Shows every stored media item in a full-screen pager, where the user can page through items,
 * delete or share the current one, and toggle an overlay of controls. onCreate reads the starting
 * page from the intent, builds the views and starts a background task that loads all contents from
 * the database. When the task returns, the list goes to the pager adapter and the pager jumps to
 * the requested page. Each deletion removes the file, its thumbnails and its database row, shrinks
 * the list in place and records the removed position, and closeViewer hands those positions back
 * as the activity result. mediaList stays null until the load finishes, so the share and delete
 * handlers check it first.
 */
package com.alraro.lollicam.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.alraro.lollicam.R;
import com.alraro.lollicam.adapter.MediaPagerAdapter;
import com.alraro.lollicam.base.SLActivity;
import com.alraro.lollicam.database.PixbeeDatabaseHelper;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.dialog2.PopupDialog;
import com.alraro.lollicam.dialog2.ShareDialog;
import com.alraro.lollicam.media.MediaScanner;
import com.alraro.lollicam.models.MediaContentsModel;
import com.alraro.lollicam.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class AlbumDetailViewActivity extends SLActivity implements View.OnClickListener {
    private final String TAG = "AlbumDetailViewActivity";
    /**
     * Positions are recorded as they stood at the moment of each deletion, not in terms of the
     * original list. For example, deleting position 2 twice records [2, 2], which are two
     * different original items.
     */
    private final ArrayList<Integer> deletedIndices = new ArrayList<>();
    private ViewPager viewPager;
    private MediaPagerAdapter pagerAdapter;
    private Context appContext;
    /**
     * Starts as the intent's page and then follows page selection. Each load, including the one
     * started again after a configuration change, reapplies it to the pager.
     */
    private int currentPage;
    private List<MediaContentsModel> mediaList;
    private RelativeLayout functionContainer;
    private RelativeLayout closeContainer;
    private ImageButton closeButton;
    private ImageButton actionButton = null;
    private ImageButton saveButton = null;
    private ImageButton shareButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_detail_view);
        appContext = getApplicationContext();

        Intent intent = getIntent();
        // Falls back to the first page when the caller gives no "current_page" extra.
        currentPage = intent.getIntExtra("current_page", 0);

        initViews();
    }

    private void initViews() {
        functionContainer = (RelativeLayout) findViewById(R.id.album_detail_view_function_container);
        closeContainer = (RelativeLayout) findViewById(R.id.album_detail_view_close_container);

        closeButton = (ImageButton) findViewById(R.id.album_detail_view_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeViewer();
            }
        });

        ImageButton deleteButton = (ImageButton) findViewById(R.id.album_detail_view_delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });

        shareButton = (ImageButton) findViewById(R.id.album_detail_view_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaList == null) {
                    return;
                }
                ShareDialog shareDialog = new ShareDialog();
                // Uses the pager position directly as an index into mediaList, so pager order and
                // list order must match.
                shareDialog.setMediaModel(mediaList.get(viewPager.getCurrentItem()));
                shareDialog.show(getSupportFragmentManager(), "shareDialog");
            }
        });

        viewPager = (ViewPager) findViewById(R.id.detail_view_pager);
        pagerAdapter = new MediaPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logInfo(TAG, "Page Selected: page=" + position);
                }
                // Kept so that a reload after a configuration change returns to this page rather
                // than the intent's original one.
                currentPage = position;
                if (pagerAdapter != null) {
                    pagerAdapter.setCurrentPosition(position);
                    updateButtons();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // initViews starts a fresh database load on every call, including each configuration
        // change.
        new LoadContentsTask().execute(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        closeViewer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The overlay visibility is read before setContentView replaces the views, because
        // initViews rebinds the fields to new views that take their visibility from the layout.
        // Reapplying it afterwards keeps the overlay shown or hidden across rotation.
        int visibility = functionContainer.getVisibility();
        setContentView(R.layout.activity_album_detail_view);
        initViews();
        closeContainer.setVisibility(visibility);
        functionContainer.setVisibility(visibility);
    }

    private void showDeleteDialog() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "showDeleteContentDialog");
        }
        Runnable yesCallback = new Runnable() {
            @Override
            public void run() {
                deleteCurrentContent();
            }
        };

        PopupDialog dialog = new PopupDialog();
        dialog.setOnYesListener(yesCallback);
        dialog.enablePostCallbacks();
        dialog.setContent(getString(R.string.dial_remove_file), null, 1);
        dialog.show(getSupportFragmentManager().beginTransaction(), "deleteFileDialog");
    }

    private void deleteCurrentContent() {
        final int position = viewPager.getCurrentItem();
        if (mediaList == null || mediaList.isEmpty()) {
            return;
        }

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "deleteContents " + mediaList);
        }

        final MediaContentsModel model = mediaList.get(position);
        // This result only decides whether the path is rescanned below. The thumbnails and the
        // database row are removed whether or not the file deletion succeeded.
        final boolean deleted = FileUtils.deleteMediaFile(model);
        FileUtils.deleteThumbnailFile(model);
        // Only MP4 videos also have an animated thumbnail to remove.
        if (TextUtils.equals(model.getMimeType(), "video/mp4")) {
            FileUtils.deleteAnimatedThumbnail(this, model);
        }
        PixbeeDatabaseHelper.getInstance(getApplicationContext()).deleteContents(model);

        // The pager and list changes are posted to the main thread because this runs from the
        // dialog's callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deleted) {
                    MediaScanner scanner = new MediaScanner(appContext);
                    // The path is rescanned only when the file was actually removed.
                    scanner.scanFile(model.getFilePath());
                }

                // Detaching and reattaching the adapter around the removal makes the pager rebuild
                // its pages against the shorter list. ViewPager clamps the target position, so
                // with 5 items, deleting index 4 leaves 4 items and shows index 3. Deleting index
                // 1 instead shows the item that slid into slot 1.
                viewPager.setAdapter(null);
                mediaList.remove(position);
                pagerAdapter.notifyDataSetChanged();
                viewPager.setAdapter(pagerAdapter);
                viewPager.setCurrentItem(position, false);

                deletedIndices.add(position);

                // Deleting the last remaining item closes the viewer and returns the recorded
                // positions.
                if (pagerAdapter.getCount() == 0) {
                    closeViewer();
                }
            }
        });
    }

    private void closeViewer() {
        // With no deletions the caller gets RESULT_CANCELED and no data. Otherwise it gets
        // RESULT_OK with the positions under "deletedIndices".
        if (deletedIndices.size() == 0) {
            setResult(RESULT_CANCELED);
        } else {
            Intent resultIntent = new Intent();
            resultIntent.putIntegerArrayListExtra("deletedIndices", deletedIndices);
            setResult(RESULT_OK, resultIntent);
        }
        finish();
    }

    /**
     * The model at a pager position, or null before the load or outside the list. The photo and
     * GIF pages look their model up here.
     */
    public MediaContentsModel getMediaContentsModel(int position) {
        if (mediaList != null && position >= 0 && position < mediaList.size()) {
            return mediaList.get(position);
        }
        return null;
    }

    /**
     * Returns the position last passed to the adapter from onPageSelected, not the number of
     * pages.
     */
    public int getPageCount() {
        return pagerAdapter.getCurrentPosition();
    }

    @Override
    public void onClick(View v) {
        // Both containers always toggle together, and the buttons are refreshed only when they are
        // shown, so they match the current item.
        if (functionContainer.getVisibility() == View.VISIBLE) {
            functionContainer.setVisibility(View.INVISIBLE);
            closeContainer.setVisibility(View.INVISIBLE);
        } else {
            functionContainer.setVisibility(View.VISIBLE);
            closeContainer.setVisibility(View.VISIBLE);
            updateButtons();
        }
    }

    private void updateButtons() {
        final int position = viewPager.getCurrentItem();
        // Indexes mediaList directly, so it requires the load to have finished.
        MediaContentsModel contentsModel = mediaList.get(position);

        if (actionButton != null) {
            if (pagerAdapter.isImageAt(position) || contentsModel.storageType == 1) {
                actionButton.setActivated(false);
            } else {
                actionButton.setActivated(true);
            }
        }
        if (saveButton != null) {
            if (contentsModel.storageType == 1) {
                saveButton.setVisibility(View.VISIBLE);
            } else {
                saveButton.setVisibility(View.GONE);
            }
        }
        // Items with storageType 1 hide the share button, and all other items show it.
        if (shareButton != null) {
            if (contentsModel.storageType == 1) {
                shareButton.setVisibility(View.GONE);
            } else {
                shareButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public String getScreenName() {
        return TAG;
    }

    /**
     * Reads all contents on a background thread and applies them to the views on the main thread
     * in onPostExecute.
     */
    private class LoadContentsTask extends AsyncTask<Context, Void, List<MediaContentsModel>> {

        @Override
        protected void onPostExecute(List<MediaContentsModel> mediaContentsModels) {
            onContentsLoaded(mediaContentsModels);
        }

        @Override
        protected List<MediaContentsModel> doInBackground(Context... contexts) {
            return loadContents(contexts);
        }

        protected List<MediaContentsModel> loadContents(Context... contexts) {
            // A null context yields null, which leaves the viewer empty.
            if (contexts[0] == null) {
                return null;
            }

            return PixbeeDatabaseHelper.getInstance(contexts[0]).getAllContents();
        }

        protected void onContentsLoaded(List<MediaContentsModel> contentsModels) {
            super.onPostExecute(contentsModels);
            // A null or empty result leaves mediaList null, so share and delete do nothing.
            if (contentsModels == null || contentsModels.isEmpty()) {
                return;
            }

            mediaList = contentsModels;
            if (pagerAdapter != null) {
                pagerAdapter.setModels(mediaList);
                pagerAdapter.notifyDataSetChanged();
                if (viewPager != null) {
                    // The adapter is notified before the jump so the target page exists. The jump
                    // happens without animation.
                    viewPager.setCurrentItem(currentPage, false);
                    updateButtons();
                }
            }
        }
    }
}
