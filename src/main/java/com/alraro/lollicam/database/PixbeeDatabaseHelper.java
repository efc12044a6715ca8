/*
 * Keeps the app's downloadable items, captured media records and the device user's profile in one
 * SQLite database, reached through a single shared helper. Callers get the helper from
 * getInstance; the framework runs onCreate on a fresh install and onUpgrade when the stored
 * version is lower, and onUpgrade adds columns with ALTER TABLE before backfilling missing file
 * names through queryContents and updateContentsFileName. Item rows are keyed by their unique item
 * id: syncItems compares incoming timestamps with stored ones, marks newer items need_update and
 * inserts unknown ones as need_download through insertItems, while the load, fill and get methods
 * copy stored status, lock and detection fields back onto ContentItem objects. Media rows are
 * found by path or file name and listed newest first, leaving out rows whose cloud sync status is
 * 3, and user rows are matched on the current device's Android id.
 */
package com.alraro.lollicam.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.ContentItem;
import com.alraro.lollicam.models.MediaContentsModel;
import com.alraro.lollicam.models.UserProfile;
import com.alraro.lollicam.utils.DateUtils;
import com.alraro.lollicam.utils.DeviceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * SQLiteOpenHelper opens the file lazily on the first getReadableDatabase or getWritableDatabase
 * call and runs onCreate or onUpgrade inside its own transaction at that moment, so an exception
 * thrown there rolls back the schema change and leaves the stored version as it was.
 */
