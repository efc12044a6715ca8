/*
 * Supplies one page per category to a ViewPager, each page a five-column RecyclerView grid with
 * its own ItemSlotGridAdapter. All pages are built once in the constructor and kept in pageHolders
 * at the same index as in categories; instantiateItem and destroyItem only attach and detach these
 * prebuilt views. Other methods take a page index and forward selection, download updates,
 * position conversions and lookups to that page's grid adapter, so page indexes and category
 * indexes are the same.
 */
package com.alraro.lollicam.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alraro.lollicam.R;
import com.alraro.lollicam.data.ContentInfo;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.listener.ItemSlotTouchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Item slot pager adapter for LolliCam MainActivity.
 *
 */
public class ItemSlotPagerAdapter extends PagerAdapter {

    private static final String TAG = "ItemSlotPagerAdapter";

    /**
     * Bundles one category's grid view, layout manager and adapter, built from the category at the
     * given index.
     */
    public class CategoryPage {
        public final GridLayoutManager layoutManager;
        public final RecyclerView recyclerView;
        public final ItemSlotGridAdapter adapter;

        /**
         * Constructs an CategoryPage with RecyclerView of inflated view.
         *
         * @param pageView inflated view.
         */
        public CategoryPage(View pageView, int index) {
            final ContentInfo category = categories.get(index);
            recyclerView = (RecyclerView) pageView;
            // Only the Geo page gets the guide background; the others clear it because every page
            // inflates the same layout.
            if (TextUtils.equals(category.title, "Geo")){
                recyclerView.setBackgroundResource(R.drawable.lol_pepsi_sticker_guide_geo);
            } else {
                recyclerView.setBackground(null);
            }

            // Five columns per row, matching the adapter's five upper slots.
            layoutManager = new GridLayoutManager(activity, 5);

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);


            // set adpater
            adapter = new ItemSlotGridAdapter(activity, activity, category.title, category.items);
            recyclerView.setAdapter(adapter);

