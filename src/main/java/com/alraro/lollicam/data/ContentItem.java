package com.alraro.lollicam.data;

import com.alraro.lollicam.models.RealmItemModel;

import java.util.List;

/**
 * Flat copy of an item's fields, with public members that callers edit directly.
 */
public class ContentItem {

	public String id;
	public String title;
	public String description;
	public String imageUrl;
	public String videoUrl;
	public String iconUrl;
	public String checksum;
	public String localPath;
	public boolean enabled;
	public List<String> tagList;
	
	public int width;
	public int height;
	public int duration;
	public int priority;
	public int category;
	public boolean premium;
	public boolean expired = false;
	public int index;
	public long fileSize;

	public ContentItem() {}

	/**
	 * Copies fields from the model; tagList and localPath stay null and expired stays false.
	 * checksum carries the model's download status, which the slots read as "normal",
	 * "downloading", "need_download" and so on. Both image URLs are the thumbnail, and videoUrl is
	 * the item's zip file. index is the item's place in its list, which DatabaseManager stores
	 * as numStickers.
	 */
	public ContentItem(RealmItemModel model) {
		id = model.getUuid();
		title = model.getTitle();
		description = model.getDescription();
		checksum = model.getDownloadStatus();
		imageUrl = model.getThumbnail();
		width = model.getWidth();
		height = model.getHeight();
		duration = model.getDuration();
		priority = model.getPriority();
		category = model.getCategory();
		premium = model.isPremium();
		videoUrl = model.getZipFile();
		fileSize = model.getFileSize();
		iconUrl = model.getThumbnail();
		enabled = model.isEnabled();
		index = model.getNumStickers();
	}
}
