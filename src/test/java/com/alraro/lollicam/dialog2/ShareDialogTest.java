/*
 * Drives the share dialog inside a Robolectric activity whose package manager has three
 * ACTION_SEND image targets, then checks the list it shows and the send intent a tap starts. setUp
 * installs the targets and clears FileProvider's cached roots before each test. showDialog
 * attaches the dialog, runs the main looper and lays the list out at 400 by 400 so its cells exist
 * as child views. tap then sends a touch down and up at a cell's centre. One test shares a local
 * file; the other serves a 4096-byte GIF from a local HTTP server and waits for the share intent
 * to appear.
 */
package com.alraro.lollicam.dialog2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.alraro.lollicam.R;
import com.alraro.lollicam.base.ThreadUtils;
import com.alraro.lollicam.models.MediaContentsModel;
import com.alraro.lollicam.utils.FileUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {
    /**
     * Host for every dialog, rebuilt in setUp for each test; its package manager carries the
     * installed targets and its shadow records the activities started for result.
     */
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // setup() carries the activity through create, start and resume, so its fragment manager
        // can show a dialog at once.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FileUtils.init(activity);
        // FileProvider keeps its roots from the first use; each test here has new storage folders
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // two known share apps (installed in the other order than they are ranked) and one unknown
        installSendTarget("com.kakao.talk");
        installSendTarget("com.whatsapp");
        // The unknown package still answers ACTION_SEND for images, so the later count of 2 shows
        // the dialog leaves out packages it does not rank, not only those that cannot take the
        // type.
        installSendTarget("com.example.unknown");
    }

    @After
    public void tearDown() {
        // Resets the static executor that downloadsARemoteItemBeforeSharing replaces, so its
        // same-thread runner does not carry into other tests.
        ThreadUtils.executor = null;
    }

    private void installSendTarget(String pkg) throws Exception {
        ComponentName component = new ComponentName(pkg, pkg + ".Share");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Runs every task already queued on the main looper; fragment transactions and work posted by
     * clicks take effect only after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the dialog's list of share targets after showing it under the tag "share"; without
     * the explicit measure and layout the RecyclerView has no child views for getChildAt or tap to
     * find.
     */
    private RecyclerView showDialog(ShareDialog dialog) {
        dialog.show(activity.getSupportFragmentManager(), "share");
        idle();
        RecyclerView list = (RecyclerView) dialog.getView().findViewById(R.id.share_dial_container);
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);
        return list;
    }

    private static void tap(RecyclerView list, int position) {
        // getChildAt counts laid-out children, so position equals the adapter position only while
        // the list starts at its first item, as it does right after showDialog.
        View cell = list.getChildAt(position);
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        // Both events share one down time and the up comes 50 ms later, so the list treats them as
        // a short tap, not a long press.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets whatever the tap posted to the main looper run before the caller checks started
        // activities or whether the dialog is still added.
        idle();
    }

    @Test
    public void sharesALocalFileThroughTheFileProvider() throws Exception {
        // nothing installed takes videos: an empty list that only closes
        ShareDialog video = new ShareDialog();
        // The clip is never written to disk; only the MIME type decides which targets are listed.
        video.setPathAndType(FileUtils.getAlbumDir() + "/clip.mp4", "video/mp4");
        assertEquals(0, showDialog(video).getAdapter().getItemCount());
        // Even with no targets the close button dismisses the dialog once the looper has run.
        video.getView().findViewById(R.id.share_dial_close_btn).performClick();
        idle();
        assertFalse(video.isAdded());

        File photo = new File(FileUtils.getAlbumDir(), "photo.jpg");
        // createNewFile returns false if the file already exists, so this also checks the album
        // folder starts without photo.jpg.
        assertTrue(photo.createNewFile());
        ShareDialog dialog = new ShareDialog();
        dialog.setPathAndType(photo.getAbsolutePath(), "image/jpeg");
        RecyclerView list = showDialog(dialog);

        // only the known apps, by their rank: WhatsApp before KakaoTalk
        assertEquals(2, list.getAdapter().getItemCount());
        // getCreatedFromResId reveals which drawable resource cell 0 shows, proving the
        // first-ranked package comes first even though setUp installed it second.
        assertEquals(R.drawable.share_whatsapp, shadowOf(((android.widget.ImageView) list.getChildAt(0)
                .findViewById(R.id.share_img)).getDrawable()).getCreatedFromResId());

        // Cell 1 is the second-ranked package, the one installed first in setUp.
        tap(list, 1);
        // getNextStartedActivityForResult removes the entry it returns, which is what lets the
        // final assertNull show that no second start happened.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1025, started.requestCode);
        Intent intent = started.intent;
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("com.kakao.talk", intent.getPackage());
        assertEquals("image/jpeg", intent.getType());
        assertEquals("#Lollicam", intent.getStringExtra(Intent.EXTRA_TEXT));
        // The read-grant flag lets the receiving app open the content URI without needing storage
        // access of its own.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.prinics.lollicam.provider/album/photo.jpg", stream.toString());
        assertFalse(dialog.isAdded());
        // the one tap started the app once
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void downloadsARemoteItemBeforeSharing() throws Exception {
        // Swaps the static executor for one that runs each task at once on the calling thread;
        // tearDown puts null back.
        ThreadUtils.executor = Runnable::run;
        // Port 0 lets the system choose a free port, read back below through getAddress; a backlog
        // of 0 asks for the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.gif", exchange -> {
            // The declared length matches the 4096 bytes written, so the client reads exactly that
            // many and the file size can be checked exactly.
            exchange.sendResponseHeaders(200, 4096);
            exchange.getResponseBody().write(new byte[4096]);
            exchange.close();
        });
        server.start();
        try {
            MediaContentsModel model = new MediaContentsModel();
            // An http URL instead of a local file is the remote case under test.
            model.setPath("http://127.0.0.1:" + server.getAddress().getPort() + "/clip.gif");
            model.setFileName("clip.gif");
            model.setContentsType("image/gif");
            ShareDialog dialog = new ShareDialog();
            dialog.setMediaModel(model);
            tap(showDialog(dialog), 0);
            // The tap first shows a progress fragment tagged downloadProgress while the file is
            // fetched.
            assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("downloadProgress"));

            // Waits up to 10 s of real time, sleeping 50 ms and running the main looper each
            // round; peek leaves the started entry queued for the get below, which returns null
            // and fails the test if time ran out.
            long until = System.currentTimeMillis() + 10000;
            while (shadowOf(activity).peekNextStartedActivityForResult() == null && System.currentTimeMillis() < until) {
                Thread.sleep(50);
                idle();
            }
            // Only cell 0 was tapped, the first-ranked package.
            Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals("com.whatsapp", intent.getPackage());
            // The downloaded copy lands in the album temp folder under the model's file name,
            // holding all 4096 served bytes.
            assertEquals(4096, new File(FileUtils.getAlbumTmpDir(), "clip.gif").length());
            assertFalse(dialog.isAdded());
        } finally {
            // stop(0) closes the server at once, and the finally block runs it even when an
            // assertion fails.
            server.stop(0);
        }
    }
}
