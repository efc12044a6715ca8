/*
 * Shows the gallery one item per page in a ViewPager, with close, share and delete buttons and a
 * date label laid over it. onCreate copies the hosting MainActivity's gallery list into contents,
 * splices ad placeholder pages into that copy and shifts currentPage so the chosen item still
 * opens. onCreateView binds the padded list to a MediaPagerAdapter. Page changes and the adapter's
 * content-changed callback keep the buttons and date in step with the visible page, and hide them
 * on placeholders. Deleting removes the file and its records, drops the item from contents,
 * reports its index in the unpadded list to OnItemRemovedListener, and removes the fragment once
 * no real item is left.
 */
package com.alraro.lollicam.fragment;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.AlbumDetailViewActivity;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.adapter.MediaPagerAdapter;
import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.database.PixbeeDatabaseHelper;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.dialog2.PopupDialog;
import com.alraro.lollicam.dialog2.ShareDialog;
import com.alraro.lollicam.media.MediaScanner;
import com.alraro.lollicam.models.MediaContentsModel;
import com.alraro.lollicam.utils.FileUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Registered as the pager adapter's listener in onCreateView, so the adapter calls
 * onContentChanged to toggle the overlay.
 */
public class AlbumDetailViewFragment extends BaseFragment implements View.OnClickListener, MediaPagerAdapter.OnContentChangedListener {

    private RelativeLayout functionContainer;
    private RelativeLayout closeContainer;
    private ImageButton closeButton;
    private ImageButton shareButton = null;
    private ImageButton deleteButton = null;
    private TextView dateText = null;

    private ViewPager pager;
    private MediaPagerAdapter adapter;

    /**
     * Pager position to open, later the last selected position; onCreate shifts it by 0 to 2 to
     * account for placeholders inserted before it.
     */
    private int currentPage;
    /**
     * The host activity's gallery list, held as the same reference; it has no placeholders, so
     * indexOf on it gives the index reported to OnItemRemovedListener.
     */
    private List<MediaContentsModel> allContents;
    /**
     * Padded copy of allContents that the pager shows; one shared placeholder object may sit at up
     * to four positions.
     */
    private List<MediaContentsModel> contents;
    private DownloadManager downloadManager;

    /**
     * Receives the deleted item's index in the unpadded gallery list, not its pager position.
     */
    public interface OnItemRemovedListener {
        void onItemRemoved(int index);
    }

    /**
     * Pager position of each delete, appended in order; two deletes at the same position add the
     * same value twice.
     */
    private final ArrayList<Integer> removedPositions = new ArrayList<>();
    private OnItemRemovedListener listener;

    /**
     * The position is stored under "currPage" and read back in onCreate, where it indexes the copy
     * of the gallery list before any placeholder shift.
     */
    public static AlbumDetailViewFragment newInstance(int position) {
        AlbumDetailViewFragment fragment = new AlbumDetailViewFragment();
        Bundle args = new Bundle();
        args.putInt("currPage", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            currentPage = args.getInt("currPage");
        }

        // Only a MainActivity host supplies the list; with any other host, or a null list,
        // contents stays null and onCreateView closes the fragment.
        if (activity instanceof MainActivity) {
            allContents = ((MainActivity) activity).getGalleryItems();
            if (allContents != null) {
                contents = new ArrayList<>();
                contents.addAll(allContents);

                // One model object serves as every inserted placeholder; setSelected(true) is the
                // only field set on it here.
                MediaContentsModel add = new MediaContentsModel();
                add.setSelected(true);

                // Insert ad placeholder pages around the current page and shift the index to stay on the same item.
                if (currentPage + 9 < contents.size()) {
                    // Slots after the current item are inserted first, so they do not move the
                    // item and the inserts before it below can still use currentPage offsets.
                    // Example: currentPage 12 in a list of 30 gets placeholders at 17 and 22,
                    // since 21 < 30.
                    contents.add(currentPage + 5, add);
                    contents.add(currentPage + 10, add);
                } else if (currentPage + 5 < contents.size()) {
                    contents.add(currentPage + 5, add);
                }

                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug("AlbumDetailViewFragment", "set ad " + currentPage);
                }

                // Two slots are added when at least 9 items precede the current one, and one slot
                // when at least 4 do; each insert before the item pushes it one place right, hence
                // += 2 or += 1. Continuing with currentPage 12, inserts at 8 and then 4 move the
                // item from 12 to 14. With currentPage 6, only index 2 is used and the item lands
                // at 7.
                if (currentPage - 10 + 1 >= 0) {
                    contents.add(currentPage - 4, add);
                    contents.add(currentPage - 10 + 2, add);
                    currentPage += 2;
                } else if (currentPage - 5 + 1 >= 0) {
                    contents.add(currentPage - 4, add);
                    currentPage += 1;
                }
            }
        }

