/*
 * Runs the camera page: it connects the GL preview (GlView) with the camera (CameraHandler), takes
 * photos after an optional countdown, records clips of up to 15 s in total in video and GIF modes,
 * and opens photo or video preview fragments over the activity content. The filter, beauty and
 * sticker panels report choices back through the listener interfaces, and these become renderer
 * calls and updates of the CameraFragment menu that MainActivity holds. The flags capturing,
 * recording, recorderClosing and waitingForRecorder, together with previewFragment, form the state
 * that gates every shutter action. Several renderer, camera and location callbacks are reposted
 * with runOnUi before they touch views or that state. Stored contents are shown first and then
 * fetched again from the network on a worker thread.
 */
package com.alraro.lollicam.fragment;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.LollicamConstant;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.base.ThreadUtils;
import com.alraro.lollicam.camera.CameraHandler;
import com.alraro.lollicam.data.ContentInfo;
import com.alraro.lollicam.data.ContentItem;
import com.alraro.lollicam.data.ItemSlot;
import com.alraro.lollicam.data.LollicamVideoData;
import com.alraro.lollicam.data.SlotManager;
import com.alraro.lollicam.database.FloatingButtonsDB;
import com.alraro.lollicam.database.tables.GeofenceTable;
import com.alraro.lollicam.database2.DatabaseManager;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.dialog2.LoadingDialog;
import com.alraro.lollicam.dialog2.MarketingCodeDialog;
import com.alraro.lollicam.enums.CameraRatioType;
import com.alraro.lollicam.location.GeocoderIntentService;
import com.alraro.lollicam.location.GeolocationManager;
import com.alraro.lollicam.location.LocationService;
import com.alraro.lollicam.models.FloatingButtonModel;
import com.alraro.lollicam.models.FloatingItem;
import com.alraro.lollicam.models.GeofenceModel;
import com.alraro.lollicam.models.contents.ContentsDownloader;
import com.alraro.lollicam.models.contents.ContentsNetworkLoader;
import com.alraro.lollicam.models.contents.ContentsRemover;
import com.alraro.lollicam.sensor.OrientationSensor;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.utils.NoticeUtils;
import com.alraro.lollicam.view.CameraControlLayout;
import com.alraro.lollicam.view.CircleProgressBar;
import com.alraro.lollicam.view.GlView;
import com.alraro.lollicam.view.gesture.TouchGestureHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera page: drives GlView and CameraHandler, hosts the filter, beauty and sticker panels as
 * child fragments and opens the photo and video previews over the screen. CameraFragment (the
 * menu) and the top buttons belong to MainActivity, which forwards their actions here.
 */
