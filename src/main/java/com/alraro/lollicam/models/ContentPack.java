/*
 * Realm-persisted pack parsed from JSON by Gson, holding a uuid, title, bundle flag, update time,
 * description, status, country strings and RealmItemModel items. It is the element type of the
 * filters list in ApiInfoModel.
 */
package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Realm entity with the same fields and JSON keys as ContentBundle. Access goes through the
 * accessors. (ContentBundle also has enabled, thumbnail_url and preview_url.)
 */
public class ContentPack extends RealmObject {

    @SerializedName("uuid")
    public String uuid;

    @SerializedName("title")
    public String title;

    @SerializedName("is_bundle")
    public boolean isBundle;

    /**
     * Exposed through getTimestamp and setTimestamp.
     */
    @SerializedName("updated_at")
    public long updatedAt;

    @SerializedName("description")
    public String description;

    @SerializedName("status")
    public String status;

    /**
     * Plain strings; the getter and setter use a raw RealmList type.
     */
    @SerializedName("countries")
    public RealmList<String> countries;

    @SerializedName("items")
    public RealmList<RealmItemModel> items;


    /**
     * Public no-arg constructor, which Realm and Gson both need to create instances.
     */
    public ContentPack() {
    }

    /**
     * Summary built from the getters; items appear as a count, -1 when null, and countries through
     * RealmList.toString.
     */
    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("uuid:");
        builder.append(getUuid());
        builder.append(", ");
        builder.append("title:");
        builder.append(getTitle());
        builder.append(", ");
        builder.append("is_bundle:");
        builder.append(isBundle());
        builder.append(", ");
        builder.append("updated_at: ");
        builder.append(getTimestamp());
        builder.append(", ");
        builder.append("description: ");
        builder.append(getDescription());
        builder.append(", ");
        builder.append("status: ");
        builder.append(getStatus());
        builder.append(", ");
        builder.append("countries: ");
        builder.append(getCountries());
        builder.append(", ");
        builder.append("items:");
        builder.append(getItems() != null ? getItems().size() : -1);
        builder.append("]");

        return builder.toString();
    }

    public String getUuid() {
        return uuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isBundle() {
        return isBundle;
    }

    /**
     * Named setBundle, not setIsBundle; it writes the is_bundle field.
     */
    public void setBundle(boolean isBundle) {
        this.isBundle = isBundle;
    }

    public long getTimestamp() {
        return updatedAt;
    }

    public void setTimestamp(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public RealmList getCountries() {
        return countries;
    }

    public void setCountries(RealmList countries) {
        this.countries = countries;
    }

    /**
     * Items can be read but not replaced, since there is no setter.
     */
    public RealmList getItems() {
        return items;
    }
}
