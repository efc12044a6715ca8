/*
 * Supplies category cells to a RecyclerView, using an image cell for position 0 and a few fixed
 * titles, and a text cell for every other position. getItemViewType picks the type, createHolder
 * inflates the matching layout, and bindHolder has the holder style itself from the shared
 * selectedPosition and the camera ratio of the hosting MainActivity. After a cell's first layout
 * its width is stored in viewWidths, which getViewWidth and getViewOffset read to report a cell's
 * width or the summed widths up to it. setSelectedPosition moves the highlight and asks for both
 * affected rows to be rebound.
 */
package com.alraro.lollicam.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.data.ContentInfo;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.enums.CameraRatioType;

import java.util.List;

public class CategoryListAdapter
        extends RecyclerView.Adapter {

    private static final String TAG = "CategoryListAdapter";

    private Activity activity;
    private List<ContentInfo> items;
    /**
     * Index of the highlighted row; starts at the first row and changes only through
     * setSelectedPosition.
     */
    private int selectedPosition = 0;
    private int normalTextColor = Color.WHITE;
    private int selectedTextColor = Color.WHITE;
    /**
     * Measured width per position, 0 until that cell has been laid out; sized once in the
     * constructor from the initial list.
     */
    private int[] viewWidths;

    /**
     * Instantiates a new Category list adapter.
     *
     * @param activity the activity
     * @param items    the items
     */
    public CategoryListAdapter(Activity activity, List<ContentInfo> items) {
        this.activity = activity;
        this.items = items;
        // Both colors are resolved once here, so binds reuse them without reading resources again.
        selectedTextColor = ContextCompat.getColor(activity, R.color.item_category_text_selected);
        normalTextColor = ContextCompat.getColor(activity, R.color.item_category_text_2_0v);
        // With a null or empty list the array stays null, and the width getters then answer 0.
        if (items != null && !items.isEmpty()) {
            viewWidths = new int[items.size()];
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.support.v7.widget.RecyclerView.Adapter#onCreateViewHolder(android.view.ViewGroup,
     * int)
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /*
     * (non-Javadoc)
     * @see
     * android.support.v7.widget.RecyclerView.Adapter#onBindViewHolder(android.support.v7.widget.
     * RecyclerView.ViewHolder, int)
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((CategoryHolder) holder, position);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v7.widget.RecyclerView.Adapter#getItemCount()
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The abstract Category holder.
     */
    public abstract class CategoryHolder
            extends RecyclerView.ViewHolder {

        /**
         * The Cell view.
         */
        public View cellView;

        /**
         * Instantiates a new Category holder.
         *
         * @param itemView the item view
         */
        public CategoryHolder(View itemView) {
            // Keeps the root view so bindHolder can watch its layout and read its width.
            super(itemView);
            this.cellView = itemView;
        }

        /**
         * Bind.
         *
         * @param position the position
         */
        abstract void bind(int position);
    }

    /**
     * The type Text category holder.
     */
    public class TextCategoryHolder
            extends CategoryHolder {

        /**
         * The Title view.
         */
        public TextView titleView = null;
        /**
         * The Indicator view.
         */
        public View indicatorView = null;

        /**
         * Instantiates a new Text category holder.
         *
         * @param itemView the item view
         */
        public TextCategoryHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.item_title);
            indicatorView = itemView.findViewById(R.id.item_indicator);
        }

        /**
         * The width copied right away is 0 if the title has not been laid out yet; the one-shot
         * listener removes itself on the first layout pass and requests a new layout only when the
         * title's width has changed.
         */
        private void matchIndicatorWidth() {
            indicatorView.getLayoutParams().width = titleView.getWidth();
            titleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    titleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (indicatorView.getLayoutParams().width != titleView.getWidth()) {
                        indicatorView.getLayoutParams().width = titleView.getWidth();
                        indicatorView.requestLayout();
                    }
                }
            });
        }

        /**
         * Bind.
         *
         * @param position the position
         */
        @Override
        void bind(int position) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG,
                        "position " + selectedTextColor + " " + selectedTextColor);
            }

            // The title text is set first so the width copied below reflects this row's text.
            titleView.setText(items.get(position).title);

            // The cast requires the adapter's activity to be a MainActivity; the ratio chooses
            // between the two color schemes below.
            CameraRatioType type = ((MainActivity) activity).getCameraRatio();
            SLLog.logDebug(TAG, "type type ========" + type);

            int color = ContextCompat.getColor(activity, R.color.filter_slot_seekbar_progress_gray_bg);

            // Outside full ratio the selected row switches to the darker gray; in full ratio the
            // two colors read in the constructor mark selected and unselected rows.
            if (type != CameraRatioType.RATIO_FULL) {
                if (position == selectedPosition) {
                    titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
                    indicatorView.setVisibility(View.VISIBLE);
                    // Copies the title's width, and again once the title has been laid out.
                    matchIndicatorWidth();
                    color = ContextCompat.getColor(activity, R.color.filter_slot_seekbar_progress_gray);
                } else {
                    // A normal-style copy of the typeface is created because passing NORMAL with
                    // an already bold typeface would leave a recycled cell bold.
                    titleView.setTypeface(Typeface.create(titleView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
                    titleView.setTextColor(normalTextColor);
                    indicatorView.setVisibility(View.GONE);
                }

            } else {
                if (position == selectedPosition) {
                    titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
                    indicatorView.setVisibility(View.VISIBLE);
                    matchIndicatorWidth();
                    color = selectedTextColor;
                } else {
                    titleView.setTypeface(Typeface.create(titleView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
                    indicatorView.setVisibility(View.GONE);
                    color = normalTextColor;
                }
            }

            // Title and indicator always end up with the same color, so the indicator matches the
            // text.
            titleView.setTextColor(color);
            indicatorView.setBackgroundColor(color);
        }
    }

    /**
     * The type Image category holder.
     */
    public class ImageCategoryHolder
            extends CategoryHolder {

        /**
         * The Image view.
         */
        public ImageView imageView = null;
        /**
         * The New badge view.
         */
        public ImageView newBadgeView = null;
        /**
         * The Indicator view.
         */
        public View indicatorView = null;

        /**
         * Instantiates a new Image category holder.
         *
         * @param itemView the item view
         */
        public ImageCategoryHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.imageViewCategory);
            newBadgeView = (ImageView) itemView.findViewById(R.id.imageViewCategoryNew);
            indicatorView = itemView.findViewById(R.id.item_indicator);
        }

        /**
         * Bind.
         *
         * @param position the position
         */
        @Override
        void bind(int position) {
            // The title drives both icon choice and logging; these titles must match those tested
            // in getItemViewType or a text row could reach this holder.
            String title = items.get(position).title;
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "bind " + position + " " + title);
            }
            // The badge is hidden first because holders are recycled; only the PEPSI cell shows it
            // again.
            newBadgeView.setVisibility(View.GONE);
            // Position 0 gets the favorite icon whatever its title; the other icons need an exact,
            // case-sensitive title match, and a title matching none keeps the recycled image.
            if (position == 0) {
                imageView.setImageResource(R.drawable.contents_favorite);
            } else if (TextUtils.equals(title, "New")) {
                imageView.setImageResource(R.drawable.contents_new);
            } else if (TextUtils.equals(title, "HOT")) {
                imageView.setImageResource(R.drawable.contents_hot);
            } else if (TextUtils.equals(title, "Geo")) {
                imageView.setImageResource(R.drawable.contents_geo);
            } else if (TextUtils.equals(title, "PEPSI")) {
                imageView.setImageResource(R.drawable.lol_pepsi_category);
                newBadgeView.setVisibility(View.VISIBLE);
            }

            // The selected state lets the image's drawable show its highlighted look.
            imageView.setSelected(position == selectedPosition);

            // Activated state and indicator color follow the camera ratio: gray outside full
            // ratio, white in full ratio.
            if (((MainActivity) activity).getCameraRatio() != CameraRatioType.RATIO_FULL) {
                imageView.setActivated(true);
                indicatorView.setBackgroundColor(activity.getResources().getColor(R.color.filter_slot_seekbar_progress_gray));
            } else {
                imageView.setActivated(false);
                indicatorView.setBackgroundColor(activity.getResources().getColor(R.color.white));
            }

            if (position == selectedPosition) {
                indicatorView.setVisibility(View.VISIBLE);
            } else {
                indicatorView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Bind holder.
     *
     * @param holder   the holder
     * @param position the position
     */
    public void bindHolder(final CategoryHolder holder, final int position) {
        // A zero entry means the cell has not been measured, so each position is measured once; a
        // cell that lays out to width 0 is measured again on its next bind.
        holder.bind(position);
        // remember the cell width once it has been laid out
        if (viewWidths[position] == 0) {
            ViewTreeObserver observer = holder.cellView.getViewTreeObserver();
            // Adding a listener to an observer that is no longer alive throws, so the width is
            // simply not recorded in that case.
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The observer is fetched again from the view because the one captured
                        // earlier may no longer be alive by the time layout happens.
                        holder.cellView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        viewWidths[position] = holder.cellView.getWidth();
                    }
                });
            }
        }
    }

    /**
     * Create holder category holder.
     *
     * @param parent   the parent
     * @param viewType the view type
     * @return the category holder
     */
    public CategoryHolder createHolder(ViewGroup parent, int viewType) {
        CategoryHolder holder = null;
        // Type 1 inflates the image cell; any other value, including the 2 returned by
        // getItemViewType, inflates the text cell.
        if (viewType == 1) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_category_image, parent, false);
            holder = new ImageCategoryHolder(root);
        } else {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_category, parent, false);
            holder = new TextCategoryHolder(root);
        }

        return holder;
    }

    /**
     * Gets item view type.
     *
     * @param position the position
     * @return the item view type
     */
    @Override
    public int getItemViewType(int position) {
        String title = items.get(position).title;
        // Titles are compared exactly and case-sensitively; for example a row titled "Hot" at
        // position 3 returns 2 and gets a text cell.
        if (position == 0
                || TextUtils.equals(title, "New")
                || TextUtils.equals(title, "HOT")
                || TextUtils.equals(title, "Geo")
                || TextUtils.equals(title, "PEPSI")) {
            return 1;
        }
        return 2;
    }

    /**
     * Sets selected position.
     *
     * @param position the position
     */
    public void setSelectedPosition(int position) {
        // Both rows are notified so the old one drops its highlight and the new one gains it; when
        // they are equal the same row is simply notified twice.
        int oldPosition = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(oldPosition);
        notifyItemChanged(selectedPosition);
    }

    /**
     * Gets view width.
     *
     * @param position the position
     * @return the view width
     */
    public int getViewWidth(int position) {
        // A missing array or an out-of-range position answers 0, the same as an unmeasured cell,
        // with a warning only when logging is enabled.
        if (viewWidths != null && position >= 0 && position < viewWidths.length) {
            return viewWidths[position];
        } else {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logWarning(TAG, "getViewWidth outOfIndex = " + position);
            }
        }
        return 0;
    }

    /**
     * Gets view offset.
     *
     * @param position the position
     * @return the view offset
     */
    public int getViewOffset(int position) {
        // The sum includes the cell at position itself, so it gives that cell's right edge; for
        // widths 100, 80, 120 and position 1 the result is 100 + 80 = 180, and an unmeasured cell
        // adds 0.
        if (viewWidths != null && position >= 0 && position < viewWidths.length) {
            int offset = 0;
            for (int i = 0; i <= position; ++i) {
                offset += viewWidths[i];
            }
            return offset;
        }
        return 0;
    }
}
