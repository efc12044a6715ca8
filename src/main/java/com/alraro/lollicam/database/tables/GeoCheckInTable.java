/*
 * Appends a row to the geo_check_in table on each recordCheckIn call, storing the geofence id with
 * the current time as formatted by DateUtils, and supplies that table's schema.
 */
package com.alraro.lollicam.database.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.alraro.lollicam.database.DatabaseManager;
import com.alraro.lollicam.utils.DateUtils;

import java.util.Date;

public class GeoCheckInTable {

    /**
     * No uniqueness is enforced, so repeated check-ins for one geofence add one row each; the row
     * id returned by insert is not used.
     */
    public static void recordCheckIn(Context context, String geofenceId) {
        SQLiteDatabase db = DatabaseManager.getInstance(context).getWritable();

        ContentValues values = new ContentValues();
        values.put("geofence_id", geofenceId);
        values.put("created_at", DateUtils.formatDate(new Date()));
        db.insert("geo_check_in", null, values);

    }


    public static String getCreateTableSql() {
        return "CREATE TABLE "
                + "geo_check_in"
                + "("
                + "id INTEGER PRIMARY KEY, "
                + "geofence_id TEXT, "
                + "created_at TEXT"
                + ")";
    }
}
