/*
 * Prepares the camera's bundle files on a background thread and reports the outcome on the main
 * thread. unzipBundle first deletes two stale files from the destination folder. It may clear the
 * empty watermark file, and the first time the encrypt flag is unset it marks every "normal"
 * database item as "need_update". When the version flag is set, it copies seven named assets into
 * the destination folder and then rebuilds the watermark and image files. notifyProgress and
 * handlePostExecute forward progress and completion to optional listeners, and handlePostExecute
 * sets the flag that isFinished reads.
 */
package com.alraro.lollicam.task;

import android.content.Context;
import android.os.AsyncTask;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.database.PixbeeDatabaseHelper;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.ContentItem;
import com.alraro.lollicam.utils.DensityUtils;
import com.alraro.lollicam.utils.FileUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import net.lingala.zip4j.io.ZipInputStream;

public class UnzipBundleTask extends AsyncTask<String, Integer, Boolean> {

    private Context context;
    /**
     * The value unzipBundle returns; it starts false and becomes true only when every asset copy
     * and the whole watermark step succeed.
     */
    private boolean unzipSucceeded;
    private OnUnzipProgressListener progressListener;
    private OnUnzipFinishedListener finishListener;
    /**
     * Set on the main thread in handlePostExecute, so isFinished turns true only after the
     * background work has returned.
     */
    private boolean finished;

