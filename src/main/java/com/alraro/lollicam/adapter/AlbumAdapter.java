/*
 * Builds the rows of an album list from an ordered list of MediaContentsModel entries and binds
 * them to RecyclerView holders. The constructor flattens contents into items: a leading
 * placeholder row that hosts footerView, then a date header whenever the day changes, then one row
 * per content. Because of this, positions in items and in contents differ, and findItemIndex and
 * getContentIndex translate between them. spanCount switches every holder between a one-column
 * mode (preview URIs, aspect-ratio sizing, muted looping video) and a grid mode (display URIs,
 * square cells, duration label). Selection lives on each AlbumItem, is shown only while
 * selectionMode is on, and is reported to the AlbumListener by item position.
 */
package com.alraro.lollicam.adapter;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.alraro.lollicam.R;
import com.alraro.lollicam.base.ThreadUtils;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.MediaContentsModel;
import com.alraro.lollicam.utils.DateTimeUtils;
import com.alraro.lollicam.utils.DateUtils;
import com.alraro.lollicam.utils.DensityUtils;
import com.alraro.lollicam.utils.NetworkUtils;
import com.alraro.lollicam.view.TextureVideoView;
import com.alraro.lollicam.widget.SquareLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter {
	private final Context context;
	/**
	 * Caller's list, held by reference; removeContent removes from it, so it must stay in the same
	 * order as the content rows of items.
	 */
	private final List<MediaContentsModel> contents;
	/**
	 * Flattened rows actually shown: placeholder, headers and content rows, in that order per day;
	 * every adapter position indexes this list, not contents.
	 */
	private final List<AlbumItem> items = new ArrayList<>();
	private final DateFormat dateFormat;

	private AlbumListener listener;

	/**
	 * Read by every holder at bind and click time; changing it only takes effect on views through
	 * the notifyDataSetChanged in toggleSelectionMode.
	 */
	private boolean selectionMode = false;
	/**
	 * 1 means the one-column list mode; any other value is treated as grid mode by every holder,
	 * which decides padding, URI choice and whether cells are square.
	 */
	private int spanCount = 1;
	private int sidePadding = -1;
	private int bottomPadding = -1;
	private int thumbPadding = -1;

	/**
	 * The placeholder holder's container that currently hosts footerView, or null; kept so
	 * setSpanCount can detach the banner before rows are rebound.
	 */
	private RelativeLayout overlayView;
	/**
	 * Banner view moved into whichever placeholder holder is bound last; it can have only one
	 * parent, so it is detached before each move.
	 */
	private View footerView;

	@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHolder((BaseViewHolder) holder, position);
	}

	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	/**
	 * Delegates to recycleHolder, which only calls the base implementation; video holders cancel
	 * their pending retry on their next bind, not here.
	 */
	@Override public void onViewRecycled(RecyclerView.ViewHolder holder) {
		recycleHolder((BaseViewHolder) holder);
	}

	/**
	 * Pixel paddings are read once here: side and bottom for list mode, thumbPadding on all four
	 * sides for grid mode.
	 */
	public AlbumAdapter(Context context, List<MediaContentsModel> contents, AlbumListener listener, View footerView) {
		this.context = context;
		this.contents = contents;
		this.listener = listener;
		this.footerView = footerView;

		this.sidePadding = context.getResources().getDimensionPixelSize(R.dimen.album_feedview_padding_side);
		this.bottomPadding = context.getResources().getDimensionPixelSize(R.dimen.album_feedview_padding_bottom);
		this.thumbPadding = context.getResources().getDimensionPixelSize(R.dimen.album_thumview_padding);

		// Example: contents dated Mon, Mon, Tue give items placeholder, header Mon, c0, c1, header
		// Tue, c2, which is 6 rows. Empty contents give no rows at all, not even the placeholder.
		if (!contents.isEmpty()) {
			items.add(new AlbumItem(true));
			items.add(new AlbumItem(contents.get(0).getCreatedAt()));
			items.add(new AlbumItem(contents.get(0)));
		}
		// Starts at 1 because the first content and its header were added above; a header is
		// inserted only when a content's day differs from the one before it, so contents are
		// expected to be grouped by day.
		for (int i = 1; i < contents.size(); i++) {
			if (!DateUtils.isSameDay(contents.get(i - 1).getCreatedAt(), contents.get(i).getCreatedAt())) {
				items.add(new AlbumItem(contents.get(i).getCreatedAt()));
			}
			items.add(new AlbumItem(contents.get(i)));
		}
		dateFormat = DateFormat.getDateInstance(DateFormat.FULL);

		if (SLConfig.isLoggingEnabled()) {
			// The header figure is items minus contents, so it also counts the placeholder row: 3
			// for the example above (two dates plus the placeholder).
			SLLog.logInfo("AlbumAdapter", "count: total=" + items.size() + ", header=" + (items.size() - contents.size()) + ", thumb=" + contents.size());
		}
	}

	/**
	 * Switches between list and grid layout: the banner is detached first so the placeholder's
	 * rebind can attach it again, then all rows are rebound so every holder re-reads spanCount.
	 */
	public void setSpanCount(int spanCount) {
		if (SLConfig.isLoggingEnabled()) {
			SLLog.logDebug("AlbumAdapter", "setSpanCount " + spanCount);
		}

		if (overlayView != null) {
			overlayView.removeView(footerView);
			overlayView = null;
		}

		this.spanCount = spanCount;

		// With no contents, items is empty too, so there is nothing to rebind.
		if (contents.size() > 0) {
			notifyItemRangeChanged(0, getItemCount());
		}
	}

	@Override public int getItemCount() {
		return items.size();
	}

	@Override public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);
	}

	/**
	 * Stores the position on the item before binding, because click and selection callbacks report
	 * item.position; rows must be rebound after any shift for these positions to stay right.
	 */
	public void bindHolder(BaseViewHolder holder, int position) {
		AlbumItem item = items.get(position);
		item.position = position;
		holder.bind(item);
	}

	public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
		// Type 0 covers the placeholder and any content whose type is not recognised; it gets a
		// bare container and never reaches getLayoutRes.
		if (viewType == 0) {
			// The placeholder (or a row of unknown type) has no layout of its own: a bare container
			// that hosts footerView (the album banner) on the placeholder row.
			return new PlaceholderViewHolder(new RelativeLayout(context));
		}
		return createViewHolder(LayoutInflater.from(context).inflate(getLayoutRes(viewType), parent, false), viewType);
	}

	/**
	 * Type codes used by createHolder, getLayoutRes and createViewHolder: 4 header, 1 jpeg, 2 gif,
	 * 3 mp4, 0 placeholder or other.
	 */
	@Override public int getItemViewType(int position) {
		AlbumItem item = items.get(position);
		if (item.isHeader) {
			return 4;
		}
		else if (item.content == null) {
			// the leading placeholder row has no content: it gets the empty type 0
			return 0;
		}
		else {
			// The type is chosen by comparing the string that getLocalPath returns to these
			// MIME-type strings exactly; any other value falls through to 0.
			if (TextUtils.equals(item.content.getLocalPath(), "image/jpeg")) {
				return 1;
			}
			else if (TextUtils.equals(item.content.getLocalPath(), "image/gif")) {
				return 2;
			}
			else if (TextUtils.equals(item.content.getLocalPath(), "video/mp4")) {
				return 3;
			}
			return 0;
		}
	}

	/**
	 * Maps the same type codes to holder classes; type 0 never gets here, because createHolder
	 * handles it first.
	 */
	private BaseViewHolder createViewHolder(View view, int viewType) {
		switch (viewType) {
			case 4:
				return new HeaderViewHolder(view);
			case 1:
				return new ImageViewHolder(view, viewType);
			case 2:
				return new GifViewHolder(view, viewType);
			case 3:
				return new VideoViewHolder(view, viewType);
			default:
				return null;
		}
	}

	/**
	 * Positions past the end read as no header, which lets removeContent probe one beyond the last
	 * row; the caller must not pass a negative position.
	 */
	public boolean isHeaderAt(int position) {
		if (position >= items.size()) {
			return false;
		}
		else {
			return !items.isEmpty() && items.get(position).isHeader;
		}
	}

	/**
	 * Maps an item position to its index in contents by equality search; for the placeholder or a
	 * header row the content is null, so the result is -1 unless contents itself holds a null.
	 */
	public int getContentIndex(int position) {
		if (SLConfig.isLoggingEnabled()) {
			SLLog.logInfo("AlbumAdapter", "getIndexOfContentFromContentsList: cPos=" + contents.indexOf(items.get(position).content) + ", iPos=" + position);
		}
		return contents.indexOf(items.get(position).content);
	}

	/**
	 * Inverse of getContentIndex. The scan starts at contentIndex because every content sits at an
	 * item index at least as large as its content index. In the 6-row example, contentIndex 2
	 * scans rows 2, 3, 4 and stops at 5. The match is by reference, not equals. Returns -1 if the
	 * entry is not found; contentIndex must be a valid contents index.
	 */
	public int findItemIndex(int contentIndex) {
		int entryIndex = contentIndex;
		MediaContentsModel entry = contents.get(contentIndex);
		for (; entryIndex < items.size(); entryIndex++) {
			if (entry == items.get(entryIndex).content) {
				break;
			}
		}

		if (entryIndex >= items.size()) {
			entryIndex = -1;
		}

		if (SLConfig.isLoggingEnabled()) {
			SLLog.logInfo("AlbumAdapter", "getIndexOfContentFromItemList: cPos=" + contentIndex + ", iPos=" + entryIndex);
		}

		return entryIndex;
	}

	/**
	 * Turning selection mode off clears every item's flag, headers included; turning it on keeps
	 * flags as they were.
	 */
	public void toggleSelectionMode() {
		selectionMode = !selectionMode;
		if (!selectionMode) { // leaving selection mode clears all selections
			for (AlbumItem item : items) {
				if (item.selected) {
					// deselect
					item.selected = false;
				}
			}
		}
		// Full rebind so each holder shows or hides its select icon for the new mode.
		notifyDataSetChanged();
	}

	/**
	 * Out-of-range positions are ignored; a valid one is marked and rebound so the holder shows it
	 * as selected.
	 */
	public void selectItem(int position) {
		if (position >= 0 && position < items.size()) {
			AlbumItem item = items.get(position);
			item.selected = true;
			notifyItemChanged(position);
		}
	}

	public void deselectItem(int position) {
		if (position >= 0 && position < items.size()) {
			AlbumItem item = items.get(position);
			item.selected = false;
			notifyItemChanged(position);
		}
	}

	/**
	 * Unlike selectItem, there is no bounds check: the position must be a valid item index.
	 */
	public boolean isItemSelected(int position) {
		return items.get(position).selected;
	}

	/**
	 * Takes an index into contents, maps it to the row, and removes it from both lists so they
	 * stay aligned. Does nothing when the content is not found among the rows.
	 */
	public void removeContent(int contentPos) {
		int position = findItemIndex(contentPos);
		if (position < 0) {
			return;
		}

		if (SLConfig.isLoggingEnabled()) {
			SLLog.logDebug("AlbumAdapter", "removeAt " + contentPos + " " + position);
		}
		contents.remove(contentPos);
		items.remove(position);
		// The range rebind after the removal refreshes item.position on every following row, which
		// click callbacks depend on.
		notifyItemRemoved(position);
		notifyItemRangeChanged(position, items.size());

		// After the removal, position points at the row that followed the removed one, and negPos
		// at the row before it.
		int negPos = position - 1;
		if (isHeaderAt(negPos)) { // check position before
			// if the next item is a header or the list ends here, remove the now empty header
			if (position >= items.size() || isHeaderAt(position)) {
				// The header above had no other content before the next header or the end of the
				// list, so it is dropped too. Example: in placeholder, header Mon, c0, header Tue,
				// c1, removing c1 (row 4) leaves header Tue at row 3 with nothing after it, so it
				// goes.
				items.remove(negPos);
				notifyItemRemoved(negPos);
				notifyItemRangeChanged(negPos, items.size());
			}
		}
	}

	public void recycleHolder(BaseViewHolder holder) {
		super.onViewRecycled(holder);
	}

	/**
	 * The layout inflated for each type code; -1 is returned for a code with no layout.
	 */
	private int getLayoutRes(int viewType) {
		switch (viewType) {
			case 4:
				return R.layout.header_album_thumbnail;
			case 1:
				return R.layout.cell_album_image;
			case 2:
				return R.layout.cell_album_gif;
			case 3:
				return R.layout.cell_album_video;
			default:
				return -1;
		}
	}

	/**
	 * Callbacks receive item positions (rows of items), not contents indices; getContentIndex
	 * converts them.
	 */
	public interface AlbumListener {
		void onItemClicked(int position);

		void onItemLongClicked(int position);

		void onItemSelectionChanged(int position, boolean selected);
	}

	/**
	 * One row of the list: a placeholder (no content, no date), a date header, or a content row.
	 */
	public class AlbumItem {
		public MediaContentsModel content = null;
		public Date date = null;
		public boolean selected = false;
		/**
		 * Set on every bind from bindHolder; -1 until the row has been bound once.
		 */
		public int position = -1;
		public final boolean isHeader;

		/**
		 * The argument is ignored: this constructor always builds the non-header placeholder row
		 * with neither content nor date.
		 */
		public AlbumItem(boolean isHeader) {
			// the leading placeholder item is never treated as a header
			this.isHeader = false;
		}

		public AlbumItem(MediaContentsModel content) {
			this.content = content;
			isHeader = false;
		}

		public AlbumItem(Date date) {
			this.date = date;
			isHeader = true;
		}
	}

	/**
	 * Shared holder base: it looks up the thumbnail views, shows selection state, and turns clicks
	 * into listener calls using the bound item's position.
	 */
	public abstract class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		protected AlbumItem item;
		protected int viewType;

		protected SquareLayout squareLayout;
		protected SimpleDraweeView thumbImage;
		protected ImageView selectIcon;
		protected ImageView playIcon;
		protected FrameLayout thumbContainer;
		protected ImageView coverImage;

		protected View videoRoot;
		protected TextureVideoView videoView;
		protected View videoDescription;
		protected TextView durationText;

		public BaseViewHolder(View itemView, int viewType) {
			super(itemView);
			this.viewType = viewType;

			// Header and placeholder holders pass -1 and their root is not cast to SquareLayout,
			// so squareLayout stays null for them; content layouts must have a SquareLayout root.
			if (viewType != -1) {
				squareLayout = (SquareLayout) itemView;
			}
			thumbImage = (SimpleDraweeView) itemView.findViewById(R.id.thumb_image_view);
			selectIcon = (ImageView) itemView.findViewById(R.id.thumb_select);
			playIcon = (ImageView) itemView.findViewById(R.id.thumb_play);
			thumbContainer = (FrameLayout) itemView.findViewById(R.id.thumb_container);
			coverImage = (ImageView) itemView.findViewById(R.id.thumb_cover);

			// The video views exist only in the mp4 layout, so these fields are filled only for
			// type 3.
			if (viewType == 3) { // video
				videoRoot = itemView.findViewById(R.id.viewVideoRoot);

				videoView = (TextureVideoView) itemView.findViewById(R.id.album_feed_video_view);

				videoDescription = itemView.findViewById(R.id.viewVideoDescription);
				durationText = (TextView) itemView.findViewById(R.id.textViewDuration);
			}
		}

		/**
		 * Must run after item is set in bind, because it reads item.selected; the click listeners
		 * are also wired here on each bind.
		 */
		protected void updateSelection() {
			if (selectionMode) {
				this.selectIcon.setVisibility(View.VISIBLE);
				if (item.selected) {
					this.selectIcon.setSelected(true);
					this.coverImage.setSelected(true);
				}
				else {
					this.selectIcon.setSelected(false);
					this.coverImage.setSelected(false);
				}
			}
			else {
				this.selectIcon.setVisibility(View.GONE);
				this.squareLayout.setSelected(false);
				this.coverImage.setSelected(false);
			}
			// thumbContainer is where clicks are taken from; the holder itself handles both click
			// and long-click.
			thumbContainer.setOnClickListener(this);
			thumbContainer.setOnLongClickListener(this);
		}

		abstract void bind(AlbumItem item);

		/**
		 * In selection mode, any click flips the row's flag, updates the icons at once without a
		 * rebind, and reports the new state.
		 */
		@Override public void onClick(View v) {
			if (selectionMode) {
				item.selected = !item.selected;
				if (item.selected) {
					this.selectIcon.setSelected(true);
					this.coverImage.setSelected(true);
				}
				else {
					this.selectIcon.setSelected(false);
					this.coverImage.setSelected(false);
				}
				if (listener != null) {
					listener.onItemSelectionChanged(item.position, item.selected);
				}
			}
			else {
				// Outside selection mode, only clicks on the thumbnail container count as a normal
				// item click.
				if (v.getId() == R.id.thumb_container) {
					if (listener != null) {
						listener.onItemClicked(item.position);
					}
				}
			}
		}

		@Override public boolean onLongClick(View v) {
			if (listener != null) {
				listener.onItemLongClicked(item.position);
			}
			// Always consumes the long-click, so no normal click follows it.
			return true;
		}

		/**
		 * Null imageInfo, sent while a load is still running, leaves the view unchanged.
		 */
		protected void applyImageSize(SimpleDraweeView imageView, @Nullable ImageInfo imageInfo) {
			if (imageInfo != null) {
				// Float division keeps fractions: a 1080 by 720 image gives a ratio of 1.5.
				imageView.setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());
				// In list mode the height wraps, so the aspect ratio sets the height from the
				// width. In grid mode the image fills the square cell instead.
				if (spanCount == 1) {
					imageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
				else {
					imageView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
				}
				imageView.requestLayout();
			}
		}
	}

	/**
	 * Day header row: shows the date and, in selection mode, a control that selects or clears
	 * every row of that day.
	 */
	public class HeaderViewHolder extends BaseViewHolder {
		public TextView headerText;
		public ImageView selectView;

		public HeaderViewHolder(View itemView) {
			super(itemView, -1);

			headerText = (TextView) itemView.findViewById(R.id.thumb_header_view);
			selectView = (ImageView) itemView.findViewById(R.id.thumb_select);
		}

		/**
		 * Does not set the base item field or call updateSelection; the click handler below uses
		 * the captured item instead.
		 */
		@Override void bind(final AlbumItem item) {
			headerText.setText(dateFormat.format(item.date));

			if (!selectionMode) {
				selectView.setVisibility(View.GONE);
				selectView.setSelected(false);
			}
			else {
				selectView.setVisibility(View.VISIBLE);
				selectView.setSelected(item.selected);
			}
			// Listener is replaced on each bind so it always refers to the item this holder
			// currently shows.
			selectView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// The new state is the opposite of what the view currently displays, not of
					// item.selected.
					item.selected = !v.isSelected();
					selectView.setSelected(item.selected);

					if (item.selected) {
						// Walks forward from the header row until the next header or the end,
						// which covers exactly this day's rows; this relies on item.position being
						// current.
						for (int i = item.position + 1; i < items.size(); i++) {
							AlbumItem it = items.get(i);
							if (it.isHeader) {
								break;
							}
							if (it != null && !it.selected) {
								it.selected = true;
								// selectItem also rebinds the row so its holder shows the change;
								// the listener is told only about rows whose state actually
								// changed.
								selectItem(i);
								if (listener != null) {
									listener.onItemSelectionChanged(i, it.selected);
								}
							}
						}
					}
					else {
						// Same walk as above, clearing only rows that are selected.
						for (int i = item.position + 1; i < items.size(); i++) {
							AlbumItem it = items.get(i);
							if (it.isHeader) {
								break;
							}
							if (it != null && it.selected) {
								it.selected = false;
								deselectItem(i);
								if (listener != null) {
									listener.onItemSelectionChanged(i, it.selected);
								}
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Holder of the placeholder row: a bare container that hosts footerView (the banner), no click
	 * listeners.
	 */
	public class PlaceholderViewHolder extends BaseViewHolder {
		public PlaceholderViewHolder(View itemView) {
			super(itemView, -1);
		}

		/**
		 * Moves the banner into this container; it is first detached from any earlier parent
		 * because a view can have only one parent.
		 */
		@Override void bind(AlbumItem item) {
			this.item = item;
			if (footerView != null && item.content == null) {
				if (footerView.getParent() != null) {
					((ViewGroup) footerView.getParent()).removeView(footerView);
				}
				// Remembered so setSpanCount can take the banner out before a relayout.
				overlayView = (RelativeLayout) itemView;
				overlayView.addView(footerView);
			}
		}
	}

	/**
	 * JPEG row: list mode loads the preview URI into a free-height cell, grid mode loads the
	 * display URI into a square cell.
	 */
	public class ImageViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnLongClickListener {
		public ImageViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}

		/**
		 * Hands the position log to ThreadUtils.execute2; it changes no view.
		 */
		private void fetchThumbUrl() {
			ThreadUtils.execute2(new Runnable() {
				@Override public void run() {
					if (SLConfig.isLoggingEnabled()) {
						SLLog.logDebug("AlbumAdapter", "tryToFetchThumbUrl " + item.position);
					}
				}
			});
		}

		/**
		 * Runs replaceThumbnail from ThreadUtils.execute2; replaceThumbnail posts its view work
		 * back through View.post.
		 */
		private void fetchUrl() {
			ThreadUtils.execute2(new Runnable() {
				@Override public void run() {
					if (SLConfig.isLoggingEnabled()) {
						SLLog.logDebug("AlbumAdapter", "tryToFetchUrl " + item.position);
					}
					replaceThumbnail();
				}
			});
		}

		/**
		 * Only in list mode: retries with the display URI, built through
		 * DensityUtils.buildImageRequest, in place of the preview URI. The view work is posted
		 * because this is called from the background runnable.
		 */
		private void replaceThumbnail() {
			if (spanCount == 1) {
				thumbImage.post(new Runnable() {
					@Override public void run() {
						if (SLConfig.isLoggingEnabled()) {
							SLLog.logDebug("AlbumAdapter", "tryToReplaceThumbnail " + item.position);
						}
						// The list-mode padding is set again, since the retry may run after a
						// rebind has changed it.
						squareLayout.setPadding(sidePadding, 0, sidePadding, bottomPadding);
						String uri = MediaContentsModel.getDisplayUri(item.content);
						if (uri != null) {
							ControllerListener<ImageInfo> controllerListener = new ControllerListener<ImageInfo>() {
								@Override public void onRelease(String id) {

								}

								@Override public void onSubmit(String id, Object callerContext) {

								}

								@Override public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
									if (SLConfig.isLoggingEnabled()) {
										SLLog.logDebug("AlbumAdapter", "onFinalImageSet jpg thumb " + item.position + " " + imageInfo);
									}
									applyImageSize(thumbImage, imageInfo);
									if (spanCount == 1) {
										squareLayout.setSquare(false);
									}
									else {
										squareLayout.setSquare(true);
									}
								}

								@Override public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
									applyImageSize(thumbImage, imageInfo);
								}

								@Override public void onIntermediateImageFailed(String id, Throwable throwable) {

								}

								@Override public void onFailure(String id, Throwable throwable) {

								}
							};
							// Passing the old controller lets Fresco reuse it for the new request
							// in the same view.
							AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
									.setImageRequest(DensityUtils.buildImageRequest(Uri.parse(uri)))
									.setOldController(thumbImage.getController()).setControllerListener(controllerListener).build();
							thumbImage.setController(controller);
						}
					}
				});
			}
		}

		/**
		 * item.content must be non-null here, since it is read without a check; the order is
		 * listener, then load, then selection state.
		 */
		@Override void bind(final AlbumItem item) {
			this.item = item;
			if (SLConfig.isLoggingEnabled()) {
				SLLog.logDebug("AlbumAdapter", "bind jpg " + item.position + " " + item.content.describe());
			}
			BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
				@Override public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
					if (SLConfig.isLoggingEnabled()) {
						SLLog.logDebug("AlbumAdapter", "onFinalImageSet jpg " + item.position + " " + imageInfo);
					}
					applyImageSize(thumbImage, imageInfo);
					if (spanCount == 1) {
						squareLayout.setSquare(false);
					}
					else {
						squareLayout.setSquare(true);
					}
				}

				@Override public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
					applyImageSize(thumbImage, imageInfo);
				}

				// A failed load falls back by mode: in list mode fetchUrl retries with the display
				// URI; in grid mode fetchThumbUrl only logs.
				@Override public void onFailure(String id, Throwable throwable) {
					if (spanCount == 1) {
						fetchUrl();
					}
					else {
						fetchThumbUrl();
					}
				}
			};
			// In list mode there is no top padding, only bottom and side padding; the height comes
			// from the image's aspect ratio once it loads.
			if (spanCount == 1) {
				squareLayout.setPadding(sidePadding, 0, sidePadding, bottomPadding);
				String uri = MediaContentsModel.getPreviewUri(item.content);
				if (uri != null) {
					AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
							.setUri(Uri.parse(uri))
							.setOldController(thumbImage.getController()).setControllerListener(controllerListener).build();
					thumbImage.setController(controller);
				}
				else {
					fetchUrl();
				}
			}
			else {
				// In grid mode, even padding on all sides, and the display URI is requested at a
				// size chosen by DensityUtils.
				squareLayout.setPadding(thumbPadding, thumbPadding, thumbPadding, thumbPadding);
				String uri = MediaContentsModel.getDisplayUri(item.content);
				if (uri != null) {
					AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
							.setImageRequest(DensityUtils.buildImageRequest(Uri.parse(uri)))
							.setOldController(thumbImage.getController()).setControllerListener(controllerListener).build();
					thumbImage.setController(controller);
				}
				else {
					fetchThumbUrl();
				}
			}
			updateSelection();
		}
	}

	/**
	 * GIF row: it follows ImageViewHolder step by step, but every controller auto-plays, so
	 * animated images start once loaded.
	 */
	public class GifViewHolder extends BaseViewHolder {
		public GifViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}

		private void fetchThumbUrl() {
			ThreadUtils.execute2(new Runnable() {
				@Override public void run() {
					if (SLConfig.isLoggingEnabled()) {
						SLLog.logDebug("AlbumAdapter", "tryToFetchThumbUrl " + item.position);
					}
				}
			});
		}

		private void fetchUrl() {
			ThreadUtils.execute2(new Runnable() {
				@Override public void run() {
					if (SLConfig.isLoggingEnabled()) {
						SLLog.logDebug("AlbumAdapter", "tryToFetchUrl " + item.position);
					}
					replaceThumbnail();
				}
			});
		}

		private void replaceThumbnail() {
			if (spanCount == 1) {
				thumbImage.post(new Runnable() {
					@Override public void run() {
						if (SLConfig.isLoggingEnabled()) {
							SLLog.logDebug("AlbumAdapter", "tryToReplaceThumbnail " + item.position);
						}
						squareLayout.setPadding(sidePadding, 0, sidePadding, bottomPadding);
						String uri = MediaContentsModel.getDisplayUri(item.content);
						if (uri != null) {
							ControllerListener<ImageInfo> controllerListener = new ControllerListener<ImageInfo>() {
								@Override public void onRelease(String id) {

								}

								@Override public void onSubmit(String id, Object callerContext) {

								}

								@Override public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
									if (SLConfig.isLoggingEnabled()) {
										SLLog.logDebug("AlbumAdapter", "onFinalImageSet gif thumb " + item.position + " " + imageInfo);
									}
									applyImageSize(thumbImage, imageInfo);
									if (spanCount == 1) {
										squareLayout.setSquare(false);
									}
									else {
										squareLayout.setSquare(true);
									}
								}

								@Override public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
									applyImageSize(thumbImage, imageInfo);
								}

								@Override public void onIntermediateImageFailed(String id, Throwable throwable) {

								}

								@Override public void onFailure(String id, Throwable throwable) {

								}
							};
							AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
									.setImageRequest(DensityUtils.buildImageRequest(Uri.parse(uri)))
									.setOldController(thumbImage.getController()).setAutoPlayAnimations(true).setControllerListener(controllerListener).build();
							thumbImage.setController(controller);
						}
					}
				});
			}
		}

		/**
		 * Same steps and fallbacks as ImageViewHolder.bind; the only difference is
		 * setAutoPlayAnimations on both controllers.
		 */
		@Override void bind(AlbumItem item) {
			this.item = item;
			if (SLConfig.isLoggingEnabled()) {
				SLLog.logDebug("AlbumAdapter", "bind gif " + item.position + " " + item.content.describe());
			}
			BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
				@Override public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
					applyImageSize(thumbImage, imageInfo);
					if (spanCount == 1) {
						squareLayout.setSquare(false);
					}
					else {
						squareLayout.setSquare(true);
					}
				}

				@Override public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
					applyImageSize(thumbImage, imageInfo);
				}

				@Override public void onFailure(String id, Throwable throwable) {
					if (spanCount == 1) {
						fetchUrl();
					}
					else {
						fetchThumbUrl();
					}
				}
			};
			if (spanCount == 1) {
				squareLayout.setPadding(sidePadding, 0, sidePadding, bottomPadding);

				String uri = MediaContentsModel.getPreviewUri(item.content);
				if (uri != null) {
					AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
							.setUri(Uri.parse(uri))
							.setOldController(thumbImage.getController()).setControllerListener(controllerListener).setAutoPlayAnimations(true).build();
					thumbImage.setController(controller);
				}
				else {
					fetchUrl();
				}
			}
			else {
				squareLayout.setPadding(thumbPadding, thumbPadding, thumbPadding, thumbPadding);
				String uri = MediaContentsModel.getDisplayUri(item.content);
				if (uri != null) {
					AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
							.setImageRequest(DensityUtils.buildImageRequest(Uri.parse(uri)))
							.setOldController(thumbImage.getController()).setControllerListener(controllerListener).setAutoPlayAnimations(true).build();
					thumbImage.setController(controller);
				}
				else {
					fetchThumbUrl();
				}
			}
			updateSelection();
		}
	}

	/**
	 * Video row: list mode shows the thumbnail and plays the video muted and looped in place; grid
	 * mode shows only a still thumbnail with a duration label.
	 */
	public class VideoViewHolder extends BaseViewHolder {
		public VideoViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}

		/**
		 * Logs the position and cloud thumbnail path from ThreadUtils.execute2; it changes no
		 * view.
		 */
		private void fetchThumbUrl() {
			ThreadUtils.execute2(new Runnable() {
				@Override public void run() {
					if (SLConfig.isLoggingEnabled()) {
						SLLog.logDebug("AlbumAdapter", "tryToFetchThumbUrl " + item.position + " " + item.content.cloudThumbnailPath);
					}
				}
			});
		}

		private void fetchUrl() {
			ThreadUtils.execute2(new Runnable() {
				@Override public void run() {
					if (SLConfig.isLoggingEnabled()) {
						SLLog.logDebug("AlbumAdapter", "tryToFetchUrl " + item.position);
					}
					replaceThumbnail();
				}
			});
		}

		/**
		 * List-mode fallback that loads the display URI into the thumbnail image; it does not
		 * touch the video view.
		 */
		private void replaceThumbnail() {
			if (spanCount == 1) {
				thumbImage.post(new Runnable() {
					@Override public void run() {
						if (SLConfig.isLoggingEnabled()) {
							SLLog.logDebug("AlbumAdapter", "tryToReplaceThumbnail " + item.position);
						}
						squareLayout.setPadding(sidePadding, 0, sidePadding, bottomPadding);
						String uri = MediaContentsModel.getDisplayUri(item.content);
						if (uri != null) {
							ControllerListener<ImageInfo> controllerListener = new ControllerListener<ImageInfo>() {
								@Override public void onRelease(String id) {

								}

								@Override public void onSubmit(String id, Object callerContext) {

								}

								@Override public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
									if (SLConfig.isLoggingEnabled()) {
										SLLog.logDebug("AlbumAdapter", "onFinalImageSet gif thumb " + item.position + " " + imageInfo);
									}
									applyImageSize(thumbImage, imageInfo);
									if (spanCount == 1) {
										squareLayout.setSquare(false);
									}
									else {
										squareLayout.setSquare(true);
									}
								}

								@Override public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
									applyImageSize(thumbImage, imageInfo);
								}

								@Override public void onIntermediateImageFailed(String id, Throwable throwable) {

								}

								@Override public void onFailure(String id, Throwable throwable) {

								}
							};
							AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
									.setImageRequest(DensityUtils.buildImageRequest(Uri.parse(uri)))
									.setOldController(thumbImage.getController()).setAutoPlayAnimations(true).setControllerListener(controllerListener).build();
							thumbImage.setController(controller);
						}
					}
				});
			}
		}

		/**
		 * Scheduled 3000 ms after a list-mode video starts loading; if playback has not begun by
		 * then, it falls back to the display-URI thumbnail.
		 */
		private Runnable retryRunnable = new Runnable() {
			@Override public void run() {
				if (videoView != null && !videoView.isPlaying()) {
					if (SLConfig.isLoggingEnabled()) {
						SLLog.logDebug("AlbumAdapter", "retryRunnable " + item.position);
					}
					fetchUrl();
				}
			}
		};

		@Override void bind(AlbumItem item) {
			this.item = item;
			if (SLConfig.isLoggingEnabled()) {
				SLLog.logDebug("AlbumAdapter", "bind vid " + item.position + " " + spanCount + " " + item.content.describe());
			}
			// A recycled holder may still have the previous row's retry pending, so it is
			// cancelled before anything is rebound.
			videoView.removeCallbacks(retryRunnable);
			// Listeners are set again on every bind so their callbacks use this bind's state.
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override public void onPrepared(MediaPlayer mp) {
					if (SLConfig.isLoggingEnabled()) {
						SLLog.logInfo("AlbumAdapter", "video onPrepared " + spanCount);
					}
					videoView.removeCallbacks(retryRunnable);
					// Only list mode plays: the sound is muted, and the thumbnail and play icon
					// are hidden once the video can be shown.
					if (spanCount == 1) {
						mp.setVolume(0, 0);

						videoView.start();

						thumbImage.setVisibility(View.GONE);
						playIcon.setVisibility(View.GONE);
					}
				}
			});
			// Errors cancel the retry and, in list mode, fall back to the thumbnail at once.
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override public boolean onError(MediaPlayer mp, int what, int extra) {
					if (SLConfig.isLoggingEnabled()) {
						SLLog.logInfo("AlbumAdapter", "video failed " + spanCount);
					}
					videoView.removeCallbacks(retryRunnable);
					if (spanCount == 1) {
						fetchUrl();
					}
					// Returning true tells MediaPlayer the error was handled, so the completion
					// listener is not called for it.
					return true;
				}
			});
			// Restarting on completion loops the video in list mode.
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override public void onCompletion(MediaPlayer mp) {
					if (spanCount == 1) {
						videoView.start();
					}
				}
			});
			// Unlike the image holders, a final image does not change the cell's squareness here,
			// because bind sets it directly for each mode.
			BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
				@Override public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
					applyImageSize(thumbImage, imageInfo);
				}

				@Override public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
					applyImageSize(thumbImage, imageInfo);
				}

				// In list mode a thumbnail failure is ignored, since the video and the retry cover
				// that mode.
				@Override public void onFailure(String id, Throwable throwable) {
					if (spanCount != 1) {
						fetchThumbUrl();
					}
				}
			};
			// The thumbnail stays visible over the video until onPrepared hides it.
			if (spanCount == 1) {
				videoDescription.setVisibility(View.INVISIBLE);
				videoRoot.setVisibility(View.VISIBLE);
				thumbImage.setVisibility(View.VISIBLE);
				squareLayout.setSquare(false);
				squareLayout.setPadding(sidePadding, 0, sidePadding, bottomPadding);

				String videoUri = MediaContentsModel.getPreviewUri(item.content);
				String thumbUri = MediaContentsModel.getDisplayUri(item.content);
				// Both the video (preview) URI and the thumbnail (display) URI are needed; if
				// either is missing, the display-URI fallback runs instead.
				if (thumbUri != null && videoUri != null) { // if video and thumb exist
					AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
							.setImageRequest(DensityUtils.buildImageRequest(Uri.parse(thumbUri)))
							.setOldController(thumbImage.getController()).setControllerListener(controllerListener).setAutoPlayAnimations(true).build();
					thumbImage.setController(controller);

					// For storageType 1 the video loads only on Wi-Fi and arms the retry;
					// otherwise it shows the play icon and does not load. Other storage types load
					// without a network check or a retry.
					if (item.content.storageType == 1) {
						if (NetworkUtils.isWifiAvailable(context)) {
							videoView.setVideoUriWithHeaders(Uri.parse(videoUri), item.content.toKeyHeaderMap());
							videoView.requestFocus();

							videoView.postDelayed(retryRunnable, 3000L);
						}
						else {
							if (SLConfig.isLoggingEnabled()) {
								SLLog.logDebug("AlbumAdapter", "video pause due to network!");
							}
							playIcon.setVisibility(View.VISIBLE);
						}
					}
					else {
						// The same headers from toKeyHeaderMap are sent with the request in this
						// branch too.
						videoView.setVideoUriWithHeaders(Uri.parse(videoUri), item.content.toKeyHeaderMap());
						videoView.requestFocus();
					}
				}
				else {
					fetchUrl();
				}
			}
			else {
				// In grid mode, any playback left from list mode is stopped, the video area is
				// hidden, and the cell is made square with the duration shown.
				videoDescription.setVisibility(View.VISIBLE);
				durationText.setText(DateTimeUtils.formatDuration(item.content.getDuration()));

				squareLayout.setPadding(thumbPadding, thumbPadding, thumbPadding, thumbPadding);
				videoView.stopPlayback();
				videoRoot.setVisibility(View.GONE);
				squareLayout.setSquare(true);

				String thumbUri = MediaContentsModel.getDisplayUri(item.content);
				if (SLConfig.isLoggingEnabled()) {
					SLLog.logDebug("AlbumAdapter", "thumbPath " + item.position + " " + thumbUri);
				}
				if (thumbUri != null) { // if thumb exists
					// A thumbnail whose URI ends in jpg or jpeg is set directly and gets the play
					// icon; any other thumbnail goes through a controller with auto-play and no
					// play icon.
					if (thumbUri.endsWith("jpg") || thumbUri.endsWith("jpeg")) {
						thumbImage.setVisibility(View.VISIBLE);
						playIcon.setVisibility(View.VISIBLE);

						thumbImage.setImageURI(Uri.parse(thumbUri));
					}
					else {
						thumbImage.setVisibility(View.VISIBLE);
						playIcon.setVisibility(View.GONE);

						AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
								.setImageRequest(DensityUtils.buildImageRequest(Uri.parse(thumbUri)))
								.setOldController(thumbImage.getController()).setControllerListener(controllerListener).setAutoPlayAnimations(true).build();
						thumbImage.setController(controller);
					}
				}
				else {
					fetchThumbUrl();
				}
			}
			// Runs in both modes, after the video and thumbnail state are set.
			updateSelection();
		}
	}
}
