/*
 * Adapts two filter lists for a RecyclerView strip, showing the primary list first and the
 * secondary list after it as one run of flat positions; when the secondary list is null or empty
 * at construction it shows a single placeholder cell instead. getItemViewType marks each position
 * as primary (0) or secondary (1), and that type is handed to the view holder, which uses it in
 * bind to pick the list and translate the flat index. Selection and a one-shot "pending animation"
 * position are kept in adapter fields that each bind reads, so callers change them through
 * selectPosition, selectFilterById or refreshItem, which then request a rebind. Each bound cell's
 * status icon, padding and title colour come from the item's checksum string, the camera ratio and
 * whether the cell is the selected one.
 */
package com.alraro.lollicam.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.data.ContentItem;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.enums.CameraRatioType;
import com.alraro.lollicam.view.CircleItemDownProgressBar;

import java.util.List;

/**
 * Every public position and index here is flat: 0 to primary size minus 1 are primary items, and
 * the rest map to secondary index (position minus primary size).
 */
public class FilterSlotAdapter extends RecyclerView.Adapter {

    /**
     * Read through primaryItems.size() in most methods, so it must not be null once the adapter is
     * in use.
     */
    private List<ContentItem> primaryItems;
    private List<ContentItem> secondaryItems;
    private Activity activity;
    private OnAnimationEndListener itemClickListener;
    /**
     * Flat position of the selected cell; -1 means none, and getSelectedItem then returns null.
     */
    private int selectedPosition = -1;
    /**
     * Set once in the constructor and never recomputed, so adding items to the secondary list
     * later does not leave placeholder mode.
     */
    private boolean isEmpty = false;
    /**
     * Flat position whose favorite icon should play the slot animation on its next bind; bind
     * resets it to -1 after starting it, so it plays once.
     */
    private int pendingAnimPosition = -1;
    private int colorTextNormal;
    private int colorTextSelected;
    private int colorTextNeedDownload;

    public void setAnimationEndListener(OnAnimationEndListener listener) {
        itemClickListener = listener;
    }

    /**
     * Returns null while nothing is selected, because getItem(-1) falls through its position >= 0
     * check.
     */
    public ContentItem getSelectedItem() {
        return getItem(getSelectedPosition());
    }

    /**
     * Resolves a flat position across both lists: with primary size 3, position 1 is
     * primaryItems[1] and position 4 is secondaryItems[1]; negative positions give null.
     */
    public ContentItem getItem(int position) {
        ContentItem item = null;

        int maxPrimary = primaryItems.size();

        if (position >= 0) {
            if (maxPrimary > 0) {
                if (position < maxPrimary) {
                    item = primaryItems.get(position);
                } else {
                    position =  position - maxPrimary;
                    item = secondaryItems.get(position);
                }
            } else {
                // With no primary items the flat position is the secondary index itself, and
                // positions past its end give null here.
                if  (position < secondaryItems.size()) {
                    item = secondaryItems.get(position);
                }
            }
        }

        return item;
    }

    /**
     * Counts every slot, null entries included, so the returned index lines up with flat adapter
     * positions; returns -1 when no item carries the id.
     */
    public int indexOfId(String id) {
        int index = 0;

        for (ContentItem item : primaryItems) {
            if (item != null && TextUtils.equals(id, item.id)) {
                return index;
            }
            index++;
        }

        for (ContentItem item : secondaryItems) {
            if (item != null && TextUtils.equals(id, item.id)) {
                return index;
            }
            index++;
        }

        return -1;
    }

