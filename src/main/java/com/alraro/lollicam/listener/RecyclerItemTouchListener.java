/*
 * Turns touches on a RecyclerView into row taps and long presses. onInterceptTouchEvent stores the
 * RecyclerView and passes events over a row to a GestureDetector. A tap is reported from the
 * intercept path, while a long press comes from the detector's own callback, which needs the
 * stored RecyclerView to find the row. A null callback turns off both reports.
 */
package com.alraro.lollicam.listener;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports taps and long presses on RecyclerView rows with the row view and its adapter position.
 * The filter list uses the long press to move a filter in or out of the favorites.
 */
public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {

    public interface RecyclerItemClickCallback {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private final RecyclerItemClickCallback callback;
    private final GestureDetector gestureDetector;
    private RecyclerView recyclerView;

    public RecyclerItemTouchListener(Context context, RecyclerItemClickCallback callback) {
        this.callback = callback;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true only on the tap's up makes the detector report true just then, so
                // each tap gives one click.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // recyclerView stays null until the first event is intercepted, so an earlier long
                // press is ignored.
                if (recyclerView == null || RecyclerItemTouchListener.this.callback == null) {
                    return;
                }
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    int position = recyclerView.getChildAdapterPosition(child);
                    // NO_POSITION covers a row being removed or not yet bound to the adapter.
                    if (position != RecyclerView.NO_POSITION) {
                        RecyclerItemTouchListener.this.callback.onItemLongClick(child, position);
                    }
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        this.recyclerView = recyclerView;
        View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
        // Because of the short-circuit, the detector never sees events off a row or any event
        // while there is no callback.
        if (child != null && callback != null && gestureDetector.onTouchEvent(event)) {
            int position = recyclerView.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION) {
                callback.onItemClick(child, position);
                // Only the tap's up event is consumed, so scrolling and other gestures still reach
                // the list.
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
