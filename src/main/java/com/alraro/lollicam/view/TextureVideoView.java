/*
 * Plays a video through a MediaPlayer drawn onto this TextureView, and implements
 * MediaController's control interface. Two fields drive it: currentState is what the player has
 * reached, and targetState is what the caller asked for. start, pause and seekTo can therefore be
 * called before the player is ready, and their effect is recorded until it is. Opening needs both
 * a URI and a Surface; whichever arrives last, through setVideoUriWithHeaders or
 * onSurfaceTextureAvailable, lets openVideo build a player and prepare it on a worker thread.
 * Preparation, size changes, errors and completion come back through the internal listeners, which
 * update state and forward to the caller's listeners. Destroying the texture releases the player
 * and the surface.
 */
package com.alraro.lollicam.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.MediaController;

import com.alraro.lollicam.base.ThreadUtils;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

import java.io.IOException;
import java.util.Map;

/**
 * TextureView based video view.
 */
public class TextureVideoView extends TextureView implements MediaController.MediaPlayerControl {

    // all possible internal states
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;

    private String logTag = "TextureVideoView";
    private Uri videoUri;
    private Map<String, String> videoHeaders;
    /**
     * Video size comes from the player or from the headers. Surface size is set only by
     * onSurfaceTextureSizeChanged, and autostart needs the two sizes to match exactly.
     */
    private int videoWidth, videoHeight, surfaceWidth, surfaceHeight;

    /**
     * Besides the named constants, this also receives literal values elsewhere; isInPlaybackState
     * accepts any value other than error, idle and preparing.
     */
    private int currentState = 0;
    private int targetState = 0;
    /**
     * Zero means not yet known; once known, each new player is attached to the same session.
     */
    private int audioSessionId;

    // media player related
    private Context context;
    private boolean canPauseFlag, canSeekBackwardFlag, canSeekForwardFlag;
    private int bufferPercentage;
    private int seekWhenPrepared; // recording the seek position while preparing
    private Surface surface = null;
    private MediaPlayer mediaPlayer = null;

    /**
     * Applied in start, so a volume set before the player exists still takes effect when playback
     * begins.
     */
    private float volume = 0f;

    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnInfoListener infoListener;

    MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            // A zero dimension means the size is not known yet, so no new layout is requested
            // until a real size arrives.
            if (videoWidth == 0 || videoHeight == 0) return;
            requestLayout();
        }
    };

    MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            // isInPlaybackState accepts this value, so start, pause and seek act on the player
            // from here on.
            currentState = 2;
            canPauseFlag = canSeekBackwardFlag = canSeekForwardFlag = true;

            if (preparedListener != null) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logInfo(logTag, "call custom onPrepared");
                }
                // The caller's listener runs before the size is read and before any pending seek
                // or autostart.
                preparedListener.onPrepared(mediaPlayer);
            }
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();

            // A seek requested while preparing is applied now; seekTo now sees a playback state,
            // passes it to the player and clears the pending value.
            int seekToPosition = seekWhenPrepared;
            if (seekToPosition != 0) {
                seekTo(seekToPosition);
            }

            if (videoWidth != 0 && videoHeight != 0) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logInfo(logTag, "video size: " + videoWidth + "/" + videoHeight);
                }

                // With a known size, playback starts here only if the surface already matches the
                // video, e.g. a 720x1280 video on a 720x1280 surface; otherwise
                // onSurfaceTextureSizeChanged starts it once the sizes agree.
                if (surfaceWidth == videoWidth && surfaceHeight == videoHeight && targetState == 3) {
                    start();
                }
            } else if (targetState == 3) {
                start();
            }
        }
    };

    private MediaPlayer.OnCompletionListener internalCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logInfo(logTag, "######### onCompletion ##########");
            }

            // Ignores a second completion report for the same run, so the caller's listener fires
            // only once.
            if (currentState == 5) return;

            currentState = 5;
            targetState = 5;

            if (completionListener != null) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logInfo(logTag, "call custom onCompletion");
                }
                completionListener.onCompletion(mediaPlayer);
            }
        }
    };

    private MediaPlayer.OnInfoListener internalInfoListener = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (infoListener != null) {
                infoListener.onInfo(mp, what, extra);
            }

            // Returning true marks every info event as handled, whether or not a caller listener
            // exists.
            return true;
        }
    };

    private MediaPlayer.OnErrorListener internalErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorMessage(logTag, "Error: " + what + "," + extra);
            }
            // Both states go to error, so isInPlaybackState turns false and later start or pause
            // calls only record the request.
            currentState = -1;
            targetState = -1;

            if (errorListener != null) {
                if (errorListener.onError(mediaPlayer, what, extra)) {
                    return true;
                }
            }

            // Returns true whatever the caller's listener answers, so the player treats the error
            // as handled and does not go on to report completion.
            return true;
        }
    };

    private MediaPlayer.OnBufferingUpdateListener internalBufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            bufferPercentage = percent;
        }
    };

    public TextureVideoView(Context context) {
        this(context, null);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextureVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initVideoView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no known video size these results stand: AT_MOST and EXACTLY give the spec size,
        // UNSPECIFIED gives the video size, which is 0 before any video.
        int viewWidth = getDefaultSize(videoWidth, widthMeasureSpec);
        int viewHeight = getDefaultSize(videoHeight, heightMeasureSpec);

        // adjust size based on the video's aspect ratio
        if (videoWidth > 0 && videoHeight > 0) {
            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

            // EXACTLY is MATCH_PARENT
            if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
                viewWidth = widthSpecSize;
                viewHeight = heightSpecSize;

                // compare aspect ratio
                if (videoWidth * viewHeight < viewWidth * videoHeight) {
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logInfo(logTag, "video is too wide, correcting");
                    }
                    viewWidth = viewHeight * videoWidth / videoHeight;
                } else if (videoWidth * viewHeight > viewWidth * videoHeight) {
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logInfo(logTag, "video is too tall, correcting");
                    }
                    viewHeight = viewWidth * videoHeight / videoWidth;
                }
            } else if (widthSpecMode == MeasureSpec.EXACTLY) {
                // EXACTLY is MATCH_PARENT | fixed width
                // we use maximum width given
                viewWidth = widthSpecSize;
                // Integer division truncates, e.g. width 1080 for a 1920x1080 video gives
                // 1080*1080/1920 = 607.
                viewHeight = viewWidth * videoHeight / videoWidth;

                // we must not exceed maximum size given
                if (heightSpecMode == MeasureSpec.AT_MOST && viewHeight > heightSpecSize) {
                    viewHeight = heightSpecSize;
                }
            } else if (heightSpecMode == MeasureSpec.EXACTLY) {
                // EXACTLY is MATCH_PARENT | fixed height
                // we use maximum height given
                viewHeight = heightSpecSize;
                viewWidth = viewHeight * videoWidth / videoHeight;

                // we must not exceed maximum size given
                if (widthSpecMode == MeasureSpec.AT_MOST && viewWidth > widthSpecSize) {
                    viewWidth = widthSpecSize;
                }
            } else {
                // Neither side is fixed. The video's own size is the starting point; it is scaled
                // down when it exceeds an AT_MOST height, then scaled again by width when the
                // width still exceeds an AT_MOST limit. Each scaling keeps the aspect ratio.
                int widthSize = videoWidth;
                int heightSize = heightSpecSize;

                if (heightSpecMode == MeasureSpec.AT_MOST && videoHeight > heightSpecSize) {
                    widthSize = videoWidth * heightSpecSize / videoHeight;
                } else {
                    heightSize = videoHeight;
                }

                if (widthSpecMode == MeasureSpec.AT_MOST && widthSize > widthSpecSize) {
                    widthSize = widthSpecSize;
                    heightSize = videoHeight * widthSpecSize / videoWidth;
                }

                viewWidth = widthSize;
                viewHeight = heightSize;
            }
        }

        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // Reports this class name to accessibility services.
        event.setClassName(TextureVideoView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(TextureVideoView.class.getName());
    }

    private void initVideoView() {
        context = getContext();
        videoWidth = 0;
        videoHeight = 0;

        createSurfaceListener();
        setSurfaceTextureListener(surfaceTextureListener);

        this.currentState = STATE_IDLE;
        this.targetState = STATE_IDLE;

    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    public void setVideoURI(Uri uri) {
        setVideoUriWithHeaders(uri, null);
    }

    public void setVideoUriWithHeaders(Uri uri, Map<String, String> headers) {
        this.videoUri = uri;
        this.videoHeaders = headers;
        if (headers != null) {
            // When headers are given, both keys must hold integer strings; a missing or
            // non-numeric value makes parseInt throw before anything opens.
            this.videoWidth = Integer.parseInt(headers.get("KeyHeaderWidth"));
            this.videoHeight = Integer.parseInt(headers.get("KeyHeaderHeight"));
        }
        // A seek left pending from an earlier video is dropped.
        seekWhenPrepared = 0;

        // If the texture already exists, the Surface is built here. Otherwise
        // onSurfaceTextureAvailable builds it later and opens the video then.
        if (this.surface == null) {
            SurfaceTexture surfaceTexture = getSurfaceTexture();
            if (surfaceTexture != null) {
                this.surface = new Surface(surfaceTexture);
            }
        }

        openVideo();
        requestLayout();
    }

    /**
     * The player is released only while it is playing; otherwise this call leaves the player and
     * the states as they are.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                currentState = STATE_IDLE;
                targetState = STATE_IDLE;
            }
        }
    }

    private void openVideo() {
        // Returns quietly until both pieces exist; whichever call supplies the second one opens
        // the video.
        if (videoUri == null || surface == null) {
            return;
        }

        // ask the music service to pause other playback
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        context.sendBroadcast(intent);

        // Passing false keeps targetState, so a start requested before reopening still applies
        // once the new player is prepared.
        releaseMediaPlayer(false);
        try {
            mediaPlayer = new MediaPlayer();

            if (audioSessionId != 0) {
                mediaPlayer.setAudioSessionId(audioSessionId);
            } else {
                audioSessionId = mediaPlayer.getAudioSessionId();
            }

            mediaPlayer.setOnPreparedListener(internalPreparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
            mediaPlayer.setOnCompletionListener(internalCompletionListener);
            mediaPlayer.setOnErrorListener(internalErrorListener);
            mediaPlayer.setOnInfoListener(internalInfoListener);
            mediaPlayer.setOnBufferingUpdateListener(internalBufferingListener);
            bufferPercentage = 0;
            mediaPlayer.setSurface(surface);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // setDataSource and prepareAsync run on a worker thread. The task takes the player
            // created here and locks it, the same object releaseMediaPlayer locks. A release
            // cannot interleave with opening, and a task whose player is no longer the current
            // one does nothing.
            final MediaPlayer openedPlayer = mediaPlayer;
            // Set before the worker task runs, so calls made while it prepares record intent in
            // targetState instead of touching the player.
            currentState = STATE_PREPARING;
            ThreadUtils.execute2(new Runnable() {
                @Override
                public void run() {
                    final MediaPlayer player = openedPlayer;
                    if(player!=null){
                        synchronized (player){
                            if (player != mediaPlayer) {
                                return;
                            }
                            try {
                                player.setDataSource(context, videoUri);
                            } catch (IOException ex) {
                                if (SLConfig.isLoggingEnabled()) {
                                    SLLog.logErrorWithTrace(logTag, "Unable to open content: " + videoUri, ex);
                                }
                                currentState = STATE_ERROR;
                                targetState = STATE_ERROR;
                                // The error path, including the caller's error listener, runs on
                                // the worker thread here, not on the UI thread.
                                internalErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                            }
                            try {
                                player.prepareAsync();
                            } catch (IllegalStateException e) {
                                if (SLConfig.isLoggingEnabled()) {
                                    SLLog.logErrorWithTrace(logTag, "prepareAsync failed: " + videoUri, e);
                                }
                            }
                        }
                    }
                }
            });
        } catch (IllegalArgumentException ex) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorWithTrace(logTag, "Unable to open content: " + videoUri, ex);
            }
            // Errors thrown while the player is set up synchronously are reported as an unknown
            // error to the same listeners.
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        completionListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        errorListener = l;

    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        infoListener = l;

    }

    TextureView.SurfaceTextureListener surfaceTextureListener;

    private void createSurfaceListener() {
        surfaceTextureListener = new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // After a destroy the surface field is null, so each new texture gets its own
                // Surface before the open is retried.
                TextureVideoView.this.surface = new Surface(surface);
                openVideo();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                surfaceWidth = width;
                surfaceHeight = height;
                // Starts playback once the surface has exactly the video's size and a start was
                // requested, applying any pending seek first.
                final boolean isValidState = (targetState == STATE_PLAYING);
                final boolean hasValidSize = (videoWidth == width && videoHeight == height);

                if (mediaPlayer != null && isValidState && hasValidSize) {
                    if (seekWhenPrepared != 0) {
                        seekTo(seekWhenPrepared);
                    }
                    start();
                }
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Also clears targetState, so a later texture does not resume playback on its own.
                releaseMediaPlayer(true);

                if (TextureVideoView.this.surface != null) {
                    TextureVideoView.this.surface.release();
                }

                TextureVideoView.this.surface = null;
                // Returning true tells TextureView the SurfaceTexture may be released now.
                return true;
            }
        };
    }

    private void releaseMediaPlayer(boolean clearTargetState) {
        if (mediaPlayer != null) {
            // Locks the same object the opening task locks, so a release waits for a running
            // setDataSource or prepareAsync; that task, if it runs afterwards, finds mediaPlayer
            // changed and returns.
            synchronized (mediaPlayer){
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                currentState = STATE_IDLE;
                if (clearTargetState) {
                    targetState = STATE_IDLE;
                }
            }
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void start() {
        // Only a prepared player starts; looping is switched on at each start, and targetState
        // records the request either way.
        if (isInPlaybackState()) {
            if (currentState != STATE_PLAYING) {
                mediaPlayer.setLooping(true);
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logInfo(logTag, "start (isInPlaybackState)");
                }
                mediaPlayer.start();
                mediaPlayer.setVolume(volume, volume);
                currentState = STATE_PLAYING;
            }
        }
        targetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        // Before preparation nothing is paused, but targetState notes the request, which keeps the
        // prepared and size callbacks from starting playback.
        if (isInPlaybackState()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                currentState = STATE_PAUSED;
            }
        }
        targetState = STATE_PAUSED;
    }

    @Override
    public int getDuration() {
        if (isInPlaybackState()) {
            return mediaPlayer.getDuration();
        }

        // -1 means the duration is not available yet.
        return -1;
    }

    @Override
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public void seekTo(int msec) {
        // Before preparation the position is stored and applied later by onPrepared or by the
        // size-changed callback.
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // The last buffering percent reported by the current player; openVideo resets it to 0 for
        // each new player.
        if (mediaPlayer != null) {
            return bufferPercentage;
        }
        return 0;
    }

    public boolean isInPlaybackState() {
        return (mediaPlayer != null &&
                currentState != STATE_ERROR &&
                currentState != STATE_IDLE &&
                currentState != STATE_PREPARING);
    }

    @Override
    public boolean canPause() {
        // The capability flags become true at the first onPrepared and stay true afterwards, also
        // across later players.
        return canPauseFlag;
    }

    @Override
    public boolean canSeekBackward() {
        return canSeekBackwardFlag;
    }

    @Override
    public boolean canSeekForward() {
        return canSeekForwardFlag;
    }

    @Override
    public int getAudioSessionId() {
        // Without a session yet, a temporary MediaPlayer supplies an id, which openVideo then
        // assigns to the next real player.
        if (audioSessionId == 0) {
            MediaPlayer mp = new MediaPlayer();
            audioSessionId = mp.getAudioSessionId();
            mp.release();
        }
        return audioSessionId;
    }

}