public class PixbeeDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number sends every existing install through onUpgrade with oldVersion set to
	 * the version stored in the file, so each new value needs a matching branch there.
	 */
	private static final int DB_VERSION = 6;
	private static final String DB_NAME = "PixbeeDatabase";

	/**
	 * The user table holds one row per device, found by its Android id; the sync columns are
	 * written by updateUserLastSync but are not read by getUser.
	 */
	private static final String TABLE_USER = "user";
	private static final String USER_COLUMN_ID = "id";
	private static final String USER_COLUMN_ANDROID_ID = "android_id";
	private static final String USER_COLUMN_NAME = "name";
	private static final String USER_COLUMN_EMAIL = "email";
	private static final String USER_COLUMN_TOKEN = "token";
	private static final String USER_COLUMN_TOKEN_EXPIRATION = "token_expiration";
	private static final String USER_COLUMN_PROFILE_IMAGE = "profile_image";
	private static final String USER_COLUMN_CREATED_AT = "created_at";
	private static final String USER_COLUMN_UPDATED_AT = "updated_at";
	private static final String USER_COLUMN_LAST_SYNC_AT_CAT = "last_sync_at_category";
	private static final String USER_COLUMN_LAST_SYNC_AT_ITEM = "last_sync_at_item";
	private static final String USER_COLUMN_SERVER_ID = "server_id";

	/**
	 * Item rows are looked up by the text item_id, not by the integer primary key, because
	 * insertItems replaces rows on item_id conflicts and the primary key changes each time that
	 * happens.
	 */
	private static final String TABLE_ITEM = "item";
	private static final String ITEM_COLUMN_ID = "id";
	private static final String ITEM_COLUMN_ITEM_ID = "item_id";
	private static final String ITEM_COLUMN_ITEM_TYPE = "item_type";
	private static final String ITEM_COLUMN_TITLE = "title";
	private static final String ITEM_COLUMN_ICON_IMAGE = "icon_image";
	private static final String ITEM_COLUMN_SLOT_NO = "slot_no";
	private static final String ITEM_COLUMN_PRICE_TIER = "price_tier";
	private static final String ITEM_COLUMN_UPDATED_AT = "updated_at";
	private static final String ITEM_COLUMN_BEGIN_DATE = "begin_date";
	private static final String ITEM_COLUMN_END_DATE = "end_date";
	private static final String ITEM_COLUMN_MIN_APP_VERSION = "min_app_version";
	private static final String ITEM_COLUMN_MAX_APP_VERSION = "max_app_version";
	private static final String ITEM_COLUMN_ZIP_URL = "zip_url";
	private static final String ITEM_COLUMN_ICON_URL = "icon_url";
	private static final String ITEM_COLUMN_STATUS = "status";
	private static final String ITEM_COLUMN_VUNGLE_AD = "vungle_ad";
	private static final String ITEM_COLUMN_LOCK_STATUS = "lock_status";

	/**
	 * The physical column name is upper case while the other names are lower case; SQLite matches
	 * column names without regard to case, so both the queries and getColumnIndex find it.
	 */
	private static final String TABLE_CONTENTS = "contents";
	private static final String CONTENTS_COLUMN_ID = "id";
	private static final String CONTENTS_COLUMN_UUID = "uuid";
	private static final String CONTENTS_COLUMN_TYPE = "CONTENTS_TYPE";
	private static final String CONTENTS_COLUMN_FILE_NAME = "file_name";
	private static final String CONTENTS_COLUMN_FILE_SIZE = "file_size";
	private static final String CONTENTS_COLUMN_DURATION = "duration";
	private static final String CONTENTS_COLUMN_LATITUDE = "latitude";
	private static final String CONTENTS_COLUMN_LONGITUDE = "longitude";
	private static final String CONTENTS_COLUMN_STORAGE_TYPE = "storage_type";
	private static final String CONTENTS_COLUMN_PATH = "path";
	private static final String CONTENTS_COLUMN_CREATED_AT = "created_at";
	private static final String CONTENTS_COLUMN_UPDATED_AT = "updated_at";
	private static final String CONTENTS_COLUMN_OWNER = "owner";
	private static final String CONTENTS_COLUMN_SYNC_STATUS = "sync_status";
	private static final String CONTENTS_COLUMN_INCLUSIVE_ITEMS = "inclusive_items";
	private static final String CONTENTS_COLUMN_THUMBNAIL_PATH = "thumbnail_path";
	private static final String CONTENTS_COLUMN_WIDTH = "width";
	private static final String CONTENTS_COLUMN_HEIGHT = "height";
	private static final String CONTENTS_COLUMN_ORIENTATION = "orientation";

	/**
	 * This cloud group of columns was added to existing installs through ALTER TABLE in onUpgrade,
	 * so older rows hold NULL in the text columns and 0 in the sync status column, which comes
	 * from its DEFAULT.
	 */
	private static final String CONTENTS_COLUMN_CLOUD_CONTENTS_ID = "cloudContentsId";
	private static final String CONTENTS_COLUMN_CLOUD_FILE_NAME = "cloudFileName";
	private static final String CONTENTS_COLUMN_CLOUD_ORG_FILE_NAME = "cloudOrgFileName";
	private static final String CONTENTS_COLUMN_CLOUD_URL = "cloudUrl";
	private static final String CONTENTS_COLUMN_CLOUD_THUMNAIL_URL = "cloudThumnailUrl";
	private static final String CONTENTS_COLUMN_CLOUD_CREATE_TIME = "cloudCreateTime";
	private static final String CONTENTS_COLUMN_CLOUD_SYNC_STATUS = "cloudSyncStatus";

	private static final String TABLE_RANDOM = "random";
	private static final String RANDOM_COLUMN_ID = "id";
	private static final String RANDOM_COLUMN_ITEM_ID = "item_id";

	private static final String TABLE_PUBLIC_FEED_LIKE = "public_feed_like";
	private static final String TABLE_PUBLIC_FEED_LIKE_COLUMN_ID = "id";
	private static final String TABLE_PUBLIC_FEED_LIKE_COLUMN_CONTENTS_ID = "contents_id";

	/**
	 * These two columns belong to the item table even though they are named separately; onCreate
	 * declares them with defaults, and the version 5 and 6 upgrade branches add them.
	 */
	private static final String IS_STICKER_DETECTION_OPTION = "detectOption";
	private static final String IS_STICKER_DETECTION_STATUS = "detectStatus";


	/**
	 * Lazily created and shared process-wide; because it lives for the whole process, it must
	 * never hold anything but the application context.
	 */
	private static PixbeeDatabaseHelper instance;

	/**
	 * The method is synchronized so that two threads calling it for the first time still build
	 * only one helper, and with it a single connection pool to the file.
	 */
	public static synchronized PixbeeDatabaseHelper getInstance(Context context) {
		// Use the application context, which will ensure that you
		// don't accidentally leak an Activity's context.
		if (instance == null) {
			instance = new PixbeeDatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * The constructor is private so that instances can only come from getInstance; a null cursor
	 * factory makes the framework use its default cursors.
	 */
	private PixbeeDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	// Create Database
	@Override
	public void onCreate(SQLiteDatabase db) {

		// The UNIQUE constraint on item_id is what lets insertWithOnConflict with CONFLICT_REPLACE
		// in insertItems swap out an existing row instead of adding a duplicate.
		String CREATE_ITEM_TABLE = "CREATE TABLE " + TABLE_ITEM + "(" + ITEM_COLUMN_ID + " INTEGER PRIMARY KEY"
				+ ", " + ITEM_COLUMN_ITEM_TYPE + " TEXT" + ", " + ITEM_COLUMN_ITEM_ID + " TEXT UNIQUE" + ", "
				+ ITEM_COLUMN_ICON_IMAGE + " TEXT" + ", " + ITEM_COLUMN_SLOT_NO + " INTEGER" + ", "
				+ ITEM_COLUMN_TITLE + " TEXT" + ", " + ITEM_COLUMN_PRICE_TIER + " INTEGER" + ", "
				+ ITEM_COLUMN_UPDATED_AT + " TEXT" + ", " + ITEM_COLUMN_BEGIN_DATE + " TEXT" + ", "
				+ ITEM_COLUMN_END_DATE + " TEXT" + ", " + ITEM_COLUMN_MIN_APP_VERSION + " INTEGER" + ", "
				+ ITEM_COLUMN_MAX_APP_VERSION + " INTEGER" + ", " + ITEM_COLUMN_ZIP_URL + " TEXT" + ", "
				+ ITEM_COLUMN_ICON_URL + " TEXT" + ", " + ITEM_COLUMN_STATUS + " TEXT" + "," + ITEM_COLUMN_VUNGLE_AD
				+ " INTEGER" + "," + ITEM_COLUMN_LOCK_STATUS + " INTEGER" + "," +

						IS_STICKER_DETECTION_OPTION + " TEXT DEFAULT NULL" + "," +
						IS_STICKER_DETECTION_STATUS + " INTEGER DEFAULT 0" +
						")";
		db.execSQL(CREATE_ITEM_TABLE);

		// Fresh installs get the cloud columns directly, with the same types the upgrade branches
		// add, so both paths end with the same set of columns.
		String CREATE_CONTENTS_TABLE = "CREATE TABLE " + TABLE_CONTENTS + "(" + CONTENTS_COLUMN_ID
				+ " INTEGER PRIMARY KEY" + ", " + CONTENTS_COLUMN_UUID + " TEXT" + ", " + CONTENTS_COLUMN_TYPE
				+ " TEXT" + ", " + CONTENTS_COLUMN_FILE_NAME + " TEXT" + ", " + CONTENTS_COLUMN_FILE_SIZE + " INTEGER"
				+ ", " + CONTENTS_COLUMN_DURATION + " INTEGER" + ", " + CONTENTS_COLUMN_LATITUDE + " REAL" + ", "
				+ CONTENTS_COLUMN_LONGITUDE + " REAL" + ", " + CONTENTS_COLUMN_STORAGE_TYPE + " TEXT" + ", "
				+ CONTENTS_COLUMN_PATH + " TEXT" + ", " + CONTENTS_COLUMN_CREATED_AT + " TEXT" + ", "
				+ CONTENTS_COLUMN_UPDATED_AT + " TEXT" + ", " + CONTENTS_COLUMN_OWNER + " TEXT" + ", "
				+ CONTENTS_COLUMN_SYNC_STATUS + " TEXT" + ", " + CONTENTS_COLUMN_INCLUSIVE_ITEMS + " TEXT" + ", "
				+ CONTENTS_COLUMN_THUMBNAIL_PATH + " TEXT" + ", " + CONTENTS_COLUMN_WIDTH + " INTEGER" + ", "
				+ CONTENTS_COLUMN_HEIGHT + " INTEGER" + ", " + CONTENTS_COLUMN_ORIENTATION + " INTEGER" + ", " +

						CONTENTS_COLUMN_CLOUD_CONTENTS_ID + " TEXT" + ", " + CONTENTS_COLUMN_CLOUD_FILE_NAME + " TEXT" + ", "
						+ CONTENTS_COLUMN_CLOUD_ORG_FILE_NAME + " TEXT" + ", " + CONTENTS_COLUMN_CLOUD_URL + " TEXT" + ", "
						+ CONTENTS_COLUMN_CLOUD_THUMNAIL_URL + " TEXT" + ", " + CONTENTS_COLUMN_CLOUD_CREATE_TIME + " LONG" + ", "
						+ CONTENTS_COLUMN_CLOUD_SYNC_STATUS + " INTEGER DEFAULT 0" +

						")";


		db.execSQL(CREATE_CONTENTS_TABLE);

		// Both side tables have a single UNIQUE text column next to the row id, so inserting the
		// same item id or contents id twice fails unless a conflict mode is given.
		db.execSQL("CREATE TABLE " + TABLE_USER + "(" + USER_COLUMN_ID + " INTEGER PRIMARY KEY" + ", "
				+ USER_COLUMN_ANDROID_ID + " TEXT" + ", " + USER_COLUMN_NAME + " TEXT" + ", " + USER_COLUMN_EMAIL
				+ " TEXT" + ", " + USER_COLUMN_TOKEN + " TEXT" + ", " + USER_COLUMN_TOKEN_EXPIRATION + " TEXT" + ", "
				+ USER_COLUMN_PROFILE_IMAGE + " TEXT" + ", " + USER_COLUMN_CREATED_AT + " TEXT" + ", "
				+ USER_COLUMN_UPDATED_AT + " TEXT" + ", " + USER_COLUMN_LAST_SYNC_AT_CAT + " TEXT" + ", "
				+ USER_COLUMN_LAST_SYNC_AT_ITEM + " TEXT" + ", " + USER_COLUMN_SERVER_ID + " TEXT" + ")");

		db.execSQL("CREATE TABLE " + TABLE_RANDOM + "(" + RANDOM_COLUMN_ID + " INTEGER PRIMARY KEY" + ", "
				+ RANDOM_COLUMN_ITEM_ID + " TEXT UNIQUE" + ")");

		db.execSQL("CREATE TABLE " + TABLE_PUBLIC_FEED_LIKE + "(" + TABLE_PUBLIC_FEED_LIKE_COLUMN_ID
				+ " INTEGER PRIMARY KEY" + ", " + TABLE_PUBLIC_FEED_LIKE_COLUMN_CONTENTS_ID + " TEXT UNIQUE" + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// On a downgrade every table is dropped and rebuilt empty through onCreate, so all stored
		// items, media records and the user profile are lost.
		if(oldVersion > newVersion) {
			// drop table and recreate when downgraded
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEM);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTENTS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_RANDOM);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PUBLIC_FEED_LIKE);

			// Create table again
			onCreate(db);
		}
		else if (oldVersion == 2 && newVersion == 4) {
			db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_CONTENTS_ID + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_FILE_NAME + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_ORG_FILE_NAME + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_URL + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_THUMNAIL_URL + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_CREATE_TIME + " LONG" );
			db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_SYNC_STATUS + " INTEGER DEFAULT 0");

			// The ALTERs must run before this loop, because queryContents filters on the sync
			// status column and reads every cloud column by name. For a row with path
			// /sdcard/DCIM/a.jpg and no file name, the stored name becomes a.jpg.
			for (MediaContentsModel contents : queryContents(db)) {
				// set file name for empty model
				if(contents.getFileName() == null) {
					String path = contents.getPath();
					if(path != null) {
						if (SLConfig.isLoggingEnabled())
							SLLog.logDebug("DatabaseHelper", "set file name for empty model " + path);
						contents.setFileName(new File(path).getName());
						// The db passed in is used here rather than a fresh getWritableDatabase
						// call, because asking the helper for a database from inside onUpgrade
						// while it is still opening throws IllegalStateException.
						updateContentsFileName(db, path, contents);
					}
				}
			}
		}
		else if (oldVersion == 1 && newVersion == 4) {
			db.execSQL("ALTER TABLE " + TABLE_ITEM + " ADD COLUMN " + ITEM_COLUMN_VUNGLE_AD + " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + TABLE_ITEM + " ADD COLUMN " + ITEM_COLUMN_LOCK_STATUS + " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_CONTENTS_ID + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_FILE_NAME + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_ORG_FILE_NAME + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_URL + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_THUMNAIL_URL + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_CREATE_TIME + " LONG" );
			db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_SYNC_STATUS + " INTEGER DEFAULT 0");

			for (MediaContentsModel contents : queryContents(db)) {
				// set file name for empty model
				if(contents.getFileName() == null) {
					String path = contents.getPath();
					if(path != null) {
						if (SLConfig.isLoggingEnabled())
							SLLog.logDebug("DatabaseHelper", "set file name for empty model " + path);
						contents.setFileName(new File(path).getName());
						updateContentsFileName(db, path, contents);
					}
				}
			}
		}
		else if (oldVersion == 3 && newVersion == 4) {
			try {
				db.execSQL("ALTER TABLE " + TABLE_ITEM + " ADD COLUMN " + ITEM_COLUMN_VUNGLE_AD + " INTEGER DEFAULT 0");
			} catch (SQLException se) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logDebug("DatabaseHelper", "VUNGLE_AD already exist");
			}

			try {
				db.execSQL("ALTER TABLE " + TABLE_ITEM + " ADD COLUMN " + ITEM_COLUMN_LOCK_STATUS + " INTEGER DEFAULT 0");
			} catch (SQLException se) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logDebug("DatabaseHelper", "LOCK_STATUS already exist");
			}

			try {
				db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_CONTENTS_ID + " TEXT");
			} catch (SQLException se) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logDebug("DatabaseHelper", "CLOUD_CONTENTID already exist");
			}

			try {
				db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_FILE_NAME + " TEXT");
			} catch (SQLException se) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logDebug("DatabaseHelper", "CLOUD_FILENAME already exist");
			}

			try {
				db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_ORG_FILE_NAME + " TEXT");
			} catch (SQLException se) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logDebug("DatabaseHelper", "CLOUD_ORG_FILENAME already exist");
			}

			try {
				db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_URL + " TEXT");
			} catch (SQLException se) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logDebug("DatabaseHelper", "CLOUD_URL already exist");
			}

			try {
				db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_THUMNAIL_URL + " TEXT");
			} catch (SQLException se) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logDebug("DatabaseHelper", "CLOUD_THUMNAIL_URL already exist");
			}

			try {
				db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_CREATE_TIME + " LONG" );
			} catch (SQLException se) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logDebug("DatabaseHelper", "CLOUD_CREATE_TIME already exist");
			}

			try {
				db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_SYNC_STATUS + " INTEGER DEFAULT 0");
			} catch (SQLException se) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logDebug("DatabaseHelper", "CLOUD_SYNC_STATUS already exist");
			}

			for (MediaContentsModel contents : queryContents(db)) {
				// set file name for empty model
				if(contents.getFileName() == null) {
					String path = contents.getPath();
					if(path != null) {
						if (SLConfig.isLoggingEnabled())
							SLLog.logDebug("DatabaseHelper", "set file name for empty model " + path);
						contents.setFileName(new File(path).getName());
						updateContentsFileName(db, path, contents);
					}
				}
			}
		}else if(newVersion == 5){
			//in case of version equal to 5
			try {
				db.execSQL("ALTER TABLE " + TABLE_ITEM + " ADD COLUMN " + IS_STICKER_DETECTION_OPTION  + " TEXT DEFAULT NULL");
			} catch (SQLException se) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logDebug("DatabaseHelper", "VUNGLE_AD already exist");
			}

			try {
				db.execSQL("ALTER TABLE " + TABLE_ITEM + " ADD COLUMN " + IS_STICKER_DETECTION_STATUS  + " INTEGER DEFAULT 0");
			} catch (SQLException se) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logDebug("DatabaseHelper", "VUNGLE_AD already exist");
			}


		}else if(newVersion == 6){
			try {
				db.execSQL("ALTER TABLE " + TABLE_ITEM + " ADD COLUMN " + ITEM_COLUMN_VUNGLE_AD + " INTEGER DEFAULT 0");
			} catch (SQLException se) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logDebug("DatabaseHelper", "VUNGLE_AD already exist");
			}

			try {
				db.execSQL("ALTER TABLE " + TABLE_ITEM + " ADD COLUMN " + ITEM_COLUMN_LOCK_STATUS + " INTEGER DEFAULT 0");
			} catch (SQLException se) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logDebug("DatabaseHelper", "LOCK_STATUS already exist");
			}

			try {
				db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_CONTENTS_ID + " TEXT");
			} catch (SQLException se) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logDebug("DatabaseHelper", "CLOUD_CONTENTID already exist");
			}

			try {
				db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_FILE_NAME + " TEXT");
			} catch (SQLException se) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logDebug("DatabaseHelper", "CLOUD_FILENAME already exist");
			}

			try {
				db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_ORG_FILE_NAME + " TEXT");
			} catch (SQLException se) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logDebug("DatabaseHelper", "CLOUD_ORG_FILENAME already exist");
			}

			try {
				db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_URL + " TEXT");
			} catch (SQLException se) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logDebug("DatabaseHelper", "CLOUD_URL already exist");
			}

			try {
				db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_THUMNAIL_URL + " TEXT");
			} catch (SQLException se) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logDebug("DatabaseHelper", "CLOUD_THUMNAIL_URL already exist");
			}

			try {
				db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_CREATE_TIME + " LONG" );
			} catch (SQLException se) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logDebug("DatabaseHelper", "CLOUD_CREATE_TIME already exist");
			}

			try {
				db.execSQL("ALTER TABLE " + TABLE_CONTENTS + " ADD COLUMN " + CONTENTS_COLUMN_CLOUD_SYNC_STATUS + " INTEGER DEFAULT 0");
			} catch (SQLException se) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logDebug("DatabaseHelper", "CLOUD_SYNC_STATUS already exist");
			}

			try {
				db.execSQL("ALTER TABLE " + TABLE_ITEM + " ADD COLUMN " + IS_STICKER_DETECTION_OPTION  + " TEXT DEFAULT NULL");
			} catch (SQLException se) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logDebug("DatabaseHelper", "VUNGLE_AD already exist");
			}

			try {
				db.execSQL("ALTER TABLE " + TABLE_ITEM + " ADD COLUMN " + IS_STICKER_DETECTION_STATUS  + " INTEGER DEFAULT 0");
			} catch (SQLException se) {
				if (SLConfig.isLoggingEnabled())
					SLLog.logDebug("DatabaseHelper", "VUNGLE_AD already exist");
			}


			// The backfill runs after all the ALTERs, so the cloud columns read by queryContents
			// exist even for installs that started at version 1.
			for (MediaContentsModel contents : queryContents(db)) {
				// set file name for empty model
				if(contents.getFileName() == null) {
					String path = contents.getPath();
					if(path != null) {
						if (SLConfig.isLoggingEnabled())
							SLLog.logDebug("DatabaseHelper", "set file name for empty model " + path);
						contents.setFileName(new File(path).getName());
						updateContentsFileName(db, path, contents);
					}
				}
			}
		}

	}

	// Inserts the given items, replacing rows with the same item id
	public void insertItems(List<ContentItem> items) {
		// An empty list returns before the database is opened or a transaction is started; a null
		// list throws NullPointerException here.
		if (items.isEmpty()) {
			return;
		}

		SQLiteDatabase db = getWritableDatabase();
		long result;
		// One ContentValues object is reused and cleared after each row, so no value from one item
		// can leak into the next row.
		ContentValues values = new ContentValues();

		// All rows commit together: if any insert throws, endTransaction runs without
		// setTransactionSuccessful and every row in this call is rolled back.
		db.beginTransaction();
		try {
			for (ContentItem item : items) {
				values.put(ITEM_COLUMN_ITEM_ID, item.getItemId());
				values.put(ITEM_COLUMN_ITEM_TYPE, item.getItemType());
				values.put(ITEM_COLUMN_TITLE, item.getTitle());
				values.put(ITEM_COLUMN_ICON_IMAGE, item.getIconImage());
				values.put(ITEM_COLUMN_SLOT_NO, item.getSlotNo());
				values.put(ITEM_COLUMN_PRICE_TIER, item.getPriceTier());
				values.put(ITEM_COLUMN_UPDATED_AT, DateUtils.formatDate(item.getUpdatedAt()));
				values.put(ITEM_COLUMN_STATUS, item.getStatus());
				values.put(ITEM_COLUMN_VUNGLE_AD, item.getVungleAd());
				values.put(ITEM_COLUMN_LOCK_STATUS, item.getLockStatus());
				values.put(IS_STICKER_DETECTION_OPTION, item.getDetectOption());
				values.put(IS_STICKER_DETECTION_STATUS, item.getDetectStatus());

				// REPLACE deletes the conflicting row and inserts a new one, so every column not
				// put above (begin and end dates, app version limits, zip and icon URLs) becomes
				// NULL or its default, and the row id changes. The result is the new row id, or -1
				// when the insert failed.
				result = db.insertWithOnConflict(TABLE_ITEM, null, values, SQLiteDatabase.CONFLICT_REPLACE);
				if (SLConfig.isLoggingEnabled())
					SLLog.logInfo("DatabaseHelper", "addItem: insert(conflict_replace) item id=" + item.getItemId() + ", result=" + result);

				values.clear();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	// Loads the stored details of the given items and renumbers their slots
	public void loadItemDetails(List<ContentItem> items) {
		// Each item costs one query on item_id; items with no stored row keep the values they came
		// in with.
		SQLiteDatabase db = this.getReadableDatabase();

		ContentItem item;

		String[] projection = new String[] { ITEM_COLUMN_UPDATED_AT, ITEM_COLUMN_STATUS, ITEM_COLUMN_VUNGLE_AD, ITEM_COLUMN_LOCK_STATUS,
				IS_STICKER_DETECTION_OPTION, IS_STICKER_DETECTION_STATUS
		};

		Cursor cursor;
		Iterator<ContentItem> iterator = items.iterator();
		while (iterator.hasNext()) {
			item = iterator.next();
			cursor = db.query(TABLE_ITEM, projection, ITEM_COLUMN_ITEM_ID +"=?", new String[] { item.getItemId() }, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					item.setUpdatedAt(DateUtils.parseDate(cursor.getString(0)));
					item.setStatus(cursor.getString(1));
					item.setVungleAd(cursor.getInt(2));
					item.setLockStatus(cursor.getInt(3));
					item.setDetectOption(cursor.getString(4));
					item.setDetectStatus(cursor.getInt(5));
				}
				cursor.close();
			}
		}

		// Slot numbers are reset from list position after the lookups, so a list of three items
		// gets slots 0, 1 and 2 whatever slot_no was stored.
		for (int i = 0; i < items.size(); i++) {
			items.get(i).setSlotNo(i);
		}
	}

	// Loads the stored details of the given items
	public List<ContentItem> fillItemDetails(List<ContentItem> items) {
		// This behaves like loadItemDetails except that it accepts a null list and leaves slot
		// numbers alone; it mutates and returns the same list object it was given.
		SQLiteDatabase db = this.getReadableDatabase();

		String[] projection = new String[] { ITEM_COLUMN_UPDATED_AT, ITEM_COLUMN_STATUS, ITEM_COLUMN_VUNGLE_AD, ITEM_COLUMN_LOCK_STATUS
				, IS_STICKER_DETECTION_OPTION, IS_STICKER_DETECTION_STATUS};

		Cursor cursor;
		if(items != null) {
			for (ContentItem it : items) {
				cursor = db.query(TABLE_ITEM, projection, ITEM_COLUMN_ITEM_ID + "=?", new String[]{it.getItemId()}, null, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						it.setUpdatedAt(DateUtils.parseDate(cursor.getString(0)));
						it.setStatus(cursor.getString(1));
						it.setVungleAd(cursor.getInt(2));
						it.setLockStatus(cursor.getInt(3));
						it.setDetectOption(cursor.getString(4));
						it.setDetectStatus(cursor.getInt(5));

					}
					cursor.close();
				}
			}
		}

		return items;
	}

	/**
	 * This reconciles an incoming item list with the table: known items whose incoming timestamp
	 * is newer are marked need_update, and unknown items are inserted as need_download. The
	 * caller's item objects are changed in place, and all new rows go in together through
	 * insertItems after the loop.
	 */
	public void syncItems(List<ContentItem> items) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor;
		ContentItem item;

		List<ContentItem> insertItems = new ArrayList<>();

		for (Iterator<ContentItem> it = items.iterator(); it.hasNext();) {
			item = it.next();

			// Select by item id
			cursor = db.query(TABLE_ITEM,
					new String[] { ITEM_COLUMN_UPDATED_AT }, ITEM_COLUMN_ITEM_ID
							+ "=?", new String[] { item.getItemId() }, null, null,
					null, null);

			if (cursor != null) {
				// Found item
				if (cursor.moveToFirst()) {
					Date dbItemUpdatedAt = DateUtils.parseDate(cursor.getString(0));
					// Compare item's UpdatedTime if valid
					if (item.getUpdatedAt() != null) {
						if ((dbItemUpdatedAt == null)
								|| (dbItemUpdatedAt.before(item.getUpdatedAt()))) {
							// This writes through a separate writable handle while the read cursor
							// is still open; the update changes only status and updated_at on the
							// matching row.
							updateItemUpdatedAt(item.getItemId(), item.getUpdatedAt());
						}
					}
				} else {
					// Every new item that is not a watermark is stored with type geo_sticker,
					// whatever type it arrived with.
					if(!(item.getItemType() != null && item.getItemType().equals("watermark"))) {
						item.setItemType("geo_sticker");
					}
					item.setStatus("need_download");
					insertItems.add(item);
				}
				cursor.close();
			}
		}

		insertItems(insertItems);
	}

	/**
	 * Only seven columns are read, so ad flag, lock status and detection fields on the returned
	 * items keep ContentItem's own defaults.
	 */
	public List<ContentItem> getWatermarkItems() {
		SQLiteDatabase db = this.getReadableDatabase();

		String[] projection = new String[] { ITEM_COLUMN_ITEM_ID, ITEM_COLUMN_ITEM_TYPE, ITEM_COLUMN_TITLE, ITEM_COLUMN_ICON_IMAGE, ITEM_COLUMN_SLOT_NO, ITEM_COLUMN_UPDATED_AT, ITEM_COLUMN_STATUS };
		Cursor cursor = db.query(TABLE_ITEM, projection, ITEM_COLUMN_ITEM_TYPE + "=?", new String[] { "watermark" }, null, null, null, null);

		List<ContentItem> items = new ArrayList<ContentItem>();

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					ContentItem item = new ContentItem();
					item.setItemId(cursor.getString(0));
					item.setItemType(cursor.getString(1));
					item.setTitle(cursor.getString(2));
					item.setIconImage(cursor.getString(3));
					item.setSlotNo(cursor.getInt(4));
					item.setUpdatedAt(DateUtils.parseDate(cursor.getString(5)));
					item.setStatus(cursor.getString(6));

					items.add(item);
				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		return items;
	}

	/**
	 * Each item comes back with every field the other readers use, keyed by item id; because
	 * item_id is UNIQUE, each non-null id appears once, while rows with a NULL id all map to the
	 * null key and only the last one read is kept.
	 */
	public Map<String, ContentItem> getAllItemsMap() {
		SQLiteDatabase db = this.getReadableDatabase();

		Map<String, ContentItem> map = new HashMap<String, ContentItem>();
		Cursor cursor;

		String[] projection = new String[] { ITEM_COLUMN_ITEM_ID, ITEM_COLUMN_ITEM_TYPE, ITEM_COLUMN_TITLE, ITEM_COLUMN_ICON_IMAGE, ITEM_COLUMN_SLOT_NO, ITEM_COLUMN_UPDATED_AT, ITEM_COLUMN_STATUS
				, ITEM_COLUMN_VUNGLE_AD, ITEM_COLUMN_LOCK_STATUS, IS_STICKER_DETECTION_OPTION, IS_STICKER_DETECTION_STATUS};

		cursor = db.query(TABLE_ITEM,
				projection, null, null, null,
				null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					ContentItem item = new ContentItem();
					item.setItemId(cursor.getString(0));
					item.setItemType(cursor.getString(1));
					item.setTitle(cursor.getString(2));
					item.setIconImage(cursor.getString(3));
					item.setSlotNo(cursor.getInt(4));
					item.setUpdatedAt(DateUtils.parseDate(cursor.getString(5)));
					item.setStatus(cursor.getString(6));
					item.setVungleAd(cursor.getInt(7));
					item.setLockStatus(cursor.getInt(8));
					item.setDetectOption(cursor.getString(9));
					item.setDetectStatus(cursor.getInt(10));

					map.put(item.getItemId(), item);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return map;
	}

	public List<ContentItem> getItemsByStatus(String status) {
		return getItemsByStatusExcluding(status, null);
	}

	/**
	 * Exclusion is checked by a linear scan of excludingItems for each row, so the cost is rows
	 * times excluded items; a null list turns the scan off, and rows or excluded items with a null
	 * id are never excluded.
	 */
	public List<ContentItem> getItemsByStatusExcluding(String status, List<ContentItem> excludingItems) {
		SQLiteDatabase db = this.getReadableDatabase();

		String[] projection = new String[] { ITEM_COLUMN_ITEM_ID, ITEM_COLUMN_ITEM_TYPE, ITEM_COLUMN_TITLE, ITEM_COLUMN_ICON_IMAGE, ITEM_COLUMN_SLOT_NO, ITEM_COLUMN_UPDATED_AT,
				ITEM_COLUMN_STATUS, ITEM_COLUMN_VUNGLE_AD, ITEM_COLUMN_LOCK_STATUS,
				IS_STICKER_DETECTION_OPTION, IS_STICKER_DETECTION_STATUS};

		Cursor cursor = db.query(TABLE_ITEM,
				projection, ITEM_COLUMN_STATUS + "=?", new String[] { status },
				null, null, null, null);

		List<ContentItem> items = new ArrayList<ContentItem>();

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String id = cursor.getString(0);

					boolean toAdd = true;
					if (excludingItems != null) {
						for (ContentItem item : excludingItems) {
							String it_id = item.getItemId();
							if (it_id != null && id != null
									&& it_id.equals(id)) {
								toAdd = false;
								break;
							}
						}
					}

					if (toAdd) {
						ContentItem item = new ContentItem();
						item.setItemId(cursor.getString(0));
						item.setItemType(cursor.getString(1));
						item.setTitle(cursor.getString(2));
						item.setIconImage(cursor.getString(3));
						item.setSlotNo(cursor.getInt(4));
						item.setUpdatedAt(DateUtils.parseDate(cursor.getString(5)));
						item.setStatus(cursor.getString(6));
						item.setVungleAd(cursor.getInt(7));
						item.setLockStatus(cursor.getInt(8));
						item.setDetectOption(cursor.getString(9));
						item.setDetectStatus(cursor.getInt(10));

						items.add(item);
					}

				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		return items;
	}

	// Sets the status of this item
	public int updateItemStatus(String item_id, String status) {
		if (SLConfig.isLoggingEnabled())
			SLLog.logDebug("DatabaseHelper", "updateItemStatus: id=" + item_id + ", status=" + status);

		// The returned count is the number of rows whose item_id matched, so 0 means no item with
		// that id exists.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(ITEM_COLUMN_STATUS, status);

		// Updating row
		return db.update(TABLE_ITEM, values, ITEM_COLUMN_ITEM_ID + " =?",
				new String[] { item_id });
	}

	// Marks this item as needing an update
	private void updateItemUpdatedAt(String item_id, Date updatedTime) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(ITEM_COLUMN_STATUS, "need_update");
		// The newer timestamp is stored along with the status, so the next syncItems pass sees
		// equal times and does not mark the item again.
		values.put(ITEM_COLUMN_UPDATED_AT, DateUtils.formatDate(updatedTime));

		// Updating row
		db.update(TABLE_ITEM,
				values, ITEM_COLUMN_ITEM_ID + " =?", new String[] { item_id });
	}

	// add record
	public void insertContents(MediaContentsModel contents) {
		// Columns not put here (uuid, storage_type, updated_at, owner, sync_status,
		// inclusive_items) stay NULL. Duration, width, height and orientation must be set, since
		// getContentsByPath and queryContents parse them and fail on NULL.
		SQLiteDatabase db = this.getWritableDatabase();

		if (SLConfig.isLoggingEnabled())
			SLLog.logDebug("DatabaseHelper", "addContentsModel " + contents.getSummary());

		ContentValues values = new ContentValues();
		values.put(CONTENTS_COLUMN_TYPE, contents.getContentsType());
		values.put(CONTENTS_COLUMN_FILE_NAME, contents.getFileName());
		values.put(CONTENTS_COLUMN_FILE_SIZE, contents.getFileSize());
		values.put(CONTENTS_COLUMN_DURATION, contents.getDuration());
		values.put(CONTENTS_COLUMN_LATITUDE, contents.getLatitude());
		values.put(CONTENTS_COLUMN_LONGITUDE, contents.getLongitude());
		values.put(CONTENTS_COLUMN_PATH, contents.getPath());
		values.put(CONTENTS_COLUMN_CREATED_AT,
				DateUtils.formatDate(contents.getCreatedAt()));
		values.put(CONTENTS_COLUMN_THUMBNAIL_PATH, contents.getThumbnailPath());
		values.put(CONTENTS_COLUMN_WIDTH, contents.getWidth());
		values.put(CONTENTS_COLUMN_HEIGHT, contents.getHeight());
		values.put(CONTENTS_COLUMN_ORIENTATION, contents.getOrientation());

		// The cloud columns are filled from the model's public fields, and queryContents reads
		// them back into the same fields with the same pairing, so a change on one side must be
		// mirrored on the other.
		values.put(CONTENTS_COLUMN_CLOUD_CONTENTS_ID, contents.thumbnailPath);
		values.put(CONTENTS_COLUMN_CLOUD_FILE_NAME, contents.cachedPath);
		values.put(CONTENTS_COLUMN_CLOUD_ORG_FILE_NAME, contents.previewPath);
		values.put(CONTENTS_COLUMN_CLOUD_URL, contents.cloudPath);
		values.put(CONTENTS_COLUMN_CLOUD_THUMNAIL_URL, contents.cloudThumbnailPath);
		values.put(CONTENTS_COLUMN_CLOUD_CREATE_TIME, contents.serverId);
		values.put(CONTENTS_COLUMN_CLOUD_SYNC_STATUS, contents.storageType);

		db.insert(TABLE_CONTENTS, null, values);

	}

	// update the file name of contents
	private int updateContentsFileName(SQLiteDatabase db, String path, MediaContentsModel contents) {
		if (SLConfig.isLoggingEnabled())
			SLLog.logDebug("DatabaseHelper", "updateContentsModelFileName " + contents.getSummary());

		ContentValues values = new ContentValues();
		values.put(CONTENTS_COLUMN_FILE_NAME, contents.getFileName());

		// Updating row by path
		return db.update(TABLE_CONTENTS, values, CONTENTS_COLUMN_PATH + " =?", new String[]{path});
	}

	public MediaContentsModel getContentsByPath(String path) {
		SQLiteDatabase db = this.getReadableDatabase();

		// LIMIT 1 returns at most one row even when several records share a path. String.valueOf
		// turns a null path into the text null, so a null argument searches for that literal
		// string instead of failing.
		Cursor cursor = db.query(TABLE_CONTENTS, new String[] {
				CONTENTS_COLUMN_TYPE,
				CONTENTS_COLUMN_PATH,
				CONTENTS_COLUMN_DURATION,
				CONTENTS_COLUMN_WIDTH,
				CONTENTS_COLUMN_HEIGHT,
				CONTENTS_COLUMN_ORIENTATION,
				CONTENTS_COLUMN_THUMBNAIL_PATH
		}, CONTENTS_COLUMN_PATH + "=?", new String[] { String.valueOf(path) },
				null, null, null, "1");

		MediaContentsModel contents = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				contents = new MediaContentsModel();
				contents.setContentsType(cursor.getString(0));
				contents.setPath(cursor.getString(1));
				// These values are parsed from strings, so a NULL duration, width, height or
				// orientation makes parseLong or parseInt throw NumberFormatException instead of
				// returning a record.
				contents.setDuration(Long.parseLong(cursor.getString(2)));
				contents.setWidth(Integer.parseInt(cursor.getString(3)));
				contents.setHeight(Integer.parseInt(cursor.getString(4)));
				contents.setOrientation(Integer.parseInt(cursor.getString(5)));
				contents.setThumbnailPath(cursor.getString(6));
			}
			cursor.close();
		}

		// The result is null when no row has that path; only the seven selected fields are set on
		// the record.
		return contents;
	}

	public int updateContentsThumbnail(String path, String thumbnail_path) {
		if (SLConfig.isLoggingEnabled())
			SLLog.logDebug("DatabaseHelper", "updateContentsModelThumbnail " + path + " " + thumbnail_path);

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(CONTENTS_COLUMN_THUMBNAIL_PATH, thumbnail_path);

		// Updating row by path
		return db.update(TABLE_CONTENTS,
				values, CONTENTS_COLUMN_PATH + " =?", new String[] { path });
	}

	// Contents whose cloud sync status is not 3, newest first
	private ArrayList<MediaContentsModel> queryContents(SQLiteDatabase db) {
		// SQLite's NOT EQUAL is never true for NULL, so rows with a NULL sync status are left out
		// along with those at 3. Rows are sorted by DATETIME of the created_at text, newest first.
		Cursor cursor = db.query(TABLE_CONTENTS,
				null, CONTENTS_COLUMN_CLOUD_SYNC_STATUS + "!=?", new String[] { "3" }, null, null,
				"DATETIME(" + CONTENTS_COLUMN_CREATED_AT + ") DESC", null);

		ArrayList<MediaContentsModel> list = new ArrayList<MediaContentsModel>();

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					MediaContentsModel contents = new MediaContentsModel();
					// Columns are found by name because the query selects all columns, whose order
					// depends on whether the table came from onCreate or from later ALTERs. Id,
					// duration, width, height and orientation go through parse calls, so a NULL in
					// any of them throws NumberFormatException for the whole list.
					contents.setId(Integer.parseInt(cursor.getString(cursor
							.getColumnIndex(CONTENTS_COLUMN_ID))));
					contents.setContentsType(cursor.getString(cursor
							.getColumnIndex(CONTENTS_COLUMN_TYPE)));
					contents.setFileName(cursor.getString(cursor
							.getColumnIndex(CONTENTS_COLUMN_FILE_NAME)));
					contents.setPath(cursor.getString(cursor
							.getColumnIndex(CONTENTS_COLUMN_PATH)));
					contents.setCreatedAt(DateUtils.parseDate(cursor.getString(cursor
							.getColumnIndex(CONTENTS_COLUMN_CREATED_AT))));
					contents.setThumbnailPath(cursor.getString(cursor
							.getColumnIndex(CONTENTS_COLUMN_THUMBNAIL_PATH)));
					contents.setDuration(Long.parseLong(cursor.getString(cursor
							.getColumnIndex(CONTENTS_COLUMN_DURATION))));
					contents.setWidth(Integer.parseInt(cursor.getString(cursor
							.getColumnIndex(CONTENTS_COLUMN_WIDTH))));
					contents.setHeight(Integer.parseInt(cursor.getString(cursor
							.getColumnIndex(CONTENTS_COLUMN_HEIGHT))));
					contents.setOrientation(Integer.parseInt(cursor.getString(cursor
							.getColumnIndex(CONTENTS_COLUMN_ORIENTATION))));

					contents.thumbnailPath = cursor.getString(cursor.getColumnIndex(CONTENTS_COLUMN_CLOUD_CONTENTS_ID));
					contents.cachedPath = cursor.getString(cursor.getColumnIndex(CONTENTS_COLUMN_CLOUD_FILE_NAME));
					contents.previewPath = cursor.getString(cursor.getColumnIndex(CONTENTS_COLUMN_CLOUD_ORG_FILE_NAME));
					contents.cloudPath = cursor.getString(cursor.getColumnIndex(CONTENTS_COLUMN_CLOUD_URL));
					contents.cloudThumbnailPath = cursor.getString(cursor.getColumnIndex(CONTENTS_COLUMN_CLOUD_THUMNAIL_URL));
					contents.serverId = cursor.getLong(cursor.getColumnIndex(CONTENTS_COLUMN_CLOUD_CREATE_TIME));
					contents.storageType = cursor.getInt(cursor.getColumnIndex(CONTENTS_COLUMN_CLOUD_SYNC_STATUS));

					list.add(contents);
				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		return list;
	}

	/**
	 * Opening a readable database here is what lets queryContents serve both normal callers and
	 * onUpgrade, which passes in the database it is upgrading.
	 */
	public ArrayList<MediaContentsModel> getAllContents() {
		return queryContents(this.getReadableDatabase());
	}

	public ArrayList<String> getContentsPaths() {
		SQLiteDatabase db = this.getReadableDatabase();

		// The filter matches queryContents but has no ORDER BY, so the paths come back in whatever
		// order SQLite returns them, and every column is read even though only path is used.
		Cursor cursor = db.query(TABLE_CONTENTS,
				null, CONTENTS_COLUMN_CLOUD_SYNC_STATUS + "!=?", new String[] { "3" }, null, null, null, null);

		ArrayList<String> list = new ArrayList<String>();

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					list.add(cursor.getString(cursor
							.getColumnIndex(CONTENTS_COLUMN_PATH)));
				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		return list;
	}

	public void deleteContents(MediaContentsModel contents) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Rows are removed by file name, not by id or path, so every record sharing that file name
		// is deleted; the logged result is the number of rows removed.
		int result = db.delete(TABLE_CONTENTS, CONTENTS_COLUMN_FILE_NAME
				+ " =?", new String[] { contents.getFileName() });

		if (SLConfig.isLoggingEnabled())
			SLLog.logDebug("DatabaseHelper", "deleteContentsModel " + result + " " + contents.getSummary());
	}

	public UserProfile getUser(Context context) {
		SQLiteDatabase db = this.getReadableDatabase();

		// The user is chosen by the Android id DeviceInfo reports for this device, and only the
		// first matching row is read.
		Cursor cursor = db.query(TABLE_USER, new String[] {
				USER_COLUMN_ID,
				USER_COLUMN_ANDROID_ID,
				USER_COLUMN_NAME,
				USER_COLUMN_EMAIL,
				USER_COLUMN_TOKEN,
				USER_COLUMN_TOKEN_EXPIRATION,
				USER_COLUMN_PROFILE_IMAGE,
				USER_COLUMN_CREATED_AT,
				USER_COLUMN_UPDATED_AT,
				USER_COLUMN_SERVER_ID
		}, USER_COLUMN_ANDROID_ID + "=?", new String[] {
				DeviceInfo.getAndroidId()
		}, null, null, null, null);

		UserProfile user = null;

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				user = new UserProfile();
				// The id comes from the INTEGER PRIMARY KEY, which is never NULL, so this parse
				// always has a value. The date columns go through DateUtils.parseDate.
				user.setId(Integer.parseInt(cursor.getString(0)));
				user.setAndroidId(cursor.getString(1));
				user.setName(cursor.getString(2));
				user.setEmail(cursor.getString(3));
				user.setToken(cursor.getString(4));
				user.setTokenExpiration(DateUtils.parseDate(cursor.getString(5)));
				user.setProfileImage(cursor.getString(6));
				user.setCreatedAt(DateUtils.parseDate(cursor.getString(7)));
				user.setUpdatedAt(DateUtils.parseDate(cursor.getString(8)));
				user.setServerId(cursor.getString(9));
			}
			cursor.close();
		}

		// The result is null when no row matches this device's Android id.
		return user;
	}

	public int updateUserLastSync(Context context, long pushEnvTime) {
		SQLiteDatabase db = this.getWritableDatabase();

		// Get current android id to compare with database
		String curAndroidId = DeviceInfo.getAndroidId();
		// The timestamp is turned into a Date and then formatted with the same DateUtils format
		// used for the other date columns; only the category sync column is written.
		Date lastSyncTime = DateUtils.fromTimestamp(pushEnvTime);

		ContentValues values = new ContentValues();
		values.put(USER_COLUMN_LAST_SYNC_AT_CAT, DateUtils.formatDate(lastSyncTime));

		// The returned count is 0 when this device has no user row, because no row is created
		// here.
		return db.update(TABLE_USER, values,
				USER_COLUMN_ANDROID_ID + " =?", new String[] { curAndroidId });
	}
}
