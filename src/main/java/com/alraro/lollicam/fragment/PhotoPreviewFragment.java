/*
 * Previews a captured still image and lets the user save it, share it, or switch to a video
 * preview. onCreateView reads the capture data from the arguments and loads picFile0.jpg into a
 * Fresco view after evicting it from the cache. It also builds watermark names with an index order
 * and may set the caption on the capture data. Save and share clicks copy the tapped button's tag
 * into shareType, then either start SavingAsyncTask behind a loading dialog or, if a save type is
 * already set, call onSaveComplete with the existing path. onSaveComplete dismisses the dialog
 * and, by shareType, hides the main fragment, returns a video to the caller or opens ShareDialog.
 * The title field, image/jpeg or video/mp4, picks the save path and the MIME type used for
 * sharing.
 */
package com.alraro.lollicam.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.analytics.FirebaseEventTracker;
import com.alraro.lollicam.data.LollicamVideoData;
import com.alraro.lollicam.data.SlotManager.SlotItemData;
import com.alraro.lollicam.database2.DatabaseManager;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.dialog2.LoadingDialog;
import com.alraro.lollicam.dialog2.OkPopupDialog;
import com.alraro.lollicam.dialog2.ShareDialog;
import com.alraro.lollicam.enums.CameraRatioType;
import com.alraro.lollicam.models.CategoryModel;
import com.alraro.lollicam.models.ContentItem;
import com.alraro.lollicam.sensor.OrientationSensor;
import com.alraro.lollicam.task.SavingAsyncTask;
import com.alraro.lollicam.utils.DensityUtils;
import com.alraro.lollicam.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PhotoPreviewFragment extends PreviewBaseFragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, SavingAsyncTask.SavingCallback {
	private final String pendingActionTag = "com.alraro.lollicam:PendingAction";
	private View shutterLayout;
	private ImageButton saveButton;
	private ImageButton shareButton;
	private ImageView backButton;
	private ImageView minishotButton;
	private SimpleDraweeView previewImageView = null;

	private LollicamVideoData lollicamData;
	private String photoPath;

	private LoadingDialog loadingDialog = null;
	/**
	 * Fresco calls onFinalImageSet once the image is shown; the view then gets an opaque black
	 * background and a new layout pass.
	 */
	private final ControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
		@Override
		public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
			if (previewImageView != null) {
				previewImageView.setBackgroundColor(0xFF000000);
				previewImageView.requestLayout();
			}
		}

	};
	private boolean gifCinemaChecked;
	/**
	 * Copied from the clicked button's tag: -1 for the save button, 4 for share;
	 * handleShareTypeResult acts on just these two values.
	 */
	private int shareType = -1;
	private RelativeLayout imageLayout;
	/**
	 * Set from KeyIntentMode; keeps share disabled and makes a saved video be returned through
	 * setResult.
	 */
	private boolean intentMode = false;
	/**
	 * Cleared in loadPreviewImage; when set, turning the video toggle on shows the video view
	 * instead of starting a new encode.
	 */
	private final AtomicBoolean encodingFlag = new AtomicBoolean(false);

	//set random number for watermark image.
	private int watermarkIndex = 1;
	private int watermarkCount;
	/**
	 * Index order into watermarkNames built in onCreateView; an empty list, not null, when no
	 * watermark files exist.
	 */
	private List<Integer> watermarkIndices = null;
	private Bitmap previewBitmap = null;

	/**
	 * Holds watermark_1.png up to watermark_N.png, with thumbnail names of normal filter items
	 * inserted in front when there are any.
	 */
	private final List<String> watermarkNames = new ArrayList<>();
	/**
	 * Starts true and turns false only when KeyItemSelected is false or absent; the caption is
	 * applied only while true.
	 */
	private boolean itemSelected = true;
	private String[] sharePaths = new String[2];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every preview starts in still-image mode; the click handlers compare title to choose
		// image or video saving.
		title = "image/jpeg";
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_photo_preview, container, false);
		imageLayout = (RelativeLayout) view.findViewById(R.id.layoutImageView);
		RelativeLayout containerLayout = (RelativeLayout) view.findViewById(R.id.preview_menu_container);
		previewImageView = (SimpleDraweeView) view.findViewById(R.id.preview_img_view);
		saveButton = (ImageButton) view.findViewById(R.id.preview_save_btn);
		shutterLayout = view.findViewById(R.id.shutterLayout);

		backButton = (ImageView) view.findViewById(R.id.imageViewBack);
		backButton.setOnClickListener(this);

		minishotButton = (ImageView) view.findViewById(R.id.photo_minishot_button);
		minishotButton.setOnClickListener(this);

		shutterLayout.setOnClickListener(this);

		saveButton.setOnClickListener(this);
		previewImageView.setOnClickListener(this);
		// This tag becomes shareType on click, and -1 makes handleShareTypeResult finish a save
		// without opening a share dialog.
		saveButton.setTag(-1);

		// Must run before loadPreviewImage, which calls setActivated on shareButton.
		initShareButton(view);

		Bundle bundle = getArguments();
		if (bundle != null) {
			lollicamData = bundle.getParcelable("KeyLollicamData");
			// This local flag defaults to false when the argument is absent, and only that false
			// case changes the field below.
			boolean itemSelected = bundle.getBoolean("KeyItemSelected", false);
			boolean videoOnly = bundle.getBoolean("KeyDoodlingOnly", false);
			photoPath = bundle.getString("KeyPhotoPath", "");
			loadPreviewImage(itemSelected, videoOnly);
			if (!itemSelected) {
				this.itemSelected = false;
			}
			intentMode = bundle.getBoolean("KeyIntentMode", false);
			if (intentMode) {
				shareButton.setEnabled(false);
			}
			showing = bundle.getBoolean("KeyTutorial", false);
		}
		// Numbered names start at 1; for example, a count of 3 gives watermark_1.png,
		// watermark_2.png and watermark_3.png.
		watermarkCount = FileUtils.countWatermarkFiles(activity);
		for (int i = 1; i <= watermarkCount; i++) {
			watermarkNames.add("watermark_" + i + ".png");
		}

		if (watermarkCount > 0) {
			watermarkIndex = 1;
			watermarkIndices = randomIndices(watermarkCount);
			// The first caption uses the name at the first entry of watermarkIndices.
			String caption = FileUtils.getBundleImagesDir(activity) + watermarkNames.get(watermarkIndices.get(0));

			List<ContentItem> filterItems = ((MainActivity) getActivity()).getFilterItems();
			if (filterItems != null && !filterItems.isEmpty()) {
				List<String> filterNames = new ArrayList<>();
				for (ContentItem item : filterItems) {
					// Only items with status normal contribute, each as the last path segment of
					// its thumbnail URL including the slash, so a URL ending in /thumbs/pop.png
					// adds /pop.png.
					if (item.getStatus().equals("normal")) {
						String path = item.getThumbnailUrl();
						filterNames.add(path.substring(path.lastIndexOf('/'), path.length()));
					}
				}
				if (!filterNames.isEmpty()) {
					// Filter names go in front, so with 2 filters and 3 watermarks the count
					// becomes 5 and indices 0 and 1 are filters. The caption then switches to
					// watermarkNames.get(0), the first filter name, rather than an indexed entry.
					watermarkNames.addAll(0, filterNames);
					watermarkCount = watermarkNames.size();
					watermarkIndices = randomIndicesWithPrefix(filterNames.size(), watermarkCount);
					caption = FileUtils.getBundleImagesDir(activity) + watermarkNames.get(0);
				}
			}
			if (this.itemSelected) {
				// The caption is written to the capture data only when an item was selected.
				lollicamData.setCaption(caption);
			}
		} else {
			watermarkIndices = new ArrayList<>();
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Only portrait captures get a scale type here: full-ratio frames are cropped to fill the
		// view and other ratios fit inside it. Landscape captures keep whatever scale type the
		// view already has.
		int tag = lollicamData.getOrientation();
		if (tag != OrientationSensor.ScreenOrientation.LANDSCAPE.value
				&& tag != OrientationSensor.ScreenOrientation.REVERSED_LANDSCAPE.value) {
			if (((MainActivity) activity).getCameraRatio() == CameraRatioType.RATIO_FULL) {
				previewImageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
			} else {
				previewImageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
			}
		}
	}

	@Override
	public void handleTouch(MotionEvent event) {
		int[] location = new int[2];
		if (SLConfig.isLoggingEnabled()) {
			SLLog.logDebug("PreviewFragment", "deliverTouchEvent " + event.getY() + " " + location[0] + " " + location[1]);
		}
	}

	public void closePreview() {
		((MainActivity) activity).setMainFragmentEnabled(true);
	}

	@Override
	public void prepare() {

	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// A dialog still showing is dismissed and the preview bitmap recycled, so neither outlives
		// the detach.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		if (previewBitmap != null) {
			previewBitmap.recycle();
			previewBitmap = null;
		}
	}

	@Override
	public void refresh() {
	}

	private void initShareButton(View v) {
		shareButton = (ImageButton) v.findViewById(R.id.preview_share_etc);
		shareButton.setOnClickListener(this);
		shareButton.setTag(4);
	}

	private void loadPreviewImage(final boolean itemSelected, final boolean videoOnly) {

		// Clearing the flag makes a later video toggle start a fresh encode instead of showing an
		// earlier one.
		encodingFlag.set(false);

		title = "image/jpeg";
		String pictureFileName = "picFile0.jpg";
		// The preview always reads picFile0.jpg in the files dir; evicting that URI first makes
		// Fresco decode the file as it is now instead of a cached image from an earlier capture at
		// the same path.
		String link = FileUtils.getFilesDir() + "/" + pictureFileName;
		Uri uri = Uri.fromFile(new File(link));
		Fresco.getImagePipeline().evictFromCache(uri);

		DraweeController controller = Fresco.newDraweeControllerBuilder().setControllerListener(controllerListener)
				.setUri(uri)
				.build();
		previewImageView.setController(controller);
		// The share button starts activated, so the share click's activation check passes for
		// still images.
		shareButton.setActivated(true);
	}

	@Override
	public void release() {
		// Acts only while resumed; if a loading dialog is showing it is dismissed and the view
		// switches to video mode.
		if (isResumed()) {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
				loadingDialog = null;
				showGifView();
			}
			saveButton.setVisibility(View.VISIBLE);

			// In intent mode share stays inactive.
			if (!intentMode) {
				shareButton.setActivated(true);
			}
		}
	}

	@Override
	public String getTitle() {
		return title;
	}

	@UiThread
	private void showGifView() {
		if (SLConfig.isLoggingEnabled()) {
			SLLog.logDebug("PreviewFragment", "showGif");
		}
		// With title set to video/mp4, later save and share clicks take the saveGif path and the
		// still image is hidden.
		title = "video/mp4";
		previewImageView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View clickedView) {
		switch (clickedView.getId()) {
			case R.id.imageViewBack:
				((MainActivity) activity).setMainFragmentEnabled(true);
				break;
			case R.id.shutterLayout:
				((MainActivity) activity).setMainFragmentEnabled(true);
				break;
			case R.id.preview_save_btn:
				// Low memory stops the save before anything is written; the dialog is shown only
				// while the activity can host it.
				if (!DensityUtils.hasEnoughMemory(appContext)) {
					if (isActivityAvailable()) {
						DialogFragment newFragment = OkPopupDialog.newInstance(getString(R.string.msg_low_memory), false);
						newFragment.setCancelable(false);
						newFragment.show(activity.getSupportFragmentManager(), "FinishDialog");
					}
					return;
				}
				shareType = (int) clickedView.getTag();
				if (title.equals("image/jpeg")) {
					saveButton.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.thumbnail_expand));
					// A save type other than NONE means this capture was already saved, so a
					// second save or share tap reuses the stored path instead of saving again.
					if (lollicamData.getSaveType() == LollicamVideoData.SaveType.NONE) {
						saveImage();
					} else {
						onSaveComplete(lollicamData.getTempPath());
					}
					if (lollicamData.isNeedsSave()) {
						Analytics.sendFlaggedEvent("MediaType", "image_Sticker", true);
					} else {
						Analytics.sendFlaggedEvent("MediaType", "image", true);
					}
				} else if (title.equals("video/mp4")) {
					saveButton.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.thumbnail_expand));
					if (lollicamData.getSaveType() == LollicamVideoData.SaveType.NONE) {
						saveGif();
					} else {
						onSaveComplete(lollicamData.getOutputPath());
					}
					Analytics.sendEvent("MediaType", "GifCinema");
				}
				Analytics.sendEvent("Preview", "Preview_Save");
				break;
			case R.id.photo_minishot_button:
				((MainActivity) activity).sharePhotoToPrinter(photoPath);
				break;
			case R.id.preview_share_etc:
				if (!DensityUtils.hasEnoughMemory(appContext)) {
					if (isActivityAvailable()) {
						DialogFragment newFragment = OkPopupDialog.newInstance(getString(R.string.msg_low_memory), false);
						newFragment.setCancelable(false);
						newFragment.show(activity.getSupportFragmentManager(), "FinishDialog");
					}
					return;
				}
				// When the share button is not activated the click only shows the msg_encoding_now
				// toast.
				if (!shareButton.isActivated()) {
					showToast(activity.getString(R.string.msg_encoding_now));
					return;
				}
				shareType = (int) clickedView.getTag();
				if (title.equals("image/jpeg")) {
					if (lollicamData.getSaveType() == LollicamVideoData.SaveType.NONE) {
						saveImage();
					} else {
						onSaveComplete(lollicamData.getTempPath());
					}
				} else if (title.equals("video/mp4")) {
					if (lollicamData.getSaveType() == LollicamVideoData.SaveType.NONE) {
						saveGif();
					} else {
						onSaveComplete(lollicamData.getOutputPath());
					}
				}
				Analytics.sendEvent("Preview", "Preview_Share");
				break;
		}
	}

	private void startSaving() {
		// A non-cancelable dialog blocks input until onSaveComplete, the task's callback,
		// dismisses it.
		loadingDialog = new LoadingDialog(getActivity());
		loadingDialog.setCancelable(false);
		loadingDialog.show();
		new SavingAsyncTask(activity, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lollicamData);
	}

	private void saveImage() {
		// Save type and a timestamped album path are set before the task starts, and the later
		// clicks check that save type to skip a second save.
		lollicamData.setSaveType(LollicamVideoData.SaveType.IMAGE);
		lollicamData.setTempPath(FileUtils.getAlbumDir() + "/photo_" + FileUtils.getTimestamp() + ".jpg");
		startSaving();
		updateContentState("Amway");
	}

	private void saveGif() {
		List<SlotItemData> items = ((MainActivity) activity).getSlotManager().getSlots();
		updateContentState("Amway");
		// One Contents_Save event is sent per slot item, or a single one labelled null when the
		// slot list is null or empty.
		if (items != null && !items.isEmpty()) {
			for (SlotItemData slotItem : items) {
				Analytics.sendEventWithLabel("Contents_Save", "image/gif", slotItem.item.id);
			}
		} else {
			Analytics.sendEventWithLabel("Contents_Save", "image/gif", "null");
		}
		String filterName = ((MainActivity) activity).getCurrentFilterName();
		if (filterName != null) {
			Analytics.sendEventWithLabel("Contents_Save", "image/gif", filterName);
			Analytics.sendEventWithLabel("Filter", "Filter_Item", filterName);
		}
		// GIF_VIDEO is set only after the analytics calls, right before the task starts.
		lollicamData.setSaveType(LollicamVideoData.SaveType.GIF_VIDEO);
		startSaving();
	}

	/**
	 * Logs a preview save for each slot item that belongs to the category with the given title.
	 * The flag is true only when the marketing registration flag is set and its code is non-empty.
	 * Nothing is logged when no category has that title.
	 */
	private void updateContentState(final String category) {
		List<SlotItemData> itemList = ((MainActivity) activity).getSlotManager().getSlots();
		CategoryModel categoryModel = DatabaseManager.getInstance().getCategoryByTitle(category);
		boolean isCustomer = AppPreferences.getInstance(appContext).isMarketingAmwayRegistered();
		String partnerCode = AppPreferences.getInstance(appContext).getMarketingAmwayCode();

		if (itemList != null && !itemList.isEmpty()) {
			for (SlotItemData itemData : itemList) {
				if (categoryModel != null && categoryModel.hasItem(itemData.item.id)) {
					if (isCustomer && !partnerCode.isEmpty()) {
						FirebaseEventTracker.getInstance(appContext).logStickerPreviewSave(itemData.item.id, true);
					} else {
						FirebaseEventTracker.getInstance(appContext).logStickerPreviewSave(itemData.item.id, false);
					}
				}
			}
		}
	}

	@Override
	public void onSaveComplete(@Nullable String tempPath) {
		// The dialog is dismissed whether the save succeeded or not.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		// A null path means no file was saved: both main fragment flags are reset to false, and
		// applyMainFragmentValue still receives the null.
		if (tempPath != null) {
			handleShareTypeResult(tempPath);
		} else {
			((MainActivity) activity).setMainFragmentFlags(false, false);
		}
		((MainActivity) activity).applyMainFragmentValue(tempPath);
	}

	private void handleShareTypeResult(final String tempPath) {
		// Results that arrive after the fragment is detached or no longer resumed are dropped, so
		// no dialog or activity result follows.
		if (activity == null || !isResumed()) {
			return;
		}

		SLLog.logDebug("lotto", "handleDependingOnShareType share type:" + shareType);

		if (shareType == -1) {
			// A path containing jpg, such as photo_<timestamp>.jpg, only hides the main fragment;
			// any other path, such as video_<timestamp>.mp4, takes the video branch.
			if (tempPath.contains("jpg")) {
				((MainActivity) activity).setMainFragmentHidden(true);
			} else {
				((MainActivity) activity).setMainFragmentFlags(true, gifCinemaChecked);
				if (intentMode) {
					// In intent mode the video's file URI is returned both as data and as
					// EXTRA_OUTPUT, and the activity finishes with RESULT_OK.
					Intent intent = new Intent();
					intent.setData(Uri.fromFile(new File(tempPath)));
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempPath)));
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				}
			}
		} else if (shareType == 4) {
			// Share type 4 opens ShareDialog with the saved path and the current title as its MIME
			// type.
			final ShareDialog dialog = new ShareDialog();
			dialog.setPathAndType(tempPath, title);
			dialog.show(getFragmentManager().beginTransaction(), "shareDialog");
		}
	}

	private void showToast(String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public String getName() {
		return "PhotoPreviewFragment";
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
		if (SLConfig.isLoggingEnabled()) {
			SLLog.logDebug("PreviewFragment", "onCheckedChanged " + b);
		}

		// Stored so that a saved video later passes this state to setMainFragmentFlags.
		gifCinemaChecked = b;

		if (b) {
			// With no encode flagged, a blocking dialog is shown, a timestamped mp4 output path is
			// assigned, the camera is disabled and the main fragment refreshed. If release runs
			// while this fragment is resumed, it dismisses the dialog and switches to video mode.
			if (!encodingFlag.get()) {
				loadingDialog = new LoadingDialog(getActivity());
				loadingDialog.setCancelable(false);
				loadingDialog.show();

				if (activity != null) {
					String tempPath = FileUtils.getAlbumDir() + "/video_" + FileUtils.getTimestamp() + ".mp4";
					lollicamData.setOutputPath(tempPath);

					((MainActivity) activity).setCameraEnabled(false);
					((MainActivity) activity).refreshMainFragment();
				}
			} else {
				showGifView();
			}
		} else {
			// Unchecking returns to still-image mode and makes the image visible again.
			title = "image/jpeg";
			previewImageView.setVisibility(View.VISIBLE);
		}

		Analytics.sendEvent("Preview", "Preview_GifCinema");
	}
}
