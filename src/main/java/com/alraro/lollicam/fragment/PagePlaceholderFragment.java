/*
 * Stands in for a pager page with an empty full-size RelativeLayout built in code, keeping its
 * page index only for debug logs. It must be made through newInstance, because onCreate reads the
 * "pos" argument and getArguments is null otherwise. setUserVisibleHint only logs the hint and
 * does not pass it to the superclass. The remaining lifecycle overrides add nothing but logging.
 */
package com.alraro.lollicam.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

public class PagePlaceholderFragment extends BaseFragment {
    /**
     * Log tag for this class, used as it stands.
     */
    private static final String TAG = "c";
    private int position;

    private RelativeLayout rootLayout;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "setUserVisibleHint " + position + " " + isVisibleToUser);
        }
    }

    public static PagePlaceholderFragment newInstance(int position) {
        PagePlaceholderFragment fragment = new PagePlaceholderFragment();

        Bundle args = new Bundle();
        args.putInt("pos", position);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Throws if the fragment was created without its arguments, since getArguments then
        // returns null.
        position = getArguments().getInt("pos");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onCreateView " + position);
        }

        rootLayout = new RelativeLayout(appContext);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(params);

        return rootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onDetach " + position);
        }
    }
}
