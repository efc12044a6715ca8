/*
 * A camera screen fragment inflates the shutter, the menu buttons, a floating promotion bubble, a
 * strip of up to three selected stickers and a geofence button, and drives them from touch
 * gestures and from calls made by MainActivity. Taps, long presses and releases on the shutter
 * button pass through onTouch into a GestureDetectorCompat, which turns them into capture,
 * start-recording or stop-recording requests on MainActivity. The shared flags shutterMode,
 * recording and busy decide which request each gesture becomes. onCreateView must run first,
 * because nearly every other method uses the views it binds. Animations on the progress ring, the
 * stickers and the floating bubble give feedback for mode changes, recording, orientation and page
 * scrolling.
 */
package com.alraro.lollicam.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.drawee.view.SimpleDraweeView;
import com.alraro.lollicam.LollicamConstant;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.enums.CameraRatioType;
import com.alraro.lollicam.location.GeofenceManager;
import com.alraro.lollicam.models.FloatingButtonModel;
import com.alraro.lollicam.utils.DensityUtils;
import com.alraro.lollicam.utils.DeviceInfo;
import com.alraro.lollicam.utils.NoticeUtils;
import com.alraro.lollicam.view.CircleProgressBar;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Registers itself as the gesture listener and as the shutter's touch listener, so each shutter
 * event reaches both onTouch and the GestureDetector callbacks below.
 */
@SuppressWarnings("deprecation")
public class CameraFragment extends BaseFragment implements GestureDetector.OnGestureListener, View.OnTouchListener {
    public static final String TAG = "i";

    private ImageView faceIcon = null;

    private RelativeLayout menuContainer;
    private RelativeLayout shutterMainLayout;
    private RelativeLayout mainButtonLayout;

    /**
     * Three sticker slots, with slot 0 showing the newest sticker and higher slots showing older
     * ones; the image and the overlay at the same index belong together.
     */
    private final SimpleDraweeView[] stickerImages = new SimpleDraweeView[3];
    private final View[] stickerOverlays = new View[3];

    /**
     * Number of selected sticker URLs, which can be larger than the three visible slots; the slot
     * and URL index math in the sticker methods depends on it.
     */
    private int stickerCount = 0;

    private String[] stickerUrls;

    private ImageView textingButton;
    private ImageView filterSlot;
    private ImageView beautySlot;

    private ImageView itemSlot;
    private ImageView printerButton;

    private ImageView shutterIconYellow;
    private ImageButton shutterButton;
    private ImageButton shutterButtonProfile;
    private CircleProgressBar shutterProgressBar;

    /**
     * Kept in step with the progress bar by setDeleting, and flipped by toggleDeleting.
     */
    private boolean deleting = false;

    private int touchCount = 0;
    private int pendingTouchCount = 0;

    /**
     * Current capture mode, read by the gesture callbacks, the recording animation and the
     * progress colour choice.
     */
    private LollicamConstant.ShutterMode shutterMode = LollicamConstant.ShutterMode.NORMAL;

    private GestureDetectorCompat gestureDetector;

    private ImageView floatingImage;

    /**
     * True once a floating item's image has loaded and the bubble has slid in; showFloating uses
     * it to decide whether the bubble may reappear.
     */
    private boolean floatingShown = false;

    /**
     * Remembers whether the sticker strip is meant to be shown, so applyMenuState and
     * setSelectedStickersShown can restore it after hiding it for another page.
     */
    private boolean selectedStickersVisible = false;

    private RelativeLayout cameraTutorialView;

    private RelativeLayout doodlingPreparingView;


    private ViewGroup selectedStickers;
    private TextView floatingMessage;
    private boolean geoButtonVisible = false;

    private Handler timerHandler;

