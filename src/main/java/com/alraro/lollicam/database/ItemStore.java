package com.alraro.lollicam.database;

import android.content.Context;

import com.alraro.lollicam.data.ContentItem;
import com.alraro.lollicam.database2.DatabaseManager;

/**
 * Saves an item's status. The status travels in ContentItem.checksum (as ContentsDownloader
 * writes it) and is stored for the item id (the Realm item's uuid) in Realm.
 */
public class ItemStore {

    private static ItemStore instance;

    private final Context context;

    private ItemStore(Context context) {
        this.context = context;
    }

    public static synchronized ItemStore getInstance(Context context) {
        if (instance == null) {
            instance = new ItemStore(context.getApplicationContext());
        }
        return instance;
    }

    public void save(ContentItem item) {
        if (item == null || item.id == null) {
            return;
        }
        DatabaseManager.getInstance().updateItemStatus(item.id, item.checksum);
    }
}
