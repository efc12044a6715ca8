/*
 * Converts a stored ContentBundle into a plain object: scalar fields are copied, the bundle's
 * countries become tags, and each stored item is wrapped as a ContentItem. pinnedItems and
 * fallbackItems are left null by both constructors.
 */
package com.alraro.lollicam.data;

import com.alraro.lollicam.models.ContentBundle;
import com.alraro.lollicam.models.RealmItemModel;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

public class ContentInfo {
	public String contentId;
	public String title;
	public String thumbnailUrl;
	public String previewUrl;
	public boolean enabled;
	public long timestamp;
	public List<String> tags;
	public List<ContentItem> items;
	public List<ContentItem> pinnedItems;
	public List<ContentItem> fallbackItems;
	
	public ContentInfo() {
		// empty
	}
	
	public ContentInfo(ContentBundle contentBundle) {
		contentId = contentBundle.getUuid();
		title = contentBundle.getTitle();
		enabled = contentBundle.isEnabled();
		timestamp = contentBundle.getTimestamp();
		thumbnailUrl = contentBundle.getThumbnailUrl();
		previewUrl = contentBundle.getPreviewUrl();
		
		tags = new ArrayList<>();
		// Tags are the bundle's countries, copied one by one into a plain ArrayList.
		for (String tag : (RealmList<String>) contentBundle.getCountries()) {
			tags.add(tag);
		}
		
		items = new ArrayList<>();
		// Each item's index is forced to its position in the list, so the third model reports
		// index 2 even if its numStickers differs.
		for (int i = 0; i < contentBundle.getItems().size(); i++) {
			ContentItem contentItem = new ContentItem((RealmItemModel) contentBundle.getItems().get(i));
			if (contentItem.index != i) {
				contentItem.index = i;
			}
			items.add(contentItem);
		}
	}
}
