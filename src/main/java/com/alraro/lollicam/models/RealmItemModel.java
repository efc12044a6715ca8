/*
 * Realm-stored item record that Gson can also fill, with its snake_case JSON keys mapped onto
 * public fields. Because it extends RealmObject, Realm persists its fields. isFavorite,
 * downloadStatus and slotNo carry no @SerializedName, so Gson matches them by their Java names.
 * uuid, width, height, duration, priority, category, premium, fileSize and enabled have getters
 * only; the remaining fields have both getters and setters.
 */
package com.alraro.lollicam.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class RealmItemModel extends RealmObject {

    /**
     * uuid has no setter, so it is filled through Gson or direct field access.
     */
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
    @SerializedName("updated_at")
    public long updatedAt;
    @SerializedName("width")
    public int width;
    @SerializedName("height")
    public int height;
    @SerializedName("duration")
    public int duration;
    @SerializedName("priority")
    public int priority;
    @SerializedName("category")
    public int category;
    @SerializedName("premium")
    public boolean premium;
    /**
     * file_size is a long, so sizes beyond the int range still fit.
     */
    @SerializedName("file_size")
    public long fileSize;
    @SerializedName("enabled")
    public boolean enabled;
    /**
     * These three have no JSON key annotation and are matched by their Java names.
     */
    public boolean isFavorite;
    public String downloadStatus;
    public int slotNo;

    /**
     * Public no-argument constructor, which Realm requires to create instances.
     */
    public RealmItemModel() {
    }

    /**
     * Reads through the getters, not the fields, and covers only uuid through isFavorite; width,
     * height, duration, priority, category, premium, fileSize, enabled and slotNo are not printed.
     */
    @Override
    public String toString() {
        // The labels are the JSON keys. num_filters comes from getNumFilters() and status from getStatus().
        return "[uuid:" + getUuid() + ", title:" + getTitle() + ", description:" + getDescription()
            + ", thumbnail:" + getThumbnail() + ", zip_file:" + getZipFile() + ", num_stickers:" + getNumStickers()
            + ", num_effects:" + getNumEffects() + ", num_bgms:" + getNumBgms() + ", num_filters:" +  this.getNumFilters()
            + ", num_masks:" +  this.getNumMasks() + ", has_trigger:" + this.isHasTrigger() + ", status:" + this.getStatus()
            + ", updated_at:" + this.getUpdatedAt() + ", downloadStatus:" + this.getDownloadStatus() + "isFavorite:" + this.isFavorite() + ", ]";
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getZipFile() {
		return zipFile;
	}

	public void setZipFile(String zipFile) {
		this.zipFile = zipFile;
	}

	public int getNumStickers() {
		return numStickers;
	}

	public void setNumStickers(int numStickers) {
		this.numStickers = numStickers;
	}

	public int getNumEffects() {
		return numEffects;
	}

	public void setNumEffects(int numEffects) {
		this.numEffects = numEffects;
	}

	public int getNumBgms() {
		return numBgms;
	}

	public void setNumBgms(int numBgms) {
		this.numBgms = numBgms;
	}

	public int getNumFilters() {
		return numFilters;
	}

	public void setNumFilters(int numFilters) {
		this.numFilters = numFilters;
	}

	public int getNumMasks() {
		return numMasks;
	}

	public void setNumMasks(int numMasks) {
		this.numMasks = numMasks;
	}

	public boolean isHasTrigger() {
		return hasTrigger;
	}

	public void setHasTrigger(boolean hasTrigger) {
		this.hasTrigger = hasTrigger;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getDuration() {
		return duration;
	}

	public int getPriority() {
		return priority;
	}

	public int getCategory() {
		return category;
	}

	public boolean isPremium() {
		return premium;
	}

	public long getFileSize() {
		return fileSize;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(String downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	/**
	 * The getter is named isFavorite() after the field, and its setter is setFavorite, not
	 * setIsFavorite.
	 */
	public boolean isFavorite() {
		return isFavorite;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	public int getSlotNo() {
		return slotNo;
	}

	public void setSlotNo(int slotNo) {
		this.slotNo = slotNo;
	}
}