    /**
     * Finds the nearest flat position from curPosition (inclusive) whose checksum equals name,
     * scanning forward or backward, and returns -1 when none matches or curPosition is outside the
     * allowed range.
     */
    public int findPositionByName(int curPosition, String name, boolean forward) {
        int resultPosition = -1;

        int primarySize = primaryItems.size();
        int secondarySize = secondaryItems.size();

        // Forward search needs curPosition >= 0; a start inside the primary list scans the rest of
        // it and then the whole secondary list.
        if (forward) {
            if (curPosition >= 0) {

                if (primarySize > 0 && curPosition < primarySize) {

                    for (int i = curPosition; i < primarySize; i++) {
                        ContentItem item = primaryItems.get(i);
                        if (TextUtils.equals(item.checksum, name)) {
                            return i;
                        }
                    }

                    // Secondary hits are shifted by primarySize back to flat positions, so a match
                    // at secondary index 2 with primarySize 3 returns 5.
                    for (int i = 0; i < secondarySize; i++) {
                        ContentItem item = secondaryItems.get(i);
                        if (TextUtils.equals(item.checksum, name)) {
                            return (i + primarySize);
                        }
                    }
                } else {
                    // Start in the secondary part: with primarySize 3 and curPosition 5 the scan
                    // begins at secondary index 2 and only the secondary list is searched.
                    curPosition =  curPosition - primarySize;
                    for (int i = curPosition; i < secondarySize; i++) {
                        ContentItem item = secondaryItems.get(i);
                        if (TextUtils.equals(item.checksum, name)) {
                            return (i + primarySize);
                        }
                    }
                }
            }
        } else {
            // Backward search needs curPosition below the total count; a negative start finds
            // nothing because the loops below never run.
            if (curPosition < (primarySize + secondarySize)) {
                if (curPosition >= primarySize) {
                    curPosition =  curPosition - primarySize;
                    // From a start in the secondary list, scan it down to index 0, then fall back
                    // to the whole primary list from its last item.
                    for (int i = curPosition; i >=0; i--) {
                        ContentItem item = secondaryItems.get(i);
                        if (TextUtils.equals(item.checksum, name)) {
                            return (i + primarySize);
                        }
                    }

                    for (int i = primarySize - 1; i >=0; i--) {
                        ContentItem item = primaryItems.get(i);
                        if (TextUtils.equals(item.checksum, name)) {
                            return i;
                        }
                    }
                } else {
                    // A start inside the primary list only searches primary items from curPosition
                    // down to 0.
                    for (int i = curPosition; i >=0; i--) {
                        ContentItem item = primaryItems.get(i);
                        if (TextUtils.equals(item.checksum, name)) {
                            return i;
                        }
                    }
                }
            }
        }

        return resultPosition;
    }

    /**
     * Called with the flat position of a cell once its slot animation has finished.
     */
    public interface OnAnimationEndListener {
        void  onAnimationEnd2(int position); 
    }
    
    /**
     * Note the argument order: the secondary list comes before the primary list. The three colours
     * are read here from resources.
     */
    public FilterSlotAdapter(Activity activity, List<ContentItem> secondaryItems,
                             List<ContentItem> primaryItems) {
        this.primaryItems = primaryItems;
        this.secondaryItems = secondaryItems;
        this.activity = activity;

        colorTextNormal = ContextCompat.getColor(activity, R.color.filter_text_2_0v);
        colorTextSelected = ContextCompat.getColor(activity, R.color.filter_text_selected_2_0v);
        colorTextNeedDownload = ContextCompat.getColor(activity, R.color.filter_text_need_download);

        isEmpty = (secondaryItems == null || secondaryItems.isEmpty());
    }

    public List<ContentItem> getSecondaryItems() {
        return secondaryItems;
    }

    public List<ContentItem> getPrimaryItems() {
        return primaryItems;
    }

    /**
     * In placeholder mode the strip holds exactly one cell, whatever the lists contain.
     */
    @Override
    public int getItemCount() {
        if (isEmpty) {
            return 1;
        } else {
            return primaryItems.size() + secondaryItems.size();
        }
    }

    /**
     * Placeholder cells have nothing to bind, so binding is skipped in that mode.
     */
    public void bindItem(BaseViewHolder holder, int position) {
        if (!isEmpty) {
            holder.bind(position);
        }
    }

