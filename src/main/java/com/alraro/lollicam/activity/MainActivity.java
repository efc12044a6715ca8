/*
 * Hosts the camera app's main screen. A splash animation runs while one background load task
 * prepares file, URL and database helpers and loads three native libraries. After that, a two-page
 * vertical pager is built with the camera page (MainFragment) at position 0 and the album page
 * (AlbumFragment) at 1, plus a CameraFragment menu on top. Loading starts only once the camera,
 * audio and storage permissions are granted: the created flag limits the load task to one run per
 * instance, and ready marks that the views exist. Many public methods are null-guarded forwarders
 * that let other components reach these fragments through the activity. Around this, the activity
 * signs in to Firebase anonymously, fetches remote config on each resume, turns Branch deep links
 * into invite parameters and slides the top button bar in step with pager swipes.
 */
package com.alraro.lollicam.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.LollicamApplication;
import com.alraro.lollicam.R;
import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.base.SLActivity;
import com.alraro.lollicam.base.ThreadUtils;
import com.alraro.lollicam.data.SlotManager;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.dialog2.LoadingDialog;
import com.alraro.lollicam.dialog2.PopupDialog;
import com.alraro.lollicam.enums.CameraRatioType;
import com.alraro.lollicam.fragment.AlbumFragment;
import com.alraro.lollicam.fragment.CameraFragment;
import com.alraro.lollicam.fragment.MainFragment;
import com.alraro.lollicam.fragment.PermissionRationaleFragment;
import com.alraro.lollicam.media.MediaIndex;
import com.alraro.lollicam.media.MediaManager;
import com.alraro.lollicam.models.ContentItem;
import com.alraro.lollicam.models.MediaContentsModel;
import com.alraro.lollicam.database2.DatabaseManager;
import com.alraro.lollicam.models.contents.UrlProvider;
import com.alraro.lollicam.tutorial.CameraTutorial;
import com.alraro.lollicam.utils.AlbumBannerHelper;
import com.alraro.lollicam.utils.DensityUtils;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.view.VerticalViewPager2;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SLActivity implements ActivityCompat.OnRequestPermissionsResultCallback, MediaManager.MediaListener, MediaIndex.MediaSessionListener {

    /**
     * Log tag, also returned by getScreenName.
     */
    private final String TAG = "MainActivity";

    // Page indexes; reassigned when the views are initialised
    public static int pageNone;
    /**
     * Until initViews runs, these hold 1 and 2, and pageNone holds 0. initViews sets them to 0, 1
     * and -1 to match the adapter positions, so any page comparison made before then uses the
     * first values.
     */
    public static int pageMain = 1;
    public static int pageMedia = 2;

    /**
     * Names the worker thread "LoadThread" so the library-loading work can be told apart in logs
     * and thread listings.
     */
    private static class LoadThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            return new Thread(runnable, "LoadThread");
        }
    }

    /**
     * Assigned by MainPagerAdapter.getItem each time the pager creates page 0, so it is null until
     * then and afterwards refers to the most recently created camera page; the forwarding methods
     * below check it for that reason.
     */
    private MainFragment mainFragment;
    private AlbumFragment galleryFragment;
    /**
     * Created and added in initViews; setCameraMenuEnabled and the pager scroll listener use it
     * without a null check, so they depend on initViews having run.
     */
    private CameraFragment cameraMenuFragment;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;

    /**
     * Checked by requestRequiredPermissions; on API 23 and up the load task, and with it the whole
     * main UI, waits until all three are granted.
     */
    private final String[] requiredPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Requested separately by requestLocationPermissions with request code 11; refusing these does
     * not hold back loading.
     */
    private final String[] locationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Constructed with the activity on the main thread, so runnables posted to it by
     * requestLocationPermissions run on the UI thread.
     */
    private Handler handler = new Handler();
    private Context appContext;
    /**
     * Set when startLoadTask first schedules loading and again at the end of initViews; while it
     * is false, onResume and onRestart keep trying to start loading.
     */
    private boolean created = false;
    /**
     * Becomes true only at the end of initViews. Before that, back closes the activity, and
     * deep-link parameters are stored but not applied.
     */
    private boolean ready = false;
    /**
     * Set in onConfigurationChanged and cleared in onPostResume.
     */
    private boolean configChanged = false;
    /**
     * True only on the very first launch. It is cleared after the first successful remote-config
     * fetch in this instance copies beauty_mode into preferences.
     */
    private boolean needBeautyModeSync = false;
    private VerticalViewPager2 viewPager;
    private MainPagerAdapter pagerAdapter;
    /**
     * Last positionOffsetPixels seen by onPageScrolled, used to skip callbacks that report no
     * movement.
     */
    private int lastScrollX = 0;

    // Nullable
    private RelativeLayout topButtonsContainer;
    /**
     * These buttons are looked up in initViews, except cameraRatioButton, which
     * setupCameraRatioButton finds. attachTopButtons hands all of them to the camera page.
     */
    private ImageButton timerButton, flashButton, switchCameraButton, cameraIdButton, cameraRatioButton;
    private View camIdButtonView, flashButtonView;

    /**
     * Built in initViews and shown only while no complete invite parameters are pending.
     */
    private CameraTutorial inviteOverlay = null;
    private InputMethodManager iMm;

    PermissionRationaleFragment permissionRationaleFragment;
    private FragmentActivity activity = null;

    /**
     * Current ratio choice. setupCameraRatioButton reads it from preferences and the ratio
     * button's click listener cycles it.
     */
    public CameraRatioType cameraRatio = CameraRatioType.RATIO_FULL;

    private FirebaseRemoteConfig remoteConfig;
    /**
     * Filled from a Branch "everland" link; getInviteParams exposes it only when both item_id and
     * category_id are present.
     */
    private Map<String, String> inviteParams;
    private LoadingDialog locationHelper = null;


    /**
     * Static, so a single one-thread executor serves every instance of this activity, and load
     * tasks from recreated activities run one after another, never in parallel.
     */
    private static Executor loadExecutor = Executors.newSingleThreadExecutor(new LoadThreadFactory());

    /**
     * True only when the display's width divided by its height is exactly 0.75; this changes the
     * ratio button's cycle.
     */
    private boolean isAspect3To4Screen = false;

    public CameraFragment getCameraMenuFragment() {
        return cameraMenuFragment;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Clearing after super discards everything the framework just wrote, including the
        // fragment manager's saved state, so only the CameraFragment reference put below survives
        // in the bundle.
        super.onSaveInstanceState(outState);
        outState.clear();

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onSaveInstanceState");
        }

        // Only after loading has been scheduled. putFragment throws IllegalStateException when the
        // fragment is not in this fragment manager (for example, when its commit was skipped in
        // initViews); that case is swallowed so saving continues.
        if (created) {
            try {
                if (cameraMenuFragment != null) {
                    getSupportFragmentManager().putFragment(outState, CameraFragment.TAG, cameraMenuFragment);
                }
            } catch (IllegalStateException ignored) {
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onRestoreInstanceState " + savedInstanceState);
        }
    }

    /**
     * Forwards to MainFragment.onPauseRecordingIfNeeded; does nothing before the camera page
     * exists.
     */
    public void dismissMainOverlay() {
        if (mainFragment != null) {
            mainFragment.onPauseRecordingIfNeeded();
        }
    }

    public void showMainFragmentMessage(String msg, boolean longDelay) {
        if (mainFragment != null) {
            mainFragment.showMessage(msg, longDelay);
        }
    }

    public void setMainFragmentStatus(boolean isProgress, String itemId) {
        if (mainFragment != null) {
            mainFragment.setStatus(isProgress, itemId);
        }
    }

    public void setMainFragmentFlags(boolean isDefault, boolean isNew) {
        if (mainFragment != null) {
            mainFragment.setFlags(isDefault, isNew);
        }
    }

    /**
     * Passes the path to MainFragment.setAlbumCoverPath.
     */
    public void applyMainFragmentValue(String setAlbumCoverPath) {
        if (mainFragment != null) {
            mainFragment.setAlbumCoverPath(setAlbumCoverPath);
        }
    }

    /**
     * Returns MainFragment.getSelectedFilterId, or null before the camera page exists, so callers
     * must handle null.
     */
    public String getCurrentFilterName() {
        if (mainFragment != null) {
            return mainFragment.getSelectedFilterId();
        }
        return null;
    }

    /**
     * Null before the camera page exists; otherwise the camera page's category list.
     */
    public List<ContentItem> getFilterItems() {
        if (mainFragment != null) {
            return mainFragment.getCategoryList();
        }
        return null;
    }

    /**
     * Returns the camera page's data manager, or null when there is no camera page yet.
     */
    public SlotManager getSlotManager() {
        if (mainFragment != null) {
            return mainFragment.getDataManager();
        }
        return null;
    }

    /**
     * Forwards the flag to MainFragment.updateToDisplayItem.
     */
    public void setCameraEnabled(boolean enable) {
        if (mainFragment != null) {
            mainFragment.updateToDisplayItem(enable);
        }
    }

    /**
     * Calls MainFragment.onPreviewSaved.
     */
    public void refreshMainFragment() {
        if (mainFragment != null) {
            mainFragment.onPreviewSaved();
        }
    }

    /**
     * Passes its argument unchanged to MainFragment.showCameraUI.
     */
    public void setMainFragmentHidden(boolean isVisible) {
        if (mainFragment != null) {
            mainFragment.showCameraUI(isVisible);
        }
    }

    /**
     * Calls MainFragment.showGeoWarning when the camera page exists.
     */
    public void onMainFragmentReady() {
        if (mainFragment != null) {
            mainFragment.showGeoWarning();
        }
    }

    /**
     * Passes the flag to MainFragment.updateFilterView.
     */
    public void setMainFragmentVisible(boolean isVisible) {
        if (mainFragment != null) {
            mainFragment.updateFilterView(isVisible);
        }
    }

    /**
     * Calls CameraFragment.onRecordingReady when the menu fragment exists.
     */
    public void resetCameraMenu() {
        if (cameraMenuFragment != null) {
            cameraMenuFragment.onRecordingReady();
        }
    }

    /**
     * Delegates to MainFragment.checkState; false when there is no camera page.
     */
    public boolean checkMainFragmentState(boolean first, boolean second) {
        if (mainFragment != null) {
            return mainFragment.checkState(first, second);
        }
        return false;
    }

    /**
     * Has no null check, so it may only be called after initViews has created cameraMenuFragment.
     */
    public void setCameraMenuEnabled(boolean enabled) {
        cameraMenuFragment.setRecording(enabled);
    }

    public void setMainFragmentRecording(boolean recording) {
        if (mainFragment != null) {
            mainFragment.stopVideoRecording(recording);
        }
    }

    /**
     * No-op before initViews creates the pager.
     */
    public void setPagingEnabled(boolean enabled) {
        if (viewPager != null) {
            viewPager.setEnablePaging(enabled);
        }
    }

    /**
     * Calls MainFragment.mergeClips.
     */
    public void releaseMainFragment() {
        if (mainFragment != null) {
            mainFragment.mergeClips();
        }
    }

    /**
     * Calls MainFragment.restartPreviewVideo.
     */
    public void startMainFragment() {
        if (mainFragment != null) {
            mainFragment.restartPreviewVideo();
        }
    }

    /**
     * Calls MainFragment.startCountAndCapture.
     */
    public void stopMainFragmentCapture() {
        if (mainFragment != null) {
            mainFragment.startCountAndCapture();
        }
    }

    /**
     * Returns MainFragment.isRecordingDisabled, or false without a camera page.
     */
    public boolean isMainFragmentRecording() {
        if (mainFragment != null) {
            return mainFragment.isRecordingDisabled();
        }
        return false;
    }

    /**
     * Returns MainFragment.hasSelectedFilter, or false without a camera page.
     */
    public boolean isMainFragmentActive() {
        if (mainFragment != null) {
            return mainFragment.hasSelectedFilter();
        }
        return false;
    }

    /**
     * Returns MainFragment.hasSelectedItems, or false without a camera page.
     */
    public boolean isMainFragmentPaused() {
        if (mainFragment != null) {
            return mainFragment.hasSelectedItems();
        }
        return false;
    }

    /**
     * Passes the value to MainFragment.onSlotItemSelected.
     */
    public void setMainFragmentMode(int mode) {
        if (mainFragment != null) {
            mainFragment.onSlotItemSelected(mode);
        }
    }

    /**
     * May return null before the pager has created page 0.
     */
    public MainFragment getMainFragment() {
        return mainFragment;
    }

    /**
     * Called by the previews as they close: true drops the capture, false keeps the clips.
     */
    public void setMainFragmentEnabled(boolean enabled) {
        if (mainFragment != null) {
            mainFragment.closePreview(enabled);
        }
    }

    /**
     * Before layout, getMeasuredHeight returns 0, so the result can be 0 even when the container
     * exists. The 70 dp fallback applies only while the container has not been looked up yet; with
     * no application context either, the result is 0.
     */
    public int getTopButtonsHeight() {
        if (topButtonsContainer != null) {
            return topButtonsContainer.getMeasuredHeight();
        } else if (appContext != null) {
            return DensityUtils.dpToPx(appContext, 70.0f);
        }

        return 0;
    }


    /**
     * Turns swiping back on before moving, so any page change made through here leaves paging
     * enabled.
     */
    public void scrollToPage(int page, boolean smooth) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "scrollTo " + page + " " + smooth);
        }

        setPagingEnabled(true);
        if (viewPager != null) {
            viewPager.setCurrentItem(page, smooth);
        }
    }

    /**
     * A page of -1, which equals pageNone after initViews, is a no-op and leaves the paging state
     * untouched; any other page is scrolled to with animation.
     */
    public void scrollToPageOrCancel(int page) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "scrollTo " + page);
        }

        if (page == -1) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "scrollTo cancel");
            }
            return;
        }

        setPagingEnabled(true);
        if (viewPager != null) {
            viewPager.setCurrentItem(page, true);
        }
    }

    /**
     * False before initViews, because viewPager is still null.
     */
    public boolean isMainPageSelected() {
        return (viewPager != null) && viewPager.getCurrentItem() == pageMain;
    }

    public boolean isGalleryPageSelected() {
        return (viewPager != null) && viewPager.getCurrentItem() == pageMedia;
    }

    /**
     * MediaListener callback. The new item goes to the album page if that page has been created;
     * otherwise it is dropped here. Unlike showMediaItem, this does not switch threads, so it runs
     * on the caller's thread.
     */
    @Override
    public void onMediaAdded(MediaContentsModel contentsModel) {
        if (galleryFragment != null) {
            galleryFragment.addMedia(contentsModel);
        }
    }

    /**
     * The thumbnail update is posted to the UI thread, and galleryFragment is checked when the
     * runnable runs, not when it is posted.
     */
    @Override
    public void showMediaItem(final MediaContentsModel contentsModel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (galleryFragment != null) {
                    galleryFragment.updateThumbnail(contentsModel);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onCreate " + savedInstanceState + " " + created);
        }

        // Initialises the application singleton if nothing has set it up yet.
        if (LollicamApplication.getInstance() == null) {
            LollicamApplication.init(getApplicationContext());
        }

        firebaseAuth = FirebaseAuth.getInstance();
        remoteConfig = FirebaseRemoteConfig.getInstance();

        appContext = getApplicationContext();
        activity = this;

        setContentView(R.layout.main);
        // Starts the splash rotation right away. setupCameraRatioButton reads the saved ratio so
        // the button shows the right icon before loading finishes.
        initSplashAnimation();
        setupCameraRatioButton();

        // The count is read before the increase below, so 0 means this is the first launch.
        if (AppPreferences.getInstance(appContext).getExecutionCount() == 0) {
            // First run: take the beauty mode from the remote config once it is fetched
            needBeautyModeSync = true;
        }
        AppPreferences.getInstance(appContext).increaseExecutionCount();

        // Synchronously pops the top back-stack entry if there is one; with an empty back stack it
        // does nothing.
        getSupportFragmentManager().popBackStackImmediate();

        // Registers this activity as the listener for both MediaManager and MediaIndex, which is
        // why it implements their listener interfaces.
        MediaManager.initialize(appContext, this);
        MediaIndex.initialize(appContext, this);

        // Keeps the display on while this activity's window is visible.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        // Enabled only when both the logging and analytics flags are set. The VM policy's
        // penaltyDeath ends the process on a leaked SQLite object or closable, so such leaks are
        // fatal in those builds.
        if (SLConfig.isLoggingEnabled() && SLConfig.isAnalyticsEnabled()) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        }

        // Loading starts here only if every required permission is already granted. Otherwise a
        // request or the rationale is shown, and onResume or onRestart retry later.
        if (requestRequiredPermissions()) {
            startLoadTask(savedInstanceState);
        }

        // Only logs sign-in state changes; it is attached in onStart and detached in onStop.
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in
                    Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
                } else {
                    // User is signed out
                    Log.d(TAG, "onAuthStateChanged:signed_out");
                }
            }
        };


        // Signs in anonymously only when there is no current user. The album banner is fetched
        // after a successful sign-in, or right away when a user already exists; a failed sign-in
        // only logs, so no banner is fetched in that instance.
        if (firebaseAuth.getCurrentUser() == null) {
            // Sign In Anonymously
            firebaseAuth.signInAnonymously()
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (SLConfig.isLoggingEnabled()) {
                                Log.d(TAG, "signInAnonymously:onComplete:" + task.isSuccessful());
                            }

                            if (!task.isSuccessful()) {
                                if (SLConfig.isLoggingEnabled()) {
                                    Log.w(TAG, "signInAnonymously", task.getException());
                                }
                            } else {
                                if (SLConfig.isLoggingEnabled()) {
                                    Log.w(TAG, "signInAnonymously success");
                                }

                                AlbumBannerHelper.fetchAlbumBanner(appContext);
                            }
                        }
                    });
        } else {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "current user " + firebaseAuth.getCurrentUser().getProviderId() + " " + firebaseAuth.getCurrentUser().isAnonymous());
            }
            AlbumBannerHelper.fetchAlbumBanner(appContext);
        }

        // Developer mode is off, so the check in onResume keeps the one-hour cache expiry.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();
        remoteConfig.setConfigSettings(configSettings);

        // The preference means the channel is created once per install, not on every launch.
        if (!AppPreferences.getInstance(appContext).isNotificationChannelCreated()) {
            createNoticeChannel();
        }

        // Re-lays out the camera preview with the current ratio whenever the system UI visibility
        // changes, such as the status or navigation bar showing or hiding.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (mainFragment != null) {
                    mainFragment.updateCameraLayout(cameraRatio, false);
                }
            }
        });
    }

    /**
     * Notification channels exist only on Android O and newer. The preference is set on every
     * version, so older devices also skip this on later launches. Notifications must be posted
     * with this same channel id to appear in it.
     */
    private void createNoticeChannel() {
        // Create channel to show notifications.
        String channelId = "fcm_notice_channel_id";
        String channelName = "Notice";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH));
        }
        AppPreferences.getInstance(appContext).setNotificationChannelCreated(true);
    }

    /**
     * Calls CameraFragment.hideMenu when the menu fragment exists.
     */
    public void pauseCameraMenu() {
        if (cameraMenuFragment != null) {
            cameraMenuFragment.hideMenu();
        }
    }

    public void resumeCameraMenu() {
        if (cameraMenuFragment != null) {
            cameraMenuFragment.showMenu();
        }
    }

    /**
     * Null before the album page exists; otherwise AlbumFragment.getContents.
     */
    public List<MediaContentsModel> getGalleryItems() {
        if (galleryFragment != null) {
            return galleryFragment.getContents();
        }
        return null;
    }

    /**
     * Schedules LoadLibrariesTask on the shared executor only while created is false, then sets
     * created, so later calls in this instance only log. The given saved state is kept in the task
     * and later reaches initViews.
     */
    private void startLoadTask(Bundle savedInstanceState) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "createView");
        }

        if (!created) {
            new LoadLibrariesTask(savedInstanceState).executeOnExecutor(loadExecutor);
        }

        created = true;
    }

    /**
     * Shows the tutorial only when it has been built, is not already showing, and no complete
     * invite parameters are pending; calls made before initViews do nothing.
     */
    public void showInviteOverlay() {
        if (inviteOverlay != null && !inviteOverlay.isShowing() && getInviteParams() == null) {
            inviteOverlay.show();
        }
    }

    /**
     * Passes the views found in initViews and setupCameraRatioButton to the camera page; any view
     * not yet found is passed as null.
     */
    public void attachTopButtons() {
        if (mainFragment != null) {
            mainFragment.setTopButtons(
                    topButtonsContainer,
                    timerButton,
                    flashButton,
                    switchCameraButton,
                    cameraIdButton,
                    cameraRatioButton,
                    camIdButtonView,
                    flashButtonView
            );
        }
    }

    /**
     * Only forwards the intent to the camera page. setIntent is not called here, so getIntent() in
     * onStart keeps returning the launching intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onNewIntent");
        }

        if (mainFragment != null) {
            mainFragment.onNewIntent(intent);
        }
    }

    /**
     * Once loading is scheduled, this only re-checks permissions, which may show the rationale or
     * the system dialog again. Otherwise loading starts as soon as all required permissions are
     * granted.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onRestart " + created);
        }

        if (created) {
            requestRequiredPermissions();
        } else {
            if (requestRequiredPermissions()) {
                startLoadTask(null);
            }
        }
    }

    /**
     * Returns the map only when it holds both item_id and category_id; a map missing either key is
     * reported as null.
     */
    public Map<String, String> getInviteParams() {
        if (inviteParams != null) {
            if (inviteParams.containsKey("item_id") && inviteParams.containsKey("category_id")) {
                return inviteParams;
            }
        }
        return null;
    }

    public void setInviteParams(Map<String, String> inviteParams) {
        this.inviteParams = inviteParams;
    }

    /**
     * The auth listener is attached on every start. A Branch session is then started with the
     * intent's data; when Branch has no instance, the rest is skipped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onStart");
        }

        firebaseAuth.addAuthStateListener(authStateListener);

        Branch branch = Branch.getInstance();
        SLLog.logDebug("branchio", "onStart===" + branch);
        if (branch == null)
            return;

        branch.initSession(new Branch.BranchUniversalReferralInitListener() {
                    @Override
                    public void onInitFinished(BranchUniversalObject branchUniversalObject, LinkProperties linkProperties, BranchError error) {
                        if (error != null) {
                            SLLog.logErrorMessage("branchio", "Main==== branch init failed. Caused by -" + error.getMessage());
                        } else if (branchUniversalObject != null && branchUniversalObject.getMetadata() != null) {

                            branchUniversalObject.registerView();
                            SLLog.logDebug("branchio", "Main Onstart :" + branchUniversalObject.convertToJson());
                            JSONObject jsonObject;
                            try {
                                jsonObject = branchUniversalObject.convertToJson();
                                // getString throws JSONException when "action" is missing; the
                                // exception is caught below, so that case skips straight to the
                                // final reset.
                                String action = jsonObject.getString("action");
                                SLLog.logDebug("branchio", "Main Onstart action :" + action);
                                if (action != null) {
                                    // An "invite" link stores the whole JSON as the invite id and
                                    // returns early. This is the only path that skips the reset to
                                    // "" at the end of the listener.
                                    if (action.equals("invite")) {
                                        AppPreferences.getInstance(getApplicationContext()).setInviteId(jsonObject.toString());
                                        return;
                                    }
                                    // An "everland" link replaces any earlier parameters. They are
                                    // applied at once only when the main UI is built; otherwise
                                    // they stay in inviteParams for later reads through
                                    // getInviteParams.
                                    if (action.equals("everland")) {
                                        inviteParams = new HashMap<String, String>();
                                        String category_id = jsonObject.getString("category_id");
                                        String item_id = jsonObject.getString("item_id");
                                        inviteParams.put("category_id", category_id);
                                        inviteParams.put("item_id", item_id);

                                        if(created ) {
                                            if (ready) {
                                                mainFragment.applyInviteParams();
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            SLLog.logDebug("branchio", "Main Onstart InviteId null");
                        }

                        // Runs after errors, links without metadata, other actions, "everland"
                        // links and JSON failures, clearing any stored invite id.
                        AppPreferences.getInstance(getApplicationContext()).setInviteId("");
                    }
                }, this.getIntent().getData()
                , this);
    }

    /**
     * The flag is read in the next onPostResume; super is still called so the framework updates
     * its configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        configChanged = true;
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Removes the listener added in onStart, keeping additions and removals paired per start/stop
     * cycle.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    /**
     * Nothing happens before loading has been scheduled. Once created is true, startLoadTask only
     * logs, and the flag is then cleared.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onPostResume " + created + " " + configChanged);
        }

        if (!created) {
            return;
        }

        if (configChanged) {
            startLoadTask(null);
            configChanged = false;
        }
    }

    /**
     * Only calls super; the early return has no further effect.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!created) {
            return;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Remote config is fetched on every resume. A 3600-second expiry means a fetch within an hour
     * of the previous successful one is served from the cache, not from the service.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // fetch remote_config
        long cacheExpiration = 3600; // 1 hour in seconds.
        // In developer mode, cacheExpiration is set to 0, so each fetch will
        // retrieve values from the service.
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // activateFetched makes the fetched values visible to the getString
                            // and getBoolean calls that follow.
                            remoteConfig.activateFetched();

                            if (SLConfig.isLoggingEnabled()) {
                                SLLog.logDebug(TAG, "RemoteConfig fetch success " + remoteConfig.getString("new_filter") + " " + remoteConfig.getString("default_filter") + " " + remoteConfig.getBoolean("beauty_mode") + " " + remoteConfig.getString("locale"));
                            }

                            // First-launch sync of beauty_mode into preferences, done once. If no
                            // fetch succeeds while this instance lives, no sync happens, because
                            // later launches start with a nonzero execution count.
                            if (needBeautyModeSync) {
                                boolean beautyMode = remoteConfig.getBoolean("beauty_mode");
                                AppPreferences.getInstance(appContext).setFaceBeautifying(beautyMode);
                                needBeautyModeSync = false;
                            }
                        }
                    }
                });

        // Each resume re-checks permissions, so coming back from the permission dialog or settings
        // can start the load once everything is granted.
        if (requestRequiredPermissions()) {
            if (!created) {
                startLoadTask(null);
            }
        }
    }


    @Override
    public void onBackPressed() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onBackPressed " + created + " " + isMainPageSelected());
        }

        // Before the views exist, back simply closes the activity.
        if (!ready) {
            finish();
            return;
        }

        // Priority order: the album page may consume back first; otherwise, on the album page,
        // back returns to the camera page; on the camera page, the fragment handles it.
        if (galleryFragment != null) {
            if (galleryFragment.handleBackPress()) {
                return;
            }
        }

        if (!isMainPageSelected() && viewPager != null) {
            viewPager.setCurrentItem(pageMain, true);
        } else {
            if (mainFragment != null) {
                mainFragment.handleBackPress();
            }
        }
    }

    /**
     * Key handling goes to the camera page only while it is the current page. A true result
     * consumes the event; otherwise default handling applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isMainPageSelected() && mainFragment != null) {
            if (mainFragment.onVolumeKeyDown(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isMainPageSelected() && mainFragment != null) {
            if (mainFragment.onVolumeKeyUp(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Same forwarding rule as onKeyDown, for long presses.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        if (isMainPageSelected() && mainFragment != null) {
            if (mainFragment.onVolumeKeyLongPress(keyCode, event)) {
                return true;
            }
        }

        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Every result goes to both fragments whatever the request code, so each fragment must ignore
     * codes it did not start.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onActivityResult " + requestCode + " " + resultCode);
        }

        if (mainFragment != null) {
            mainFragment.onActivityResult(requestCode, resultCode, data);
        }

        if (galleryFragment != null) {
            galleryFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The current page's fragment sees each event first, but its result is ignored. super always
     * dispatches normally, so fragments can observe touches but not consume them here.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mainFragment != null && isMainPageSelected()) {
            mainFragment.dispatchTouchEvent(event);
        } else if (galleryFragment != null && isGalleryPageSelected()) {
            galleryFragment.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * executePendingTransactions flushes queued commits, so a rationale committed just before is
     * found and not added twice.
     */
    private void showPermissionRationale() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "showPermissionRationale");
        }

        getSupportFragmentManager().executePendingTransactions();
        Fragment shown = getSupportFragmentManager().findFragmentByTag("PermissionRationaleFragment");
        if (shown != null && shown.isAdded()) {
            return;
        }

        permissionRationaleFragment = new PermissionRationaleFragment();
        // Replaces the whole content area and adds a back-stack entry. commitAllowingStateLoss
        // lets this run even after state was saved, for example from a permission callback.
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(android.R.id.content, permissionRationaleFragment, "PermissionRationaleFragment")
                .commitAllowingStateLoss();
    }

    /**
     * Removes the fragment only when this instance created it and a fragment with that tag is
     * still present.
     */
    private void hidePermissionRationale() {
        if (permissionRationaleFragment != null && getSupportFragmentManager().findFragmentByTag("PermissionRationaleFragment") != null) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "hidePermissionRationale");
            }
            getSupportFragmentManager().beginTransaction().remove(permissionRationaleFragment).commitAllowingStateLoss();
        }
    }


    /**
     * Returns true on API below 23 or when all required permissions are granted. For example, with
     * the camera granted and audio denied with the rationale flag set, the rationale is shown and
     * false is returned before storage is checked, with no system request. When no missing
     * permission has the flag, all missing ones are requested together with code 10.
     */
    private boolean requestRequiredPermissions() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "requestMustPermissions " + Build.VERSION.SDK_INT);
        }

        if (Build.VERSION.SDK_INT >= 23) {
            List<String> requestPermissions = new ArrayList<>();
            for (String p : requiredPermissions) {
                if (ActivityCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logErrorMessage(TAG, "permission " + p + " is not granted");
                    }

                    requestPermissions.add(p);

                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, p)) {
                        if (SLConfig.isLoggingEnabled()) {
                            SLLog.logErrorMessage(TAG, "shouldShowRequestPermissionRationale");
                        }
                        showPermissionRationale();
                        return false;
                    }
                }
            }

            if (requestPermissions.size() > 0) {
                ActivityCompat.requestPermissions(this, requestPermissions.toArray(new String[requestPermissions.size()]), 10);
                return false;
            }
        }

        return true;
    }

    /**
     * On API 23 and up, the first call sets both useLocation and askLocation before checking. The
     * method returns false whenever the system dialog is requested or a rationale would be due; no
     * rationale UI is shown for location. It returns true otherwise, including while the legacy
     * dialog is still pending.
     */
    public boolean requestLocationPermissions() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "requestShallPermissions " + Build.VERSION.SDK_INT);
        }

        if (Build.VERSION.SDK_INT >= 23) {
            if (!AppPreferences.getInstance(appContext).isAskLocation()) {
                AppPreferences.getInstance(appContext).setUseLocation(true);
                AppPreferences.getInstance(appContext).setAskLocation(true);
            }

            List<String> requestPermissions = new ArrayList<>();
            for (String p : locationPermissions) {
                if (ActivityCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logErrorMessage(TAG, "permission " + p + " is not granted");
                    }

                    requestPermissions.add(p);

                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, p)) {
                        return false;
                    }
                }
            }

            if (requestPermissions.size() > 0) {
                // Code 11 routes the answer to the geo-mode branch of onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, requestPermissions.toArray(new String[requestPermissions.size()]), 11);
                return false;
            }
        }
        // On legacy devices, ask once with an in-app dialog
        else if (DensityUtils.isLegacyDevice()) {
            if (!AppPreferences.getInstance(appContext).isAskLocation()) {
                // Posted, so the dialog appears after the current call (initViews) has finished.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A yes answer turns location on and has the camera page set up its geo
                        // managers and then call stopLocationUpdates.
                        Runnable onYes = new Runnable() {
                            @Override
                            public void run() {
                                AppPreferences.getInstance(appContext).setUseLocation(true);
                                if (mainFragment != null) {
                                    mainFragment.initGeoManagers();
                                }
                                if (mainFragment != null) {
                                    mainFragment.stopLocationUpdates();
                                }
                            }
                        };

                        Runnable onNo = new Runnable() {
                            @Override
                            public void run() {
                                AppPreferences.getInstance(appContext).setUseLocation(false);
                            }
                        };

                        PopupDialog dialog = new PopupDialog();
                        dialog.setOnYesListener(onYes);
                        dialog.setOnNoListener(onNo);
                        // The dialog cannot be dismissed without choosing, so one of the two
                        // runnables always sets useLocation.
                        dialog.setCancelable(false);
                        dialog.setContent(getString(R.string.location_perimission), null, 1);
                        dialog.show(getSupportFragmentManager(), "deleteFileDialog");

                        // askLocation is set when the dialog is shown, so it is offered only once
                        // per install.
                        AppPreferences.getInstance(appContext).setAskLocation(true);
                    }
                });
            }

        }
        // Don't have to request ACCESS_COARSE_LOCATION permission
        else {
            // Below API 23 on devices that are not legacy, no runtime request is needed, so
            // location is simply enabled.
            AppPreferences.getInstance(appContext).setUseLocation(true);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logErrorMessage(TAG, "onRequestPermissionsResult " + requestCode);
        }

        // For code 10, any denial shows the rationale. Grants do nothing here; onResume's re-check
        // starts loading. An empty result array skips the loop.
        if (requestCode == 10) {
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    showPermissionRationale();
                    break;
                }
            }
        }
        // permission callback for geo-mode
        else if (requestCode == 11) {
            // Only a granted ACCESS_COARSE_LOCATION starts geo setup; a fine-location grant on its
            // own triggers nothing. When both are granted, setup runs once.
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug(TAG, "geo-mode: location permission granted. setup google location and geofencing api");
                    }

                    if (mainFragment != null) {
                        mainFragment.initGeoManagers();
                    }
                    if (mainFragment != null) {
                        mainFragment.stopLocationUpdates();
                    }
                }
            }
        }
    }

    /**
     * Click entry points like this one forward the view to the matching camera page handler and do
     * nothing before that page exists.
     */
    public void onClickShootingButtons(View v) {
        if (mainFragment != null) {
            mainFragment.onClickShootingButtons(v);
        }
    }

    public void onClickMultiStickerButton(View view) {
        if (mainFragment != null) {
            mainFragment.onClickMultiStickerButton(view);
        }
    }

    public void setMultiStickerMode(boolean isMulti) {
        if (mainFragment != null) {
            mainFragment.setMultiStickerMode(isMulti);
        }
    }

    public void onClickRemoveClipButton(View v) {
        if (mainFragment != null) {
            mainFragment.onClickRemoveClipButton(v);
        }
    }

    /**
     * Ignored while the camera page reports it is busy. The current ratio is pushed to the
     * fragment before the filter slot opens.
     */
    public void onClickFilterSlotButton(View v) {
        if (mainFragment != null) {
            if (mainFragment.isBusy()) {
                return;
            }
            mainFragment.setCameraRatio(cameraRatio);
            mainFragment.onClickFilterSlotButton(v);
        }
    }

    /**
     * Ignored while the camera page reports it is busy.
     */
    public void onClickBeautySlotButton(View v) {
        if (mainFragment != null) {
            if (mainFragment.isBusy()) {
                return;
            }
            mainFragment.onClickBeautySlotButton(v);
        }
    }

    /**
     * Ignored while the camera page reports it is busy.
     */
    public void onClickItemSlotButton(View v) {
        if (mainFragment != null) {
            if (mainFragment.isBusy()) {
                return;
            }
            mainFragment.onClickItemSlotButton(v);
        }
    }

    public void onClickOpenTextButton(View v) {
    }

    /**
     * Opens the printer app if its launch intent exists, otherwise its store page; requires the
     * camera page to exist.
     */
    public void onClickPrinterButton(View v) {
        if (mainFragment != null) {
            PackageManager packageManager = getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage("com.prinics.minishot");
            if (launchIntent != null) {
                startActivity(launchIntent);
            } else {
                // Printer app not installed: open its store page
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=com.prinics.minishot"));
                startActivity(i);
            }
        }
    }

    public void sharePhotoToPrinter(final String savePath) {
        if (mainFragment != null) {
            if (savePath == null) {
                return;
            }

            PackageManager packageManager = getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage("com.prinics.minishot");
            if (launchIntent != null) {
                Uri fileUri;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    fileUri = Uri.parse("file://" + savePath);
                } else {
                    fileUri = FileProvider.getUriForFile(appContext, "com.prinics.lollicam.provider", new File(savePath));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setClassName("com.prinics.minishot", "com.prinics.pickit.preview.PreviewActivity");
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                startActivity(shareIntent);
            } else {
                // Printer app not installed: open its store page
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=com.prinics.minishot"));
                startActivity(i);
            }

        }
    }

    public void switchCameraUI(View v) {
        if (mainFragment != null) {
            mainFragment.switchCameraUI(v);
        }
    }

    public void onClickFlashButton(View v) {
        if (mainFragment != null) {
            mainFragment.onClickFlashButton(v);
        }
    }

    public void onClickGeoButton(View v) {
        if (mainFragment != null) {
            mainFragment.onClickGeoButton(v);
        }
    }

    /**
     * Falls back to the item_fragment_height dimension when the camera page does not exist yet.
     */
    public int getItemFragmentHeight() {
        if (mainFragment != null) {
            return mainFragment.getItemFragmentHeight();
        }
        return (int) getResources().getDimension(R.dimen.item_fragment_height);
    }

    /**
     * After super, removal of the album temporary directory is handed to ThreadUtils.execute2.
     * This happens on every destroy, including recreation after a configuration change.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        ThreadUtils.execute2(new Runnable() {
            @Override
            public void run() {
                FileUtils.deleteDir(FileUtils.getAlbumTmpDir(), true);
            }
        });
    }

    @SuppressLint("RestrictedApi")
    private void initViews(final Bundle savedInstanceState) {
        // From here on the page indexes match the adapter positions: 0 is the camera page and 1
        // the album page.
        pageNone = -1;
        pageMain = 0;
        pageMedia = 1;

        // All required permissions are granted by the time loading completes, so any rationale
        // still shown is removed.
        hidePermissionRationale();

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "viewInit " + savedInstanceState);
        }

        inviteOverlay = new CameraTutorial(activity, findViewById(android.R.id.content));
        showInviteOverlay();

        topButtonsContainer = (RelativeLayout) findViewById(R.id.function_buttons_container);
        timerButton = (ImageButton) findViewById(R.id.timer_btn);
        flashButton = (ImageButton) findViewById(R.id.flash_btn);
        switchCameraButton = (ImageButton) findViewById(R.id.switch_camera_btn);
        cameraIdButton = (ImageButton) findViewById(R.id.camera_id_btn);

        cameraMenuFragment = new CameraFragment();
        FragmentTransaction cameraMenuTransaction = getSupportFragmentManager().beginTransaction();
        cameraMenuTransaction.add(R.id.camera_menu_container, cameraMenuFragment, CameraFragment.TAG);
        // The commit happens only while the activity is alive (isAlive in SLActivity); otherwise
        // the fragment object exists but is never added.
        if (isAlive()) {
            cameraMenuTransaction.commitAllowingStateLoss();
        }

        viewPager = (VerticalViewPager2) findViewById(R.id.viewPagerMain);
        viewPager.setId(View.generateViewId());
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Opens on the camera page without animation.
        viewPager.setCurrentItem(pageMain, false);
        // With two pages and a limit of 1, both fragments stay alive whichever page is current.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffsetInPercent, int positionOffsetPixels) {
                int currentPage = viewPager.getCurrentItem();
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(TAG, "onPageScrolled " + currentPage + " " + position + " " + positionOffsetInPercent + " " + positionOffsetPixels);
                }

                // Only real movement updates the menu and the top buttons; repeated callbacks with
                // the same pixel offset are skipped.
                if (lastScrollX != positionOffsetPixels) {
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug(TAG, "onPageScrolled lastScrollX" + currentPage + " " + position + " " + positionOffsetInPercent + " " + positionOffsetPixels);
                    }
                    cameraMenuFragment.setMenuScroll(currentPage, position, positionOffsetInPercent);
                    updateTopButtonsPosition(position, positionOffsetInPercent);
                }

                lastScrollX = positionOffsetPixels;

            }

            @Override
            public void onPageSelected(final int position) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(TAG, "onPageSelected (not scroll):" + position);
                }

                // A selected page snaps the buttons to the resting position for that page (offset
                // 0) and sets the menu state for it.
                updateTopButtonsPosition(position, 0);

                int prevPage = pageMain;

                if (cameraMenuFragment != null) {
                    cameraMenuFragment.applyMenuState(position);
                    cameraMenuFragment.setMenuScroll(position, position, 0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    // When scrolling settles, the buttons are placed again for the final page, so
                    // they end at its exact resting position.
                    case ViewPager.SCROLL_STATE_IDLE:
                        if (SLConfig.isLoggingEnabled()) {
                            SLLog.logDebug(TAG, "onPageSelected onPageScrollStateChanged==" + viewPager.getCurrentItem());
                        }
                        int position = viewPager.getCurrentItem();
                        updateTopButtonsPosition(position, 0);
                        break;
                    default:
                        break;

                }
            }
        });

        // Location permissions are asked only after the UI is built; the flags set afterwards mark
        // loading as done and the UI as ready.
        requestLocationPermissions();
        created = true;
        ready = true;
    }


    // ViewPager
    private class MainPagerAdapter extends FragmentStatePagerAdapter {

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Fixed at two pages: camera and album.
         */
        @Override
        public int getCount() {
            return 2;
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged destroy and recreate both pages through
         * getItem, which also replaces mainFragment and galleryFragment.
         */
        @Override
        public int getItemPosition(Object object) {
            // refresh all fragments when data set changed
            return POSITION_NONE;
        }

        /**
         * Returning null means FragmentStatePagerAdapter keeps no saved page state, so pages are
         * rebuilt fresh after any restore.
         */
        @Override
        public Parcelable saveState() {
            // no state should be saved
            Bundle bundle = null;
            return bundle;
        }

        /**
         * Each call builds a new fragment and stores it in the activity field, so the field always
         * points to the latest instance; positions other than 0 and 1 yield null.
         */
        @Override
        public Fragment getItem(int position) {

            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "getItem " + position);
            }

            switch (position) {
                case 0:
                    mainFragment = new MainFragment();
                    return mainFragment;
                case 1:
                    galleryFragment = new AlbumFragment();
                    return galleryFragment;
            }

            return null;
        }

    }

    /**
     * Loops the splash icon's rotation back and forth and also caches the input method service in
     * iMm.
     */
    private void initSplashAnimation() {
        Animation rotation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_splash_rotation);
        rotation.setRepeatMode(Animation.REVERSE);
        findViewById(R.id.anim_icon).startAnimation(rotation);
        iMm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    /**
     * The 3:4 test uses exact float equality: 1536×2048 gives 0.75 and matches, while 1080×1920
     * gives 0.5625 and does not. The method runs in onCreate and again after initViews; each run
     * re-reads the saved ratio and replaces the click listener.
     */
    private void setupCameraRatioButton() {
        final Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        if ((float) screenSize.x / (float) screenSize.y == 0.75f) {
            this.isAspect3To4Screen = true;
        }

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "setCameraRatioButton " + screenSize.x + " " + screenSize.y + " " + isAspect3To4Screen);
        }
        camIdButtonView = findViewById(R.id.camIdBtnView);
        flashButtonView = findViewById(R.id.flashBtnView);

        cameraRatioButton = (ImageButton) findViewById(R.id.main_camera_ratio_button);

        cameraRatio = AppPreferences.getInstance(appContext).getCameraRatio();

        switch (cameraRatio) {
            case RATIO_FULL:
                cameraRatioButton.setImageResource(R.drawable.lol_camera_full);
                break;
            case RATIO_3_TO_4:
                cameraRatioButton.setImageResource(R.drawable.lol_camera_3_to_4);
                break;
            case RATIO_1_TO_1:
                cameraRatioButton.setImageResource(R.drawable.lol_camera_1_to_1);
                break;
        }

        // The cycle is FULL → 3:4 → 1:1 → FULL, except that on a 3:4 screen FULL goes straight to
        // 1:1. Clicks are ignored before the camera page exists. The button stays unclickable
        // after a click until enableRatioButton runs.
        cameraRatioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainFragment != null) {
                    cameraRatioButton.setClickable(false);
                    switch (cameraRatio) {
                        case RATIO_FULL:
                            if (isAspect3To4Screen) {
                                cameraRatio = CameraRatioType.RATIO_1_TO_1;
                            } else {
                                cameraRatio = CameraRatioType.RATIO_3_TO_4;
                            }
                            break;
                        case RATIO_3_TO_4:
                            cameraRatio = CameraRatioType.RATIO_1_TO_1;
                            break;
                        case RATIO_1_TO_1:
                            cameraRatio = CameraRatioType.RATIO_FULL;
                            break;
                    }

                    updateCameraRatioIcons(cameraRatio);
                    mainFragment.setCameraRatio(cameraRatio);
                    mainFragment.changeCameraRatio(cameraRatio);
                    Analytics.sendEvent("Main", "Main_Ratio");
                }
            }
        });
    }

    /**
     * Reports the camera page's own ratio, not the cameraRatio field, and RATIO_FULL when there is
     * no camera page.
     */
    public CameraRatioType getCameraRatio() {
        if (mainFragment != null) {
            return mainFragment.getCameraRatioType();
        }
        return CameraRatioType.RATIO_FULL;
    }

    /**
     * Undoes the setClickable(false) done by the ratio button's click listener.
     */
    public void enableRatioButton() {
        cameraRatioButton.setClickable(true);
        cameraRatioButton.setEnabled(true);
    }

    /**
     * 1:1 switches to the gray icon variants; the other two ratios use the normal ones.
     * mainFragment and the switch and camera-id buttons are used without checks, so this needs
     * initViews done and the camera page created.
     */
    public void updateCameraRatioIcons(CameraRatioType ratio) {
        switch (ratio) {
            case RATIO_FULL:
                cameraRatioButton.setImageResource(R.drawable.lol_camera_full);
                switchCameraButton.setImageResource(R.drawable.lol_camera_switch);
                cameraIdButton.setImageResource(R.drawable.camera_id);
                break;
            case RATIO_3_TO_4:
                cameraRatioButton.setImageResource(R.drawable.lol_camera_3_to_4);
                switchCameraButton.setImageResource(R.drawable.lol_camera_switch);
                cameraIdButton.setImageResource(R.drawable.camera_id);
                break;
            case RATIO_1_TO_1:
                cameraRatioButton.setImageResource(R.drawable.lol_camera_1_to_1_gray);
                switchCameraButton.setImageResource(R.drawable.lol_camera_switch_gray);
                cameraIdButton.setImageResource(R.drawable.camera_id_gray);
                break;

        }
        SLLog.logDebug(TAG, "setTimerIcon===1111"+ratio);
        mainFragment.setTimerIcon(false);
        mainFragment.setSwitchIcons(false);
    }

    /**
     * Expects topButtonsContainer to have been found in initViews.
     */
    public void showTopButtons() {
        if (topButtonsContainer.getVisibility() != View.VISIBLE) {
            topButtonsContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the container is not measured yet, the height comes from the
     * main_top_btn_container_height dimension. For the camera page, Y = -height × offset: with
     * height 150, offset 0 gives 0 (fully shown) and offset 0.4 gives -60. For the album page and
     * any other position, Y = height × (offset - 1), so offset 0 gives -150, hidden above the
     * screen.
     */
    public void updateTopButtonsPosition(int position, float positionOffsetInPercent) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onPageSelected (setTopFuncBtnsPosition):" + position);
            SLLog.logDebug(TAG, "onPageSelected (setTopFuncBtnsPosition):" + positionOffsetInPercent);
        }

        // Move the top buttons along with the ViewPager swipe
        int buttonContainerHeight = topButtonsContainer.getMeasuredHeight();

        if (buttonContainerHeight <= 0) {
            buttonContainerHeight = getResources().getDimensionPixelSize(R.dimen.main_top_btn_container_height);
        }

        if (position == pageMain) {
            topButtonsContainer.setY(buttonContainerHeight * (1.0f - positionOffsetInPercent - 1.0f));
        } else if (position == pageMedia) {
            topButtonsContainer.setY(buttonContainerHeight * (positionOffsetInPercent * 1.0f - 1.0f));
        } else {
            topButtonsContainer.setY(buttonContainerHeight * (positionOffsetInPercent - 1.0f));
        }
    }

    /**
     * Takes no typed parameters or result; execution happens only through startLoadTask on
     * loadExecutor.
     */
    private class LoadLibrariesTask extends AsyncTask {

        Bundle savedState = null;

        LoadLibrariesTask(Bundle savedInstanceState) {
            savedState = savedInstanceState;
        }

        @Override
        protected void onPreExecute() {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "prepare loadlibrary");
            }
        }

        /**
         * Runs on the LoadThread. The context-based helpers are set up first and categories are
         * migrated into the database; the three native libraries are then loaded, so fragments
         * created later by initViews can rely on them.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            if (appContext != null) {
                FileUtils.init(appContext.getApplicationContext());
                UrlProvider.getInstance(appContext.getApplicationContext());
                DatabaseManager.getInstance().migrateCategoriesFromSql(appContext);
            }
            System.loadLibrary("gl_rendering");
            System.loadLibrary("recorder");
            System.loadLibrary("lollicam");
            return null;
        }

        /**
         * Runs on the UI thread, then keeps the splash for another 1500 ms. If the activity is
         * finishing by then, no views are built.
         */
        @Override
        protected void onPostExecute(Object result) {
            // Keep the splash for a moment, then build the main views
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        findViewById(R.id.splash_rl).setVisibility(View.GONE);
                        findViewById(R.id.anim_icon).clearAnimation();

                        // Posting to the splash view lets the hide take effect before the heavier
                        // initViews work runs; setupCameraRatioButton then re-reads the ratio once
                        // the rest of the UI exists.
                        findViewById(R.id.splash_rl).post(new Runnable() {
                            @Override
                            public void run() {
                                initViews(savedState);
                                setupCameraRatioButton();
                            }
                        });
                    }
                }
            }, 1500);
        }

    }

    @Override
    public String getScreenName() {
        return TAG;
    }

}
