package com.alraro.lollicam.database2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.alraro.lollicam.database.PixbeeDatabaseHelper;
import com.alraro.lollicam.database.tables.CategoryTable;
import com.alraro.lollicam.models.CategoryModel;
import com.alraro.lollicam.models.ContentItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Categories kept in SQLite by older versions move to Realm at start. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private void category(SQLiteDatabase db, String id, int no, String items, String watermarks) {
        ContentValues values = new ContentValues();
        values.put("category_id", id);
        values.put("category_no", no);
        values.put("title", id.toUpperCase());
        values.put("items", items);
        values.put("watermarks", watermarks);
        db.insertWithOnConflict("category", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Test
    public void sqlCategoriesMoveToRealm() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = com.alraro.lollicam.database.DatabaseManager.getInstance(context).getWritable();
        category(db, "animals", 1, "[{\"id\":\"m1\",\"title\":\"Cat\"},{\"id\":\"m2\",\"title\":\"Dog\"}]", "[{\"id\":\"mw1\"}]");
        category(db, "food", 2, "[{\"id\":\"m3\",\"title\":\"Cake\"}]", "[]");
        ContentItem header = new ContentItem();
        header.setItemId("m1");
        header.setStatus("normal");
        PixbeeDatabaseHelper.getInstance(context).insertItems(Arrays.asList(header));

        DatabaseManager.getInstance().migrateCategoriesFromSql(context);

        assertTrue(CategoryTable.loadCategories(context, false).isEmpty());
        CategoryModel animals = DatabaseManager.getInstance().getCategoryByTitle("animals");
        assertEquals("ANIMALS", animals.getTitle());
        assertEquals(2, animals.getItems().size());
        assertEquals("normal", animals.getItems().get(0).getStatus());
        assertTrue(DatabaseManager.getInstance().getCategoryByTitle("food").hasItem("m3"));

        // a finished watermark download tags the item by its id
        DatabaseManager.getInstance().updateItemTag("mw1", "normal");
        animals = DatabaseManager.getInstance().getCategoryByTitle("animals");
        assertEquals("normal", animals.getWatermarks().get(0).getStatus());
    }
}
