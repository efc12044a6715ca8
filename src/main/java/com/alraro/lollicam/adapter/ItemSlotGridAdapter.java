/*
 * Backs one category page of slots in a RecyclerView grid. It maps adapter positions onto the
 * category's ContentItem list plus up to two leading slots: a download-all header, shown while any
 * item's checksum is not "normal", and a marketing slot for the marketing category. getItemCount
 * recomputes hasHeader and amway, and toItemIndex, toAdapterPosition and getItemViewType all read
 * those fields, so position conversions follow the most recent count. The Geo category and the
 * single-slot category skip all of this with fixed layouts. notifyDownloadUpdate refreshes
 * download state and inserts or removes the header through the handler, shifting the saved
 * selection by one.
 */
package com.alraro.lollicam.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.data.ContentItem;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.enums.CameraRatioType;
import com.alraro.lollicam.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Item slot grid adapter for LolliCam MainActivity.
 *
 */
public class ItemSlotGridAdapter extends RecyclerView.Adapter {

    private static final String TAG = "ItemSlotGridAdapter";

    /**
     * View type codes returned by getItemViewType; layoutForType and holderForType map each code
     * to a layout and a holder, and the pager's span lookup reads the single-slot and marketing
     * codes.
     */
    static final int VIEW_TYPE_ITEM_UPPER = 0;
    static final int VIEW_TYPE_ITEM = 1;
    static final int VIEW_TYPE_DOWNLOAD_ALL = 2;
    static final int VIEW_TYPE_PEPSI = 3;
    static final int VIEW_TYPE_GEO = 4;
    static final int VIEW_TYPE_MARKETING = 5;

