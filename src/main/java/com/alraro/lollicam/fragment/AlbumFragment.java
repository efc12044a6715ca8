/*
 * Shows the saved media as a three-column grid or a one-column feed, loading the list on one
 * background thread and rebuilding an AlbumAdapter on the UI thread. Visibility drives the work:
 * setUserVisibleHint calls handleHidden, which runs the first load with a spinner on first show,
 * detaches the adapter when the page is hidden, and on later shows either reloads or only rebuilds
 * the adapter. AlbumLoadTask prunes rows whose file is gone, remakes missing thumbnails, rescans
 * the album folder and refills the contents list in place. A FileObserver flags deletions made
 * while hidden, and long-press selection collects items for a confirmed delete.
 */
package com.alraro.lollicam.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.firebase.auth.FirebaseAuth;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.activity.SettingsActivity;
import com.alraro.lollicam.adapter.AlbumAdapter;
import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.database.PixbeeDatabaseHelper;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.dialog2.PopupDialog;
import com.alraro.lollicam.media.MediaIndex;
import com.alraro.lollicam.media.MediaManager;
import com.alraro.lollicam.media.MediaScanner;
import com.alraro.lollicam.models.MediaContentsModel;
import com.alraro.lollicam.utils.DensityUtils;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.utils.NoticeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Album view fragment.
 */
