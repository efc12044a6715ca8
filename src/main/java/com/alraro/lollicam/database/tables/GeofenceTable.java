/*
 * Stores geofences in SQLite and answers proximity queries against them. Before writing,
 * saveGeofences and updateGeofences hand each model's items and watermarks to
 * PixbeeDatabaseHelper.syncItems, then store those lists as JSON along with precomputed sines and
 * cosines of the coordinates. getGeofencesWithinDistance feeds those stored values into the SQL
 * distance expression built by buildDistanceExpression. updateGeofences compares versions to
 * decide, per id, whether to insert, update or skip, while the postpone and markSelected methods
 * each change one column of a row. Reads rebuild models by column position, so they depend on the
 * column order in getCreateTableSql.
 */
package com.alraro.lollicam.database.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.alraro.lollicam.data.DisplayTime;
import com.alraro.lollicam.database.DatabaseManager;
import com.alraro.lollicam.database.PixbeeDatabaseHelper;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.ContentItem;
import com.alraro.lollicam.models.GeofenceModel;
import com.alraro.lollicam.utils.DateUtils;
import com.alraro.lollicam.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GeofenceTable {

    /**
     * Log tag used by every debug message in this class.
     */
    private static final String TAG = "c";

    /**
     * Writes each model in one transaction: if any step throws, endTransaction runs without
     * setTransactionSuccessful and every row from this call is rolled back. An empty list commits
     * an empty transaction.
     */
    public static void saveGeofences(Context context, List<GeofenceModel> geofenceModels) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "geo-mode: addGeofences: geofences=" + geofenceModels);
        }

        SQLiteDatabase db = DatabaseManager.getInstance(context).getWritable();

        // One ContentValues is reused for every model and cleared after each insert, so no column
        // carries over to the next geofence.
        ContentValues values = new ContentValues();
        db.beginTransaction();
        try {
            for (GeofenceModel geofenceModel : geofenceModels) {
                LatLng latLng = geofenceModel.getLatLng();
                List<ContentItem> items = geofenceModel.getItems();

                // Items and watermarks are synced before their JSON is written, so the stored
                // lists refer to items the helper has already processed.
                PixbeeDatabaseHelper.getInstance(context).syncItems(items);

                List<ContentItem> watermarks = geofenceModel.getWatermarks();
                PixbeeDatabaseHelper.getInstance(context).syncItems(watermarks);

                values.put("geofence_id", geofenceModel.getGeoId());
                values.put("title", geofenceModel.getTitle());
                values.put("latitude", latLng.latitude);
                values.put("longitude", latLng.longitude);

                // Storing the sine and cosine of each coordinate lets the distance query combine
                // them with plain multiplication in SQL instead of computing trigonometry per row.
                values.put("sin_latitude", Math.sin(Math.toRadians(latLng.latitude)));
                values.put("cos_latitude", Math.cos(Math.toRadians(latLng.latitude)));
                values.put("sin_longitude", Math.sin(Math.toRadians(latLng.longitude)));
                values.put("cos_longitude", Math.cos(Math.toRadians(latLng.longitude)));

                /**
                 * 최소 반경은 700 미터로 지정
                 */
                if (geofenceModel.getRadius() < 700) {
                    // The clamp also changes the caller's model, so a radius of 300 becomes 700
                    // both in the stored row and in the passed object.
                    geofenceModel.setRadius(700);
                }

                values.put("radius", geofenceModel.getRadius());
                values.put("message", geofenceModel.getMessage());
                values.put("thumbnail", geofenceModel.getThumbnailUrl());
                values.put("version", geofenceModel.getVersion());
                values.put("created_at", DateUtils.formatDate(new Date()));
                values.put("geo_stickers", JsonUtils.toJsonItems(items));
                values.put("geo_watermarks", JsonUtils.toJsonItems(watermarks));
                values.put("bg_image", geofenceModel.getBgImage());
                values.put("bg_color", geofenceModel.getBgColor());
                values.put("display_time", JsonUtils.toJson(geofenceModel.getDisplayTime()));
                values.put("image_popup", JsonUtils.toJson(geofenceModel.getImagePopup()));
                values.put("coordinates", geofenceModel.getCoordinatesText());
                values.put("is_valid", geofenceModel.isValid() ? 1 : 0);
                values.put("updated_at", DateUtils.formatDate(new Date()));
                // geofence_id is UNIQUE, so REPLACE deletes any row with the same id and inserts a
                // new one. Columns not put here, namely the two postpone dates and is_selected,
                // come back as null or the default 0, and the row gets a new id.
                db.insertWithOnConflict("geofence", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                values.clear();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Looks up one geofence by id and fills a new GeofenceModel from it. When no row matches, the
     * model is still returned with none of the setters applied, so a null result cannot be used to
     * detect absence.
     */
    public static GeofenceModel getGeofence(Context context, String geoId) {
        SQLiteDatabase db = DatabaseManager.getInstance(context).getReadable();

        Cursor cursor = db.query("geofence", new String[]{"geofence_id",
                        "title",
                        "latitude",
                        "longitude",
                        "radius",
                        "message",
                        "thumbnail",
                        "version",
                        "geo_stickers",
                        "geo_watermarks",
                        "bg_image",
                        "bg_color",
                        "display_time",
                        "image_popup",
                        "show_notification_until",
                        "show_image_popup_until",
                        "is_valid",
                        "is_selected"},
                "geofence_id=?", new String[]{geoId}, null, null, null, "1");

        GeofenceModel geofence = new GeofenceModel();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                geofence.setGeoId(cursor.getString(0));
                geofence.setTitle(cursor.getString(1));
                geofence.setLatLng(cursor.getDouble(2), cursor.getDouble(3));
                geofence.setRadius(cursor.getFloat(4));
                geofence.setMessage(cursor.getString(5));
                geofence.setThumbnailUrl(cursor.getString(6));
                geofence.setVersion(cursor.getInt(7));

                List<ContentItem> items = JsonUtils.fromJsonItems(cursor.getString(8));
                // The decoded list is passed through fillItemDetails, and that call's return
                // value, not the raw decoded list, is set on the model.
                geofence.setItems(PixbeeDatabaseHelper.getInstance(context).fillItemDetails(items));

                List<ContentItem> watermarks = JsonUtils.fromJsonItems(cursor.getString(9));
                geofence.setWatermarks(PixbeeDatabaseHelper.getInstance(context).fillItemDetails(watermarks));

                geofence.setBgImage(cursor.getString(10));
                geofence.setBgColor(cursor.getString(11));
                geofence.setDisplayTime(JsonUtils.fromJson(cursor.getString(12), DisplayTime.class));
                geofence.setImagePopup(JsonUtils.fromJson(cursor.getString(13), GeofenceModel.GeofenceImagePopup.class));
                // show_notification_until becomes the start date and show_image_popup_until the
                // end date; both strings go through DateUtils.parseDate, including the empty
                // strings updateGeofences writes.
                geofence.setStartDate(DateUtils.parseDate(cursor.getString(14)));
                geofence.setEndDate(DateUtils.parseDate(cursor.getString(15)));
                // Only a stored value of exactly 1 counts as true for both the valid and the
                // enabled flags.
                geofence.setValid(cursor.getInt(16) == 1);
                geofence.setEnabled(cursor.getInt(17) == 1);
            }

            cursor.close();
        }

        return geofence;
    }

    /**
     * Builds a SQL expression equal to the cosine of the central angle between the given point and
     * each row's point: cos(lat1)cos(lat2)cos(lon2−lon1) + sin(lat1)sin(lat2). Here cos(lon2−lon1)
     * is expanded as cos·cos + sin·sin, so only the stored columns are needed. The expression is 1
     * for the same point and shrinks as the points move apart.
     */
    private static String buildDistanceExpression(double latitude, double longitude) {
        double sLat = Math.sin(Math.toRadians(latitude));
        double cLat = Math.cos(Math.toRadians(latitude));
        double sLong = Math.sin(Math.toRadians(longitude));
        double cLong = Math.cos(Math.toRadians(longitude));

        // The Java doubles are concatenated using their default string form, which can use
        // exponent notation such as 1.0E-5; SQLite reads that form as a numeric literal.
        return "(" +
                cLat + "*" + "cos_latitude" + "*" + "(" + "cos_longitude" + "*" + cLong + "+" + "sin_longitude" + "*" + sLong + ")" +
                "+" + sLat + "*" + "sin_latitude" +
                ")";
    }

    /**
     * Returns valid geofences whose stored centre lies within the given distance of the location;
     * the stored radius plays no part in the filter. Because the Earth radius used is 6371, the
     * distance is in kilometres.
     */
    public static List<GeofenceModel> getGeofencesWithinDistance(Context context, Location location, double distance) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "geo-mode: getGeofencesWithinDistance: location=" + location + ", distance=" + distance);
        }
        SQLiteDatabase db = DatabaseManager.getInstance(context).getReadable();
        List<GeofenceModel> geofences = new ArrayList<>();

        String distanceExpression = buildDistanceExpression(location.getLatitude(), location.getLongitude());
        // Angular distance in radians; a larger angle has a smaller cosine, so "within distance"
        // becomes partial_distance >= cos(theta). For 1 km, theta ≈ 0.000157 and the threshold is
        // cos(theta) ≈ 0.99999998768.
        double theta = distance / 6371.0;

        String partialDistance = "partial_distance";
        // With SELECT * first, the table columns keep their schema positions 0 to 25 and the
        // computed partial_distance lands last, at index 26.
        String query = "SELECT *, " + distanceExpression + " AS " + partialDistance +
                " FROM geofence" +
                " WHERE " + partialDistance + " >= " + Math.cos(theta) +
                " AND " + "is_valid" + " = 1";

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "geo-mode: getGeofencesWithinDistance: query=" + query);
        }

        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "geo-mode: getGeofencesWithinDistance: count=" + cursor.getCount());
            }
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    GeofenceModel geofence = new GeofenceModel();
                    // These indexes follow getCreateTableSql: 0 is the numeric id, 1 geofence_id,
                    // 9 radius, 14 and 15 the sticker and watermark JSON, 18 display_time, 20
                    // image_popup, 21 is_valid, 22 and 23 the postpone dates, and 25 is_selected.
                    // Adding or reordering schema columns shifts them.
                    geofence.setGeoId(cursor.getString(1));
                    geofence.setTitle(cursor.getString(2));
                    geofence.setLatLng(cursor.getDouble(3), cursor.getDouble(4));
                    geofence.setRadius(cursor.getFloat(9));
                    geofence.setMessage(cursor.getString(10));
                    geofence.setThumbnailUrl(cursor.getString(11));
                    geofence.setVersion(cursor.getInt(12));
                    geofence.setBgImage(cursor.getString(16));
                    geofence.setBgColor(cursor.getString(17));
                    geofence.setDisplayTime(JsonUtils.fromJson(cursor.getString(18), DisplayTime.class));
                    geofence.setImagePopup(JsonUtils.fromJson(cursor.getString(20), GeofenceModel.GeofenceImagePopup.class));
                    geofence.setStartDate(DateUtils.parseDate(cursor.getString(22)));
                    geofence.setEndDate(DateUtils.parseDate(cursor.getString(23)));
                    geofence.setValid(cursor.getInt(21) == 1);
                    geofence.setEnabled(cursor.getInt(25) == 1);

                    List<ContentItem> items = JsonUtils.fromJsonItems(cursor.getString(14));
                    geofence.setItems(PixbeeDatabaseHelper.getInstance(context).fillItemDetails(items));

                    List<ContentItem> watermarks = JsonUtils.fromJsonItems(cursor.getString(15));
                    geofence.setWatermarks(PixbeeDatabaseHelper.getInstance(context).fillItemDetails(watermarks));

                    geofences.add(geofence);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return geofences;
    }

    /**
     * Sorts each incoming model by a version lookup: a stored row with a lower version is updated,
     * a missing row is inserted only if the model is valid, and an equal or higher stored version
     * is ignored. For example, with stored version 3, incoming 4 updates, incoming 3 or 2 is
     * skipped, and an unknown invalid geofence is never stored.
     */
    public static void updateGeofences(Context context, List<GeofenceModel> geofenceModels) {
        SQLiteDatabase db = DatabaseManager.getInstance(context).getWritable();

        List<GeofenceModel> insertTargets = new ArrayList<>();
        List<GeofenceModel> updateTargets = new ArrayList<>();

        for (GeofenceModel geofence : geofenceModels) {
            Cursor cursor = db.query("geofence", new String[]{"version"}, "geofence_id=?",
                    new String[]{geofence.getGeoId()}, null, null, null, "1");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int version = cursor.getInt(0);
                    if (version < geofence.getVersion()) {
                        updateTargets.add(geofence);
                    }
                } else {
                    if (geofence.isValid()) {
                        insertTargets.add(geofence);
                    }
                }

                cursor.close();
            }
        }

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "updateGeofences: size=" + geofenceModels.size() +
                    ", insertTargetsSize=" + insertTargets.size() +
                    ", updateTargetsSize=" + updateTargets.size());
        }

        // New rows go through saveGeofences in its own transaction; the updates that follow run
        // one statement at a time, outside any transaction opened here.
        saveGeofences(context, insertTargets);

        ContentValues values = new ContentValues();
        for (GeofenceModel geofenceModel : updateTargets) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "updateGeofences: update geofence: " + geofenceModel);
            }

            LatLng latLng = geofenceModel.getLatLng();
            List<ContentItem> items = geofenceModel.getItems();

            PixbeeDatabaseHelper.getInstance(context).syncItems(items);

            List<ContentItem> watermarks = geofenceModel.getWatermarks();
            PixbeeDatabaseHelper.getInstance(context).syncItems(watermarks);

            // This path updates in place rather than replacing, so created_at and is_selected keep
            // their stored values.
            values.put("geofence_id", geofenceModel.getGeoId());
            values.put("title", geofenceModel.getTitle());
            values.put("latitude", latLng.latitude);
            values.put("longitude", latLng.longitude);

            values.put("sin_latitude", Math.sin(Math.toRadians(latLng.latitude)));
            values.put("cos_latitude", Math.cos(Math.toRadians(latLng.latitude)));
            values.put("sin_longitude", Math.sin(Math.toRadians(latLng.longitude)));
            values.put("cos_longitude", Math.cos(Math.toRadians(latLng.longitude)));

            /**
             * 최소 반경은 700 미터로 지정
             */
            if (geofenceModel.getRadius() < 700) {
                // The same clamp as in saveGeofences, again written back into the caller's model.
                geofenceModel.setRadius(700);
            }

            values.put("radius", geofenceModel.getRadius());
            values.put("message", geofenceModel.getMessage());
            values.put("thumbnail", geofenceModel.getThumbnailUrl());
            values.put("version", geofenceModel.getVersion());

            values.put("geo_stickers", JsonUtils.toJsonItems(items));
            values.put("geo_watermarks", JsonUtils.toJsonItems(watermarks));
            values.put("bg_image", geofenceModel.getBgImage());
            values.put("bg_color", geofenceModel.getBgColor());
            values.put("display_time", JsonUtils.toJson(geofenceModel.getDisplayTime()));
            values.put("image_popup", JsonUtils.toJson(geofenceModel.getImagePopup()));
            values.put("coordinates", geofenceModel.getCoordinatesText());
            values.put("is_valid", geofenceModel.isValid() ? 1 : 0);
            values.put("updated_at", DateUtils.formatDate(new Date()));
            // updated geofences lose any postponed popup/notification dates
            values.put("show_image_popup_until", "");
            values.put("show_notification_until", "");

            // The row count returned by update is not used; an id that no longer matches simply
            // changes nothing.
            db.update("geofence", values, "geofence_id =?", new String[]{geofenceModel.getGeoId()});
            values.clear();
        }
    }

    /**
     * Hides the notification for a fixed seven days by storing now plus seven days in
     * show_notification_until. Returns the number of rows changed: 0 for an unknown id and at most
     * 1, since geofence_id is UNIQUE.
     */
    public static int postponeNotification(Context context, String geoId) {
        SQLiteDatabase db = DatabaseManager.getInstance(context).getWritable();

        Date until = DateUtils.daysFromNow(7);

        ContentValues values = new ContentValues();
        values.put("show_notification_until", DateUtils.formatDate(until));

        return db.update("geofence", values, "geofence_id =?", new String[]{geoId});
    }

    /**
     * Works like postponeNotification, but with a caller-chosen day count written to
     * show_image_popup_until, which getGeofence exposes as the model's end date.
     */
    public static int postponeImagePopup(Context context, String geoId, int postponeDays) {
        SQLiteDatabase db = DatabaseManager.getInstance(context).getWritable();

        Date until = DateUtils.daysFromNow(postponeDays);

        ContentValues values = new ContentValues();
        values.put("show_image_popup_until", DateUtils.formatDate(until));

        return db.update("geofence", values, "geofence_id =?", new String[]{geoId});
    }

    /**
     * Sets is_selected to 1. Within this class, only a saveGeofences replace brings it back to 0,
     * by recreating the row with the column default.
     */
    public static int markSelected(Context context, String geoId) {
        SQLiteDatabase db = DatabaseManager.getInstance(context).getWritable();

        ContentValues values = new ContentValues();
        values.put("is_selected", 1);

        return db.update("geofence", values, "geofence_id =?", new String[]{geoId});
    }


    /**
     * Column order here fixes the cursor indexes in getGeofencesWithinDistance, and the UNIQUE
     * geofence_id is the conflict key for saveGeofences' REPLACE. Rows inserted without
     * is_selected get 0.
     */
    public static String getCreateTableSql() {
        return "CREATE TABLE "
                + "geofence"
                + "("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "geofence_id TEXT UNIQUE, "
                + "title TEXT, "
                + "latitude REAL, "
                + "longitude REAL, "
                + "sin_latitude REAL, "
                + "cos_latitude REAL, "
                + "sin_longitude REAL, "
                + "cos_longitude REAL, "
                + "radius REAL, "
                + "message TEXT, "
                + "thumbnail TEXT, "
                + "version INTEGER, "
                + "created_at TEXT, "
                + "geo_stickers TEXT, "
                + "geo_watermarks TEXT, "
                + "bg_image TEXT, "
                + "bg_color TEXT, "
                + "display_time TEXT, "
                + "coordinates TEXT, "
                + "image_popup TEXT, "
                + "is_valid INTEGER, "
                + "show_notification_until TEXT, "
                + "show_image_popup_until TEXT, "
                + "updated_at TEXT, "
                + "is_selected INTEGER DEFAULT 0"
                + ")";

    }
}
