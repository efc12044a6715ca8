/*
 * Stores one content entry as a Realm object and converts it to and from the models ContentItem.
 * fromModel and toModel map the same pairs of fields in opposite directions, under Realm names
 * that differ from the model's. buildKey forms the category-scoped key that DatabaseManager puts
 * into extraInfo before conversion, which ends up in itemId here.
 */
package com.alraro.lollicam.database2;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import com.alraro.lollicam.models.ContentItem;

import java.util.Date;

public class ItemRealm extends RealmObject {

    /**
     * Holds the model's item id; DatabaseManager.updateItemTag queries on this field.
     */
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
    /**
     * Holds the model's status; updateItemTag overwrites it.
     */
    public String tag;
    /**
     * Holds the model's extraInfo, which the SQL migration sets to a buildKey value.
     */
    public String itemId;

    public ItemRealm() {
        // Set up Realm-managed proxy instances
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).i();
        }
    }

    /**
     * Joins the parts with a colon and no escaping, so category "a" and id "b" give "a:b". A null
     * part becomes the text "null" through string concatenation, giving "null:b".
     */
    public static String buildKey(String category, String id) {
        return category + ":" + id;
    }

    /**
     * Returns an unmanaged object. Item id goes to name, type to filePath, title to url, publish
     * date to createdAt, thumbnail URL to category, vungleAd to minVersion, priority to
     * maxVersion, slot to sortIndex, status to tag, detect option to description and sort order to
     * level.
     */
    public static ItemRealm fromModel(ContentItem item) {
        ItemRealm realmItem = new ItemRealm();

        realmItem.setItemId(item.getExtraInfo());

        realmItem.setName(item.getItemId());
        realmItem.setFilePath(item.getItemType());
        realmItem.setUrl(item.getTitle());
        realmItem.setCreatedAt(item.getPublishedAt());

        realmItem.setCategory(item.getThumbnailUrl());
        realmItem.setMinVersion(item.getVungleAd());
        realmItem.setMaxVersion(item.getPriority());
        realmItem.setSortIndex(item.getSlotNo());

        realmItem.setTag(item.getStatus());
        realmItem.setDescription(item.getDetectOption());
        realmItem.setLevel(item.getSortOrder());

        return realmItem;
    }

    /**
     * Inverse of fromModel, so a model converted there and back keeps every field in that mapping;
     * no other ContentItem field is set here.
     */
    public static ContentItem toModel(ItemRealm realmItem) {
        ContentItem item = new ContentItem();

        item.setExtraInfo(realmItem.getItemId());

        item.setItemId(realmItem.getName());
        item.setItemType(realmItem.getFilePath());
        item.setTitle(realmItem.getUrl());
        item.setPublishedAt(realmItem.getCreatedAt());

        item.setThumbnailUrl(realmItem.getCategory());
        item.setVungleAd(realmItem.getMinVersion());
        item.setPriority(realmItem.getMaxVersion());
        item.setSlotNo(realmItem.getSortIndex());

        item.setStatus(realmItem.getTag());
        item.setDetectOption(realmItem.getDescription());
        item.setSortOrder(realmItem.getLevel());

        return item;
    }

    public String getItemId() {
        return itemId;
    }

    public void setMinVersion(int minVersion) {
        this.minVersion = minVersion;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setCreatedAt(Date timestamp) {
        this.createdAt = timestamp;
    }

    public String getName() {
        return name;
    }

    public void setMaxVersion(int maxVersion) {
        this.maxVersion = maxVersion;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getUrl() {
        return url;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getMinVersion() {
        return minVersion;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getMaxVersion() {
        return maxVersion;
    }

    public String getTag() {
        return tag;
    }

    public String getDescription() {
        return description;
    }

    public int getLevel() {
        return level;
    }

    public int getSortIndex() {
        return sortIndex;
    }

}
