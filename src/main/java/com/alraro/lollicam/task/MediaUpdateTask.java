/*
 * Passes a saved picture's path and values array to MediaManager on an AsyncTask background
 * thread; the Void arguments are ignored and null is returned.
 */
package com.alraro.lollicam.task;

import android.os.AsyncTask;

import com.alraro.lollicam.media.MediaManager;

public class MediaUpdateTask extends AsyncTask<Void, String, Void> {
    private final String path;
    private final double[] values;

    public MediaUpdateTask(String path, double[] values) {
        this.path = path;
        this.values = values;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return updateMedia(voids);
    }

    protected Void updateMedia(Void... voids) {
        MediaManager.getInstance().onPictureSaved(path, values);
        return null;
    }
}