public class AlbumFragment extends BaseFragment implements AlbumAdapter.AlbumListener,
        AlbumDetailViewFragment.OnItemRemovedListener {

    private View albumView;

    /**
     * Stays null until onActivityCreated. Until then refreshAdapter does nothing, and handleHidden
     * skips its rebuild branch.
     */
    private RecyclerView recyclerView;
    /**
     * Replaced, not updated: refreshAdapter builds a fresh adapter each time the list changes
     * while the page is visible.
     */
    private AlbumAdapter adapter;

    /**
     * Kept in step with the adapter's own selection mode, because toggleSelectionMode always flips
     * both together.
     */
    private boolean selectionMode = false;
    private CircularProgressView progressView;

    private TextView titleView;
    private LinearLayout emptyView;
    private ToggleButton thumbnailToggle;
    private LinearLayout thumbnailMenuContainer;
    private Button deleteButton;
    /**
     * Read once in onCreate. It is the base text of the delete button, to which the selection
     * count is appended, e.g. deleteLabel followed by "(2)".
     */
    private String deleteLabel;

    /**
     * A single worker thread, so a later AlbumLoadTask starts only after an earlier one has
     * finished. That also means two tasks never touch generatedThumbnails at the same time.
     * onDestroy shuts it down.
     */
    private Executor executor = Executors.newSingleThreadExecutor(new AlbumThreadFactory());

    private AlbumDetailViewFragment detailFragment;

    private FileObserver albumObserver;

    /**
     * The banner row view, or null when the banner is off. It is rebuilt on every show and handed
     * to each new adapter.
     */
    private View anchorView;

    // model
    private List<MediaContentsModel> contents = new ArrayList<>();
    /**
     * Holds model objects rather than adapter rows, so removals and deletes work on the items
     * themselves. Entering selection mode clears it.
     */
    private final List<MediaContentsModel> selectedContents = new ArrayList<>();

    /**
     * VIEW_FEED means one column and VIEW_THUMBNAIL three. The span lookup and refreshAdapter read
     * it, and applyViewMode re-applies it after a load.
     */
    private int viewMode = VIEW_THUMBNAIL;
    private static final int VIEW_FEED = 0;
    private static final int VIEW_THUMBNAIL = 1;

    private GridLayoutManager layoutManager;

    /**
     * False until the first show starts a load; handleHidden uses it to tell the first show from
     * later ones.
     */
    private boolean adLoaded = false;
    /**
     * Set on the FileObserver thread when a media file is deleted while the page is not visible.
     * The next show or resume consumes it by running a reload without the spinner.
     */
    private boolean needRecreate = false;

    private int firstVisiblePosition = 0;
    float scrollOffset = 0f;

    /**
     * Source paths of video and GIF files whose thumbnails were made during a load. The end of
     * doInBackground hands them to MediaIndex and then clears the list.
     */
    private ArrayList<String> generatedThumbnails = new ArrayList<>();

    private boolean isDetailVisible() {
        return detailFragment != null && detailFragment.isVisible();
    }

    /**
     * The page counts as shown only when it is both hinted visible and resumed; any other
     * combination, including visible but not yet resumed, is handled as hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("Album2Fragment", "setUserVisibleHint " + isVisibleToUser + " " + isResumed());
        }

        if (isVisibleToUser && isResumed()) {
            handleHidden(false);
        } else {
            handleHidden(true);
        }
    }

    /**
     * Returns the live list itself, so callers see and share later in-place refills by
     * AlbumLoadTask.
     */
    public List<MediaContentsModel> getContents() {
        return contents;
    }

    /**
     * Shown for the first time: load with a spinner. Hidden: detach the adapter and leave
     * selection mode. Shown again after onActivityCreated: reload if a deletion was flagged,
     * otherwise rebuild the adapter from the current list. The analytics event is sent on every
     * show, whichever branch ran.
     */
    public void handleHidden(boolean hidden) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("Album2Fragment", "setHidden " + hidden + " " + adLoaded + " " + recyclerView + " " + adapter);
        }

        if (!hidden) {
            // The banner values may have arrived since the last show; adapters built from here on
            // carry the current banner.
            anchorView = createAlbumBanner();
        }

        if (!hidden && !adLoaded) {
            // first time the album is shown
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("Album2Fragment", "loadAd");
            }
            // The first argument re-applies the view mode after the load; the second shows the
            // spinner while it runs.
            AlbumLoadTask task = new AlbumLoadTask(true, true);
            task.executeOnExecutor(executor);
            adLoaded = true;
            logAlbumEnter();
        } else if (hidden) {
            if (recyclerView != null) {
                // A hidden page keeps no adapter; the next show rebuilds one through
                // refreshAdapter or a reload.
                recyclerView.setAdapter(null);
            }

            // Leaving the page ends any selection, so the delete menu is not left open on return.
            if (selectionMode) {
                toggleSelectionMode();
            }
        } else if (recyclerView != null && adapter != null) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("Album2Fragment", "create adapter " + contents.size() + " " + adapter);
            }

            if (needRecreate) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug("Album2Fragment", "need recreate");
                }
                // A reload after a flagged deletion keeps the current list on screen instead of
                // showing the spinner.
                AlbumLoadTask task = new AlbumLoadTask(true, false);
                task.executeOnExecutor(executor);
                needRecreate = false;
            } else {
                refreshAdapter();
                updateEmptyState();
            }

            logAlbumEnter();
        }

        if (!hidden) {
            Analytics.sendEvent("Main", "Main_Album");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance returns here and skips reading the delete label; only a fresh
        // creation sets it.
        if (savedInstanceState != null) {
            return;
        }

        if (SLConfig.isLoggingEnabled()) {
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                SLLog.logDebug("Album2Fragment", "using cloud " + FirebaseAuth.getInstance().getCurrentUser().getUid());
            }
        }

        deleteLabel = getString(R.string.delete);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("Album2Fragment", "onCreateView");
        }

        // On restore no view is built and null is returned.
        if (savedInstanceState != null) {
            return null;
        }

        View view = inflater.inflate(R.layout.activity_album2, container, false);
        albumView = view.findViewById(R.id.albumView);

        this.titleView = (TextView) view.findViewById(R.id.textViewTitle);
        this.progressView = (CircularProgressView) view.findViewById(R.id.progressBarLoading);

        // At this point the adapter is still null, so the posted refreshAdapter does nothing; the
        // call only stores the list.
        setContents(contents);

        thumbnailToggle = (ToggleButton) view.findViewById(R.id.album_thumbnail_toggle);
        thumbnailToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked means the single-column feed, unchecked means the three-column grid.
                if (((ToggleButton) v).isChecked()) {
                    showFeedView();
                } else {
                    showThumbnailView();
                }
            }
        });

        ImageButton backButton = (ImageButton) view.findViewById(R.id.back_camera_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // scroll to page
                ((MainActivity) activity).scrollToPageOrCancel(MainActivity.pageMain);
            }
        });

        ImageButton settingsButton = (ImageButton) view.findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(activity, SettingsActivity.class);
                // Request code 1040 is handled in onActivityResult, which moves back to the camera
                // page when the result is OK.
                activity.startActivityForResult(i, 1040);
            }
        });

        settingsButton.setVisibility(View.VISIBLE);

        emptyView = (LinearLayout) view.findViewById(R.id.album_thumbnail_empty_view);
        thumbnailMenuContainer = (LinearLayout) view.findViewById(R.id.album_thumbnail_menu_container);

        recyclerView = (RecyclerView) view.findViewById(R.id.album_thumbnail_grid);

        Button tmpButton = (Button) view.findViewById(R.id.album_thumbnail_cancel_button);
        tmpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectionMode();

                thumbnailMenuContainer.setVisibility(View.GONE);
            }
        });

        deleteButton = (Button) view.findViewById(R.id.album_thumbnail_delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });

        return view;
    }

    private void refreshAdapter() {
        // Runs only once onActivityCreated has made the first adapter and the view exists, and
        // only while the page is visible. Updates that arrive while hidden wait for the next show.
        // An open detail view is refreshed as well, so it follows the same list.
        if (adapter != null && recyclerView != null && getUserVisibleHint()) {
            adapter = new AlbumAdapter(appContext, contents, this, anchorView);
            adapter.setSpanCount(viewMode == VIEW_FEED ? 1 : 3);
            recyclerView.setAdapter(adapter);

            if (detailFragment != null) {
                detailFragment.refresh();
            }
        }
    }

    public void setContents(List<MediaContentsModel> contents) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("Album2Fragment", "setContents " + contents.size());
        }
        // The reference is replaced, but the adapter rebuild is posted through runOnUi rather than
        // done here.
        this.contents = contents;
        // update adapter
        runOnUi(new Runnable() {
            @Override
            public void run() {
                refreshAdapter();
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("Album2Fragment", "onActivityCreated");
        }

        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }

        // The grid starts at three spans; showFeedView later drops it to one when the feed is
        // chosen.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Records the first fully visible row after each scroll; updateEmptyState resets
                // it to 0 when the list is empty.
                firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            }
        });

        // The first adapter is built here even while hidden; later ones come from refreshAdapter.
        adapter = new AlbumAdapter(appContext, contents, this, anchorView);
        adapter.setSpanCount(viewMode == VIEW_FEED ? 1 : 3);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // In thumbnail mode, header rows and row 0 take all three spans and every media row takes
        // one. For example, row 0 fills a row, the next three items share one row, and a day
        // header starts a new full row. In feed mode the grid has one span, so every row fills it.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (viewMode == VIEW_THUMBNAIL) {
                    // Row 0 is the leading row that holds the album banner: a full row as well.
                    if (adapter.isHeaderAt(position) || position == 0) {
                        return 3;
                    } else {
                        return 1;
                    }
                } else {
                    return 1;
                }
            }
        });

        // watch the album folder so the list is reloaded when media files are deleted while hidden
        albumObserver = new FileObserver(FileUtils.getAlbumDir()) {
            @Override
            public void onEvent(int event, String path) {
                if (event == FileObserver.DELETE || event == FileObserver.DELETE_SELF) {
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug("Album2Fragment", "process albumObserver event " + eventName(event) + " " + path);
                    }

                    // Only these suffixes count, matched case-sensitively; deleting "a.png" or
                    // "A.JPG" sets nothing.
                    if (path != null && (path.endsWith(".jpg") || path.endsWith(".jpeg")
                            || path.endsWith(".mp4") || path.endsWith(".gif"))) {

                        if (isActivityAvailable()) {
                            // A deletion seen while the page is visible does not set the flag;
                            // only hidden-time deletions lead to a reload.
                            if (!getUserVisibleHint()) {
                                if (SLConfig.isLoggingEnabled()) {
                                    SLLog.logDebug("Album2Fragment", "recreate later");
                                }
                                needRecreate = true;
                            }
                        }
                    }
                }
            }
        };
        // Watching lasts until onDestroy calls stopWatching.
        albumObserver.startWatching();
    }

    public void addMedia(MediaContentsModel model) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("Album2Fragment", "onMediaSaved " + model);
        }

        // Inserted at index 0 so the newest item comes first. Neither the adapter nor the empty
        // state is touched; the item shows on the next adapter rebuild.
        contents.add(0, model);
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("Album2Fragment", "contents " + contents.size());
        }
    }

    /**
     * Takes an adapter row, not a contents index; updateThumbnail converts the index before
     * calling it.
     */
    public void invalidatePosition(final int position) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("Album2Fragment", "invalidatePosition " + position + " " + adapter);
        }

        if (adapter != null) {
            adapter.notifyItemChanged(position);
        }
    }

    public void updateThumbnail(final MediaContentsModel model) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("Album2Fragment", "onThumbnailCreated " + model);
        }

        // Matches on the original file path, copies over the new thumbnail path and stops at the
        // first match. If no item matches, nothing changes.
        for (final MediaContentsModel tmp : contents) {
            if (TextUtils.equals(tmp.getFilePath(), model.getFilePath())) {
                tmp.setLocalFilePath(model.getLocalFilePath());

                // The adapter's rows count the leading row and the day headers.
                int pos = adapter == null ? -1 : adapter.findItemIndex(contents.indexOf(tmp));
                // -1 covers both a missing adapter and an item the adapter has no row for; in
                // either case nothing is redrawn.
                if (pos != -1) {
                    // reload
                    invalidatePosition(pos);
                }
                break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("Album2Fragment", "onPause");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("Album2Fragment", "onResume " + getUserVisibleHint());
        }

        // Only after the first load and while the page is visible, so deletions flagged while the
        // app was in the background reload on return.
        if (getUserVisibleHint() && adLoaded) {
            if (needRecreate) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug("Album2Fragment", "need recreate");
                }

                // reload
                AlbumLoadTask task = new AlbumLoadTask(true, false);
                task.executeOnExecutor(executor);
                needRecreate = false;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("Album2Fragment", "onStart");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("Album2Fragment", "onStop");
        }
    }

    /**
     * Returns true when the press was consumed. Selection mode wins over an open detail view, so
     * one press leaves selection mode and a second closes the detail view.
     */
    public boolean handleBackPress() {
        boolean ret = false;
        if (isVisible() && selectionMode) {
            toggleSelectionMode();
            ret = true;
        } else if (isDetailVisible()) {
            detailFragment.close();
            ret = true;
        }

        return ret;
    }

    /**
     * Hides the list and the empty view while the spinner runs; stopProgress shows the list again
     * and recomputes the empty view.
     */
    private void startProgress(String src) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("Album2Fragment", "startProgress " + src);
        }
        progressView.setVisibility(View.VISIBLE);
        progressView.startAnimation();

        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    private void stopProgress(String src) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("Album2Fragment", "stopProgress " + src);
        }
        progressView.setVisibility(View.GONE);
        progressView.stopAnimation();

        recyclerView.setVisibility(View.VISIBLE);
        updateEmptyState();
    }

    /**
     * Picks a branch by file-name suffix: "mp4" makes a video frame, "gif" and anything else
     * decode a scaled still. It returns the written thumbnail path, or null when the path is null
     * or no video frame could be made. Both image branches return the target path once the save
     * has run.
     */
    private String createThumbnail(String localfilePath) {
        String afterFilePath = null;
        if (localfilePath != null) {
            String origFileName = new File(localfilePath).getName();

            // The suffix is checked without a dot, so any name ending in "mp4" takes this branch.
            if (origFileName.endsWith("mp4")) {
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(localfilePath, MediaStore.Video.Thumbnails.MINI_KIND);
                if (bitmap != null) {
                    // Drops the last four characters and appends "thumb"; for example "clip.mp4"
                    // becomes "clipthumb.jpg" in the thumbnails folder.
                    String filename = origFileName.substring(0, origFileName.length() - 4) + "thumb";
                    String thumbFileName = FileUtils.getThumbnailsDir(appContext) + "/" + filename + ".jpg";
                    // Any earlier thumbnail with the same name is removed before the new one is
                    // saved.
                    FileUtils.deleteFile(thumbFileName);
                    FileUtils.saveBitmapAsJpeg(bitmap, thumbFileName);
                    bitmap.recycle();
                    afterFilePath = thumbFileName;

                    generatedThumbnails.add(localfilePath);
                }
            } else if (origFileName.endsWith("gif")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(localfilePath, options);
                int imageHeight = options.outHeight;
                int imageWidth = options.outWidth;
                int width = 240;
                // Decodes at a reduced size. For a 4000x3000 image this gives min(12, 9) + 1 = 10,
                // so roughly 400x300 pixels are decoded; anything under 320 on one side gives 1,
                // the full size.
                options.inSampleSize = Math.min(imageWidth / 320, imageHeight / 320) + 1;
                options.inJustDecodeBounds = false;
                Bitmap src = BitmapFactory.decodeFile(localfilePath, options);
                // Crops to width 240 with the height scaled to keep the ratio. For 4000x3000 that
                // is 3000 * 240 / 4000 = 180.
                Bitmap bitmap2 = ThumbnailUtils.extractThumbnail(src, width, (int)(imageHeight * ((float)width / imageWidth)));
                // For example "anim.gif" becomes "anim_thumb.jpg".
                String filename = origFileName.substring(0, origFileName.length() - 4) + "_thumb.jpg";
                String thumbFileName = FileUtils.getThumbnailsDir(appContext) + "/" + filename;
                FileUtils.saveBitmapAsJpeg(bitmap2, thumbFileName);

                if (src != null) {
                    src.recycle();
                }

                if (bitmap2 != null) {
                    bitmap2.recycle();
                }

                afterFilePath = thumbFileName;

                generatedThumbnails.add(localfilePath);
            } else {
                /* First decode with inJustDecodeBounds=true to check dimensions */
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode only fills in outWidth and outHeight without building pixels;
                // the second decode below builds the bitmap.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(localfilePath, options);
                int imageHeight = options.outHeight;
                int imageWidth = options.outWidth;
                int width = 240;
                options.inSampleSize = Math.min(imageWidth / 320, imageHeight / 320) + 1;
                options.inJustDecodeBounds = false;
                Bitmap src = BitmapFactory.decodeFile(localfilePath, options);
                Bitmap bitmap2 = ThumbnailUtils.extractThumbnail(src, width, (int)(imageHeight * ((float)width / imageWidth)));
                // For example "photo.jpg" becomes "photo_thumb.jpg". Still images are not added to
                // generatedThumbnails.
                String filename = origFileName.substring(0, origFileName.length() - 4) + "_thumb.jpg";
                String thumbFileName = FileUtils.getThumbnailsDir(appContext) + "/" + filename;
                FileUtils.saveBitmapAsJpeg(bitmap2, thumbFileName);

                if (src != null) {
                    src.recycle();
                }

                if (bitmap2 != null) {
                    bitmap2.recycle();
                }

                afterFilePath = thumbFileName;
            }
        }

        if (afterFilePath == null) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logWarning("Album2Fragment", "make thumbnail failed");
            }
        }

        return afterFilePath;
    }

    private void showFeedView() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logInfo("Album2Fragment", "show Album Feed Fragment");
        }

        // The adapter and the layout manager must both change their span count; requestLayout then
        // re-measures the rows. viewMode is set last so later rebuilds and the span lookup use the
        // new mode.
        adapter.setSpanCount(1);
        layoutManager.setSpanCount(1);
        layoutManager.requestLayout();

        viewMode = VIEW_FEED;
    }

    private void showThumbnailView() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logInfo("Album2Fragment", "show Album Thumbnail Fragment");
        }

        adapter.setSpanCount(3);
        layoutManager.setSpanCount(3);
        layoutManager.requestLayout();

        viewMode = VIEW_THUMBNAIL;
    }

    @Override
    public void onItemRemoved(int position) {
        if (adapter != null) {
            adapter.removeContent(position);
            updateEmptyState();
        }
    }

    /**
     * Runs after a load when the task asks for it, pushing the stored mode onto the freshly built
     * adapter and grid.
     */
    private void applyViewMode() {
        if (viewMode == VIEW_FEED) {
            showFeedView();
        } else {
            showThumbnailView();
        }

        updateEmptyState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends the watcher started in onActivityCreated. shutdown then lets a running load finish
        // but accepts no new tasks.
        if (albumObserver != null) {
            albumObserver.stopWatching();
        }

        if (executor instanceof ExecutorService) {
            ((ExecutorService) executor).shutdown();
        }
    }

    public void onTouchEvent(MotionEvent ev) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1030 with data hands that data on as this activity's OK result and closes the
        // activity; without data nothing happens.
        if(requestCode == 1030) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logInfo("forMessenger", "album thumb result from detailView");
            }

            if(data != null) {
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        } else if (requestCode == 1040 && resultCode == Activity.RESULT_OK) {
            // Settings reset the tutorial flags and asked to restart them: back to the camera
            // page, where the camera tutorial shows again (the filter one on its next start).
            ((MainActivity) activity).scrollToPageOrCancel(MainActivity.pageMain);
            ((MainActivity) activity).showInviteOverlay();
        }
    }

    /**
     * Does nothing before the view exists. The toggle is made INVISIBLE rather than GONE, so it
     * keeps its space when the list is empty.
     */
    public void updateEmptyState() {
        if (emptyView != null) {
            if (contents.isEmpty()) { // EMPTY CASE
                emptyView.setVisibility(View.VISIBLE);
                thumbnailToggle.setVisibility(View.INVISIBLE);

                firstVisiblePosition = 0;
            } else {
                emptyView.setVisibility(View.GONE);
                thumbnailToggle.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemSelectionChanged(int position, boolean selected) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logInfo("Album2Fragment", "onItemSelectionChanged = " + selected);
        }

        // Adapter rows include the banner and header rows, so the row is turned into a contents
        // index before the item is looked up.
        int pos = adapter.getContentIndex(position);
        if (selected) {
            this.selectedContents.add(contents.get(pos));
        } else {
            this.selectedContents.remove(contents.get(pos));
        }

        if (this.selectedContents.size() > 0) {
            deleteButton.setText(deleteLabel + "(" + selectedContents.size() + ")");
        } else {
            deleteButton.setText(deleteLabel);
        }
    }

    @Override
    public void onItemClicked(int position) {
        if (adapter.isHeaderAt(position)) {
            return;
        }
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logInfo("Album2Fragment", "onClick = " + position);
        }
        if (isDetailVisible()) {
            detailFragment.close();
        }

        // The detail view is given the contents index, not the adapter row. Any open one is closed
        // first, so only one is added at a time.
        detailFragment = AlbumDetailViewFragment.newInstance(adapter.getContentIndex(position));
        detailFragment.setOnItemRemovedListener(this);

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.album_detail_view_container, detailFragment, "AlbumDetailViewFragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        // Committing with state loss lets the add go through even after the activity has saved its
        // state, at the cost that the add is not restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onItemLongClicked(int position) {
        if (adapter.isHeaderAt(position)) {
            return;
        }
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logInfo("Album2Fragment", "onLongClick = " + position);
        }
        // Selection mode is entered before the item is added, because entering it clears
        // selectedContents. A row that is already selected is left as it is.
        if (!selectionMode) {
            toggleSelectionMode();
        }

        int pos = adapter.getContentIndex(position);
        if (!adapter.isItemSelected(position)) {
            adapter.selectItem(position);
            selectedContents.add(contents.get(pos));
            deleteButton.setText(deleteLabel + "(" + selectedContents.size() + ")");
        }
    }

    public void toggleSelectionMode() {
        selectionMode = !selectionMode;
        // Assumes the adapter exists. Entering clears any earlier selection; leaving resets the
        // button label, and the list is cleared on the next entry.
        adapter.toggleSelectionMode();

        if (!selectionMode) {
            thumbnailMenuContainer.setVisibility(View.GONE);
            deleteButton.setText(deleteLabel);
        } else {
            thumbnailMenuContainer.setVisibility(View.VISIBLE);
            selectedContents.clear();
        }
    }


    private void confirmDelete() {
        // Nothing is deleted unless the dialog's yes button runs this callback.
        Runnable yes = new Runnable() {
            @Override
            public void run() {
                deleteSelected();
            }
        };
        String msgDelete = getString(R.string.dial_remove_file);

        PopupDialog deleteFileDialog = new PopupDialog();
        deleteFileDialog.setOnYesListener(yes);
        deleteFileDialog.enablePostCallbacks();
        deleteFileDialog.setContent(msgDelete, null, 1);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        deleteFileDialog.show(transaction, "deleteFileDialog");
    }

    private void deleteSelected() {
        // Collects the paths whose delete call returned true; only those are passed to the media
        // scanner.
        final ArrayList<String> deletePaths = new ArrayList<>();
        for (MediaContentsModel content : selectedContents) {
            boolean result;
            // storageType 0 passes true to deleteMedia and every other type passes false.
            if (content.storageType == 0) {
                result = FileUtils.deleteMedia(appContext, content, true);
            } else {
                result = FileUtils.deleteMedia(appContext, content, false);
            }
            if (result) {
                deletePaths.add(content.getFilePath());
            }
        }

        // foreground
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deletePaths.size() > 0) {
                    MediaScanner scanner = new MediaScanner(activity);
                    scanner.scan(deletePaths);
                }

                // Each selected item still in contents is removed from the adapter by its current
                // index, looked up again on every pass.
                for (MediaContentsModel content : selectedContents) {
                    if (contents.indexOf(content) >= 0) {
                        adapter.removeContent(contents.indexOf(content));
                    }
                }
                // After a 10 ms delay on the list's queue, the empty view is refreshed and
                // selection mode is left, which also resets the delete label.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateEmptyState();
                        toggleSelectionMode();
                    }
                }, 10);
            }
        });
    }

    /**
     * The album banner stored by AlbumBannerHelper, as the anchor view the adapter shows in its
     * leading row, or null while the banner is off or has no image. A tap follows its link.
     */
    private View createAlbumBanner() {
        final AppPreferences pref = AppPreferences.getInstance(appContext);
        if (!pref.isAlbumBannerOn() || TextUtils.isEmpty(pref.getAlbumBannerImageUrl())) {
            return null;
        }

        SimpleDraweeView banner = new SimpleDraweeView(activity);
        // Full width and 60 dp tall, sized for the adapter's leading row.
        banner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(activity, 60)));
        banner.setImageURI(Uri.parse(pref.getAlbumBannerImageUrl()));
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoticeUtils.executeMarketing(activity, "AlbumBannerClicked", NoticeUtils.parseIntOrDefault(pref.getAlbumBannerLinkType(), 0),
                        pref.getAlbumBannerLink(), pref.getAlbumBannerMsgId(), pref.getAlbumBannerMarketUrl());
            }
        });
        return banner;
    }

    private void logAlbumEnter() {
        Analytics.sendEvent("Album", "Album_Enter");
    }

    /**
     * Used only for log text. Any value not equal to one of these constants, including a
     * combination of flags, gives "UNKNOWN".
     */
    private String eventName(int event) {
        String eventName;

        switch (event) {
            case FileObserver.ACCESS:
                eventName = "ACCESS";
                break;
            case FileObserver.ATTRIB:
                eventName = "ATTRIB";
                break;
            case FileObserver.CLOSE_NOWRITE:
                eventName = "CLOSE_NOWRITE";
                break;
            case FileObserver.CLOSE_WRITE:
                eventName = "CLOSE_WRITE";
                break;
            case FileObserver.CREATE:
                eventName = "CREATE";
                break;
            case FileObserver.DELETE:
                eventName = "DELETE";
                break;
            case FileObserver.DELETE_SELF:
                eventName = "DELETE_SELF";
                break;
            case FileObserver.MODIFY:
                eventName = "MODIFY";
                break;
            case FileObserver.MOVE_SELF:
                eventName = "MOVE_SELF";
                break;
            case FileObserver.MOVED_FROM:
                eventName = "MOVED_FROM";
                break;
            case FileObserver.MOVED_TO:
                eventName = "MOVED_TO";
                break;
            case FileObserver.OPEN:
                eventName = "OPEN";
                break;
            default:
                eventName = "UNKNOWN";
        }

        return eventName;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                          AsyncTask
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private class AlbumLoadTask extends AsyncTask<Void, Void, List<MediaContentsModel>> {
        private boolean applyModeAfterLoad = false;
        private boolean showProgress = false;

        public AlbumLoadTask(boolean applyModeAfterLoad, boolean showProgress) {
            this.applyModeAfterLoad = applyModeAfterLoad;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("Album2Fragment", "AlbumAsyncTask preExecute");
            }

            if (showProgress) {
                startProgress("async");
            }
        }

        @Override
        protected List<MediaContentsModel> doInBackground(Void... params) {
            List<MediaContentsModel> allContants = PixbeeDatabaseHelper.getInstance(appContext).getAllContents();
            // Removals go to this copy while the loop walks the list from the database, so the
            // walk is never changed under it.
            List<MediaContentsModel> tmpContants = new ArrayList<>();
            tmpContants.addAll(allContants);

            for (MediaContentsModel content : allContants) {
                try {
                    // For storageType 0: a missing original file deletes its thumbnails, its
                    // database row and its list entry. A present file whose thumbnail is missing
                    // gets a new thumbnail.
                    if (content.storageType == 0) {
                        File fileOriginal = new File(content.getFilePath());
                        File fileThumb = new File(content.getLocalFilePath());

                        if (!fileOriginal.exists()) {
                            if (SLConfig.isLoggingEnabled()) {
                                SLLog.logDebug("Album2Fragment", "AlbumAsyncTask delete content. path=" + content.getFilePath());
                            }

                            FileUtils.deleteThumbnailFile(content);
                            if (TextUtils.equals(content.getLocalPath(), "video/mp4")) {
                                FileUtils.deleteAnimatedThumbnail(appContext, content);
                            }

                            PixbeeDatabaseHelper.getInstance(appContext).deleteContents(content);
                            tmpContants.remove(content);
                        } else if (!fileThumb.exists()) {
                            // The new thumbnail's name can differ from the stored one (a GIF's
                            // was made as a .gif), so the item and its row take the new path.
                            String thumbPath = createThumbnail(content.getFilePath());
                            if (thumbPath != null) {
                                content.setLocalFilePath(thumbPath);
                                PixbeeDatabaseHelper.getInstance(appContext).updateContentsThumbnail(content.getFilePath(), thumbPath);
                            }
                        }
                    } else if (content.storageType == 1) {
                        // For storageType 1: when the cached cloud thumbnail and the local file
                        // both exist, the media and its thumbnails are deleted through FileUtils.
                        if (content.cloudThumbnailPath != null) {
                            File cloudThumbnail = FileUtils.getCachedFile(Uri.parse(content.cloudThumbnailPath));
                            if (cloudThumbnail != null && content.getLocalFilePath() != null
                                    && FileUtils.fileExists(content.getLocalFilePath())) {
                                FileUtils.deleteMediaAndThumbnails(appContext, content);

                                if (SLConfig.isLoggingEnabled()) {
                                    SLLog.logDebug("Album2Fragment", "delete thumb(cloudonly) " + MediaContentsModel.getRemotePathOrUrl(content));
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Files put in the album folder by anything but the app's own save get their rows here.
            MediaManager.getInstance().scanMediaFolder();
            // If the folder scan added rows, the whole list is read again from the database,
            // replacing the filtered copy. Rows pruned above are already gone from the database.
            if (MediaManager.getInstance().hasPendingUpdate()) {
                MediaManager.getInstance().clearPendingUpdate();

                ArrayList<MediaContentsModel> newContents = PixbeeDatabaseHelper.getInstance(appContext).getAllContents();
                tmpContants.clear();
                tmpContants.addAll(newContents);
            }

            // Filled by createThumbnail earlier in this same background run.
            if (generatedThumbnails.size() > 0) {
                MediaIndex.getInstance().registerPaths(generatedThumbnails);
                generatedThumbnails.clear();
            }

            return tmpContants;
        }

        @Override
        protected void onPostExecute(List<MediaContentsModel> mediaContentsModels) {
            super.onPostExecute(mediaContentsModels);

            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("Album2Fragment", "AlbumAsyncTask postExecute");
            }

            if (mediaContentsModels == null) {
                return;
            }

            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("Album2Fragment", "AlbumAsyncTask total content size=" + mediaContentsModels.size());
            }

            // The list is refilled in place, so it stays the same object that getContents handed
            // out; setContents then posts the adapter rebuild.
            contents.clear();
            contents.addAll(mediaContentsModels);

            setContents(contents);
            if (applyModeAfterLoad) {
                applyViewMode();
            }
            updateEmptyState();

            // Runs even when no spinner was shown; it shows the list and updates the empty view.
            stopProgress("async");
        }
    }

    // Create a new Thread for Album
    private static class AlbumThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AlbumSyncThread");
        }
    }
}
