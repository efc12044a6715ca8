package com.alraro.lollicam;

/**
 * App-wide constants.
 */
public class LollicamConstant {

	/**
	 * Kept as an ordinal by LollicamVideoData, parcels included, so the order must not change.
	 */
	public enum ShutterMode {
		NORMAL,
		GIF,
		MOVIE,
	}
}
