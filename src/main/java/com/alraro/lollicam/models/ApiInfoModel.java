/*
 * Gson target for an API info payload: key, name, description, status and update time, plus a list
 * of ContentBundle categories and a list of ContentPack filters, both held in Realm lists.
 * toString gives a one-line summary for logs.
 */
package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;

public class ApiInfoModel {

    @SerializedName("api_key")
    public String apiKey;

    @SerializedName("name")
    public String name;

    @SerializedName("description")
    public String description;

    @SerializedName("status")
    public String status;

    /**
     * Kept as a long; it stays 0 when the JSON omits the key.
     */
    @SerializedName("last_updated_at")
    public long lastUpdatedAt;

    @SerializedName("categories")
    public RealmList<ContentBundle> categories;

    @SerializedName("filters")
    public RealmList<ContentPack> filters;

    /**
     * Lists appear as their size only, and -1 marks a null list, so an empty list (0) and a
     * missing one read differently.
     */
    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("api_key:");
        builder.append(apiKey);
        builder.append(", ");
        builder.append("name:");
        builder.append(name);
        builder.append(", ");
        builder.append("description:");
        builder.append(description);
        builder.append(", ");
        builder.append("status:");
        builder.append(status);
        builder.append(", ");
        builder.append("last_updated_at:");
        builder.append(lastUpdatedAt);
        builder.append(", ");
        builder.append("categories:");
        builder.append(categories != null ? categories.size() : -1);
        builder.append(", ");
        builder.append("filters:");
        builder.append(filters != null ? filters.size() : -1);
        builder.append("]");

        return builder.toString();
    }
}
