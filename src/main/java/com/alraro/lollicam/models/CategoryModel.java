/*
 * Gson model of a content category: slot number, title, price tier, background colour, a web link,
 * and lists of ContentItem stickers and watermarks. The constructor starts every list empty,
 * hasItem searches the item list by id, and the nested WebLinkModel holds the block read from
 * weblink_info.
 */
package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CategoryModel {

    @SerializedName("id")
    private String categoryId;

    @SerializedName("slot_no")
    private int categoryNo;

    @SerializedName("title")
    private String title;

    @SerializedName("price_tier")
    private int priceTier;

    @SerializedName("items")
    private List<ContentItem> items;

    @SerializedName("bgcolor")
    private String bgColor;

    @SerializedName("watermarks")
    private List<ContentItem> watermarks;

    @SerializedName("weblink_info")
    private WebLinkModel webLink;

    /**
     * Has no accessor in this class; it appears only in toString.
     */
    private int keyId;

    /**
     * The pending lists have no accessors here and start empty from the constructor.
     */
    private List<ContentItem> pendingItems;

    private List<ContentItem> pendingWatermarks;


    /**
     * Gson uses a no-arg constructor when one exists, so a category whose JSON lacks items or
     * watermarks keeps these empty lists instead of null; an explicit JSON null still replaces
     * them.
     */
    public CategoryModel() {
        items = new ArrayList<>();
        watermarks = new ArrayList<>();

        pendingItems = new ArrayList<>();
        pendingWatermarks = new ArrayList<>();
    }


    /**
     * Lists print as their size, with -1 for null; the web link prints through
     * WebLinkModel.toString.
     */
    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        builder.append("[keyId:");
        builder.append(keyId);
        builder.append(", categoryId:");
        builder.append(categoryId);
        builder.append(", categoryNo:");
        builder.append(categoryNo);
        builder.append(", title:");
        builder.append(title);
        builder.append(", priceTier:");
        builder.append(priceTier);
        builder.append(", items:");
        builder.append(items != null ? items.size() : -1);
        builder.append(", bgColor:");
        builder.append(bgColor);
        builder.append(", watermarks:");
        builder.append(watermarks != null ? watermarks.size() : -1);

        builder.append(", web_link:");
        builder.append(webLink);
        builder.append("]");

        return builder.toString();
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public int getCategoryNo() {
        return categoryNo;
    }

    public void setCategoryNo(int categoryNo) {
        this.categoryNo = categoryNo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPriceTier() {
        return priceTier;
    }

    public void setPriceTier(int priceTier) {
        this.priceTier = priceTier;
    }

    public List<ContentItem> getItems() {
        return items;
    }

    /**
     * Accepts null; hasItem then answers false and toString prints -1 for items.
     */
    public void setItems(List<ContentItem> items) {
        this.items = items;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public List<ContentItem> getWatermarks() {
        return watermarks;
    }

    public void setWatermarks(List<ContentItem> watermarks) {
        this.watermarks = watermarks;
    }

    public WebLinkModel getWebLink() {
        return webLink;
    }

    public void setWebLink(WebLinkModel webLink) {
        this.webLink = webLink;
    }

    /**
     * Linear scan that compares each item's id to itemId with equals and stops at the first match;
     * a null list gives false. Example: ids a, b, c and itemId b return true after two
     * comparisons, while d returns false after three.
     */
    public boolean hasItem(String itemId) {
        if(items == null) {
            return false;
        }

        boolean has = false;
        for(ContentItem item : items) {
            if(item.getItemId().equals(itemId)) {
                has = true;
                break;
            }
        }
        return has;
    }

    /**
     * Link block under the weblink_info key: button text and colour, the link, its type and a
     * market URL.
     */
    public static class WebLinkModel {

        @SerializedName("text")
        public String text;

        @SerializedName("bgcolor")
        public String bgColor;

        @SerializedName("link")
        public String link;

        @SerializedName("link_type")
        public String linkType;

        @SerializedName("market_url")
        public String marketUrl;


        /**
         * Leaves out bgColor; joins text, link, linkType and marketUrl with single spaces,
         * printing null for unset fields.
         */
        @Override
        public String toString() {
            return text + " " + link+ " " + linkType+ " " + marketUrl;
        }
    }
}
