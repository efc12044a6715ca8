/*
 * Plays one album video in a TextureVideoView, with a circular progress spinner while loading and
 * a play button when playback does not start on its own. Both onResume and setUserVisibleHint call
 * startVideoPlayer. On the first call for a page, startVideoPlayer checks through
 * ThreadUtils.execute2 that the local file exists and then sets the video URI. Later calls reload
 * the URI only after a user tap or when Wi-Fi is available. onPrepared starts playback only for a
 * resumed, visible, user-visible page. A delayed retryRunnable calls fetchVideoUrl when playback
 * has not begun within 3000 ms.
 */
package com.alraro.lollicam.fragment;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.AlbumDetailViewActivity;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.base.ThreadUtils;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.utils.NetworkUtils;
import com.alraro.lollicam.view.TextureVideoView;

public class AlbumDetailVideoFragment extends BaseFragment {
    public static final String TAG = AlbumDetailVideoFragment.class.getSimpleName();

    private CircularProgressView progressView;
    private ImageView thumbPlayView;
    private TextureVideoView videoView;

    private String videoPath;
    private String thumbPath;
    private String filePath;

    private int position;

    /**
     * videoLoaded becomes true only after the file check succeeds and the URI is set on the UI
     * thread, and it picks the branch startVideoPlayer takes. userVisible mirrors the last
     * setUserVisibleHint value and gates onPrepared.
     */
    private boolean videoLoaded = false;
    private boolean userVisible = false;

    private OnFragmentClickListener listener;

    /**
     * Scheduled 3000 ms after a reload. onPrepared and stopVideoPlayer remove it, so it fires only
     * when preparation has not finished in time. It re-checks visibility and playing state because
     * the page may have moved off-screen meanwhile.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (isVisible() && videoView != null && !videoView.isPlaying()) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(TAG, "retryRunnable " + position + " " + videoPath + " " + thumbPath);
                }
                fetchVideoUrl();
            }
        }
    };

    public interface OnFragmentClickListener {
        void onFragmentClick();
    }

    /**
     * Playback starts only when the page becomes user-visible while already resumed; a true hint
     * that arrives earlier is covered later by onResume. A false hint, or a true one before
     * resume, stops playback and cancels any pending retry.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "setUserVisibleHint " + position);
        }
        if (isVisibleToUser && isResumed()) {
            startVideoPlayer(false, false);
        } else {
            stopVideoPlayer();
        }
    }

    /**
     * These keys ("page", "path", "filePath", "thumbPath") differ from the photo and GIF pages and
     * must match onCreate. filePath names the local file that startVideoPlayer checks, while path
     * is the URI actually played.
     */
    public static AlbumDetailVideoFragment newInstance(int pos, String filePath, String path, String thumbPath) {
        AlbumDetailVideoFragment ins = new AlbumDetailVideoFragment();
        Bundle args = new Bundle();
        args.putInt("page", pos);
        args.putString("path", path);
        args.putString("filePath", filePath);
        args.putString("thumbPath", thumbPath);
        ins.setArguments(args);
        return ins;
    }