    public UnzipBundleTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        notifyProgress(values);
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        return unzipBundle(strings);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        handlePostExecute(result);
    }

    /**
     * Runs on the AsyncTask worker thread. strings[1] is always read as the destination folder;
     * when the version flag is set, strings[3] through strings[9] are also read as asset names, so
     * the array then needs at least ten entries.
     */
    protected Boolean unzipBundle(String... strings) {
        if(SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("UnzipBundleAsyncTask", "doInBackgroud");
        }
        String destLocation = strings[1];

        // Both files are deleted on every run, before any preference is checked.
        FileUtils.deleteFile(destLocation + "/model.bin");
        FileUtils.deleteFile(destLocation + "/haarcascade_frontalface_alt2.xml");
        // Runs again on each task until the empty-watermark flag is set; this method never sets
        // that flag itself.
        if(!AppPreferences.getInstance(context).isEmptyWatermarkDeleted()) {
            clearBundles();
        }

        if(!AppPreferences.getInstance(context).isEncryptUpdated()) {
            // One-time database migration: items stored with status "normal" are rewritten as
            // "need_update" through insertItems.
            List<ContentItem> items = PixbeeDatabaseHelper.getInstance(context).getItemsByStatus("normal");
            if (items != null && items.size() > 0) {
                if(SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug("UnzipBundleAsyncTask", "update database for new items " + items.size());
                }
                for (ContentItem item : items) {
                    item.setStatus("need_update");
                }
                PixbeeDatabaseHelper.getInstance(context).insertItems(items);
            } else {
                if(SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug("UnzipBundleAsyncTask", "no items to update");
                }
            }
            // The flag is set even when no items matched, so the migration is not retried on later
            // runs.
            AppPreferences.getInstance(context).setEncryptUpdated();
        }

        ZipInputStream zipInputStream = null;
        OutputStream outputStream = null;

        byte[] buffer = new byte[4096];
        try {
            // If the flag is unset, nothing is copied and unzipSucceeded keeps its value (false on
            // a fresh task), so the watermark step is skipped and the task returns false.
            if (AppPreferences.getInstance(context).isVersionUpdated()) {
                String destFile = destLocation + "/" + strings[3];
                // Each asset is copied under its own name into the destination folder; for
                // example, asset name "a.dat" with strings[1] "/x" becomes "/x/a.dat".
                unzipSucceeded = FileUtils.copyAssetToFile(context, strings[3], destFile, buffer);

                destFile = destLocation + "/" + strings[4];
                // The non-short-circuit &= lets every remaining copy run after one reports false,
                // yet the combined flag stays false; an exception instead skips the rest and lands
                // in the catch below.
                unzipSucceeded &= FileUtils.copyAssetToFile(context, strings[4], destFile, buffer);

                destFile = destLocation + "/" + strings[5];
                unzipSucceeded &= FileUtils.copyAssetToFile(context, strings[5], destFile, buffer);

                destFile = destLocation + "/" + strings[6];
                unzipSucceeded &= FileUtils.copyAssetToFile(context, strings[6], destFile, buffer);

                destFile = destLocation + "/" + strings[7];
                unzipSucceeded &= FileUtils.copyAssetToFile(context, strings[7], destFile, buffer);

                destFile = destLocation + "/" + strings[8];
                unzipSucceeded &= FileUtils.copyAssetToFile(context, strings[8], destFile, buffer);

                destFile = destLocation + "/" + strings[9];
                unzipSucceeded &= FileUtils.copyAssetToFile(context, strings[9], destFile, buffer);
            }
        } catch (Exception e) {
            unzipSucceeded = false;
            if(SLConfig.isLoggingEnabled()) {
                SLLog.logErrorWithTrace("UnzipBundleAsyncTask", "unZipFile=>" + e.getMessage(), e);
            }
        }

        // The watermark step runs only when every asset copy reported success.
        if (unzipSucceeded) {
            // Cleared first, so an exception anywhere in this block leaves the task result false.
            unzipSucceeded = false;
            try {
                FileUtils.deleteWatermarkFiles(context);

                // This result is only logged; a failed watermark unzip does not change the task
                // result.
                boolean result = FileUtils.unzipInsideBundle(context, "watermark.zip");

                if(SLConfig.isLoggingEnabled()) {
                    if(result) {
                        SLLog.logDebug("UnzipBundleAsyncTask", "unzip bundle watermark success.");
                    } else {
                        SLLog.logErrorMessage("UnzipBundleAsyncTask", "unzip bundle watermark failed.");
                    }
                }

                // The image always goes under the app's files directory, whatever destination
                // folder the caller passed.
                String destFile = context.getFilesDir().getAbsolutePath() + "/.bundles/images";
                destFile = destFile + "/" + "original.png";
                // The return value is ignored, so a failed copy of this image still lets the step
                // succeed.
                FileUtils.copyAssetToFile(context, "original.png", destFile, buffer);
                AppPreferences.getInstance(DensityUtils.getAppContext(context)).saveImageFilesVersion(SLConfig.getVersionCode());
                unzipSucceeded = true;

            } catch (Exception e) {
                e.printStackTrace();
                if(SLConfig.isLoggingEnabled()) {
                    SLLog.logErrorMessage("UnzipBundleAsyncTask", "" + e.getMessage());
                }
            } finally {
                try {
                    // Both streams are still null here, so this call closes nothing.
                    closeQuietly(zipInputStream, outputStream);
                } catch (IOException e) {
                    if(SLConfig.isLoggingEnabled()) {
                        SLLog.logErrorMessage("UnzipBundleAsyncTask", "" + e.getMessage());
                    }
                }
            }
        }
        return unzipSucceeded;
    }

    /**
     * Called on the main thread through onProgressUpdate; only the first value is logged and
     * forwarded.
     */
    protected void notifyProgress(Integer... values) {
        super.onProgressUpdate(values);
        if(SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("UnzipBundleAsyncTask", "onProgressUpdate " + values[0] + " " + progressListener);
        }
        if (progressListener != null) {
            progressListener.onProgress(values[0]);
        }
    }

    protected void handlePostExecute(Boolean result) {
        super.onPostExecute(result);

        if(SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("UnzipBundleAsyncTask", "onPostExecute");
        }
        // The flag is set before the listener runs, so isFinished already returns true inside
        // onFinished; the Boolean result is not passed on.
        finished = true;
        if (finishListener != null) {
            finishListener.onFinished();
        }
    }

    /**
     * Closes the output stream before the zip stream and skips either one when it is null; an
     * IOException from the first close stops the second.
     */
    private static void closeQuietly(ZipInputStream zipInputStream, OutputStream outputStream) throws IOException {
        if (outputStream != null) {
            outputStream.close();
        }

        if (zipInputStream != null) {
            zipInputStream.close(true);
        }
    }

    public interface OnUnzipProgressListener {
        void onProgress(int percent);
    }

    public interface OnUnzipFinishedListener {
        void onFinished();
    }

    public boolean isFinished() {
        return this.finished;
    }

    private void clearBundles() {
        FileUtils.deleteEmptyWatermarkFile(this.context);
    }
}
