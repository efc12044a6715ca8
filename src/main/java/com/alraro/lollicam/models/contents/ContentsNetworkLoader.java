/*
 * Syncs server data into local storage and decides whether popup and update notices should show.
 * The categories, floating-button and geofence loaders each run their request on the calling
 * thread. Each compares the server's timestamp or version with the value kept in AppPreferences,
 * writes new data to a database, and then stores the new marker. Network errors are logged and
 * come back as false or null. A geofence sync also tags watermark items and queues on
 * FileDownloader any stored watermark not yet downloaded or downloading. Both notice checks start
 * with the user's hide list in AppPreferences; the update notice then needs a newer version.
 */
package com.alraro.lollicam.models.contents;

import android.content.Context;
import android.text.TextUtils;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.data.HideNoticeList;
import com.alraro.lollicam.database.PixbeeDatabaseHelper;
import com.alraro.lollicam.database.FloatingButtonsDB;
import com.alraro.lollicam.database.tables.GeofenceTable;
import com.alraro.lollicam.database2.DatabaseManager;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.ApiInfoModel;
import com.alraro.lollicam.models.ContentItem;
import com.alraro.lollicam.models.FloatingButtonConfig;
import com.alraro.lollicam.models.FloatingButtonConfigResponse;
import com.alraro.lollicam.models.GeofenceModel;
import com.alraro.lollicam.models.GeofenceSyncModel;
import com.alraro.lollicam.models.PopupNotice;
import com.alraro.lollicam.models.VersionInfo;
import com.alraro.lollicam.network.NetworkException;
import com.alraro.lollicam.network.request.CategoryListRequest;
import com.alraro.lollicam.network.request.FloatingButtonsRequest;
import com.alraro.lollicam.network.request.GeofenceListRequest;
import com.alraro.lollicam.utils.DateUtils;
import com.alraro.lollicam.utils.NoticeUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ContentsNetworkLoader {
    private final String logTag = "ContentsNetworkLoader";
    private final Context context;
    private final ContentsDownloader downloader;
    private final FileDownloader watermarkDownloader;

    public ContentsNetworkLoader(Context context, ContentsDownloader downloader) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logInfo(logTag, "created");
        }
        this.context = context;
        this.downloader = downloader;
        this.watermarkDownloader = new FileDownloader(context);
    }

    /**
     * True both when the stored data is already current and after an update; false only on a null
     * result or NetworkException. The database is written before the timestamp, so if the write
     * throws, the old timestamp stays and a later call tries again.
     */
    public boolean loadCategories() {
        CategoryListRequest request = new CategoryListRequest(context);
        try {
            ApiInfoModel resultModel = request.execute();
            if (resultModel != null) {
                SLLog.logDebug(logTag, "category list is received " + resultModel);
                long newTime = resultModel.lastUpdatedAt;
                long oldTime = AppPreferences.getInstance(context).getCategoryLastUpdatedAt();
                SLLog.logInfo(logTag, "get categories: (before=" + oldTime + ", now=" + newTime + ")");
                // Equal times count as current: old 100 and new 100 returns true without touching
                // the database.
                if (oldTime >= newTime) {
                    return true;
                }
                DatabaseManager.getInstance().updateCategories(resultModel);
                AppPreferences.getInstance(context).setCategoryLastUpdatedAt(newTime);
                return true;
            }
            else {
                SLLog.logDebug(logTag, "no categories.");
            }
        } catch (NetworkException e) {
            SLLog.logErrorMessage(logTag, "" + e);
        }
        return false;
    }

    /**
     * Returns the config only when a new version was saved; null when it is unchanged, missing, or
     * the request failed.
     */
    public FloatingButtonConfig loadFloatingButton() {
        FloatingButtonsRequest request = new FloatingButtonsRequest(context);
        try {
            FloatingButtonConfigResponse config = request.execute();
            if (config != null && config.getContent() != null) {
                SLLog.logDebug(logTag, "floating button request complete. " + config);
                return applyFloatingButton(config.getContent());
            }
            else {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(logTag, "floating button is null.");
                }
            }
        } catch (NetworkException e) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorMessage(logTag, "" + e);
            }
        }
        return null;
    }

    private FloatingButtonConfig applyFloatingButton(FloatingButtonConfig fb) {
        if (fb != null && fb.floatingButtons != null) {
            int savedVersion = AppPreferences.getInstance(context).getFloatingButtonsVersion();
            boolean updateSuccess = false;
            // A stored -1 forces a save even when the server version is also -1; otherwise any
            // difference, older or newer, replaces the stored buttons.
            if (savedVersion == -1 || savedVersion != fb.version) {
                FloatingButtonsDB.getInstance(context).saveAll(fb.floatingButtons, fb.items);
                AppPreferences.getInstance(context).setFloatingButtonsVersion(fb.version);
                updateSuccess = true;
            }
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(logTag, "updateFloatingButtons " + updateSuccess + " " + savedVersion + " " + fb.version);
            }
            // Null on an unchanged version lets callers tell "nothing new" from "applied".
            return updateSuccess ? fb : null;
        }
        return null;
    }

    /**
     * Checks run in this order, and each is skipped once show is false: expiry, the user's hide
     * list, then readiness of the category that the OK or No button scheme points at. A null
     * notice is never shown.
     */
    public boolean shouldShowNotice(PopupNotice notice) {
        boolean show = true;
        if (notice == null) {
            return false;
        }
        // expire
        long current = DateUtils.toTimestamp(new Date());
        // Strictly greater, so a notice still shows at exactly its until value; both values must
        // use DateUtils' timestamp unit.
        if (current > notice.getUntil()) {
            show = false;
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(logTag, "need to hide notice. notice expired."
                        + current + " " + notice.getUntil());
            }
        }
        // hide
        if (show) {
            HideNoticeList hideList = AppPreferences.getInstance(context).getHideWebNotice();
            if (hideList != null) {
                // A true result from dismissNotices hides the notice.
                if (hideList.dismissNotices(context, notice.getId())) {
                    show = false;
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug(logTag, "need to hide notice. user checked hide WebView 1 day.");
                    }
                }
            }
        }
        // check error case
        boolean onCat = false, noCat = false;
        // A button counts only if its scheme is a category scheme; other schemes are not checked
        // for readiness.
        if (show && notice.getOkButton() != null)
            if (NoticeUtils.isCategoryScheme(notice.getOkButton())) {
                onCat = true;
            }
        if (show && notice.getNoButton() != null)
            if (NoticeUtils.isCategoryScheme(notice.getNoButton())) {
                noCat = true;
            }
        if (show && onCat) {
            if (!NoticeUtils.isCategoryReady(context, notice.getOkButton())) {
                show = false;
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(logTag, "need to hide notice. ok scheme is specific category" +
                            " that is not exist in database.");
                }
            }
        }
        if (show && noCat) {
            if (!NoticeUtils.isCategoryReady(context, notice.getNoButton())) {
                show = false;
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(logTag, "need to hide notice. no scheme is specific category" +
                            " that is not exist in database.");
                }
            }
        }
        return show;
    }

    /**
     * The hide list is checked under the fixed id "Update"; otherwise the notice shows only when
     * the running version is strictly older than the offered one.
     */
    public boolean shouldShowUpdateNotice(VersionInfo version) {
        boolean show = true;
        if (version == null) {
            return false;
        }

        // hidden by user
        HideNoticeList hideList = AppPreferences.getInstance(context).getHideWebNotice();
        if (hideList != null) {
            if (hideList.dismissNotices(context, "Update")) {
                show = false;
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(logTag, "need to hide update notice. user checked update notice today.");
                }
            }
        }

        // version check
        if (show) {
            try {
                // Versions are compared part by part as numbers, so "1.10" is newer than "1.9"
                // and "1.2.3" is allowed. A part that is not a plain decimal throws
                // NumberFormatException, and a null name throws NullPointerException; both hide
                // the notice.
                String now = SLConfig.getVersionName();
                String update = version.getVersion();
                if (compareVersions(now, update) < 0) {
                    show = true;
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logErrorMessage(logTag, "need to show update notice. need to update to " + update);
                    }
                }
                else {
                    show = false;
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logErrorMessage(logTag, "need to hide update notice. this version is newest version.");
                    }
                }
            } catch (NumberFormatException e) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logErrorMessage(logTag, "need to hide update notice. invalid version name. " +
                            "(curr=" + SLConfig.getVersionName() +
                            ", update=" + version.getVersion() + ")");
                }
                show = false;
            } catch (NullPointerException e) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logErrorMessage(logTag, "need to hide update notice. invalid version name. null");
                }
                show = false;
            }
        }
        return show;
    }

    /**
     * Negative when a is older than b, 0 when equal, positive when newer. Missing parts count as
     * 0, so "1.2" equals "1.2.0".
     */
    private static int compareVersions(String a, String b) {
        String[] partsA = a.trim().split("\\.");
        String[] partsB = b.trim().split("\\.");
        // Example: "2.0" against "1.9.9" compares 2 with 1 at the first part and returns 1 at
        // once. An empty part, as in "1..2", makes parseInt throw NumberFormatException.
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int partA = i < partsA.length ? Integer.parseInt(partsA[i]) : 0;
            int partB = i < partsB.length ? Integer.parseInt(partsB[i]) : 0;
            if (partA != partB) {
                return partA < partB ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * True whenever a model with a geofence list arrives, even if nothing was newer; false when
     * the request fails or the list is null. Test mode rewrites the geofences on every call. The
     * country is recorded in every successful case.
     */
    public boolean loadGeoStickers(String countryCode) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(logTag, "geo-mode: loadGeoStickers");
        }
        GeofenceSyncModel model = requestGeoStickers(countryCode);
        if (model != null && model.getGeofences() != null) {
            long newTime = model.getLastSyncAt();
            long oldTime = AppPreferences.getInstance(context).getGeoLastSyncAt();
            if (AppPreferences.getInstance(context).isGeoTestMode() || newTime > oldTime) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(logTag, "geo-mode: loadGeoStickers: update DB");
                }
                for (GeofenceModel fence : model.getGeofences()) {
                    if (fence.getWatermarks() != null) {
                        for (ContentItem item : fence.getWatermarks()) {
                            // Items are tagged as watermarks before storing, so they come back
                            // through getWatermarkItems in downloadWatermarks.
                            item.setItemType("watermark");
                        }
                    }
                }
                GeofenceTable.updateGeofences(context, model.getGeofences());
                // Sync time is saved after the table update and before the watermark downloads are
                // queued.
                AppPreferences.getInstance(context).setGeoLastSyncAt(newTime);
                downloadWatermarks();
            }
            else {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(logTag, "geo-mode: loadGeoStickers: lastSync=" + oldTime
                            + ", currSync=" + newTime);
                }
            }
            // The given country code wins when non-empty; otherwise the default locale's country,
            // upper-cased, is used, which can itself be empty.
            String countryName = Locale.getDefault().getCountry().toUpperCase();
            if (countryCode != null && !countryCode.isEmpty()) {
                countryName = countryCode;
            }
            AppPreferences.getInstance(context).setGeoLastLocale(countryName);
            return true;
        }
        return false;
    }

    /**
     * Null on a null response or NetworkException; the caller treats both the same.
     */
    private GeofenceSyncModel requestGeoStickers(String countryCode) {
        GeofenceListRequest request = new GeofenceListRequest(context, countryCode);
        GeofenceSyncModel model = null;
        try {
            model = request.execute();
            if (model != null) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(logTag, "geo-mode: geo-sticker request complete. " + model);
                }
            }
            else {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(logTag, "geo-mode: geo-sticker result is null.");
                }
            }
        } catch (NetworkException e) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorMessage(logTag, "geo-mode: " + e);
            }
        }

        return model;
    }

    private void downloadWatermarks() {
        // Read after GeofenceTable has been updated, so the list includes watermarks from this
        // sync.
        List<ContentItem> items = PixbeeDatabaseHelper
                .getInstance(context).getWatermarkItems();
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(logTag, "category watermark size=" + items.size());
        }
        for (ContentItem item : items) {
            // download
            if (!TextUtils.equals(item.getStatus(), "normal")
                    && !TextUtils.equals(item.getStatus(), "downloading")) {
                watermarkDownloader.enqueue(item);
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logInfo(logTag, "auto-download watermark: " + item.getItemId());
                }
            }
        }
    }

}