    /**
     * Common base so onBindViewHolder can cast any holder and call bind with its adapter position;
     * subclasses read adapter state such as items and selectedPositions directly.
     */
    public abstract class BaseItemViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public BaseItemViewHolder(View view) {
            super(view);
            root = view;
        }
        abstract void bind(int position);
    }

    /**
     * Holder for normal item slots in both the upper and regular layouts, showing a square or
     * circular thumbnail, a download or retry icon, a spinning downloading indicator and a
     * selection mark, all chosen from the item's checksum and the adapter's selection list.
     */
    public class ItemViewHolder extends BaseItemViewHolder {
        public final SimpleDraweeView thumbnail;
        public final SimpleDraweeView circleThumbnail;
        public final ImageView statusIcon;
        public final ImageView downloadingIcon;
        public final ImageView statusBackground;
        public final ImageView selectedIcon;
        public ContentItem item;

        public ItemViewHolder(View view) {
            super(view);
            thumbnail = (SimpleDraweeView) view.findViewById(R.id.item_img);
            circleThumbnail = (SimpleDraweeView) view.findViewById(R.id.item_img_circle);
            statusIcon = (ImageView) view.findViewById(R.id.item_status);
            downloadingIcon = (ImageView) view.findViewById(R.id.item_downloading);
            statusBackground = (ImageView) view.findViewById(R.id.imageViewItemStatusBg);
            selectedIcon = (ImageView) view.findViewById(R.id.item_selected);
        }

        @Override
        void bind(int position) {
            // position counts the leading header and marketing slots, so it is converted first;
            // e.g. with both slots present, position 5 reads item index 3.
            int index = toItemIndex(position);
            item = items.get(index);
            // Ids starting with "ID_" load a local file into the circular view, while other items
            // load imageUrl into the square view; both branches set the visibility of both views
            // because a recycled holder may have shown the other kind.
            if (item.id != null && item.id.startsWith("ID_")) {
                // item is doodling
                String thumbPath = thumbnailPath(item);
                if (SLConfig.isLoggingEnabled()) SLLog.logDebug(TAG, "id(doo)=" + item.id + ", thumb=" + thumbPath + ", position=" + position);

                circleThumbnail.setImageURI(Uri.fromFile(new File(thumbPath)));
                circleThumbnail.setVisibility(View.VISIBLE);
                thumbnail.setVisibility(View.GONE);
            } else {
                // item is not doodling
                thumbnail.setImageURI(Uri.parse(item.imageUrl));
                thumbnail.setBackgroundColor(Color.TRANSPARENT);

                circleThumbnail.setVisibility(View.GONE);
                thumbnail.setVisibility(View.VISIBLE);
            }

            // status icon
            if (TextUtils.equals(item.checksum, "need_download") ||
                    TextUtils.equals(item.checksum, "need_update")) {
                // need_download and need_update share the download icon, failed shows the retry
                // icon, and any other checksum hides the icon but keeps its space.
                statusIcon.setVisibility(View.VISIBLE);
                statusIcon.setImageResource(R.drawable.lol_thumbnail_download);

            } else if (TextUtils.equals(item.checksum, "failed")) {
                statusIcon.setVisibility(View.VISIBLE);
                statusIcon.setImageResource(R.drawable.lol_thumbnail_re_download);

            } else {
                statusIcon.setVisibility(View.INVISIBLE);

            }

            // downloading icon
            if (TextUtils.equals(item.checksum, "downloading")) {
                downloadingIcon.setVisibility(View.VISIBLE);
                // Clearing before starting restarts the rotation on a recycled view, and the else
                // branch clears it so a reused view does not keep spinning once the download ends.
                downloadingIcon.clearAnimation();
                downloadingIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotation_record));
                statusBackground.setVisibility(View.VISIBLE);
            } else {
                downloadingIcon.clearAnimation();
                downloadingIcon.setVisibility(View.GONE);
                statusBackground.setVisibility(View.GONE);
            }

            // selected
            if (selectedPositions.contains(position)) {
                // selectedPositions holds adapter positions, not item indexes. The mark is
                // activated except in the full camera ratio, and this cast requires the context to
                // be a MainActivity.
                if (((MainActivity) context).getCameraRatio() == CameraRatioType.RATIO_FULL) {
                    selectedIcon.setActivated(false);
                } else {
                    selectedIcon.setActivated(true);
                }
                selectedIcon.setVisibility(View.VISIBLE);
            } else {
                selectedIcon.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Concatenates the doodling directory, the id with every "ID_" removed, "/" and imageUrl,
         * with no separator added after the directory; e.g. id "ID_42" and imageUrl "t.png" give
         * the directory followed by "42/t.png". A null id leaves that part empty.
         */
        private String thumbnailPath(ContentItem doodlingItem) {
            String fileName = "";
            String id = "";
            if (doodlingItem.id != null) id = doodlingItem.id.replace("ID_", "");
            String imageUrl = doodlingItem.imageUrl;
            fileName = FileUtils.getDoodlingDir() + id + "/" + imageUrl;
            return fileName;
        }
    }

    /**
     * Holder for the single full-width slot of the single-slot category; bind only sizes the slot
     * and shows its icon.
     */
    public class PepsiViewHolder extends BaseItemViewHolder {
        ImageView image = null;
        ImageView iconImage = null;
        View pepsiRoot;

        public PepsiViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.item_img);
            iconImage = (ImageView) view.findViewById(R.id.item_img_icon);
            pepsiRoot = view.findViewById(R.id.viewPepsiRoot);
        }

        @Override
        void bind(int position) {
            // The root's height is set from the item fragment height reported by the activity,
            // which must be a MainActivity; the layout params object is changed in place.
            int h = ((MainActivity) activity).getItemFragmentHeight();
            ViewGroup.LayoutParams pepsiRootParams = pepsiRoot.getLayoutParams();
            pepsiRootParams.height = h;

            // Clears any animation left on a recycled icon before showing it.
            iconImage.clearAnimation();
            iconImage.setVisibility(View.VISIBLE);

            if (SLConfig.isLoggingEnabled()) SLLog.logDebug(TAG, "pepsi slot (idle)");
        }
    }


    /**
     * Holder for the download-all header at position 0. It is selected while anyDownloading is
     * true, a flag only notifyDownloadUpdate refreshes, and it is activated except in the full
     * camera ratio.
     */
    public class DownloadAllViewHolder extends BaseItemViewHolder {
        private ImageView downloadAllImage;

        public DownloadAllViewHolder(View view) {
            super(view);
            downloadAllImage = (ImageView) view.findViewById(R.id.download_all_img);
        }

        @Override
        void bind(int position) {
            if (((MainActivity) context).getCameraRatio() == CameraRatioType.RATIO_FULL) {
                downloadAllImage.setActivated(false);
            } else {
                downloadAllImage.setActivated(true);
            }


            if (anyDownloading)
                root.setSelected(true);
            else
                root.setSelected(false);
        }
    }


    /**
     * Holder for the Geo category's four slots: a position with an item shows it much like
     * ItemViewHolder, and a position past the end of the list shows a placeholder drawable chosen
     * by position.
     */
    public class GeoViewHolder extends BaseItemViewHolder {
        public final SimpleDraweeView thumbnail;
        public final ImageView statusIcon;
        public final ImageView downloadingIcon;
        public final ImageView statusBackground;
        public final ImageView selectedIcon;
        public ContentItem item;

        public GeoViewHolder(View view) {
            super(view);
            thumbnail = (SimpleDraweeView) view.findViewById(R.id.item_img);
            statusIcon = (ImageView) view.findViewById(R.id.item_status);
            downloadingIcon = (ImageView) view.findViewById(R.id.item_downloading);
            statusBackground = (ImageView) view.findViewById(R.id.imageViewItemStatusBg);
            selectedIcon = (ImageView) view.findViewById(R.id.item_selected);
        }

        @Override
        void bind(int position) {
            // Geo never gets header or marketing slots: hasNonNormalItems returns false for it and
            // getItemCount returns before amway is set, so toItemIndex returns the position
            // unchanged here.
            if (position < items.size()) {
                int index = toItemIndex(position);
                if (SLConfig.isLoggingEnabled()) SLLog.logDebug(TAG, "bind geo item " + position + " " + index + " " + hasHeader);

                item = items.get(index);

                thumbnail.setImageURI(Uri.parse(item.imageUrl));
                thumbnail.setBackgroundColor(Color.TRANSPARENT);
                thumbnail.setVisibility(View.VISIBLE);

                // status icon
                if (TextUtils.equals(item.checksum, "need_download") ||
                        TextUtils.equals(item.checksum, "need_update")) {
                    statusIcon.setVisibility(View.VISIBLE);
                    statusIcon.setImageResource(R.drawable.lol_thumbnail_download);

                } else if (TextUtils.equals(item.checksum, "failed")) {
                    statusIcon.setVisibility(View.VISIBLE);
                    statusIcon.setImageResource(R.drawable.lol_thumbnail_re_download);

                } else {
                    statusIcon.setVisibility(View.INVISIBLE);

                }

                // downloading icon
                if (TextUtils.equals(item.checksum, "downloading")) {
                    downloadingIcon.setVisibility(View.VISIBLE);
                    downloadingIcon.clearAnimation();
                    downloadingIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotation_record));
                    statusBackground.setVisibility(View.VISIBLE);
                } else {
                    downloadingIcon.clearAnimation();
                    // Unlike ItemViewHolder, hidden indicators here use INVISIBLE and keep their
                    // space in the layout.
                    downloadingIcon.setVisibility(View.INVISIBLE);
                    statusBackground.setVisibility(View.INVISIBLE);
                }

                // selected
                if (selectedPositions.contains(position)) {
                    if (((MainActivity) context).getCameraRatio() == CameraRatioType.RATIO_FULL){
                        selectedIcon.setActivated(false);
                    } else {
                        selectedIcon.setActivated(true);
                    }
                    selectedIcon.setVisibility(View.VISIBLE);
                } else {
                    selectedIcon.setVisibility(View.INVISIBLE);
                }
            }
            else {
                if (SLConfig.isLoggingEnabled()) SLLog.logDebug(TAG, "bind geo item empty " + position + " " + hasHeader);
                // Empty slot: every indicator is hidden and the thumbnail shows a placeholder
                // picked by position; e.g. with one item, positions 1 to 3 show the second to
                // fourth placeholders.
                selectedIcon.setVisibility(View.INVISIBLE);
                downloadingIcon.setVisibility(View.INVISIBLE);
                statusBackground.setVisibility(View.INVISIBLE);
                statusIcon.setVisibility(View.INVISIBLE);
                thumbnail.setVisibility(View.VISIBLE);
                int drawRes = -1;
                if (position == 0) drawRes = R.drawable.geo_slot_d_1;
                else if (position == 1) drawRes = R.drawable.geo_slot_d_2;
                else if (position == 2) drawRes = R.drawable.geo_slot_d_3;
                else if (position == 3) drawRes = R.drawable.geo_slot_d_4;
                else if (position == 4) drawRes = R.drawable.geo_slot_d_5;

                // The res:/ URI form loads an app resource by its id through the same image view
                // used for remote thumbnails.
                thumbnail.setImageURI(Uri.parse("res:/" + drawRes));
            }
        }
    }

    /**
     * Holder for the marketing slot. Unregistered users see the marketing button; registered users
     * see the underlined member button with their stored code, or a non-member label when the code
     * is empty.
     */
    public class MarketingViewHolder extends BaseItemViewHolder {
        Button marketingButton;
        Button memberButton;

        public MarketingViewHolder(View view) {
            super(view);
            marketingButton = (Button) view.findViewById(R.id.marketing_button);
            memberButton = (Button) view.findViewById(R.id.marketing_member_button);
            // OR-ing the underline into the existing paint flags keeps any other flags on the
            // button.
            memberButton.setPaintFlags(memberButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        @Override
        void bind(int position) {

            // Registration state and code are read from preferences on every bind, so a rebind
            // picks up changes made elsewhere.
            boolean registered = AppPreferences.getInstance(context).isMarketingAmwayRegistered();
            String code = AppPreferences.getInstance(context).getMarketingAmwayCode();

            if (registered) {
                marketingButton.setVisibility(View.GONE);
                memberButton.setVisibility(View.VISIBLE);

                if (code.isEmpty()) {
                    memberButton.setText(context.getString(R.string.marketing_amway_non_member));
                } else {
                    memberButton.setText(context.getString(R.string.marketing_amway_code) + "\n" + code);
                }

                // Text colour follows the same full-ratio test the other holders use for their
                // activated state.
                if (((MainActivity) context).getCameraRatio() == CameraRatioType.RATIO_FULL) {
                    memberButton.setTextColor(Color.WHITE);
                } else {
                    memberButton.setTextColor(Color.GRAY);
                }
            } else {
                marketingButton.setVisibility(View.VISIBLE);
                memberButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Created on the constructing thread and bound to its Looper; notifyDownloadUpdate posts
     * through it, so adapter notifications run on that thread whatever thread reports a download.
     */
    private Handler handler = new Handler();
    private final Context context;
    private final Activity activity;
    /**
     * Items are held by reference from the caller, so checksum changes made on these objects show
     * up on the next bind.
     */
    private final List<ContentItem> items;
    private final String categoryType;
    /**
     * Selected slots as adapter positions, offsets of the header and marketing slots included;
     * selectItem does not filter duplicates.
     */
    private final List<Integer> selectedPositions = new ArrayList<>();
    /**
     * hasHeader and amway are recomputed in getItemCount, while anyDownloading is set only in
     * notifyDownloadUpdate.
     */
    private boolean anyDownloading = false;
    private boolean amway=false;
    private boolean hasHeader=false;
    public boolean hasHeader() {
        return hasHeader;
    }
    /**
     * Takes an adapter position and converts it, so only item slots should be passed, because
     * position 0 maps to index -1 when only the header is present. Only need_download and
     * need_update count, so failed or downloading items are not picked.
     */
    public boolean needsDownload(int position) {
        int index = toItemIndex(position);
        ContentItem doodlingItem = items.get(index);
        if (SLConfig.isLoggingEnabled()) SLLog.logDebug(TAG,"download " + doodlingItem.checksum);
        return (TextUtils.equals(doodlingItem.checksum, "need_download") ||
                TextUtils.equals(doodlingItem.checksum, "need_update"));
    }

    /**
     * categoryType fixes the layout mode for the adapter's lifetime; context is cast to
     * MainActivity in several binds, and activity supplies the fragment height.
     */
    public ItemSlotGridAdapter(Context context, Activity activity, String categoryType, List<ContentItem> items) {
        this.items = items;
        this.categoryType = categoryType;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Besides counting, this refreshes hasHeader and amway and shifts the selection when the
     * header appears or disappears, so it must run before positions are converted. E.g. six items,
     * one of them need_download, in the marketing category give 6 + 1 + 1 = 8.
     */
    @Override
    public int getItemCount() {
        // pepsi has 1 view (the category is titled "PEPSI" elsewhere, so the case is ignored)
        if ("pepsi".equalsIgnoreCase(categoryType)) {
            return 1;
        }

        // Geo always has four slots whatever the list size: items past the fourth are not shown,
        // and missing ones get placeholders.
        if (TextUtils.equals(categoryType, "Geo")) {
            return 4;
        }

        int itemCount = items.size();
        boolean header = hasNonNormalItems();
        // Shifting before storing the new flag keeps saved positions on the same items;
        // notifyDownloadUpdate stores the flag itself, so no second shift happens here after it.
        if (header != hasHeader) shiftSelection(header);
        hasHeader = header;
        amway = isAmway();

        // download all
        if (hasHeader) itemCount += 1;

        // marketing
        if (amway) itemCount += 1;

        return itemCount;
    }

    /**
     * Returns the adapter position of the first item whose non-null id equals the given one, or -1
     * when none matches.
     */
    public int findPosition(String id) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).id != null && items.get(i).id.equals(id)) {
                return toAdapterPosition(i);
            }
        }
        return -1;
    }

    /**
     * Convert from position in adapter to index in item list.
     */
    public int toItemIndex(int position) {
        // Leading slots are not items: with both slots, positions 0 and 1 come back unchanged, and
        // with marketing only, position 0 does. With the header only, position 0 gives -1 and
        // position 3 gives index 2.
        if (hasHeader && amway) {
            if (position >= 2) return position - 2;
        } else if (hasHeader) {
            return position - 1;
        } else if (!hasHeader && amway) {
            if (position >= 1) return position - 1;
        }

        return position;
    }

    /**
     * Convert from index in list to position in adapter.
     */
    public int toAdapterPosition(int index) {
        // Inverse of toItemIndex for item indexes, adding one per leading slot; e.g. index 2
        // becomes 4 when both header and marketing are shown.
        if (hasHeader && amway) {
            return index + 2;
        } else if (hasHeader && !amway) {
            return index + 1;
        } else if (!hasHeader && amway) {
            return index + 1;
        }
        return index;
    }

    /**
     * Inflates the layout for viewType without attaching it, then wraps it in the matching holder;
     * an unknown type yields layout id -1.
     */
    public BaseItemViewHolder createHolder(ViewGroup parent, int viewType) {
        int layoutId = layoutForType(viewType);
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return holderForType(view, viewType);
    }

    public void bindHolder(BaseItemViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemViewType(int position) {
        if ("pepsi".equalsIgnoreCase(categoryType)) {
            return VIEW_TYPE_PEPSI;
        }

        if (TextUtils.equals(categoryType, "Geo")) {
            return VIEW_TYPE_GEO;
        }

        // With a marketing slot the order is header, marketing, then regular items, with no upper
        // layout. Otherwise positions below 5 use the upper layout, e.g. header only gives the
        // header at 0 and upper items at 1 to 4.
        if (hasHeader && amway) {
            if (position == 0) return VIEW_TYPE_DOWNLOAD_ALL;
            else if (position == 1) return VIEW_TYPE_MARKETING;
            return VIEW_TYPE_ITEM;
        } else if (hasHeader && !amway) {
            if (position == 0) return VIEW_TYPE_DOWNLOAD_ALL;
            else if (position < 5) return VIEW_TYPE_ITEM_UPPER;
            return VIEW_TYPE_ITEM;
        } else if (!hasHeader && amway) {
            if (position == 0) return VIEW_TYPE_MARKETING;
            return VIEW_TYPE_ITEM;
        } else {
            if (position < 5) return VIEW_TYPE_ITEM_UPPER;
            return VIEW_TYPE_ITEM;
        }
    }

    private int layoutForType(int viewType) {
        switch (viewType) {
            case VIEW_TYPE_DOWNLOAD_ALL:
                return R.layout.cell_category_download;
            case VIEW_TYPE_ITEM_UPPER:
                return R.layout.cell_item_upper;
            case VIEW_TYPE_ITEM:
                return R.layout.cell_item;
            case VIEW_TYPE_PEPSI:
                return R.layout.cell_item_pepsi;
            case VIEW_TYPE_GEO:
                return R.layout.cell_item_pepsi_geo;
            case VIEW_TYPE_MARKETING:
                return R.layout.cell_category_marketing;

        }
        return -1;
    }

    /**
     * ITEM and ITEM_UPPER share ItemViewHolder and differ only in the layout inflated.
     */
    private BaseItemViewHolder holderForType(View view, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_ITEM:
            case VIEW_TYPE_ITEM_UPPER:
                return new ItemViewHolder(view);
            case VIEW_TYPE_DOWNLOAD_ALL:
                return new DownloadAllViewHolder(view);
            case VIEW_TYPE_PEPSI:
                return new PepsiViewHolder(view);
            case VIEW_TYPE_MARKETING:
                return new MarketingViewHolder(view);
            case VIEW_TYPE_GEO:
                return new GeoViewHolder(view);
        }
        return null;
    }

    /**
     * Takes an adapter position and redraws only that slot; selecting a position twice stores it
     * twice, so one deselect leaves it selected.
     */
    public void selectItem(int position) {
        selectedPositions.add(position);
        notifyItemChanged(position);

    }

    public void deselectItem(int position) {
        try {
            // The Object cast removes by value rather than by list index; e.g. deselecting 3 drops
            // the entry 3, not the fourth entry.
            selectedPositions.remove((Object) position);
            notifyItemChanged(position);
        } catch (UnsupportedOperationException e) {
            SLLog.logErrorWithTrace("ItemSlotGridAdapter", "Deselection of item is failed.", e);
        }
    }

    /**
     * True when any item's checksum is not "normal", null included; an empty list or the Geo
     * category gives false, so there is no download-all header.
     */
    private boolean hasNonNormalItems() {
        if (categoryType != null && TextUtils.equals(categoryType,"Geo")) return false;
        for (ContentItem item : items) {
            if (!TextUtils.equals(item.checksum, "normal")) return true;
        }
        return false;
    }

    /**
     * Only this exact, case-sensitive category type gets the marketing slot.
     */
    public boolean isAmway(){
        if(categoryType!=null&&TextUtils.equals(categoryType,"Amway"))
        {
            return true;
        }
        return false;
    }


    /**
     * True if any item's checksum is "downloading"; drives the header's selected state.
     */
    private boolean hasDownloading() {
        for (ContentItem item : items) {
            if (TextUtils.equals(item.checksum, "downloading")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shift selected positions when the header item is added or removed.
     * @param add true means one more header item.
     */
    private void shiftSelection(boolean add) {
        if (SLConfig.isLoggingEnabled()) SLLog.logDebug(TAG,"handleSelectedIndex " + add);
        // The list is copied before clearing so each old position is read exactly once; e.g. [3,
        // 7] becomes [4, 8] when the header is added and [2, 6] when it is removed.
        List<Integer> old = new ArrayList<>();
        old.addAll(selectedPositions);

        selectedPositions.clear();
        for (Integer beforeIndex : old) {
            int afterIndex;
            if (add) afterIndex = beforeIndex + 1;
            else afterIndex = beforeIndex - 1;
            selectedPositions.add(afterIndex);
            if (SLConfig.isLoggingEnabled()) SLLog.logDebug(TAG,"update " + beforeIndex + "->" + afterIndex);
        }
        old.clear();
    }

    /**
     * Treats the argument as an adapter position. The posted work refreshes that slot, recomputes
     * anyDownloading, and inserts or removes the header at 0 with the selection shifted when the
     * need for a header changes.
     */
    public void notifyDownloadUpdate(final int position) {
        if (SLConfig.isLoggingEnabled()) SLLog.logDebug(TAG,"onDownloadItemSlotUpdate: position= " + position);

        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyItemChanged(position);
                anyDownloading = hasDownloading();

                if (!hasHeader && hasNonNormalItems()) {
                    hasHeader = true;
                    shiftSelection(true);
                    int headerPosition = 0;
                    notifyItemInserted(headerPosition);
                } else if (!hasNonNormalItems() && hasHeader) {
                    hasHeader = false;
                    shiftSelection(false);
                    int headerPosition = 0;
                    notifyItemRemoved(headerPosition);
                } else if (hasDownloading()) {
                    anyDownloading = true;
                } else {
                    anyDownloading = false;
                    notifyItemChanged(position);
                }
                // Every branch ends in a full refresh, which rebinds all slots, including the
                // header's selected state and the items moved by the header.
                notifyDataSetChanged();
            }
        });
    }
}
