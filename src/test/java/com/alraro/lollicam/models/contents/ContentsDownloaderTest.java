/*
 * Tests ContentsDownloader and ContentsRemover against a local ContentStub server. setUp stores a
 * catalogue of three filter items whose zip_file URLs point at that server, and each test writes
 * the zips into the stub's data folder. download enqueues items and idles the main looper until
 * the listener has reported every one of them. An item's progress is read from
 * ContentItem.checksum: "downloading" on enqueue, then "normal" or "failed", and "need_download"
 * after removal.
 */
package com.alraro.lollicam.models.contents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alraro.lollicam.data.ContentItem;
import com.alraro.lollicam.data.ItemSlot;
import com.alraro.lollicam.database2.DatabaseManager;
import com.alraro.lollicam.models.ApiInfoModel;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Item archives: download and unzip into the item's folder, then removal. */
@RunWith(RobolectricTestRunner.class)
public class ContentsDownloaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private ContentStub stub;
    /**
     * Success per item id, as reported by the downloader's listener; its size is the count of
     * finished items that download waits for.
     */
    private final Map<String, Boolean> finished = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        stub = new ContentStub(context, tmp.newFolder("data"));
        // the catalogue as a sync leaves it: every item needs downloading
        String base = stub.server.getBaseUrl();
        // Single quotes become double quotes so the JSON can be written inline; the catalogue has
        // no categories and one filter with items ia, ib and ic.
        DatabaseManager.getInstance().updateCategories(new Gson().fromJson(("{'categories':[],'filters':[{'uuid':'f','items':["
                + "{'uuid':'ia','zip_file':'" + base + "/items/ia.zip'},{'uuid':'ib','zip_file':'" + base + "/items/ib.zip'},"
                + "{'uuid':'ic','zip_file':'" + base + "/items/ic.zip'}]}]}").replace('\'', '"'), ApiInfoModel.class));
    }

    @After
    public void tearDown() {
        // Shuts the stub's server so the next test can start its own.
        stub.stop();
    }

    private Map<String, ContentItem> items() {
        Map<String, ContentItem> items = new HashMap<>();
        // The catalogue items as the database returns them, keyed by uuid, so each test fetches
        // fresh copies.
        for (ContentItem item : DatabaseManager.getInstance().getUnselectedItems()) {
            items.put(item.id, item);
        }
        return items;
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private void download(ContentItem... items) throws Exception {
        // The listener runs on the main looper, which await idles, so finished fills only while
        // await spins.
        ContentsDownloader downloader = new ContentsDownloader(context, (slot, success) -> finished.put(slot.getItem().id, success));
        for (ContentItem item : items) {
            assertTrue(downloader.enqueue(new ItemSlot(item, false)));
            // The status is set synchronously on enqueue, before any network call finishes.
            assertEquals("downloading", item.checksum);
        }
        // Waits until each enqueued item has reported once; if two items shared an id, one entry
        // would overwrite the other and this would time out.
        ContentStub.await(() -> finished.size() == items.length);
    }

    @Test
    public void archivesAreUnzippedIntoTheItemFolders() throws Exception {
        stub.zip("items/ia.zip", "sticker.json", "{\"a\":1}", "res/face.png", "face a");
        stub.zip("items/ib.zip", "sticker.json", "{\"b\":2}");
        Map<String, ContentItem> items = items();
        download(items.get("ia"), items.get("ib"));

        assertEquals(true, finished.get("ia"));
        assertEquals(true, finished.get("ib"));
        String dir = FileUtils.getImagesDir();
        assertEquals("face a", read(new File(dir + "ia/res/face.png")));
        assertEquals("{\"b\":2}", read(new File(dir + "ib/sticker.json")));
        // The downloaded archive is not left in the images folder after it has been unzipped.
        assertFalse(new File(dir, "ia.zip").exists());
        // The enqueued object is updated in place, and the next two lines check that the database
        // holds the same status.
        assertEquals("normal", items.get("ia").checksum);
        assertEquals("normal", items().get("ia").checksum);
        assertEquals("normal", items().get("ib").checksum);
    }

    @Test
    public void anEntryOutsideTheItemFolderIsRefused() throws Exception {
        // The second entry climbs one level above ic's folder through "../".
        stub.zip("items/ic.zip", "ok.txt", "fine", "../ic-escaped.txt", "bad");
        download(items().get("ic"));

        // One bad entry fails the whole item, even though ok.txt is harmless.
        assertEquals(false, finished.get("ic"));
        String dir = FileUtils.getImagesDir();
        assertFalse(new File(dir, "ic-escaped.txt").exists());
        assertEquals("failed", items().get("ic").checksum);
    }

    @Test
    public void removedItemsLoseTheirFilesAndNeedDownloadingAgain() throws Exception {
        stub.zip("items/ia.zip", "a.png", "a");
        stub.zip("items/ib.zip", "b.png", "b");
        Map<String, ContentItem> items = items();
        download(items.get("ia"), items.get("ib"));
        String dir = FileUtils.getImagesDir();
        assertTrue(new File(dir + "ia/a.png").exists());

        ContentsRemover remover = new ContentsRemover(context);
        List<Integer> removed = new ArrayList<>();
        remover.setRemoveListener((queue, position, url) -> removed.add(position));
        // Positions 0 and 1 come back through the listener; removal is asynchronous, so await
        // below waits for both the callback and the deleted files.
        remover.removeContent(0, items.get("ia"));
        remover.removeContent(1, items.get("ib"));
        ContentStub.await(() -> removed.contains(1) && !new File(dir + "ia/a.png").exists() && !new File(dir + "ib/b.png").exists());
        assertEquals("need_download", items().get("ia").checksum);
        assertEquals("need_download", items().get("ib").checksum);
    }
}
