/*
 * Checks FileUtils' folder setup, raw resource extraction and media deletion under Robolectric's
 * application context. The deletion test writes a video with a still and an animated thumbnail,
 * expects one deleteMedia call to remove all three and a repeat call to report false, and then
 * covers recursive clearing of a folder and deleting a file that is not there. The touch helper
 * creates each file, with its parent folders, holding three bytes.
 */
package com.alraro.lollicam.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alraro.lollicam.R;
import com.alraro.lollicam.models.MediaContentsModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void initCreatesTheAppFolders() {
        // init has to run before the getters below report folders that exist on disk.
        FileUtils.init(context);
        String files = context.getFilesDir().getAbsolutePath();
        // The bundle images path is expected with a trailing slash.
        assertEquals(files + "/.bundles/images/", FileUtils.getBundleImagesDir(context));
        assertTrue(new File(FileUtils.getDecryptDir(context)).isDirectory());
        assertTrue(new File(FileUtils.getDoodlingDir()).isDirectory());
        assertTrue(new File(FileUtils.getAlbumTmpDir()).isDirectory());
        // Only the end of the album path is checked, since its start depends on the external
        // storage root.
        assertTrue(FileUtils.getAlbumDir().endsWith("/DCIM/Snapshot Album"));
    }

    @Test
    public void extractsTheFfmpegRawResource() throws Exception {
        File binary = FileUtils.extractRawResource(context, R.raw.ffmpeg, "ffmpeg", "libs");
        // The resource is written under the given name into the app's private "libs" directory.
        assertEquals(new File(context.getDir("libs", Context.MODE_PRIVATE), "ffmpeg"), binary);
        try (InputStream raw = context.getResources().openRawResource(R.raw.ffmpeg)) {
            // The buffer is sized from the extracted file, so reading exactly that many bytes and
            // then hitting end of stream proves the lengths match before the contents are
            // compared.
            byte[] expected = new byte[(int) binary.length()];
            assertEquals(expected.length, raw.read(expected));
            assertEquals(-1, raw.read());
            assertArrayEquals(expected, Files.readAllBytes(binary.toPath()));
        }
    }

    @Test
    public void deletingAVideoRemovesItsThumbnails() throws Exception {
        File album = temp.newFolder("album");
        File video = touch(new File(album, "clip.mp4"));
        File thumb = touch(new File(FileUtils.getThumbnailsDir(context), "clipthumb.jpg"));
        // The animated thumbnail is the file name plus ".gif" in the thumbnails folder; the model
        // does not refer to it, so deleteMedia has to find it from the file name.
        File animated = touch(new File(FileUtils.getThumbnailsDir(context), "clip.mp4.gif"));
        MediaContentsModel model = new MediaContentsModel();
        model.setContentsType("video/mp4");
        model.setPath(video.getPath());
        model.setFileName(video.getName());
        model.setThumbnailPath(thumb.getPath());

        assertTrue(FileUtils.deleteMedia(context, model, false));
        assertFalse(video.exists() || thumb.exists() || animated.exists());
        // a second delete finds nothing
        assertFalse(FileUtils.deleteMedia(context, model, false));

        touch(new File(album, "sub/old.jpg"));
        // The folder itself must stay: list() would return null for a deleted folder and fail the
        // length check.
        FileUtils.deleteDir(album.getPath(), false);
        assertEquals(0, album.list().length);
        // Deleting a path that does not exist reports false.
        assertFalse(FileUtils.deleteFile(new File(album, "gone.jpg").getPath()));
    }

    private static File touch(File file) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }
}
