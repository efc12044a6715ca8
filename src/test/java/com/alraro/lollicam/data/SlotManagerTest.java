/*
 * Exercises SlotManager's list of sticker slots in both modes, with the mode set in AppPreferences
 * before the manager is created. In multi-sticker mode three slots are kept, a fourth pushes out
 * the first one added, and the newest becomes active. In single mode each add replaces the slot.
 * tearDown turns multi-sticker mode back off so the stored preference does not carry into the next
 * test.
 */
package com.alraro.lollicam.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.utils.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlotManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		AppPreferences.getInstance(context).setMultiStickerMode(false);
	}

	@Test
	public void multiStickerModeHoldsThreeSlotsAndPushesOutTheOldest() {
		AppPreferences.getInstance(context).setMultiStickerMode(true);
		SlotManager slots = new SlotManager(context);

		SlotManager.SlotItemData a = slots.createSlot(item("ID_1", 1), 0, 0);
		SlotManager.SlotItemData b = slots.createSlot(item("local_b", 0), 0, 1);
		SlotManager.SlotItemData c = slots.createSlot(item("ID_3", 2), 1, 0);
		assertNull(slots.addSlot(a));
		assertNull(slots.addSlot(b));
		assertNull(slots.addSlot(c));
		assertSame(c, slots.getActiveSlot());

		SlotManager.SlotItemData d = slots.createSlot(item("ID_4", 3), 1, 1);
		// addSlot returns the slot it pushed out. a was added first, so it goes, leaving b, c and
		// d, with d at index 2 for the pair (1, 1) it was created with.
		assertSame(a, slots.addSlot(d));
		assertSame(d, slots.getActiveSlot());
		assertEquals(2, slots.indexOfSlot(1, 1));

		// removing the active slot hands over to the first remaining timed slot
		assertSame(d, slots.removeSlot(2));
		assertSame(c, slots.getActiveSlot());

		// the renderer gets each item's folder: a downloaded item's is named by its id
		FileUtils.init(context);
		String[] paths = slots.getSlotPaths();
		assertEquals(2, paths.length);
		assertEquals(FileUtils.getImagesDir() + "local_b", paths[0]);
		// The item id ID_3 yields a folder named 3 under the doodling directory.
		assertTrue(paths[1].startsWith(FileUtils.getDoodlingDir() + "3/"));
	}

	@Test
	public void singleModeReplacesTheSlotAndAnInvalidSlotClearsAll() {
		SlotManager slots = new SlotManager(context);
		slots.addSlot(slots.createSlot(item("ID_1", 0), 0, 0));
		slots.addSlot(slots.createSlot(item("ID_2", 0), 0, 1));
		// In single mode the second add replaced the first.
		assertEquals(1, slots.getSlotCount());

		// A slot created with -1 as its last number, followed by switching auto mode on, leaves no
		// slot at all.
		slots.addSlot(slots.createSlot(item("ID_3", 0), 0, -1));
		slots.setAutoMode(true);
		assertEquals(0, slots.getSlotCount());
	}

	private static ContentItem item(String id, int priority) {
		ContentItem item = new ContentItem();
		item.id = id;
		item.priority = priority;
		item.checksum = "normal";
		return item;
	}
}
