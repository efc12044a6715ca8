/*
 * Drives the effect slot, which is a horizontal category strip (categoryList) above a ViewPager
 * with one page per category, both fed from the list given to setCategories. Tapping the strip
 * changes the pager page, and a page change highlights the strip entry and smoothly centers it,
 * unless suppressScroll marks the change as programmatic. Taps in a page are turned into
 * SlotActionListener calls, depending on whether that category has a header slot and/or an amway
 * slot. A category requested before categories load is kept in pendingCategory and opened by
 * setCategories. openSlot and closeSlot animate the view and pause or resume the camera menu.
 */
package com.alraro.lollicam.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.adapter.CategoryListAdapter;
import com.alraro.lollicam.adapter.ItemSlotPagerAdapter;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.data.ContentInfo;
import com.alraro.lollicam.data.ContentItem;
import com.alraro.lollicam.database.ItemStore;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.enums.CameraRatioType;
import com.alraro.lollicam.listener.ItemSlotTouchListener;
import com.alraro.lollicam.listener.ItemTouchHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ItemSlotFragment extends BaseFragment implements ViewPager.OnPageChangeListener,
        ItemSlotTouchListener.ItemClickListener, ItemTouchHandler.OnItemClickListener {

	/**
	 * Implemented by the object MainActivity.getMainFragment() returns. In onItemSelect and
	 * onItemLongClick the third argument is the slot's adapter position in the page, not the index
	 * into ContentInfo.items.
	 */
	public interface SlotActionListener {
		public void onItemSelect(ContentItem model, int categoryIndex, int itemIndex);

		public void onCategoryClick(View parent, int categoryIndex);

		public void onItemLongClick(ContentItem model, int categoryIndex, int itemIndex);

		public void onCategoryOpen(ContentInfo info);
	}

	private SlotActionListener listener = null;
	private View multiStickerButton;
	private ImageView refreshButton;
	private View emptyContainer;
	private View downloadingContainer;
	private Button retryButton;
	private ImageView downloadingIcon;
	private RecyclerView categoryList;
	private ViewPager effectPager;
	private RelativeLayout slotContainer;
	private CategoryListAdapter categoryAdapter;
	private ItemSlotPagerAdapter effectAdapter;

	private LinearLayoutManager layoutManager;
	private List<ContentInfo> categories = new ArrayList<>();

	/**
	 * Set just before a programmatic setCurrentItem, and true only when the page really changes,
	 * because ViewPager calls onPageSelected only on a change. If it stayed true after a no-op
	 * jump, it would cancel the strip scroll for the next swipe. onPageSelected clears it.
	 */
	private boolean suppressScroll = false;
	/**
	 * Starts true. openSlot and requestOpenCategory set it false, and closeSlot sets it true.
	 * openCategory reads it to decide whether to play the show animation first.
	 */
	private boolean slotClosed = true;
	/**
	 * Non-empty only while an open request waits for categories. setCategories uses and clears it,
	 * and closeSlot and requestOpenCategory also clear it.
	 */
	private String pendingCategory = "";
	private boolean pendingAnimate = false;
	private int slotHeight;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (SLConfig.isLoggingEnabled()) SLLog.logDebug("ItemSlotFragment", "onAttach");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (SLConfig.isLoggingEnabled()) SLLog.logDebug("ItemSlotFragment", "onSaveInstanceState");
	}

	@Override
	public void onDetach() {
		super.onDetach();

		if (SLConfig.isLoggingEnabled()) SLLog.logDebug("ItemSlotFragment", "onDetach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only a MainActivity host supplies a listener. Under any other activity it stays null.
		if (getActivity() instanceof MainActivity) {
			listener = ((MainActivity) getActivity()).getMainFragment();
		}

		if (SLConfig.isLoggingEnabled())
			SLLog.logDebug("ItemSlotFragment", "onCreate " + listener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_item_slot, container, false);

		if (SLConfig.isLoggingEnabled()) SLLog.logDebug("ItemSlotFragment", "onCreateView");

		// find view
		multiStickerButton = view.findViewById(R.id.btn_multi_sticker);
		refreshButton = (ImageButton) view.findViewById(R.id.refresh_btn);
		categoryList = (RecyclerView) view.findViewById(R.id.category_container);
		effectPager = (ViewPager) view.findViewById(R.id.effect_pager);

		// view init
		categoryList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		categoryList.setLayoutManager(layoutManager);
		// ItemTouchHandler reports strip taps through onItemClick(View, int) with the strip
		// position.
		categoryList.addOnItemTouchListener(new ItemTouchHandler(getActivity(), this));
		categoryList.setItemAnimator(null);
		// While a finger is down or moving on the strip, MainActivity paging is turned off so a
		// horizontal drag scrolls the strip instead of the outer pages. Paging is turned back on
		// at up or cancel. Returning false leaves the event to the RecyclerView and its item touch
		// handler.
		categoryList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (SLConfig.isLoggingEnabled()) SLLog.logDebug("ItemSlotFragment", "category touch " + motionEvent);

				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
					if (activity instanceof MainActivity) {
						((MainActivity) activity).setPagingEnabled(false);
					}
				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
					if (activity instanceof MainActivity) {
						((MainActivity) activity).setPagingEnabled(true);
					}
				}
				return false;
			}
		});
		effectPager.addOnPageChangeListener(this);

		slotContainer = (RelativeLayout) view.findViewById(R.id.item_slot_container);

		multiStickerButton = view.findViewById(R.id.btn_multi_sticker);
		multiStickerButton.setSelected(AppPreferences.getInstance(getActivity()).isMultiStickerMode());

		emptyContainer = view.findViewById(R.id.effect_empty_container);
		retryButton = (Button) view.findViewById(R.id.effect_retry_button);
		retryButton.setPaintFlags(retryButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		retryButton.setOnClickListener(new View.OnClickListener() {
			// Reloading is delegated to the parent fragment, which must be a MainFragment for this
			// cast to work.
			@Override
			public void onClick(View view) {
				((MainFragment) getParentFragment()).reloadContents();
			}
		});

		downloadingContainer = view.findViewById(R.id.effect_downloading_container);
		downloadingIcon = (ImageView) view.findViewById(R.id.effect_downloading);

		Point size = new Point();
		// getDimension returns pixels for the current density, and the cast truncates the
		// fraction.
		slotHeight = (int) getResources().getDimension(R.dimen.filter_slot_height_2_0v);

		return view;
	}

	public int getSlotHeight() {
		return slotHeight;
	}

	public void showDownloading() {
		// Posted to the UI thread so download code can call it from any thread. The animation is
		// cleared before it starts so a repeated call restarts the rotation.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				emptyContainer.setVisibility(View.GONE);
				downloadingContainer.setVisibility(View.VISIBLE);
				downloadingIcon.clearAnimation();
				downloadingIcon.startAnimation(AnimationUtils.loadAnimation(appContext, R.anim.rotation_record));
			}
		});
	}

	public void hideDownloading() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				downloadingIcon.clearAnimation();
				downloadingContainer.setVisibility(View.GONE);
				// The empty placeholder comes back only when no categories arrived, so a finished
				// download with data leaves the slot content visible.
				if (categories == null || categories.isEmpty()) {
					emptyContainer.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void setCategories(@NonNull List<ContentInfo> c) {
		if (SLConfig.isLoggingEnabled()) SLLog.logDebug("ItemSlotFragment", "setCategories: size= " + c.size());

		// resetPos is true when a non-empty list is replaced. The current page is then kept, while
		// a first load starts from page 1.
		boolean resetPos = categories.isEmpty() == false;
		int currPos = resetPos ? effectPager.getCurrentItem() : 1;
		categories = c;

		if (!categories.isEmpty()) {
			categoryList.setVisibility(View.VISIBLE);
			emptyContainer.setVisibility(View.GONE);
			downloadingIcon.clearAnimation();
			downloadingContainer.setVisibility(View.GONE);
		} else {
			categoryList.setVisibility(View.INVISIBLE);
			emptyContainer.setVisibility(View.VISIBLE);
		}

		// New adapters are built on every call, even when the same list comes back.
		categoryAdapter = new CategoryListAdapter(activity, c);
		categoryList.setAdapter(categoryAdapter);

		effectAdapter = new ItemSlotPagerAdapter(activity, c);
		effectAdapter.setTouchListener(this);
		effectPager.setAdapter(effectAdapter);

		//open init category
		if (pendingCategory != null && !pendingCategory.equals("")) {
			openCategory(pendingCategory, pendingAnimate);
			pendingCategory = "";
			pendingAnimate = false;
		} else if (resetPos == false) {
			initPosition();
		} else {
			if (SLConfig.isLoggingEnabled()) SLLog.logDebug("ItemSlotFragment", "reset position. currPos=" + currPos);

			categoryAdapter.setSelectedPosition(currPos);
			suppressScroll = currPos != effectPager.getCurrentItem();
			effectPager.setCurrentItem(currPos, false);
			if (currPos > 1) {
				categoryList.scrollToPosition(currPos);
			}
		}
	}

	/**
	 * Reads category_id and item_id from MainActivity's invite params and opens that category
	 * without animation. The lookup runs in a pager post so it happens after the pending open and
	 * layout. When the category or item is missing, the parent's progress dialog is closed and a
	 * no-data alert is shown. When the slot's view holder is not bound, only the dialog is closed.
	 * Otherwise the tap is replayed through onItemClick.
	 */
	public void selectInitialItem() {
		Map<String, String> params = ((MainActivity) activity).getInviteParams();
		final String categoryId = params.get("category_id");
		final String itemId = params.get("item_id");

		this.requestOpenCategory(categoryId, false);
		effectPager.post(new Runnable() {
			@Override
			public void run() {
				if (effectAdapter != null) {
					int category = effectAdapter.categoryIndexOf(categoryId);
					if (category < 0) {
						((MainFragment) getParentFragment()).dismissProgressDialog();

						String okStr = getString(R.string.dial_ok);
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

						builder.setPositiveButton(okStr, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						String msgStr = getString(R.string.dial_no_data);
						builder.setMessage(msgStr);
						builder.show();

						return;
					}

					int item = effectAdapter.slotIndexOf(category, itemId);
					if (item < 0) {
						((MainFragment) getParentFragment()).dismissProgressDialog();

						String okStr = getString(R.string.dial_ok);
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

						builder.setPositiveButton(okStr, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						String msgStr = getString(R.string.dial_no_data);
						builder.setMessage(msgStr);
						builder.show();
						return;
					}

					SLLog.logDebug("ItemSlotFragment", "setEverLandSticker:" + "cate:" + category + ":item:" + item);

					RecyclerView.ViewHolder holder = effectAdapter.holderAt(category, item);
					if (holder == null) {
						((MainFragment) getParentFragment()).dismissProgressDialog();
					} else {
						ItemSlotFragment.this.onItemClick(holder.itemView, category, item);
					}
				}
			}
		});
	}

	public void markItemSelected(int category, int item) {
		// The refresh button's selected state follows whether an item is applied.
		refreshButton.setSelected(true);
		if (effectAdapter != null) effectAdapter.selectItem(category, item);
	}

	public void markItemDeselected(int category, int item) {
		refreshButton.setSelected(false);
		if (effectAdapter != null) effectAdapter.deselectItem(category, item);
	}

	public void refreshItem(int category, int item) {
		// While categoryList is in a layout pass, the update is dropped, not queued.
		if (effectAdapter != null && categoryList != null && !categoryList.isComputingLayout()) {
			effectAdapter.updateItem(category, item);
		}
	}

	/**
	 * item is an adapter position, mapped with itemIndexOf to the items index. The name is written
	 * into that item's checksum field, saved through ItemStore, and the first (history) category
	 * is refreshed.
	 */
	public void updateItemName(int category, int item, String name) {
		if (effectAdapter != null) {
			ContentInfo info = categories.get(category);
			int changedItem = effectAdapter.itemIndexOf(category, item);
			ContentItem history = info.items.get(changedItem);
			history.checksum = name;
			effectAdapter.updateItem(category, item);
			ItemStore.getInstance(appContext).save(history);
			refreshHistory();
		}
	}

	public boolean isCategoryEnabled(int category) {
		if (effectAdapter != null) {
			// Returns whether the category has an amway slot. Before any categories are set, it
			// returns false.
			return effectAdapter.isAmway(category);
		}

		return false;
	}

	public boolean isSlotClosed() {
		return slotClosed;
	}

	/**
	 * Searches categories linearly for a matching contentId and falls back to index 0 when none
	 * matches. cateid must be non-null. When the slot is closed, the camera menu is paused and the
	 * show animation plays. The page switch waits for the animation's end, and only for an index
	 * above 0. When the slot is already open, the switch happens at once. With animate set, 200 ms
	 * after the switch the adapter's auto-download target slot is tapped if one exists (index of 0
	 * or more). Its view may be null when the holder is not bound.
	 */
	private void openCategory(String cateid, boolean animate) {
		//get open category index
		int category = 0;
		for (ContentInfo v : categories) {
			SLLog.logDebug("ItemSlotFragment", "search category " + v.contentId);
			if (cateid.equals(v.contentId)) {
				category = categories.indexOf(v);
				break;
			}
		}

		if (SLConfig.isLoggingEnabled())
			SLLog.logDebug("ItemSlotFragment", "open slot init category = " + cateid + " (" + category + ")" + slotClosed);

		if (slotClosed) { //slot on animation
			if (activity instanceof MainActivity) {
				((MainActivity) activity).pauseCameraMenu();
			}

			Animation animation = AnimationUtils.loadAnimation(activity, R.anim.show_effects);
			final int targetIndex = category;
			if (category > 0) {
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						suppressScroll = targetIndex != effectPager.getCurrentItem();
						categoryList.scrollToPosition(targetIndex);
						effectPager.setCurrentItem(targetIndex, false);

						if (animate) {
							effectPager.postDelayed(new Runnable() {
								@Override
								public void run() {
									int targetItem = effectAdapter.autoDownloadTarget(targetIndex);
									if (targetItem >= 0) {
										RecyclerView.ViewHolder holder = effectAdapter.holderAt(targetIndex, targetItem);
										ItemSlotFragment.this.onItemClick(holder != null ? holder.itemView : null, targetIndex, targetItem);
									}
								}
							}, 200);
						}
					}
				});
			}

			if (animation != null && getView() != null) {
				getView().startAnimation(animation);
			}
		} else { //slot already on
			suppressScroll = category != effectPager.getCurrentItem();
			categoryList.scrollToPosition(category);
			effectPager.setCurrentItem(category, false);

			if (animate) {
				final int targetIndex = category;
				effectPager.postDelayed(new Runnable() {
					@Override
					public void run() {
						int targetItem = effectAdapter.autoDownloadTarget(targetIndex);
						if (targetItem >= 0) {
							RecyclerView.ViewHolder holder = effectAdapter.holderAt(targetIndex, targetItem);
							ItemSlotFragment.this.onItemClick(holder != null ? holder.itemView : null, targetIndex, targetItem);
						}
					}
				}, 200);
			}
		}
	}

	/**
	 * slotClosed is set false only after openCategory has run, so openCategory still sees the old
	 * value and knows whether to play the show animation. A null or empty id only opens the slot.
	 */
	public void requestOpenCategory(String cateid, boolean animate) {
		if (cateid != null && !cateid.isEmpty()) {
			pendingCategory = "";

			if (categories.size() == 0) { //categories not loaded yet: open once they arrive
				if (SLConfig.isLoggingEnabled()) SLLog.logDebug("ItemSlotFragment", "pending open category " + cateid);
				pendingCategory = cateid;
				pendingAnimate = animate;
				openSlot();
			} else {
				openCategory(cateid, animate);
			}
			slotClosed = false;
		} else {
			openSlot();
		}
	}

	/**
	 * The show animation plays on every call, even when the slot is already open.
	 */
	public void openSlot() {
		if (SLConfig.isLoggingEnabled()) SLLog.logDebug("ItemSlotFragment", "openSlot");

		slotClosed = false;

		if (activity instanceof MainActivity) {
			((MainActivity) activity).pauseCameraMenu();
		}

		Animation animation = AnimationUtils.loadAnimation(activity, R.anim.show_effects);
		if (animation != null && getView() != null) {
			getView().startAnimation(animation);
		}
	}

	public void closeSlot() {
		if (SLConfig.isLoggingEnabled()) SLLog.logDebug("ItemSlotFragment", "closeSlot");

		// Any category open that is still waiting is dropped, so categories that load later will
		// not reopen the slot.
		slotClosed = true;
		pendingCategory = "";

		if (activity instanceof MainActivity) {
			((MainActivity) activity).resumeCameraMenu();
		}

		Animation animation = AnimationUtils.loadAnimation(activity, R.anim.hide_effects);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The fragment is hidden only when the hide animation ends.
				// commitAllowingStateLoss keeps the commit from throwing if the state was already
				// saved.
				getFragmentManager().beginTransaction().hide(ItemSlotFragment.this).commitAllowingStateLoss();
			}
		});
		if (getView() != null) {
			getView().startAnimation(animation);
		}
	}

	public int getItemIndex(int categoryIndex, int position) {
		return effectAdapter.adapterPositionOf(categoryIndex, position);
	}

	/**
	 * Strip tap. The pager scrolls with animation, and suppressScroll stops onPageSelected from
	 * re-centering the strip under the user's finger.
	 */
	@Override
	public void onItemClick(View v, int position) {
		suppressScroll = position != effectPager.getCurrentItem();
		effectPager.setCurrentItem(position, true);
	}

	/**
	 * position is the slot's adapter position in the page and item is its items index. There are
	 * four slot layouts. With a header only, position 0 is the header. With a header and amway, 0
	 * is the header and 1 is amway. With amway only, 0 is amway. With neither, every position is
	 * an item.
	 */
	@Override
	public void onItemClick(View v, int category, int position) {
		ContentInfo info = categories.get(category);
		boolean header = effectAdapter.hasHeader(category);
		boolean amway = effectAdapter.isAmway(category);
		int item = effectAdapter.itemIndexOf(category, position);
		SLLog.logDebug("ItemSlotFragment", "onItemClick " + category + " " + header + " " + info.items.size() + " " + item);

		//Geo category: ignore positions outside its items
		if (TextUtils.equals(info.title, "Geo") && (item < 0 || item >= info.items.size())) {
			return;
		}

		if (header && !amway) {
			if (position == 0) { //category click

				//prevent duplicate click
				if (!v.isSelected()) {
					v.setSelected(true);
					listener.onCategoryClick(v, category);
				}
			} else {
				listener.onItemSelect(info.items.get(item), category, position);
			}
		} else if (header && amway) {
			if (position == 0) { //category click

				//prevent duplicate click
				if (!v.isSelected()) {
					v.setSelected(true);
					listener.onCategoryClick(v, category);
				}
			} else if (position == 1) { //amway click
				listener.onCategoryOpen(info);
			} else {
				listener.onItemSelect(info.items.get(item), category, position);
			}
		} else if (!header && amway) {
			if (position == 0) { //amway click
				listener.onCategoryOpen(info);
			} else {
				listener.onItemSelect(info.items.get(item), category, position);
			}
		} else {
			listener.onItemSelect(info.items.get(item), category, position);
		}
	}

	@Override
	public void onItemLongClick(View v, int category, int position) {
		// Header and amway slots give an items index out of range. The exception this throws is
		// caught and logged, so long-pressing those slots does nothing.
		ContentInfo info = categories.get(category);

		//no long click action for the PEPSI category
		if (TextUtils.equals(info.title, "PEPSI")) {
			return;
		}

		int item = effectAdapter.itemIndexOf(category, position);
		try {
			listener.onItemLongClick(info.items.get(item), category, position);
		} catch (IndexOutOfBoundsException e) {
			if (SLConfig.isLoggingEnabled()) SLLog.logErrorMessage("ItemSlotFragment", "" + e);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// The strip highlight always follows the page. Only the centering scroll is skipped when
		// suppressScroll is set.
		categoryAdapter.setSelectedPosition(position);
		if (!suppressScroll) {
			int scrollBy = computeScrollOffset(position);
			categoryList.smoothScrollBy(scrollBy, 0);
		}
		suppressScroll = false;
	}

	/**
	 * Returns how many pixels to smooth-scroll the strip to center entry index. For example, with
	 * an entry offset of 600, entry width 100, first-visible offset 200, visible first-child width
	 * 150 and strip width 800: focused = 600 - 50 = 550, first = 200 - 150 + 400 = 450, and the
	 * scroll is 100. Any exception, such as no child at 0, returns 0, so there is no scroll.
	 */
	private int computeScrollOffset(int index) {
		int offset = 0;
		try {
			int left = layoutManager.findFirstVisibleItemPosition();
			int distance = categoryList.getWidth() / 2;

			Rect bounds = new Rect();
			categoryList.getChildAt(0).getGlobalVisibleRect(bounds);

			int focusedOffset = categoryAdapter.getViewOffset(index) - categoryAdapter.getViewWidth(index) / 2;
			int firstOffset = categoryAdapter.getViewOffset(left) - (bounds.width()) + distance;
			offset = focusedOffset - firstOffset;
		} catch (Exception e) {

		}
		return offset;
	}

	public void refreshHistory() {
		if (SLConfig.isLoggingEnabled()) SLLog.logDebug("ItemSlotFragment", "refreshHistory");

		if (effectAdapter != null) {
			// The first category holds the history, which is why updateItemName refreshes it.
			effectAdapter.refreshFirstCategory();
		}
	}

	public void refreshGeoContents() {
		if (SLConfig.isLoggingEnabled()) SLLog.logDebug("ItemSlotFragment", "refreshGeoContents");

		if (effectAdapter != null) {
			effectAdapter.refreshGeoCategory();
		}
	}

	public void initPosition() {
		if (SLConfig.isLoggingEnabled()) SLLog.logDebug("ItemSlotFragment", "initPosition");

		categoryList.scrollToPosition(0);
		// The pager starts on page 1, not 0, while the strip is scrolled to its start.
		effectPager.setCurrentItem(1, false);
	}

	/**
	 * Unlike onItemClick, item here is a raw items index, not an adapter position. A bad index or
	 * a null list returns null instead of throwing.
	 */
	public ContentItem getItemModel2(int category, int item) {
		if (SLConfig.isLoggingEnabled()) SLLog.logErrorMessage("ItemSlotFragment", "getItemModel(" + category + "," + item + ")");

		try {
			ContentInfo info = categories.get(category);
			return info.items.get(item);
		} catch (IndexOutOfBoundsException e) {
			if (SLConfig.isLoggingEnabled())
				SLLog.logErrorMessage("ItemSlotFragment", "getItemModel(" + category + "," + item + "): IndexOutOfBoundsException.");
			e.printStackTrace();
			return null;
		} catch (NullPointerException e) {
			if (SLConfig.isLoggingEnabled())
				SLLog.logErrorMessage("ItemSlotFragment", "getItemModel(" + category + "," + item + "): NullPointerException.");
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	public void applyCameraRatio(CameraRatioType ratioType) {
		// Full ratio uses the slot background drawable, non-activated buttons and white retry
		// text. The 3:4 and 1:1 ratios use a transparent background, activated buttons and dark
		// gray text. Both adapters are then notified so their rows are rebound.
		switch (ratioType) {
			case RATIO_FULL:
				slotContainer.setBackgroundResource(R.drawable.lol_filterbeauty_slot_bg);
				refreshButton.setActivated(false);
				multiStickerButton.setActivated(false);
				retryButton.setTextColor(Color.WHITE);
				break;
			case RATIO_3_TO_4:
			case RATIO_1_TO_1:
				slotContainer.setBackgroundColor(Color.TRANSPARENT);
				refreshButton.setActivated(true);
				multiStickerButton.setActivated(true);
				retryButton.setTextColor(Color.DKGRAY);
				break;
		}
		if (categoryAdapter != null) {
			categoryAdapter.notifyDataSetChanged();
		}
		if (effectAdapter != null) {
			effectAdapter.notifyDataSetChanged();
		}
	}

	public void refreshAdapters() {
		if (categoryAdapter != null) {
			categoryAdapter.notifyDataSetChanged();
		}
		if (effectAdapter != null) {
			effectAdapter.notifyDataSetChanged();
		}
	}

}
