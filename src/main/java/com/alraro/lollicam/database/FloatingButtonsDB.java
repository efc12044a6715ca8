/*
 * Stores floating buttons, and the floating items that refer to them, in a local SQLite file,
 * "floatingbuttons.db", through one shared instance. getInstance builds the instance and opens a
 * writable database once. The three getters then read rows back into model objects, and saveAll
 * replaces the whole content of both tables at once. Buttons and items live in separate tables,
 * and an item's button references are kept in one JSON text column. Reads and writes all go
 * through the single database handle opened in initDatabase.
 */
package com.alraro.lollicam.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.FloatingButtonModel;
import com.alraro.lollicam.models.FloatingItem;
import com.alraro.lollicam.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class FloatingButtonsDB {
    /**
     * Set on the first getInstance call; later calls return it whatever context they pass.
     */
    private static FloatingButtonsDB instance;
    private SQLiteDatabase database;
    private FloatingButtonsOpenHelper helper;
    private Context context;
    /**
     * Monitor that serialises saveAll calls; it is created together with the database, and saveAll
     * does nothing while it is null. The read methods do not take it.
     */
    private Object lock;

    private FloatingButtonsDB(Context context) {
        this.context = context;
        helper = new FloatingButtonsOpenHelper(this.context, "floatingbuttons.db", null, 2);
    }

    public static synchronized FloatingButtonsDB getInstance(Context context) {
        if (instance == null) {
            instance = new FloatingButtonsDB(context);
            // Opening the writable database here runs the helper's onCreate or onUpgrade on first
            // use, so the first getInstance call can touch disk.
            instance.initDatabase();
        }
        return instance;
    }

    private void initDatabase() {
        database = helper.getWritableDatabase();
        lock = new Object();
    }

    /**
     * Returns every row of floatingbuttons, or an empty list when the database is closed or the
     * table is empty. Columns are looked up by name, and show_app_start is read as true only for
     * the stored value 1.
     */
    public ArrayList<FloatingButtonModel> getFloatingButtons () {
        ArrayList<FloatingButtonModel> list = new ArrayList<>();
        if (database.isOpen()) {
            Cursor cursor = database.query("floatingbuttons", null, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        FloatingButtonModel item = new FloatingButtonModel();
                        item.id = cursor.getString(cursor.getColumnIndex("id"));
                        item.btnImageUrl = cursor.getString(cursor.getColumnIndex("btn_image_url"));
                        item.text = cursor.getString(cursor.getColumnIndex("text"));
                        item.linkType = cursor.getString(cursor.getColumnIndex("link_type"));
                        item.link = cursor.getString(cursor.getColumnIndex("link"));
                        item.msgId = cursor.getString(cursor.getColumnIndex("msg_id"));
                        item.marketUrl = cursor.getString(cursor.getColumnIndex("market_url"));
                        item.showAppStart = (cursor.getInt(cursor.getColumnIndex("show_app_start")) == 1);
                        list.add(item);

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return list;
    }

    public ArrayList<FloatingButtonModel> getVisibleFloatingButtons () {
        ArrayList<FloatingButtonModel> list = new ArrayList<>();
        if (database.isOpen()) {
            // Same mapping as getFloatingButtons, limited to rows whose show_app_start is 1, that
            // is, buttons saved with showAppStart true.
            Cursor cursor = database.query("floatingbuttons", null, "show_app_start=?", new String[] {String.valueOf(1)}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        FloatingButtonModel item = new FloatingButtonModel();
                        item.id = cursor.getString(cursor.getColumnIndex("id"));
                        item.btnImageUrl = cursor.getString(cursor.getColumnIndex("btn_image_url"));
                        item.text = cursor.getString(cursor.getColumnIndex("text"));
                        item.linkType = cursor.getString(cursor.getColumnIndex("link_type"));
                        item.link = cursor.getString(cursor.getColumnIndex("link"));
                        item.msgId = cursor.getString(cursor.getColumnIndex("msg_id"));
                        item.marketUrl = cursor.getString(cursor.getColumnIndex("market_url"));
                        item.showAppStart = cursor.getInt(cursor.getColumnIndex("show_app_start")) == 1;
                        list.add(item);

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return list;
    }

    public ArrayList<FloatingItem> getFloatingItems () {
        ArrayList<FloatingItem> list = new ArrayList<>();
        if (database.isOpen()) {
            Cursor cursor = database.query("floatingitems", null, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        FloatingItem floatingItem = new FloatingItem();
                        floatingItem.id = cursor.getString(cursor.getColumnIndex("id"));
                        // The relative_floating_btn column holds the JSON string list written by
                        // itemValues, decoded back here with JsonUtils.
                        floatingItem.relativeFloatingBtn = JsonUtils.fromJsonStringList(cursor.getString(cursor.getColumnIndex("relative_floating_btn")));
                        list.add(floatingItem);

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Maps a button to column values. The boolean is stored as 1 or 0 because the column is
     * INTEGER, so showAppStart true becomes 1 and reads back as true.
     */
    private ContentValues buttonValues (FloatingButtonModel item) {
        ContentValues values = new ContentValues();

        values.put("id", item.id);
        values.put("btn_image_url", item.btnImageUrl);
        values.put("text", item.text);
        values.put("link_type", item.linkType);
        values.put("link", item.link);
        values.put("msg_id", item.msgId);
        values.put("market_url", item.marketUrl);
        values.put("show_app_start", item.showAppStart ? 1 : 0);

        return values;
    }

    private ContentValues itemValues (FloatingItem item) {
        ContentValues values = new ContentValues();

        values.put("id", item.id);
        values.put("relative_floating_btn", JsonUtils.toJsonStringList(item.relativeFloatingBtn));

        return values;
    }

    /**
     * Replaces both tables with the given lists; a null list just leaves its table empty. If
     * insertOrThrow fails, the exception leaves this method, the transaction rolls back and the
     * old rows stay. A normal return always yields true, including when the database is closed and
     * nothing is written.
     */
    public boolean saveAll (List<FloatingButtonModel> buttons, List<FloatingItem> items) {
        boolean isSuccessful = true;
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("FloatingButtonsDB", "add " + (buttons == null ? 0 : buttons.size()));
        }

        if (database != null && database.isOpen() && lock != null) {
            synchronized (lock) {
                // The deletes and all inserts commit together. endTransaction in finally rolls back if
                // setTransactionSuccessful was not reached.
                database.beginTransaction();
                try {
                    // Deleting first makes each save a full replacement, not a merge. The schema
                    // has no unique key, so inserting without the delete would append duplicate
                    // rows.
                    database.execSQL("DELETE FROM floatingbuttons");
                    database.execSQL("DELETE FROM floatingitems");

                    if (buttons != null) {
                        for (FloatingButtonModel item : buttons) {
                            ContentValues values = buttonValues(item);
                            database.insertOrThrow("floatingbuttons", null, values);
                            values.clear();
                        }
                    }

                    if (items != null) {
                        for (FloatingItem item : items) {
                            ContentValues values = itemValues(item);
                            database.insertOrThrow("floatingitems", null, values);
                            values.clear();
                        }
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }

            }
        }
        return isSuccessful;
    }

    /**
     * Creates schema version 2 directly on a fresh install, and adds the show_app_start column to
     * an existing version 1 file.
     */
    private static class FloatingButtonsOpenHelper extends SQLiteOpenHelper {

        public FloatingButtonsOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE floatingbuttons(id TEXT, btn_image_url TEXT, text TEXT, link_type TEXT, link TEXT, msg_id TEXT, market_url TEXT, show_app_start INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE floatingitems(id TEXT, relative_floating_btn TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logWarning("DatabaseOpenHelper:FloatingButtonsDB", "Upgrading from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            }
            if (newVersion == 2) {
                // Existing rows stay and take the default 0, so old buttons read back with
                // showAppStart false. Only the step to version 2 is handled here.
                db.execSQL("ALTER TABLE floatingbuttons ADD COLUMN show_app_start INTEGER DEFAULT 0");
            }
        }
    }
}
