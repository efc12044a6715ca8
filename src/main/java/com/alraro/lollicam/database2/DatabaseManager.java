/*
 * Singleton that holds the Realm configuration and runs the reads and writes against it. configure
 * must run first, because every method that opens a Realm takes it from realmConfiguration. Each
 * of those methods opens its own Realm instance and closes it before returning, and each write
 * happens inside one transaction. Two data sets live here: CategoryRealm and ItemRealm rows,
 * filled from the SQL category tables by migrateCategoriesFromSql, and ContentBundle, ContentPack
 * and RealmItemModel rows, replaced as a whole by updateCategories and read by the query methods.
 */
package com.alraro.lollicam.database2;

import android.content.Context;
import android.util.Log;

import com.alraro.lollicam.FeatureFlags;
import com.alraro.lollicam.data.ContentInfo;
import com.alraro.lollicam.data.ContentItem;
import com.alraro.lollicam.database.PixbeeDatabaseHelper;
import com.alraro.lollicam.database.tables.CategoryTable;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.ApiInfoModel;
import com.alraro.lollicam.models.CategoryModel;
import com.alraro.lollicam.models.ContentBundle;
import com.alraro.lollicam.models.ContentPack;
import com.alraro.lollicam.models.ItemRealmMigration;
import com.alraro.lollicam.models.RealmItemModel;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseManager {

    private final static String TAG = "d";
    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile DatabaseManager instance = null;

    /**
     * Null until configure runs.
     */
    private RealmConfiguration realmConfiguration;

    private DatabaseManager() {
    }

    /**
     * The first check skips the lock once the instance exists; the second, inside the lock, stops
     * two threads racing on the first call from each creating one.
     */
    public static DatabaseManager getInstance() {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    instance = new DatabaseManager();
                }
            }
        }
        return instance;
    }

    /**
     * The schema version and ItemRealmMigration let an existing file at an older version be
     * migrated when opened, and the module limits the schema to the classes ItemModule defines.
     */
    public void configure() {
        realmConfiguration = new RealmConfiguration.Builder().name("com.prinics.lollicam.realm.items")
                .schemaVersion(FeatureFlags.REALM_SCHEMA_VERSION).migration(new ItemRealmMigration()).modules(new ItemModule()).build();
    }

    /**
     * Copies categories and their items from the SQL tables into Realm, then empties the SQL
     * category table. When the SQL side has no categories, neither store is touched.
     */
    public void migrateCategoriesFromSql(Context context) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "migrationCategoriesFromSQL start");
        }

        List<CategoryModel> categories = CategoryTable.loadCategories(context, false);
        Map<String, com.alraro.lollicam.models.ContentItem> map =
                PixbeeDatabaseHelper.getInstance(context).getAllItemsMap();

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "migrationCategoriesFromSQL from " + categories.size() + " " + map.size());
        }

        if (categories.size() > 0) {
            // Filling info
            for (CategoryModel category : categories) {
                if (category.getItems() != null) {
                    for (com.alraro.lollicam.models.ContentItem item : category.getItems()) {
                        // An item found in the all-items map takes its status, publish date and
                        // type from that entry. It also gets an extraInfo key from buildKey, so
                        // category "cat1" with item "item7" gives "cat1:item7". Items missing from
                        // the map keep their own values.
                        com.alraro.lollicam.models.ContentItem header = map.get(item.getItemId());
                        if (header != null) {
                            item.setExtraInfo(ItemRealm.buildKey(category.getCategoryId(), item.getItemId()));
                            item.setStatus(header.getStatus());
                            item.setPublishedAt(header.getPublishedAt());
                            item.setItemType(header.getItemType());
                        }
                    }
                }
            }

            // Making collection
            RealmList<CategoryRealm> collection = new RealmList<>();

            for (CategoryModel categoryModel : categories) {
                collection.add(CategoryRealm.fromModel(categoryModel));
            }

            // Refreshing to DB
            Realm realmTransaction = Realm.getInstance(realmConfiguration);
            realmTransaction.beginTransaction();
            // Every stored CategoryRealm is deleted before the copy, in the same transaction, so
            // the migrated set replaces earlier data instead of adding to it.
            realmTransaction.delete(CategoryRealm.class);
            realmTransaction.copyToRealm(collection);

            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "migrationCategoriesFromSQL finish " + collection.size());
            }

            realmTransaction.commitTransaction();
            realmTransaction.close();

            // delete table
            CategoryTable.deleteAll(context);
        }

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "migrationCategoriesFromSQL end");
        }
    }

    /**
     * Sets the tag on every ItemRealm whose name equals id; name holds the model's item id (see
     * ItemRealm.fromModel). With no match the transaction commits nothing.
     */
    public void updateItemTag(String id, String type) {
        Realm realm = Realm.getInstance(realmConfiguration);

        realm.beginTransaction();

        RealmResults<ItemRealm> items = realm.where(ItemRealm.class).equalTo("name", id).findAll();
        for (ItemRealm item : items) {
            if (item != null) {
                item.setTag(type);
            }
        }

        realm.commitTransaction();
        realm.close();
    }

    /**
     * Matches on the title field, which holds the category id. The model is built before close
     * because a managed Realm object can't be read once its Realm is closed.
     */
    public CategoryModel getCategoryByTitle(String title) {
        Realm realm = Realm.getInstance(realmConfiguration);

        CategoryRealm categoryRealm = realm.where(CategoryRealm.class)
                                           .equalTo("title", title).findFirst();

        if (null != categoryRealm) {
            CategoryModel categoryModel = CategoryRealm.toModel(categoryRealm);
            realm.close();
            return categoryModel;
        }

        realm.close();

        return null;
    }

    /**
     * Replaces all stored bundles, packs and items with those in apiInfoModel while keeping state
     * for each item. Each incoming item is looked up by uuid in the current data before anything
     * is deleted, so the lookups must stay ahead of the deletes below.
     */
    public void updateCategories(ApiInfoModel apiInfoModel) {
        SLLog.logDebug(TAG, "updateCategories");
        Realm realm = Realm.getInstance(realmConfiguration);

        realm.beginTransaction();
        try {

        for (ContentBundle bundle : apiInfoModel.categories) {
            int i = 0;
            for (RealmItemModel item : (RealmList<RealmItemModel>) bundle.getItems()) {
                RealmItemModel existItem = realm.where(RealmItemModel.class)
                                                .equalTo("uuid", item.getUuid())
                                                .findFirst();
                // For a known uuid, a changed updatedAt resets the download status to
                // need_download, otherwise the stored status is kept; the favorite flag is carried
                // over either way. A new uuid starts as need_download and not favorite.
                if (null != existItem) {
                    if (existItem.getUpdatedAt() != item.getUpdatedAt()) {
                        Log.d(TAG, "update item status " + item.getUuid() + ":" + existItem.getDownloadStatus()
                                + "=>need_download");
                        item.setDownloadStatus("need_download");
                    } else {
                        Log.d(TAG, "exist item status " + item.getUuid() + ":" + existItem.getDownloadStatus());
                        item.setDownloadStatus(existItem.getDownloadStatus());
                    }
                    item.setFavorite(existItem.isFavorite());
                } else {
                    Log.d(TAG, "new item status " + item.getUuid() + ":need_download");
                    item.setDownloadStatus("need_download");
                    item.setFavorite(false);
                }
                // numStickers receives the item's position, restarting at 0 for each bundle, so a
                // bundle of three items gets 0, 1 and 2.
                item.setNumStickers(i++);
            }
        }

        // Filter packs get the same merge and the same position numbering as the bundles above.
        for (ContentPack contentPack : apiInfoModel.filters) {
            int i = 0;
            for (RealmItemModel item : (RealmList<RealmItemModel>) contentPack.getItems()) {
                RealmItemModel existItem = realm.where(RealmItemModel.class)
                                                .equalTo("uuid", item.getUuid())
                                                .findFirst();

                if (null != existItem) {
                    if (existItem.getUpdatedAt() != item.getUpdatedAt()) {
                        Log.d(TAG, "update item status " + item.getUuid() + ":" + existItem.getDownloadStatus()
                                + "=>need_download");
                        item.setDownloadStatus("need_download");
                    } else {
                        Log.d(TAG, "exist item status " + item.getUuid() + ":" + existItem.getDownloadStatus());
                        item.setDownloadStatus(existItem.getDownloadStatus());
                    }
                    item.setFavorite(existItem.isFavorite());
                } else {
                    Log.d(TAG, "new item status " + item.getUuid() + ":need_download");
                    item.setDownloadStatus("need_download");
                    item.setFavorite(false);
                }
                item.setNumStickers(i++);
            }
        }

        // To clear the stored categories, filters and items
        realm.delete(ContentBundle.class);
        realm.delete(ContentPack.class);
        realm.delete(RealmItemModel.class);

        // To copy some update
        realm.copyToRealm(apiInfoModel.categories);
        // Copying the bundles and packs also stores the items in their lists, which now carry the
        // merged status and favorite values.
        realm.copyToRealm(apiInfoModel.filters);

        realm.commitTransaction();
        } finally {
            // A transaction is still open here only if something threw before the commit;
            // cancelling discards the deletes and any partial copy.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }
    }

    /**
     * Keeps a bundle when filtering is off, or when its countries list is empty, contains "ALL",
     * or contains the locale from SLConfig.
     */
    public List<ContentInfo> getCategories(boolean noLocaleFiltering) {
        final String locale = SLConfig.getLocale();

        Realm realm = Realm.getInstance(realmConfiguration);
        RealmResults<ContentBundle> categories = realm.where(ContentBundle.class)
                                                      .findAll();
        List<ContentInfo> contentInfoList = new ArrayList<>();

        if (null != categories) {
            for (ContentBundle bundle : categories) {
                if (noLocaleFiltering ||
                    bundle.getCountries().size() == 0 ||
                    bundle.getCountries().contains("ALL") ||
                    bundle.getCountries().contains(locale)) {
                    contentInfoList.add(new ContentInfo(bundle));
                }
            }
        }

        realm.close();

        return contentInfoList;
    }

    /**
     * Returns null when no bundle has that title.
     */
    public ContentInfo findCategoryDataByTitle(String title) {
        Realm realm = Realm.getInstance(realmConfiguration);

        ContentBundle bundle = realm.where(ContentBundle.class)
                                    .equalTo("title", title)
                                    .findFirst();

        ContentInfo contentInfo = null;

        if (null != bundle) {
            contentInfo = new ContentInfo(bundle);
        }

        realm.close();

        return contentInfo;
    }

    /**
     * Reads only the first ContentPack found and returns its favorite items in list order. The
     * list is empty when no pack is stored.
     */
    public List<ContentItem> getSelectedItems() {
        Realm realm = Realm.getInstance(realmConfiguration);

        ContentPack pack = realm.where(ContentPack.class)
                                .findFirst();

        List<ContentItem> contentItemList = new ArrayList<>();

        if (null != pack) {
            for (RealmItemModel item : (RealmList<RealmItemModel>) pack.getItems()) {
                if (item.isFavorite()) {
                    contentItemList.add(new ContentItem(item));
                }
            }
        }

        realm.close();

        return contentItemList;
    }

    /**
     * Complement of getSelectedItems over the same first pack: the items not marked favorite.
     */
    public List<ContentItem> getUnselectedItems() {
        Realm realm = Realm.getInstance(realmConfiguration);

        ContentPack pack = realm.where(ContentPack.class)
                                .findFirst();

        List<ContentItem> contentItemList = new ArrayList<>();

        if (null != pack) {
            for (RealmItemModel item : (RealmList<RealmItemModel>) pack.getItems()) {
                if (!item.isFavorite()) {
                    contentItemList.add(new ContentItem(item));
                }
            }
        }

        realm.close();

        return contentItemList;
    }

    /**
     * Counts every item of the first pack, favorite or not, and gives 0 when there is no pack.
     */
    public int countItems() {
        Realm realm = Realm.getInstance(realmConfiguration);

        ContentPack pack = realm.where(ContentPack.class)
                                .findFirst();

        int count = 0;

        if (null != pack) {
            count = pack.getItems().size();
        }

        realm.close();

        return count;
    }

    /**
     * Stores the selection as the item's favorite flag, which updateCategories carries over on
     * refresh. An unknown uuid leaves the data unchanged.
     */
    public void setItemSelected(String itemUuid, boolean isSelected) {
        Realm realm = Realm.getInstance(realmConfiguration);

        realm.beginTransaction();

        RealmItemModel item = realm.where(RealmItemModel.class)
                                   .equalTo("uuid", itemUuid)
                                   .findFirst();

        if (null != item) {
            item.setFavorite(isSelected);
        }

        realm.commitTransaction();
        realm.close();
    }

    /**
     * Writes statusStr to every item with that uuid; updateCategories keeps this value on refresh
     * unless the item's updatedAt has changed.
     */
    public void updateItemStatus(String uuidStr, String statusStr) {
        Realm realm = Realm.getInstance(realmConfiguration);

        realm.beginTransaction();

        RealmResults<RealmItemModel> items = realm.where(RealmItemModel.class)
                                                  .equalTo("uuid", uuidStr)
                                                  .findAll();

        if (null != items) {
            for (RealmItemModel item : items) {
                if (item != null) {
                    item.setDownloadStatus(statusStr);
                }
            }
        }

        realm.commitTransaction();
        realm.close();
    }

}
