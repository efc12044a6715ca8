package com.alraro.lollicam.database2;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.v;

import com.alraro.lollicam.models.ContentItem;

import java.util.Date;

/**
 * Stored form of a ContentItem, with most fields kept under other names. fromModel and toModel
 * define the mapping and must stay mirrored.
 */
public class ItemRealm extends RealmObject implements v {

    public String name;
    public String filePath;
    public String url;
    public Date createdAt;

    public int minVersion;
    public int maxVersion;
    public int level;
    public int sortIndex;

    public String description;
    public String category;
    public String tag;
    public String itemId;

    public ItemRealm() {
        // Set up Realm-managed proxy instances
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).i();
        }
    }

    /**
     * Joins category and id, e.g. ("stickers", "42") gives "stickers:42". A null part appears as
     * "null".
     */
    public static String buildKey(String category, String id) {
        return category + ":" + id;
    }

    /**
     * itemId gets the extra info, which is the buildKey key during SQL migration. name gets the
     * item id, filePath the type, url the title and createdAt the publish date. category gets the
     * thumbnail URL, minVersion vungleAd and maxVersion priority. sortIndex gets the slot number,
     * tag the status, description the detect option and level the sort order.
     */
    public static ItemRealm fromModel(ContentItem item) {
        ItemRealm realmItem = new ItemRealm();

        realmItem.setItemId(item.getExtraInfo());

        realmItem.b(item.getItemId());
        realmItem.c(item.getItemType());
        realmItem.d(item.getTitle());
        realmItem.a(item.getPublishedAt());

        realmItem.e(item.getThumbnailUrl());
        realmItem.a(item.getVungleAd());
        realmItem.b(item.getPriority());
        realmItem.c(item.getSlotNo());

        realmItem.f(item.getStatus());
        realmItem.g(item.getDetectOption());
        realmItem.d(item.getSortOrder());

        return realmItem;
    }

    /**
     * Mirror of fromModel. Any field added to one must be added to the other, or it is lost on a
     * round trip.
     */
    public static ContentItem toModel(ItemRealm realmItem) {
        ContentItem item = new ContentItem();

        item.setExtraInfo(realmItem.a());

        item.setItemId(realmItem.b());
        item.setItemType(realmItem.c());
        item.setTitle(realmItem.d());
        item.setPublishedAt(realmItem.e());

        item.setThumbnailUrl(realmItem.f());
        item.setVungleAd(realmItem.g());
        item.setPriority(realmItem.h());
        item.setSlotNo(realmItem.u_());

        item.setStatus(realmItem.j());
        item.setDetectOption(realmItem.k());
        item.setSortOrder(realmItem.l());

        return item;
    }

    @Override
    public String a() {
        return itemId;
    }

    @Override
    public void a(int minVersion) {
        this.minVersion = minVersion;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    @Override
    public void a(Date timestamp) {
        this.createdAt = timestamp;
    }

    @Override
    public String b() {
        return name;
    }

    @Override
    public void b(int maxVersion) {
        this.maxVersion = maxVersion;
    }

    @Override
    public void b(String name) {
        this.name = name;
    }

    @Override
    public String c() {
        return filePath;
    }

    @Override
    public void c(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    @Override
    public void c(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public String d() {
        return url;
    }

    @Override
    public void d(int level) {
        this.level = level;
    }

    @Override
    public void d(String url) {
        this.url = url;
    }

    @Override
    public Date e() {
        return createdAt;
    }

    @Override
    public void e(String category) {
        this.category = category;
    }

    @Override
    public String f() {
        return category;
    }

    /**
     * tag holds the item status; DatabaseManager.updateItemTag writes it through this setter.
     */
    @Override
    public void f(String tag) {
        this.tag = tag;
    }

    @Override
    public int g() {
        return minVersion;
    }

    @Override
    public void g(String description) {
        this.description = description;
    }

    @Override
    public int h() {
        return maxVersion;
    }

    @Override
    public String j() {
        return tag;
    }

    @Override
    public String k() {
        return description;
    }

    @Override
    public int l() {
        return level;
    }

    @Override
    public int u_() {
        return sortIndex;
    }

}
