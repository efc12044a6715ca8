package com.alraro.lollicam;

import android.os.Build;

import com.alraro.lollicam.debug.SLConfig;

/**
 * Static switches for features that depend on the device or the build.
 */
public class FeatureFlags {

	/**
	 * Realm schema version handed to the RealmConfiguration. ItemRealmMigration creates its schemas
	 * from version 45 on.
	 */
	public static final long REALM_SCHEMA_VERSION = 45;

	/**
	 * Recording through the hardware encoder needs MediaCodec surface input and MediaMuxer, both
	 * from API 18 (JELLY_BEAN_MR2). Below that the renderers keep recording raw frames.
	 */
	public static boolean isHwEncoderSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	/**
	 * High quality video is saved through MediaCodec and MediaMuxer, so it needs the same support
	 * as the hardware encoder.
	 */
	public static boolean isHighVideoQualitySupported() {
		return isHwEncoderSupported();
	}

	/**
	 * Crash reports go out from every build except DEBUG.
	 */
	public static boolean isCrashlyticsEnabled() {
		return SLConfig.releaseType != SLConfig.ReleaseType.DEBUG;
	}

	/**
	 * Unzipped entries are copied through NIO channels with a direct buffer instead of a byte
	 * array loop.
	 */
	public static boolean isChannelCopyEnabled() {
		return true;
	}
}