    public void setListener(OnFragmentClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onCreate");
        }
        super.onCreate(savedInstanceState);
        position = getArguments().getInt("page", 0);
        videoPath = getArguments().getString("path");
        thumbPath = getArguments().getString("thumbPath");
        filePath = getArguments().getString("filePath");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onCreateView " + position + " " + videoPath + " " + thumbPath);
        }

        View parent = inflater.inflate(R.layout.page_album_detail_video, container, false);

        thumbPlayView = (ImageView) parent.findViewById(R.id.thumb_play);
        progressView = (CircularProgressView) parent.findViewById(R.id.progressBarLoading);
        videoView = (TextureVideoView) parent.findViewById(R.id.album_detail_view_video_view);
        videoView.setScaleX(1.00001f);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(TAG, "setOnPreparedListener " + position + " " + videoPath + " " + thumbPath);
                }
                // Preparation finished, so the pending retry is cancelled. Playback is skipped for
                // pages prepared while off-screen, such as neighbours set up by onResume, so only
                // the page in view plays sound.
                videoView.removeCallbacks(retryRunnable);
                if (isResumed() && isVisible() && userVisible) {
                    videoView.setVolume(1.f);
                    videoView.start();
                    progressView.setVisibility(View.GONE);
                    progressView.stopAnimation();
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(TAG, "onCompletion " + position + " " + videoPath + " " + thumbPath);
                }
                // Loops the video only when the activity's getPageCount() equals this page's
                // position. For example, position 3 with getPageCount() returning 3 restarts,
                // while position 2 does not. If the host is not an AlbumDetailViewActivity, pageZ
                // stays 0, so only position 0 loops.
                int pageZ = 0;
                AlbumDetailViewActivity albumDetailViewActivity = null;
                if (activity instanceof AlbumDetailViewActivity) {
                    albumDetailViewActivity = (AlbumDetailViewActivity) activity;
                    pageZ = albumDetailViewActivity.getPageCount();
                }

                if (pageZ == position) {
                    videoView.start();
                    videoView.setVolume(1.f);
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(TAG, "onError " + position + " " + i + " " + videoPath + " " + thumbPath);
                }
                progressView.setVisibility(View.GONE);
                progressView.stopAnimation();
                thumbPlayView.setVisibility(View.VISIBLE);
                // Returning true tells MediaPlayer the error was handled, so the completion
                // listener is not called. The page falls back to the play button with the spinner
                // hidden.
                return true;
            }
        });
        thumbPlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // user=true makes a loaded page reload even when Wi-Fi is unavailable.
                startVideoPlayer(true, false);
            }
        });


        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFragmentClick();
                }
            }
        });
        return parent;
    }

    @Override
    public void onResume() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onResume");
        }
        super.onResume();
        // Runs for every resumed page, visible or not; the checks in onPrepared keep off-screen
        // pages from starting.
        startVideoPlayer(false, false);
    }

    @Override
    public void onPause() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onPause");
        }
        super.onPause();
    }

    public void stopVideoPlayer() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "stopVideoPlayer " + position);
        }
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.removeCallbacks(retryRunnable);
        }
    }

    /**
     * user marks a tap on the play button. fetchedUrl=true stops a null videoPath from calling
     * fetchVideoUrl. Before onCreateView, videoView is null, so a non-null path does nothing.
     */
    public void startVideoPlayer(final boolean user, final boolean fetchedUrl) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "startVideoPlayer " + position);
        }
        if (videoPath == null) {
            if (!fetchedUrl) {
                fetchVideoUrl();
            }
        } else if (videoView != null) {
            if (!videoLoaded) {
                // Only the view calls go back through runOnUi. A missing file calls fetchVideoUrl
                // from inside the task and leaves videoLoaded false, so the next call checks the
                // file again.
                ThreadUtils.execute2(new Runnable() {
                    @Override
                    public void run() {
                        if (FileUtils.fileExists(filePath)) {
                            runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    videoView.setVideoURI(Uri.parse(videoPath));
                                    videoView.requestFocus();
                                    videoLoaded = true;
                                }
                            });
                        } else {
                            if (SLConfig.isLoggingEnabled()) {
                                SLLog.logDebug(TAG, "is not exist " + filePath);
                            }
                            fetchVideoUrl();
                        }
                    }
                });

                // Runs right after the check is queued, before it completes, so the spinner and
                // play button are hidden even if the file turns out to be missing.
                progressView.setVisibility(View.GONE);
                progressView.stopAnimation();
                thumbPlayView.setVisibility(View.GONE);
            } else {
                // videoLoaded is always true in this branch, so the test reduces to a user tap or
                // available Wi-Fi. Without either, the play button is shown and nothing is loaded.
                if (user || (videoLoaded && NetworkUtils.isWifiAvailable(appContext))) {
                    videoView.setVideoURI(Uri.parse(videoPath));
                    videoView.requestFocus();

                    progressView.setVisibility(View.VISIBLE);
                    progressView.startAnimation();
                    thumbPlayView.setVisibility(View.GONE);
                    // If onPrepared has not removed it within 3000 ms, retryRunnable calls
                    // fetchVideoUrl for a page that is still visible and not playing.
                    videoView.postDelayed(retryRunnable, 3000);
                } else {
                    progressView.setVisibility(View.GONE);
                    progressView.stopAnimation();
                    thumbPlayView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void fetchVideoUrl() {
        // Does nothing; no video URL is fetched here.
    }
}
