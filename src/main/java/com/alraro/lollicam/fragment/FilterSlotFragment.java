/*
 * Runs the filter picker panel of the camera screen. It shows a horizontal RecyclerView of filters
 * backed by a FilterSlotAdapter, a strength SeekBar, blur and vignetting toggles, scroll-hint
 * arrows, and empty and downloading placeholders. User actions are saved in AppPreferences and
 * forwarded to a FilterListener taken from the hosting MainActivity's main fragment. Long presses
 * move filters between the adapter's primary list (shown first) and its secondary list (shown
 * after it), and the adapter calls back through onAnimationEnd2 to finish moving an item back.
 * openSlot and closeSlot animate the panel in and out, and closeSlot sends analytics for any
 * setting that changed since the last report.
 */
package com.alraro.lollicam.fragment;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.adapter.FilterSlotAdapter;
import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.data.ContentItem;
import com.alraro.lollicam.database2.DatabaseManager;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.enums.CameraRatioType;
import com.alraro.lollicam.listener.RecyclerItemTouchListener;
import com.alraro.lollicam.tutorial.FilterTutorial;
import com.alraro.lollicam.utils.DensityUtils;

import java.util.List;
import java.util.Locale;

/**
 * Implements the adapter's animation-end callback so that setFilters can register this fragment as
 * the receiver of onAnimationEnd2.
 */
public class FilterSlotFragment extends BaseFragment implements FilterSlotAdapter.OnAnimationEndListener {

    private static final String TAG = "FilterSlotFragment";

    /**
     * Built in onCreateView; the methods that use it expect the view to exist first.
     */
    private RecyclerView recyclerView = null;
    /**
     * Only set when onCreateView installs a new manager; computeScrollOffset returns 0 while it is
     * null because the call throws inside its try block.
     */
    private LinearLayoutManager layoutManager = null;

    private ImageView scrollLeftButton;
    private ImageView scrollRightButton;

    private AppPreferences settings;

    /**
     * Replaced as a whole by setFilters; stays null until the first call, and most methods below
     * do nothing while it is null.
     */
    private FilterSlotAdapter filterAdapter;

    /**
     * Stays null unless the host is a MainActivity, so every call through it is null-checked.
     */
    private FilterListener listener = null;

    /**
     * Starts closed; only openSlot and closeSlot change it.
     */
    private boolean slotClosed = true;

    private SeekBar strengthSeekBar;
    private TextView strengthInfoText;
    /**
     * Strength value last sent to analytics; -1 until onCreateView reads the SeekBar, and compared
     * with strengthProgress in reportChanges.
     */
    private int lastProgress = -1;
    /**
     * Current SeekBar value, updated on every progress change, including programmatic ones.
     */
    private int strengthProgress = -1;

    private ImageButton blurButton;
    /**
     * Each enabled/last pair holds the current toggle state and the state last reported, and is
     * compared in reportChanges.
     */
    private boolean blurEnabled;
    private boolean lastBlur;
    private ImageButton vignettingButton;
    private boolean vignettingEnabled;
    private boolean lastVignetting;

    /**
     * Posts hideRunnable with a delay on the thread that created the fragment, which
     * scheduleAutoHide relies on for the UI thread.
     */
    private Handler handler = new Handler();
    private View emptyContainer;
    private View downloadingContainer;
    private ImageView downloadingImage;
    private Button retryButton;
    private View filterContainer;
    private LinearLayout toolbar;
    private FilterTutorial slotController;
    private Context context;

