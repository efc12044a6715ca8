/*
 * Plays a just-recorded clip or GIF in a looping VideoView and lets the user change playback
 * speed, mute audio, drop the last recorded segment, cycle watermarks, and save or share the
 * result. The clip description arrives as a LollicamVideoData in the fragment arguments. Saving
 * hands that object to SavingAsyncTask, whose callback onSaveComplete restarts playback and routes
 * the output path by pendingAction: -1 for a plain save, or for returning the file to a calling
 * app, and 4 to open a share dialog. The title field holds the output MIME type and picks which
 * save routine runs. release() starts the automatic save path, but waits through pendingResume
 * until the fragment is resumed or its view exists.
 */
package com.alraro.lollicam.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.LollicamConstant;
import com.alraro.lollicam.LollicamConstant.ShutterMode;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.analytics.FirebaseEventTracker;
import com.alraro.lollicam.base.ThreadUtils;
import com.alraro.lollicam.data.LollicamVideoData;
import com.alraro.lollicam.data.LollicamVideoData.SaveType;
import com.alraro.lollicam.data.MediaClipData;
import com.alraro.lollicam.data.SlotManager;
import com.alraro.lollicam.database2.DatabaseManager;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.dialog2.LoadingDialog;
import com.alraro.lollicam.dialog2.OkPopupDialog;
import com.alraro.lollicam.dialog2.ShareDialog;
import com.alraro.lollicam.models.CategoryModel;
import com.alraro.lollicam.task.SavingAsyncTask;
import com.alraro.lollicam.utils.DensityUtils;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.view.CircleProgressBar;
import com.alraro.lollicam.view.SpeedProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment for displaying video preview screen
 *
 */
