package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Realm entity with the same fields and JSON keys as ContentBundle. Access goes through the
 * short-named accessors, which override interface methods.
 */
public class ContentPack extends RealmObject implements io.realm.o {

    @SerializedName("uuid")
    public String uuid;

    @SerializedName("title")
    public String title;

    @SerializedName("is_bundle")
    public boolean isBundle;

    @SerializedName("updated_at")
    public long updatedAt;

    @SerializedName("description")
    public String description;

    @SerializedName("status")
    public String status;

    @SerializedName("countries")
    public RealmList<String> countries;

    @SerializedName("items")
    public RealmList<RealmItemModel> items;


    /**
     * Realm needs this public no-argument constructor.
     */
    public ContentPack() {
    }

    /**
     * Uses the accessors, not the fields, so a Realm-managed instance prints its stored values. A
     * null item list prints -1.
     */
    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("uuid:");
        builder.append(a());
        builder.append(", ");
        builder.append("title:");
        builder.append(b());
        builder.append(", ");
        builder.append("is_bundle:");
        builder.append(c());
        builder.append(", ");
        builder.append("updated_at: ");
        builder.append(d());
        builder.append(", ");
        builder.append("description: ");
        builder.append(e());
        builder.append(", ");
        builder.append("status: ");
        builder.append(f());
        builder.append(", ");
        builder.append("countries: ");
        builder.append(g());
        builder.append(", ");
        builder.append("items:");
        builder.append(h() != null ? h().size() : -1);
        builder.append("]");

        return builder.toString();
    }

    @Override
    public String a() {
        return uuid;
    }

    @Override
    public String b() {
        return title;
    }

    @Override
    public void a(String title) {
        this.title = title;
    }

    @Override
    public boolean c() {
        return isBundle;
    }

    @Override
    public void a(boolean isBundle) {
        this.isBundle = isBundle;
    }

    @Override
    public long d() {
        return updatedAt;
    }

    @Override
    public void a(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public String e() {
        return description;
    }

    @Override
    public void b(String description) {
        this.description = description;
    }

    @Override
    public String f() {
        return status;
    }

    @Override
    public void c(String status) {
        this.status = status;
    }

    @Override
    public RealmList g() {
        return countries;
    }

    @Override
    public void a(RealmList countries) {
        this.countries = countries;
    }

    @Override
    public RealmList h() {
        return items;
    }
}
