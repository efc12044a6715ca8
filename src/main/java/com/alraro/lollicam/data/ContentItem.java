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
	 */
	public ContentItem(RealmItemModel model) {
		id = model.getId();
		title = model.getTitle();
		description = model.getDescription();
		checksum = model.getChecksum();
		imageUrl = model.getImageUrl();
		width = model.getWidth();
		height = model.getHeight();
		duration = model.getDuration();
		priority = model.getPriority();
		category = model.getCategory();
		premium = model.isPremium();
		videoUrl = model.getVideoUrl();
		fileSize = model.getFileSize();
		iconUrl = model.getIconUrl();
		enabled = model.isEnabled();
		index = model.getIndex();
	}
}
