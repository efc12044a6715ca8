package com.alraro.lollicam.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.data.ContentInfo;
import com.alraro.lollicam.data.ContentItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SlotAdaptersTest {
	private MainActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).create().get();
	}

	private static ContentItem item(String id, String status) {
		ContentItem item = new ContentItem();
		item.id = id;
		item.title = id;
		item.imageUrl = "file:///thumbs/" + id + ".png";
		item.checksum = status;
		return item;
	}

	private static ContentInfo category(String title, ContentItem... items) {
		ContentInfo info = new ContentInfo();
		info.contentId = title;
		info.title = title;
		info.items = new ArrayList<>(Arrays.asList(items));
		return info;
	}

	/** Lays the list out (again) as the slot screens do, so every row is bound. */
	private static RecyclerView layout(RecyclerView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1500, 1500);
		return list;
	}

	private static View row(RecyclerView list, int position, int id) {
		return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
	}

	private static int icon(RecyclerView list, int position, int id) {
		return shadowOf(((ImageView) row(list, position, id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void filterListShowsDownloadStateAndSelection() {
		List<ContentItem> favorites = Arrays.asList(item("fav", "normal"));
		List<ContentItem> filters = Arrays.asList(item("f1", "need_download"), item("f2", "downloading"), item("f3", "normal"));
		FilterSlotAdapter adapter = new FilterSlotAdapter(activity, filters, favorites);
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
		list.setAdapter(adapter);
		layout(list);

		assertEquals(4, adapter.getItemCount());
		assertEquals(View.VISIBLE, row(list, 0, R.id.viewFilterDivider).getVisibility());
		assertEquals(R.drawable.lol_filter_download, icon(list, 1, R.id.imageViewItemStatus));
		assertEquals(R.drawable.filter_loading_thumbnail, icon(list, 2, R.id.imageViewItemStatus));
		assertEquals(View.INVISIBLE, row(list, 3, R.id.imageViewItemStatus).getVisibility());

		adapter.selectFilterById("f3");
		adapter.selectFilterById("no-such-filter");
		layout(list);
		assertEquals("f3", adapter.getSelectedItem().id);
		assertEquals(R.drawable.lol_filter_select, icon(list, 3, R.id.imageViewItemStatus));
		assertEquals(Typeface.BOLD, ((TextView) row(list, 3, R.id.item_title)).getTypeface().getStyle());

		// no filters downloaded yet: one placeholder row
		FilterSlotAdapter empty = new FilterSlotAdapter(activity, new ArrayList<ContentItem>(), favorites);
		assertEquals(1, empty.getItemCount());
	}

	@Test
	public void stickerCategoriesAndGrids() {
		List<ContentInfo> categories = Arrays.asList(
				category("Favorite", item("s1", "normal")),
				category("Amway", item("a1", "need_download"), item("a2", "normal")),
				category("PEPSI", item("p1", "normal"), item("p2", "normal")),
				category("Geo", item("g1", "need_download")),
				category("Party", item(null, "normal"), item("q1", "normal")));

		CategoryListAdapter tabs = new CategoryListAdapter(activity, categories);
		RecyclerView tabList = new RecyclerView(activity);
		tabList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
		tabList.setAdapter(tabs);
		layout(tabList);
		assertEquals(R.drawable.contents_favorite, icon(tabList, 0, R.id.imageViewCategory));
		assertEquals("Amway", ((TextView) row(tabList, 1, R.id.item_title)).getText().toString());
		assertEquals(View.VISIBLE, row(tabList, 2, R.id.imageViewCategoryNew).getVisibility());
		tabs.setSelectedPosition(1);
		layout(tabList);
		assertEquals(View.GONE, row(tabList, 0, R.id.item_indicator).getVisibility());
		assertEquals(View.VISIBLE, row(tabList, 1, R.id.item_indicator).getVisibility());

		ItemSlotPagerAdapter pager = new ItemSlotPagerAdapter(activity, categories);
		FrameLayout container = new FrameLayout(activity);
		// Amway: [download all, marketing, a1, a2]
		RecyclerView amway = layout((RecyclerView) pager.instantiateItem(container, 1));
		assertEquals(4, amway.getAdapter().getItemCount());
		assertEquals(ItemSlotGridAdapter.VIEW_TYPE_MARKETING, amway.getAdapter().getItemViewType(1));
		assertEquals(View.VISIBLE, row(amway, 1, R.id.marketing_button).getVisibility());
		assertEquals(3, pager.slotIndexOf(1, "a2"));
		assertEquals(1, pager.itemIndexOf(1, 3));
		assertEquals(2, pager.autoDownloadTarget(1));
		assertEquals(R.drawable.lol_thumbnail_download, icon(amway, 2, R.id.item_status));
		pager.selectItem(1, 3);
		layout(amway);
		assertEquals(View.VISIBLE, row(amway, 3, R.id.item_selected).getVisibility());
		pager.deselectItem(1, 1);
		layout(amway);
		assertEquals(View.INVISIBLE, row(amway, 3, R.id.item_selected).getVisibility());

		// the single pepsi cell, as tall as the item panel; geo always shows four slots
		RecyclerView pepsi = layout((RecyclerView) pager.instantiateItem(container, 2));
		assertEquals(1, pepsi.getAdapter().getItemCount());
		assertEquals(activity.getItemFragmentHeight(), row(pepsi, 0, R.id.viewPepsiRoot).getLayoutParams().height);
		RecyclerView geo = layout((RecyclerView) pager.instantiateItem(container, 3));
		assertEquals(4, geo.getAdapter().getItemCount());
		assertEquals(View.VISIBLE, row(geo, 0, R.id.item_status).getVisibility());
		assertEquals(View.INVISIBLE, row(geo, 3, R.id.item_status).getVisibility());

		// an invite finds its sticker past one that came without an id
		assertEquals(1, pager.slotIndexOf(4, "q1"));
	}
}
