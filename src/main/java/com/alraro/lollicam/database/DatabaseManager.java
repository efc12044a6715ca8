/*
 * Keeps one process-wide SQLite helper for the "LollicamDatabase" file at schema version 5. A
 * fresh install gets the geofence, geo check-in and category tables, and foreign keys are turned
 * on at every open. Callers get the helper from getInstance, then a database from getReadable or
 * getWritable.
 */
package com.alraro.lollicam.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alraro.lollicam.database.tables.CategoryTable;
import com.alraro.lollicam.database.tables.GeoCheckInTable;
import com.alraro.lollicam.database.tables.GeofenceTable;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

public class DatabaseManager extends SQLiteOpenHelper {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static DatabaseManager instance;

    private DatabaseManager(Context context) {
        super(context, "LollicamDatabase", null, 5);
    }

    public static synchronized DatabaseManager getInstance(Context context) {
        if (SLConfig.isLoggingEnabled()) SLLog.logDebug(DatabaseManager.class.getSimpleName(), "getInstance");
        if (instance == null) {
            // The application context is held instead of the caller's, so the singleton does not
            // keep a short-lived context alive.
            instance = new DatabaseManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized SQLiteDatabase getReadable() {
        return getReadableDatabase();
    }

    public synchronized SQLiteDatabase getWritable() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (SLConfig.isLoggingEnabled()) SLLog.logDebug(DatabaseManager.class.getSimpleName(), "onCreate");
        db.execSQL(GeofenceTable.getCreateTableSql());
        db.execSQL(GeoCheckInTable.getCreateTableSql());
        db.execSQL(CategoryTable.getCreateTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (SLConfig.isLoggingEnabled()) SLLog.logDebug(DatabaseManager.class.getSimpleName(), "onUpgrade");
        // Upgrading from version 1 adds the geofence and check-in tables; later version steps
        // change nothing here.
        if (oldVersion < 2) {
            db.execSQL(GeofenceTable.getCreateTableSql());
            db.execSQL(GeoCheckInTable.getCreateTableSql());
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLite enforces foreign keys per connection and leaves them off by default, so this runs
        // on every open.
        db.execSQL("PRAGMA foreign_keys=ON");
    }
}
