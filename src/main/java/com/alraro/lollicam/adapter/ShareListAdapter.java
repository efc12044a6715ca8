/*
 * Lists share targets as icon buttons, one per share intent built for a video URI. The icon map is
 * loaded once in the constructor and keyed by each intent's package. loadShareTargets swaps the
 * intent list without notifying, so the caller must refresh the list, and intentAt maps a tapped
 * position back to its intent.
 */
package com.alraro.lollicam.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.alraro.lollicam.R;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.utils.ShareUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShareListAdapter extends RecyclerView.Adapter {

    public static class ShareViewHolder extends RecyclerView.ViewHolder {
        public ImageButton shareButton;

        public ShareViewHolder(View view) {
            super(view);
            shareButton = (ImageButton) view.findViewById(R.id.share_img);
        }
    }

    private Context context;
    private Map<String, Integer> iconMap;
    /**
     * Starts empty so the count is zero until loadShareTargets runs.
     */
    private List<Intent> shareIntents = new ArrayList<>();

    public ShareListAdapter(Context context) {
        this.context = context;
        this.iconMap = ShareUtils.getShareIcons(context);
    }

    public void loadShareTargets(String videoUri) {
        shareIntents = ShareUtils.buildShareIntents(context, videoUri);
    }

    /**
     * Uses the same position as the button, so it must be read against the list that was last
     * bound.
     */
    public Intent intentAt(int position) {
        return shareIntents.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ShareViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        if (SLConfig.isLoggingEnabled()) SLLog.logDebug("ShareList ", "getItemCount " + shareIntents.size());
        return shareIntents.size();
    }

    public void bindHolder(ShareViewHolder holder, int position) {
        Intent intent = shareIntents.get(position);
        String packageName = intent.getPackage();
        // Every intent's package must be a key in iconMap, because the Integer is unboxed for
        // setImageResource and a missing key throws a NullPointerException.
        holder.shareButton.setImageResource(iconMap.get(packageName));
    }

    public ShareViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_share, parent, false);
        return new ShareViewHolder(view);
    }
}
