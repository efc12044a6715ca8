package com.alraro.lollicam.config;

import com.alraro.lollicam.camera.CameraHandler;

/**
 * Recording settings shared by the camera renderers.
 */
public class RecordConfig {

    /**
     * The default saving size ratio is 1 / SAVE_SIZE_DIVISOR, the screen's aspect ratio as the
     * camera uses it by default.
     */
    public static final float SAVE_SIZE_DIVISOR = CameraHandler.defaultRatio;

    private RecordConfig() {
    }
}
