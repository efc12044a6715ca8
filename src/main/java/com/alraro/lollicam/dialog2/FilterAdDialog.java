/*
 * Shows a translucent dialog with an animated background image and a simulated download bar that
 * fills over five seconds, then shows a completion state and closes itself. onCreate binds the
 * views and starts a background task. That task's progress callbacks run on the UI thread, set the
 * seek bar, and call updateInfoPosition to move the percentage label over the bar's thumb. At 100
 * the task hides the progress views, reveals the completion text and image, and dismisses the
 * dialog 1.5 seconds later. Back presses are swallowed, so the user cannot cancel the sequence.
 */
package com.alraro.lollicam.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.alraro.lollicam.R;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

import java.util.Locale;

public class FilterAdDialog extends Dialog {

    private static final String TAG = "b";

    private SeekBar seekBar;
    private TextView infoText;
    private TextView downloadingText;
    private TextView completeText;
    private ImageView completeImage;
    private RelativeLayout adWrapper;
    private View adView;
    private SimpleDraweeView adBackground;

    public FilterAdDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    /**
     * Does not call super, so the back key only logs and never cancels the dialog.
     */
    @Override
    public void onBackPressed() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onBackPressed");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.filter_ad_dialog);

        downloadingText = (TextView) findViewById(R.id.textViewDownloading);
        completeText = (TextView) findViewById(R.id.textViewComplete);
        completeImage = (ImageView) findViewById(R.id.imageViewComplete);
        seekBar = (SeekBar) findViewById(R.id.seekBarFilterDownload);
        infoText = (TextView) findViewById(R.id.textViewFilterDownloadInfo);
        adWrapper = (RelativeLayout) findViewById(R.id.adViewWrapper);
        adBackground = (SimpleDraweeView) findViewById(R.id.imageViewAdBg);
        adBackground.setVisibility(View.VISIBLE);

        // Loads the background from the app's own resources through Fresco's res: URI scheme;
        // auto-play animates it if the image is animated.
        AbstractDraweeController loader = Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse("res:/2131231001"))
                .setAutoPlayAnimations(true)
                .build();
        adBackground.setController(loader);

        // The thread-pool executor lets this task start without waiting behind other AsyncTasks
        // queued on the default serial executor.
        new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Takes no parameters and always returns null; only elapsed time drives it.
     */
    private class DownloadTask extends AsyncTask<String, Integer, Object> {
        @Override
        protected void onPreExecute() {
            seekBar.setProgress(0);
            updateInfoPosition();
        }

        @Override
        protected Object doInBackground(String... params) {
            long start = System.currentTimeMillis();

            int percentage = 0;

            // fake progress that reaches 100% after five seconds
            while(true) {
                try {
                    // Samples roughly every 10 ms; an interrupt is only printed and the loop goes
                    // on, since the exit depends solely on elapsed time.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                long end = System.currentTimeMillis();

                // Percentage comes from elapsed wall-clock time against five seconds: 2500 ms
                // gives 2500 / 5000 * 100 = 50.
                percentage = (int) ((end - start) / 5000.0f * 100.0f);

                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(TAG, "progress " + percentage);
                }
                // The value 100 is never published here; onPostExecute sets it directly.
                if (percentage >= 100) {
                    break;
                }

                publishProgress(percentage);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "onPostExecute ");
            }

            seekBar.setProgress(100);
            updateInfoPosition();

            seekBar.setVisibility(View.GONE);
            infoText.setVisibility(View.GONE);
            downloadingText.setVisibility(View.GONE);
            completeText.setVisibility(View.VISIBLE);
            completeImage.setVisibility(View.VISIBLE);

            // Uses the seek bar's message queue to close the dialog 1.5 seconds after the
            // completion views appear.
            seekBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 1500);

            super.onPostExecute(o);
        }

        protected void onProgressUpdate(Integer... progress) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "onProgressUpdate " + progress[0]);
            }
            seekBar.setProgress(progress[0]);
            updateInfoPosition();
        }
    }

    /**
     * Writes the percent text and centers the label over the thumb. With progress 50, max 100, bar
     * left 20 and right 620 (width 600), and a label 60 wide: x = 300 + 20 - 30 = 290. Before the
     * first layout pass every dimension is 0, so the first call from onPreExecute puts the label
     * at x 0.
     */
    private void updateInfoPosition() {
        if (infoText != null) {
            int progress = seekBar.getProgress();
            int max = seekBar.getMax();

            infoText.setText(String.format(Locale.getDefault(), "%d%%", (int)(100f * (float)progress / (float)max)));

            int infoWidth = infoText.getWidth();
            int sbWidth = seekBar.getRight() - seekBar.getLeft();

            int startPos = seekBar.getLeft();
            int x = (int) (sbWidth * (float) progress / (float) max) + startPos - infoWidth / 2;

            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "updateFilterDownloadInfoPosition " + x + " " + seekBar.getLeft() + " " + seekBar.getRight() + " " + infoWidth);
            }

            infoText.setX(x);
        }
    }

    /**
     * Removes the ad view from its wrapper only when both are set, so a detach before either
     * exists does nothing.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (adWrapper != null && adView != null) {
            adWrapper.removeView(adView);
        }
    }
}
