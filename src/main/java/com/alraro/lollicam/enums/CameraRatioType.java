/*
 * Camera frame aspect ratios: full, 3:4 and 1:1.
 */
package com.alraro.lollicam.enums;

public enum CameraRatioType {
    RATIO_FULL, RATIO_3_TO_4, RATIO_1_TO_1;
}
