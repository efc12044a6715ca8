package com.alraro.lollicam.listener;

import android.content.Context;
import android.view.View;

/**
 * Touch listener of one sticker grid page. Taps and long presses on a cell are reported with the
 * page index set through setPageIndex and the cell's adapter position.
 */
public class ItemSlotTouchListener extends RecyclerItemTouchListener {

    public interface ItemClickListener {
        void onItemClick(View view, int page, int position);

        void onItemLongClick(View view, int page, int position);
    }

    private final PageCallback pageCallback;

    public ItemSlotTouchListener(Context context, ItemClickListener listener) {
        this(context, listener == null ? null : new PageCallback(listener));
    }

    private ItemSlotTouchListener(Context context, PageCallback pageCallback) {
        super(context, pageCallback);
        this.pageCallback = pageCallback;
    }

    public void setPageIndex(int pageIndex) {
        if (pageCallback != null) {
            pageCallback.pageIndex = pageIndex;
        }
    }

    /**
     * Adds the page index to the row callbacks.
     */
    private static class PageCallback implements RecyclerItemClickCallback {
        private final ItemClickListener listener;
        private int pageIndex = 0;

        PageCallback(ItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onItemClick(View view, int position) {
            listener.onItemClick(view, pageIndex, position);
        }

        @Override
        public void onItemLongClick(View view, int position) {
            listener.onItemLongClick(view, pageIndex, position);
        }
    }
}