        downloadManager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Redraws the pages only while the fragment is both added and visible; otherwise the call does
     * nothing.
     */
    public void refresh() {
        if (adapter != null) {
            if (isVisible() && isAdded()) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The model at a pager position (placeholders included), or null outside the list. The photo
     * and GIF pages look their model up here.
     */
    public MediaContentsModel getMediaContentsModel(int position) {
        if (contents != null && position >= 0 && position < contents.size()) {
            return contents.get(position);
        }
        return null;
    }

    /**
     * The model at a photo or GIF page's position in the list of the screen hosting the page (the
     * album's detail fragment, or AlbumDetailViewActivity), or null when it holds none there.
     */
    static MediaContentsModel getMediaContentsModel(Fragment page, int position) {
        if (page.getParentFragment() instanceof AlbumDetailViewFragment) {
            return ((AlbumDetailViewFragment) page.getParentFragment()).getMediaContentsModel(position);
        } else if (page.getActivity() instanceof AlbumDetailViewActivity) {
            return ((AlbumDetailViewActivity) page.getActivity()).getMediaContentsModel(position);
        }
        return null;
    }

    public void setOnItemRemovedListener(OnItemRemovedListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("AlbumDetailViewFragment", "onCreateView");
        }

        View view = inflater.inflate(R.layout.activity_album_detail_view, container, false);
        // contents is null when the host was not a MainActivity or gave no list; closing here
        // removes the fragment before any view lookups, and closeFragment skips the pager, which
        // is still unset.
        if (contents == null) {
            close();
            return view;
        }

        functionContainer = (RelativeLayout) view.findViewById(R.id.album_detail_view_function_container);

        closeContainer = (RelativeLayout) view.findViewById(R.id.album_detail_view_close_container);
        closeButton = (ImageButton) view.findViewById(R.id.album_detail_view_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        deleteButton = (ImageButton) view.findViewById(R.id.album_detail_view_delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });

        shareButton = (ImageButton) view.findViewById(R.id.album_detail_view_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareDialog shareDialog = new ShareDialog();
                // Shares the model at the pager's current position in the padded list.
                shareDialog.setMediaModel(contents.get(pager.getCurrentItem()));
                shareDialog.show(activity.getSupportFragmentManager(), "shareDialog");

                Analytics.sendEvent("Album", "Album_Share");
            }
        });

        pager = (ViewPager) view.findViewById(R.id.detail_view_pager);
        // A child fragment manager is used because the pages are nested fragments; the static
        // getMediaContentsModel finds this fragment through their getParentFragment.
        adapter = new MediaPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(pageChangeListener);
        // Models are set before the notify, so the adapter already has its pages when
        // setCurrentItem jumps, without smooth scrolling, to the shifted currentPage.
        adapter.setModels(contents);
        adapter.setListener(this);
        adapter.notifyDataSetChanged();
        if (pager != null) {
            pager.setCurrentItem(currentPage, false);
        }

        functionContainer.setVisibility(View.VISIBLE);
        closeContainer.setVisibility(View.VISIBLE);

