/*
 * Keeps app settings and cached state in one private SharedPreferences file, reached through a
 * singleton whose constructor opens the file named by a string resource. Each setting pairs a key
 * constant with a getter and a setter: the getter supplies a default when the key is absent, and
 * the setter writes through an editor and applies it asynchronously. Structured values are stored
 * as JSON strings and parsed back on read, with the empty string meaning none. These include the
 * last filter, the item lists, the clip list, the hidden notices and the popup models. getInstance
 * must run before any other method, including the static ones, because the preferences handle is a
 * static field that only the constructor sets.
 */
package com.alraro.lollicam;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alraro.lollicam.data.LollicamVideoData;
import com.alraro.lollicam.data.MediaClipData;
import com.alraro.lollicam.data.HideNoticeList;
import com.alraro.lollicam.data.ContentItem;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.enums.CameraRatioType;
import com.alraro.lollicam.json.JsonArgs;
import com.alraro.lollicam.models.PopupNotice;
import com.alraro.lollicam.models.VersionInfo;
import com.alraro.lollicam.utils.JsonUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppPreferences {
	/**
	 * The key strings, not the field names, are what gets written to the file. Changing a string
	 * leaves values saved under the old one unread, so existing installs fall back to the getter's
	 * default.
	 */
	private final static String prefKeyLastFilter = "prefKeyLastFilter";
	private final static String prefKeyHighVideoQuality = "prefKeyHighVideoQuality";
	private final static String prefKeyVideoWatermarkAuto = "prefKeyVideoWatermarkAuto";
	private final static String prefCameraRatio = "prefCameraRatio";
	private final static String prefInviteId = "prefInviteId";
	private final static String prefNotificationChannelCreated = "prefNotificationChannelCreated";
	private final static String prefMarketingAmwayRegistered = "prefMarketingAmwayRegistered";
	private final static String prefMarketingAmwayCode = "prefMarketingAmwayCode";
	private final static String prefKeyCategoryLastUpdatedAt = "prefKeyCategoryLastUpdatedAt";

	/**
	 * True only when the feature flag allows it and the user setting is on. Because
	 * isHighVideoQuality defaults to true, a supported device gets high quality until the user
	 * turns it off.
	 */
	public boolean canUseHighVideoQuality() {
		return FeatureFlags.isHighVideoQualitySupported() && isHighVideoQuality();
	}

	public void setHighVideoQuality(boolean value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefKeyHighVideoQuality, value);
		edit.apply();
	}

	public boolean isHighVideoQuality() {
		return preferences.getBoolean(prefKeyHighVideoQuality, true);
	}

	public void setVideoWatermarkAuto(boolean value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefKeyVideoWatermarkAuto, value);
		edit.apply();
	}

	public boolean isVideoWatermarkAuto() {
		return preferences.getBoolean(prefKeyVideoWatermarkAuto, true);
	}

	/**
	 * The ratio is stored as its enum ordinal, with RATIO_FULL's ordinal as the default. The
	 * stored int is used directly as an index into values(), so it must stay between 0 and
	 * values().length - 1. Reordering or removing constants changes which ratio an already saved
	 * number maps to. For example, if RATIO_FULL were the third constant, an absent key gives 2
	 * and values()[2] returns RATIO_FULL.
	 */
	public CameraRatioType getCameraRatio() {
		return CameraRatioType.values()[preferences.getInt(prefCameraRatio, CameraRatioType.RATIO_FULL.ordinal())];
	}

	public void setCameraRatio(CameraRatioType cameraRatio) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(prefCameraRatio, cameraRatio.ordinal());
		edit.apply();
	}

	public void setInviteId(String inviteId) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(prefInviteId, inviteId);
		edit.apply();
	}

	public boolean isNotificationChannelCreated() {
		return preferences.getBoolean(prefNotificationChannelCreated, false);
	}

	public void setNotificationChannelCreated(boolean value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefNotificationChannelCreated, value);
		edit.apply();
	}

	public boolean isMarketingAmwayRegistered() {
		return preferences.getBoolean(prefMarketingAmwayRegistered, false);
	}

	public void setMarketingAmwayRegistered(boolean value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefMarketingAmwayRegistered, value);
		edit.apply();
	}

	public String getMarketingAmwayCode() {
		// Returns the empty string, not null, when no code has been saved, so callers test for
		// emptiness.
		return preferences.getString(prefMarketingAmwayCode, "");
	}

	public void setMarketingAmwayCode(String value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(prefMarketingAmwayCode, value);
		edit.apply();
	}

	public void setCategoryLastUpdatedAt(long milliseconds) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putLong(prefKeyCategoryLastUpdatedAt, milliseconds);
		edit.apply();
	}

	public long getCategoryLastUpdatedAt() {
		// Returns 0 when never set, so any positive timestamp saved later compares as newer.
		return preferences.getLong(prefKeyCategoryLastUpdatedAt, 0);
	}

	/**
	 * A null item is saved as the empty string, which getLastFilter reads back as null. Any other
	 * item is serialized by JsonUtils.
	 */
	public void setLastFilter(ContentItem item) {
		SharedPreferences.Editor edit = preferences.edit();
		if (item == null) {
			edit.putString(prefKeyLastFilter, "");
		} else {
			edit.putString(prefKeyLastFilter, JsonUtils.toJson(item));
		}
		edit.apply();
	}

	public ContentItem getLastFilter() {
		String json = preferences.getString(prefKeyLastFilter, "");
		try {
			// An empty value means nothing was saved or setLastFilter(null) cleared it. Checking
			// first keeps an empty string away from the JSON parser.
			if (!TextUtils.isEmpty(json)) {
				return JsonUtils.fromJson(json, ContentItem.class);
			}
		} catch (Throwable ignore) { }
		return null;
	}

	private final static String prefKeyLollicam2Installed = "prefKeyLollicam2Installed";
	private final static String prefKeyClipDataList = "prefKeyClipDataList";
	private final static String prefKeyOrientation = "prefKeyOrientation";
	private final static String prefKeyAspect = "prefKeyAspect";
	private final static String prefKeyRecordSound = "prefKeyRecordSound";
	private final static String prefKeyHasContents = "prefKeyHasContents";
	private final static String prefKeyShowAudioToast = "prefKeyShowAudioToast";
	private final static String prefKeyAutoSaveSetting = "prefKeyAutoSaveSetting";

	/**
	 * Face-effect settings: the eye, face and skin levels default to 2 in their getters, and the
	 * effect type defaults to 1.
	 */
	private final static String prefKeyEyeEffect = "prefKeyEyeEffect";
	private final static String prefKeyFaceEffect = "prefKeyFaceEffect";
	private final static String prefKeySkinEffect = "prefKeySkinEffect";
	private final static String prefIsPurikura = "prefIsPurikura";
	private final static String prefKeyFaceEffectType = "prefKeyFaceEffectType";
	private final static String prefKeyFaceBeautifying = "prefKeyFaceBeautifying";

	private final static String prefKeyUseLocation = "prefKeyUseLocation";
	private final static String prefKeyAskLocation = "prefKeyAskLocation";

	/**
	 * Test and debug toggles, read through is… getters that default to false, except
	 * isNotificationUse, which defaults to true.
	 */
	private final static String prefKeyContentsTestMode = "prefKeyContentsTestMode";
	private final static String prefKeySetLocaleByDevice = "prefKeySetLocaleByDevice";
	private final static String prefKeyAlbumBannerTestMode = "prefKeyAlbumBannerTestMode";
	private final static String prefKeyFrontPopupTestMode = "prefKeyFrontPopupTestMode";
	private final static String prefKeyPushTestMode = "prefKeyPushTestMode";
	private final static String prefKeyNotificationUse = "prefKeyNotificationUse";
	private final static String prefKeyIsTester = "prefKeyIsTester";
	// devMode

	private final static String devModeHostnameContentsZipfile = "devModeHostnameContentsZipfile";
	private final static String devModeHostnameContentsThumbnail = "devModeHostnameContentsThumbnail";
	private final static String devModeHostnameStatic = "devModeHostnameStatic";
	private final static String devModeHostnameLollitv = "devModeHostnameLollitv";
	private final static String devModeHostnamesDynamic = "devModeHostnamesDynamic";
	private final static String devModeHostnamesPushToken = "devModeHostnamesPushToken";
	private final static String devModeHostnamesAwsUpload = "devModeHostnamesAwsUpload";

	private final static String prefKeyGcmToken = "GCMPushToken";
	private final static String prefKeyFbMessengerPicking = "fbMessengerPicking";
	private final static String prefMultiStickerMode = "multiStickerMode";
	private final static String prefKeyFbMessengerThreadToken = "fbMessengerThreadToken";

	/**
	 * These keys are stored under short strings that differ from their field names; for example,
	 * prefKeyItemDTList is saved as "itemDTList".
	 */
	private final static String prefKeyItemDTList = "itemDTList";
	private final static String prefKeyItemHistoryList = "itemHistoryList";

	private final static String prefKeyHideWebNotice = "hideWebNotice";
	private final static String prefKeyApiUrlCdnZipFile = "ApiUrlCdnZipFile";
	private final static String prefKeyApiUrlCdnThumbnail = "ApiUrlCdnThumbnail";
	private final static String prefKeyEncryptUpdated = "prefKeyEncryptUpdated";

	private final static String prefKeyGeoTestMode = "prefKeyGeoTestMode";
	private final static String prefKeyGeoModePolicy = "prefKeyGeoModePolicy";
	private final static String prefKeyGeoModeMockLocation = "prefKeyGeoModeMockLocation";
	private final static String prefKeyGeoLastSyncAt = "prefKeyGeoLastSyncAt";
	private final static String prefKeyGeoLastLocale = "prefKeyGeoLastLocale";
	private final static String prefKeyGeoContents = "prefKeyGeoContents";
	private final static String prefKeyGeoCategoryOpened = "prefKeyGeoCategoryOpened";
	private final static String prefKeyUpdateViewModel = "prefKeyUpdateViewModel";
	private final static String prefKeyNoticeViewModel = "prefKeyNoticeViewModel";

	private final static String prefKeyFilterVignettingSelected = "prefKeyFilterVignettingSelected";
	private final static String prefKeyFilterBlurSelected = "prefKeyFilterBlurSelected";
	/**
	 * Only a prefix. setFilterStrength and getFilterStrength append a filter name to it, so each
	 * filter gets its own key.
	 */
	private final static String prefKeyFilterStrength = "prefKeyFilterStrength_";

	private final static String prefKeyFloatingButtonsVersion = "prefKeyFloatingButtonsVersion";
	private final static String prefKeyThumnailPendingList = "prefKeyThumnailPendingList";
	private final static String prefKeyEmptyWatermarkDeleted = "prefKeyEmptyWatermarkDeleted";

	private final static String marketingModeEnable = "marketingModeEnable";
	private final static String marketingTestEnable = "marketingTestEnable";

	private final static String devModeUrlCustomEnable = "devModeUrlCustomEnable";
	private final static String testServerZipFile = "testServerZipFile";

	/**
	 * The stored keys end in "_shown" rather than matching the field names. Only the strings
	 * matter for values already on the device.
	 */
	private final static String tutorial4_0_camera_hasShownPopup = "tutorial4_0_camera_shown";
	private final static String tutorial4_0_video_hasShownPopup = "tutorial4_0_video_shown";
	private final static String tutorial3_0_filter_hasShownPopup = "tutorial3_0_filter_shown";
	private final static String tutorial4_0_photo_hasShownPopup = "tutorial4_0_photo_shown";

	/**
	 * The six album banner keys are removed together by clearAlbumBannerCache.
	 */
	private final static String album_banner_msgid = "album_banner_msgid";
	private final static String is_album_banner_on = "is_album_banner_on";
	private final static String album_banner_link = "album_banner_link";
	private final static String album_banner_link_type = "album_banner_link_type";
	private final static String album_banner_market_url = "album_banner_market_url";
	private final static String album_banner_image_url = "album_banner_image_url";
	/**
	 * Holds the version code that isVersionUpdated compares against; it is written only by
	 * saveImageFilesVersion.
	 */
	private final static String APP_SAVED_VERSION_FOR_IMAGE_FILES = "APP_SAVED_VERSION_FOR_IMAGE_FILES";
	private final static String APP_EXECUTION_COUNT = "APP_EXECUTION_COUNT";

	/**
	 * Current-item keys, written here only together, by resetCurrentItemState.
	 */
	private final static String curr_item_id = "curr_item_id";
	private final static String curr_filter_id = "curr_filter_id";
	private final static String curr_sound_id = "curr_sound_id";
	private final static String curr_category_no = "curr_category_no";
	private final static String curr_item_no = "curr_item_no";
	private final static String curr_filter_no = "curr_filter_no";
	private final static String curr_filter_enabled = "curr_filter_enabled";

	/**
	 * This field is static and set by the constructor, so it stays null until getInstance has
	 * built the singleton. The static methods saveImageFilesVersion and getImageFilesVersion read
	 * it directly and depend on that having happened. volatile makes the assignment visible to
	 * threads that read it later.
	 */
	private volatile static SharedPreferences preferences;
	private static AppPreferences instance;

	/**
	 * Only the SharedPreferences handle is kept, not the Context. The file name comes from the
	 * preference_file_key string resource, and MODE_PRIVATE limits the file to this app.
	 */
	private AppPreferences(Context context) {
		preferences = context.getSharedPreferences(
				context.getString(R.string.preference_file_key),
				Context.MODE_PRIVATE);
	}

	/**
	 * Creation is double-checked. The outer test skips locking once the instance exists, and the
	 * inner test under the class lock stops two threads that both saw null from each building one.
	 * The Context from the first call decides which file is opened, and contexts passed in later
	 * calls are ignored.
	 */
	public static AppPreferences getInstance(Context context) {
		if (instance == null) {
			synchronized (AppPreferences.class) {
				if (instance == null)
					instance = new AppPreferences(context);
			}
		}

		return instance;
	}

	public boolean isLollicam2Installed() {
		return preferences.getBoolean(prefKeyLollicam2Installed, false);
	}

	public void setLollicam2Installed(boolean value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefKeyLollicam2Installed, value);
		edit.apply();
	}

	public void increaseExecutionCount() {
		// Reads the count, which is 0 when absent, and writes it plus one, so the first call
		// stores 1 and the tenth stores 10. apply updates the in-memory values at once, so a
		// following getExecutionCount sees the new count before the disk write ends.
		int count = getExecutionCount() + 1;
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(APP_EXECUTION_COUNT, count);
		edit.apply();
	}

	public int getExecutionCount() {
		return preferences.getInt(APP_EXECUTION_COUNT, 0);
	}

	/**
	 * Uses commit rather than apply, so the write reaches disk before returning and the boolean
	 * reports whether it succeeded; the other setters return nothing. Item, filter and sound ids
	 * become empty, the category and item numbers become -1, the filter number becomes 0 and the
	 * filter flag becomes true.
	 */
	public boolean resetCurrentItemState() {
		SharedPreferences.Editor edit = preferences.edit();

		edit.putString(curr_item_id, "");
		edit.putString(curr_filter_id, "");
		edit.putString(curr_sound_id, "");
		edit.putInt(curr_category_no, -1);
		edit.putInt(curr_item_no, -1);
		edit.putInt(curr_filter_no, 0);
		edit.putBoolean(curr_filter_enabled, true);

		return edit.commit();
	}

	/**
	 * Each clip becomes one entry through MediaClipData.toJson, and the whole array is stored as a
	 * single string under prefKeyClipDataList. The method only stages the value on the caller's
	 * editor; nothing is written until that editor is applied. An empty clip list still stores the
	 * array's string form.
	 */
	private void putClipDataList(SharedPreferences.Editor edit, List<MediaClipData> clips) {
		JsonArgs args = new JsonArgs();
		for (MediaClipData clipData : clips)
			args.add(MediaClipData.toJson(clipData));
		edit.putString(prefKeyClipDataList, args.toString());
	}

	public void saveVideoData(LollicamVideoData data) {
		// All values go through one editor and one apply, so the clips, orientation, aspect and
		// both flags change together.
		SharedPreferences.Editor edit = preferences.edit();
		putClipDataList(edit, data.getClips());
		edit.putInt(prefKeyOrientation, data.getOrientation());
		edit.putFloat(prefKeyAspect, data.getAspectRatio());
		edit.putBoolean(prefKeyRecordSound, !data.isAudioEnabled());
		// True only when the data needs saving and its total duration is above zero. For example,
		// needsSave with a duration of 0 stores false.
		edit.putBoolean(prefKeyHasContents, data.isNeedsSave() && data.getTotalDuration() > 0);
		edit.apply();
	}

	public boolean isShowAudioToast() {
		return preferences.getBoolean(prefKeyShowAudioToast, false);
	}

	public void setShowAudioToast(boolean value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefKeyShowAudioToast, value);
		edit.apply();
	}

	public boolean isAutoSaveSetting() {
		// Auto-save counts as on until it is set to false.
		return preferences.getBoolean(prefKeyAutoSaveSetting, true);
	}

	public void setAutoSaveSetting(boolean value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefKeyAutoSaveSetting, value);
		edit.apply();
	}

	public int getEyeEffect() {
		return preferences.getInt(prefKeyEyeEffect, 2);
	}

	public boolean isPurikura() {
		return preferences.getBoolean(prefIsPurikura, false);
	}

	public void setEyeEffect(int level) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(prefKeyEyeEffect, level);
		edit.apply();
	}

	public int getFaceEffect() {
		return preferences.getInt(prefKeyFaceEffect, 2);
	}

	public void setFaceEffect(int level) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(prefKeyFaceEffect, level);
		edit.apply();
	}

	public int getSkinEffect() {
		return preferences.getInt(prefKeySkinEffect, 2);
	}

	public void setSkinEffect(int level) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(prefKeySkinEffect, level);
		edit.apply();
	}

	public void setPurikura(boolean value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefIsPurikura, value);
		edit.apply();
	}

	public int getFaceEffectType() {
		return preferences.getInt(prefKeyFaceEffectType, 1);
	}

	public void setFaceEffectType(int level) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(prefKeyFaceEffectType, level);
		edit.apply();
	}

	public void setFaceBeautifying(boolean value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefKeyFaceBeautifying, value);
		edit.apply();
	}

	public boolean isUseLocation() {
		return preferences.getBoolean(prefKeyUseLocation, false);
	}

	public void setUseLocation(boolean value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefKeyUseLocation, value);
		edit.apply();
	}

	public boolean isAskLocation() {
		return preferences.getBoolean(prefKeyAskLocation, false);
	}

	public void setAskLocation(boolean value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefKeyAskLocation, value);
		edit.apply();
	}

	public boolean isContentsTestMode() {
		return preferences.getBoolean(prefKeyContentsTestMode, false);
	}

	public void setContentsTestMode(boolean value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefKeyContentsTestMode, value);
		edit.apply();
	}

	public boolean isSetLocaleByDevice() {
		return preferences.getBoolean(prefKeySetLocaleByDevice, false);
	}

	public void setSetLocaleByDevice(boolean value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefKeySetLocaleByDevice, value);
		edit.apply();
	}

	public boolean isAlbumBannerTestMode() {
		return preferences.getBoolean(prefKeyAlbumBannerTestMode, false);
	}

	public void setAlbumBannerTestMode(boolean value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefKeyAlbumBannerTestMode, value);
		edit.apply();
	}

	public boolean isFrontPopupTestMode() {
		return preferences.getBoolean(prefKeyFrontPopupTestMode, false);
	}

	public void setFrontPopupTestMode(boolean value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefKeyFrontPopupTestMode, value);
		edit.apply();
	}

	public boolean isPushTestMode() {
		return preferences.getBoolean(prefKeyPushTestMode, false);
	}

	public void setPushTestMode(boolean value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefKeyPushTestMode, value);
		edit.apply();
	}

	public boolean isNotificationUse() {
		return preferences.getBoolean(prefKeyNotificationUse, true);
	}

	public void setNotificationUse(boolean value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefKeyNotificationUse, value);
		edit.apply();
	}

	public boolean isTester() {
		return preferences.getBoolean(prefKeyIsTester, false);
	}

	public void setTester(boolean value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefKeyIsTester, value);
		edit.apply();
	}

	/**
	 * Always returns true; the preferences file is not checked.
	 */
	public boolean isAvailable() {
		return true;
	}

	/**
	 * Returns a new empty list when nothing or an empty string is stored, including after
	 * setItemDtList(null). Otherwise it returns whatever JsonUtils.fromJsonData parses.
	 */
	public List<ContentItem> getItemDtList() {
		List<ContentItem> itemDTList = new ArrayList<>();
		String json = preferences.getString(prefKeyItemDTList, "");
		if (!TextUtils.isEmpty(json))
			itemDTList = JsonUtils.fromJsonData(json);
		return itemDTList;
	}

	public void setItemDtList(List<ContentItem> itemDTList) {
		// A null list is stored as the empty string, which the getter reads back as an empty list,
		// so null and empty are indistinguishable once saved.
		String json = "";
		if (itemDTList != null)
			json = JsonUtils.toJsonData(itemDTList);

		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(prefKeyItemDTList, json);
		edit.apply();
	}

	public List<ContentItem> getItemHistoryList() {
		// Handles empty values the same way as getItemDtList, but under its own key.
		List<ContentItem> itemHistoryList = new ArrayList<>();
		String json = preferences.getString(prefKeyItemHistoryList, "");
		if (!TextUtils.isEmpty(json))
			itemHistoryList = JsonUtils.fromJsonData(json);
		return itemHistoryList;
	}

	public void setItemHistoryList(List<ContentItem> itemHistoryList) {
		String json = "";
		if (itemHistoryList != null)
			json = JsonUtils.toJsonData(itemHistoryList);

		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(prefKeyItemHistoryList, json);
		edit.apply();
	}

	public String getDevHostnameContentsZipfile() {
		return preferences.getString(devModeHostnameContentsZipfile, "");
	}

	public void setDevHostnameContentsZipfile(String hostname) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(devModeHostnameContentsZipfile, hostname);
		edit.apply();
	}

	public String getDevHostnameContentsThumbnail() {
		return preferences.getString(devModeHostnameContentsThumbnail, "");
	}

	public void setDevHostnameContentsThumbnail(String hostname) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(devModeHostnameContentsThumbnail, hostname);
		edit.apply();
	}

	public String getDevHostnameStatic() {
		// Unlike the other dev hostnames, this one has a non-empty built-in default, which is
		// returned until a hostname is set.
		return preferences.getString(devModeHostnameStatic, "http://203.0.113.10/");
	}

	public void setDevHostnameStatic(String hostname) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(devModeHostnameStatic, hostname);
		edit.apply();
	}

	public String getDevHostnameLollitv() {
		return preferences.getString(devModeHostnameLollitv, "");
	}

	public void setDevHostnameLollitv(String hostname) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(devModeHostnameLollitv, hostname);
		edit.apply();
	}

	public String getDevHostnamesDynamic() {
		return preferences.getString(devModeHostnamesDynamic, "");
	}

	public void setDevHostnamesDynamic(String hostname) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(devModeHostnamesDynamic, hostname);
		edit.apply();
	}

	public String getGcmPushToken() {
		return preferences.getString(prefKeyGcmToken, "");
	}

	public void setGcmPushToken(String token) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(prefKeyGcmToken, token);
		edit.apply();
	}

	public boolean isFbMessengerPicking() {
		return preferences.getBoolean(prefKeyFbMessengerPicking, false);
	}

	public void setFbMessengerPicking(boolean isFbMessengerPicking) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefKeyFbMessengerPicking, isFbMessengerPicking);
		edit.apply();
	}

	/**
	 * Static, so it writes through the static preferences handle and works only after getInstance
	 * has run. isVersionUpdated compares against the value saved here.
	 */
	public static void saveImageFilesVersion(int version) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(APP_SAVED_VERSION_FOR_IMAGE_FILES, version);
		edit.apply();
	}

	private static int getImageFilesVersion() {
		return preferences.getInt(APP_SAVED_VERSION_FOR_IMAGE_FILES, 0);
	}

	/**
	 * Compares the running version code with the last one saved through saveImageFilesVersion,
	 * which reads as 0 when absent. For example, code 40 with nothing saved gives 40 > 0, so true.
	 * After saveImageFilesVersion(40) it gives false until the version code grows.
	 */
	public boolean isVersionUpdated() {
		int current = SLConfig.getVersionCode();
		int saved = AppPreferences.getImageFilesVersion();
		// The comparison is logged only when logging is enabled, and the result does not depend on
		// it.
		if (SLConfig.isLoggingEnabled()) {
			SLLog.logDebug("sdcard", "--------currentVersion : " + current + " savedVersion : " + saved);
		}

		return current > saved;
	}

	public void setMultiStickerMode(boolean isMultiSticker) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefMultiStickerMode, isMultiSticker);
		edit.apply();
	}

	public boolean isMultiStickerMode() {
		return preferences.getBoolean(prefMultiStickerMode, false);
	}

	public String getFbMessengerThreadToken() {
		return preferences.getString(prefKeyFbMessengerThreadToken, "");
	}

	public void setFbMessengerThreadToken(String fbMessengerThreadToken) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(prefKeyFbMessengerThreadToken, fbMessengerThreadToken);
		edit.apply();
	}

	/**
	 * Every Gson instance in this class uses the same date pattern, so notices written by
	 * setHideWebNotice or updateHideWebNotice parse back with their dates. An empty stored string
	 * makes Gson return null rather than throw, so callers can receive null.
	 */
	public HideNoticeList getHideWebNotice() {
		String json = preferences.getString(prefKeyHideWebNotice, "");
		try {
			return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create()
					.fromJson(json, HideNoticeList.class);
		} catch (Throwable t) {
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString(prefKeyHideWebNotice, "");
			edit.apply();
			return new HideNoticeList();
		}
	}

	public void setHideWebNotice(HideNoticeList hideWebNotice) {
		String json = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create().toJson(hideWebNotice, HideNoticeList.class);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(prefKeyHideWebNotice, json);
		edit.apply();
	}

	/**
	 * Set to empty rather than removed, so the next getHideWebNotice takes the empty-string path
	 * and returns null.
	 */
	public void clearHideWebNotice() {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(prefKeyHideWebNotice, "");
		edit.apply();
	}

	public void hideWebNotice(String noticeId) {
		// Delegates with a fixed hide type of 1; what that value means is decided by
		// HideNoticeList.
		updateHideWebNotice(noticeId, 1);
	}

	/**
	 * A read-modify-write: it loads the current list, adds the notice through
	 * HideNoticeList.addNotice and stores the whole list back as JSON. How a noticeId that is
	 * already present is handled depends on addNotice.
	 */
	public void updateHideWebNotice(String noticeId, int hideType) {
		HideNoticeList hideWebNotice = getHideWebNotice();
		// getHideWebNotice returns null when the stored string is empty, so a fresh list is
		// started in that case.
		if (hideWebNotice == null)
			hideWebNotice = new HideNoticeList();
		hideWebNotice.addNotice(noticeId, hideType);
		String json = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create().toJson(hideWebNotice, HideNoticeList.class);

		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(prefKeyHideWebNotice, json);
		edit.apply();
	}

	public String getApiUrlCdnZipFile() {
		// Both CDN URLs return the empty string when absent; this class has no setters for them.
		return preferences.getString(prefKeyApiUrlCdnZipFile, "");
	}

	public String getApiUrlCdnThumbnail() {
		return preferences.getString(prefKeyApiUrlCdnThumbnail, "");
	}

	/**
	 * A one-way flag: only true is ever written, and no method here sets it back.
	 */
	public void setEncryptUpdated() {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefKeyEncryptUpdated, true);
		edit.apply();
	}

	public boolean isEncryptUpdated() {
		return preferences.getBoolean(prefKeyEncryptUpdated, false);
	}

	public long getGeoLastSyncAt() {
		return preferences.getLong(prefKeyGeoLastSyncAt, 0);
	}

	public void setGeoLastSyncAt(long syncAt) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putLong(prefKeyGeoLastSyncAt, syncAt);
		edit.apply();
	}

	public String getGeoLastLocale() {
		return preferences.getString(prefKeyGeoLastLocale, "");
	}

	public void setGeoLastLocale(String geoLastLocale) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(prefKeyGeoLastLocale, geoLastLocale);
		edit.apply();
	}

	public void setGeoTestMode(boolean use) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefKeyGeoTestMode, use);
		edit.apply();
	}

	public boolean isGeoTestMode() {
		return preferences.getBoolean(prefKeyGeoTestMode, false);
	}

	public void setGeoModePolicy(boolean use) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefKeyGeoModePolicy, use);
		edit.apply();
	}

	public boolean isGeoModePolicy() {
		// Unlike the other geo toggles, the policy counts as on until it is set to false.
		return preferences.getBoolean(prefKeyGeoModePolicy, true);
	}

	public void setGeoModeMockLocation(boolean use) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefKeyGeoModeMockLocation, use);
		edit.apply();
	}

	public boolean isGeoModeMockLocation() {
		return preferences.getBoolean(prefKeyGeoModeMockLocation, false);
	}

	public boolean isCameraTutorialShown() {
		// Defaults to true, unlike the other tutorial flags, so the camera tutorial counts as
		// shown unless something sets it to false.
		return preferences.getBoolean(tutorial4_0_camera_hasShownPopup, true);
	}

	public void setCameraTutorialShown(boolean show) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(tutorial4_0_camera_hasShownPopup, show);
		edit.apply();
	}

	public boolean isVideoTutorialShown() {
		return preferences.getBoolean(tutorial4_0_video_hasShownPopup, false);
	}

	public void setVideoTutorialShown(boolean show) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(tutorial4_0_video_hasShownPopup, show);
		edit.apply();
	}

	public boolean isFilterTutorialShown() {
		return preferences.getBoolean(tutorial3_0_filter_hasShownPopup, false);
	}

	public void setFilterTutorialShown(boolean show) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(tutorial3_0_filter_hasShownPopup, show);
		edit.apply();
	}

	public boolean isPhotoTutorialShown() {
		return preferences.getBoolean(tutorial4_0_photo_hasShownPopup, false);
	}

	public void setPhotoTutorialShown(boolean show) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(tutorial4_0_photo_hasShownPopup, show);
		edit.apply();
	}

	public List<ContentItem> getGeoContents() {
		List<ContentItem> itemList = new ArrayList<>();
		// Tests for null, not emptiness. Only an absent key gives the empty list, while any stored
		// string, even an empty one, goes to fromJsonData.
		String json = preferences.getString(prefKeyGeoContents, null);
		if (json != null) {
			itemList = JsonUtils.fromJsonData(json);
		}
		return itemList;
	}

	public void setGeoContents(List<ContentItem> itemList) {
		// Unlike setItemDtList, there is no null check here; the list goes straight to
		// JsonUtils.toJsonData.
		String json = JsonUtils.toJsonData(itemList);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(prefKeyGeoContents, json);
		edit.apply();
	}

	public void setGeoCategoryOpened() {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefKeyGeoCategoryOpened, true);
		edit.apply();
	}

	public boolean isGeoCategoryOpened() {
		return preferences.getBoolean(prefKeyGeoCategoryOpened, false);
	}

	public VersionInfo getUpdateViewModel() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		Gson gson = gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
		String json = preferences.getString(prefKeyUpdateViewModel, "");
		// The empty string, whether never set or written by clearUpdateViewModel, yields null.
		// Parse errors are not caught here, so a Gson exception reaches the caller.
		if (json.equals("")) {
			return null;
		}
		return gson.fromJson(json, VersionInfo.class);
	}

	public void clearUpdateViewModel() {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(prefKeyUpdateViewModel, "");
		edit.apply();
	}

	public void clearNoticeViewModel() {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(prefKeyNoticeViewModel, "");
		edit.apply();
	}

	/**
	 * The notice cache is the stored notice popup and the list of notices the user hid.
	 */
	public void clearNoticeCache() {
		// Both keys are set to empty rather than removed. getNoticeViewModel then returns null,
		// and getHideWebNotice returns null as well.
		clearNoticeViewModel();
		clearHideWebNotice();
	}

	/**
	 * The front popup is the update popup, stored as the update view model.
	 */
	public void clearFrontPopupCache() {
		clearUpdateViewModel();
	}

	public PopupNotice getNoticeViewModel() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		Gson gson = gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
		String json = preferences.getString(prefKeyNoticeViewModel, "");
		// Same handling as getUpdateViewModel: an empty value gives null, and parse errors
		// propagate to the caller.
		if (json.equals("")) {
			return null;
		}
		return gson.fromJson(json, PopupNotice.class);
	}

	public void setDevModeUrlCustomEnable(boolean use) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(devModeUrlCustomEnable, use);
		edit.apply();
	}

	public boolean isDevModeUrlCustomEnable() {
		return preferences.getBoolean(devModeUrlCustomEnable, false);
	}

	public String getDevHostnamesPushToken() {
		return preferences.getString(devModeHostnamesPushToken, "");
	}

	public void setDevHostnamesPushToken(String hostname) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(devModeHostnamesPushToken, hostname);
		edit.apply();
	}

	public String getDevHostnamesAwsUpload() {
		return preferences.getString(devModeHostnamesAwsUpload, "");
	}

	public void setDevHostnamesAwsUpload(String hostname) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(devModeHostnamesAwsUpload, hostname);
		edit.apply();
	}

	public Set<String> getThumbnailPendingList() {
		// Returns the stored set, or a new empty HashSet when absent. Android does not allow
		// modifying the set returned by getStringSet, so changes belong on a copy that is then
		// passed to setThumbnailPendingList.
		return preferences.getStringSet(prefKeyThumnailPendingList, new HashSet<String>());
	}

	public void setThumbnailPendingList(Set<String> set) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putStringSet(prefKeyThumnailPendingList, set);
		edit.apply();
	}

	public void setEmptyWatermarkDeleted() {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefKeyEmptyWatermarkDeleted, true);
		edit.apply();
	}

	public boolean isEmptyWatermarkDeleted() {
		return preferences.getBoolean(prefKeyEmptyWatermarkDeleted, false);
	}

	/**
	 * Stored as a string rather than a boolean, and read back as the empty string when never set.
	 */
	public void setMarketingModeEnable(String use) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(marketingModeEnable, use);
		edit.apply();
	}

	public String getMarketingModeEnable() {
		return preferences.getString(marketingModeEnable, "");
	}

	public void setMarketingTestEnable(boolean use) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(marketingTestEnable, use);
		edit.apply();
	}

	public boolean isMarketingTestEnable() {
		return preferences.getBoolean(marketingTestEnable, false);
	}

	public void setTestServerZipFile(boolean use) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(testServerZipFile, use);
		edit.apply();
	}

	public boolean isTestServerZipFile() {
		return preferences.getBoolean(testServerZipFile, false);
	}

	public void setFilterVignettingSelected(boolean select) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefKeyFilterVignettingSelected, select);
		edit.apply();
	}

	public boolean isFilterVignettingSelected() {
		return preferences.getBoolean(prefKeyFilterVignettingSelected, false);
	}

	public void setFilterBlurSelected(boolean select) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(prefKeyFilterBlurSelected, select);
		edit.apply();
	}

	public boolean isFilterBlurSelected() {
		return preferences.getBoolean(prefKeyFilterBlurSelected, false);
	}

	public void setFilterStrength(String filterName, int strength) {
		SharedPreferences.Editor edit = preferences.edit();
		// For example, filterName "Mono" writes to the key "prefKeyFilterStrength_Mono".
		edit.putInt(prefKeyFilterStrength+filterName, strength);
		edit.apply();
	}

	public int getFilterStrength(String filterName) {
		// Returns 100 for any filter that has no saved strength. A null filterName concatenates to
		// the key "prefKeyFilterStrength_null".
		return preferences.getInt(prefKeyFilterStrength+filterName, 100);
	}

	public void setFloatingButtonsVersion(int version) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(prefKeyFloatingButtonsVersion, version);
		edit.apply();
	}

	public int getFloatingButtonsVersion() {
		// Returns -1 when never set, so any saved version of 0 or more differs from the default.
		return preferences.getInt(prefKeyFloatingButtonsVersion, -1);
	}

	/**
	 * Removes every stored album banner value, so the banner reads as off until the next request
	 * stores a new one.
	 */
	public void clearAlbumBannerCache() {
		SharedPreferences.Editor edit = preferences.edit();
		edit.remove(album_banner_msgid);
		edit.remove(is_album_banner_on);
		edit.remove(album_banner_link);
		edit.remove(album_banner_link_type);
		edit.remove(album_banner_market_url);
		edit.remove(album_banner_image_url);
		edit.apply();
	}

	/**
	 * Each banner field is written with its own editor and apply, so a series of these setters is
	 * not one transaction. clearAlbumBannerCache, by contrast, removes all six keys in one apply.
	 */
	public void setAlbumBannerMsgId(String msgId) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(album_banner_msgid, msgId);
		edit.apply();
	}

	public void setAlbumBannerOn(boolean value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(is_album_banner_on, value);
		edit.apply();
	}

	public void setAlbumBannerLink(String value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(album_banner_link, value);
		edit.apply();
	}

	public void setAlbumBannerLinkType(String value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(album_banner_link_type, value);
		edit.apply();
	}

	public void setAlbumBannerMarketUrl(String value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(album_banner_market_url, value);
		edit.apply();
	}

	public void setAlbumBannerImageUrl(String value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(album_banner_image_url, value);
		edit.apply();
	}

	public boolean isAlbumBannerOn() {
		return preferences.getBoolean(is_album_banner_on, false);
	}

	public String getAlbumBannerMsgId() {
		// The banner string getters return the empty string when their key is absent, which is
		// also the state left after clearAlbumBannerCache.
		return preferences.getString(album_banner_msgid, "");
	}

	public String getAlbumBannerLink() {
		return preferences.getString(album_banner_link, "");
	}

	public String getAlbumBannerLinkType() {
		return preferences.getString(album_banner_link_type, "");
	}

	public String getAlbumBannerMarketUrl() {
		return preferences.getString(album_banner_market_url, "");
	}

	public String getAlbumBannerImageUrl() {
		return preferences.getString(album_banner_image_url, "");
	}
}