public class VideoPreviewFragment extends PreviewBaseFragment implements View.OnClickListener,
        SavingAsyncTask.SavingCallback, SpeedProgressBar.OnSpeedProgressBarChangedListener {

    /**
     * Non-null from startSaving until the save callback, so onClick treats null as "no save
     * running" and may then report an existing file straight away.
     */
    private LoadingDialog progressDialog = null;
    private String videoPath;
    private LollicamVideoData videoData;

    /**
     * Upper end of the watermark cycle: when watermarkIndex equals this value no watermark is
     * applied, and the index wraps modulo watermarkCount + 1.
     */
    private int watermarkCount;

    private ImageButton saveButton;
    private CircularProgressView savingProgress;
    private ImageButton watermarkButton;
    private ImageButton muteButton;
    /**
     * Taken from the mute button's selected-state drawable in onCreateView; it runs while sound is
     * on and is stopped while muted.
     */
    private AnimationDrawable muteAnimation;
    private ImageView backButton;
    private ImageButton deleteButton;
    private ImageButton shareButton;

    private ImageView minishotButton;

    private CircleProgressBar shutterProgress;
    /**
     * Recorded segments passed in the arguments and drawn on shutterProgress; toggleDelete removes
     * the last one.
     */
    private ArrayList<CircleProgressBar.Progress> progressList;

    private View shutterLayout;

    private RelativeLayout videoLayout;
    private MediaPlayer mediaPlayer;
    private VideoView videoView;

    /**
     * Tag of the button that started the current save or share (-1 for the save button, 4 for the
     * share button); handleSavedPath reads it to decide what to do with the saved file.
     */
    private int pendingAction = -1;
    private boolean muted = false;
    /**
     * Set when the screen was opened to capture for another app: share is disabled and a plain
     * save returns the file as the activity result.
     */
    private boolean intentMode = false;
    /**
     * Set by release when the fragment is not resumed; onViewCreated or onResume then runs
     * resetSaveState once and clears it.
     */
    private boolean pendingResume = false;
    private int watermarkIndex = 1;
    /**
     * Maps a position in the watermark cycle to an index into watermarkNames.
     */
    private List<Integer> watermarkIndices = null;
    private Bitmap watermarkBitmap = null;
    private final List<String> watermarkNames = new ArrayList<>();
    private View rootView;

    private SpeedProgressBar speedProgressBar;

    private int pendingIndex = 0;

    /**
     * When true, a GIF is saved as SaveType.GIF rather than GIF_VIDEO.
     */
    private boolean capture = false;
    /**
     * Last speed seen by onProgressChanged, so the speed analytics event is sent only when the
     * value actually changes.
     */
    private float speed = 1;
    private boolean deleting = false;

    /**
     * Paths played in sequence; startPlayback always rebuilds it with videoPath as its only entry.
     */
    private ArrayList<String> playlistPaths;
    private int playlistIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // title is the output MIME type; onClick switches on it to pick the save routine, and
        // ShareDialog receives it as the content type.
        title = "video/mp4"; // Default title
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
    }

    /**
     * False on every view creation and true once a save has completed; onResume restarts playback
     * only after that point.
     */
    private Boolean prepared;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prepared = false;

        rootView = inflater.inflate(R.layout.fragment_video_preview, container, false);

        videoView = (VideoView) rootView.findViewById(R.id.videoView);

        videoLayout = (RelativeLayout) rootView.findViewById(R.id.layoutVideoView);

        speedProgressBar = (SpeedProgressBar) rootView.findViewById(R.id.preview_speed_progressbar);

        saveButton = (ImageButton) rootView.findViewById(R.id.preview_save_btn);
        savingProgress = (CircularProgressView) rootView.findViewById(R.id.preview_save_loading);
        watermarkButton = (ImageButton) rootView.findViewById(R.id.watermark);
        shutterProgress = (CircleProgressBar) rootView.findViewById(R.id.progressShutter);
        shutterProgress.setMax(15000);

        shutterLayout = rootView.findViewById(R.id.shutterLayout);

        deleteButton = (ImageButton) rootView.findViewById(R.id.preview_delete_btn);

        muteButton = (ImageButton) rootView.findViewById(R.id.mute_btn);
        muteButton.setOnClickListener(this);
        // Selecting the button first makes getCurrent return the selected-state drawable, which is
        // the AnimationDrawable; the button is then deselected again.
        muteButton.setSelected(true);
        StateListDrawable stateListDrawable = (StateListDrawable) muteButton.getDrawable();
        muteAnimation = (AnimationDrawable) stateListDrawable.getCurrent();
        muteButton.setSelected(false);

        shutterLayout.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        watermarkButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        backButton = (ImageView) rootView.findViewById(R.id.imageViewBack);
        backButton.setOnClickListener(this);

        minishotButton = (ImageView) rootView.findViewById(R.id.video_minishot_button);
        minishotButton.setOnClickListener(this);

        // Reads the selected and normal drawable IDs for each speed step, falling back to the 1x
        // drawables for any entry that is not a resource. Both arrays are recycled once read.
        TypedArray ta = getResources().obtainTypedArray(R.array.speed_selected_res_array);
        int[] sr = new int[ta.length()];
        for (int i = 0; i < sr.length; i++) {
            sr[i] = ta.getResourceId(i, R.drawable.lol_preview_speed_1_s);
        }
        TypedArray nta = getResources().obtainTypedArray(R.array.speed_res_array);
        int[] nr = new int[nta.length()];
        for (int i = 0; i < nr.length; i++) {
            nr[i] = nta.getResourceId(i, R.drawable.lol_preview_speed_1_n);
        }

        ta.recycle();
        nta.recycle();

        speedProgressBar.setProgressResources(sr, nr);
        speedProgressBar.setOnSpeedProgressBarChangedListener(this);

        // -1 is copied into pendingAction when this button is tapped and means "plain save" in
        // handleSavedPath.
        saveButton.setTag(-1);
        initShareButton(rootView);

        Bundle arguments = getArguments();
        if (arguments != null) {

            videoData = arguments.getParcelable("KeyLollicamData");
            videoPath = videoData.getOutputPath();
            if (videoData == null) {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.setMainFragmentFlags(false, false);
            }

            progressList = arguments.getParcelableArrayList("KeyProgress");

            // Each new view starts at normal speed and forward play, which matches the speed field
            // being reset to 1 below.
            videoData.setSpeed(1);
            videoData.setReverse(false);
            if (!videoData.isNeedsSave()) {
                watermarkButton.setVisibility(View.GONE);
            }

            capture = arguments.getBoolean("KeyCapture", false);
            applyShutterMode(videoData.getShutterMode());

            intentMode = arguments.getBoolean("KeyIntentMode", false);
            if (intentMode) {
                shareButton.setEnabled(false);
            }

            showing = arguments.getBoolean("KeyTutorial", false);
        }

        // Hides the watermark button regardless of the isNeedsSave check above.
        watermarkButton.setVisibility(View.GONE);

        if (progressList != null) {
            for (CircleProgressBar.Progress progress : progressList) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug("VideoPreviewFragment", "stopRecording " + progress.value + " " + progress.colorResId);
                }
            }
        }

        if (progressList != null) {
            shutterProgress.setProgresses(progressList);
        }

        speed = 1;
        // Muted follows the clip's audio flag. applyShutterMode has already selected the button
        // and started its animation, so this block reverses that when audio is off.
        muted = !videoData.isAudioEnabled();
        if (muted) {
            muteAnimation.stop();
            muteButton.setSelected(false);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (videoData.getShutterMode() == ShutterMode.NORMAL) {
            videoData.getSpeed();
        }

        // Runs a resetSaveState that release deferred because the fragment was not yet resumed.
        if (pendingResume) {
            pendingResume = false;
            resetSaveState();
        }

        // Before the first save completes there is no playback to resume; onSaveComplete starts
        // it.
        if (prepared) {
            if (!videoView.isPlaying()) {
                startPlayback();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the player and hides the view; onResume starts playback again once prepared is
        // true.
        stopPlayback();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dismisses any open saving dialog and frees the watermark bitmap so neither outlives the
        // attachment to the activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (watermarkBitmap != null) {
            watermarkBitmap.recycle();
            watermarkBitmap = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The same deferred work as in onResume; whichever of the two runs first clears the flag,
        // so resetSaveState runs only once.
        if (pendingResume) {
            pendingResume = false;
            resetSaveState();
        }
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void handleTouch(MotionEvent event) {

        int[] rect = new int[2];
        speedProgressBar.getLocationOnScreen(rect);
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("PreviewFragment", "deliverTouchEvent " + event.getY() + " " + rect[0] + " " + rect[1]);
        }
    }

    @Override
    public void prepare() {
        SLLog.logDebug("PreviewFragment", "onLoopFinished");
    }

    @Override
    public void refresh() {

    }

    private void initShareButton(View view) {
        shareButton = (ImageButton) view.findViewById(R.id.preview_share_etc);
        shareButton.setOnClickListener(this);
        // Tag 4 becomes pendingAction on tap, which makes handleSavedPath open the ShareDialog
        // after the save.
        shareButton.setTag(4);
    }

    /**
     * Sets the controls for the given mode and leaves the screen in its "encoding" state, with the
     * spinner shown and the save button hidden, until resetSaveState. GIF mode hides mute and
     * delete and switches title to image/gif.
     */
    private void applyShutterMode(ShutterMode mode) {
        rootView.setBackgroundColor(Color.TRANSPARENT);
        speedProgressBar.setVisibility(View.VISIBLE);
        speedProgressBar.setProgress(0);
        if (mode == LollicamConstant.ShutterMode.GIF) {
            muteButton.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.INVISIBLE);
        } else {
            muteButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        }
        // The button is always selected here, so the mute animation always starts; onCreateView
        // undoes this when the clip has no audio.
        muteButton.setSelected(true);
        if (muteButton.isSelected()) {
            muteAnimation.start();
        }
        saveButton.setVisibility(View.GONE);
        shareButton.setActivated(false);
        if (mode == LollicamConstant.ShutterMode.GIF) {
            title = "image/gif";
        } else {
            title = "video/mp4";
        }

        showSaving();
    }

    /**
     * Stores the chosen speed. In NORMAL mode the preview plays only at 1x; any other speed, for
     * example 2, stops and hides the video.
     */
    private void applySpeed(float progress) {
        videoData.setSpeed(progress);
        if (videoData.getShutterMode() == ShutterMode.NORMAL) {
            if (progress == 1) {
                startPlayback();
            } else {
                stopPlayback();
            }
        }

        warnIfMuted();
    }

    private void warnIfMuted() {
        // Shows the audio toast at most once, since the preference flag set below blocks it
        // afterwards. It appears only when speed is not 1 and sound is still on.
        if (videoData.getSpeed() != 1 && !muted && !AppPreferences.getInstance(getActivity()).isShowAudioToast()) {
            Toast.makeText(getActivity(), R.string.msg_mute_audio, Toast.LENGTH_SHORT).show();
            AppPreferences.getInstance(getActivity()).setShowAudioToast(true);
        }
    }

    /**
     * Gives the next save a fresh timestamped file, for example <album>/video_<timestamp>.mp4.
     * Setting SaveType.NONE makes the next save or share encode again rather than reuse the
     * previous output.
     */
    private void prepareOutputPath() {
        String basePath = FileUtils.getAlbumDir();
        String timestamp = FileUtils.getTimestamp();
        String path = basePath + "/video_" + timestamp + ".mp4";

        videoData.setOutputPath(path);
        videoData.setSaveType(SaveType.NONE);
    }

    /**
     * Ends the encoding state: hides the spinner, shows the save button, and enables share unless
     * in intent mode. A NORMAL-mode video then starts saving at once.
     */
    private void resetSaveState() {
        hideSaving();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        saveButton.setVisibility(View.VISIBLE);
        if (!intentMode) {
            shareButton.setActivated(true);
        }
        if (title.equals("video/mp4") && videoData.getShutterMode() == ShutterMode.NORMAL) {
            saveVideo();
        }
    }

    /**
     * Does nothing while already playing. Otherwise it rebuilds the one-entry playlist and
     * installs fresh listeners, because stopPlayback has released the previous player.
     */
    private void startPlayback() {
        videoView.setVisibility(View.VISIBLE);
        if (!videoView.isPlaying()) {
            playlistPaths = new ArrayList<>();
            playlistPaths.add(videoPath);
            playlistIndex = 0;

            videoView.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Stores the player under the videoView lock, which the mute click also takes,
                    // and applies the current mute state as volume.
                    synchronized (videoView) {
                        mediaPlayer = mp;
                        if (muted) {
                            mediaPlayer.setVolume(0f, 0f);
                        } else {
                            mediaPlayer.setVolume(1f, 1f);
                        }
                    }
                    mediaPlayer.start();
                    // A single-entry playlist loops inside the player, so the completion listener
                    // below only acts when there are more entries.
                    if (playlistPaths.size() == 1) {
                        mp.setLooping(true);
                    }
                }
            });

            videoView.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (playlistPaths.size() > 1) {
                        // Advances to the next entry and wraps to 0 after the last; with 3 entries
                        // the index goes 2 to 3, then resets to 0.
                        playlistIndex++;
                        if (playlistIndex >= playlistPaths.size()) {
                            playlistIndex = 0;
                        }
                        videoView.setVideoPath(playlistPaths.get(playlistIndex));
                        videoView.requestFocus();
                        videoView.start();
                    }
                }
            });

            videoView.setOnErrorListener(new OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error as handled, so VideoView shows no error
                    // dialog of its own.
                    return true;
                }
            });

            videoView.setVideoPath(playlistPaths.get(0));
            videoView.requestFocus();
            videoView.start();
        }
    }

    private void stopPlayback() {
        // Releases the media player; isPlaying is then false, so the next startPlayback sets
        // everything up again.
        videoView.stopPlayback();
        videoView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void release() {
        // resetSaveState touches views and may start a save, so it runs only while resumed and is
        // otherwise deferred to onViewCreated or onResume.
        if (isResumed()) {
            resetSaveState();
        } else {
            pendingResume = true;
        }
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getName() {
        return "VideoPreviewFragment";
    }

    /**
     * A two-step delete: the first tap marks the last segment, and the second removes it and
     * clears the mark. The activity is notified on both taps.
     */
    private void toggleDelete() {
        if (!deleting) {
            shutterProgress.setDeleting(true);
            deleting = true;
        } else {
            shutterProgress.setDeleting(false);
            shutterProgress.removeLastProgress();
            deleting = false;
        }
        ((MainActivity) activity).onClickRemoveClipButton(null);
    }

    public void returnToCamera() {
        MainActivity mainActivity = (MainActivity) activity;
        mainActivity.setMainFragmentEnabled(false);
    }

    @Override
    public void onClick(final View v) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("PreviewFragment", "onClick");
        }

        MainActivity mainActivity;

        switch (v.getId()) {
            // Back and shutter taps both do the same as returnToCamera.
            case R.id.imageViewBack:
                mainActivity = (MainActivity) activity;
                mainActivity.setMainFragmentEnabled(false);
                break;
            case R.id.shutterLayout:
                mainActivity = (MainActivity) activity;
                mainActivity.setMainFragmentEnabled(false);
                break;
            case R.id.preview_delete_btn:
                toggleDelete();
                break;
            case R.id.preview_save_btn:
                // Refuses to save when storage is low and shows a non-cancelable dialog, but only
                // if the activity can still host it.
                if (!DensityUtils.hasEnoughStorage(appContext)) {
                    if (isActivityAvailable()) {
                        DialogFragment dialog = OkPopupDialog.newInstance(getString(R.string.msg_low_memory), false);
                        dialog.setCancelable(false);
                        dialog.show(activity.getSupportFragmentManager(), "FinishDialog");
                    }
                    break;
                }

                pendingAction = (int) v.getTag();

                // With SaveType.NONE no file exists for the current settings, so it encodes.
                // Otherwise, if no save is running, it reports the existing file directly; if one
                // is running, its callback will handle pendingAction. JPEG reports the temp path
                // because saveImage writes there.
                switch (title) {
                    case "video/mp4":
                        v.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.thumbnail_expand));
                        if (videoData.getSaveType() == SaveType.NONE) {
                            saveVideo();
                        } else if (progressDialog == null) {
                            onSaveComplete(videoData.getOutputPath());
                        }
                        break;
                    case "image/gif":
                        v.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.thumbnail_expand));
                        if (videoData.getSaveType() == SaveType.NONE) {
                            saveGif();
                        } else if (progressDialog == null) {
                            onSaveComplete(videoData.getOutputPath());
                        }
                        break;
                    case "image/jpeg":
                        v.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.thumbnail_expand));
                        if (videoData.getSaveType() == SaveType.NONE) {
                            saveImage();
                        } else if (progressDialog == null) {
                            onSaveComplete(videoData.getTempPath());
                        }
                        break;
                }

                Analytics.sendEvent("Preview", "Preview_Save");

                break;
            case R.id.preview_share_etc:
                // The save button is hidden while encoding (see showSaving), so sharing during
                // that time only shows a toast.
                if (saveButton.getVisibility() == View.VISIBLE) {
                    if (!DensityUtils.hasEnoughStorage(appContext)) {
                        if (isActivityAvailable()) {
                            DialogFragment dialog = OkPopupDialog.newInstance(getString(R.string.msg_low_memory), false);
                            dialog.setCancelable(false);
                            dialog.show(activity.getSupportFragmentManager(), "FinishDialog");
                        }
                        break;
                    }

                    pendingAction = (int) v.getTag();

                    switch (title) {
                        case "video/mp4":
                            if (videoData.getSaveType() == SaveType.NONE) {
                                saveVideo();
                            } else if (progressDialog == null) {
                                onSaveComplete(videoData.getOutputPath());
                            }
                            break;
                        case "image/gif":
                            if (videoData.getSaveType() == SaveType.NONE) {
                                saveGif();
                            } else if (progressDialog == null) {
                                onSaveComplete(videoData.getOutputPath());
                            }
                            break;
                        case "image/jpeg":
                            if (videoData.getSaveType() == SaveType.NONE) {
                                saveImage();
                            } else if (progressDialog == null) {
                                onSaveComplete(videoData.getTempPath());
                            }
                            break;
                    }

                    Analytics.sendEvent("Preview", "Preview_Share");
                } else {
                    showToast(activity.getString(R.string.msg_encoding_now));
                }
                break;
            case R.id.mute_btn:
                // Selected means sound on. The volume changes at once only at 1x, the one speed at
                // which applySpeed keeps playback running.
                v.setSelected(!v.isSelected());
                if (v.isSelected()) {
                    muteAnimation.start();
                } else {
                    muteAnimation.stop();
                }
                muted = !v.isSelected();

                if (videoData.getSpeed() == 1) {
                    synchronized (videoView) {
                        if (mediaPlayer != null) {
                            if (muted) {
                                mediaPlayer.setVolume(0f, 0f);
                            } else {
                                mediaPlayer.setVolume(1f, 1f);
                            }
                        }
                    }
                }
                // Stores the audio choice so the next save encodes with or without sound.
                videoData.setAudioEnabled(!muted);
                warnIfMuted();

                if (muted) {
                    Analytics.sendEventWithLabel("Preview", "Preview_Sound", "0");
                } else {
                    Analytics.sendEventWithLabel("Preview", "Preview_Sound", "1");
                }
                break;
            case R.id.watermark:
                // Cycles the watermark. With watermarkCount 3 the index runs 1, 2, 3 (no
                // watermark), 0, 1, and so on.
                if (watermarkIndex == watermarkCount) {
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug("VideoPreviewFragment", "watermark = empty");
                    }
                    videoData.setWatermarked(false);
                    ((android.widget.ImageButton) v).setImageBitmap(null);
                } else {
                    final String watermarkPath = FileUtils.getBundleImagesDir(activity) + watermarkNames.get(watermarkIndices.get(watermarkIndex));
                    videoData.setWatermarked(watermarkPath != null);

                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug("VideoPreviewFragment", "watermark = " + watermarkPath);
                    }

                    // Load watermark asynchronously
                    if (watermarkBitmap != null) {
                        watermarkBitmap.recycle();
                        watermarkBitmap = null;

                        // Decodes the file off the UI thread, then sets it on the button on the UI
                        // thread. The recycle check skips a bitmap freed in the meantime by
                        // onDetach or a later tap.
                        ThreadUtils.execute2(new Runnable() {
                            @Override
                            public void run() {
                                watermarkBitmap = BitmapFactory.decodeFile(watermarkPath);
                                // The fragment may be detached before decoding finishes, in which
                                // case there is no activity to post to.
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Bitmap bitmap = watermarkBitmap;
                                            if (bitmap != null && !bitmap.isRecycled()) {
                                                ((android.widget.ImageButton) v).setImageBitmap(bitmap);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }

                watermarkIndex = (watermarkIndex + 1) % (watermarkCount + 1);
                // A new output path marks the previous save as stale, so the next save re-encodes
                // with the new watermark.
                prepareOutputPath();

                Analytics.sendEvent("Preview", "Preview_Watermark");

                break;
            case R.id.video_minishot_button:
                mainActivity = (MainActivity) activity;
                // Hands the current clip path to the activity's print-sharing flow.
                mainActivity.sharePhotoToPrinter(videoPath);

                break;
            default:
                break;
        }
    }

    /**
     * Shows a blocking, non-cancelable dialog and encodes videoData on the thread-pool executor.
     * This fragment is the callback, so onSaveComplete dismisses the dialog.
     */
    private void startSaving() {
        progressDialog = new LoadingDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.show();
        new SavingAsyncTask(activity, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoData);
    }

    private void saveImage() {
        videoData.setSaveType(SaveType.IMAGE);
        // Image saves write to the temp path, which onClick later reports instead of the output
        // path.
        videoData.setTempPath(FileUtils.getAlbumDir() + "/photo_" + FileUtils.getTimestamp() + ".jpg");
        startSaving();
    }

    private void saveVideo() {
        MainActivity mainActivity = (MainActivity) activity;
        SlotManager slotManager = mainActivity.getSlotManager();

        // Logs sticker saves for items in the named category before recording the per-slot and
        // filter analytics.
        markSavedItems("Amway");

        List<SlotManager.SlotItemData> slots = slotManager.getSlots();
        if (slots == null || slots.isEmpty()) {
            Analytics.sendEventWithLabel("Contents_Save", "video/mp4", "null");
        } else {
            for (SlotManager.SlotItemData slot : slots) {
                Analytics.sendEventWithLabel("Contents_Save", "video/mp4", slot.item.id);
            }
        }

        String currentFilter = mainActivity.getCurrentFilterName();
        if (currentFilter != null) {
            Analytics.sendEventWithLabel("Contents_Save", "video/mp4", currentFilter);
            Analytics.sendEventWithLabel("Filter", "Filter_Item", currentFilter);
        }

        // Walks past the leading audio clips; the result is not used
        Iterator<MediaClipData> iterator = videoData.getClips().iterator();
        while (iterator.hasNext() && iterator.next().getMusicFilePaths().contains("audio_")) {
        }

        if (videoData.isNeedsSave()) {
            Analytics.sendEvent("MediaType", "Video_Sticker");
        } else {
            Analytics.sendEvent("MediaType", "Video");
        }

        // Sets the save type and audio flag last so SavingAsyncTask sees the final state.
        videoData.setSaveType(LollicamVideoData.SaveType.VIDEO);
        videoData.setAudioEnabled(!muted);

        startSaving();
    }

    private void saveGif() {
        MainActivity mainActivity = (MainActivity) activity;
        SlotManager slotManager = mainActivity.getSlotManager();

        markSavedItems("Amway");

        List<SlotManager.SlotItemData> slots = slotManager.getSlots();
        if (slots == null || slots.isEmpty()) {
            Analytics.sendEventWithLabel("Contents_Save", "image/gif", "null");
        } else {
            for (SlotManager.SlotItemData slot : slots) {
                Analytics.sendEventWithLabel("Contents_Save", "image/gif", slot.item.id);
            }
        }

        String currentFilter = mainActivity.getCurrentFilterName();
        if (currentFilter != null) {
            Analytics.sendEventWithLabel("Contents_Save", "image/gif", currentFilter);
            Analytics.sendEventWithLabel("Filter", "Filter_Item", currentFilter);
        }

        // A captured still GIF and a GIF made from video use different save types and are counted
        // as different media types.
        if (capture) {
            videoData.setSaveType(SaveType.GIF);
            Analytics.sendEvent("MediaType", "GifStill");
        } else {
            videoData.setSaveType(SaveType.GIF_VIDEO);
            Analytics.sendEvent("MediaType", "GifVideo");
        }

        startSaving();
    }

    /**
     * Looks up the category by the given title. For each sticker slot whose item belongs to it,
     * logs a save event flagged by whether the marketing registration is set and its code is
     * non-empty.
     */
    private void markSavedItems(String saveType) {
        MainActivity mainActivity = (MainActivity) activity;
        SlotManager slotManager = mainActivity.getSlotManager();
        List<SlotManager.SlotItemData> slots = slotManager.getSlots();

        CategoryModel partnerCategory = DatabaseManager.getInstance().getCategoryByTitle(saveType);
        boolean isPartnerLogin = AppPreferences.getInstance(appContext).isMarketingAmwayRegistered();
        String partnerCode = AppPreferences.getInstance(appContext).getMarketingAmwayCode();

        if (null != slots && !slots.isEmpty()) {
            for (SlotManager.SlotItemData slot : slots) {
                if (null != partnerCategory && partnerCategory.hasItem(slot.item.id)) {
                    if (isPartnerLogin && !partnerCode.isEmpty()) {
                        FirebaseEventTracker.getInstance(appContext).logStickerPreviewSave(slot.item.id, true);
                    } else {
                        FirebaseEventTracker.getInstance(appContext).logStickerPreviewSave(slot.item.id, false);
                    }
                }
            }
        }
    }

    /**
     * Called by SavingAsyncTask when encoding ends. It closes the dialog, allows onResume to
     * restart playback, and resumes the preview. A null path clears the activity's flags instead
     * of acting on a file; either way the path is passed to the activity.
     */
    @Override
    public void onSaveComplete(@Nullable String path) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        prepared = true;

        startPlayback();

        if (path != null) {
            handleSavedPath(path);
        } else {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.setMainFragmentFlags(false, false);
        }

        MainActivity mainActivity = (MainActivity) activity;
        mainActivity.applyMainFragmentValue(path);
    }

    private void handleSavedPath(String path) {
        // Ignores the result if the fragment is detached or in the background, so no dialog or
        // activity result is started then.
        if (activity == null || !isResumed()) {
            return;
        }

        if (pendingAction == -1) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.setMainFragmentFlags(true, false);
            // In intent mode the saved file goes back to the caller as both the data URI and
            // EXTRA_OUTPUT, and the activity finishes.
            if (intentMode) {
                Intent intent = new Intent();
                intent.setData(Uri.fromFile(new File(path)));
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        } else if (pendingAction == 4) {
            // Opens the share sheet for the saved file, with title as its MIME type.
            ShareDialog dialog = new ShareDialog();
            dialog.setPathAndType(path, title);
            dialog.show(getFragmentManager().beginTransaction(), "shareDialog");
        }
    }

    private void showToast(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the spinner in place of the save button; hideSaving reverses this. Both do nothing if
     * the spinner view is absent.
     */
    @UiThread
    private void showSaving() {
        if (savingProgress != null) {
            savingProgress.setVisibility(View.VISIBLE);
            savingProgress.startAnimation();
            saveButton.setVisibility(View.GONE);
        }
    }

    @UiThread
    private void hideSaving() {
        if (savingProgress != null) {
            savingProgress.stopAnimation();
            savingProgress.setVisibility(View.GONE);
            saveButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onProgressChanged(int mCurrentProgress, boolean fromUser) {
        // getResources needs the fragment to be attached, so callbacks that arrive after
        // detachment are dropped.
        if (!isAdded()) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("PreviewFragment", "onProgressChanged canceled");
            }
            return;
        }
        String[] speedStr = getResources().getStringArray(R.array.speed_float_array);

        // The bar position indexes a string array of speeds, which is parsed to a float. The
        // analytics label casts it to int, so a value such as 0.5 would be sent as "0".
        float newSpeed = Float.parseFloat(speedStr[mCurrentProgress]);

        applySpeed(newSpeed);

        if (speed != newSpeed) {
            Analytics.sendEventWithLabel("Preview", "Preview_Speed", String.valueOf((int) newSpeed));
        }

        speed = newSpeed;

        MainActivity mainActivity = (MainActivity) activity;
        mainActivity.setMainFragmentStatus(fromUser, speedStr[mCurrentProgress]);
    }

    @Override
    public void onProgressTapped(int which) {
        // Tapping a speed step makes the next save use a fresh file and re-encode.
        prepareOutputPath();
    }

}
