/*
 * Covers the Realm-backed DatabaseManager of this package alongside the SQLite DatabaseManager of
 * the database package, which is reached by its full name. The first test fills SQLite category
 * rows and an item status, migrates them, and reads them back from Realm. The second opens a Realm
 * file written at the previous schema version through ItemRealmMigration. The third checks that a
 * failed catalogue update leaves the stored items and selections in place, and that a later update
 * from another thread still completes.
 */
package com.alraro.lollicam.database2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.alraro.lollicam.FeatureFlags;
import com.alraro.lollicam.database.PixbeeDatabaseHelper;
import com.alraro.lollicam.database.tables.CategoryTable;
import com.alraro.lollicam.models.ApiInfoModel;
import com.alraro.lollicam.models.CategoryModel;
import com.alraro.lollicam.models.ContentItem;
import com.alraro.lollicam.models.ContentPack;
import com.alraro.lollicam.models.ItemRealmMigration;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;
import io.realm.RealmConfiguration;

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
        // CONFLICT_REPLACE replaces a row that clashes on a unique constraint instead of failing.
        // The title is the id upper-cased, so animals is stored as ANIMALS.
        db.insertWithOnConflict("category", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** A category list response as the server sends it, written with single quotes. */
    private static ApiInfoModel response(String json) {
        // Every single quote becomes a double quote before Gson parses the text, so a single quote
        // inside a value would be turned too.
        return new Gson().fromJson(json.replace('\'', '"'), ApiInfoModel.class);
    }

    @Test
    public void sqlCategoriesMoveToRealm() {
        Context context = RuntimeEnvironment.getApplication();
        // This is the SQLite manager from the database package, not the Realm one the test class
        // is named after.
        SQLiteDatabase db = com.alraro.lollicam.database.DatabaseManager.getInstance(context).getWritable();
        category(db, "animals", 1, "[{\"id\":\"m1\",\"title\":\"Cat\"},{\"id\":\"m2\",\"title\":\"Dog\"}]", "[{\"id\":\"mw1\"}]");
        category(db, "food", 2, "[{\"id\":\"m3\",\"title\":\"Cake\"}]", "[]");
        ContentValues webLink = new ContentValues();
        webLink.put("web_link", "{\"text\":\"More cakes\",\"link\":\"http://shop.example/food\"}");
        db.update("category", webLink, "category_id = ?", new String[] {"food"});
        // Item m1 is stored with status normal in the item table. After migration, the first
        // animals item carries that status.
        ContentItem header = new ContentItem();
        header.setItemId("m1");
        header.setStatus("normal");
        PixbeeDatabaseHelper.getInstance(context).insertItems(Arrays.asList(header));

        DatabaseManager.getInstance().migrateCategoriesFromSql(context);

        // Once migration has run, loadCategories finds nothing left in SQLite.
        assertTrue(CategoryTable.loadCategories(context, false).isEmpty());
        CategoryModel animals = DatabaseManager.getInstance().getCategoryByTitle("animals");
        assertEquals("ANIMALS", animals.getTitle());
        assertEquals(2, animals.getItems().size());
        assertEquals("normal", animals.getItems().get(0).getStatus());
        assertTrue(DatabaseManager.getInstance().getCategoryByTitle("food").hasItem("m3"));
        // The web link JSON written into food's row comes back as an object, whose link field is
        // read here.
        assertEquals("http://shop.example/food", DatabaseManager.getInstance().getCategoryByTitle("food").getWebLink().link);

        // a finished watermark download tags the item by its id
        DatabaseManager.getInstance().updateItemTag("mw1", "normal");
        animals = DatabaseManager.getInstance().getCategoryByTitle("animals");
        assertEquals("normal", animals.getWatermarks().get(0).getStatus());
    }

    @Test
    public void contentDatabaseOfTheOlderVersionOpensAfterAnUpgrade() {
        // left by the previous version, then opened as DatabaseManager configures it
        Realm.getInstance(new RealmConfiguration.Builder().name("upgraded.realm")
                .schemaVersion(FeatureFlags.REALM_SCHEMA_VERSION - 1).modules(new ItemModule()).build()).close();
        // The file was just created one schema version lower, so this open must pass through
        // ItemRealmMigration before anything is written.
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder().name("upgraded.realm")
                .schemaVersion(FeatureFlags.REALM_SCHEMA_VERSION).migration(new ItemRealmMigration()).modules(new ItemModule()).build());
        realm.beginTransaction();
        // The filters list of the parsed response is copied in: one pack, f, with two items.
        realm.copyToRealm(response("{'filters':[{'uuid':'f','items':[{'uuid':'ia'},{'uuid':'ib'}]}]}").filters);
        realm.commitTransaction();
        assertEquals(2, realm.where(ContentPack.class).equalTo("uuid", "f").findFirst().getItems().size());
        realm.close();
    }

    @Test
    public void failedCatalogueUpdateKeepsTheStoredOneAndLetsTheNextSyncIn() throws Exception {
        DatabaseManager manager = DatabaseManager.getInstance();
        manager.updateCategories(response("{'categories':[],'filters':[{'uuid':'f','items':[{'uuid':'ia'},{'uuid':'ib'}]}]}"));
        // Marking ia as selected lets the test see whether selections survive the failed update
        // and the later one.
        manager.setItemSelected("ia", true);

        // a response without its filters list
        assertThrows(NullPointerException.class, () -> manager.updateCategories(response("{'categories':[{'uuid':'c','items':[{'uuid':'ic'}]}]}")));
        // The failed update left both stored items and the selection of ia in place.
        assertEquals(2, manager.countItems());
        assertEquals("ia", manager.getSelectedItems().get(0).id);

        // the next sync, on the loader's thread
        FutureTask<Void> sync = new FutureTask<>(() -> manager.updateCategories(
                response("{'categories':[],'filters':[{'uuid':'f','items':[{'uuid':'ia'},{'uuid':'ib'},{'uuid':'ic'}]}]}")), null);
        new Thread(sync).start();
        // This waits at most 10 s. A failure inside the task is rethrown here, and a sync still
        // blocked at the timeout fails the test instead of hanging it.
        sync.get(10, TimeUnit.SECONDS);
        // The third item is added, and ia is still selected.
        assertEquals(3, manager.countItems());
        assertEquals("ia", manager.getSelectedItems().get(0).id);
    }
}
