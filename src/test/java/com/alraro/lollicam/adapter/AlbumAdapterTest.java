package com.alraro.lollicam.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alraro.lollicam.R;
import com.alraro.lollicam.models.MediaContentsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumAdapterTest {
	private static final long DAY = 24L * 3600 * 1000;

	private static MediaContentsModel media(String name, String mime, Date createdAt) {
		MediaContentsModel model = new MediaContentsModel();
		model.setPath("/album/" + name);
		model.setThumbnailPath("/album/thumb_" + name);
		model.setContentsType(mime);
		model.setCreatedAt(createdAt);
		return model;
	}

	@Test
	public void gridAndFeedWithDayHeadersBannerAndMultiDelete() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Date day2 = new Date(1700000000000L);
		Date day1 = new Date(day2.getTime() - DAY);
		final List<MediaContentsModel> contents = new ArrayList<>();
		contents.add(media("a.jpg", "image/jpeg", day2));
		contents.add(media("b.gif", "image/gif", day2));
		contents.add(media("c.mp4", "video/mp4", day1));
		contents.add(media("d.bin", "application/octet-stream", day1));
		final List<String> calls = new ArrayList<>();
		AlbumAdapter.AlbumListener listener = new AlbumAdapter.AlbumListener() {
			public void onItemClicked(int position) { calls.add("click " + position); }
			public void onItemLongClicked(int position) { calls.add("long " + position); }
			public void onItemSelectionChanged(int position, boolean selected) { calls.add("select " + position + " " + selected); }
		};
		View banner = new View(activity);
		final AlbumAdapter adapter = new AlbumAdapter(activity, contents, listener, banner);

		// [placeholder, day2, a, b, day1, c, d]: the unknown type gets the empty row type
		int[] types = {0, 4, 1, 2, 4, 3, 0};
		assertEquals(types.length, adapter.getItemCount());
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i], adapter.getItemViewType(i));
		}

		RecyclerView list = new RecyclerView(activity);
		final GridLayoutManager grid = new GridLayoutManager(activity, 3);
		// as the album page lays it out: headers and the leading row take a full grid row
		grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override public int getSpanSize(int position) { return adapter.isHeaderAt(position) || position == 0 ? grid.getSpanCount() : 1; }
		});
		list.setLayoutManager(grid);
		adapter.setSpanCount(3);
		list.setAdapter(adapter);
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();

		// the banner sits in the leading row; the day header shows its date
		assertSame(list.findViewHolderForAdapterPosition(0).itemView, banner.getParent());
		assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(day2),
				((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.thumb_header_view)).getText().toString());
		View cellA = list.findViewHolderForAdapterPosition(2).itemView;
		cellA.findViewById(R.id.thumb_container).performClick();
		cellA.findViewById(R.id.thumb_container).performLongClick();

		// selection mode: the day header's select marks its whole day
		adapter.toggleSelectionMode();
		shadowOf(Looper.getMainLooper()).idle();
		list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.thumb_select).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(adapter.isItemSelected(2) && adapter.isItemSelected(3));
		assertFalse(adapter.isItemSelected(5));
		assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.thumb_select).getVisibility());
		assertEquals("[click 2, long 2, select 2 true, select 3 true]", calls.toString());

		// deleting both items of a day drops its header too, and shrinks the caller's list
		adapter.removeContent(1);
		adapter.removeContent(0);
		assertEquals(2, contents.size());
		assertEquals(4, adapter.getItemCount());
		assertTrue(adapter.isHeaderAt(1));
		assertEquals(3, adapter.getItemViewType(2));

		// the one-column feed takes the banner along
		adapter.setSpanCount(1);
		grid.setSpanCount(1);
		shadowOf(Looper.getMainLooper()).idle();
		list.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(list.findViewHolderForAdapterPosition(0).itemView, banner.getParent());
	}
}