public class MainFragment extends BaseFragment implements
        FilterSlotFragment.FilterListener,
        ItemSlotFragment.SlotActionListener,
        GlView.GlStatusListener,
        CameraHandler.CameraListener,
        ContentsDownloader.DownloadListener,
        TouchGestureHandler.GestureCallback,
        OrientationSensor.OrientationListener {

    private static final String TAG = "MainFragment";

    /**
     * Matches the 15 s the shutter progress ring is set to.
     */
    private static final long MAX_RECORDING_TIME = 15000;
    /**
     * A GIF shot is one clip; startCountAndCapture posts a runnable that stops it after these 2000
     * ms and opens the preview.
     */
    private static final long GIF_RECORDING_TIME = 2000;

    /**
     * Bound to the looper of the thread that constructs the fragment. It carries the countdown,
     * the GIF stop and the deferred content load, and onDestroy removes all of its callbacks.
     */
    private final Handler handler = new Handler();

    private GlView glView;
    private View previewContainer;
    private CameraControlLayout controlLayout;
    private View removeClipButton;
    private CameraHandler cameraHandler;
    private OrientationSensor orientationSensor;

    private FilterSlotFragment filterSlotFragment;
    private BeautySlotFragment beautySlotFragment;
    private ItemSlotFragment itemSlotFragment;
    /**
     * The panel shown now, or null; openSlot and closeOpenedSlot keep it in step with the visible
     * child fragment.
     */
    private Fragment openedSlot = null;
    /**
     * Non-null while a photo or video preview is on screen; isBusy, checkState, mergeClips, the
     * volume keys and touch dispatch all check it.
     */
    private PreviewBaseFragment previewFragment = null;

    private SlotManager slotManager;
    /**
     * The clips of the current capture. It carries over from clip to clip until checkState starts
     * a new first clip or closePreview resets it.
     */
    private LollicamVideoData videoData;
    /**
     * Segments of the shutter ring that the menu returns when a clip stops; they are handed to the
     * video preview.
     */
    private ArrayList<CircleProgressBar.Progress> progressList;

    private ContentsDownloader downloader;
    private ContentsNetworkLoader loader;
    private ContentsRemover remover;
    private List<ContentInfo> categories = new ArrayList<>();
    private ContentItem selectedFilter = null;
    /**
     * The sticker whose download onItemSelect queued; onDownloadFinished applies it on success and
     * clears it in every case.
     */
    private ContentItem pendingItem = null;

    private CameraRatioType cameraRatio = CameraRatioType.RATIO_FULL;
    private LollicamConstant.ShutterMode shutterMode = LollicamConstant.ShutterMode.NORMAL;

    private ImageButton timerButton, flashButton, switchCameraButton, cameraIdButton;
    private View camIdButtonView, flashButtonView;

    /**
     * Timer delay in seconds, cycling 0, 3, 10.
     */
    private int timerSeconds = 0;
    /**
     * Seconds still to count; countdownRunnable lowers it by one each second.
     */
    private int countdown = 0;
    private boolean flashOn = false;
    private boolean flashSupported = false;

    /**
     * True from the shutter tap until onPictureTaken accepts the picture, or until onPause clears
     * it; while it is set, isBusy blocks other shutter actions.
     */
    private boolean capturing = false;
    private boolean recording = false;
    /**
     * Whether the current clips go to the raw recorder instead of the hardware video recording;
     * isRecorderClosed asks whichever one was used.
     */
    private boolean rawRecording = false;
    /**
     * Set when a clip stops and cleared by onRendererReady; while it is set and the recorder has
     * not closed, checkState refuses a new clip.
     */
    private boolean recorderClosing = false;
    /**
     * Set when mergeClips opened the video preview before the recorder had closed; onRendererReady
     * then calls onPreviewSaved.
     */
    private boolean waitingForRecorder = false;
    /**
     * Set through setFlags after a save; closePreview then drops the capture even without a reset.
     */
    private boolean previewSaved = false;
    /**
     * elapsedRealtime at the start of the running clip; stopVideoRecording subtracts it to get the
     * clip's length.
     */
    private long clipStartTime = 0;
    /**
     * Frames the renderer reported for the clips (stopRecording2), handed to the play renderers.
     */
    private int recordedFrames = 0;
    /**
     * The path the last takePicture asked the renderer to write; onPictureTaken ignores callbacks
     * for any other path.
     */
    private String picturePath;

    private LoadingDialog progressDialog = null;

    private LocationService locationService;
    /**
     * Set from bindService's result, so onDestroy unbinds only a service that was bound.
     */
    private boolean geoServiceBound = false;
    /**
     * Set by the first location fix; each later fix returns at once, so the geocoder runs once per
     * fragment.
     */
    private boolean geocoderStarted = false;

    /**
     * Runs once a second while countdown is positive, animating the menu's timer and posting
     * itself again; at zero it restores the timer icon and takes the picture. With a 3 s timer it
     * runs four times: at 3, 2 and 1 it animates, and at 0 it shoots, about 3 s after the tap.
     * With no timer the first run shoots at once.
     */
    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (countdown > 0) {
                CameraFragment menu = getCameraMenu();
                if (menu != null) {
                    menu.animateShutterTimer();
                }
                countdown--;
                handler.postDelayed(this, 1000);
            } else {
                setTimerIcon(false);
                takePicture();
            }
        }
    };

    private final ServiceConnection geoServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The same callback and listener objects are removed again in stopLocationUpdates.
            locationService = ((LocationService.LocationBinder) binder).getService();
            locationService.addLocationCallback(geoLocationCallback);
            locationService.addGeofenceListener(geofenceListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            locationService = null;
        }
    };

    /**
     * Called on a worker thread. Only the first fix starts the geocoder, whose country code loads
     * the geo stickers.
     */
    private final LocationService.LocationCallback geoLocationCallback = new LocationService.LocationCallback() {
        @Override
        public void onLocationUpdate(Location location) {
            if (geocoderStarted || activity == null) {
                return;
            }
            geocoderStarted = true;

            Intent intent = new Intent(activity, GeocoderIntentService.class);
            // The receiver is bound to the main looper, so the result arrives on the UI thread;
            // the sticker load is moved to a worker thread, and the panel refresh comes back to
            // the UI thread.
            intent.putExtra("geocoder_receiver", new ResultReceiver(new Handler(Looper.getMainLooper())) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    final String country = resultData.getString("geocoder_result");
                    ThreadUtils.execute2(new Runnable() {
                        @Override
                        public void run() {
                            // Geofences are set up again only when the geo stickers loaded and the
                            // service is still connected.
                            if (loader.loadGeoStickers(country) && locationService != null) {
                                locationService.updateAndRequestGeofenceSetup();
                            }
                            runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    itemSlotFragment.refreshGeoContents();
                                }
                            });
                        }
                    });
                }
            });
            intent.putExtra("geo_location", location);
            activity.startService(intent);
        }
    };

    /**
     * Called on a worker thread: the camera menu shows the geo button while inside a geofence.
     */
    private final LocationService.GeofenceListener geofenceListener = new LocationService.GeofenceListener() {
        @Override
        public void onGeofenceSetup() {
        }

        @Override
        public void onGeofenceEnter(String geofenceId) {
            showGeofence(true);
        }

        @Override
        public void onGeofenceDwell(String geofenceId) {
        }

        @Override
        public void onGeofenceExit(String geofenceId) {
            showGeofence(false);
        }
    };

    private void showGeofence(final boolean entered) {
        // The geofence listener runs off the UI thread, so the menu change is posted; it does
        // nothing when the menu is gone.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                CameraFragment menu = getCameraMenu();
                if (menu != null && entered) {
                    menu.onGeofenceEnter();
                } else if (menu != null) {
                    menu.onGeofenceExit();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SLLog.logDebug(TAG, "onCreate");

        // Objects that do not depend on views are built once per fragment instance. The loader is
        // handed the downloader, and this fragment listens to both the downloader and the
        // orientation sensor.
        slotManager = new SlotManager(appContext);
        videoData = new LollicamVideoData();
        downloader = new ContentsDownloader(appContext, this);
        loader = new ContentsNetworkLoader(appContext, downloader);
        remover = new ContentsRemover(appContext);
        orientationSensor = new OrientationSensor(appContext);
        orientationSensor.setOrientationListener(this);
        cameraRatio = AppPreferences.getInstance(appContext).getCameraRatio();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        previewContainer = view.findViewById(R.id.camera_preview_container);
        glView = (GlView) view.findViewById(R.id.gl_view);
        controlLayout = (CameraControlLayout) view.findViewById(R.id.camera_control_layout);
        removeClipButton = view.findViewById(R.id.remove_clip_btn);

        glView.initRenderers(activity, 0);
        glView.setOnGLStatusChangedListener(this);
        glView.setOnTouchGLPreviewListener(this);

        // The camera gets the display rotation at view creation and the preview ratio that matches
        // the stored camera ratio (see previewRatioOf).
        cameraHandler = new CameraHandler(activity, activity.getWindowManager().getDefaultDisplay().getRotation(), 3);
        cameraHandler.setListener(this);
        cameraHandler.setPreviewRatio(previewRatioOf(cameraRatio));

        // The panels live hidden in the slot container; their buttons show and hide them.
        filterSlotFragment = new FilterSlotFragment();
        beautySlotFragment = new BeautySlotFragment();
        itemSlotFragment = new ItemSlotFragment();
        // The tags let the child fragment manager find each panel again.
        getChildFragmentManager().beginTransaction()
                .add(R.id.main_slot_container, filterSlotFragment, "FilterSlotFragment")
                .add(R.id.main_slot_container, beautySlotFragment, "BeautySlotFragment")
                .add(R.id.main_slot_container, itemSlotFragment, "ItemSlotFragment")
                .hide(filterSlotFragment)
                .hide(beautySlotFragment)
                .hide(itemSlotFragment)
                .commitAllowingStateLoss();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((MainActivity) activity).attachTopButtons();
        // The stored ratio is applied without animation; the icon updates inside it skip any
        // button that is not attached yet.
        updateCameraLayout(cameraRatio, false);

        // Posted behind the panels' transaction, so their views exist when the contents arrive.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Stored contents are shown at once, then fetched from the network and shown
                // again; the launching intent is handled here like later ones.
                loadContents();
                reloadContents();
                onNewIntent(activity.getIntent());
                // Location granted at an earlier start: no permission result will start them.
                if (AppPreferences.getInstance(appContext).isUseLocation()
                        && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    initGeoManagers();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The GL view resumes before the camera restarts; onCameraTextureReady also restarts the
        // camera once the texture exists.
        glView.onResume();
        orientationSensor.register();
        cameraHandler.restartCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The countdown is cancelled and capturing cleared, so no picture is taken while paused; a
        // running clip is stopped, and its clips are kept.
        handler.removeCallbacks(countdownRunnable);
        capturing = false;
        if (recording) {
            stopVideoRecording(false);
        }
        // Sensor and camera stop before the GL view pauses, the reverse of onResume.
        orientationSensor.unregister();
        cameraHandler.stopCamera();
        glView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending runnable and message, including the countdown, the
        // GIF stop and the deferred content load.
        handler.removeCallbacksAndMessages(null);
        dismissProgressDialog();
        if (glView != null) {
            glView.destroyRenderers();
        }
        if (cameraHandler != null) {
            cameraHandler.resetCamera();
        }
        // Listeners are removed before unbinding, and the flag is cleared so the unbind happens
        // once.
        if (geoServiceBound) {
            stopLocationUpdates();
            activity.unbindService(geoServiceConnection);
            geoServiceBound = false;
        }
    }

    private MainActivity getMainActivity() {
        return (MainActivity) activity;
    }

    private CameraFragment getCameraMenu() {
        // Null once the fragment is detached, so every caller checks the menu before using it.
        return activity != null ? getMainActivity().getCameraMenuFragment() : null;
    }

    // ---- top buttons and camera controls ----

    public void setTopButtons(RelativeLayout container, ImageButton timer, ImageButton flash, ImageButton switchCamera,
                              ImageButton cameraId, ImageButton ratio, View camIdView, View flashView) {
        // The activity's buttons are kept so later icon updates can reach them; only the timer and
        // camera id buttons get listeners here.
        timerButton = timer;
        flashButton = flash;
        switchCameraButton = switchCamera;
        cameraIdButton = cameraId;
        camIdButtonView = camIdView;
        flashButtonView = flashView;

        // Off, 3 s, 10 s and back to off.
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (capturing) {
                    return;
                }
                // 0 becomes 3, 3 becomes 10 and 10 becomes 0; taps during a capture are ignored.
                timerSeconds = (timerSeconds == 0) ? 3 : (timerSeconds == 3 ? 10 : 0);
                setTimerIcon(false);
            }
        });

        cameraIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBusy()) {
                    cameraHandler.switchCameraIndex();
                }
            }
        });

        getMainActivity().showTopButtons();
        setTimerIcon(false);
        setSwitchIcons(false);
    }

    /**
     * The timer button shows the delay as its level and is selected while a delay is set. It is
     * disabled while counting down.
     */
    public void setTimerIcon(boolean counting) {
        if (timerButton != null) {
            // The image level is the delay itself (0, 3 or 10); activated follows the 1:1 ratio.
            timerButton.setImageLevel(timerSeconds);
            timerButton.setSelected(timerSeconds > 0);
            timerButton.setActivated(cameraRatio == CameraRatioType.RATIO_1_TO_1);
            timerButton.setEnabled(!counting);
        }
    }

    /**
     * Flash shows only for a camera with flash; the camera id button only when the facing has more
     * than one camera.
     */
    public void setSwitchIcons(boolean switching) {
        if (switchCameraButton != null) {
            switchCameraButton.setEnabled(!switching);
        }
        if (flashButton != null) {
            flashButton.setSelected(flashOn);
            flashButton.setActivated(cameraRatio == CameraRatioType.RATIO_1_TO_1);
        }
        if (flashButtonView != null) {
            flashButtonView.setVisibility(flashSupported ? View.VISIBLE : View.INVISIBLE);
        }
        if (camIdButtonView != null && cameraHandler != null) {
            // Cameras are counted for the current facing only: a back facing with two cameras
            // shows the id button, and a facing with one hides it.
            int facing = cameraHandler.isFrontCamera() ? android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT
                    : android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
            camIdButtonView.setVisibility(cameraHandler.getCameraCount(facing) > 1 ? View.VISIBLE : View.GONE);
        }
    }

    public void switchCameraUI(View v) {
        if (isBusy()) {
            return;
        }
        // The switch button stays disabled during the switch. If toggleFacing reports failure,
        // flashOn goes back to its earlier value.
        setSwitchIcons(true);
        // Off before the switch: onCameraStarted applies flashOn before toggleFacing returns.
        boolean wasOn = flashOn;
        flashOn = false;
        if (!cameraHandler.toggleFacing()) {
            flashOn = wasOn;
        }
        setSwitchIcons(false);
    }

    public void onClickFlashButton(View v) {
        // The torch changes at once; onCameraStarted applies flashOn again each time the camera
        // starts.
        flashOn = !flashOn;
        cameraHandler.setTorch(flashOn);
        setSwitchIcons(false);
    }

    public void setCameraRatio(CameraRatioType ratio) {
        // Only stores the ratio; changeCameraRatio is what lays out the preview and restarts the
        // camera.
        cameraRatio = ratio;
        AppPreferences.getInstance(appContext).setCameraRatio(ratio);
    }

    public CameraRatioType getCameraRatioType() {
        return cameraRatio;
    }

    /**
     * Lays out the preview, restarts the camera with the matching preview ratio and restyles the
     * menu and the panels. The ratio button is enabled again at the end.
     */
    public void changeCameraRatio(CameraRatioType ratio) {
        SLLog.logDebug(TAG, "changeCameraRatio " + ratio);
        cameraRatio = ratio;
        updateCameraLayout(ratio, true);
        cameraHandler.setPreviewRatioAndRestart(previewRatioOf(ratio));

        CameraFragment menu = getCameraMenu();
        if (menu != null) {
            menu.applyRatioIcons(ratio);
        }
        // Each panel is restyled only if its view exists; the filter and sticker panels also apply
        // cameraRatio whenever they are opened.
        if (filterSlotFragment.getView() != null) {
            filterSlotFragment.applyRatioStyle(ratio);
        }
        if (beautySlotFragment.getView() != null) {
            beautySlotFragment.applyRatio(ratio);
        }
        if (itemSlotFragment.getView() != null) {
            itemSlotFragment.applyCameraRatio(ratio);
        }
        // The ratio button is enabled here, after the camera restart has been requested.
        getMainActivity().enableRatioButton();
    }

    /**
     * Full ratio fills the page. 3:4 and 1:1 sit below the top buttons, 1:1 saving a square.
     */
    public void updateCameraLayout(CameraRatioType ratio, boolean animate) {
        if (previewContainer == null) {
            return;
        }
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
        if (ratio == CameraRatioType.RATIO_FULL) {
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.topMargin = 0;
        } else {
            // With a 1080 px wide container, 1:1 gives a height of 1080 and 3:4 gives 1080 × 4 / 3
            // = 1440, both placed below the top buttons.
            lp.height = (ratio == CameraRatioType.RATIO_1_TO_1) ? previewWidth() : previewWidth() * 4 / 3;
            lp.topMargin = getMainActivity().getTopButtonsHeight();
        }
        previewContainer.setLayoutParams(lp);
        glView.setSavingRect2(new RectF(0f, 0f, 1f, 1f), ratio == CameraRatioType.RATIO_1_TO_1 ? 1f : 0f);
        setTimerIcon(false);
        setSwitchIcons(false);
    }

    private int previewWidth() {
        // Before the first layout the container width is 0, so the display's width in pixels is
        // used.
        return previewContainer.getWidth() > 0 ? previewContainer.getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    private float previewRatioOf(CameraRatioType ratio) {
        // Full ratio uses the camera handler's default ratio; 3:4 and 1:1 both request 0.75.
        return ratio == CameraRatioType.RATIO_FULL ? CameraHandler.defaultRatio : 0.75f;
    }

    public void onClickShootingButtons(View v) {
        // The mode cannot change while busy or once a clip exists, because checkState fixes the
        // mode for all clips at the first one.
        if (isBusy() || videoData.getClipCount() > 0) {
            return;
        }
        switch (v.getId()) {
            case R.id.shooting_gif:
                shutterMode = LollicamConstant.ShutterMode.GIF;
                break;
            case R.id.shooting_movie:
                shutterMode = LollicamConstant.ShutterMode.MOVIE;
                break;
            default:
                shutterMode = LollicamConstant.ShutterMode.NORMAL;
                break;
        }
        // The tapped button is selected and its siblings in the same parent are deselected.
        ViewGroup buttons = (ViewGroup) v.getParent();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            buttons.getChildAt(i).setSelected(buttons.getChildAt(i) == v);
        }
        CameraFragment menu = getCameraMenu();
        if (menu != null) {
            menu.setShutterMode(shutterMode);
        }
    }

    // ---- photo ----

    /**
     * A tap on the shutter: with clips recorded it opens the video preview; in GIF mode it records
     * a short clip; otherwise it counts down the timer and takes a picture.
     */
    public void startCountAndCapture() {
        if (isBusy()) {
            return;
        }
        if (videoData.getClipCount() > 0) {
            mergeClips();
            return;
        }
        if (shutterMode == LollicamConstant.ShutterMode.GIF) {
            // checkState(false, false) starts the GIF clip; when it refuses, no stop is scheduled.
            if (checkState(false, false)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopVideoRecording(false);
                        mergeClips();
                    }
                }, GIF_RECORDING_TIME);
            }
            return;
        }

        // capturing holds until onPictureTaken or onPause; the timer button is disabled only when
        // a countdown actually runs.
        capturing = true;
        countdown = timerSeconds;
        setTimerIcon(countdown > 0);
        handler.post(countdownRunnable);
    }

    private void takePicture() {
        // One fixed file name: each picture replaces the last one, and deleting the old file first
        // means the existence check in onPictureTaken can only see the new picture.
        picturePath = FileUtils.getFilesDir() + "/picFile0.jpg";
        FileUtils.deleteFile(picturePath);
        controlLayout.showCaptureAnimation();
        // The renderer writes the file asynchronously and reports the path through onItemEvent,
        // which leads to onPictureTaken.
        glView.takePicture2(picturePath, orientationSensor.getOrientation());
        SLLog.logDebug(TAG, "takePicture " + picturePath);
    }

    private void onPictureTaken(String path) {
        // Rejects late callbacks after onPause cleared capturing, and callbacks for any path other
        // than the one requested.
        if (!capturing || !TextUtils.equals(path, picturePath)) {
            return;
        }
        capturing = false;
        if (!new File(path).exists()) {
            SLLog.logErrorMessage(TAG, "picture is missing " + path);
            return;
        }

        // The photo gets its own LollicamVideoData with orientation, location and the sticker
        // flag; the shared clip data in videoData stays untouched.
        LollicamVideoData photoData = new LollicamVideoData();
        photoData.setOrientation(orientationSensor.getOrientation());
        photoData.updateLocation(GeolocationManager.getInstance(appContext).getCurrentLocation());
        photoData.markNeedsSave(hasSelectedItems());

        Bundle args = new Bundle();
        args.putParcelable("KeyLollicamData", photoData);
        args.putBoolean("KeyItemSelected", hasSelectedItems());
        args.putString("KeyPhotoPath", path);
        showPreview(new PhotoPreviewFragment(), args);
    }

    // ---- video ----

    /**
     * Starts a new clip unless busy, capturing, previewing, the recorder is still closing or the
     * 15 s are used up. Returns whether recording started.
     */
    public boolean checkState(boolean manual, boolean busy) {
        // busy is the caller's own veto. With 12 s already recorded, a new clip is allowed and the
        // renderer is given 15000 − 12000 = 3000 ms; at 15 s or more the clip is refused.
        if (busy || recording || capturing || previewFragment != null || isRecordingDisabled()
                || videoData.getTotalDuration() >= MAX_RECORDING_TIME) {
            SLLog.logDebug(TAG, "checkState: recording refused");
            return false;
        }

        int clipNum = videoData.getClipCount();
        // The first clip starts a new capture: old data and the frame total are cleared, and the
        // audio, mode and orientation are fixed for every clip that follows.
        if (clipNum == 0) {
            videoData.reset();
            recordedFrames = 0;
            videoData.setAudioEnabled(true);
            videoData.setShutterMode(shutterMode);
            videoData.setOrientation(orientationSensor.getOrientation());
        }
        // Each clip is added with length 0 and an audio path numbered by its index (audio_0.mp3,
        // then audio_1.mp3); stopVideoRecording sets its real length.
        videoData.addClip(0, FileUtils.getFilesDir() + "/audio_" + clipNum + ".mp3");
        videoData.markNeedsSave(hasSelectedItems());

        // A GIF is saved from the raw clips whatever the video quality.
        rawRecording = shutterMode == LollicamConstant.ShutterMode.GIF || !AppPreferences.getInstance(appContext).canUseHighVideoQuality();
        glView.startRecording3(clipNum, orientationSensor.getOrientation(), MAX_RECORDING_TIME - videoData.getTotalDuration(),
                false, cameraHandler.isFrontCamera(), rawRecording, hasSelectedItems());
        recording = true;
        clipStartTime = SystemClock.elapsedRealtime();

        MainActivity mainActivity = getMainActivity();
        // Paging stays disabled while a clip records; stopVideoRecording enables it again.
        mainActivity.setCameraMenuEnabled(true);
        mainActivity.setPagingEnabled(false);
        CameraFragment menu = getCameraMenu();
        if (menu != null) {
            menu.startRecordingUI(manual);
        }
        // Starts the progress ring.
        mainActivity.resetCameraMenu();
        removeClipButton.setVisibility(View.GONE);
        return true;
    }

    /**
     * false stops the running clip; its length is what the clip keeps.
     */
    public void stopVideoRecording(boolean keepRecording) {
        // Only a running clip is stopped, so repeated calls from onPause, the GIF timer or the
        // ring's end do nothing.
        if (keepRecording || !recording) {
            return;
        }
        this.recording = false;
        // The first element of stopRecording2 is added to the total over all clips: clips of 48
        // and 30 frames give 78.
        recordedFrames += glView.stopRecording2()[0];
        // The clip's length is wall time since clipStartTime, in milliseconds.
        videoData.updateLastClipDuration(SystemClock.elapsedRealtime() - clipStartTime);

        CameraFragment menu = getCameraMenu();
        if (menu != null) {
            progressList = menu.stopRecording();
        }
        MainActivity mainActivity = getMainActivity();
        mainActivity.setCameraMenuEnabled(false);
        mainActivity.setPagingEnabled(true);

        // recorderClosing stays true until onRendererReady, the callback that
        // requestCallbackWhenClosed2 asks for.
        recorderClosing = true;
        glView.requestCallbackWhenClosed2();
        removeClipButton.setVisibility(videoData.getClipCount() > 0 ? View.VISIBLE : View.GONE);
        SLLog.logDebug(TAG, "stopVideoRecording clips=" + videoData.getClipCount() + " " + videoData.getTotalDuration());
    }

    /**
     * The progress ring reached its end.
     */
    public void onPauseRecordingIfNeeded() {
        // Called when the ring runs out: a running clip stops, and the preview opens whatever is
        // recorded.
        if (recording) {
            stopVideoRecording(false);
        }
        mergeClips();
    }

    /**
     * Opens the video preview on the recorded clips. The preview starts saving once the recorder
     * has closed the last clip.
     */
    public void mergeClips() {
        // A running clip is stopped first, so its length is counted before the preview opens.
        if (recording) {
            stopVideoRecording(false);
        }
        // With no clips, or a preview already open, nothing happens, so repeated calls open at
        // most one preview.
        if (videoData.getClipCount() == 0 || previewFragment != null) {
            return;
        }

        // The GIF tab's clip is saved as a GIF (SaveType.GIF), under the name the preview hands on.
        boolean gif = videoData.getShutterMode() == LollicamConstant.ShutterMode.GIF;
        // A GIF capture is given album/video_<timestamp>.gif and any other capture gets .mp4.
        videoData.setOutputPath(FileUtils.getAlbumDir() + "/video_" + FileUtils.getTimestamp() + (gif ? ".gif" : ".mp4"));
        videoData.setSaveType(LollicamVideoData.SaveType.NONE);

        Bundle args = new Bundle();
        args.putParcelable("KeyLollicamData", videoData);
        args.putParcelableArrayList("KeyProgress", progressList);
        args.putBoolean("KeyCapture", gif);
        showPreview(new VideoPreviewFragment(), args);

        // If the recorder has already closed, the preview starts now; otherwise waitingForRecorder
        // lets onRendererReady start it.
        if (isRecorderClosed()) {
            onPreviewSaved();
        } else {
            waitingForRecorder = true;
        }
    }

    /**
     * True while the recorder is still closing the last clip.
     */
    public boolean isRecordingDisabled() {
        // Right after a clip stops, recorderClosing is true, and a new clip is refused until the
        // recorder in use reports closed; after that it is allowed even before onRendererReady
        // clears the flag.
        return recorderClosing && !isRecorderClosed();
    }

    private boolean isRecorderClosed() {
        return rawRecording ? glView.isRecorderClosed2() : glView.isHWVideoRecordingClosed2();
    }

    /**
     * Two taps: the first marks the last clip, the second removes it.
     */
    public void onClickRemoveClipButton(View v) {
        CameraFragment menu = getCameraMenu();
        // Nothing happens while recording or without a menu; toggleDeleting returning false means
        // this tap only marked the clip.
        if (menu == null || recording || !menu.toggleDeleting()) {
            return;
        }
        videoData.undoLastClip();
        // The capture has changed, so the save type and previewSaved are reset; removing the last
        // clip also closes an open preview with a reset.
        videoData.setSaveType(LollicamVideoData.SaveType.NONE);
        previewSaved = false;
        if (videoData.getClipCount() == 0) {
            removeClipButton.setVisibility(View.GONE);
            if (previewFragment != null) {
                closePreview(true);
            }
        }
    }

    public void restartPreviewVideo() {
        if (previewFragment != null) {
            previewFragment.refresh();
        }
    }

    /**
     * The recording output is ready: the preview may save it, and the clips play on the GL view
     * behind it (at the speed its bar sets through setStatus) until closePreview.
     */
    public void onPreviewSaved() {
        // If the preview was closed in the meantime, only the flag is cleared. Otherwise the GL
        // view leaves the camera and plays the clips, using the clip count, the frame total and
        // the raw flag of the recording.
        waitingForRecorder = false;
        if (previewFragment != null) {
            glView.changeToCameraRenderer(false);
            glView.prepareMediaFile(videoData.getClipCount(), recordedFrames, rawRecording);
            glView.startVideo(true);
            previewFragment.release();
        }
    }

    // ---- previews ----

    private void showPreview(PreviewBaseFragment fragment, Bundle args) {
        // Any open panel closes and the menu pauses; the preview is added over the activity's
        // whole content with its own name as the tag.
        fragment.setArguments(args);
        previewFragment = fragment;
        previewSaved = false;
        closeOpenedSlot();
        MainActivity mainActivity = getMainActivity();
        mainActivity.pauseCameraMenu();
        mainActivity.setPagingEnabled(false);
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, fragment.getName())
                .commitAllowingStateLoss();
    }

    /**
     * Back to the camera. reset (or a saved preview) drops the capture, so recording starts over.
     */
    public void closePreview(boolean reset) {
        if (previewFragment == null) {
            return;
        }
        // commitAllowingStateLoss lets the preview close even after the activity has saved its
        // state.
        activity.getSupportFragmentManager().beginTransaction().remove(previewFragment).commitAllowingStateLoss();
        previewFragment = null;
        waitingForRecorder = false;

        // Backing out of an unsaved video preview keeps the clips so more can be added; after a
        // save or with reset, the capture is dropped and the menu is reset.
        if (reset || previewSaved) {
            videoData.reset();
            progressList = null;
            removeClipButton.setVisibility(View.GONE);
            CameraFragment menu = getCameraMenu();
            if (menu != null) {
                menu.resetUI();
            }
        }
        // Whatever the preview played, the GL view goes back to the camera renderer and resumes
        // drawing.
        glView.changeToCameraRenderer(true);
        glView.setDrawing2(true);
        MainActivity mainActivity = getMainActivity();
        mainActivity.resumeCameraMenu();
        mainActivity.setPagingEnabled(true);
    }

    public void showCameraUI(boolean isVisible) {
        if (isVisible) {
            closePreview(true);
        } else {
            getMainActivity().pauseCameraMenu();
        }
    }

    public void updateToDisplayItem(boolean enable) {
        glView.changeToCameraRenderer(enable);
    }

    /**
     * Told after a save: whether it was saved (then going back starts over) and whether as GIF.
     */
    public void setFlags(boolean saved, boolean gif) {
        // Only the saved flag affects state; gif is only logged.
        previewSaved = saved;
        SLLog.logDebug(TAG, "setFlags " + saved + " " + gif);
    }

    public void setAlbumCoverPath(String path) {
        SLLog.logDebug(TAG, "saved " + path);
    }

    /**
     * The preview's speed bar, as the speed text.
     */
    public void setStatus(boolean fromUser, String speed) {
        // The speed text is parsed as a float, so "2.0" gives 2.0f for the playing clips.
        glView.setSpeed(Float.parseFloat(speed));
    }

    public void dispatchTouchEvent(MotionEvent event) {
        // An open preview takes every touch; otherwise touches go to the camera menu.
        if (previewFragment != null) {
            previewFragment.handleTouch(event);
        } else {
            CameraFragment menu = getCameraMenu();
            if (menu != null) {
                menu.dispatchTouch(event);
            }
        }
    }

    public void handleBackPress() {
        if (previewFragment != null) {
            // Back from a photo preview resets the capture; back from a video preview keeps the
            // clips unless they were saved.
            closePreview(previewFragment instanceof PhotoPreviewFragment);
        } else if (!closeOpenedSlot()) {
            // With no preview and no open panel, back finishes the activity.
            activity.finish();
        }
    }

    public boolean isBusy() {
        return capturing || recording || previewFragment != null;
    }

    // ---- volume keys as shutter ----

    private boolean isVolumeKey(int keyCode) {
        // Volume keys act as the shutter only while no preview is open; a false return leaves them
        // to the system.
        return (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                && previewFragment == null;
    }

    public boolean onVolumeKeyDown(int keyCode, KeyEvent event) {
        if (!isVolumeKey(keyCode)) {
            return false;
        }
        // startTracking is what makes the system report a long press to onVolumeKeyLongPress.
        event.startTracking();
        return true;
    }

    public boolean onVolumeKeyLongPress(int keyCode, KeyEvent event) {
        if (!isVolumeKey(keyCode)) {
            return false;
        }
        CameraFragment menu = getCameraMenu();
        if (menu != null && !recording) {
            // A long press starts recording through the menu, just as the on-screen shutter does.
            menu.startRecording();
        }
        return true;
    }

    public boolean onVolumeKeyUp(int keyCode, KeyEvent event) {
        if (!isVolumeKey(keyCode)) {
            return false;
        }
        CameraFragment menu = getCameraMenu();
        // A release during recording ends the press through the menu; otherwise a short press acts
        // as a shutter tap, which opens the preview when clips exist.
        if (recording) {
            if (menu != null) {
                menu.handleShutterRelease();
            }
        } else {
            startCountAndCapture();
        }
        return true;
    }

    // ---- panels ----

    private void openSlot(Fragment slot) {
        // Any other open panel closes first. commitNow shows the panel synchronously, so the
        // caller's next calls find it visible.
        if (openedSlot != slot) {
            closeOpenedSlot();
        }
        getChildFragmentManager().beginTransaction().show(slot).commitNowAllowingStateLoss();
        openedSlot = slot;
    }

    /**
     * The return value says whether a panel was open; handleBackPress finishes the activity only
     * when it is false.
     */
    private boolean closeOpenedSlot() {
        if (openedSlot == filterSlotFragment) {
            filterSlotFragment.closeSlot();
        } else if (openedSlot == beautySlotFragment) {
            beautySlotFragment.closeSlot();
        } else if (openedSlot == itemSlotFragment) {
            itemSlotFragment.closeSlot();
        } else {
            return false;
        }
        openedSlot = null;
        return true;
    }

    public void onClickFilterSlotButton(View v) {
        if (openedSlot == filterSlotFragment) {
            closeOpenedSlot();
        } else {
            openSlot(filterSlotFragment);
            filterSlotFragment.applyRatioStyle(cameraRatio);
            filterSlotFragment.openSlot();
        }
    }

    public void onClickBeautySlotButton(View v) {
        if (openedSlot == beautySlotFragment) {
            closeOpenedSlot();
        } else {
            openSlot(beautySlotFragment);
            beautySlotFragment.openSlot();
        }
    }

    public void onClickItemSlotButton(View v) {
        if (openedSlot == itemSlotFragment) {
            closeOpenedSlot();
        } else {
            openItemSlot(null, false);
        }
    }

    /**
     * Opens the sticker panel at the category with this id (null: as it is).
     */
    private void openItemSlot(String categoryId, boolean autoDownload) {
        // The panel is restyled only when it was not already open; the category request is passed
        // on either way.
        if (openedSlot != itemSlotFragment) {
            openSlot(itemSlotFragment);
            itemSlotFragment.applyCameraRatio(cameraRatio);
        }
        itemSlotFragment.requestOpenCategory(categoryId, autoDownload);
    }

    /**
     * A lollicam://category link: the category id (or null) and whether to download its items.
     */
    public void showMessage(String category, boolean autoDownload) {
        openItemSlot(category, autoDownload);
    }

    public void onClickGeoButton(View v) {
        openItemSlot(geoCategoryId(), false);
    }

    /**
     * The geofence image popup was tapped: it closes and the Geo stickers open.
     */
    public void showGeoWarning() {
        // Pops the top back stack entry, which is where onNewIntent puts the image popup.
        activity.getSupportFragmentManager().popBackStack();
        openItemSlot(geoCategoryId(), false);
    }

    private String geoCategoryId() {
        // Finds the category titled exactly Geo; without one the result is null and the sticker
        // panel opens as it is.
        for (ContentInfo info : categories) {
            if (TextUtils.equals(info.title, "Geo")) {
                return info.contentId;
            }
        }
        return null;
    }

    public int getItemFragmentHeight() {
        if (itemSlotFragment != null && itemSlotFragment.getView() != null) {
            return itemSlotFragment.getSlotHeight();
        }
        // Before the panel has a view, its height comes from the layout dimension.
        return (int) getResources().getDimension(R.dimen.item_fragment_height);
    }

    /**
     * The purikura toggle of the beauty panel; the stored beauty levels go to the renderer.
     */
    public void updateFilterView(boolean purikura) {
        cameraHandler.setPurikuraMode(purikura);
        glView.applyFaceEffectParams();
    }

    // ---- contents ----

    /**
     * Shows what is stored: categories, filters, the floating buttons and a pending invite.
     */
    private void loadContents() {
        // It also runs from posted and worker-completion runnables, which can arrive after the
        // fragment is detached.
        if (!isAdded()) {
            return;
        }
        DatabaseManager db = DatabaseManager.getInstance();
        categories = db.getCategories(false);
        if (itemSlotFragment.getView() != null) {
            itemSlotFragment.setCategories(categories);
        }
        if (filterSlotFragment.getView() != null) {
            // Row 0 is the original filter (the catalogue's index 0), then the favourites, as the
            // filter panel takes it.
            List<ContentItem> favourites = db.getSelectedItems();
            List<ContentItem> others = db.getUnselectedItems();
            // Unselected indices 0, 4, 7 and favourites 2, 5 become others 4, 7 and favourites 0,
            // 2, 5.
            if (!others.isEmpty() && others.get(0).index == 0) {
                favourites.add(0, others.remove(0));
            }
            filterSlotFragment.setFilters(others, favourites);
        }

        List<FloatingButtonModel> buttons = FloatingButtonsDB.getInstance(appContext).getVisibleFloatingButtons();
        CameraFragment menu = getCameraMenu();
        if (menu != null) {
            // The first button ends up on top.
            for (int i = buttons.size() - 1; i >= 0; i--) {
                menu.showFloatingItem(buttons.get(i));
            }
        }

        // A pending invite is applied once the categories are in; applyInviteParams clears it only
        // when it actually runs.
        if (getMainActivity().getInviteParams() != null) {
            applyInviteParams();
        }
    }

    /**
     * Fetches the catalogue and the floating buttons, then shows them. Also the panels' retry.
     */
    public void reloadContents() {
        if (filterSlotFragment.getView() != null) {
            filterSlotFragment.showDownloading();
        }
        if (itemSlotFragment.getView() != null) {
            itemSlotFragment.showDownloading();
        }
        // Both network loads run on one worker thread, one after the other, and the UI is
        // refreshed once after both.
        ThreadUtils.execute2(new Runnable() {
            @Override
            public void run() {
                loader.loadCategories();
                loader.loadFloatingButton();
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        loadContents();
                        if (filterSlotFragment.getView() != null) {
                            filterSlotFragment.hideDownloading();
                        }
                        if (itemSlotFragment.getView() != null) {
                            itemSlotFragment.hideDownloading();
                        }
                    }
                });
            }
        });
    }

    /**
     * The floating buttons the config ties to this item.
     */
    private void showRelatedFloating(String itemId) {
        CameraFragment menu = getCameraMenu();
        if (menu == null) {
            return;
        }
        FloatingButtonsDB db = FloatingButtonsDB.getInstance(appContext);
        // Each config entry for this item lists button ids; every floating button with a listed id
        // is shown.
        for (FloatingItem floatingItem : db.getFloatingItems()) {
            if (TextUtils.equals(floatingItem.id, itemId) && floatingItem.relativeFloatingBtn != null) {
                for (FloatingButtonModel button : db.getFloatingButtons()) {
                    if (floatingItem.relativeFloatingBtn.contains(button.id)) {
                        menu.showFloatingItem(button);
                    }
                }
            }
        }
    }

    /**
     * Opens the invite's category and item in the sticker panel, once the categories are there.
     */
    public void applyInviteParams() {
        // Returns early until the categories and the sticker panel exist; since the invite params
        // stay set, loadContents tries again after each load.
        if (categories.isEmpty() || itemSlotFragment.getView() == null) {
            return;
        }
        // The dialog is cancelable only by code: onDownloadFinished or an already downloaded item
        // dismisses it.
        showProgressDialog();
        if (openedSlot != itemSlotFragment) {
            openSlot(itemSlotFragment);
            itemSlotFragment.applyCameraRatio(cameraRatio);
        }
        itemSlotFragment.selectInitialItem();
        getMainActivity().setInviteParams(null);
    }

    private void showProgressDialog() {
        // An earlier dialog is dismissed first, so at most one is tracked.
        dismissProgressDialog();
        progressDialog = new LoadingDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    public void onDownloadFinished(ItemSlot target, boolean success) {
        ContentItem item = target.getItem();
        SLLog.logDebug(TAG, "onDownloadFinished " + item.id + " " + success);
        // A non-negative order means a filter download, refreshed at that position; any other
        // order is a sticker, named by its category and item indices.
        if (target.getOrder() >= 0) {
            if (filterSlotFragment.getView() != null) {
                filterSlotFragment.refreshPosition(target.getOrder());
            }
        } else {
            if (itemSlotFragment.getView() != null) {
                itemSlotFragment.updateItemName(target.getStartIndex(), target.getEndIndex(), item.checksum);
            }
            // Only the item the user picked last is applied, so a category-wide download does not
            // put every item on the camera.
            if (success && item == pendingItem) {
                applyItem(item, target.getStartIndex(), target.getEndIndex());
            }
        }
        // The pending item is cleared even on failure, so a later download of it is not applied on
        // its own.
        if (item == pendingItem) {
            pendingItem = null;
        }
        dismissProgressDialog();
    }

    // ---- filter panel ----

    public String getSelectedFilterId() {
        return selectedFilter != null ? selectedFilter.id : null;
    }

    public boolean hasSelectedFilter() {
        return selectedFilter != null;
    }

    /**
     * The filters as catalogue items (id, status, thumbnail).
     */
    public List<com.alraro.lollicam.models.ContentItem> getCategoryList() {
        List<com.alraro.lollicam.models.ContentItem> list = new ArrayList<>();
        DatabaseManager db = DatabaseManager.getInstance();
        // Selected filters come first, then the rest; each filter's checksum is reported as its
        // status.
        List<ContentItem> filters = db.getSelectedItems();
        filters.addAll(db.getUnselectedItems());
        for (ContentItem filter : filters) {
            com.alraro.lollicam.models.ContentItem item = new com.alraro.lollicam.models.ContentItem();
            item.setItemId(filter.id);
            item.setTitle(filter.title);
            item.setStatus(filter.checksum);
            item.setThumbnailUrl(filter.imageUrl);
            list.add(item);
        }
        return list;
    }

    @Override
    public void onFilterRequested(ContentItem item, int position) {
        // The filter's position goes into the download slot, and onDownloadFinished refreshes that
        // row.
        downloader.enqueue(new ItemSlot(item, false, position));
    }

    @Override
    public void onFilterEnabledChanged(ContentItem item, boolean enabled) {
        DatabaseManager.getInstance().setItemSelected(item.id, enabled);
    }

    @Override
    public void onStrengthChanged(int progress) {
        glView.setFilterStrength(progress);
    }

    /**
     * The catalogue's first filter (index 0) is the original picture, without a filter.
     */
    @Override
    public void onFilterSelected(ContentItem item, int position) {
        // An item with index 0 clears the filter; an item with index 3 loads the filter image
        // named by its id from the images directory.
        selectedFilter = (item.index > 0) ? item : null;
        if (selectedFilter == null) {
            glView.clearFilter();
        } else {
            glView.setFilter2(FileUtils.getImagesDir() + item.id);
        }
        // The last filter is stored even when it is the original picture.
        AppPreferences.getInstance(appContext).setLastFilter(item);
        CameraFragment menu = getCameraMenu();
        if (menu != null) {
            menu.setFilterSelected(hasSelectedFilter());
        }
    }

    @Override
    public void onVignettingChanged(boolean vignette) {
        glView.setVignette(vignette);
    }

    @Override
    public void onBlurChanged(boolean blur) {
        glView.setBlurVignette(blur);
    }

    // ---- sticker panel ----

    public SlotManager getDataManager() {
        return slotManager;
    }

    public boolean hasSelectedItems() {
        return slotManager != null && slotManager.getSlotCount() > 0;
    }

    /**
     * A downloaded item is put on (or taken off) the camera; any other is downloaded first.
     */
    @Override
    public void onItemSelect(ContentItem model, int categoryIndex, int itemIndex) {
        SLLog.logDebug(TAG, "onItemSelect " + model.id + " " + model.checksum + " " + categoryIndex + " " + itemIndex);
        // checksum holds the download state: normal applies or removes the item, downloading is
        // ignored, and any other state queues a download and remembers the item as pending.
        if (TextUtils.equals(model.checksum, "normal")) {
            applyItem(model, categoryIndex, itemIndex);
            dismissProgressDialog();
        } else if (!TextUtils.equals(model.checksum, "downloading")) {
            pendingItem = model;
            downloader.enqueue(new ItemSlot(model, categoryIndex, itemIndex));
            itemSlotFragment.refreshItem(categoryIndex, itemIndex);
        }
    }

    private void applyItem(ContentItem model, int categoryIndex, int itemIndex) {
        // An item already in a slot is taken off. Otherwise it is added, and if addSlot returns a
        // displaced slot, that item is deselected in the panel.
        int slotIndex = slotManager.indexOfSlot(categoryIndex, model.index);
        if (slotIndex >= 0) {
            slotManager.removeSlot(slotIndex);
            itemSlotFragment.markItemDeselected(categoryIndex, model.index);
        } else {
            SlotManager.SlotItemData popped = slotManager.addSlot(slotManager.createSlot(model, categoryIndex, model.index));
            if (popped != null) {
                itemSlotFragment.markItemDeselected(popped.kind, popped.item.index);
            }
            itemSlotFragment.markItemSelected(categoryIndex, itemIndex);
            // Floating buttons tied to the item appear only when it is added, not when it is
            // removed.
            showRelatedFloating(model.id);
        }
        updateItems();
    }

    /**
     * Hands the selected items to the renderer and their thumbnails to the menu.
     */
    private void updateItems() {
        // The first path goes to setItem and the rest to addItem2; with no slots the renderer's
        // item is cleared.
        String[] paths = slotManager.getSlotPaths();
        if (paths.length == 0) {
            glView.clearItem();
        } else {
            glView.setItem(paths[0]);
            for (int i = 1; i < paths.length; i++) {
                glView.addItem2(paths[i]);
            }
        }

        List<SlotManager.SlotItemData> slots = slotManager.getSlots();
        String[] urls = new String[slots.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = slots.get(i).item.imageUrl;
        }
        CameraFragment menu = getCameraMenu();
        if (menu != null) {
            menu.setStickerUrls(urls);
            // Thumbnails show only in multi mode with at least one sticker.
            menu.setStickersVisibility(slotManager.isAutoMode() && urls.length > 0 ? View.VISIBLE : View.GONE);
            menu.setItemSelected(urls.length > 0);
        }
    }

    /**
     * A tap on a selected sticker in the menu (in selection order) takes it off.
     */
    public void onSlotItemSelected(int position) {
        SlotManager.SlotItemData slot = slotManager.removeSlot(position);
        // When removeSlot returns null, nothing else changes.
        if (slot != null) {
            itemSlotFragment.markItemDeselected(slot.kind, slot.item.index);
            updateItems();
        }
    }

    public void onClickMultiStickerButton(View view) {
        boolean multi = !view.isSelected();
        view.setSelected(multi);
        setMultiStickerMode(multi);
    }

    /**
     * Multi mode keeps up to three stickers; single mode keeps the newest one.
     */
    public void setMultiStickerMode(boolean isMulti) {
        AppPreferences.getInstance(appContext).setMultiStickerMode(isMulti);
        slotManager.setAutoMode(isMulti);
        // Turning multi off removes slots from the front until one is left, so three stickers
        // leave only the third.
        while (!isMulti && slotManager.getSlotCount() > 1) {
            SlotManager.SlotItemData slot = slotManager.removeSlot(0);
            itemSlotFragment.markItemDeselected(slot.kind, slot.item.index);
        }
        updateItems();
    }

    /**
     * The download-all cell of a category.
     */
    @Override
    public void onCategoryClick(View parent, int categoryIndex) {
        ContentInfo info = categories.get(categoryIndex);
        for (ContentItem item : info.items) {
            // Items that are missing, outdated or failed are queued; normal and downloading items
            // are skipped. The panel supplies each item's index.
            if (TextUtils.equals(item.checksum, "need_download") || TextUtils.equals(item.checksum, "need_update")
                    || TextUtils.equals(item.checksum, "failed")) {
                downloader.enqueue(new ItemSlot(item, categoryIndex, itemSlotFragment.getItemIndex(categoryIndex, item.index)));
            }
        }
        itemSlotFragment.refreshAdapters();
    }

    /**
     * A long press takes a downloaded item's files away.
     */
    @Override
    public void onItemLongClick(ContentItem model, int categoryIndex, int itemIndex) {
        // Only a downloaded item that is not on the camera can be removed; its state returns to
        // need_download, so a tap downloads it again.
        if (TextUtils.equals(model.checksum, "normal") && slotManager.indexOfSlot(categoryIndex, model.index) < 0) {
            remover.removeContent(itemIndex, model);
            model.checksum = "need_download";
            itemSlotFragment.refreshItem(categoryIndex, itemIndex);
        }
    }

    /**
     * The marketing cell: the member code dialog.
     */
    @Override
    public void onCategoryOpen(ContentInfo info) {
        MarketingCodeDialog dialog = MarketingCodeDialog.newInstance(AppPreferences.getInstance(appContext).getMarketingAmwayCode());
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The panel is redrawn when the dialog closes, whatever was entered.
                itemSlotFragment.refreshAdapters();
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "MarketingCodeDialog");
    }

    // ---- intents and location ----

    /**
     * Geofence taps open the geofence's image popup; push and popup taps run their link.
     */
    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String geoId = intent.getStringExtra("KeyDisplayGeofence");
        if (geoId != null && !geoId.isEmpty()) {
            GeofenceModel geofence = GeofenceTable.getGeofence(appContext, geoId);
            // The geofence is marked selected even when no popup is shown.
            GeofenceTable.markSelected(appContext, geoId);
            // The popup needs a stored geofence that is available and has an image URL; the back
            // stack entry lets back and showGeoWarning remove it.
            if (geofence != null && geofence.getImagePopup() != null && geofence.getImagePopup().getUrl() != null
                    && geofence.isAvailable()) {
                activity.getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, ImagePopupFragment.newInstance(geoId, geofence.getImagePopup().getUrl()), ImagePopupFragment.TAG)
                        .addToBackStack(ImagePopupFragment.TAG)
                        .commitAllowingStateLoss();
            }
        }

        String link = intent.getStringExtra("KeyLink");
        if (link != null && !link.isEmpty()) {
            // The link type is parsed with a default of 0, used when the extra is missing.
            NoticeUtils.executeMarketing(activity, "PushClicked", NoticeUtils.parseIntOrDefault(intent.getStringExtra("KeyLinkType"), 0),
                    link, intent.getStringExtra("KeyMsgId"), intent.getStringExtra("KeyMarketUrl"));
        }
    }

    public void initGeoManagers() {
        // startService keeps the service running beyond the binding; the flag makes repeated calls
        // bind only once.
        if (!geoServiceBound) {
            Intent geoIntent = new Intent(activity, LocationService.class);
            activity.startService(geoIntent);
            geoServiceBound = activity.bindService(geoIntent, geoServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void stopLocationUpdates() {
        if (locationService != null) {
            locationService.removeLocationCallback(geoLocationCallback);
            locationService.removeGeofenceListener(geofenceListener);
        }
    }

    // ---- GlView ----

    @Override
    public void onPlayStateChanged(boolean play) {
    }

    /**
     * recorded: the renderer reached the clip's time limit.
     */
    @Override
    public void onRecordProgress(boolean hd, long duration, final boolean recorded) {
        // Only the limit signal matters. It is posted to the UI thread, which checks recording
        // again because the clip may already have stopped.
        if (recorded) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (recording) {
                        onPauseRecordingIfNeeded();
                    }
                }
            });
        }
    }

    @Override
    public void onViewSizeChanged(int width, int height) {
        glView.setTouchViewSize(width, height);
    }

    @Override
    public void onCameraTextureReady(final SurfaceTexture texture) {
        // The camera uses the GL texture as its preview target, so it restarts once the texture
        // exists.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                cameraHandler.setSurfaceTexture(texture);
                cameraHandler.restartCamera();
            }
        });
    }

    /**
     * The picture the renderer wrote.
     */
    @Override
    public void onItemEvent(final String itemId, boolean actionDown) {
        // itemId carries the picture path that takePicture2 was given.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                onPictureTaken(itemId);
            }
        });
    }

    @Override
    public void onTriggerChanged(int flag) {
    }

    @Override
    public void onCaptureReady() {
    }

    @Override
    public void onRecordingDone() {
    }

    @Override
    public void onPlayEnded() {
    }

    /**
     * The recorder closed the last clip.
     */
    @Override
    public void onRendererReady() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // recorderClosing is cleared first, so the next clip is allowed again even if no
                // preview waits.
                recorderClosing = false;
                if (waitingForRecorder) {
                    onPreviewSaved();
                }
            }
        });
    }

    // ---- CameraHandler ----

    @Override
    public void onFrameProcessed() {
    }

    @Override
    public void onCameraStopped(boolean switching) {
    }

    @Override
    public void onCameraStarted(final boolean isSuccess, final boolean isFlashSupported) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                SLLog.logDebug(TAG, "onCameraStarted " + isSuccess + " " + isFlashSupported);
                // flashSupported updates even when the start fails. On success the GL view gets
                // the container and camera sizes, and the torch takes flashOn, which is what turns
                // the flash off after switchCameraUI.
                flashSupported = isFlashSupported;
                if (isSuccess) {
                    glView.setCameraInfo(previewContainer.getWidth(), previewContainer.getHeight(), cameraHandler.getPreviewSize(),
                            cameraHandler.getVideoSize(), cameraHandler.getDisplayOrientation());
                    cameraHandler.setTorch(flashOn);
                }
                setSwitchIcons(false);
            }
        });
    }

    /**
     * Reports whether a face is seen; the face icon asks for one while stickers are on.
     */
    @Override
    public void onFlashChanged(boolean on) {
        CameraFragment menu = getCameraMenu();
        if (menu != null) {
            menu.setFaceIconVisible(!on && hasSelectedItems());
        }
    }

    @Override
    public void onFocusResult(final boolean success) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                controlLayout.setFocusFailed(success);
            }
        });
    }

    // ---- touches on the preview ----

    @Override
    public void onScale(float cx, float cy, float initSpan, float lastSpan, float currentSpan) {
        // Each scale event zooms one step, in or out depending on whether the span grew since the
        // last event.
        cameraHandler.zoomBy(currentSpan > lastSpan ? 1 : -1);
    }

    @Override
    public void onFling2(float x1, float x2, float vx, float vy) {
    }

    @Override
    public void onTap(float x, float y) {
        // x and y are on the preview view; the ring is placed in the control layout's coordinates.
        int[] preview = new int[2];
        int[] controls = new int[2];
        glView.getLocationInWindow(preview);
        controlLayout.getLocationInWindow(controls);
        // A tap at (100, 200) on a preview at window (0, 150), with the controls at (0, 0), puts
        // the ring at (100, 350).
        controlLayout.showFocusAt(x + preview[0] - controls[0], y + preview[1] - controls[1]);
        // Focus takes the tap as fractions of the view, so x = 540 on a 1080 px wide view becomes
        // 0.5.
        cameraHandler.focusAt(x / glView.getWidth(), y / glView.getHeight());
    }

    /**
     * A vertical drag sets the exposure.
     */
    @Override
    public void onDrag(int direction, float value1, float value2) {
        if (direction == 2) {
            controlLayout.showExposureControls();
            // value2 is divided by the view height and negated, so −480 px on a 1920 px tall view
            // passes +0.25 to the exposure control.
            glView.setExposure(controlLayout.adjustExposure(-value2 / glView.getHeight()));
        }
    }

    @Override
    public void onDoubleTap2() {
        // A double tap switches the camera, under the same busy check as the button.
        switchCameraUI(null);
    }

    @Override
    public void onOrientationChanged(OrientationSensor.ScreenOrientation prevOrientation, OrientationSensor.ScreenOrientation orientation) {
        CameraFragment menu = getCameraMenu();
        if (menu != null) {
            // An orientation value of 0 gives 270 degrees and each step subtracts 90, so 1 gives
            // 180 and 2 gives 90.
            menu.startOrientationAnimation(270 - 90 * prevOrientation.value, 270 - 90 * orientation.value);
        }
    }
}
