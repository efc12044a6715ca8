/*
 * Robolectric tests for the camera page's filter, beauty and sticker panels, each run against a
 * CameraScreen built on a fresh temporary data folder and stopped afterwards. Before launch, a
 * test writes what the app will load: a catalogue JSON through catalogue() and item(), item
 * archives through screen.zip, and optionally a Remote Config answer file set through a system
 * property that tearDown clears. After launch, the tests open a panel with its menu button, press
 * rows, and read the results from screen.renderer.last for each key, from AppPreferences, from
 * each item's checksum status in the database and from files under the images folder. Downloads
 * finish in the background, so steps that depend on them wait with CameraScreen.await on a status.
 */
package com.alraro.lollicam.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.adapter.ItemSlotPagerAdapter;
import com.alraro.lollicam.data.ContentInfo;
import com.alraro.lollicam.data.ContentItem;
import com.alraro.lollicam.database.tables.GeofenceTable;
import com.alraro.lollicam.database2.DatabaseManager;
import com.alraro.lollicam.dialog2.MarketingCodeDialog;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.view.SpeedProgressBar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The camera page's panels: filters, beauty, stickers. */
@RunWith(RobolectricTestRunner.class)
public class SlotPanelsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CameraScreen screen;
    /**
     * Taken once per test and used as every item's updated_at and as the default catalogue time,
     * so a catalogue stamped now + 1 reads as newer.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        screen = new CameraScreen(tmp.newFolder("data"));
    }

    @After
    public void tearDown() {
        screen.stop();
        // Cleared so that a Remote Config file written by one test does not answer the next test.
        System.clearProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY);
    }

    /** What the Remote Config service answers on the next fetch (MainActivity fetches on resume). */
    private void remoteConfig(String json) throws Exception {
        File file = tmp.newFile();
        // Single quotes become double quotes, which lets the tests write JSON inline in Java
        // strings.
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        // The tests call this before screen.launch(), because the fetch happens when MainActivity
        // resumes.
        System.setProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY, file.getPath());
    }

    private String item(String id, String title) {
        // Each zip path is items/<id>.zip, the same path that the tests pass to screen.zip, so an
        // item downloads only if an archive was zipped for it.
        return "{'uuid':'" + id + "','title':'" + title + "','zip_file':'${server}/items/" + id + ".zip',"
                + "'thumbnail':'${server}/thumbs/" + id + ".png','updated_at':" + now + "}";
    }

    private void catalogue(String categories, String filters) throws Exception {
        catalogue(now, categories, filters);
    }

    private void catalogue(long updatedAt, String categories, String filters) throws Exception {
        // Every catalogue gets one filter group with the uuid cam-filters. The categories and
        // filters are comma-joined strings inserted as given, so an empty string gives an empty
        // array.
        screen.write("categories.json", "{'name':'catalogue','last_updated_at':" + updatedAt + ",'categories':[" + categories
                + "],'filters':[{'uuid':'cam-filters','title':'Filters','items':[" + filters + "]}]}");
    }

    private static List<String> rows(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads only children that are laid out, so rows scrolled off screen are missing from the
        // result.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    /** A finger dragged along the bar from its start to the given fraction of its width. */
    private static void drag(SeekBar bar, float fraction) {
        // The touches land halfway down the bar's height.
        float y = bar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // The down event lands at the left edge, and the move and up events land at the target,
        // with event times 50 ms apart.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, y, 0));
        // Maps the fraction onto the track between the paddings; for example, with padding 10 on
        // each side and width 220, 0.4 gives 10 + 200 × 0.4 = 90.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void filtersAreDownloadedChosenTunedAndReordered() throws Exception {
        catalogue("", item("cam-orig", "Original") + "," + item("cam-warm", "Warm") + "," + item("cam-cool", "Cool") + ","
                + item("cam-mono", "Mono"));
        // Only three archives are created; Mono has none, but the test never taps it.
        screen.zip("items/cam-orig.zip", "filter.json", "{}");
        screen.zip("items/cam-warm.zip", "filter.json", "{}");
        screen.zip("items/cam-cool.zip", "filter.json", "{}");
        screen.launch();
        screen.activity.findViewById(R.id.btn_filter_slot).performClick();
        CameraScreen.idle(300);
        FilterSlotFragment panel = screen.child("FilterSlotFragment");
        RecyclerView list = (RecyclerView) panel.getView().findViewById(R.id.recyclerViewFilter);
        assertTrue(panel.isVisible());
        assertEquals("[Original, Warm, Cool, Mono]", rows(list).toString());

        // a filter not yet there is downloaded by the first tap and chosen by the second
        CameraScreen.pressRow(list, 1, 0);
        // The download runs in the background, and a checksum of normal marks it done; at this
        // point no filter has been sent to the renderer yet.
        CameraScreen.await(() -> "normal".equals(panel.getFilter(1).checksum));
        assertTrue(new File(FileUtils.getImagesDir() + "cam-warm/filter.json").exists());
        assertEquals(null, screen.renderer.last("filter"));
        // The second press on the downloaded row chooses it, and a filter with no stored strength
        // starts at 100%.
        CameraScreen.pressRow(list, 1, 0);
        assertEquals("filter " + FileUtils.getImagesDir() + "cam-warm", screen.renderer.last("filter"));
        assertEquals("strength 100%", screen.renderer.last("strength"));
        assertTrue(screen.menu().getView().findViewById(R.id.btn_filter_slot).isSelected());

        // its strength follows the bar and is kept for it alone
        SeekBar strength = (SeekBar) panel.getView().findViewById(R.id.seekBarFilterStrength);
        drag(strength, 0.4f);
        assertEquals("strength 40%", screen.renderer.last("strength"));
        // Strength is stored per filter id, so Cool, chosen next, starts at 100, and going back to
        // Warm restores 40 on both the renderer and the bar.
        assertEquals(40, AppPreferences.getInstance(screen.activity).getFilterStrength("cam-warm"));
        CameraScreen.pressRow(list, 2, 0);
        CameraScreen.await(() -> "normal".equals(panel.getFilter(2).checksum));
        CameraScreen.pressRow(list, 2, 0);
        assertEquals("filter " + FileUtils.getImagesDir() + "cam-cool", screen.renderer.last("filter"));
        assertEquals("strength 100%", screen.renderer.last("strength"));
        assertEquals(100, strength.getProgress());
        CameraScreen.pressRow(list, 1, 0);
        assertEquals("strength 40%", screen.renderer.last("strength"));
        assertEquals(40, strength.getProgress());

        // vignette and blur go to the renderer and are remembered
        panel.getView().findViewById(R.id.imageButtonVignetting).performClick();
        panel.getView().findViewById(R.id.imageButtonBlur).performClick();
        assertEquals("vignette true", screen.renderer.last("vignette"));
        assertEquals("blur true", screen.renderer.last("blur"));
        assertTrue(AppPreferences.getInstance(screen.activity).isFilterVignettingSelected());

        // a long press puts a filter after the original, a second one after it; the chosen one stays chosen
        CameraScreen.pressRow(list, 2, 700);
        CameraScreen.idle(1000);
        assertEquals("[Original, Cool, Warm, Mono]", rows(list).toString());
        // Warm was chosen at index 1 and is now at index 2, so the selection follows the filter,
        // not the index.
        assertEquals("Warm", panel.getFilter(panel.getSelectedPosition()).title);
        // Row 2 is now Warm, and favouriting it puts it after Cool, so the rows read the same and
        // the selection stays at index 2.
        CameraScreen.pressRow(list, 2, 700);
        CameraScreen.idle(1000);
        assertEquals("[Original, Cool, Warm, Mono]", rows(list).toString());
        assertEquals(2, panel.getSelectedPosition());
        List<String> favourites = new ArrayList<>();
        for (ContentItem item : DatabaseManager.getInstance().getSelectedItems()) {
            favourites.add(item.id);
        }
        // getSelectedItems lists Warm, the later favourite, before Cool.
        assertEquals("[cam-warm, cam-cool]", favourites.toString());

        // a favourite is a filter like any other, its strength its own
        CameraScreen.pressRow(list, 1, 0);
        // Row 1 is Cool, which is already downloaded, so one press chooses it; 60 is then stored
        // under cam-cool, apart from Warm's 40.
        assertEquals("filter " + FileUtils.getImagesDir() + "cam-cool", screen.renderer.last("filter"));
        assertTrue(screen.menu().getView().findViewById(R.id.btn_filter_slot).isSelected());
        drag(strength, 0.6f);
        assertEquals("strength 60%", screen.renderer.last("strength"));
        assertEquals(60, AppPreferences.getInstance(screen.activity).getFilterStrength("cam-cool"));
        // taken out of the favourites, a filter goes back to its place in the catalogue
        CameraScreen.pressRow(list, 1, 700);
        CameraScreen.idle(1000);
        assertEquals("[Original, Warm, Cool, Mono]", rows(list).toString());
        assertEquals(1, DatabaseManager.getInstance().getSelectedItems().size());
        // the original, first, is no filter and has no strength
        panel.getView().findViewById(R.id.imageButtonVignetting).performClick();
        panel.getView().findViewById(R.id.imageButtonBlur).performClick();
        // Even the original row is downloaded on the first press and chosen on the second.
        // Choosing it sends an empty filter path, clears the menu button's selected state, and
        // disables the bar at 0.
        CameraScreen.pressRow(list, 0, 0);
        CameraScreen.await(() -> "normal".equals(panel.getFilter(0).checksum));
        CameraScreen.pressRow(list, 0, 0);
        assertEquals("filter ", screen.renderer.last("filter"));
        assertFalse(screen.menu().getView().findViewById(R.id.btn_filter_slot).isSelected());
        assertFalse(strength.isEnabled());
        assertEquals(0, strength.getProgress());
    }

    @Test
    public void beautyLevelsAreStoredAndHandedToTheRenderer() throws Exception {
        remoteConfig("{'locale':'JP'}");
        screen.launch();
        View dot = screen.menu().getView().findViewById(R.id.beauty_purikura_new_dot);
        assertEquals(View.VISIBLE, dot.getVisibility());
        // the look follows the device's own country (US here), not the Remote Config region
        assertEquals(R.drawable.lol_main_purikura_btn_asia, shadowOf(dot.getBackground()).getCreatedFromResId());
        screen.activity.findViewById(R.id.btn_beauty_slot).performClick();
        CameraScreen.idle(300);
        BeautySlotFragment panel = screen.child("BeautySlotFragment");
        View view = panel.getView();
        assertTrue(panel.isVisible());
        AppPreferences pref = AppPreferences.getInstance(screen.activity);

        view.findViewById(R.id.imageButtonShapeHeart).performClick();
        // The heart shape sets the first of four values to 4, and the other three start at 2.
        assertEquals("faceEffect 4 2 2 2", screen.renderer.last("faceEffect"));
        view.findViewById(R.id.beauty_slot_skin_button).performClick();
        // Idles after each sub-button so the panel has switched to that setting before a level
        // button (progress0 to progress3) is clicked.
        CameraScreen.idle(100);
        view.findViewById(R.id.progress3).performClick();
        view.findViewById(R.id.beauty_slot_slim_button).performClick();
        CameraScreen.idle(100);
        view.findViewById(R.id.progress1).performClick();
        view.findViewById(R.id.beauty_slot_eye_button).performClick();
        CameraScreen.idle(100);
        view.findViewById(R.id.progress0).performClick();
        assertEquals(3, pref.getSkinEffect());
        assertEquals(1, pref.getFaceEffect());
        assertEquals(0, pref.getEyeEffect());
        // The renderer line lists the shape, slim, skin and eye values in that order: 4 is kept
        // from the heart, then 1, 3 and 0 come from the slim, skin and eye levels stored above.
        assertEquals("faceEffect 4 1 3 0", screen.renderer.last("faceEffect"));

        ToggleButton purikura = (ToggleButton) view.findViewById(R.id.beauty_slot_toggle);
        assertEquals(View.VISIBLE, purikura.getVisibility());
        purikura.performClick();
        assertTrue(pref.isPurikura());

        // closed and opened again, the panel shows what is stored
        screen.activity.findViewById(R.id.btn_beauty_slot).performClick();
        // A second press on the menu button closes the panel, and the 1000 ms idle covers the
        // close before the visibility is checked.
        CameraScreen.idle(1000);
        assertFalse(panel.isVisible());
        screen.activity.findViewById(R.id.btn_beauty_slot).performClick();
        CameraScreen.idle(300);
        view.findViewById(R.id.beauty_slot_skin_button).performClick();
        CameraScreen.idle(100);
        // Choosing skin again shows its stored level 3 on the slider, and the purikura toggle
        // keeps its checked state.
        assertEquals(3, ((SpeedProgressBar) view.findViewById(R.id.beauty_slot_slider)).getProgress());
        assertTrue(purikura.isChecked());
    }

    @Test
    public void purikuraIsOfferedOnlyWhereTheRegionHasIt() throws Exception {
        // the Remote Config region says Taiwan, but the user asked for the device's own (US) region
        remoteConfig("{'locale':'TW'}");
        // Set before launch, so the panel is built for the device's region from the start.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setSetLocaleByDevice(true);
        screen.launch();
        assertEquals(View.GONE, screen.menu().getView().findViewById(R.id.beauty_purikura_new_dot).getVisibility());
        BeautySlotFragment panel = screen.child("BeautySlotFragment");
        assertEquals(View.GONE, panel.getView().findViewById(R.id.beauty_slot_toggle).getVisibility());
        // isBeautyAvailable reads the preference on each call: it is false for the device's region
        // and true once the Remote Config region is used.
        assertFalse(BeautySlotFragment.isBeautyAvailable(screen.activity));
        AppPreferences.getInstance(screen.activity).setSetLocaleByDevice(false);
        assertTrue(BeautySlotFragment.isBeautyAvailable(screen.activity));
    }

    @Test
    public void geoStickerPageIsRefreshedWhenTheGeofenceSyncArrives() throws Exception {
        catalogue("{'uuid':'cam-geo','title':'Geo','countries':[],'items':[" + item("cam-pin", "Pin") + "]},"
                + "{'uuid':'cam-hot','title':'Hot','countries':[],'items':[" + item("cam-heart", "Heart") + "]}", "");
        // Stores a geofence whose coordinates equal the location fix sent below.
        screen.geofence("seoul", 37.5665, 126.978);
        screen.launch();
        // Waits for the location service to run before any fix is sent.
        screen.awaitLocationService();
        screen.activity.findViewById(R.id.btn_item_slot).performClick();
        CameraScreen.idle(500);
        ViewPager pager = (ViewPager) screen.child("ItemSlotFragment").getView().findViewById(R.id.effect_pager);
        // The page's RecyclerView is reached as the parent of the holder at page 0, row 0.
        RecyclerView geoPage = (RecyclerView) ((ItemSlotPagerAdapter) pager.getAdapter()).holderAt(0, 0).itemView.getParent();
        // A one-element array lets the anonymous observer increment it; onChanged counts only
        // whole-list refreshes, not item-range updates.
        final int[] refreshed = {0};
        geoPage.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                refreshed[0]++;
            }
        });

        // the first fix starts the geocoder; its answer syncs the geofences and their stickers
        screen.locate(37.5665, 126.978);
        screen.runGeocoder();
        CameraScreen.await(() -> refreshed[0] > 0);
        assertEquals("seoul", GeofenceTable.getGeofence(screen.activity, "seoul").getGeoId());
    }

    private String statusOf(String id) {
        // Searches every category's items and returns the checksum field, which these tests use as
        // the download status (need_download, normal or failed); it returns null when the id is
        // not found.
        for (ContentInfo category : DatabaseManager.getInstance().getCategories(true)) {
            for (ContentItem item : category.items) {
                if (item.id.equals(id)) {
                    return item.checksum;
                }
            }
        }
        return null;
    }

    @Test
    public void stickersAreDownloadedAppliedAndOpenedFromAnInvite() throws Exception {
        catalogue("{'uuid':'cam-hot','title':'Hot','countries':[],'items':[" + item("cam-heart", "Heart") + ","
                + item("cam-star", "Star") + "]},"
                + "{'uuid':'cam-animals','title':'Animals','countries':[],'items':[" + item("cam-cat", "Cat") + ","
                + item("cam-dog", "Dog") + "]},"
                + "{'uuid':'cam-club','title':'Amway','countries':[],'items':[" + item("cam-moon", "Moon") + "]}", "");
        // Archives exist for cat, moon and heart only; star is never pressed, and dog has no
        // archive so that its download fails.
        screen.zip("items/cam-cat.zip", "sticker.json", "{\"cat\":1}");
        screen.zip("items/cam-moon.zip", "sticker.json", "{\"moon\":1}");
        screen.zip("items/cam-heart.zip", "sticker.json", "{\"heart\":1}");
        // no archive for the dog: its download fails
        screen.launch();
        screen.activity.findViewById(R.id.btn_item_slot).performClick();
        CameraScreen.idle(500);
        ItemSlotFragment panel = screen.child("ItemSlotFragment");
        assertTrue(panel.isVisible());
        RecyclerView categories = (RecyclerView) panel.getView().findViewById(R.id.category_container);
        assertEquals(3, categories.getAdapter().getItemCount());
        ViewPager pager = (ViewPager) panel.getView().findViewById(R.id.effect_pager);
        // The pager opens on page 1, Animals, not on the first category.
        assertEquals(1, pager.getCurrentItem());
        RecyclerView animals = (RecyclerView) ((ItemSlotPagerAdapter) pager.getAdapter()).holderAt(1, 0).itemView.getParent();
        assertEquals("download-all cell, cat, dog", 3, animals.getAdapter().getItemCount());

        // the first tap on a sticker downloads it and puts it on the camera
        CameraScreen.pressRow(animals, 1, 0);
        // Row 0 is the download-all cell, so cat is row 1. One press both downloads the sticker
        // and puts it on, where a filter needs a second press.
        CameraScreen.await(() -> "normal".equals(statusOf("cam-cat")));
        CameraScreen.idle(100);
        assertTrue(new File(FileUtils.getImagesDir() + "cam-cat/sticker.json").exists());
        assertEquals("item " + FileUtils.getImagesDir() + "cam-cat", screen.renderer.last("item"));
        assertTrue(screen.menu().getView().findViewById(R.id.btn_item_slot).isSelected());

        // a sticker whose download fails is marked so and not put on
        CameraScreen.pressRow(animals, 2, 0);
        CameraScreen.await(() -> "failed".equals(statusOf("cam-dog")));
        CameraScreen.idle(100);
        assertEquals("item " + FileUtils.getImagesDir() + "cam-cat", screen.renderer.last("item"));
        assertFalse(new File(FileUtils.getImagesDir() + "cam-dog").exists());

        // a tap on the sticker that is on takes it off
        CameraScreen.pressRow(animals, 1, 0);
        assertEquals("item ", screen.renderer.last("item"));
        assertFalse(screen.menu().getView().findViewById(R.id.btn_item_slot).isSelected());

        // the marketing category's member-code cell offers the stored code, and OK keeps it
        AppPreferences pref = AppPreferences.getInstance(screen.activity);
        // A code is stored first so the dialog's field has something to show.
        pref.setMarketingAmwayCode("M-1234");
        RecyclerView club = (RecyclerView) ((ItemSlotPagerAdapter) pager.getAdapter()).holderAt(2, 0).itemView.getParent();
        assertEquals("download-all cell, member-code cell, moon", 3, club.getAdapter().getItemCount());
        CameraScreen.pressRow(club, 1, 0);
        MarketingCodeDialog dialog = (MarketingCodeDialog) screen.activity.getSupportFragmentManager().findFragmentByTag("MarketingCodeDialog");
        assertEquals("M-1234", ((EditText) dialog.getView().findViewById(R.id.marketing_code_edittext)).getText().toString());
        dialog.getView().findViewById(R.id.marketing_ok_button).performClick();
        CameraScreen.idle(100);
        assertEquals("M-1234", pref.getMarketingAmwayCode());

        // with the whole category downloaded its download-all cell goes; the sticker that is on still comes off
        CameraScreen.pressRow(club, 2, 0);
        // Moon is the category's only sticker, so downloading it completes the category and the
        // count drops from 3 to 2. The member-code cell moves to row 0 and moon to row 1.
        CameraScreen.await(() -> "normal".equals(statusOf("cam-moon")));
        CameraScreen.idle(100);
        assertEquals("item " + FileUtils.getImagesDir() + "cam-moon", screen.renderer.last("item"));
        assertEquals("member-code cell, moon", 2, club.getAdapter().getItemCount());
        // Moon is now in row 1, so this press takes it off.
        CameraScreen.pressRow(club, 1, 0);
        assertEquals("item ", screen.renderer.last("item"));

        // an invite opens its category and puts its item on
        Map<String, String> invite = new HashMap<>();
        invite.put("category_id", "cam-hot");
        invite.put("item_id", "cam-heart");
        // The invite is handed to the activity and applied through the main fragment. The heart
        // was never pressed, so applying the invite downloads it before putting it on, and the
        // parameters are cleared once used.
        screen.activity.setInviteParams(invite);
        screen.main.applyInviteParams();
        CameraScreen.await(() -> ("item " + FileUtils.getImagesDir() + "cam-heart").equals(screen.renderer.last("item")));
        // Hot is the first category, so its page is 0.
        assertEquals(0, pager.getCurrentItem());
        assertEquals("normal", statusOf("cam-heart"));
        assertEquals(null, screen.activity.getInviteParams());
    }

    @Test
    public void aStickerTakenOffInMultiModeLeavesNoStaleSlot() throws Exception {
        catalogue("{'uuid':'cam-animals','title':'Animals','countries':[],'items':[" + item("cam-cat", "Cat") + ","
                + item("cam-dog", "Dog") + "," + item("cam-fox", "Fox") + "," + item("cam-owl", "Owl") + "]}", "");
        screen.zip("items/cam-cat.zip", "sticker.json", "{\"cat\":1}");
        screen.zip("items/cam-dog.zip", "sticker.json", "{\"dog\":1}");
        screen.zip("items/cam-fox.zip", "sticker.json", "{\"fox\":1}");
        screen.launch();
        screen.activity.findViewById(R.id.btn_item_slot).performClick();
        CameraScreen.idle(500);
        ItemSlotFragment panel = screen.child("ItemSlotFragment");
        // Multi mode is switched on before any sticker is applied, so each applied sticker gets
        // its own slot.
        panel.getView().findViewById(R.id.btn_multi_sticker).performClick();
        ViewPager pager = (ViewPager) panel.getView().findViewById(R.id.effect_pager);
        RecyclerView animals = (RecyclerView) ((ItemSlotPagerAdapter) pager.getAdapter()).holderAt(0, 0).itemView.getParent();

        // three stickers on, the newest in the first slot (the owl is left to download, so the cells keep their places)
        CameraScreen.pressRow(animals, 1, 0);
        // Each press waits for its download before the next one, so the stickers go on in the
        // order cat, dog, fox, and fox, the newest, fills slot 0.
        CameraScreen.await(() -> "normal".equals(statusOf("cam-cat")));
        CameraScreen.pressRow(animals, 2, 0);
        CameraScreen.await(() -> "normal".equals(statusOf("cam-dog")));
        CameraScreen.pressRow(animals, 3, 0);
        CameraScreen.await(() -> "normal".equals(statusOf("cam-fox")));
        CameraScreen.idle(1000);
        View menu = screen.menu().getView();
        View first = menu.findViewById(R.id.multi_sticker0_view);
        View third = menu.findViewById(R.id.multi_sticker2_view);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(View.VISIBLE, third.getVisibility());

        // a tap on the newest takes it off: two slots are left, and a tap where the third was does nothing
        CameraScreen.press((View) first.getParent(), 0);
        CameraScreen.idle(1000);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(View.INVISIBLE, third.getVisibility());
        // The tap lands where slot 2 was, and the slot count stays at two, so it reached no
        // sticker.
        CameraScreen.press((View) third.getParent(), 0);
        CameraScreen.idle(100);
        assertEquals(2, screen.main.getDataManager().getSlotCount());
    }

    @Test
    public void aCategoryOpenedWithAutoDownloadDownloadsItsNewStickerBelowTheVisibleRows() throws Exception {
        List<String> stickers = new ArrayList<>();
        // Creates 21 stickers, with archives made for the first 20 only, so cam-s20 fails.
        for (int i = 0; i < 21; i++) {
            stickers.add(item("cam-s" + i, "S" + i));
        }
        // no archive for the last: its download fails, so the download-all cell stays first
        for (int i = 0; i < 20; i++) {
            screen.zip("items/cam-s" + i + ".zip", "sticker.json", "{}");
        }
        catalogue("{'uuid':'cam-big','title':'Big','countries':[],'items':[" + String.join(",", stickers) + "]}", "");
        screen.launch();
        screen.activity.findViewById(R.id.btn_item_slot).performClick();
        CameraScreen.idle(500);
        ViewPager pager = (ViewPager) screen.child("ItemSlotFragment").getView().findViewById(R.id.effect_pager);
        RecyclerView big = (RecyclerView) ((ItemSlotPagerAdapter) pager.getAdapter()).holderAt(0, 0).itemView.getParent();
        // Row 0 is the download-all cell. The wait on the last item's failure marks the end of the
        // run, and s19 being normal shows the earlier ones succeeded.
        CameraScreen.pressRow(big, 0, 0);
        CameraScreen.await(() -> "failed".equals(statusOf("cam-s20")));
        assertEquals("normal", statusOf("cam-s19"));

        // the category gains a sticker at its end, far below the rows on screen
        stickers.add(item("cam-new", "New"));
        // now + 1 makes this catalogue newer than the loaded one, so reloadContents picks up the
        // added item as need_download.
        catalogue(now + 1, "{'uuid':'cam-big','title':'Big','countries':[],'items':[" + String.join(",", stickers) + "]}", "");
        screen.zip("items/cam-new.zip", "sticker.json", "{}");
        screen.main.reloadContents();
        CameraScreen.await(() -> "need_download".equals(statusOf("cam-new")));
        CameraScreen.idle(500);
        RecyclerView page = (RecyclerView) ((ItemSlotPagerAdapter) pager.getAdapter()).holderAt(0, 0).itemView.getParent();
        assertEquals("download-all cell, 22 stickers", 23, page.getAdapter().getItemCount());
        // A null view means the new sticker at position 22 is not laid out, so it sits below the
        // visible rows.
        assertEquals(null, page.getLayoutManager().findViewByPosition(22));

        // Opening the category this way with auto-download on fetches the new sticker even though
        // its row has no view.
        screen.main.showMessage("cam-big", true);
        CameraScreen.await(() -> "normal".equals(statusOf("cam-new")));
        assertTrue(new File(FileUtils.getImagesDir() + "cam-new/sticker.json").exists());
    }
}
