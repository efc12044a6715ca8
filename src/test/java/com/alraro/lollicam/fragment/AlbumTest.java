/*
 * Starts MainActivity under Robolectric over a contents table and album folder that each test
 * fills, then checks the album page. Covered are listing from rows and files, thumbnail
 * rebuilding, the grid with its leading row and day headers, selection and deletion, the detail
 * pager, sharing and refreshing when the page is shown again. setUp grants permissions, empties
 * the table and resets the scanner shadow. Because much work runs on background threads, helpers
 * alternate real sleeps with running the main looper: idle for a fixed span, idleUntil until a
 * condition or 20 s, and confirm until a deleted file is gone.
 */
package com.alraro.lollicam.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.AlbumDetailViewActivity;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.adapter.MediaPagerAdapter;
import com.alraro.lollicam.database.PixbeeDatabaseHelper;
import com.alraro.lollicam.dialog2.ShareDialog;
import com.alraro.lollicam.media.MediaIndex;
import com.alraro.lollicam.media.MediaManager;
import com.alraro.lollicam.models.MediaContentsModel;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.view.TextureVideoView;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The album page of MainActivity over media rows and files the tests write.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    /**
     * The helper from getInstance; setUp deletes every contents row so each test starts with only
     * the rows it inserts.
     */
    private PixbeeDatabaseHelper db;
    /**
     * Folder where row writes thumbnails and where aRebuiltThumbnailRefreshesItsOwnCell names a
     * new one.
     */
    private String thumbDir;

    @Before
    public void setUp() {
        // Grants camera, microphone, storage and location permissions to the application before
        // any activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        FileUtils.initAlbumFolder();
        db = PixbeeDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // An empty table means the counts checked later come only from this test's rows and files.
        db.getWritableDatabase().delete("contents", null, null);
        thumbDir = FileUtils.getThumbnailsDir(RuntimeEnvironment.getApplication());
        // Clears the paths recorded by earlier scans, so the delete tests see only their own.
        ShadowMediaScannerConnection.reset();
    }

    @Test
    public void albumListsRowsDropsGoneFilesAndRebuildsThumbnails() throws Exception {
        // Rows on later days sort first, which is why photo_1 on day 7 is at index 0 below.
        row("photo_1.jpg", "image/jpeg", 7, false);
        MediaContentsModel gif = row("gif_1.gif", "image/gif", 6, false);
        row("video_1.mp4", "video/mp4", 5, true);
        MediaContentsModel gone = row("photo_0.jpg", "image/jpeg", 4, true);
        // The row and its thumbnail stay while the file itself is gone.
        new File(gone.getFilePath()).delete();

        AlbumFragment album = openAlbum();
        List<MediaContentsModel> contents = album.getContents();
        // Three of the four rows remain; the row for the missing file is dropped from both the
        // list and the table.
        assertEquals(3, contents.size());
        assertEquals("photo_1.jpg", contents.get(0).getFileName());
        assertEquals("image/gif", contents.get(1).getMimeType());
        assertEquals("video/mp4", contents.get(2).getMimeType());
        assertEquals(3, db.getAllContents().size());
        // The dropped row's thumbnail file is deleted along with it.
        assertFalse(new File(gone.getThumbnailPath()).exists());
        // the missing thumbnails are made again, and the items show them
        assertTrue(new File(contents.get(0).getThumbnailPath()).exists());
        assertTrue(new File(contents.get(1).getThumbnailPath()).exists());
        // The rebuilt GIF thumbnail's path is saved back into its row.
        assertEquals(contents.get(1).getThumbnailPath(), db.getContentsByPath(gif.getFilePath()).getThumbnailPath());

        // leading row, a date header per day, the three items: thumbnails in three columns
        RecyclerView grid = grid(album);
        // 7 is 1 leading row, 3 day headers for days 7, 6 and 5, and 3 items.
        assertEquals(7, grid.getAdapter().getItemCount());
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // The toggle switches between 3 columns and 1, and back again.
        album.getView().findViewById(R.id.album_thumbnail_toggle).performClick();
        assertEquals(1, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        album.getView().findViewById(R.id.album_thumbnail_toggle).performClick();
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void filesPutInTheAlbumFolderByOtherAppsAreListed() throws Exception {
        row("photo_1.jpg", "image/jpeg", 7, true);
        File photo = new File(FileUtils.getAlbumDir(), "other.jpg");
        // Written straight into the album folder with no row, as another app would.
        image(photo, "jpg");
        File gif = new File(FileUtils.getAlbumDir(), "other.gif");
        image(gif, "gif");

        AlbumFragment album = openAlbum();
        // the listed row once, the two files with rows and thumbnails of their own
        assertEquals(3, album.getContents().size());
        assertEquals(3, db.getAllContents().size());
        for (File file : new File[] {photo, gif}) {
            assertTrue(new File(db.getContentsByPath(file.getPath()).getThumbnailPath()).exists());
        }
    }

    @Test
    public void aRebuiltThumbnailRefreshesItsOwnCell() throws Exception {
        row("photo_1.jpg", "image/jpeg", 7, true);
        MediaContentsModel gif = row("gif_1.gif", "image/gif", 6, true);
        AlbumFragment album = openAlbum();
        List<Integer> changed = new ArrayList<>();
        grid(album).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                changed.add(positionStart);
            }
        });

        String thumb = new File(thumbDir, "gif_1_new.gif").getAbsolutePath();
        // Points the row at a new thumbnail name with no file behind it; only the path is checked.
        db.updateContentsThumbnail(gif.getFilePath(), thumb);
        // Nothing else in the test tells the album; the changed thumbnail path has to arrive
        // through MediaIndex.add.
        MediaIndex.getInstance().add(gif.getFilePath());
        assertEquals(thumb, album.getContents().get(1).getThumbnailPath());
        // the GIF's cell: row 4 after the leading row and two day headers
        assertEquals(Arrays.asList(4), changed);
    }

    @Test
    public void albumBannerShowsWhenSetAndFollowsItsLink() throws Exception {
        AppPreferences pref = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        pref.setAlbumBannerOn(true);
        pref.setAlbumBannerImageUrl("file:///banner.png");
        pref.setAlbumBannerLinkType("2");
        pref.setAlbumBannerLink("lollicam://setting");
        row("photo_1.jpg", "image/jpeg", 7, true);
        row("photo_2.jpg", "image/jpeg", 6, true);
        // The banner settings are cleared in finally, so a failure here leaves no banner for other
        // tests.
        try {
            AlbumFragment album = openAlbum();
            // Adapter position 0 is the leading row; with the banner on it holds just the one
            // image view.
            ViewGroup leading = (ViewGroup) grid(album).findViewHolderForAdapterPosition(0).itemView;
            assertEquals(1, leading.getChildCount());
            assertTrue(leading.getChildAt(0) instanceof SimpleDraweeView);
            leading.getChildAt(0).performClick();
            idle();
            Intent next = shadowOf(album.getActivity()).getNextStartedActivity();
            // A click on the banner starts an activity whose data is the stored link.
            assertEquals("lollicam://setting", next.getDataString());
        } finally {
            pref.clearAlbumBannerCache();
        }
    }

    @Test
    public void multiDeleteRemovesFilesThumbnailsAndRowsAndTellsTheScanner() throws Exception {
        MediaContentsModel a = row("photo_1.jpg", "image/jpeg", 7, true);
        MediaContentsModel b = row("gif_1.gif", "image/gif", 7, true);
        MediaContentsModel kept = row("video_1.mp4", "video/mp4", 6, true);
        AlbumFragment album = openAlbum();
        RecyclerView grid = grid(album);

        // long press starts selection with the first item, a tap adds the second
        grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.thumb_container).performLongClick();
        idle();
        // Position 2 is photo_1 under the first day header and 3 is gif_1 on the same day; once
        // selection is on, a plain click adds the item instead of opening it.
        grid.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.thumb_container).performClick();
        Button delete = album.getView().findViewById(R.id.album_thumbnail_delete_button);
        // The delete button's label ends with the number of selected items in parentheses.
        assertTrue(delete.getText().toString().endsWith("(2)"));
        delete.performClick();
        idle();
        // confirm waits for b's file to disappear, which the test takes as the end of the batch.
        confirm(album.getActivity(), b);

        for (MediaContentsModel m : new MediaContentsModel[] {a, b}) {
            assertFalse(new File(m.getFilePath()).exists());
            assertFalse(new File(m.getThumbnailPath()).exists());
            // Each deleted path is passed to the media scanner so the media store learns the file
            // is gone.
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(m.getFilePath()));
        }
        assertEquals(1, db.getAllContents().size());
        assertEquals(1, album.getContents().size());
        assertTrue(new File(kept.getFilePath()).exists());
        // the emptied day header went with its items: leading row, header, video
        assertEquals(3, grid.getAdapter().getItemCount());
        // With selection over, the selection menu is hidden.
        assertEquals(View.GONE, album.getView().findViewById(R.id.album_thumbnail_menu_container).getVisibility());
    }

    @Test
    public void detailViewOpensOnTheTappedItemSwipesWithDatesAndShowsEachPage() throws Exception {
        MediaContentsModel photo = row("photo_1.jpg", "image/jpeg", 7, true);
        MediaContentsModel gif = row("gif_1.gif", "image/gif", 6, true);
        MediaContentsModel video = row("video_1.mp4", "video/mp4", 5, true);
        AlbumFragment album = openAlbum();

        // the GIF: row 4 after the leading row and two day headers
        grid(album).findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.thumb_container).performClick();
        idle();
        // The detail view is a fragment added to MainActivity under this tag, not a separate
        // activity.
        Fragment detail = album.getActivity().getSupportFragmentManager().findFragmentByTag("AlbumDetailViewFragment");
        ViewPager pager = detail.getView().findViewById(R.id.detail_view_pager);
        TextView date = detail.getView().findViewById(R.id.album_detail_date_text);
        // The pager counts media items only, without headers, so the GIF is page 1.
        assertEquals(1, pager.getCurrentItem());
        // The date reads year/month/day hour:minute without zero padding, so 09:05 on day 6 shows
        // as 2024/3/6 9:5.
        assertEquals("2024/3/6 9:5", date.getText().toString());
        MediaPagerAdapter pages = (MediaPagerAdapter) pager.getAdapter();
        // the GIF and photo pages load the local files
        SimpleDraweeView gifView = pages.getFragment(1).getView().findViewById(R.id.album_detail_view_image_view);
        // The controller's string form includes its image URI, which must be the local file.
        assertTrue(gifView.getController().toString().contains("uri=file://" + gif.getFilePath()));

        pager.setCurrentItem(0, false);
        idle();
        assertEquals("2024/3/7 9:5", date.getText().toString());
        // The photo page's view is the image view itself, while the GIF page holds it inside a
        // layout.
        SimpleDraweeView photoView = (SimpleDraweeView) pages.getFragment(0).getView();
        assertTrue(photoView.getController().toString().contains("uri=file://" + photo.getFilePath()));

        pager.setCurrentItem(2, false);
        idle();
        assertEquals("2024/3/5 9:5", date.getText().toString());
        AlbumDetailVideoFragment page = (AlbumDetailVideoFragment) pages.getFragment(2);
        TextureVideoView videoView = page.getView().findViewById(R.id.album_detail_view_video_view);
        // Registers media info, 1000 ms long with no preparation delay, for the video's file URI
        // so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("file://" + video.getFilePath())),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // the device hands the page its surface
        videoView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        // Playback starts on the player's own schedule, so the looper runs until the view reports
        // playing.
        idleUntil(videoView::isPlaying);
        assertTrue(videoView.isPlaying());

        // paged away and back without Wi-Fi, the video waits for a tap on its play button
        pager.setCurrentItem(1, false);
        idle();
        pager.setCurrentItem(2, false);
        idle();
        View play = page.getView().findViewById(R.id.thumb_play);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertFalse(videoView.isPlaying());
        // A tap on the play button starts playback again.
        play.performClick();
        idleUntil(videoView::isPlaying);
        assertTrue(videoView.isPlaying());
    }

    @Test
    public void detailViewPutsPlaceholderPagesAmongSixOrMoreItems() throws Exception {
        // Days 9 down to 4, one photo per day, so each photo has its own day header.
        for (int i = 1; i <= 6; i++) {
            row("photo_" + i + ".jpg", "image/jpeg", 10 - i, true);
        }
        AlbumFragment album = openAlbum();
        // Position 2 is photo_1, the newest, after the leading row and its header.
        grid(album).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.thumb_container).performClick();
        idle();
        Fragment detail = album.getActivity().getSupportFragmentManager().findFragmentByTag("AlbumDetailViewFragment");
        ViewPager pager = detail.getView().findViewById(R.id.detail_view_pager);
        View date = detail.getView().findViewById(R.id.album_detail_date_text);
        // Six items give seven pages, because one placeholder page is added among them.
        assertEquals(7, pager.getAdapter().getCount());

        // On the placeholder page the date, share and delete controls are all hidden.
        pager.setCurrentItem(5, false);
        idle();
        assertTrue(((MediaPagerAdapter) pager.getAdapter()).getFragment(5) instanceof PagePlaceholderFragment);
        assertEquals(View.GONE, date.getVisibility());
        assertEquals(View.GONE, detail.getView().findViewById(R.id.album_detail_view_share_button).getVisibility());
        assertEquals(View.GONE, detail.getView().findViewById(R.id.album_detail_view_delete_button).getVisibility());

        pager.setCurrentItem(6, false);
        idle();
        assertEquals(View.VISIBLE, date.getVisibility());
        // Page 6 is the sixth photo, day 4, moved one place along by the placeholder.
        assertEquals("2024/3/4 9:5", ((TextView) date).getText().toString());
    }

    @Test
    public void deleteInTheDetailViewUpdatesTheAlbum() throws Exception {
        MediaContentsModel photo = row("photo_1.jpg", "image/jpeg", 7, true);
        row("photo_2.jpg", "image/jpeg", 6, true);
        AlbumFragment album = openAlbum();
        // Opens photo_1 from position 2.
        grid(album).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.thumb_container).performClick();
        idle();
        Fragment detail = album.getActivity().getSupportFragmentManager().findFragmentByTag("AlbumDetailViewFragment");
        detail.getView().findViewById(R.id.album_detail_view_delete_button).performClick();
        idle();
        // Waits until photo_1's file is gone.
        confirm(album.getActivity(), photo);

        assertFalse(new File(photo.getFilePath()).exists());
        assertFalse(new File(photo.getThumbnailPath()).exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getFilePath()));
        assertEquals(1, db.getAllContents().size());
        assertEquals(1, album.getContents().size());
        assertEquals("photo_2.jpg", album.getContents().get(0).getFileName());
        // 3 is the leading row, one header and photo_2.
        assertEquals(3, grid(album).getAdapter().getItemCount());
        ViewPager pager = detail.getView().findViewById(R.id.detail_view_pager);
        // The pager that is still open drops the deleted page as well.
        assertEquals(1, pager.getAdapter().getCount());
    }

    @Test
    public void detailViewActivityReturnsTheDeletedIndices() throws Exception {
        row("photo_1.jpg", "image/jpeg", 7, true);
        MediaContentsModel second = row("gif_1.gif", "image/gif", 6, true);
        row("photo_2.jpg", "image/jpeg", 5, true);
        // current_page 1 opens the activity on the second item, the GIF.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumDetailViewActivity.class).putExtra("current_page", 1);
        AlbumDetailViewActivity activity = Robolectric.buildActivity(AlbumDetailViewActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.detail_view_pager);
        // The pager fills only after its data has loaded, so the test waits until it has pages.
        idleUntil(() -> pager.getAdapter().getCount() > 0);
        assertEquals(1, pager.getCurrentItem());

        activity.findViewById(R.id.album_detail_view_delete_button).performClick();
        idle();
        confirm(activity, second);
        assertFalse(new File(second.getFilePath()).exists());
        assertEquals(2, db.getAllContents().size());
        // Two pages remain after the deletion.
        assertEquals(2, pager.getAdapter().getCount());

        // Back ends the activity with the positions deleted during this session, counted as they
        // were when it opened: the GIF at 1.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList(1), shadowOf(activity).getResultIntent().getIntegerArrayListExtra("deletedIndices"));
    }

    @Test
    public void shareInTheDetailViewOpensTheShareDialog() throws Exception {
        row("photo_1.jpg", "image/jpeg", 7, true);
        MediaContentsModel gif = row("gif_1.gif", "image/gif", 6, true);
        AlbumFragment album = openAlbum();
        // Position 4 is the GIF, after the leading row and two day headers.
        grid(album).findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.thumb_container).performClick();
        idle();
        Fragment detail = album.getActivity().getSupportFragmentManager().findFragmentByTag("AlbumDetailViewFragment");
        detail.getView().findViewById(R.id.album_detail_view_share_button).performClick();
        idle();
        ShareDialog share = (ShareDialog) album.getActivity().getSupportFragmentManager().findFragmentByTag("shareDialog");
        assertTrue(share.isAdded());
        // The dialog's private path field is read by reflection and must hold the GIF's file path.
        assertEquals(gif.getFilePath(), ReflectionHelpers.getField(share, "path"));
    }

    @Test
    public void savedMediaAppearsAndExternallyDeletedFilesGoWhenTheAlbumIsShownAgain() throws Exception {
        row("photo_1.jpg", "image/jpeg", 7, true);
        MediaContentsModel other = row("photo_2.jpg", "image/jpeg", 6, true);
        AlbumFragment album = openAlbum();
        MainActivity activity = (MainActivity) album.getActivity();
        // Page 0 hides the album, so the save below happens while it is not shown.
        activity.scrollToPage(0, false);
        idle();

        // the camera saves a picture while the album is hidden
        File saved = new File(FileUtils.getAlbumDir(), "photo_3.jpg");
        image(saved, "jpg");
        // The save is announced through MediaManager, as the camera does; the album picks it up
        // when page 1 is shown again.
        MediaManager.getInstance().onPictureSaved(saved.getAbsolutePath(), null);
        activity.scrollToPage(1, false);
        idle();
        assertEquals(3, album.getContents().size());
        // The new picture sorts ahead of the March 2024 rows.
        assertEquals(saved.getAbsolutePath(), album.getContents().get(0).getFilePath());
        // 7 is the leading row, 3 day headers (the new picture has a day of its own) and 3 items.
        assertEquals(7, grid(album).getAdapter().getItemCount());

        // another app deletes a file while the album is hidden
        activity.scrollToPage(0, false);
        idle();
        assertTrue(new File(other.getFilePath()).delete());
        // the folder watcher runs on its own thread
        Thread.sleep(1000);
        // The sleep before this line gives the folder watcher time to see the deletion before the
        // page is shown again.
        activity.scrollToPage(1, false);
        // The refresh finishes off the main thread, so the count is polled.
        idleUntil(() -> album.getContents().size() == 2);
        assertEquals(2, album.getContents().size());
        assertEquals(2, db.getAllContents().size());
    }

    // ------------------------------------------------------------------------------------------

    /** MainActivity as a device starts it, on its album page once the album is loaded. */
    private static AlbumFragment openAlbum() throws InterruptedException {
        // setup() runs create, start and resume, as a launch would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The album fragment may be added only after setup returns, so the looper runs until it is
        // found.
        idleUntil(() -> album(activity) != null);
        activity.scrollToPage(1, false);
        AlbumFragment album = album(activity);
        // Waiting for grid children means the rows have loaded and been laid out, which the
        // position-based lookups in the tests rely on.
        idleUntil(() -> grid(album).getChildCount() > 0);
        idle();
        return album;
    }

    private static RecyclerView grid(AlbumFragment album) {
        return album.getView().findViewById(R.id.album_thumbnail_grid);
    }

    /** Taps yes in the delete confirmation and lets the deletion (up to the file of last) run. */
    private static void confirm(FragmentActivity activity, MediaContentsModel last) throws InterruptedException {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("deleteFileDialog");
        dialog.getView().findViewById(R.id.dialog_btn_yes).performClick();
        File file = new File(last.getFilePath());
        // The file vanishing marks the deletion's progress; the extra idle then lets the UI
        // updates that follow it run.
        idleUntil(() -> !file.exists());
        idle();
    }

    private static AlbumFragment album(MainActivity activity) {
        // Returns the first AlbumFragment among the activity's fragments, or null while none has
        // been added.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlbumFragment) {
                return (AlbumFragment) f;
            }
        }
        return null;
    }

    private static void idle() throws InterruptedException {
        // Five rounds of a 20 ms real sleep and 100 ms of looper time, letting background threads
        // post results in between: about 100 ms of real time and 500 ms on the looper clock.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the main looper as time passes, while background work goes on, until done (20 s at most). */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 20 ms, about 20 s; it returns quietly when time runs out, so the
        // caller's next assertion reports the failure.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    /** Writes a media file (and its thumbnail when asked) into the album and its row, as MediaManager does. */
    private MediaContentsModel row(String name, String mime, int day, boolean withThumb) throws Exception {
        File file = new File(FileUtils.getAlbumDir(), name);
        // Drops the four-character extension such as ".jpg"; every name passed here has one.
        String base = name.substring(0, name.length() - 4);
        // the thumbnail names MediaManager and SavingAsyncTask give
        File thumb = new File(thumbDir, base + (mime.equals("image/jpeg") ? "_thumb.jpg" : mime.equals("image/gif") ? "thumb.gif" : "thumb.jpg"));
        // A video gets only eight bytes, the start of an ftyp box with size 24, not a playable
        // file.
        if (mime.equals("video/mp4")) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
            }
        } else {
            image(file, mime.equals("image/gif") ? "gif" : "jpg");
        }
        if (withThumb) {
            image(thumb, mime.equals("image/gif") ? "gif" : "jpg");
        }
        MediaContentsModel m = new MediaContentsModel();
        m.setRemotePath(name);
        m.setLocalPath(mime);
        m.setFilePath(file.getAbsolutePath());
        m.setLocalFilePath(thumb.getAbsolutePath());
        // Month 2 is March because Calendar months start at 0; each row is dated 09:05 on its
        // given day.
        m.setCreatedAt(new GregorianCalendar(2024, 2, day, 9, 5).getTime());
        m.setWidth(640);
        m.setHeight(480);
        db.insertContents(m);
        return m;
    }

    private static void image(File file, String format) throws Exception {
        // A 640 by 480 black picture with one red pixel at (10, 10).
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 10, 0xff0000);
        // ImageIO.write returns false when no writer handles the format, so the assertion catches
        // a format name ImageIO does not know.
        assertTrue(ImageIO.write(image, format, file));
    }
}
