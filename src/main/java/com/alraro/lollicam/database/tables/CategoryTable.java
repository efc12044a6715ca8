/*
 * Reads and maintains the local category table through the shared DatabaseManager connection.
 * loadCategories turns each row into a CategoryModel, decodes the JSON item and watermark columns,
 * and has PixbeeDatabaseHelper load the item details. deleteAll clears the table and hasCategory
 * tests for one id. getCreateTableSql supplies the schema whose column names the queries repeat.
 */
package com.alraro.lollicam.database.tables;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alraro.lollicam.database.DatabaseManager;
import com.alraro.lollicam.database.PixbeeDatabaseHelper;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.CategoryModel;
import com.alraro.lollicam.models.ContentItem;
import com.alraro.lollicam.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class CategoryTable {

    /**
     * Returns categories in category_no order. It drops any row whose items column decodes to null
     * or an empty list, and, when filterOut is true, any row whose category_id is exactly
     * "FILTER". For example, a table holding one FILTER row and one row with no items yields an
     * empty list when filterOut is true.
     */
    public static List<CategoryModel> loadCategories(Context context, boolean filterOut) {

        SQLiteDatabase db = DatabaseManager.getInstance(context).getReadable();
        PixbeeDatabaseHelper dbHelper = PixbeeDatabaseHelper.getInstance(context);

        String orderBy = "category_no ASC";
        List<CategoryModel> categories = new ArrayList<>();

        // Columns are read by position below, so this projection's order must match the cursor
        // indexes 0 to 7.
        Cursor cursor = db.query("category",
                new String[]{"category_id", "category_no", "title", "price_tier", "items", "bg_color",
                        "watermarks", "web_link"},
                null, null, null, null, orderBy, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    CategoryModel category = new CategoryModel();
                    category.setCategoryId(cursor.getString(0));

                    // Inside a do-while, continue jumps to the moveToNext condition, so a skipped
                    // row still advances the cursor instead of looping on the same row.
                    if (filterOut && (category.getCategoryId() != null && category.getCategoryId().equals("FILTER"))) {
                        continue;
                    }

                    category.setCategoryNo(cursor.getInt(1));
                    category.setTitle(cursor.getString(2));
                    category.setPriceTier(cursor.getInt(3));

                    List<ContentItem> items = JsonUtils.fromJsonItems(cursor.getString(4));
                    if (items != null && !items.isEmpty()) {
                        // Details are loaded into the decoded items before they are attached to
                        // the model.
                        dbHelper.loadItemDetails(items);
                    } else {
                        // categories without items are excluded
                        if (SLConfig.isLoggingEnabled()) {
                            SLLog.logWarning("CategoryTable", "exclude empty category. id=" + category.getCategoryId());
                        }
                        continue;
                    }

                    category.setItems(items);
                    category.setBgColor(cursor.getString(5));


                    // watermarks
                    List<ContentItem> watermarks = JsonUtils.fromJsonItems(cursor.getString(6));
                    if (watermarks != null && !watermarks.isEmpty()) {
                        dbHelper.loadItemDetails(watermarks);
                    }
                    // Unlike items, an empty or null watermark list does not exclude the category;
                    // the decoded value, possibly null, is stored as is.
                    category.setWatermarks(watermarks);

                    category.setWebLink(JsonUtils.fromJson(cursor.getString(7), CategoryModel.WebLinkModel.class));

                    categories.add(category);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return categories;
    }

    public static void deleteAll(Context context) {
        SQLiteDatabase db = DatabaseManager.getInstance(context).getWritable();
        // Removes every row but leaves the table and its schema in place.
        db.execSQL("DELETE FROM category");
    }

    public static boolean hasCategory(Context context, String categoryId) {

        SQLiteDatabase db = DatabaseManager.getInstance(context).getReadable();
        boolean result = false;

        // The "1" limit stops at the first match, and moveToFirst then reports whether any row
        // carries this id.
        Cursor cursor = db.query("category", new String[]{"category_id"},
                "category_id=?", new String[]{categoryId}, null, null, null, "1");
        if (cursor != null) {
            result = cursor.moveToFirst();
            cursor.close();
        }

        return result;
    }

    public static String getCreateTableSql() {
        // category_id is UNIQUE, so the table can hold at most one row per category id.
        return "CREATE TABLE "
                + "category"
                + "("
                + "id INTEGER PRIMARY KEY, "
                + "category_id TEXT UNIQUE, "
                + "category_no INTEGER, "
                + "title TEXT, "
                + "price_tier INTEGER, "
                + "items TEXT, "
                + "bg_color TEXT, "
                + "watermarks TEXT, "
                + "web_link TEXT"
                + ")";
    }
}
