package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.t;

public class RealmItemModel extends RealmObject implements t {

    @SerializedName("uuid")
    public String uuid;
    @SerializedName("title")
    public String title;
    @SerializedName("description")
    public String description;
    @SerializedName("thumbnail")
    public String thumbnail;
    @SerializedName("zip_file")
    public String zipFile;
    @SerializedName("num_stickers")
    public int numStickers;
    @SerializedName("num_effects")
    public int numEffects;
    @SerializedName("num_bgms")
    public int numBgms;
    @SerializedName("num_filters")
    public int numFilters;
    @SerializedName("num_masks")
    public int numMasks;
    @SerializedName("has_trigger")
    public boolean hasTrigger;
    @SerializedName("status")
    public String status;
    /**
     * updatedAt is a long, so Gson needs a JSON number for updated_at; a date string will not
     * parse into it.
     */
    @SerializedName("updated_at")
    public long updatedAt;
    /**
     * isFavorite, downloadStatus and slotNo carry no JSON key, so Gson binds them by field name.
     */
    public boolean isFavorite;
    public String downloadStatus;
    public int slotNo;

    /**
     * Realm needs a public no-argument constructor to build instances.
     */
    public RealmItemModel() {
    }

    @Override
    public String toString() {
        // The labels are the JSON keys. num_filters comes from s_() and status from t_().
        return "[uuid:" + a() + ", title:" + b() + ", description:" + c()
            + ", thumbnail:" + d() + ", zip_file:" + e() + ", num_stickers:" + f()
            + ", num_effects:" + g() + ", num_bgms:" + h() + ", num_filters:" +  this.s_()
            + ", num_masks:" +  this.j() + ", has_trigger:" + this.k() + ", status:" + this.t_()
            + ", updated_at:" + this.m() + ", downloadStatus:" + this.n() + "isFavorite:" + this.o() + ", ]";
    }

	@Override
	public String a() {
		return uuid;
	}

	@Override
	public String b() {
		return title;
	}

	/**
	 * Overloads share names across fields: a(String) sets title, a(int) numStickers, a(boolean)
	 * hasTrigger, a(long) updatedAt. Changing a parameter type silently binds the call to a
	 * different field.
	 */
	@Override
	public void a(String title) {
		this.title = title;
	}

	@Override
	public String c() {
		return description;
	}

	@Override
	public void b(String description) {
		this.description = description;
	}

	@Override
	public String d() {
		return thumbnail;
	}

	@Override
	public void c(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	@Override
	public String e() {
		return zipFile;
	}

	@Override
	public void d(String zipFile) {
		this.zipFile = zipFile;
	}

	@Override
	public int f() {
		return numStickers;
	}

	@Override
	public void a(int numStickers) {
		this.numStickers = numStickers;
	}

	@Override
	public int g() {
		return numEffects;
	}

	@Override
	public void b(int numEffects) {
		this.numEffects = numEffects;
	}

	@Override
	public int h() {
		return numBgms;
	}

	@Override
	public void c(int numBgms) {
		this.numBgms = numBgms;
	}

	@Override
	public int s_() {
		return numFilters;
	}

	@Override
	public void d(int numFilters) {
		this.numFilters = numFilters;
	}

	@Override
	public int j() {
		return numMasks;
	}

	@Override
	public void e(int numMasks) {
		this.numMasks = numMasks;
	}

	@Override
	public boolean k() {
		return hasTrigger;
	}

	@Override
	public void a(boolean hasTrigger) {
		this.hasTrigger = hasTrigger;
	}

	@Override
	public String t_() {
		return status;
	}

	@Override
	public void e(String status) {
		this.status = status;
	}

	@Override
	public long m() {
		return updatedAt;
	}

	@Override
	public void a(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	@Override
	public String n() {
		return downloadStatus;
	}

	@Override
	public void f(String downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	@Override
	public boolean o() {
		return isFavorite;
	}

	@Override
	public void b(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	@Override
	public int p() {
		return slotNo;
	}

	@Override
	public void f(int slotNo) {
		this.slotNo = slotNo;
	}
}