    /**
     * Each run calls restartAutoHideTimer, which reposts this same runnable, so once started it
     * repeats every minute until onPause or onHiddenChanged removes it.
     */
    private final Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            restartAutoHideTimer();
        }
    };

    /**
     * When true, a tap may start recording, while long presses, the shutter release path and the
     * scale-up animation are skipped.
     */
    private boolean busy = false;

    /**
     * Cleared by releaseBitmap together with the progress background.
     */
    private boolean pendingAnimation = false;

    private View lockedItemInfoLayout;

    private View floatingView;


    /**
     * History of floating items with the shown one on top; hideFloatingItems pops it to fall back
     * to the earlier item.
     */
    private Stack<FloatingButtonModel> floatingStack = new Stack<FloatingButtonModel>();


    private boolean onGeofence = false;

    private Bitmap bitmap;

    private boolean recording = false;

    /**
     * Created when the fragment object is built; startOrientationAnimation uses it to retry until
     * the buttons have been measured.
     */
    private Handler uiHandler = new Handler();

    private ShutterModeListener shutterModeListener;

    private int menuHeight = 0;

    private TextView itemGuideText;
    /**
     * Only hides the guide; showItemGuideRunnable schedules it 3 seconds after each show.
     */
    private Runnable hideItemGuideRunnable = new Runnable() {
        @Override
        public void run() {
            itemGuideText.setVisibility(View.GONE);
        }
    };
    private String itemGuideMessage;
    /**
     * Shows the guide text with the latest message, keeping the old text when the message is null.
     */
    private Runnable showItemGuideRunnable = new Runnable() {
        @Override
        public void run() {
            itemGuideText.setVisibility(View.VISIBLE);
            if (itemGuideMessage != null) {
                itemGuideText.setText(itemGuideMessage);
            }

            itemGuideText.removeCallbacks(hideItemGuideRunnable);
            // Removing the pending hide first restarts the 3-second countdown on each show, so a
            // repeated show keeps the guide up for a full 3 seconds from the latest call.
            itemGuideText.postDelayed(hideItemGuideRunnable, 3000);
        }
    };

    /**
     * Scheduled 300 ms after the bubble's slide-in ends; plays the flip animator on the floating
     * image.
     */
    private Runnable floatingFlipRunnable = new Runnable() {
        @Override
        public void run() {
            // The item may have been dismissed during the 300 ms delay, in which case no flip
            // runs.
            if (floatingItem == null) {
                return;
            }

            if (floatingImage.getVisibility() == View.VISIBLE) {
                AnimatorSet floatingFlip = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.floating_flip);
                floatingFlip.setTarget(floatingImage);
                floatingFlip.start();
            }
        }
    };


    private FloatingButtonModel floatingItem;


    /**
     * Scale range of the shutter ring and the yellow GIF icon: the ring grows to maxScale (1.2)
     * while recording and returns to 1, and the GIF icon pulses back to minScale.
     */
    private boolean scaleAnimating = false;
    private float minScale = 1.f;
    private float maxScale = 1.2f;

    /**
     * Binds every view, restores the clip and edit state from the arguments, sets up the gesture
     * detector and applies the initial shutter mode. The order matters: fields such as
     * shutterButton, textingButton, beautySlot and selectedStickers must be bound before the
     * helpers that use them run further down.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        SLLog.logDebug(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_camera, container, false);

        itemGuideText = (TextView) view.findViewById(R.id.textViewItemGuide);

        floatingView = view.findViewById(R.id.viewFloating);
        floatingImage = (ImageView) view.findViewById(R.id.imageViewFloating);

        // Tapping the floating image or its message sends the current item's link to
        // NoticeUtils.executeMarketing; a linkType that does not parse as a number becomes 0.
        floatingImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FloatingButtonModel model = floatingItem;
                if (model != null) {
                    int id = NoticeUtils.parseIntOrDefault(model.linkType, 0);
                    NoticeUtils.executeMarketing(activity, "FloatingClicked", id, model.link, model.msgId, model.marketUrl);
                }
            }
        });

        ImageButton buttonFloatingClose = (ImageButton) view.findViewById(R.id.imageButtonFloatingClose);
        buttonFloatingClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFloatingItems();
            }
        });

        floatingMessage = (TextView) view.findViewById(R.id.textViewFloatingMessage);
        floatingMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FloatingButtonModel model = floatingItem;
                if (model != null) {
                    int id = NoticeUtils.parseIntOrDefault(model.linkType, 0);
                    NoticeUtils.executeMarketing(activity, "FloatingClicked", id, model.link, model.msgId, model.marketUrl);
                }
            }
        });

        menuContainer = (RelativeLayout) view.findViewById(R.id.menu_container);
        // Posted so it runs once the container has been attached to a window; the margin centres
        // the menu in the space left under a 4:3 preview.
        menuContainer.post(new Runnable() {
            @Override
            public void run() {
                // Example: on a 1080x1920 screen with a 200 px menu, 1920 - 1080*4/3 (1440) - 200
                // = 280, giving a bottom margin of 140 px.
                float bottomMarginValue = (DeviceInfo.screenHeight
                        - DeviceInfo.screenWidth * 4.0f / 3.f
                        - menuContainer.getLayoutParams().height) / 2;

                RelativeLayout.LayoutParams lpCon = (RelativeLayout.LayoutParams) menuContainer.getLayoutParams();
                lpCon.bottomMargin = (int) bottomMarginValue;
                menuContainer.setLayoutParams(lpCon);
                menuContainer.setVisibility(View.VISIBLE);
            }
        });

        textingButton = (ImageView) view.findViewById(R.id.btn_texting);

        filterSlot = (ImageView) view.findViewById(R.id.btn_filter_slot);
        beautySlot = (ImageView) view.findViewById(R.id.btn_beauty_slot);
        itemSlot = (ImageView) view.findViewById(R.id.btn_item_slot);
        printerButton = (ImageView) view.findViewById(R.id.btn_printer);


        shutterButton = (ImageButton) view.findViewById(R.id.shutter_btn);
        shutterButtonProfile = (ImageButton) view.findViewById(R.id.shutter_btn_profile);
        faceIcon = (ImageView) view.findViewById(R.id.face_icon);

        bindLockedItemInfo(view);

        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        int eachGap = (size.y - size.x * 4 / 3);
        if (eachGap < size.x / 6) {
            eachGap = size.x / 6;
        }

        // Captured once from the inflated layout params; showLockedItemInfo and getMenuHeight use
        // this value.
        menuHeight = menuContainer.getLayoutParams().height;

        selectedStickers = (ViewGroup) view.findViewById(R.id.selected_stickers);
        stickerImages[0] = (SimpleDraweeView) view.findViewById(R.id.multi_sticker0);
        stickerImages[1] = (SimpleDraweeView) view.findViewById(R.id.multi_sticker1);
        stickerImages[2] = (SimpleDraweeView) view.findViewById(R.id.multi_sticker2);

        stickerOverlays[0] = view.findViewById(R.id.multi_sticker0_view);
        stickerOverlays[1] = view.findViewById(R.id.multi_sticker1_view);
        stickerOverlays[2] = view.findViewById(R.id.multi_sticker2_view);

        // The tag stores the slot index. The click reverses it into a URL index because slot 0
        // shows the newest URL. Example: with 3 stickers, tapping slot 0 gives 3 - 0 - 1 = 2, the
        // last URL.
        for (int i = 0; i < stickerOverlays.length; ++i) {
            View stickerOverlay = stickerOverlays[i];
            stickerOverlay.setTag(i);
            stickerOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = ((Integer) v.getTag());
                    position = stickerCount - position - 1;
                    MainActivity mainActivity = (MainActivity) activity;
                    mainActivity.setMainFragmentMode(position);
                }
            });
        }


        // A "KeyRecordingTime" array in the arguments means existing clips are being edited;
        // either edit mode or "KeyIntentMode" makes the code call disableShutterModeUI further
        // down.
        Bundle args = getArguments();
        boolean editMode = false;
        boolean intentMode = false;
        if (args != null) {
            long[] times = args.getLongArray("KeyRecordingTime");
            if (times != null) {
                List<Long> timeList = new ArrayList<Long>();
                for (long time : times) {
                    timeList.add(time);
                }

                loadClipTimes(timeList);

                // Clears the texting and beauty button animations before the disabled mode is
                // applied.
                resetRecordingButtons(false);

                editMode = true;
            } else {
                loadClipTimes(new ArrayList<Long>());
                editMode = false;
            }

            intentMode = args.getBoolean("KeyIntentMode", false);

        } else {
            editMode = false;
        }

        setStickersVisibility(View.GONE);

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onCreateView " + shutterMode);
        }

        setShutterEnabled(true);

        gestureDetector = new GestureDetectorCompat(getActivity(), this);
        gestureDetector.setIsLongpressEnabled(true);

        applyShutterMode(shutterMode);

        if (editMode || intentMode) {
            disableShutterModeUI();
        }


        timerHandler = new Handler();


        // Reads the current geofence state once here; onGeofenceEnter and onGeofenceExit keep it
        // current after that.
        onGeofence = GeofenceManager.getInstance(getContext().getApplicationContext())
                .hasCurrentGeofence();

        // The filter and item buttons start with their selected state taken from MainActivity's
        // main fragment.
        setFilterSelected(((MainActivity)getActivity()).isMainFragmentActive());
        setItemSelected(((MainActivity)getActivity()).isMainFragmentPaused());


        // Only the shutter button feeds the gesture detector; the other buttons use their own
        // listeners.
        shutterButton.setOnTouchListener(this);
        shutterIconYellow = (ImageView) view.findViewById(R.id.shutter_icon_yellow);
        shutterProgressBar = (CircleProgressBar) view.findViewById(R.id.progressShutter);
        shutterProgressBar.setMax(15000);

        mainButtonLayout = (RelativeLayout) view.findViewById(R.id.main_btn_rl);
        shutterMainLayout = (RelativeLayout) view.findViewById(R.id.shutter_main_rl);
        // Must run after shutterIconYellow and shutterProgressBar are bound, because it changes
        // the icon's scale and sets the progress ring's colour.
        updateShutterMode(LollicamConstant.ShutterMode.NORMAL);


        cameraTutorialView = (RelativeLayout) view.findViewById(R.id.camera_tutorial_view);


        // The new-dot badge appears only when the beauty feature is available, and its artwork
        // depends on the country code: JP, TW, or a default for any other code.
        if (BeautySlotFragment.isBeautyAvailable(getContext())) {
            view.findViewById(R.id.beauty_purikura_new_dot).setVisibility(View.VISIBLE);
         if(BeautySlotFragment.getCountryCode().equals("JP")){
                ((View)view.findViewById(R.id.beauty_purikura_new_dot)).setBackgroundResource(R.drawable.lol_main_purikura_btn);
            }else if(BeautySlotFragment.getCountryCode().equals("TW")){
                ((View)view.findViewById(R.id.beauty_purikura_new_dot)).setBackgroundResource(R.drawable.lol_main_purikura_btn_tai);
            }else{
                ((View)view.findViewById(R.id.beauty_purikura_new_dot)).setBackgroundResource(R.drawable.lol_main_purikura_btn_asia);
            }
        }

        doodlingPreparingView = (RelativeLayout) view.findViewById(R.id.doodling_preparing_view);


        return view;
    }

    /**
     * Does nothing when the guide is already hidden; otherwise it cancels both pending show and
     * hide runnables so a queued show cannot bring the guide back.
     */
    public void hideItemGuide() {
        if (itemGuideText.getVisibility() == View.VISIBLE) {
            itemGuideText.removeCallbacks(showItemGuideRunnable);
            itemGuideText.removeCallbacks(hideItemGuideRunnable);
            itemGuideText.post(new Runnable() {
                @Override
                public void run() {
                    itemGuideText.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Resets the progress ring's colour to the current mode's default and clears pendingAnimation,
     * besides recycling any held bitmap.
     */
    public void releaseBitmap() {
        setProgressBackground(false);
        if (bitmap != null) {
            bitmap.recycle();
        }
        pendingAnimation = false;
    }

    /**
     * Moves the main button row vertically while the pager scrolls. The row's y is menuTotal -
     * rowHeight plus a fraction of rowHeight set by postOffset and by the page being scrolled.
     */
    public void setMenuScroll(int pageTo, int scrolled, float postOffset) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "setButtonScroll " + pageTo + " " + scrolled + " " + postOffset);
        }
        if (menuContainer == null || mainButtonLayout == null) {
            return;
        }

        int menuTotal = getResources().getDimensionPixelSize(R.dimen.menu_container_height);
        int menuBtnOffset2 = getResources().getDimensionPixelSize(R.dimen.menu_btn_rl_height);

        // Example: with a 300 px container and a 200 px row, the offset is 100; scrolling from the
        // main page at postOffset 0.5 puts the row at 100 + 200*0.5 = 200.
        int menuBtnOff = menuTotal - menuBtnOffset2;
        float yy = menuBtnOff + (menuBtnOffset2) * (1f - postOffset);

        // Each page uses its own formula: from the main page the row drops as postOffset grows,
        // from the media page it rises back, and from any other page the default 1 - postOffset
        // form applies.
        if (scrolled == MainActivity.pageMain) {
            yy = menuBtnOff + (menuBtnOffset2) * (postOffset);
        } else if (scrolled == MainActivity.pageMedia) {
            yy = menuBtnOff + (menuBtnOffset2) * (postOffset - 1f);
        }

        mainButtonLayout.setY(yy);
    }

    public void hideFloating() {
        if (floatingView != null) {
            floatingView.setVisibility(View.GONE);
        }
    }

    public void showFloating() {
        if (floatingShown && floatingView != null) {
            floatingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows or hides the shutter, the floating bubble, the face icon and the stickers for the page
     * given by MainActivity. Calls made while the fragment is not resumed are ignored, and an
     * unknown state changes nothing.
     */
    public void applyMenuState(int state) {
        if (!isResumed()) {
            return;
        }
        if (state == MainActivity.pageNone) {
            if (shutterMainLayout != null) {
                shutterMainLayout.setVisibility(View.GONE);
            }
            if (faceIcon != null) {
                faceIcon.setVisibility(View.INVISIBLE);
                faceIcon.clearAnimation();
            }
            hideFloating();

            if (selectedStickers != null) {
                selectedStickers.setVisibility(View.GONE);
            }
        } else if (state == MainActivity.pageMain) {
            if (shutterMainLayout != null) {
                shutterMainLayout.setVisibility(View.VISIBLE);
            }
            if (mainButtonLayout != null) {
                mainButtonLayout.setVisibility(View.VISIBLE);
            }

            showFloating();

            // The sticker strip reappears only if setStickersVisibility last asked for it.
            if (selectedStickersVisible && selectedStickers != null) {
                selectedStickers.setVisibility(View.VISIBLE);
            }
        } else if (state == MainActivity.pageMedia) {
            if (shutterMainLayout != null) {
                shutterMainLayout.setVisibility(View.GONE);
            }
            if (mainButtonLayout != null) {
                mainButtonLayout.setVisibility(View.GONE);
            }
            if (faceIcon != null) {
                faceIcon.setVisibility(View.INVISIBLE);
                faceIcon.clearAnimation();
            }

            hideFloating();

            if (selectedStickers != null) {
                selectedStickers.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the inherited activity field from getActivity before loading the animation; if the
     * fragment is detached, only a log line is written.
     */
    public void hideMenu() {

        if (getActivity() != null) {
            activity = getActivity();

            SLLog.logDebug(TAG, "hidemenu MainActivity not null");
            Animation bottomDown = AnimationUtils.loadAnimation(activity,
                    R.anim.hide_effects);

            bottomDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // The container becomes GONE only after the hide animation ends, so the
                    // slide-out stays visible.
                    menuContainer.setVisibility(View.GONE);
                }
            });
            menuContainer.startAnimation(bottomDown);
        } else {
            SLLog.logDebug(TAG, "hidemenu MainActivity is null");
        }
    }

    /**
     * Uses the stored activity field as the context, unlike hideMenu, so it relies on that field
     * already being set.
     */
    public void showMenu() {
        menuContainer.setVisibility(View.VISIBLE);
        Animation bottomUp = AnimationUtils.loadAnimation(activity,
                R.anim.show_effects);
        bottomUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
            }
        });
        menuContainer.startAnimation(bottomUp);
    }

    /**
     * Only logs the touch position; returning false leaves the event for other handlers.
     */
    public boolean dispatchTouch(MotionEvent ev) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "dispatchTouchEvent " + ev.getY());
        }
        return false;
    }

    /**
     * The bubble counts as visible only when it has been shown and the current item is flagged to
     * appear at app start.
     */
    public boolean isFloatingVisible() {
        return floatingShown && floatingItem != null && floatingItem.showAppStart;
    }

    /**
     * Shows a new floating promotion item. It is pushed on floatingStack, its image is loaded with
     * Glide as a circle, and once loaded the bubble slides in and is flipped 300 ms later.
     */
    public void showFloatingItem(final FloatingButtonModel item) {
        if (floatingView != null) {
            // Passing null, or the item already shown, only clears floatingShown; the view and the
            // stack are left as they are.
            if (floatingItem != null && (item == null || TextUtils.equals(floatingItem.id, item.id))) {
                floatingShown = false;
            } else {
                if (floatingImage != null) {
                    // The item becomes current before the image loads, so the click handlers work
                    // on it right away and a failed load can dismiss it through hideFloatingItems.
                    floatingStack.push(item);
                    floatingItem = item;
                    Glide.with(appContext).load(item.btnImageUrl).dontAnimate()
                            .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception exception, String model,
                                Target<GlideDrawable> target,
                                boolean isFirstResource) {
                            if (SLConfig.isLoggingEnabled()) {
                                SLLog.logDebug(TAG, "floating onException");
                            }
                            // On a load failure the item is dismissed, which also pops the stack
                            // and brings back any earlier item.
                            hideFloatingItems();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model,
                                Target<GlideDrawable> target,
                                boolean isFromMemoryCache, boolean isFirstResource) {
                            if (SLConfig.isLoggingEnabled()) {
                                SLLog.logDebug(TAG, "floating onResourceReady " + resource);
                            }
                            // The item may have been dismissed while the image was loading; in
                            // that case nothing is shown.
                            if (floatingView == null || floatingItem == null) {
                                return false;
                            }

                            // The bubble view is made visible only on the main page, but
                            // floatingShown is still set so showFloating can reveal it later.
                            if (((MainActivity)activity).isMainPageSelected()) {
                                floatingView.setVisibility(View.VISIBLE);
                            }

                            floatingShown = true;
                            Animation slideIn = AnimationUtils.loadAnimation(activity, R.anim.activity_slide_left_in);
                            slideIn.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    scheduleFloatingFlip();
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });

                            // Clearing first stops a slide-in still running for an earlier item
                            // before the new one starts.
                            floatingView.clearAnimation();
                            floatingView.startAnimation(slideIn);
                            return false;
                        }
                    }).bitmapTransform(new CropCircleTransformation(appContext)).into(floatingImage);

                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug(TAG, "showFloating " + item.id + " " + item.btnImageUrl);
                    }
                }
                // The message can be set even before the image arrives; selecting the TextView
                // turns on marquee scrolling if its layout sets ellipsize to marquee.
                if (floatingMessage != null) {
                    floatingMessage.setText(item.text);
                    floatingMessage.setSelected(true);
                }
            }
        }
    }


    /**
     * Posts through the floating view's own handler; the matching removeCallbacks in
     * hideFloatingItems uses the same handler.
     */
    private void scheduleFloatingFlip() {
        if (floatingView != null) {
            floatingView.getHandler().postDelayed(floatingFlipRunnable, 300);
        }
    }

    /**
     * Clears the current item at once, then, if the bubble was on screen or marked shown, hides
     * it, cancels the pending flip and pops the stack. The earlier item, if one exists, is popped
     * too and passed to showFloatingItem, which pushes it back and loads it again.
     */
    public void hideFloatingItems() {
        if (floatingImage != null) {
            floatingImage.clearAnimation();
        }
        floatingItem = null;

        if (floatingView != null && (floatingView.getVisibility() == View.VISIBLE || floatingShown)) {
            floatingView.setVisibility(View.GONE);
            floatingShown = false;

            floatingView.getHandler().removeCallbacks(floatingFlipRunnable);

            // drop the current item and show the previous one, if any
            floatingStack.pop();
            if (!floatingStack.empty()) {
                FloatingButtonModel item = floatingStack.pop();
                showFloatingItem(item);
            }
        }
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "hideFloatings");
        }
    }

    /**
     * Stops the repeating auto-hide runnable when the fragment is hidden, as onPause does below.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            timerHandler.removeCallbacks(autoHideRunnable);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        timerHandler.removeCallbacks(autoHideRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void bindLockedItemInfo(View view) {
        lockedItemInfoLayout = view.findViewById(R.id.locked_item_info_layout);
    }

    /**
     * The first show makes the panel visible with a bottom margin of bottomOffset + 12 dp. Later
     * calls slide it down by menuHeight - bottomOffset (for example 300 - 100 = 200 px over 500
     * ms) before applying the same margin. Passing false stops any running slide and hides the
     * panel.
     */
    public void showLockedItemInfo(boolean isShow, final int bottomOffset) {
        if (isShow) {
            if (lockedItemInfoLayout.getVisibility() == View.GONE) {
                lockedItemInfoLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lockedItemInfoLayout.getLayoutParams();
                lp.setMargins(0, 0, 0, bottomOffset + DensityUtils.dpToPx(getActivity().getApplicationContext(), 12));
                lockedItemInfoLayout.setLayoutParams(lp);
            } else {
                TranslateAnimation slideAnim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                        Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, menuHeight - bottomOffset);
                slideAnim.setDuration(500);
                slideAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The new margin is applied only when the slide finishes, so the layout
                        // does not jump during the animation.
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lockedItemInfoLayout.getLayoutParams();
                        lp.setMargins(0, 0, 0, bottomOffset + DensityUtils.dpToPx(getActivity().getApplicationContext(), 12));
                        lockedItemInfoLayout.setLayoutParams(lp);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                slideAnim.setFillEnabled(true);
                lockedItemInfoLayout.clearAnimation();
                lockedItemInfoLayout.startAnimation(slideAnim);
            }
        } else {
            lockedItemInfoLayout.clearAnimation();
            lockedItemInfoLayout.setVisibility(View.GONE);
        }
    }

    public void setShutterModeListener(ShutterModeListener shutterModeListener) {
        this.shutterModeListener = shutterModeListener;
    }


    /**
     * Fills the sticker slots from a URL list ordered oldest first. Slot 0 gets the newest URL and
     * slots 1 and 2 the next older ones. The older slots animate upward, and slot 0 is filled once
     * slot 1's animation ends. Example: with 4 URLs, slot 2 shows urls[1], slot 1 shows urls[2]
     * and then slot 0 shows urls[3].
     */
    @UiThread
    public void setStickerUrls(final String[] urls) {
        stickerUrls = urls;
        // Slot 0 stays hidden until the move-up animation has finished, unless there is only one
        // sticker.
        stickerOverlays[0].setVisibility(View.INVISIBLE);
        if (urls != null && urls.length > 0) {
            final int last = urls.length;
            stickerCount = urls.length;
            // Hides the slots past the sticker count; with three or more stickers no slot is
            // hidden here.
            for (int i = stickerCount; i < stickerOverlays.length; ++i) {
                stickerOverlays[i].setVisibility(View.INVISIBLE);
            }

            if (stickerCount == 1) {
                stickerImages[0].setImageURI(Uri.parse(urls[0]));
                stickerOverlays[0].setVisibility(View.VISIBLE);
            } else {
                for (int i = Math.min(stickerCount - 1, 2); i >= 1; --i) {
                    stickerImages[i].setImageURI(Uri.parse(urls[last - i - 1]));
                    stickerOverlays[i].setVisibility(View.VISIBLE);

                    Animation anim = AnimationUtils.loadAnimation(activity, R.anim.move_up_multi_sticker);
                    if (i == 1) {
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                stickerImages[0].setImageURI(Uri.parse(urls[last - 1]));
                                stickerOverlays[0].setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    }

                    stickerOverlays[i].startAnimation(anim);
                }
            }
        } else {
            clearStickers();
        }

        // A null or empty list goes to clearStickers, which leaves the count at 0, so the item
        // button is marked selected only when stickers are present.
        if (stickerCount != 0) {
            setItemSelected(true);
        }
    }

    /**
     * Removes one sticker given by its URL index and shifts the newer slots down. newUrls is the
     * list after removal. Example: with 3 stickers, removing index 2 gives slot position 0; slot 0
     * then shows newUrls[1], slot 1 shows newUrls[0], slot 2 is hidden, and the count drops to 2.
     */
    @UiThread
    public void deselectSticker(int deselectPosition, final String[] newUrls) {
        int position = stickerCount - deselectPosition - 1;

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "deselectItem " + deselectPosition + " " + position + " " + stickerCount + " " + newUrls.length);
        }

        // If the removed sticker maps outside the three visible slots, no slot changes and
        // stickerCount stays the same.
        if (position >= 0 && position < stickerImages.length) {
            for (int i = position; i < Math.min(stickerCount - 1, stickerImages.length); ++i) {
                stickerImages[i].setImageURI(Uri.parse(newUrls[stickerCount - i - 2]));

                Animation anim = AnimationUtils.loadAnimation(activity, R.anim.move_multi_sticker);
                stickerOverlays[i].startAnimation(anim);
            }

            // Hides the slot that held the oldest visible sticker, but only when that slot exists,
            // that is when the count before removal was at most 3.
            if (stickerCount - 1 < stickerOverlays.length) {
                stickerOverlays[stickerCount - 1].setVisibility(View.INVISIBLE);
            }

            --stickerCount;
        }

        if (stickerCount == 0) {
            setItemSelected(false);
        }
    }

    /**
     * Hides only the slots that were in use, resets the count and unselects the item button.
     */
    @UiThread
    public void clearStickers() {
        for (int i = 0; i < Math.min(stickerCount, stickerOverlays.length); ++i) {
            stickerOverlays[i].setVisibility(View.INVISIBLE);
        }

        stickerCount = 0;

        setItemSelected(false);
    }

    /**
     * Stores the mode, re-enables the shutter and tells the listener. When the fragment is not
     * added or its activity is missing or finishing, it returns without changing the mode.
     */
    private void applyShutterMode(LollicamConstant.ShutterMode mode) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "setShutterModeUI " + mode);
        }

        // In onCreateView the fragment is already added, so the initial call gets through as long
        // as the activity field has been set.
        if(isAdded() == false || activity == null || activity.isFinishing()) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "setShutterModeUI cancel");
            }
            return;
        }

        shutterMode = mode;

        shutterButton.setEnabled(true);

        if (shutterModeListener != null) {
            shutterModeListener.onShutterModeChanged(shutterMode);
        }
    }

    private void disableShutterModeUI() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "disableShutterModeUI");
        }


        clearShutterState();
    }

    public void onShutterModeUiEnabled() {

    }

    /**
     * The shooting buttons of the main fragment pick the mode; the tap and long-press handling
     * above follow it.
     */
    public void setShutterMode(LollicamConstant.ShutterMode mode) {
        // The visuals are updated first so the listener, notified by applyShutterMode, sees the
        // new icon and colour already applied.
        updateShutterMode(mode);
        applyShutterMode(mode);
    }

    private void enableShutterModeUI() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "enableShutterModeUI");
        }

        onShutterModeUiEnabled();
    }

    /**
     * Sets enabled and clickable together on the five menu buttons; buttons not yet bound are
     * skipped.
     */
    public void setButtonsEnabled(boolean enabled) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "setEnableButtons " + enabled);
        }

        if (textingButton != null) {
            textingButton.setEnabled(enabled);
            textingButton.setClickable(enabled);
        }
        if (filterSlot != null) {
            filterSlot.setEnabled(enabled);
            filterSlot.setClickable(enabled);
        }
        if (beautySlot != null) {
            beautySlot.setEnabled(enabled);
            beautySlot.setClickable(enabled);
        }
        if (itemSlot != null) {
            itemSlot.setEnabled(enabled);
            itemSlot.setClickable(enabled);
        }

        if (printerButton != null) {
            printerButton.setEnabled(enabled);
            printerButton.setClickable(enabled);
        }
    }

    public void setFilterSelected(boolean isSelected) {
        if (filterSlot != null) {
            filterSlot.setSelected(isSelected);
        }
    }

    /**
     * invalidate makes the button redraw with its selected-state drawable right away.
     */
    public void setItemSelected(boolean isSelected) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "setItemButtonSelected " + isSelected);
        }
        if (itemSlot != null) {
            itemSlot.setSelected(isSelected);
            itemSlot.invalidate();
        }
    }

    /**
     * Returns true when leaving delete mode (after removing the last progress segment) and false
     * when entering it.
     */
    public boolean toggleDeleting() {
        if (deleting) {
            resetProgress();

            deleting = false;
            setDeleting(false);
            return true;
        } else {
            deleting = true;
            setDeleting(true);
            return false;
        }
    }

    /**
     * Runs on the UI thread. Off the main page the icon is always hidden. On the main page it
     * starts blinking when it turns visible and stops when it turns invisible; a request that
     * matches the current state does nothing.
     */
    @UiThread
    public void setFaceIconVisible(final boolean visible) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (faceIcon != null) {
                        if (((MainActivity)activity).isMainPageSelected()) {
                            if (visible && faceIcon.getVisibility() != View.VISIBLE) {
                                faceIcon.setVisibility(View.VISIBLE);
                                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.blink);
                                faceIcon.startAnimation(animation);
                            }

                            if (!visible && faceIcon.getVisibility() == View.VISIBLE) {
                                faceIcon.clearAnimation();
                                faceIcon.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            faceIcon.clearAnimation();
                            faceIcon.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Any value other than VISIBLE, whether INVISIBLE or GONE, clears the remembered flag.
     */
    public void setStickersVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            selectedStickersVisible = true;
        } else {
            selectedStickersVisible = false;
        }

        selectedStickers.setVisibility(visibility);
    }

    /**
     * Rotates the menu buttons for a device orientation change over 300 ms, keeping the end angle.
     * All buttons share one RotateAnimation whose pivot is the filter button's centre.
     */
    public void startOrientationAnimation(final int fromDegrees, final int toDegrees) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "startChangeOrientationAnimation");
        }

        if (isResumed()) {
            // Before the first layout the filter button measures 0, which would put the pivot at
            // its corner, so the call retries every 10 ms until a size exists.
            if (filterSlot.getMeasuredWidth() == 0 || filterSlot.getMeasuredHeight() == 0) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startOrientationAnimation(fromDegrees, toDegrees);
                    }
                }, 10);
            } else {
                Animation orientationAnim = new RotateAnimation(fromDegrees, toDegrees,
                        Animation.ABSOLUTE, filterSlot.getMeasuredWidth() / 2,
                        Animation.ABSOLUTE, filterSlot.getMeasuredHeight() / 2);
                orientationAnim.setInterpolator(new LinearInterpolator());
                orientationAnim.setDuration(300);
                orientationAnim.setFillAfter(true);

                // When the beauty button is hidden, it and the texting button take the final angle
                // at once instead of animating.
                if(beautySlot.getVisibility() == View.VISIBLE){
                    beautySlot.startAnimation(orientationAnim);
                    textingButton.startAnimation(orientationAnim);
                }else{
                    beautySlot.setRotation(toDegrees);
                    textingButton.setRotation(toDegrees);
                }

                filterSlot.startAnimation(orientationAnim);
                itemSlot.startAnimation(orientationAnim);
                printerButton.startAnimation(orientationAnim);
            }
        }
    }

    public int getMenuHeight() {
        return menuHeight;
    }

    /**
     * Only a non-empty clip list clears the shutter button's animation.
     */
    private void loadClipTimes(List<Long> times) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "loadClipTimes " + times);
        }

        if (times.size() > 0) {
            shutterButton.clearAnimation();
        }
    }

    public void setShutterEnabled(boolean enabled) {
        if (shutterButton != null) {
            shutterButton.setEnabled(enabled);
            shutterButton.setClickable(enabled);
        }
    }

    /**
     * Clears the texting and beauty button animations, then grows the progress ring for recording.
     */
    public void startRecordingUI(boolean isVideoManual) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "startRecordingUI");
        }

        resetRecordingButtons(isVideoManual);

        startShutterRecordingAnimation();
    }

    public void onRecordingStateChanged(boolean isRecording) {

    }

    /**
     * In NORMAL mode, and only if recording is still true when the post runs, starts the progress
     * ring's fill. The listener's onComplete asks MainActivity to dismiss its main overlay.
     */
    public void onRecordingReady() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onRecordingReady");
        }


        if (shutterMode == LollicamConstant.ShutterMode.NORMAL) {
            shutterProgressBar.post(new Runnable() {
                @Override
                public void run() {
                    if (recording) {
                        shutterProgressBar.setProgressWithAnimation(new CircleProgressBar.ProgressListener() {
                            @Override
                            public void onComplete() {
                                if (SLConfig.isLoggingEnabled()) {
                                    SLLog.logDebug(TAG, "onMeetingMax");
                                }

                                MainActivity mainActivity = (MainActivity) activity;
                                mainActivity.dismissMainOverlay();
                            }
                        });
                    }
                }
            });
        }
    }


    /**
     * Returns the segments recorded by the progress ring, or null when the ring is not bound.
     */
    public ArrayList<CircleProgressBar.Progress> stopRecording() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "stopRecording");
        }

        return stopShutterRecordingAnimation();
    }

    private void resetProgress() {
        if (shutterProgressBar != null) {
            shutterProgressBar.removeLastProgress();
        }
    }

    /**
     * The flag is set on the calling thread, while the progress bar is updated on the UI thread.
     */
    public void setDeleting(final boolean wideDeleting) {
        deleting = wideDeleting;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (shutterProgressBar != null) {
                    shutterProgressBar.setDeleting(wideDeleting);
                }
            }
        });
    }

    public void cancelDeleting() {
        shutterProgressBar.setDeleting(false);
    }

    /**
     * Restores the idle shutter: releaseBitmap resets the ring colour, the ring is cleared, the
     * beauty button comes back, and the current mode is applied again so the listener hears it.
     */
    public void resetUI() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "resetUI");
        }

        releaseBitmap();

        if (shutterProgressBar != null) {
            shutterProgressBar.reset();
        }
        beautySlot.setVisibility(View.VISIBLE);
        applyShutterMode(shutterMode);
        enableShutterModeUI();
    }


    private void resetRecordingButtons(boolean isVideoManual) {
        textingButton.clearAnimation();
        beautySlot.clearAnimation();

        disableShutterModeUI();
    }

    public void setRecording(boolean recoding) {
        this.recording = recoding;
    }

    /**
     * Plays the expand-shrink animation on the progress ring; stopShutterRecordingAnimation clears
     * it.
     */
    public void animateShutterTimer() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "animateShutterTimer");
        }

        clearShutterState();

        if (activity != null) {
            Animation shutterTimerAnim = AnimationUtils.loadAnimation(activity, R.anim.expand_shrink_timer);

            shutterProgressBar.startAnimation(shutterTimerAnim);

            if (shutterMode == LollicamConstant.ShutterMode.NORMAL) {

            }
        }
    }
    /**
     * Scales the ring up to maxScale about its centre over 400 ms. Since && binds tighter than ||,
     * the condition is NORMAL, or MOVIE while recording.
     */
    private void startShutterRecordingAnimation() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "startAnimateShutterBtnRecording " + busy);
        }
        if (busy) {
            return;
        }

        if (activity != null) {
            if (shutterMode == LollicamConstant.ShutterMode.NORMAL
                    || shutterMode == LollicamConstant.ShutterMode.MOVIE && recording) {

                shutterProgressBar.setPivotX(shutterProgressBar.getMeasuredWidth() / 2);
                shutterProgressBar.setPivotY(shutterProgressBar.getMeasuredHeight() / 2);
                shutterProgressBar.animate().scaleX(maxScale).scaleY(maxScale).setDuration(400).start();
            }
        }
    }

    /**
     * Clears any view animation such as the timer pulse, scales the ring back to 1 over 300 ms,
     * and ends the ring's own progress animation.
     */
    public ArrayList<CircleProgressBar.Progress> stopShutterRecordingAnimation() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "stopAnimationShutterBtnRecording");
        }


        if (shutterProgressBar != null) {

            shutterProgressBar.clearAnimation();

            shutterProgressBar.setPivotX(shutterProgressBar.getMeasuredWidth() / 2);
            shutterProgressBar.setPivotY(shutterProgressBar.getMeasuredHeight() / 2);
            shutterProgressBar.animate().scaleX(1).scaleY(1).setDuration(300).start();

            return shutterProgressBar.stopAnimation();
        }
        return null;
    }

    /**
     * An ACTION_UP in NORMAL mode, when not busy and while MainActivity does not report recording,
     * goes to handleShutterRelease. Every event, the UP included, is then passed to the gesture
     * detector so taps and long presses are still recognised.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if ((event.getActionMasked() == MotionEvent.ACTION_UP) && (!busy)
                && (!((MainActivity) activity).isMainFragmentRecording())
                && (shutterMode == LollicamConstant.ShutterMode.NORMAL)) {
            handleShutterRelease();
        }

        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Asks MainActivity to stop recording only if this fragment believes a recording is running.
     */
    public void handleShutterRelease() {
        if (recording) {
            ((MainActivity) activity).setMainFragmentRecording(false);
        }
    }


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onDown");
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onShowPress");
        }
    }

    /**
     * Each tap becomes an action chosen from busy, shutterMode and recording, and is then logged
     * to Analytics by mode.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onSingleTapUp");
        }

        // A nonzero value in either touch counter cancels the tap before any action or analytics.
        if (pendingTouchCount != 0 || touchCount != 0) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "onSingleTapUp cancel  " + pendingTouchCount + " " + touchCount);
            }
            return false;
        }

        if (busy) {
            if (!recording) {
                startRecording();
            }
        } else {
            // In MOVIE mode a tap toggles: while recording it releases the main fragment and
            // clears recording, but only when MainActivity does not report recording; otherwise it
            // starts recording. Any other mode asks MainActivity to stop its capture.
            if (shutterMode == LollicamConstant.ShutterMode.MOVIE) {
                if (recording) {

                    if (!(((MainActivity) activity).isMainFragmentRecording())) {
                            ((MainActivity) activity).setMainFragmentRecording(false);
                            ((MainActivity)activity).releaseMainFragment();
                            recording = false;

                    }

                } else {
                    startRecording();
                }
            } else {
                ((MainActivity)activity).stopMainFragmentCapture();
            }
        }

        if (shutterMode == LollicamConstant.ShutterMode.NORMAL) {
            Analytics.sendFlaggedEvent("Main", "Main_Shutter", true);
        } else {
            Analytics.sendEvent("Main", "Main_Shutter_Gif");
        }

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onScroll " + distanceX + " " + distanceY + " " + e1 + " " + e2);
        }

        return false;
    }

    /**
     * Long press works because setIsLongpressEnabled(true) is set in onCreateView. Only NORMAL
     * mode starts recording this way, and nothing happens while busy.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onLongPress");
        }

        if (busy) {
            return;
        }

        if (shutterMode == LollicamConstant.ShutterMode.NORMAL) {
            startRecording();
        } else {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "skipped long press");
            }
        }
    }

    /**
     * Logs the analytics event, then lets MainActivity decide through checkMainFragmentState
     * whether recording actually starts. Its result becomes the recording flag, so a refused start
     * leaves recording false.
     */
    public void startRecording() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onStartRecording");
        }

        if (shutterMode == LollicamConstant.ShutterMode.NORMAL) {
            Analytics.sendFlaggedEvent("Main", "Main_Shutter", true);
        } else {
            Analytics.sendEvent("Main", "Main_Shutter_Gif");
        }

        recording = ((MainActivity) activity).checkMainFragmentState(false, busy);

        if (recording) {
            // The colour is chosen by shutter mode: GIF yellow, or the normal progress colour.
            setProgressBackground(true);
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "onStartRecording: isRecording");
            }
        } else {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "onStartRecording: canceled");
            }
        }
    }

    public void setBeautySelected(boolean isSelected) {
        if (beautySlot != null) {
            beautySlot.setSelected(isSelected);
        }
    }


    /**
     * geo_btn is found through the activity, so it belongs to the activity's view tree and not to
     * this fragment's layout.
     */
    public void onGeofenceEnter() {
        onGeofence = true;
        geoButtonVisible = true;
        showGeoButton();
    }

    public void onGeofenceExit() {
        onGeofence = false;
        hideGeoButton();
    }

    public boolean isOnGeofence() {
        return onGeofence;
    }

    /**
     * Only logs the requested state and the geofence flag; geo_btn visibility follows
     * onGeofenceEnter and onGeofenceExit.
     */
    public void setGeoButtonVisible(boolean visible) {
        logGeoButtonState(visible, false);
    }

    /**
     * Showing works only if setStickersVisibility last asked for the strip; hiding always applies.
     */
    public void setSelectedStickersShown(boolean show) {
        if (show && selectedStickersVisible) {
            selectedStickers.setVisibility(View.VISIBLE);
        } else {
            selectedStickers.setVisibility(View.GONE);
        }

    }

    public void logGeoButtonState(boolean visible, boolean analytics) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "setGeoButtonVisibility: onGeofence=" + onGeofence + ", show=" + visible);
        }
    }

    private void showGeoButton() {


        animateGeoButtonShow(false);
    }

    /**
     * setFillAfter keeps the button at the animation's end state once it finishes.
     */
    private void animateGeoButtonShow(boolean visible) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "startGeoButtonShowAnimation " + visible);
        }

        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.show_geo_button);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {


            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        activity.findViewById(R.id.geo_btn).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.geo_btn).startAnimation(anim);


    }

    /**
     * Removing before posting keeps a single pending copy, so the one-minute cycle does not pile
     * up repeats.
     */
    private void restartAutoHideTimer() {
        timerHandler.removeCallbacks(autoHideRunnable);
        timerHandler.postDelayed(autoHideRunnable, 60000);
    }

    private void hideGeoButton() {

        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.hide_geo_button);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The button becomes GONE only after the hide animation has played.
                activity.findViewById(R.id.geo_btn).setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        activity.findViewById(R.id.geo_btn).startAnimation(anim);

    }


    /**
     * Stores the mode even when no activity is attached, but changes visuals only when one is. GIF
     * mode shows the yellow icon and pulses it to full size; other modes shrink it to 0.1 and hide
     * it, so the next switch to GIF grows it from 0.1 back to 1.
     */
    private void updateShutterMode(LollicamConstant.ShutterMode mode) {
        shutterMode = mode;

        if (activity != null) {
            ((MainActivity) activity).getCameraRatio();

            if (mode == LollicamConstant.ShutterMode.GIF) {
                shutterIconYellow.setVisibility(View.VISIBLE);
                pulseView(shutterIconYellow);
            }else{
                shutterIconYellow.setScaleX(0.1f);
                shutterIconYellow.setScaleY(0.1f);
                shutterIconYellow.setVisibility(View.GONE);

            }
            // Resets the ring colour for the new mode, which uses getResources and so needs the
            // fragment attached.
            setProgressBackground(false);

        }
    }

    /**
     * Animates scaleX and scaleY from their current values to minScale over 150 ms; scaleAnimating
     * is true until the animator ends.
     */
    private void pulseView(View view) {
        scaleAnimating = true;

        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", minScale),
                PropertyValuesHolder.ofFloat("scaleY", minScale));
        animator.setDuration(150);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                scaleAnimating = false;
            }
        });
        animator.start();
    }

    private void clearShutterState() {
    }

    /**
     * The colour depends only on shutterMode: GIF mode gets yellow, every other mode the normal
     * progress colour.
     */
    public void setProgressBackground(boolean onPending) {

        SLLog.logDebug(TAG,"setProgressShutterBgColor==="+onPending);
        if (shutterMode == LollicamConstant.ShutterMode.GIF) {
            shutterProgressBar.setBgColor(getResources().getColor(R.color.shutter_gif_mode_yellow));
        } else {
            shutterProgressBar.setBgColor(getResources().getColor(R.color.shutter_progress_bg_color));
        }
    }


    /**
     * Refreshes the shutter visuals first, then picks coloured icons for the full-screen ratio and
     * gray icons for the other ratios.
     */
    public void applyRatioIcons(CameraRatioType ratioType) {
        updateShutterMode(shutterMode);

        if (ratioType == CameraRatioType.RATIO_FULL) {
            filterSlot.setImageResource(R.drawable.lol_camera_filter);
            itemSlot.setImageResource(R.drawable.lol_camera_sticker);
            beautySlot.setImageResource(R.drawable.lol_camera_beauty);
            textingButton.setImageResource(R.drawable.lol_camera_text);
            printerButton.setImageResource(R.drawable.lol_camera_printer);
        } else {
            filterSlot.setImageResource(R.drawable.lol_camera_filter_gray);
            itemSlot.setImageResource(R.drawable.lol_camera_sticker_gray);
            beautySlot.setImageResource(R.drawable.lol_camera_beauty_gray);
            textingButton.setImageResource(R.drawable.lol_camera_text_gray);
            printerButton.setImageResource(R.drawable.lol_camera_printer_gray);

            if (activity != null) {
                ContextCompat.getColor(activity, R.color.video_thum_border_gray);
            }
        }
    }

    /**
     * Receives the mode each time applyShutterMode accepts one, from setShutterMode, resetUI or
     * onCreateView.
     */
    public interface ShutterModeListener {
        void onShutterModeChanged(LollicamConstant.ShutterMode shutterMode);
    }

}