        // dateText is still unassigned at this point, so this call returns at its null check; the
        // date is set just below.
        updateButtons();
        // Turns off the activity's own paging while this pager is shown; closeFragment turns it
        // back on.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setPagingEnabled(false);
        }

        dateText = (TextView) view.findViewById(R.id.album_detail_date_text);
        dateText.setText(getDateText());

        return view;
    }

    private String getDateText() {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(contents.get(pager.getCurrentItem()).getCreatedAt());
        // Calendar.MONTH is zero-based, hence the + 1, and no field is zero-padded, so month index
        // 2, day 7 at 9:05 prints as year/3/7 9:5.
        return calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DATE) + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so the two calls stay paired across each
        // resume and pause.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        activity.registerReceiver(downloadReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();

        activity.unregisterReceiver(downloadReceiver);

        if (adapter != null) {
            // Playback is stopped only when the current page is a video page.
            Fragment fragment = adapter.getFragment(pager.getCurrentItem());
            if (fragment instanceof AlbumDetailVideoFragment) ((AlbumDetailVideoFragment) fragment).stopVideoPlayer();
        }
    }

    public void close() {
        closeFragment();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {

    }

    private void showDeleteDialog() {

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("AlbumDetailViewFragment", "showDeleteContentDialog");
        }

        // The delete runs only through the dialog's yes listener, after the user confirms.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                deleteCurrentContent();
            }
        };

        String message = getString(R.string.dial_remove_file);
        PopupDialog popupDialog = new PopupDialog();
        popupDialog.setOnYesListener(runnable);
        popupDialog.enablePostCallbacks();
        popupDialog.setContent(message, null, 1);
        popupDialog.show(activity.getSupportFragmentManager().beginTransaction(), "deleteFileDialog");
    }

    private void deleteCurrentContent() {

        // The position is read before the empty check and reused after the pager rebuild, so the
        // same slot stays selected and now shows the following item.
        final int pos = pager.getCurrentItem();
        if (contents == null || contents.isEmpty()) return;

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("AlbumDetailViewFragment", "deleteContents " + contents);
        }

        final MediaContentsModel media = contents.get(pos);

        // Only the file deletion result is kept, and it decides whether the media scanner runs;
        // thumbnail removal results are not checked.
        final boolean deleted = FileUtils.deleteMediaFile(media);
        FileUtils.deleteThumbnailFile(media);
        if (TextUtils.equals(media.getLocalPath(), "video/mp4")) {
            FileUtils.deleteAnimatedThumbnail(appContext, media);
        }

        // The database row is removed only for storageType 0.
        if (media.storageType == 0) {
            PixbeeDatabaseHelper.getInstance(appContext).deleteContents(media);
        }

        // List and pager changes go through runOnUi, so the views are touched on the UI thread.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (deleted) {
                    new MediaScanner(appContext).scanFile(media.getFilePath());
                }

                // The item is looked up again rather than removed at pos, and the removal is
                // skipped when the item is no longer present.
                int removeIndex = contents.indexOf(media);
                if (removeIndex >= 0) {
                    contents.remove(removeIndex);
                }

                // allContents has no placeholders, so this is the gallery index the host expects;
                // pager position 14 from the earlier example maps back to 12.
                int index = allContents.indexOf(media);
                if (index >= 0 && listener != null) {
                    listener.onItemRemoved(index);
                }

                // Detaching and reattaching the adapter makes the pager drop and recreate its
                // pages from the shortened list, instead of keeping the removed item's page.
                pager.setAdapter(null);
                adapter.notifyDataSetChanged();
                pager.setAdapter(adapter);
                pager.setCurrentItem(pos, false);
                removedPositions.add(pos);

                // Placeholders can remain after the last real item is deleted; when nothing else
                // is left, the fragment closes.
                boolean hasItem = false;
                for (MediaContentsModel item : contents) {
                    if (!item.isPlaceholder()) hasItem = true;
                }
                if (!hasItem) {
                    closeFragment();
                }
            }
        });
    }

    /**
     * commitAllowingStateLoss lets closing work even after the activity has saved its state; the
     * removal is then not part of that saved state.
     */
    private void closeFragment() {

        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setPagingEnabled(true);
        }

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("AlbumDetailViewFragment", "finishActivity");
        }

        if (pager != null) pager.removeOnPageChangeListener(pageChangeListener);
        FragmentManager manager = getFragmentManager();
        manager.beginTransaction().remove(this).commitAllowingStateLoss();
    }

    /**
     * Called by the adapter; each call flips both overlays, and showing them also refreshes the
     * buttons for the current page.
     */
    @Override
    public void onContentChanged() {
        if (functionContainer.getVisibility() == View.VISIBLE) {
            functionContainer.setVisibility(View.INVISIBLE);
            closeContainer.setVisibility(View.INVISIBLE);
        } else {
            functionContainer.setVisibility(View.VISIBLE);
            closeContainer.setVisibility(View.VISIBLE);

            updateButtons();
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logInfo("AlbumDetailViewFragment", "Page Selected: page=" + position);
            }

            // currentPage follows the selection, and the adapter is told of it before the buttons
            // refresh.
            currentPage = position;
            if (adapter != null) {
                adapter.setCurrentPosition(position);
                updateButtons();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    };

    /**
     * Depends on the views set in onCreateView; until they exist it does nothing.
     */
    private void updateButtons() {

        if (dateText == null || shareButton == null || deleteButton == null) return;

        int index = pager.getCurrentItem();
        // Placeholder pages hide share, delete and date; real pages show them and refresh the date
        // from the item's creation time.
        if (contents.get(index).isPlaceholder()) {
            shareButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            dateText.setVisibility(View.GONE);
        } else {
            dateText.setText(getDateText());
            dateText.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        }
    }
}