    /**
     * Slides out whichever scroll arrow is still visible. GONE is set only when the animation
     * ends, so the arrow stays drawn while it slides.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // The visibility check keeps an arrow that is already hidden from being animated
            // again.
            if (scrollRightButton.getVisibility() == View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_right);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        scrollRightButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                scrollRightButton.startAnimation(animation);
            }
            if (scrollLeftButton.getVisibility() == View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_left);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        scrollLeftButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                scrollLeftButton.startAnimation(animation);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener is only wired when hosted by MainActivity; any other host leaves it null.
        if (getActivity() instanceof MainActivity) {
            listener = ((MainActivity) getActivity()).getMainFragment();
        }
        // The activity is kept as context because the listeners created in onCreateView read
        // AppPreferences through it.
        context = getActivity();
        settings = AppPreferences.getInstance(getActivity());

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onCreate " + listener);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter_slot, container, false);
        // The tutorial wraps the inflated view; isLoaded, unload and onStart all go through it.
        slotController = new FilterTutorial(getActivity(), view);
        strengthInfoText = (TextView)view.findViewById(R.id.filter_strength_info);
        toolbar = (LinearLayout) view.findViewById(R.id.filterToolbar);
        strengthSeekBar = (SeekBar)view.findViewById(R.id.seekBarFilterStrength);
        strengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(TAG, "onProgressChanged " + progress + " " + fromUser);
                }

                // The percentage label is repositioned only for drags. Programmatic setProgress
                // calls leave it where it is.
                if (fromUser)
                    updateStrengthLabel(strengthInfoText);

                // Recorded for every change so that reportChanges also sees values restored from
                // preferences or zeroed by updateSeekBarState.
                strengthProgress = progress;
                // Programmatic changes are not forwarded here; handleItemClick calls
                // onStrengthChanged itself after restoring a stored strength.
                if (listener != null && fromUser) {
                    listener.onStrengthChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The label is visible only while the thumb is being dragged.
                strengthInfoText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                strengthInfoText.setVisibility(View.GONE);
                // The strength is saved once per drag, on release, under the selected filter's id,
                // not on each progress step.
                int progress = seekBar.getProgress();
                if (filterAdapter != null) {
                    ContentItem filterItem = filterAdapter.getSelectedItem();
                    if (filterItem != null) {
                        AppPreferences.getInstance(context).setFilterStrength(filterItem.id, progress);
                        if (SLConfig.isLoggingEnabled()) {
                            SLLog.logDebug(TAG, "save filter strength " + filterItem.id + " " + progress);
                        }
                    }
                } else {
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug(TAG, "saving failed. filterAdapter is null.");
                    }
                }
            }
        });

        // Sets the analytics baseline to the initial SeekBar value so that an untouched panel
        // reports no level change.
        strengthProgress = lastProgress = strengthSeekBar.getProgress();

        // Current and last-reported states both start from preferences, so reportChanges sends
        // nothing until a toggle actually changes.
        vignettingEnabled = lastVignetting = settings.isFilterVignettingSelected();
        blurEnabled = lastBlur = settings.isFilterBlurSelected();

        vignettingButton = (ImageButton) view.findViewById(R.id.imageButtonVignetting);
        // The button's selected state is the toggle state itself; the click handler flips it.
        vignettingButton.setSelected(AppPreferences.getInstance(context).isFilterVignettingSelected());
        vignettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Computes the new state as the inverse of the current one, saves it, then sets
                // the view. setSelected must come before updateSeekBarState because that method
                // reads both buttons' selected states.
                boolean enabled = !v.isSelected();
                AppPreferences.getInstance(context).setFilterVignettingSelected(enabled);
                v.setSelected(enabled);
                updateSeekBarState();
                vignettingEnabled = enabled;
                if (listener != null) {
                    listener.onVignettingChanged(enabled);
                }
            }
        });

        blurButton = (ImageButton) view.findViewById(R.id.imageButtonBlur);
        blurButton.setSelected(AppPreferences.getInstance(context).isFilterBlurSelected());
        blurButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean enabled = !v.isSelected();
                AppPreferences.getInstance(context).setFilterBlurSelected(enabled);
                v.setSelected(enabled);
                updateSeekBarState();
                blurEnabled = enabled;
                if (listener != null) {
                    // v.isSelected() already equals enabled here, because setSelected ran above.
                    listener.onBlurChanged(v.isSelected());
                }
            }
        });

        scrollLeftButton = (ImageView) view.findViewById(R.id.imageViewFilterScrollLeft);
        scrollLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the first item's position; computeScrollOffset turns it into a leftward
                // pixel distance.
                smoothScrollBy(0);
            }
        });

        scrollRightButton = (ImageView) view.findViewById(R.id.imageViewFilterScrollRight);
        scrollRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Targets one past the last row, so the computed offset scrolls toward the end of
                // the strip.
                smoothScrollBy(filterAdapter.getItemCount());
            }
        });

        filterContainer = view.findViewById(R.id.filterContainer);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewFilter);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                SLLog.logDebug(TAG, "onScrolled " + dx + " " + dy);
                // A positive dx means the strip moved toward later items, so only the right arrow
                // shows. Each scroll event restarts the hide timer, and dx of 0 changes nothing.
                if (dx > 0) {
                    scrollRightButton.setVisibility(View.VISIBLE);
                    scrollLeftButton.setVisibility(View.GONE);
                    scheduleAutoHide();
                } else if (dx < 0) {
                    scrollRightButton.setVisibility(View.GONE);
                    scrollLeftButton.setVisibility(View.VISIBLE);
                    scheduleAutoHide();
                }
            }
        });
        // Taps and long presses are routed to handleItemClick and handleItemLongClick with the
        // adapter position.
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(getActivity(), new RecyclerItemTouchListener.RecyclerItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(TAG, "onItemClick " + position);
                }
                handleItemClick(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(TAG, "onItemLongClick " + position);
                }
                handleItemLongClick(position);
            }
        }));

        // The layout manager is created once per view.
        if (recyclerView.getLayoutManager() == null) {
            layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            layoutManager.setSmoothScrollbarEnabled(true);

            recyclerView.setLayoutManager(layoutManager);
        }

        emptyContainer = view.findViewById(R.id.filter_empty_container);
        retryButton = (Button) view.findViewById(R.id.filter_retry_button);
        // ORs in the underline flag so the button's existing paint flags are kept.
        retryButton.setPaintFlags(retryButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        retryButton.setOnClickListener(new View.OnClickListener() {
            // The parent fragment must be a MainFragment, or the cast throws; it reloads the
            // content list.
            @Override
            public void onClick(View v) {
                ((MainFragment)getParentFragment()).reloadContents();
            }
        });
        downloadingContainer = view.findViewById(R.id.filter_downloading_container);
        downloadingImage = (ImageView) view.findViewById(R.id.filter_downloading);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the colour scheme for the current camera ratio on each resume; the context
        // must be a MainActivity for this cast.
        applyRatioStyle(((MainActivity) context).getCameraRatio());
    }

    /**
     * Reports whether the tutorial overlay is currently showing.
     */
    public boolean isLoaded() {
        return slotController.isShowing();
    }