    /**
     * The placeholder layout ignores viewType; otherwise the type (0 or 1) is stored in the holder
     * and decides which list bind reads.
     */
    public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder;
        if (isEmpty) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_empty, parent, false);
            viewHolder = new EmptyViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_filter_item, parent, false);
            viewHolder = new FilterSlotViewHolder(itemView, viewType);
        }

        return viewHolder;
    }

    // view type 0: primary items, 1: secondary items
    @Override
    public int getItemViewType(int position) {
        if (position < primaryItems.size()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BaseViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * Both branches end in a rebind of the new position; when it differs, the previous selection
     * is rebound first so its highlight is cleared. Positions are flat.
     */
    public void selectPosition(int position) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("FilterSlotAdapter", "selectPosition " + position + " " + selectedPosition );
        }
        if (position == selectedPosition) {
            selectedPosition = position;
            notifyItemChanged(selectedPosition);
        } else {
            // prevSelected is saved before the field changes, so the old cell rebinds and now sees
            // itself as unselected.
            int prevSelected = selectedPosition;
            selectedPosition = position;

            if (prevSelected >= 0) {
                notifyItemChanged(prevSelected);
            }

            notifyItemChanged(selectedPosition);
        }
    }

    /**
     * Same selection update as selectPosition, but the id is resolved with indexOfId first and an
     * unknown id leaves the selection unchanged.
     */
    public void selectFilterById(String id) {
        int position = indexOfId(id);

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("FilterSlotAdapter", "selectPosition " + id + " " + position );
        }

        if (position >= 0) {
            if (position == selectedPosition) {
                selectedPosition = position;
                notifyItemChanged(selectedPosition);
            } else {
                int prevSelected = selectedPosition;
                selectedPosition = position;

                if (prevSelected >= 0) {
                    notifyItemChanged(prevSelected);
                }

                notifyItemChanged(selectedPosition);
            }
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void onItemInserted(int position) {
        notifyItemInserted(position);
    }

    /**
     * With useAnimation the position is remembered, and the bind triggered by notifyItemChanged
     * plays the slot animation if that cell is an enabled secondary item.
     */
    public void refreshItem(int position, boolean useAnimation) {
        if (useAnimation) {
            pendingAnimPosition = position;
        }
        notifyItemChanged(position);
    }

    /**
     * The payload is passed through, but the payload overload of onBindViewHolder is not
     * overridden, so this ends in the same full bind as refreshItem.
     */
    public void updateItem(int position) {
        notifyItemChanged(position, false);
    }

    public void onItemRemoved(int position) {
        notifyItemRemoved(position);
    }


    /**
     * Common base letting the adapter create and bind either the filter cell or the placeholder
     * through one type.
     */
    public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View view) {
            super(view);
        }

        abstract void bind(int position);
    }

    /**
     * Holds the view references of one filter cell, looked up once per holder so bind only sets
     * state on them.
     */
    public class FilterSlotViewHolder extends BaseViewHolder {

        public SimpleDraweeView thumbnail = null;
        public TextView titleText = null;
        public View itemRoot = null;
        public ImageView statusIcon = null;
        public ImageView statusBackground = null;
        public View favoriteIcon = null;
        public View newBadge = null;
        public View dividerView = null;
        public RelativeLayout itemContainer = null;

        public CircleItemDownProgressBar downloadProgress;

        /**
         * Holds the view type given at creation (0 primary, 1 secondary), not an adapter position.
         */
        public int position;

        public FilterSlotViewHolder (View view, int position) {
            super(view);
            this.position = position;
            this.itemRoot = view;
            itemContainer = (RelativeLayout)view.findViewById(R.id.itemContainer);
            thumbnail = (SimpleDraweeView) view.findViewById(R.id.item_img);
            titleText = (TextView) view.findViewById(R.id.item_title);
            statusIcon = (ImageView) view.findViewById(R.id.imageViewItemStatus);
            statusBackground = (ImageView) view.findViewById(R.id.imageViewItemStatusBg);
            favoriteIcon = view.findViewById(R.id.imageViewFavorite);
            newBadge = view.findViewById(R.id.imageViewNew);
            dividerView = view.findViewById(R.id.viewFilterDivider);
            downloadProgress = (CircleItemDownProgressBar)view.findViewById(R.id.item_down_progress);
        }

        /**
         * Every view property is set in each branch, because recycled holders keep whatever the
         * previous item left on them. The index is a flat adapter position.
         */
        @Override
        void bind(int index) {

            ContentItem contentItem;
            // Primary cells: the favorite icon is hidden only on the first primary item, and the
            // divider appears only after the last one, marking where the secondary list begins.
            if (position == 0) {
                contentItem = primaryItems.get(index);
                if (index > 0) {
                    favoriteIcon.setVisibility(View.VISIBLE);
                } else {
                    favoriteIcon.setVisibility(View.GONE);
                }
                if (index == primaryItems.size() - 1)  {
                    dividerView.setVisibility(View.VISIBLE);

                    final int color;
                    // The divider colour follows the stored camera ratio preference, using one
                    // colour for RATIO_FULL and another for all other ratios.
                    if (AppPreferences.getInstance(activity).getCameraRatio() == CameraRatioType.RATIO_FULL) {
                        color = ContextCompat.getColor(activity, R.color.filter_slot_seekbar_progress_gray_bg);
                    } else {
                        color = ContextCompat.getColor(activity, R.color.filter_divider_gray);
                    }
                    dividerView.setBackgroundColor(color);
                } else {
                    dividerView.setVisibility(View.GONE);
                }

            } else {
                // Secondary cells: the flat index minus the primary size gives the secondary
                // index, e.g. index 5 with 3 primary items reads secondaryItems[2].
                contentItem = secondaryItems.get(index - primaryItems.size());

                if(contentItem.enabled) {
                    favoriteIcon.setVisibility(View.VISIBLE);

                    // The animation starts from the current container and icon sizes, which are 0
                    // if the views have not been laid out yet.
                    if (pendingAnimPosition == index) {
                        Animation itemAnimation = createSlotAnimation(index, itemContainer.getWidth(), itemContainer.getHeight(),
                                favoriteIcon.getWidth(), favoriteIcon.getHeight());
                        favoriteIcon.startAnimation(itemAnimation);
                        pendingAnimPosition = -1;
                    }
                } else {
                    // INVISIBLE rather than GONE keeps the icon's space, so enabled and disabled
                    // cells lay out alike.
                    favoriteIcon.setVisibility(View.INVISIBLE);
                }
            }

            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("FilterSlotAdapter", "filter slot bind item. filter=" + contentItem.title +  " " + index + " " + position + " " + contentItem.enabled);
            }

            // Any exception while setting the thumbnail is only logged, so the status and title
            // below are still applied.
            try {
                thumbnail.setImageURI(Uri.parse(contentItem.imageUrl));
            } catch (Exception e) {
                SLLog.logErrorMessage("FilterSlotAdapter", "thumbnail error filter id = " + contentItem.id);
            }

            SLLog.logErrorMessage("FilterSlotAdapter", "filter id=" + contentItem.id + ", status=" + contentItem.checksum);

            // Padding is cleared first because only the selected state adds it; a recycled
            // selected cell would otherwise keep the inset.
            statusBackground.setPadding(0, 0, 0, 0);
            thumbnail.setPadding(0, 0, 0, 0);

            // The activity must be a MainActivity here, or this cast throws.
            CameraRatioType ratioType = ((MainActivity)activity).getCameraRatio();


            int textStyle = Typeface.NORMAL;
            // colorTextSelected serves as a scratch value for this bind; every branch below
            // assigns it before it is applied to the title.
            colorTextSelected = ContextCompat.getColor(activity, R.color.filter_text_selected_2_0v);

            if (ratioType == CameraRatioType.RATIO_FULL) {

                // Any checksum other than "normal" shows a status overlay: "downloading" a loading
                // icon, "failed" a fail icon, anything else a download icon, each with a padded
                // cover and the need-download text colour.
                if (!TextUtils.equals(contentItem.checksum, "normal")) {
                    if (TextUtils.equals(contentItem.checksum, "downloading")) {
                        statusIcon.setImageResource(R.drawable.filter_loading_thumbnail);
                        statusBackground.setImageResource(R.drawable.filter_cover_action);
                        statusIcon.setVisibility(View.VISIBLE);
                        statusBackground.setVisibility(View.VISIBLE);

                        int ovalPadding = activity.getResources().getDimensionPixelOffset(R.dimen.filter_download_oval_corner);
                        statusBackground.setPadding(ovalPadding, ovalPadding, ovalPadding, ovalPadding);
                        colorTextSelected = ContextCompat.getColor(activity, R.color.filter_text_need_download);

                    } else if (TextUtils.equals(contentItem.checksum, "failed")) {
                        statusIcon.setImageResource(R.drawable.filter_downfail_thumbnail);
                        statusBackground.setImageResource(R.drawable.filter_cover_action);
                        statusIcon.setVisibility(View.VISIBLE);
                        statusBackground.setVisibility(View.VISIBLE);

                        int ovalPadding = activity.getResources().getDimensionPixelOffset(R.dimen.filter_download_oval_corner);
                        statusBackground.setPadding(ovalPadding, ovalPadding, ovalPadding, ovalPadding);
                        colorTextSelected = ContextCompat.getColor(activity, R.color.filter_text_need_download);

                    } else {
                        statusIcon.setImageResource(R.drawable.lol_filter_download);
                        statusBackground.setImageResource(R.drawable.filter_cover_action);
                        statusIcon.setVisibility(View.VISIBLE);
                        statusBackground.setVisibility(View.VISIBLE);

                        int ovalPadding = activity.getResources().getDimensionPixelOffset(R.dimen.filter_download_oval_corner);
                        statusBackground.setPadding(ovalPadding, ovalPadding, ovalPadding, ovalPadding);
                        colorTextSelected = ContextCompat.getColor(activity, R.color.filter_text_need_download);
                    }
                } else {
                    // Ready items show the select icon, padded background and thumbnail and a bold
                    // title only when this flat index is the selected one; otherwise both status
                    // views are hidden.
                    if (selectedPosition == index) {
                        statusIcon.setImageResource(R.drawable.lol_filter_select);
                        statusBackground.setImageResource(R.drawable.downloadall_bg);
                        statusIcon.setVisibility(View.VISIBLE);
                        statusBackground.setVisibility(View.VISIBLE);

                        int ovalPadding = activity.getResources().getDimensionPixelOffset(R.dimen.filter_selected_padding);
                        statusBackground.setPadding(ovalPadding, ovalPadding, ovalPadding, ovalPadding);

                        int thumbnailPadding = activity.getResources().getDimensionPixelOffset(R.dimen.filter_thumbnail_nomal_oval_corner);
                        thumbnail.setPadding(thumbnailPadding, thumbnailPadding, thumbnailPadding, thumbnailPadding);

                        colorTextSelected =  ContextCompat.getColor(activity, R.color.filter_text_selected_2_0v);
                        textStyle = Typeface.BOLD;

                    } else {
                        statusIcon.setVisibility(View.INVISIBLE);
                        statusBackground.setVisibility(View.INVISIBLE);
                        colorTextSelected =  ContextCompat.getColor(activity, R.color.filter_text_2_0v);
                    }
                }


            } else {
                // Same states as the full-ratio branch above; only the selected background
                // drawable and the text colour resources differ.
                if (!TextUtils.equals(contentItem.checksum, "normal")) {
                    if (TextUtils.equals(contentItem.checksum, "downloading")) {
                        statusIcon.setImageResource(R.drawable.filter_loading_thumbnail);
                        statusBackground.setImageResource(R.drawable.filter_cover_action);
                        statusIcon.setVisibility(View.VISIBLE);
                        statusBackground.setVisibility(View.VISIBLE);

                        int ovalPadding = activity.getResources().getDimensionPixelOffset(R.dimen.filter_download_oval_corner);
                        statusBackground.setPadding(ovalPadding, ovalPadding, ovalPadding, ovalPadding);
                        colorTextSelected = ContextCompat.getColor(activity, R.color.filter_txt_need_down);

                    } else if (TextUtils.equals(contentItem.checksum, "failed")) {
                        statusIcon.setImageResource(R.drawable.filter_downfail_thumbnail);
                        statusBackground.setImageResource(R.drawable.filter_cover_action);
                        statusIcon.setVisibility(View.VISIBLE);
                        statusBackground.setVisibility(View.VISIBLE);

                        int ovalPadding = activity.getResources().getDimensionPixelOffset(R.dimen.filter_download_oval_corner);
                        statusBackground.setPadding(ovalPadding, ovalPadding, ovalPadding, ovalPadding);
                        colorTextSelected = ContextCompat.getColor(activity, R.color.filter_txt_need_down);

                    } else {
                        statusIcon.setImageResource(R.drawable.lol_filter_download);
                        statusBackground.setImageResource(R.drawable.filter_cover_action);
                        statusIcon.setVisibility(View.VISIBLE);
                        statusBackground.setVisibility(View.VISIBLE);

                        int ovalPadding = activity.getResources().getDimensionPixelOffset(R.dimen.filter_download_oval_corner);
                        statusBackground.setPadding(ovalPadding, ovalPadding, ovalPadding, ovalPadding);
                        colorTextSelected = ContextCompat.getColor(activity, R.color.filter_txt_need_down);
                    }
                } else {
                    if (selectedPosition == index) {
                        statusIcon.setImageResource(R.drawable.lol_filter_select);
                        statusBackground.setImageResource(R.drawable.downloadall_blue_bg);
                        statusIcon.setVisibility(View.VISIBLE);
                        statusBackground.setVisibility(View.VISIBLE);

                        int ovalPadding = activity.getResources().getDimensionPixelOffset(R.dimen.filter_selected_padding);
                        statusBackground.setPadding(ovalPadding, ovalPadding, ovalPadding, ovalPadding);

                        int thumbnailPadding = activity.getResources().getDimensionPixelOffset(R.dimen.filter_thumbnail_nomal_oval_corner);
                        thumbnail.setPadding(thumbnailPadding, thumbnailPadding, thumbnailPadding, thumbnailPadding);

                        colorTextSelected =  ContextCompat.getColor(activity, R.color.filter_txt_selected);
                        textStyle = Typeface.BOLD;
                    } else {
                        statusIcon.setVisibility(View.INVISIBLE);
                        statusBackground.setVisibility(View.INVISIBLE);
                        colorTextSelected =  ContextCompat.getColor(activity, R.color.filter_txt_nomal);
                    }
                }
            }

            // The typeface is always set, so a cell that was bold while selected returns to normal
            // weight when rebound unselected.
            titleText.setTextColor(colorTextSelected);
            titleText.setTypeface(null, textStyle);

            // The animation is cleared in both cases so a recycled cell stops spinning; only
            // "downloading" restarts the rotation.
            if (TextUtils.equals(contentItem.checksum, "downloading")) {
                statusIcon.clearAnimation();
                statusIcon.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotation_record));
            } else {
                statusIcon.clearAnimation();
            }

            titleText.setText(contentItem.title);

            // The new badge follows the item's expired flag.
            if (contentItem.expired) {
                newBadge.setVisibility(View.VISIBLE);
            } else {
                newBadge.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Placeholder cell for a strip with no secondary items; it has no state to bind.
     */
    public class EmptyViewHolder extends BaseViewHolder {

        public EmptyViewHolder (View view) {
            super(view);
        }

        @Override
        void bind(int position) {

        }
    }

    /**
     * Builds the favorite icon's slot animation: a scale from 0 to 1.4 about the icon centre over
     * 500 ms, then a move that starts at 500 ms, lasts 300 ms and ends at the icon's own place, so
     * the whole set runs 800 ms.
     */
    public Animation createSlotAnimation(int position, int parentWidth, int parentHeight, int itemWidth, int itemHeight) {
        ScaleAnimation closeAnimation = new ScaleAnimation(0.0f, 1.4f,
                0.0f, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        closeAnimation.setDuration(500);
        closeAnimation.setInterpolator(new DecelerateInterpolator());

        // With the pixel unit applyDimension returns the value unchanged, so offsetY is 4 px on
        // every screen density.
        float offsetY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 4.0f,
                activity.getResources().getDisplayMetrics());
        // The move starts centred horizontally and raised by the container height: container
        // 100x120 with a 20x20 icon gives a start of x = -(50 - 10) = -40, y = -(120 - 20 + 4) =
        // -104.
        TranslateAnimation ta = new TranslateAnimation(Animation.ABSOLUTE,
                - ((parentWidth/2) - itemWidth/2) , Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
                - (parentHeight - itemHeight + offsetY), Animation.ABSOLUTE, 0);
        ta.setStartOffset(500);
        ta.setDuration(300);

        // Because the set is created with interpolator sharing on, its linear interpolator is
        // applied to both children, taking the place of the decelerate one set on the scale.
        AnimationSet set = new AnimationSet(true);
        set.setInterpolator(new LinearInterpolator());
        set.addAnimation(closeAnimation);
        set.addAnimation(ta);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // Reports the flat position given to createSlotAnimation, and only when a listener has
            // been set.
            @Override
            public void onAnimationEnd(Animation animation) {
                if (itemClickListener != null) {
                    itemClickListener.onAnimationEnd2(position);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        return set;
    }
}
