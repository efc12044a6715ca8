/*
 * Pairs a ContentItem with placement data; which fields matter depends on the constructor used.
 */
package com.alraro.lollicam.data;

public class ItemSlot {
	private ContentItem item;
	private int startIndex;
	private int endIndex;
	private boolean repeated = false;
	private boolean ranged;
	private int order = -1;

	/**
	 * Explicit index range; ranged stays false.
	 */
	public ItemSlot(ContentItem item, int start, int end) {
		this.item = item;
		this.startIndex = start;
		this.endIndex = end;
		this.ranged = false;
	}

	/**
	 * Marked ranged, with both indices left at 0.
	 */
	public ItemSlot(ContentItem item, boolean repeated) {
		this.item = item;
		this.repeated = repeated;
		this.ranged = true;
	}

	/**
	 * Sets an order and leaves ranged false; order stays -1 when this constructor is not used.
	 */
	public ItemSlot(ContentItem item, boolean repeated, int order) {
		this.item = item;
		this.repeated = repeated;
		this.order = order;
	}

	public ContentItem getItem() {
		return item;
	}
	
	public int getStartIndex() {
		return startIndex;
	}
	
	public int getEndIndex() {
		return endIndex;
	}
	
	public boolean isRanged() {
		return ranged;
	}
	
	public boolean isRepeated() {
		return repeated;
	}

	public int getOrder() {
		return order;
	}
}