    public void unload() {
        slotController.dismiss();
    }

    /**
     * Ignores null items and taps on the row that is already selected. Items with checksum
     * "normal" are selected at once, and their stored strength is restored. Items with checksum
     * "downloading" are ignored. Any other item is passed to onFilterRequested and its row
     * redrawn, but the selection is not changed.
     */
    private void handleItemClick(int position) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "processItemClick " + position);
        }

        if (filterAdapter != null) {
            ContentItem item = filterAdapter.getItem(position);
            if (item != null && filterAdapter.getSelectedPosition() != position) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(TAG, "item "+item.checksum);
                }

                if (TextUtils.equals(item.checksum, "normal")) {
                    if (listener != null) {
                        listener.onFilterSelected(item, position);
                    }

                    int p = AppPreferences.getInstance(context).getFilterStrength(item.id);
                    if (strengthSeekBar != null) {
                        // setProgress here counts as a non-user change, so the SeekBar listener
                        // does not notify; the explicit onStrengthChanged below does.
                        strengthSeekBar.setProgress(p);
                    }
                    // Selecting runs updateSeekBarState, which can still disable the bar and set
                    // it to 0 for position 0 when blur and vignetting are both off.
                    selectPosition(position);

                    if (listener != null) {
                        listener.onStrengthChanged(p);
                    }

                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug(TAG, "recover filter strength "+ item.id + " " + p);
                    }
                } else if (!TextUtils.equals(item.checksum, "downloading")) {
                    if (listener != null) {
                        listener.onFilterRequested(item, position);
                    }
                    // Only the row is redrawn; selection waits until the item becomes "normal".
                    refreshPosition(position);
                }
            } else {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(TAG, "skip select " + item + " " + (filterAdapter.getSelectedPosition() == position));
                }
            }
        }
    }

    /**
     * Removing the pending callback first means the arrows hide 3000 ms after the last scroll
     * event, not after the first.
     */
    private void scheduleAutoHide() {
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 3000);
    }

    /**
     * Counts the leading items whose index is at most the given index and stops at the first
     * larger one, so the list must be sorted by index. Example: indices [2, 5, 9] with index 6
     * gives 2; with index 5 it also gives 2, placing equal indices after the existing ones.
     */
    private int findInsertIndex(List<ContentItem> item, int index){
        int insert = 0;
        for (ContentItem i : item) {
            if (i.index > index) {
                break;
            } else {
                insert++;
            }
        }
        return insert;
    }

    /**
     * Position 0 is never moved. View type 0 marks the primary section, whose adapter positions
     * match the primary list indices because primary rows come first. Those items are disabled and
     * moved into the secondary list in index order. Secondary items are only marked enabled here;
     * onAnimationEnd2 moves them into the primary list.
     */
    private void handleItemLongClick(int position) {
        List<ContentItem> primaryItem = filterAdapter.getPrimaryItems();
        List<ContentItem> secondaryItem = filterAdapter.getSecondaryItems();

        if (position == 0) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "skipped processItemLongClick for orignal");
            }
            return;
        }

        ContentItem item = filterAdapter.getItem(position);
        if (item == null || primaryItem == null || secondaryItem == null) {
            return;
        }

        if (filterAdapter.getItemViewType(position) == 0) {
            // Removes by position, which equals the index in the primary list for view type 0.
            primaryItem.remove(position);
            removePosition(position);
            if (primaryItem.size() > 0) {
                // Redraws every remaining primary row, since the rows after the removed one
                // shifted.
                updateRange(0, primaryItem.size());
            }

            // Secondary rows start at primary.size(), so the new adapter position is
            // primary.size() + insertIndex. Example: five primary rows, long press at 2, secondary
            // indices [3, 7], item index 4 gives insertIndex 1 and position 4 + 1 = 5.
            int insertIndex = findInsertIndex(secondaryItem, item.index);

            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "remove " + getSelectedPosition() + " " + position + " " + insertIndex);
            }

            // A selected item keeps its selection: the selection moves to the item's new slot and
            // the strip scrolls there.
            if (getSelectedPosition() == position) {
                item.enabled = false;
                secondaryItem.add(insertIndex, item);
                insertPosition(primaryItem.size() + insertIndex);
                selectPosition(primaryItem.size() + insertIndex);
                recyclerView.scrollToPosition(primaryItem.size() + insertIndex);
            } else {
                item.enabled = false;
                secondaryItem.add(insertIndex, item);
                insertPosition(primaryItem.size() + insertIndex);
                // Rows between the old slot and the new one moved up by one. With the example
                // above, a selection at 3 becomes 2, while a selection at 1 or 6 stays.
                if (getSelectedPosition() > position && getSelectedPosition() <= primaryItem.size() + insertIndex) {
                    selectPosition(getSelectedPosition() - 1);
                }
            }

            if (listener != null) {
                listener.onFilterEnabledChanged(item, false);
            }

        } else {
            // The row is redrawn as enabled, but the item stays in the secondary list until
            // onAnimationEnd2 runs.
            item.enabled = true;
            updatePositionState(position, true);
            if (listener != null) {
                listener.onFilterEnabledChanged(item, item.enabled);
            }
        }
    }

    @Override
    public void onAnimationEnd2(int position) {
        if (filterAdapter != null) {
            List<ContentItem> primaryItem = filterAdapter.getPrimaryItems();
            List<ContentItem> secondaryItem = filterAdapter.getSecondaryItems();

            ContentItem item = filterAdapter.getItem(position);
            int originalPos = secondaryItem.indexOf(item);


            if (primaryItem == null || secondaryItem == null || item == null) {
                return;
            }

            secondaryItem.remove(item);
            // The adapter position, not the index within the secondary list.
            removePosition(primaryItem.size() + originalPos);
            primaryItem.add(item);
            insertPosition(primaryItem.size() - 1);

            updateRange(0, primaryItem.size() + originalPos);

            // If the moved item was selected, the selection follows it to the last primary row and
            // the strip scrolls there.
            if (getSelectedPosition() == position) {
                selectPosition(primaryItem.size() - 1);
                recyclerView.scrollToPosition(primaryItem.size() - 1);
            } else {
                if (getSelectedPosition() > primaryItem.size() - 2 && getSelectedPosition() < primaryItem.size() - 1 + originalPos) {
                    selectPosition(getSelectedPosition() + 1);
                }
            }
        }
    }

    /**
     * Does nothing without an adapter. With position 0 selected and both blur and vignetting off,
     * the bar is disabled and set to 0; the stored strength is untouched, since it is saved only
     * on release. Otherwise the bar is enabled, and for position 0 its value is restored from item
     * 0's stored strength.
     */
    private void updateSeekBarState() {
        if (filterAdapter != null) {
            if (filterAdapter.getSelectedPosition() == 0 && !blurButton.isSelected() && !vignettingButton.isSelected()) {
                strengthSeekBar.setEnabled(false);
                strengthSeekBar.setProgress(0);
            } else {
                if (filterAdapter.getSelectedPosition() == 0 && filterAdapter.getItem(0) != null) {
                    ContentItem item = filterAdapter.getItem(0);
                    int p = AppPreferences.getInstance(context).getFilterStrength(item.id);
                    if (strengthSeekBar != null) {
                        strengthSeekBar.setProgress(p);
                    }
                }

                if (strengthSeekBar != null) {
                    strengthSeekBar.setEnabled(true);
                }
            }
        }
    }

    /**
     * Posted through runOnUiThread so it can be called from other threads. The previous rotation
     * is cleared before restarting, so repeated calls do not stack animations.
     */
    public void showDownloading() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                emptyContainer.setVisibility(View.GONE);
                downloadingContainer.setVisibility(View.VISIBLE);
                downloadingImage.clearAnimation();
                downloadingImage.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotation_record));
            }
        });
    }

    /**
     * The item count is read inside the UI-thread runnable. The empty placeholder is shown only
     * when the database holds zero items.
     */
    public void hideDownloading() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int count = DatabaseManager.getInstance().countItems();
                downloadingImage.clearAnimation();
                downloadingContainer.setVisibility(View.GONE);

                if (count == 0) {
                    emptyContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Does nothing once the fragment has no activity. Placeholders are hidden only if either list
     * has items. A new adapter replaces the old one, and the old selected position, not the
     * selected item, is restored and scrolled to.
     */
    public void setFilters(List<ContentItem> pureFilterItems, List<ContentItem> downloadedItemList) {
        // This local shadows the inherited activity field for the rest of the method.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (!pureFilterItems.isEmpty() || !downloadedItemList.isEmpty()) {
                emptyContainer.setVisibility(View.GONE);
                downloadingImage.clearAnimation();
                downloadingContainer.setVisibility(View.GONE);
            }

            FilterSlotAdapter temp = filterAdapter;
            filterAdapter = new FilterSlotAdapter(activity, pureFilterItems, downloadedItemList);
            filterAdapter.setAnimationEndListener(this);
            recyclerView.setAdapter(filterAdapter);

            if (temp != null) {
                filterAdapter.selectPosition(temp.getSelectedPosition());
                recyclerView.scrollToPosition(temp.getSelectedPosition());
            }
            updateSeekBarState();
        }
    }

    public void selectPosition(int position) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "selectPosition " + position);
        }
        if (filterAdapter != null) {
            filterAdapter.selectPosition(position);
            updateSeekBarState();
        }
    }

    public void selectFilterByName(String name) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "selectPosition " + name);
        }

        if (filterAdapter != null) {
            // The name is passed to the adapter's id-based lookup as it stands.
            filterAdapter.selectFilterById(name);
            updateSeekBarState();
        }
    }

    /**
     * Returns -1 when no adapter is set yet; otherwise returns the adapter's lookup result.
     */
    public int findPositionByStatus(int position, String name, boolean enabled){
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "findPositionByStatus " + position + " " + name + " " + enabled);
        }

        if (filterAdapter != null) {
            return filterAdapter.findPositionByName(position, name, enabled);
        }

        return -1;
    }

    public boolean isSlotClosed() {
        return slotClosed;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The tutorial is shown on every start of the fragment.
        if(slotController != null) {
            slotController.show();
        }
    }

    /**
     * Marks the slot open, pauses the camera menu and plays the show animation on the fragment's
     * view if it exists.
     */
    public void openSlot() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "openSlot");
        }

        slotClosed = false;

        if (activity instanceof MainActivity) {
            ((MainActivity)activity).pauseCameraMenu();
        }

        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.show_effects);
        if (animation != null && getView() != null) {
            getView().startAnimation(animation);
        }
    }

    /**
     * Marks the slot closed and resumes the camera menu. The fragment is hidden only when the hide
     * animation ends; commitAllowingStateLoss keeps that commit from throwing after the state is
     * saved.
     */
    public void closeSlot() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "closeSlot");
        }

        slotClosed = true;

        if (activity instanceof MainActivity) {
            ((MainActivity)activity).resumeCameraMenu();
        }

        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.hide_effects);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                getFragmentManager().beginTransaction().hide(FilterSlotFragment.this).commitAllowingStateLoss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (getView() != null) {
            getView().startAnimation(animation);
        }

        // Runs right away, not when the animation ends, so analytics are sent even while the panel
        // is still sliding out.
        reportChanges();
    }

    public void refreshPosition(int position) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "updatePosition " + position);
        }
        if (filterAdapter != null) {
            // Redraws one row without changing its enabled state; refreshItem below also passes
            // the new state.
            filterAdapter.updateItem(position);
        }
    }

    public void updatePositionState(int position, boolean enabled) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "updatePosition " + position + " " + enabled);
        }
        if (filterAdapter != null) {
            filterAdapter.refreshItem(position, enabled);
        }
    }

    /**
     * The second argument is a row count, not an end position, matching notifyItemRangeChanged.
     */
    public void updateRange(int positionStart, int itemCount) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "updateRange " + positionStart + " ~ " + itemCount);
        }
        if (filterAdapter != null) {
            filterAdapter.notifyItemRangeChanged(positionStart, itemCount);
        }
    }

    public void insertPosition(int position) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "insertPosition " + position);
        }
        if (filterAdapter != null) {
            filterAdapter.onItemInserted(position);
        }
    }

    public void removePosition(int position) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "removePosition " + position);
        }
        if (filterAdapter != null) {
            filterAdapter.onItemRemoved(position);
        }
    }

    public ContentItem getFilter(int position){
        return filterAdapter != null ? filterAdapter.getItem(position) : null;
    }

    /**
     * Returns 0 when there is no adapter, which is the same value as the first row.
     */
    public int getSelectedPosition() {
        int position = 0;
        if (filterAdapter != null) {
            position = filterAdapter.getSelectedPosition();
        }
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "getSelectedPosition "+position);
        }
        return position;
    }

    /**
     * Counts both lists, so disabled filters are included; returns 0 without an adapter.
     */
    public int getTotalCount() {
        return filterAdapter != null ? (filterAdapter.getSecondaryItems().size() + filterAdapter.getPrimaryItems().size()) : 0;
    }

    /**
     * Takes an adapter position, not a pixel distance; computeScrollOffset converts it to a
     * horizontal pixel scroll.
     */
    public void smoothScrollBy(int position) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "smoothScrollBy "+position);
        }
        recyclerView.smoothScrollBy(computeScrollOffset(position), 0);
    }

    public void scrollToPosition(int position) {
        recyclerView.scrollToPosition(position);
    }

    /**
     * Estimates the pixel distance needed to bring the target near the middle of the strip,
     * treating each row as 84 dp wide and adding half the view's width as padding. It returns 0 if
     * the visible-range lookup throws. When the target is nearer the last visible row it measures
     * from that row, and otherwise from the first row.
     */
    private int computeScrollOffset(int position) {
        int firstVisibleItem, lastVisibleItem, visibleItemCount;
        int offset = 0;
        try {
            firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            visibleItemCount = lastVisibleItem - firstVisibleItem + 1;
        } catch (Exception e) {
            return 0;
        }
        int distanceFromFirst = position - firstVisibleItem;
        int scrollBy = DensityUtils.dpToPx(getActivity(), 84f);
        int padding = recyclerView.getWidth() / 2;
        // Example: first 2, last 6 and target 10 give 8 > -4, so this branch runs. With 84 dp =
        // 252 px, a 1080 px width and a 252 px last row, the offset is -252 + 252 × 4.5 + 540 =
        // 1422.
        if (distanceFromFirst > lastVisibleItem - position) {
            Rect bounds = new Rect();
            // Children are indexed from the first visible one, so visibleItemCount - 1 is the last
            // visible child. If it is missing, the bounds stay empty with width 0.
            View lastSnappedView = recyclerView.getChildAt(visibleItemCount - 1);
            if (lastSnappedView != null) {
                lastSnappedView.getGlobalVisibleRect(bounds);
            }
            offset = offset - bounds.width();
            if (position > lastVisibleItem) {
                offset = (int) (offset + ((scrollBy * (0.5 + (position - lastVisibleItem))) + padding));
            } else if (position < lastVisibleItem) {
                offset = (int) (offset - (scrollBy * ((visibleItemCount - distanceFromFirst - 1.5)) - padding));
            } else {
                offset = (int) (offset + ((scrollBy * 0.5) + padding));
            }
        } else {
            Rect bounds = new Rect();
            View firstVisibleView = recyclerView.getChildAt(0);
            firstVisibleView.getGlobalVisibleRect(bounds);
            offset = offset + bounds.width();
            // For the left arrow, first 2 and target 0 give a negative offset of the first row's
            // visible width minus (252 × 2.5 + padding).
            if (position < firstVisibleItem) {
                offset = (int) (offset - ((scrollBy * (0.5 + (firstVisibleItem - position))) + padding));
            } else if (position > firstVisibleItem) {
                offset = (int) (offset + (scrollBy * (distanceFromFirst - 0.5) - padding));
            } else {
                offset = (int) (offset - ((scrollBy * 0.5) + padding));
            }
        }
        return offset;
    }

    /**
     * This programmatic change does not reach the listener, and updateSeekBarState may then
     * override it with 0.
     */
    public void setStrength(int progress) {
        strengthSeekBar.setProgress(progress);
        updateSeekBarState();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Sends one event for each setting that differs from its last reported value, then moves that
     * baseline, so a repeated close with no changes sends nothing. The level is sent as a
     * fraction: 75 becomes "0.75".
     */
    private void reportChanges() {
        if (lastProgress != strengthProgress) {
            Analytics.sendLabeledEvent("Filter", "Filter_Level", String.valueOf(strengthProgress / 100f), true);
            lastProgress = strengthProgress;
        }
        if (lastVignetting != vignettingEnabled) {
            Analytics.sendLabeledEvent("Filter", "Filter_Vignetting", vignettingEnabled ? "1" : "0" , true);
            lastVignetting = vignettingEnabled;
        }
        if (lastBlur != blurEnabled) {
            Analytics.sendLabeledEvent("Filter", "Filter_Blur", blurEnabled ? "1" : "0" , true);
            lastBlur = blurEnabled;
        }
    }

    /**
     * Shows the percentage truncated toward zero (37 of max 50 gives 74%) and slides the label
     * along the bar. Example: left 40, right 1040, label width 110 and progress 50 of 100 give
     * (1000 - 110 + 10) × 0.5 + 40 - 5 = 485.
     */
    private void updateStrengthLabel(TextView label) {
        if (label != null) {
            int progress = strengthSeekBar.getProgress();
            int max = strengthSeekBar.getMax();

            // Update percent text
            label.setText(String.format(Locale.getDefault(), "%d%%", (int) (((100f * progress) / max))));
            // Top-left of indicator
            final int indicator_position_left = 0;
            // Width of indicator
            final int indicator_size = label.getWidth();
            // Indicator offset
            int indicator_seekbar_offset = 5;

            // Usable width of the seekbar track for the indicator
            final int seekbar_to_left_distance =
                    (strengthSeekBar.getRight() - strengthSeekBar.getLeft() -
                            indicator_size +
                            10);
            final int label_position_x = (int) (seekbar_to_left_distance * (float) progress / max) + strengthSeekBar.getLeft() + indicator_position_left - indicator_seekbar_offset;

            label.setX(label_position_x);
        }
    }

    /**
     * The full ratio uses the slot background drawable, deactivated controls and black text. 3:4
     * and 1:1 share a white background, activated controls and white text. Other ratios leave the
     * styling unchanged. The adapter is then told to redraw every row.
     */
    public void applyRatioStyle(CameraRatioType ratioType) {
        switch (ratioType) {
            case RATIO_FULL:
                filterContainer.setBackgroundResource(R.drawable.lol_filterbeauty_slot_bg);
                vignettingButton.setActivated(false);
                blurButton.setActivated(false);
                strengthSeekBar.setActivated(false);
                strengthInfoText.setActivated(false);
                strengthInfoText.setTextColor(getResources().getColor(R.color.black));
                break;
            case RATIO_3_TO_4:
                filterContainer.setBackgroundResource(R.color.white);
                vignettingButton.setActivated(true);
                blurButton.setActivated(true);
                strengthSeekBar.setActivated(true);
                strengthInfoText.setActivated(true);
                strengthInfoText.setTextColor(getResources().getColor(R.color.white));
                break;
            case RATIO_1_TO_1:
                filterContainer.setBackgroundResource(R.color.white);
                vignettingButton.setActivated(true);
                blurButton.setActivated(true);
                strengthSeekBar.setActivated(true);
                strengthInfoText.setActivated(true);
                strengthInfoText.setTextColor(getResources().getColor(R.color.white));
                break;
            default:
                break;
        }
        if (filterAdapter != null) {
            filterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Callbacks to the host: onFilterRequested for items that are not yet ready and not
     * downloading, and onFilterSelected followed by onStrengthChanged for ready ones. It also
     * receives onFilterEnabledChanged on long presses (false when moved to the secondary list,
     * true when re-enabled) and toggle changes.
     */
    public interface FilterListener {
        void onFilterRequested(ContentItem item, int position);

        void onFilterEnabledChanged(ContentItem item, boolean enabled);

        void onStrengthChanged(int progress);

        void onFilterSelected(ContentItem item, int position);

        void onVignettingChanged(boolean vignette);

        void onBlurChanged(boolean blur);
    }
}
