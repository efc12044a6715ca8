/*
 * Holds one content entry read from JSON by Gson. Each @SerializedName field takes the value under
 * its snake_case key, and the unannotated fields (extraInfo, label, priority, sortOrder,
 * lockStatus, detectStatus) are matched by their own Java names under Gson's default naming. Some
 * accessor pairs are aliases over one field: setIconImage and setThumbnailUrl both write
 * thumbnailUrl, and setUpdatedAt and setPublishedAt both write publishedAt. The static
 * stripIdPrefix helper turns an item id string into a bare string for callers.
 */
package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ContentItem {


    /**
     * label has a setter but no getter, so once set it leaves the object only through direct field
     * access within this class.
     */
    private String extraInfo;
    private String label;

    @SerializedName("key_id") private int keyId;
    @SerializedName("item_type") private String itemType;
    @SerializedName("id") private String itemId;
    @SerializedName("thumbnail_url") private String thumbnailUrl;
    @SerializedName("slot_no") private int slotNo;
    @SerializedName("title") private String title;
    @SerializedName("price_tier") private int priceTier;
    private int priority;
    /**
     * startDate and expireDate have no accessors and are only printed by toString; they stay null
     * when the JSON has no such key.
     */
    @SerializedName("start_date") private Date startDate = null;
    @SerializedName("expire_date") private Date expireDate = null;
    /**
     * The minimum and maximum app versions are plain ints, so an absent key leaves 0.
     */
    @SerializedName("min_app_version") private int minAppVersion;
    @SerializedName("max_app_version") private int maxAppVersion;
    private int sortOrder;
    @SerializedName("zip_url") private String zipUrl;
    @SerializedName("thumbnail_cdn") private String thumbnailCdn;
    @SerializedName("status") private String status;
    @SerializedName("published_at") private Date publishedAt;

    @SerializedName("vungle_ad") private int vungleAd;
    @SerializedName("detectOption") private String detectOption;
    private int lockStatus;
    private int detectStatus;

    /**
     * These public flags have no annotation, so Gson maps them by field name; a payload without
     * "featured" or "downloaded" keys leaves them false.
     */
    public boolean featured = false;
    public boolean downloaded = false;

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getExtraInfo() {
        return this.extraInfo;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        // Labels use the alternate names rather than the JSON keys: thumbnailUrl prints as
        // iconImage, thumbnailCdn as iconUrl, startDate and expireDate as beginDate and endDate,
        // and publishedAt as updatedAt. extraInfo, label, priority, sortOrder, lockStatus,
        // detectStatus, vungleAd, detectOption and both flags are not printed.
        return "[keyId:" + keyId + ", itemType:" + itemType + ", itemId:" + itemId + ", iconImage:" + thumbnailUrl
            + ", slotNo:" + slotNo + ", title:" + title + ", priceTier:" + priceTier + ", beginDate:"
            + startDate + ", endDate:" + expireDate + ", minAppVersion:" + minAppVersion + ", maxAppVersion:"
            + maxAppVersion + ", zipUrl:" + zipUrl + ", iconUrl:" + thumbnailCdn + ", updatedAt:" + publishedAt
            + ", status:" + status + "]";
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getSlotNo() {
        return slotNo;
    }

    public void setSlotNo(int slotNo) {
        this.slotNo = slotNo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    // Price tier
    public int getPriceTier() {
        return priceTier;
    }

    /**
     * Returns the same value as getUpdatedAt, since both read publishedAt.
     */
    public Date getPublishedAt() { return publishedAt; }

    // iconImage is thumbnail_url and updatedAt is published_at (see toString).
    public String getIconImage() {
        return thumbnailUrl;
    }

    /**
     * Writes the same field as setThumbnailUrl, so whichever of the two is called last wins.
     */
    public void setIconImage(String iconImage) {
        this.thumbnailUrl = iconImage;
    }

    public Date getUpdatedAt() {
        return publishedAt;
    }

    /**
     * Writes the same field as setPublishedAt, so the later of the two calls decides the value.
     */
    public void setUpdatedAt(Date updatedAt) {
        this.publishedAt = updatedAt;
    }

    public int getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(int lockStatus) {
        this.lockStatus = lockStatus;
    }

    public int getDetectStatus() {
        return detectStatus;
    }

    public void setDetectStatus(int detectStatus) {
        this.detectStatus = detectStatus;
    }

    public void setPublishedAt(Date publishedAt) {
        this.publishedAt = publishedAt;
    }

    // status
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getVungleAd() {
        return vungleAd;
    }

    public void setVungleAd(int vungleAd) {
        this.vungleAd = vungleAd;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getDetectOption() {
        return detectOption;
    }

    public void setDetectOption(String detectOption) {
        this.detectOption = detectOption;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Removes every "ID_" substring, not only a leading one. For example, "ID_42" gives "42" and
     * "A_ID_B" gives "A_B", while null gives an empty string rather than null.
     */
    public static String stripIdPrefix(String itemId) {
        return itemId != null ? itemId.replace("ID_", "") : "";
    }
}
