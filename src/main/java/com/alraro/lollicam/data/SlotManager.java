/*
 * Keeps an ordered list of item slots capped at maxSlots, 3 in auto mode and 1 otherwise, and
 * evicts the oldest when a new slot would exceed the cap. It also tracks an active slot whose item
 * has priority above 0, a selected slot, and the timed and flagged states. List access happens
 * under the list's own monitor. SlotItemData is an inner class, made through createSlot.
 */
package com.alraro.lollicam.data;

import android.content.Context;
import android.support.annotation.NonNull;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class SlotManager {

	private final List<SlotItemData> slots;
	private final ItemVariantA fallbackVariant;
	/**
	 * Set when an added slot's item has priority above 0; re-picked when that slot is removed, and
	 * null after clearSlots.
	 */
	private SlotItemData activeSlot = null;
	private SlotItemData selectedSlot = null;
	private ContentItem primaryItem;
	private ContentItem selectedItem;
	private boolean timed = false;
	private boolean autoMode = false;
	private int maxSlots = 1;
	/**
	 * Turned on by adding a premium item and only turned off through setFlagged.
	 */
	private boolean flagged = false;
	private final Context context;
	
	public SlotManager(Context context) {
		this.context  = context;
		this.slots = new ArrayList<>();
		this.fallbackVariant = null;
		selectedItem = null;

		autoMode = AppPreferences.getInstance(context).isMultiStickerMode();
		if (autoMode) {
			maxSlots = 3; // 3 is default count for auto mode
		} else {
			maxSlots = 1;
		}
	}

	public void setAutoMode(boolean autoMode) {
		this.autoMode = autoMode;
		if (this.autoMode) {
			this.maxSlots = 3; // 3 is default count for auto mode
			clearIfInvalid();
		} else {
			this.maxSlots = 1;
		}
	}
	
	public void clearIfInvalid() {
		synchronized (slots) {
			boolean invalid = false;
			for(SlotItemData slot : slots) {
				if (slot.isInvalid()) {
					invalid = true;
					break;
				}
			}
			
			// One invalid slot clears the whole list; clearSlots takes the same monitor again,
			// which Java locks allow.
			if (invalid) {
				clearSlots();
			}
		}
	}
	
	public boolean isAutoMode() {
		return autoMode;
	}

	public ContentItem getPrimaryItem() {
		return primaryItem;
	}

	public boolean isEmptyWithPrimary() {
		return slots.size() == 0 && primaryItem != null;
	}

	/**
	 * Sets timed when any current slot has priority above 0; it never resets timed to false.
	 */
	public void setSelectedItem(ContentItem item) {
		this.selectedItem = item;
		synchronized(slots) {
			for(SlotItemData slot : slots) {
				if (slot.item.priority > 0) {
					this.timed = true;
				}
			}
		}
	}

	public boolean isTimed() {
		return timed;
	}

	public void setSelectedSlot(SlotItemData slot) {
		selectedSlot = slot;
	}

	public SlotItemData getSelectedSlot() {
		return selectedSlot;
	}

	public void clearSelectedSlot() {
		selectedSlot = null;
	}

	/**
	 * Returns null when there was room, otherwise the evicted slot. With a cap of 3 and slots A,
	 * B, C, adding D removes and returns A, leaving B, C, D.
	 */
	public SlotItemData addSlot(@NonNull SlotItemData slot) {
		if (slot.item.priority > 0) {
			timed = false;
		}

		if (slot.item.premium) {
			flagged = true;
		}
		
		synchronized (slots) {
			if (slots.size() < maxSlots) {
				slots.add(slot);
				updateActiveSlot(slot);
				return null;
			} else {
				// full: drop the oldest slot and hand it back
				SlotItemData popSlot = slots.remove(0);
				updateActiveAfterRemoval(popSlot);
				slots.add(slot);
				updateActiveSlot(slot);
				return popSlot;
			}
		}
	}

	public SlotItemData removeSlot(int index) {
		synchronized (slots) {
			// An index at or past the end returns null and changes nothing.
			if (slots.size() > index) {
				SlotItemData slot = slots.remove(index);
				updateActiveAfterRemoval(slot);
				
				if (slots.size() == 0) {
					timed = false;
				}
				return slot;
			}
			return null;
		}
	}

	public void clearSlots() {
		synchronized (slots) {
			activeSlot = null;
			timed = false;
			slots.clear();
		}
	}

	/**
	 * When the active slot was removed, the loop walks from the end to the front and overwrites on
	 * each match. The frontmost slot with priority above 0 becomes active, or none does.
	 */
	private void updateActiveAfterRemoval(SlotItemData slot) {
		synchronized (slots) {
			if (activeSlot != null && activeSlot.equals(slot)) {
				activeSlot = null;
				for(int i = slots.size() - 1; i >= 0; i--) {
					if (slots.get(i).item.priority > 0) {
						activeSlot = slots.get(i);
					}
				}
			}
		}
	}

	/**
	 * A new slot becomes active only if its item has priority above 0; otherwise the previous
	 * active slot stays.
	 */
	private void updateActiveSlot(@NonNull SlotItemData slot) {
		if (slot.item == null) {
			return;
		}

		if (slots.size() == 1) {
			if (slot.item.priority > 0) {
				activeSlot = slot;
			}
		} else {
			if (slot.item.priority > 0) {
				activeSlot = slot;
			}
		}
	}

	public SlotItemData getActiveSlot() {
		return activeSlot;
	}
	
	/**
	 * Returns the index of the first slot matching both kind and position, or -1.
	 */
	public int indexOfSlot(int kind, int position) {
		synchronized (slots) {
			for(int i = 0; i < slots.size(); i++) {
				SlotItemData slot = slots.get(i);
				if (slot.kind == kind && slot.position == position) {
					return i;
				}
			}
		}
		
		return -1;
	}
	
	public boolean isSelectedSlot(int kind, int position) {
		SlotItemData slot = selectedSlot;
		return (slot != null && slot.kind == kind && slot.position == position);
	}
	
	public boolean hasRemoteSlot() {
		synchronized (slots) {
			if (slots.size() > 0) {
				for (SlotItemData slot : slots) {
					// Slots whose item id starts with "ID_" count as remote.
					if (slot.item.id != null && slot.item.id.startsWith("ID_")) {
						return true;
					}
				}
			}
			return false;
		}
	}
	
	public int getSlotCount() {
		synchronized (slots) {
			return slots.size();
		}
	}
	
	public List<SlotItemData> getSlots() {
		synchronized (slots) {
			// Returns the backing list itself; the lock covers only the return, not later use by
			// the caller.
			return slots;
		}
	}

	/**
	 * Gives one entry per slot, in slot order. Items with an "ID_" id map to the doodling dir +
	 * folder name + "/" + checksum; all others map to their downloaded folder, images dir + id.
	 */
	public String[] getSlotPaths() {
		synchronized (slots) {
			String[] slotFiles = new String[slots.size()];
			for(int i = 0; i < slotFiles.length; i++) {
				if (slots.get(i).item.id != null && slots.get(i).item.id.startsWith("ID_")) {
					slotFiles[i] = FileUtils.getDoodlingDir() +
							com.alraro.lollicam.models.ContentItem.stripIdPrefix(slots.get(i).item.id) +
							"/" + slots.get(i).item.checksum;
				} else {
					slotFiles[i] = FileUtils.getImagesDir() + slots.get(i).item.id;
				}
			}
			return slotFiles;
		}
	}
	
	public SlotItemData getSlot(int index) {
		synchronized (slots) {
			if (index < slots.size() && index >= 0) {
				return slots.get(index);
			}
			return null;
		}
	}
	
	public boolean hasTimedSlot() {
		synchronized (slots) {
			for(SlotItemData slot : slots) {
				if (slot.item.priority > 0) {
					return true;
				}
			}
			return false;
		}
	}
	
	public boolean hasSpecialSlot() {
		synchronized (slots) {
			for(SlotItemData slot : slots) {
				// Any slot whose item has a positive width or height counts.
				if (slot.item.width > 0 || slot.item.height > 0) {
					return true;
				}
			}
			return false;
		}
	}
	
	public boolean isFlagged() {
		return flagged;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public ContentItem getSelectedItem() {
		return selectedItem;
	}

	/**
	 * A slot's item plus its kind and position, which default to -1; isInvalid treats a kind of -3
	 * or a negative position as invalid.
	 */
	public class SlotItemData {
		@NonNull
		public final ContentItem item;
		public ItemVariantB variant = null;
		public int kind = -1;
		public int position = -1;

		public SlotItemData(@NonNull ContentItem item, int kind, int position) {
			this.item = item;
			this.kind = kind;
			this.position = position;
			SLLog.logDebug("SlotItemData", "create " + kind + " " + position);
		}

		public boolean isInvalid() {
			return (kind == -3 | position < 0);
		}
	}

	/**
	 * Builds the inner slot bound to this manager, so callers need no outer-instance syntax.
	 */
	public SlotItemData createSlot(@NonNull ContentItem item, int kind, int position) {
		return new SlotItemData(item, kind, position);
	}
}