            // The single-slot view type fills a whole row and the marketing slot takes two
            // columns, while every other slot takes one; e.g. header, marketing and two items fill
            // one row as 1 + 2 + 1 + 1 = 5.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (adapter.getItemViewType(position) == ItemSlotGridAdapter.VIEW_TYPE_PEPSI) {
                        return 5;
                    }
                    if (adapter.getItemViewType(position) == ItemSlotGridAdapter.VIEW_TYPE_MARKETING) {
                        return 2;
                    }
                    return 1;
                }
            });

        }

        /**
         * Returns null when no view is laid out at that position, for example when it is off
         * screen.
         */
        public RecyclerView.ViewHolder viewHolderAt(int position) {
            return recyclerView.findViewHolderForLayoutPosition(position);
        }

        public int slotIndexOf(String id) {
            return adapter.findPosition(id);
        }
    }

    /**
     * Filled once in the constructor, so categories added to the list later have no page and the
     * list should keep its size.
     */
    private final List<CategoryPage> pageHolders = new ArrayList<>();
    private final List<ContentInfo> categories;
    private final Activity activity;

    public ItemSlotPagerAdapter(Activity activity, List<ContentInfo> categories) {
        this.categories = categories;
        this.activity = activity;

        // Pages are inflated without a parent because the pager attaches them in instantiateItem.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < categories.size(); ++i) {
            View v = inflater.inflate(R.layout.page_item_slot, null);
            pageHolders.add(new CategoryPage(v,i));
        }
    }

    /**
     * Convert position in grid list to item index in category.
     */
    public int itemIndexOf(int page, int index) {
        return pageHolders.get(page).adapter.toItemIndex(index);
    }

    /**
     * Convert item index in category to position in grid.
     */
    public int adapterPositionOf(int page, int index) {
        return pageHolders.get(page).adapter.toAdapterPosition(index);
    }

    /**
     * @return true if given page has download all header.
     */
    public boolean hasHeader(int page) {
        return pageHolders.get(page).adapter.hasHeader();
    }

    public boolean isAmway(int page){
        return pageHolders.get(page).adapter.isAmway();
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as the key, so an identity check is enough.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pageHolders.get(position).recyclerView);
        return pageHolders.get(position).recyclerView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(pageHolders.get(position).recyclerView);
    }

    /**
     * Adds one touch listener per page, tagged with its page index; calling this again adds
     * further listeners instead of replacing them.
     */
    public void setTouchListener(ItemSlotTouchListener.ItemClickListener listener) {
        int index=0;
        for (CategoryPage p : pageHolders) {
            ItemSlotTouchListener touchListener = new ItemSlotTouchListener(activity, listener);
            touchListener.setPageIndex(index);
            p.recyclerView.addOnItemTouchListener(touchListener);
            index++;
        }
    }

    /**
     * adapterPosition is already a grid position, whereas deselectItem takes an item index and
     * converts it; negative arguments are ignored.
     */
    public void selectItem(int category, int adapterPosition) {
        if (SLConfig.isLoggingEnabled()) SLLog.logInfo(TAG, "selectItem (category=" + category + ", slot=" + adapterPosition + ")");
        if (category < 0 || adapterPosition < 0) return;

        pageHolders.get(category).adapter.selectItem(adapterPosition);
    }

    public void deselectItem(int category, int index) {
        if (SLConfig.isLoggingEnabled()) SLLog.logInfo(TAG, "deselectItem (category=" + category + ", slot=" + index + ")");
        if (category < 0 || index < 0) return;

        pageHolders.get(category).adapter.deselectItem(adapterPositionOf(category, index));
    }

    /**
     * index is passed on as an adapter position, and a category at or past the page count is
     * ignored.
     */
    public void updateItem(int category, int index) {
        if (category < pageHolders.size())
            pageHolders.get(category).adapter.notifyDownloadUpdate(index);
    }

    public void refreshFirstCategory() {
        if (pageHolders.isEmpty()) return;

        pageHolders.get(0).adapter.notifyDataSetChanged();
    }

    /**
     * Redraws the page of the last category titled Geo; nothing happens when there is none.
     */
    public void refreshGeoCategory() {
        int geoId = -1;
        for (int i = 0; i < categories.size(); i++) {
            ContentInfo info = categories.get(i);
            if (info.title.equals("Geo")) geoId = i;
        }

        if(geoId>=0) {
            pageHolders.get(geoId).adapter.notifyDataSetChanged();
        }
    }


    public RecyclerView.ViewHolder holderAt(int page, int index) {
        return pageHolders.get(page).viewHolderAt(index);
    }

    /**
     * Returns the first category whose non-null contentId matches, or -1.
     */
    public int categoryIndexOf(String contentId) {
        for (int i=0; i < categories.size(); ++i) {
            ContentInfo c = categories.get(i);
            if (c.contentId != null && c.contentId.equals(contentId))
                return i;
        }
        return -1;
    }

    public int slotIndexOf(int category, String slotId) {
        return pageHolders.get(category).slotIndexOf(slotId);
    }

    /**
     * Checks item slots only, skipping header and marketing slots, and returns the adapter
     * position of the first one needing a download or update, or -1. Calling getItemCount here
     * also refreshes the page's header state first.
     */
    public int autoDownloadTarget(int page) {
        CategoryPage holder = pageHolders.get(page);
        if (holder != null) {
            for (int i = 0; i < holder.adapter.getItemCount(); ++i) {
                if ((holder.adapter.getItemViewType(i) == ItemSlotGridAdapter.VIEW_TYPE_ITEM ||
                        holder.adapter.getItemViewType(i) == ItemSlotGridAdapter.VIEW_TYPE_ITEM_UPPER) &&
                        holder.adapter.needsDownload(i)) {

                    if (SLConfig.isLoggingEnabled()) SLLog.logDebug(TAG,"auto download " + i);
                    return i;
                }
            }
        }
        if (SLConfig.isLoggingEnabled()) SLLog.logDebug(TAG,"auto download no target");
        return -1;
    }

    /**
     * Also refreshes every grid, since the pager's own notification only revalidates its pages.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        for (CategoryPage holder : pageHolders) {
            holder.adapter.notifyDataSetChanged();
        }
    }
}
