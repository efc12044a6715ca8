/*
 * Shows a four-slot beauty panel over the camera screen (slot 0 shape, 1 skin, 2 slim, 3 eye),
 * keeping each setting in AppPreferences and reporting changes through Analytics. onCreate takes a
 * snapshot of the stored values as the "original" fields. onCreateView wires the slot and shape
 * buttons, tagging each with its array index, and selectSlot loads the chosen slot's stored value
 * into the slider or the shape menu. Slider moves and shape taps write straight to preferences and
 * then call applyFury, which copies the toggle state into the purikura flag and tells
 * MainActivity. openSlot and closeSlot show and hide the fragment with animations, and button and
 * slider styling follows MainActivity's current camera ratio.
 */
package com.alraro.lollicam.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ToggleButton;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.enums.CameraRatioType;
import com.alraro.lollicam.view.SpeedProgressBar;

import java.util.Locale;

/**
 * Acts as the click listener for its own slot, shape and toggle buttons and as the slider's change
 * listener, so all input arrives through onClick and onProgressChanged.
 */
public class BeautySlotFragment extends BaseFragment implements
        View.OnClickListener,
        SpeedProgressBar.OnSpeedProgressBarChangedListener {

    /**
     * The slot index is used as the array index, the button tag and the selectedSlot value, so the
     * order 0 shape, 1 skin, 2 slim, 3 eye must stay the same everywhere.
     */
    private final int slotCount = 4;
    /**
     * Shape buttons are indexed 0 to 5, and that index is the value stored with setFaceEffectType.
     */
    private final int shapeCount = 6;

    private AppPreferences beautyConfig = null;

    /**
     * Snapshot of the stored values, -1 until onCreate runs; selectSlot re-reads the snapshot for
     * the slot it shows, and onDetach compares it with the working values.
     */
    private int originalSlimLevel = -1;
    private int originalSkinLevel = -1;
    private int originalShapeType = -1;
    private int originalEyeLevel = -1;

    /**
     * Working values that track the user's edits; onProgressChanged and onClick update them
     * alongside the preferences.
     */
    private int slimLevel = -1;
    private int skinLevel = -1;
    private int shapeType = -1;
    private int eyeLevel = -1;

    /**
     * Must always hold 0 to 3, because selectSlot clears this entry's selection before marking the
     * new one.
     */
    private int selectedSlot = 0;

    private final View[] slotButtons = new View[slotCount];
    private final View[] slotTexts = new View[slotCount];
    private final View[] shapeButtons = new View[shapeCount];

    private View slotContainer = null;
    private View typeMenu = null;
    private View sliderContainer = null;

    /**
     * Looked up only when isBeautyAvailable is true; otherwise it stays null, and applyFury treats
     * null as unchecked.
     */
    private ToggleButton furyToggle = null;
    private SpeedProgressBar slider = null;

    private CameraRatioType cameraRatio;

    public BeautySlotFragment() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded before any view exists, because onCreateView and selectSlot read from
        // beautyConfig.
        beautyConfig = AppPreferences.getInstance(getActivity());

        originalSkinLevel = beautyConfig.getSkinEffect();
        originalSlimLevel = beautyConfig.getFaceEffect();
        originalShapeType = beautyConfig.getFaceEffectType();
        originalEyeLevel = beautyConfig.getEyeEffect();

        skinLevel = originalSkinLevel;
        slimLevel = originalSlimLevel;
        shapeType = originalShapeType;
        eyeLevel = originalEyeLevel;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_beauty_slot, container, false);

        // Array order must match the slot numbering used by the branches in selectSlot and
        // onProgressChanged.
        slotButtons[0] = view.findViewById(R.id.beauty_slot_shape_button);
        slotButtons[1] = view.findViewById(R.id.beauty_slot_skin_button);
        slotButtons[2] = view.findViewById(R.id.beauty_slot_slim_button);
        slotButtons[3] = view.findViewById(R.id.beauty_slot_eye_button);

        slotTexts[0] = view.findViewById(R.id.beauty_slot_shape_text);
        slotTexts[1] = view.findViewById(R.id.beauty_slot_skin_text);
        slotTexts[2] = view.findViewById(R.id.beauty_slot_slim_text);
        slotTexts[3] = view.findViewById(R.id.beauty_slot_eye_text);

        // The tag is the slot index, which onClick casts back to Integer and passes to selectSlot.
        for (int index = 0; index < slotCount; index++) {
            slotButtons[index].setOnClickListener(this);
            slotButtons[index].setTag(index);
        }

        slotContainer = view.findViewById(R.id.beauty_slot_container);
        typeMenu = view.findViewById(R.id.beauty_type_menu);
        sliderContainer = view.findViewById(R.id.beauty_slider_container);

        slider = (SpeedProgressBar) view.findViewById(R.id.beauty_slot_slider);
        // Starts with the full-ratio drawables; selectSlot swaps in gray ones for other ratios.
        slider.setProgressResourcesWithFallback(new int[]{R.drawable.beauty_bar_button}, R.drawable.beauty_bar_button_off, R.drawable.beauty_bar_button_on);
        slider.setOnSpeedProgressBarChangedListener(this);

        shapeButtons[0] = view.findViewById(R.id.imageButtonShapeLong);
        shapeButtons[1] = view.findViewById(R.id.imageButtonShapeOval);
        shapeButtons[2] = view.findViewById(R.id.imageButtonShapeRound);
        shapeButtons[3] = view.findViewById(R.id.imageButtonShapeSquare);
        shapeButtons[4] = view.findViewById(R.id.imageButtonShapeHeart);
        shapeButtons[5] = view.findViewById(R.id.imageButtonShapeDiamond);

        // The tag here is the shape index that onClick stores as the face effect type.
        for (int index = 0; index < shapeCount; index++) {
            shapeButtons[index].setOnClickListener(this);
            shapeButtons[index].setTag(index);
        }

        // The availability check may use the remote config locale, but the background below always
        // uses the device locale, so remote "JP" with device "TW" shows the Taiwan background.
        if (isBeautyAvailable(getContext())) {
            furyToggle = (ToggleButton) view.findViewById(R.id.beauty_slot_toggle);
            furyToggle.setVisibility(View.VISIBLE);
            furyToggle.setOnClickListener(this);

            if (getCountryCode().equals("JP")) {
                furyToggle.setBackgroundResource(R.drawable.beauty_toggle_background_japan);
            } else if (getCountryCode().equals("TW")) {
                furyToggle.setBackgroundResource(R.drawable.beauty_toggle_background_taiwan);
            } else {
                furyToggle.setBackgroundResource(R.drawable.beauty_toggle_background_asia);
            }

            // setChecked does not fire the click listener, so restoring the stored flag here does
            // not run applyFury.
            furyToggle.setChecked(beautyConfig.isPurikura());
        }

        // Opens the shape slot first; applyRatio below runs selectSlot again with selectedSlot,
        // which is then 0.
        selectSlot(0);

        // The cast requires the host activity to be MainActivity.
        cameraRatio = ((MainActivity)getContext()).cameraRatio;

        applyRatio(cameraRatio);

        return view;
    }

    /**
     * Shows the panel if it is hidden, restyles it for the current ratio, pauses the camera menu
     * and plays the entry animation.
     */
    public void openSlot() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("BeautySlotFragment", "openSlot");
        }

        // commitAllowingStateLoss lets the show go through even after the activity has saved its
        // state, but that change is not kept if the state is restored.
        if (!isVisible()) {
            getFragmentManager()
                .beginTransaction()
                .show(this)
                .commitAllowingStateLoss();
        }

        // The ratio is read again because it may have changed while the panel was hidden;
        // applyRatio also reruns selectSlot, reloading values from preferences.
        cameraRatio = ((MainActivity)getContext()).getCameraRatio();

        applyRatio(cameraRatio);

        if (activity instanceof MainActivity) {
            ((MainActivity) activity).pauseCameraMenu();
        }

        Animation animationIn = AnimationUtils.loadAnimation(activity, R.anim.show_effects);
        if (animationIn != null && getView() != null) {
            getView().startAnimation(animationIn);
        }
    }

    /**
     * Resumes the camera menu, animates the panel out, and reports whether any beauty setting is
     * active.
     */
    public void closeSlot() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("BeautySlotFragment", "closeSlot");
        }

        if (activity instanceof MainActivity) {
            ((MainActivity) activity).resumeCameraMenu();
        }

        Animation animOut = AnimationUtils.loadAnimation(activity, R.anim.hide_effects);
        // The hide transaction runs in onAnimationEnd so the exit animation can play before the
        // fragment disappears.
        animOut.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                getFragmentManager()
                    .beginTransaction()
                    .hide(BeautySlotFragment.this)
                    .commitAllowingStateLoss();
            }

            @Override public void onAnimationRepeat(Animation animation) {
            }
        });
        // With no view there is no animation, so the listener never fires and the fragment stays
        // shown.
        if (getView() != null) {
            getView().startAnimation(animOut);
        }

        // Sends label 1 when any stored setting is non-zero and 0 otherwise; the snapshot fields
        // play no part here.
        if(hasBeautyChanged()) {
            Analytics.sendEventWithLabel("Beauty", "Beauty_On/Off", String.valueOf(1));
        } else {
            Analytics.sendEventWithLabel("Beauty", "Beauty_On/Off", String.valueOf(0));
        }
    }

    /**
     * Sends one event per setting whose working value differs from its snapshot. Because
     * selectSlot refreshes the snapshot, only changes made since that slot was last shown count:
     * for example, a skin snapshot of 3 dragged to 5 sends "5".
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (originalSkinLevel != skinLevel) {
            Analytics.sendEventWithLabel("Beauty", "Beauty_Skin_Level", String.valueOf(skinLevel));
        }
        if (originalSlimLevel != slimLevel) {
            Analytics.sendEventWithLabel("Beauty", "Beauty_Slim_Level", String.valueOf(slimLevel));
        }
        if (originalShapeType != shapeType) {
            Analytics.sendEventWithLabel("Beauty", "Beauty_Shape_Type", String.valueOf(shapeType));
        }
        if(originalEyeLevel != eyeLevel) {
            Analytics.sendEventWithLabel("Beauty", "Beauty_Eye_Level", String.valueOf(eyeLevel));
        }
    }

    /**
     * An index outside 0 to 3 hides the slider and shape menu and disables every slot. The shown
     * callers pass tags 0 to 3 or selectedSlot, so they always take the second branch.
     */
    @UiThread
    private void selectSlot(int index) {
        if (index < 0 || index >= slotCount) {
            sliderContainer.setVisibility(View.GONE);
            typeMenu.setVisibility(View.GONE);

            slotButtons[selectedSlot].setSelected(false);

            for (int slotIndex = 0; slotIndex < slotCount; slotIndex++) {
                slotButtons[slotIndex].setEnabled(false);
                slotTexts[slotIndex].setEnabled(false);
            }
        } else {
            try {
                for (int slotIndex = 0; slotIndex < slotCount; slotIndex++) {
                    slotButtons[slotIndex].setEnabled(true);
                    slotTexts[slotIndex].setEnabled(true);
                    slotButtons[slotIndex].setClickable(true);

                    // Activated is false in full ratio and true otherwise, and this picks the
                    // drawable state of the button and its text.
                    cameraRatio = ((MainActivity)getContext()).getCameraRatio();

                    if(cameraRatio == CameraRatioType.RATIO_FULL) {
                        slotButtons[slotIndex].setActivated(false);
                        slotTexts[slotIndex].setActivated(false);
                    } else {
                        slotButtons[slotIndex].setActivated(true);
                        slotTexts[slotIndex].setActivated(true);
                    }
                }

                // The old selection is cleared before the new one is set, so reselecting the same
                // slot leaves it selected.
                slotButtons[selectedSlot].setSelected(false);
                slotButtons[index].setSelected(true);

                slotTexts[selectedSlot].setSelected(false);
                slotTexts[index].setSelected(true);

                selectedSlot = index;

                typeMenu.setVisibility(View.GONE);
                sliderContainer.setVisibility(View.VISIBLE);

                // The slim value is loaded into the slider before the per-slot branch. The
                // branches for slots 1 and 3 overwrite it, and for slot 0 the hidden slider keeps
                // it.
                originalSlimLevel = beautyConfig.getFaceEffect();
                slimLevel = originalSlimLevel;

                // Full ratio uses the regular slider drawables; 3:4 and 1:1 use the gray set to
                // match the white background from applyRatio.
                if(cameraRatio == CameraRatioType.RATIO_FULL) {
                    slider.setProgressResourcesWithFallback(new int[]{R.drawable.beauty_bar_button}, R.drawable.beauty_bar_button_off, R.drawable.beauty_bar_button_on);
                } else {
                    slider.setProgressResourcesWithFallback(new int[]{R.drawable.beauty_bar_gray_button}, R.drawable.beauty_bar_button_gray_off, R.drawable.beauty_bar_button_gray_on);
                }
                slider.setProgress(originalSlimLevel);

                // Slot 0 has no slider, so the shape menu takes its place and the stored shape is
                // highlighted.
                if (selectedSlot == 0) {
                    typeMenu.setVisibility(View.VISIBLE);
                    sliderContainer.setVisibility(View.GONE);

                    originalShapeType = beautyConfig.getFaceEffectType();
                    shapeType = originalShapeType;

                    selectShape(originalShapeType);
                } else if (selectedSlot == 1) {
                    typeMenu.setVisibility(View.GONE);
                    sliderContainer.setVisibility(View.VISIBLE);

                    originalSkinLevel = beautyConfig.getSkinEffect();
                    skinLevel = originalSkinLevel;
                    slider.setProgress(originalSkinLevel);
                } else if (selectedSlot == 2) {
                    typeMenu.setVisibility(View.GONE);
                    sliderContainer.setVisibility(View.VISIBLE);

                    originalSlimLevel = beautyConfig.getFaceEffect();
                    slimLevel = originalSlimLevel;
                    slider.setProgress(originalSlimLevel);
                } else if(selectedSlot == 3) {
                    typeMenu.setVisibility(View.GONE);
                    sliderContainer.setVisibility(View.VISIBLE);

                    originalEyeLevel = beautyConfig.getEyeEffect();
                    eyeLevel = originalEyeLevel;
                    slider.setProgress(originalEyeLevel);
                }
            } catch (NullPointerException e) {
                SLLog.logErrorMessage("BeautySlotFragment", "beautySlotFragment is not created.");
            }
        }
    }

    /**
     * Clears every shape, sets each shape's activated state from the current ratio, then selects
     * one; index must be 0 to 5 or the final array access throws.
     */
    private void selectShape(int index) {
        for (int shapeIndex = 0; shapeIndex < shapeCount; shapeIndex++) {
            shapeButtons[shapeIndex].setSelected(false);
            cameraRatio = ((MainActivity)getContext()).getCameraRatio();

            if (cameraRatio == CameraRatioType.RATIO_FULL) {
                shapeButtons[shapeIndex].setActivated(false);
            } else {
                shapeButtons[shapeIndex].setActivated(true);
            }
        }

        this.shapeButtons[index].setSelected(true);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id, while the actual slot or shape number comes from the tag set in
        // onCreateView.
        switch (v.getId()) {
            case R.id.beauty_slot_eye_button:
            case R.id.beauty_slot_shape_button:
            case R.id.beauty_slot_skin_button:
            case R.id.beauty_slot_slim_button:
                selectSlot((Integer) v.getTag());
                break;

            case R.id.beauty_slot_toggle:
                applyFury();
                break;

            case R.id.imageButtonShapeLong:
            case R.id.imageButtonShapeOval:
            case R.id.imageButtonShapeHeart:
            case R.id.imageButtonShapeSquare:
            case R.id.imageButtonShapeDiamond:
            case R.id.imageButtonShapeRound:
                // The shape is saved to preferences at once, then highlighted, then the flag is
                // synced through applyFury.
                shapeType = (int) v.getTag();

                beautyConfig.setFaceEffectType(shapeType);

                selectShape(shapeType);
                applyFury();
                break;
        }
    }

    @Override
    public void onProgressChanged(int progressValue, boolean byUser) {
        if (selectedSlot == 1) {
            skinLevel = progressValue;
            beautyConfig.setSkinEffect(progressValue);
        } else if (selectedSlot == 2) {
            slimLevel = progressValue;
            beautyConfig.setFaceEffect(progressValue);
        } else if(selectedSlot == 3) {
            eyeLevel = progressValue;
            beautyConfig.setEyeEffect(progressValue);
        }
        applyFury();
    }

    @Override
    public void onProgressTapped(int progressValue) {
    }

    /**
     * Runs on every slider change, shape tap and toggle click, so each of those writes the flag
     * and sends one Beauty_Fury event. A checked toggle makes MainActivity's main fragment
     * visible, and an absent or unchecked toggle hides it.
     */
    private void applyFury() {
        if (furyToggle != null && furyToggle.isChecked()) {
            beautyConfig.setPurikura(true);
            Analytics.sendEventWithLabel("Beauty", "Beauty_Fury", "1");
            ((MainActivity) activity).setMainFragmentVisible(true);
        } else {
            beautyConfig.setPurikura(false);
            Analytics.sendEventWithLabel("Beauty", "Beauty_Fury", "0");
            ((MainActivity) activity).setMainFragmentVisible(false);
        }
    }

    /**
     * Upper-cases the default locale's country so it can be compared with the uppercase codes used
     * in this class.
     */
    public static String getCountryCode() {
        return Locale.getDefault().getCountry().toUpperCase();
    }

    /**
     * True only for the six listed codes, which must already be uppercase.
     */
    public static boolean isSoutheastAsia(String countryCode) {
        return countryCode.equals("MY") || countryCode.equals("VN") || countryCode.equals("SG") ||
                countryCode.equals("ID") || countryCode.equals("TH") || countryCode.equals("PH");
    }

    /**
     * Prefers the remote config "locale" value and falls back to the device country when that
     * value is empty or the user preference says to use the device. For example, remote "SG" with
     * the preference off gives true, while the preference on with device "US" gives false.
     */
    public static boolean isBeautyAvailable(Context context) {
        String countryCode = FirebaseRemoteConfig.getInstance().getString("locale");
        String deviceCode = getCountryCode();

        if (TextUtils.isEmpty(countryCode) || AppPreferences.getInstance(context).isSetLocaleByDevice()) {
            countryCode = deviceCode;
        }

        return countryCode.equals("JP") || countryCode.equals("TW") || isSoutheastAsia(countryCode);
    }

    /**
     * Full ratio gets the slot background drawable; 3:4 and 1:1 get plain white, and any other
     * value keeps the current background. selectSlot then refreshes the activated state and slider
     * drawables to match.
     */
    public void applyRatio(CameraRatioType type) {
        switch (type) {
            case RATIO_FULL:
                slotContainer.setBackgroundColor(getResources().getColor(R.color.transparent));
                slotContainer.setBackgroundResource(R.drawable.lol_filterbeauty_slot_bg);
                break;
            case RATIO_3_TO_4:
                slotContainer.setBackgroundDrawable(null);
                slotContainer.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case RATIO_1_TO_1:
                slotContainer.setBackgroundDrawable(null);
                slotContainer.setBackgroundColor(getResources().getColor(R.color.white));
                break;
        }

        selectSlot(selectedSlot);
    }

    /**
     * Reports whether any stored setting is non-zero, not whether it changed from the snapshot;
     * for example, skin 0 and slim 2 returns true.
     */
    private boolean hasBeautyChanged() {
        // These locals read preferences and hide the same-named fields, so the result reflects
        // what the slider and shape buttons last wrote.
        final int shapeType = beautyConfig.getFaceEffectType();
        final int skinLevel = beautyConfig.getSkinEffect();
        final int slimLevel = beautyConfig.getFaceEffect();
        final int eyeLevel = beautyConfig.getEyeEffect();

        if (shapeType != 0 || skinLevel != 0 || slimLevel != 0 || eyeLevel != 0) {
            return true;
        }

        return false;
    }
}
