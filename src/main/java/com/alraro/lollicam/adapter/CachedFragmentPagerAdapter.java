/*
 * Extends the state-saving fragment pager adapter so that live page fragments can be looked up by
 * position. instantiateItem records each fragment the base class returns in a sparse array, and
 * destroyItem removes it. As a result, getFragment returns a fragment only while the pager holds
 * that page, and null before it is created or after it is destroyed.
 */
package com.alraro.lollicam.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

public abstract class CachedFragmentPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Maps a page position to the fragment currently shown there; entries exist only between
     * instantiateItem and destroyItem for that position.
     */
    private SparseArray<Fragment> fragments;

    public CachedFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        fragments = new SparseArray<>();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        fragments.remove(position);
    }

    public Fragment getFragment(int key) {
        return fragments.get(key);
    }
}
