/*
 * Tests ContentsNetworkLoader against a local ContentStub server. The stub serves JSON files the
 * test writes, and the loader's results are checked in the databases and AppPreferences. setUp
 * resets the stored sync markers (catalogue timestamp, floating button version, geofence sync
 * time) so every test starts as if nothing had been synced. Network loads run through
 * ContentStub.offMain, because they must leave the main thread while Volley replies arrive on the
 * main looper. The notice checks call the loader directly without the server.
 */
package com.alraro.lollicam.models.contents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.data.ContentInfo;
import com.alraro.lollicam.data.ContentItem;
import com.alraro.lollicam.database.FloatingButtonsDB;
import com.alraro.lollicam.database.PixbeeDatabaseHelper;
import com.alraro.lollicam.database.tables.GeofenceTable;
import com.alraro.lollicam.database2.DatabaseManager;
import com.alraro.lollicam.location.GeolocationManager;
import com.alraro.lollicam.models.FloatingButtonConfig;
import com.alraro.lollicam.models.FloatingButtonModel;
import com.alraro.lollicam.models.GeofenceModel;
import com.alraro.lollicam.models.PopupNotice;
import com.alraro.lollicam.models.VersionInfo;
import com.alraro.lollicam.utils.FileUtils;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Catalogue sync, floating buttons, geofence list with its watermarks, notices. */
@RunWith(RobolectricTestRunner.class)
public class ContentsNetworkLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private ContentStub stub;
    private ContentsNetworkLoader loader;
    private AppPreferences pref;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        stub = new ContentStub(context, tmp.newFolder("data"));
        pref = AppPreferences.getInstance(context);
        // 0 makes any catalogue timestamp count as newer.
        pref.setCategoryLastUpdatedAt(0);
        // -1 differs from any version the server sends, so the first floating button answer is
        // always stored.
        pref.setFloatingButtonsVersion(-1);
        // With 0, the first geofence answer's last_sync_at (500) replaces it.
        pref.setGeoLastSyncAt(0);
        // The downloader gets no listener, since these tests only read item statuses and watermark
        // files.
        loader = new ContentsNetworkLoader(context, new ContentsDownloader(context, null));
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Builds the catalogue in three parts: category c1 with no countries and item s1 carrying
     * every field, category c2 limited to KR, and filters fa and fb. Only the top-level timestamp,
     * c1's title and fa's updated_at vary between calls.
     */
    private void writeCatalogue(long lastUpdatedAt, String bundleTitle, long itemAUpdatedAt) throws Exception {
        stub.write("categories.json", "{'name':'catalogue','last_updated_at':" + lastUpdatedAt + ",'categories':["
                + "{'uuid':'c1','title':'" + bundleTitle + "','countries':[],'enabled':true,'thumbnail_url':'c1.png',"
                + "'preview_url':'c1.mp4','items':[{'uuid':'s1','title':'Cat','updated_at':1,'width':320,'height':240,"
                + "'duration':3,'priority':2,'category':7,'premium':true,'file_size':1024,'enabled':true}]},"
                + "{'uuid':'c2','title':'Korea','countries':['KR'],'items':[{'uuid':'s2','title':'Dog','updated_at':1}]}],"
                + "'filters':[{'uuid':'f','title':'Filters','items':["
                + "{'uuid':'fa','title':'A','zip_file':'${server}/items/fa.zip','updated_at':" + itemAUpdatedAt + "},"
                + "{'uuid':'fb','title':'B','zip_file':'${server}/items/fb.zip','updated_at':1}]}]}");
    }

    private List<String> titles(List<ContentInfo> infos) {
        List<String> titles = new ArrayList<>();
        for (ContentInfo info : infos) {
            titles.add(info.title);
        }
        return titles;
    }

    /**
     * The checksum field holds the download status; the result is null when no stored item has
     * this id.
     */
    private String status(String id) {
        for (ContentItem item : DatabaseManager.getInstance().getUnselectedItems()) {
            if (item.id.equals(id)) {
                return item.checksum;
            }
        }
        return null;
    }

    @Test
    public void catalogueIsStoredOnlyWhenNewer() throws Exception {
        writeCatalogue(200, "Animals", 1);
        // loadCategories blocks on the network, so it runs on another thread while the main looper
        // is idled for the reply.
        assertTrue(ContentStub.offMain(() -> loader.loadCategories()));
        assertEquals(200, pref.getCategoryLastUpdatedAt());
        // With true both categories come back, KR-only Korea included; with false only Animals,
        // which has no countries.
        assertEquals("[Animals, Korea]", titles(DatabaseManager.getInstance().getCategories(true)).toString());
        assertEquals("[Animals]", titles(DatabaseManager.getInstance().getCategories(false)).toString());
        // A newly stored filter item has not been downloaded yet.
        assertEquals("need_download", status("fa"));
        assertEquals(2, DatabaseManager.getInstance().countItems());
        ContentInfo animals = DatabaseManager.getInstance().getCategories(false).get(0);
        assertTrue(animals.enabled);
        assertEquals("c1.png c1.mp4", animals.thumbnailUrl + " " + animals.previewUrl);
        ContentItem cat = animals.items.get(0);
        // Checks in one string that each numeric field of the JSON item reached the stored
        // ContentItem.
        assertEquals("320x240 3s priority 2 category 7 1024 bytes", cat.width + "x" + cat.height + " " + cat.duration
                + "s priority " + cat.priority + " category " + cat.category + " " + cat.fileSize + " bytes");
        assertTrue(cat.premium && cat.enabled);

        // both downloaded; then the server changes item fa: only fa must be fetched again
        DatabaseManager.getInstance().updateItemStatus("fa", "normal");
        DatabaseManager.getInstance().updateItemStatus("fb", "normal");
        // The timestamp rises from 200 to 300 and fa's updated_at from 1 to 2, while fb keeps 1.
        writeCatalogue(300, "Pets", 2);
        assertTrue(ContentStub.offMain(() -> loader.loadCategories()));
        // Only the item whose updated_at changed is reset to need_download; fb keeps its
        // downloaded status.
        assertEquals("need_download", status("fa"));
        assertEquals("normal", status("fb"));
        assertEquals("[Pets, Korea]", titles(DatabaseManager.getInstance().getCategories(true)).toString());

        // same timestamp: nothing is rewritten
        writeCatalogue(300, "Birds", 2);
        // The load still reports success; the catalogue timestamp is equal rather than newer, so
        // "Birds" never replaces "Pets".
        assertTrue(ContentStub.offMain(() -> loader.loadCategories()));
        assertEquals("[Pets, Korea]", titles(DatabaseManager.getInstance().getCategories(true)).toString());
    }

    @Test
    public void floatingButtonsAreStoredWhenTheVersionChanges() throws Exception {
        // The answer is an envelope with status code 0 and version 3, holding two buttons, only b1
        // marked show_app_start, and item s1 linked to both.
        String buttons = "{'status':{'code':0,'msg':'ok'},'content':{'version':3,'floatingButtons':["
                + "{'id':'b1','btn_image_url':'${server}/b1.png','text':'Hello','link_type':'1','link':'lollicam://setting','show_app_start':true},"
                + "{'id':'b2','btn_image_url':'${server}/b2.png','text':'Later','link_type':'2','link':'http://x','show_app_start':false}],"
                + "'items':[{'id':'s1','relative_floating_btn':['b1','b2']}]}}";
        stub.write("floating_buttons.json", buttons);
        FloatingButtonConfig config = ContentStub.offMain(() -> loader.loadFloatingButton());
        assertNotNull(config);
        FloatingButtonsDB db = FloatingButtonsDB.getInstance(context);
        assertEquals(2, db.getFloatingButtons().size());
        List<FloatingButtonModel> visible = db.getVisibleFloatingButtons();
        // Only the button with show_app_start true is visible.
        assertEquals(1, visible.size());
        assertEquals("b1", visible.get(0).id);
        assertEquals("lollicam://setting", visible.get(0).link);
        assertEquals("[b1, b2]", db.getFloatingItems().get(0).relativeFloatingBtn.toString());
        // The stored version is what makes the next answer at version 3 count as unchanged.
        assertEquals(3, pref.getFloatingButtonsVersion());

        // same version again: nothing saved
        stub.write("floating_buttons.json", buttons.replace("'b2'", "'b3'"));
        // An unchanged version returns null, and the old relation stays in the database.
        assertNull(ContentStub.offMain(() -> loader.loadFloatingButton()));
        assertEquals("[b1, b2]", db.getFloatingItems().get(0).relativeFloatingBtn.toString());
    }

    @Test
    public void geofenceListIsStoredAndItsWatermarksDownloaded() throws Exception {
        // g1 is a Point given as [longitude, latitude], g2 is a three-vertex Polygon, and g3 is
        // marked invalid with no items. The two watermarks are a zip and a plain png.
        stub.write("geofences.json", "{'status':{'code':0,'msg':'ok'},'content':{'last_sync_at':500,'geofences':["
                + "{'geometry':{'type':'Point','coordinates':[127.0,37.5]},'properties':{'geo_id':'g1','geo_title':'Seoul',"
                + "'radius':100,'geo_version':1,'geo_isValid':true,'items':[{'id':'gs1','title':'Tiger'}],"
                + "'watermarks':[{'id':'wm1','thumbnail_url':'${server}/marks/watermark_1.zip'}]}},"
                + "{'geometry':{'type':'Polygon','coordinates':[[127.1,37.6],[127.2,37.6],[127.2,37.7]]},'properties':{'geo_id':'g2',"
                + "'geo_title':'North','radius':900,'geo_version':1,'geo_isValid':true,'items':[{'id':'gs2','title':'Bear'}],"
                + "'watermarks':[{'id':'wm2','thumbnail_url':'${server}/marks/watermark_2.png'}]}},"
                + "{'geometry':{'type':'Point','coordinates':[0.0,0.0]},'properties':{'geo_id':'g3','geo_isValid':false,"
                + "'items':[],'watermarks':[]}}]}}");
        stub.zip("marks/watermark_1.zip", "watermark_1.png", "png one");
        stub.write("marks/watermark_2.png", "png two");
        // the request sends the current location, which geo mode has by then
        Location here = new Location("gps");
        here.setLatitude(37.5);
        here.setLongitude(127.0);
        // The request reads this location, so it must be set before loadGeoStickers.
        GeolocationManager.getInstance(context).updateCurrentLocation(here, true);

        assertTrue(ContentStub.offMain(() -> loader.loadGeoStickers("KR")));
        // The country code passed in is sent to the server as the reverseGeocode query parameter.
        assertTrue(stub.server.getRequests().toString().contains("reverseGeocode=KR"));
        assertEquals(500, pref.getGeoLastSyncAt());
        assertEquals("KR", pref.getGeoLastLocale());

        GeofenceModel g1 = GeofenceTable.getGeofence(context, "g1");
        // The Point's second coordinate becomes the latitude and its first the longitude.
        assertEquals(37.5, g1.getLatitude(), 1e-9);
        assertEquals(127.0, g1.getLongitude(), 1e-9);
        assertEquals(700, g1.getRadius(), 0);
        assertEquals("gs1", g1.getItems().get(0).getItemId());
        GeofenceModel g2 = GeofenceTable.getGeofence(context, "g2");
        assertEquals(37.6, g2.getLatitude(), 1e-9);
        // The invalid geofence is not stored; the lookup returns a model without a geo id.
        assertNull(GeofenceTable.getGeofence(context, "g3").getGeoId());
        // Of the stored fences, g1 and g2 are returned for the current location, while g3 was
        // never stored.
        assertEquals(2, GeofenceTable.getGeofencesWithinDistance(context, here, 50).size());

        PixbeeDatabaseHelper helper = PixbeeDatabaseHelper.getInstance(context);
        // A geofence's items are stored as geo_sticker items that still need downloading.
        assertEquals("geo_sticker", helper.getAllItemsMap().get("gs2").getItemType());
        assertEquals("need_download", helper.getAllItemsMap().get("gs2").getStatus());
        // Watermark downloads start by themselves after the sync, so the test idles until every
        // watermark item reports normal.
        ContentStub.await(() -> {
            for (com.alraro.lollicam.models.ContentItem mark : helper.getWatermarkItems()) {
                if (!"normal".equals(mark.getStatus())) {
                    return false;
                }
            }
            return true;
        });
        assertEquals(2, helper.getWatermarkItems().size());
        String dir = FileUtils.getBundleImagesDir(context);
        assertTrue(new File(dir, "watermark_1.png").isFile());
        // The zipped watermark is unpacked into the bundle images folder and the archive removed,
        // while the png is stored as it came.
        assertFalse(new File(dir, "watermark_1.zip").exists());
        assertTrue(new File(dir, "watermark_2.png").isFile());
    }

    @Test
    public void failedAnswersChangeNothing() throws Exception {
        // no catalogue file: the server answers 404
        assertFalse(ContentStub.offMain(() -> loader.loadCategories()));
        assertEquals(0, pref.getCategoryLastUpdatedAt());
        // Confirms that the first request went to the categories endpoint.
        assertTrue(stub.server.getRequests().get(0).startsWith("GET /api/v3/categories"));

        // an envelope whose status code is an error
        stub.write("geofences.json", "{'status':{'code':-1,'msg':'bad key'},'content':{'last_sync_at':700,'geofences':[]}}");
        GeolocationManager.getInstance(context).updateCurrentLocation(new Location("gps"), true);
        assertFalse(ContentStub.offMain(() -> loader.loadGeoStickers(null)));
        // The error answer's last_sync_at of 700 is not stored.
        assertEquals(0, pref.getGeoLastSyncAt());
    }

    @Test
    public void noticesHiddenByTheUserOrExpiredAreNotShown() {
        Gson gson = new Gson();
        // One hour ahead, so that n1 and n2 are unexpired.
        long future = System.currentTimeMillis() + 3600000;
        PopupNotice first = gson.fromJson("{\"id\":\"n1\",\"until\":" + future + "}", PopupNotice.class);
        PopupNotice second = gson.fromJson("{\"id\":\"n2\",\"until\":" + future + "}", PopupNotice.class);
        PopupNotice expired = gson.fromJson("{\"id\":\"n3\",\"until\":1}", PopupNotice.class);
        pref.clearHideWebNotice();
        // Only n1 is hidden, so n2 passes and n3 fails solely because its until of 1 is in the
        // past.
        pref.hideWebNotice("n1");
        assertFalse(loader.shouldShowNotice(first));
        assertTrue(loader.shouldShowNotice(second));
        assertFalse(loader.shouldShowNotice(expired));

        // the app is 1.0: parts compare as numbers
        assertTrue(loader.shouldShowUpdateNotice(gson.fromJson("{\"version\":\"1.0.1\"}", VersionInfo.class)));
        // 0.10 against 1.0 compares 0 with 1 on the first part, so it counts as older and no
        // update notice is shown.
        assertFalse(loader.shouldShowUpdateNotice(gson.fromJson("{\"version\":\"0.10\"}", VersionInfo.class)));
        // Hiding the id "Update" suppresses update notices even for a newer version.
        pref.hideWebNotice("Update");
        assertFalse(loader.shouldShowUpdateNotice(gson.fromJson("{\"version\":\"1.0.1\"}", VersionInfo.class)));
    }
}
