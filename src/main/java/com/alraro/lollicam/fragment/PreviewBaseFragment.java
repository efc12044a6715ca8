/*
 * Forms the base for preview pages: subclasses supply name, preparation, readiness, refresh, touch
 * handling and release. The base adds random index orderings and sends Preview enter and exit
 * analytics events on resume and pause.
 */
package com.alraro.lollicam.fragment;

import android.view.MotionEvent;

import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class PreviewBaseFragment extends BaseFragment {

    protected String title = null;
    protected boolean showing = false;

    public String getTitle() {
        return title;
    }

    public abstract String getName();
    public abstract void prepare();
    public abstract boolean isReady();
    public abstract void refresh();
    public abstract void handleTouch(MotionEvent event);
    public abstract void release();

    /**
     * Builds a random permutation of 0..size-1 by drawing until an unseen index appears. contains
     * is a linear scan, so the cost grows quickly with size. A size of 0 or less gives an empty
     * list.
     */
    protected List<Integer> randomIndices(int size) {
        List<Integer> indices = new ArrayList<>();

        int count = 0;
        Random r = new Random();
        while (count < size) {
            int idx = r.nextInt(size);
            if (indices.contains(idx) == false) {
                indices.add(idx);
                count += 1;
            }
        }
        return indices;
    }

    /**
     * Keeps 0..prefixCount-1 in order and appends the remaining indices shuffled. For example,
     * prefix 2 and size 5 gives 0, 1, then 2, 3 and 4 in random order. When prefixCount is size or
     * more, only the prefix is returned.
     */
    protected List<Integer> randomIndicesWithPrefix(int prefixCount, int size) {
        List<Integer> indices = new ArrayList<>();

        int count = 0;

        for (int idx = 0; idx < prefixCount; ++idx) {
            indices.add(idx);
        }
        count += prefixCount;

        Random r = new Random();
        while (count < size) {
            int idx = r.nextInt(size);
            if (indices.contains(idx) == false) {
                indices.add(idx);
                count += 1;
            }
        }
        return indices;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.sendEvent("Preview", "Preview_Enter");
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.sendEvent("Preview", "Preview_Exit");
    }
}
