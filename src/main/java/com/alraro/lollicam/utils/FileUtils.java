/*
 * Static helpers that lay out the app's private bundle folders and a public "DCIM/Snapshot Album"
 * folder, then copy, write, delete and unzip files inside them. init records the directory paths
 * in static fields and creates the folders, so the path getters return null until it has run.
 * Media deletion chains several steps: the media file, its Fresco cache entries, the thumbnail
 * files and, if asked, the database row. unzipInsideBundle copies a zip from assets into the
 * bundle images folder, extracts every entry beside it with zip4j and then deletes the copied zip.
 */
package com.alraro.lollicam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.request.ImageRequest;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.FeatureFlags;
import com.alraro.lollicam.database.PixbeeDatabaseHelper;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.MediaContentsModel;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.unzip.UnzipUtil;

public class FileUtils {

    /**
     * App-private paths filled in by init; each stays null while init has not run with a non-null
     * context. The folder paths end with a slash, so callers append bare file names.
     */
    private static String filesDir;
    private static String bundleImagesDir;
    private static String imagesDir;
    private static String bundleDir;
    private static String decryptDir;

    /**
     * Album paths on external storage, set by initAlbumFolder, which init also calls.
     */
    private static String albumDir;
    private static String doodlingDir;
    private static String albumTmpDir;

    public FileUtils() {
    }

    /**
     * Builds every private path from getFilesDir() and creates the folders. With a null context
     * the private fields keep their old values, but the album folders are still set up.
     */
    public static void init(Context context) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("FileUtils", "init");
        }

        if (context != null) {
            filesDir = context.getFilesDir().getAbsolutePath();
            bundleImagesDir = context.getFilesDir().getAbsolutePath() + "/.bundles/images/";
            bundleDir = context.getFilesDir().getAbsolutePath() + "/.bundles/";
            imagesDir = context.getFilesDir().getAbsolutePath() + "/.bundles/images/";

            decryptDir = context.getFilesDir().getAbsolutePath() + "/.bundles/decrypt/";
            doodlingDir = context.getFilesDir().getAbsolutePath() + "/.bundles/images/doodling/";

            File decryptDirFile = new File(decryptDir);
            if (!decryptDirFile.exists()) {
                decryptDirFile.mkdirs();
            }

            // bundleImagesDir and imagesDir are built from the same string, so the later exists()
            // check for imagesDir finds this folder already made.
            File nomedia = new File(bundleImagesDir);
            if (!nomedia.exists()) {
                nomedia.mkdirs();
            }

            File imagesDirFile = new File(imagesDir);
            if (!imagesDirFile.exists()) {
                imagesDirFile.mkdirs();
            }

            File doodlingDirFile = new File(doodlingDir);
            if (!doodlingDirFile.exists()) {
                doodlingDirFile.mkdirs();
            }
        }

        // Runs whether or not the context was null, because the album folders depend only on
        // external storage.
        initAlbumFolder();
    }

    /**
     * Creates "Snapshot Album" and its "tmp" subfolder under DCIM on external storage if they are
     * missing, then records both absolute paths. The mkdirs() results are not checked, so the
     * fields are set even when the folders could not be created.
     */
    public static void initAlbumFolder() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("FileUtils", "initAlbumFolder");
        }

        File albumDirFile = new File(Environment.getExternalStorageDirectory() + "/DCIM/Snapshot Album");

        // A plain file with the album's name also counts as missing, so mkdirs() is tried in that
        // case as well.
        if (!albumDirFile.exists() || !albumDirFile.isDirectory()) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("FileUtils", "make album directory");
            }

            albumDirFile.mkdirs();
        }

        File albumTmpDirFile = new File(Environment.getExternalStorageDirectory() + "/DCIM/Snapshot Album/tmp");

        if (!albumTmpDirFile.exists() || !albumTmpDirFile.isDirectory()) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("FileUtils", "make album tmp directory");
            }

            albumTmpDirFile.mkdirs();
        }

        FileUtils.albumDir = albumDirFile.getAbsolutePath();
        FileUtils.albumTmpDir = albumTmpDirFile.getAbsolutePath();
    }

    /**
     * Copies a raw resource into context.getDir(extractFolderName) under rawFileName in 4 KB
     * chunks. Android prefixes that folder name with "app_", so "models" becomes ".../app_models".
     * The returned File is null only if the IOException is thrown before outputFile is assigned; a
     * failure in the middle of the copy still returns the partly written file.
     */
    public static File extractRawResource(Context context, int rawResID, String rawFileName, String extractFolderName) {
        File outputFile = null;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            inputStream = context.getResources().openRawResource(rawResID);
            File file = context.getDir(extractFolderName, Context.MODE_PRIVATE);

            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("FileUtils", "path=" + file.getAbsolutePath());
            }

            outputFile = new File(file, rawFileName);
            fileOutputStream = new FileOutputStream(outputFile);

            byte[] buf = new byte[4096];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                fileOutputStream.write(buf, 0, len);
            }

            // These explicit closes cover the success path. The closeQuietly calls in finally
            // cover streams left open when an exception cuts the copy short.
            inputStream.close();
            fileOutputStream.close();
        } catch (IOException exception) {
            exception.printStackTrace();
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorMessage("FileUtils", "Failed to load file " + rawFileName + ". Exception thrown: " + exception);
            }
        } finally {
            closeQuietly(inputStream);
            closeQuietly(fileOutputStream);
        }

        return outputFile;
    }


    public static String getFilesDir() {
        return filesDir;
    }

    /**
     * The context argument is not used; the value comes from the field set by init.
     */
    public static String getBundleImagesDir(Context context) {
        return bundleImagesDir;
    }
    public static String getImagesDir() {
        return imagesDir;
    }

    public static String getBundleDir() {
        return bundleDir;
    }

    /**
     * The context argument is ignored here too; this returns the ".bundles/decrypt/" path set by
     * init.
     */
    public static String getDecryptDir(Context context) {
        return decryptDir;
    }

    /**
     * When logging is on, this logs each entry of the doodling folder and the names one level
     * inside any subfolders, then returns the stored path. When logging is off it just returns the
     * field.
     */
    public static String getDoodlingDir() {
        if (SLConfig.isLoggingEnabled()) {
            String path = doodlingDir;
            if(path != null) {
                SLLog.logDebug("aaa", "Path================================: " + path);
                File directory = new File(path);
                String[] files = directory.list();
                if(files != null) {
                    for (int i = 0; i < files.length; i++) {
                        SLLog.logDebug("aaa", "files:" + files[i]);
                        // path ends with a slash, so plain concatenation gives a correct child
                        // path.
                        File readfile = new File(path + files[i]);
                        SLLog.logDebug("aaa", "FileName:" + readfile.getName());

                        if (readfile.isDirectory()) {
                            String[] sub = readfile.list();
                            for (int j = 0; j < sub.length; j++) {
                                SLLog.logDebug("aaa", "sub=====: " + sub[j]);
                            }
                        }
                    }
                }
            }
        }

        return doodlingDir;
    }

    public static String getAlbumDir() {
        return albumDir;
    }

    public static String getAlbumTmpDir() {
        return albumTmpDir;
    }
    /**
     * getDir creates the folder if needed, so each call may touch the file system. The result has
     * no trailing slash, and deleteAnimatedThumbnail adds one.
     */
    public static String getThumbnailsDir(Context context) {
        return context.getDir("thumbnails", Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * Formats the current time with the "yyyyMMddHHmmssSSS" pattern in the default locale: year to
     * milliseconds, with no separators. Two calls within the same millisecond give the same
     * string.
     */
    public static String getTimestamp() {
        SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
        return sdfNow.format(Calendar.getInstance().getTime());
    }

    /**
     * Copies from into to in 1 KB chunks and deletes from afterwards only when keepOriginal is
     * false. If the copy or the close fails, the method returns false and the source is left in
     * place. A destination that already exists is overwritten.
     */
    public static boolean moveFile(String from, String to, boolean keepOriginal) {
        FileInputStream in = null;
        FileOutputStream out = null;

        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

        } catch (FileNotFoundException fne) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("FileUtils", "File is not exist");
            }
            return false;
        } catch (IOException e) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("FileUtils", "Reading fails.");
            }
            return false;
        } finally {
            // If opening either file failed, one of the streams is still null. Its close() then
            // throws NullPointerException, and the catch below turns that into false.
            try {
                in.close();
                out.close();
            } catch (IOException e) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug("FileUtils", "Closing fails.");
                }
                // A return inside finally replaces any earlier return value. A copy that succeeded
                // but could not be closed therefore reports false.
                return false;
            } catch (NullPointerException e) {
                return false;
            }
        }

        // The source is deleted only after both streams closed without error. The result of
        // delete() is ignored, so true can be returned while the source still exists.
        if (!keepOriginal) {
            new File(from).delete();
        }

        return true;
    }

    /**
     * Copies an asset to targetPath using a buffer the caller supplies, so one buffer can be
     * reused across many copies. The buffer must have nonzero length: a read into an empty array
     * returns 0, so the loop would never reach -1.
     */
    public static boolean copyAssetToFile(Context context, String assetPath, String targetPath, byte[] buffer) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = context.getAssets().open(assetPath);
            out = new FileOutputStream(targetPath);

            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                in.close();
                out.close();
            } catch (IOException e) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug("FileUtils", "Closing fails.");
                }
                return false;
            } catch (NullPointerException e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to fileName, creating or overwriting the file.
     * Every failure is only printed, so the caller cannot tell whether the file was written.
     */
    public static void saveBitmapAsJpeg(Bitmap bitmap, String fileName) {
        File file = new File(fileName);

        OutputStream out = null;
        try {
            file.createNewFile();
            out = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only if the path existed and File.delete() succeeded. A missing file, a failed
     * delete or an exception all give false. File.delete() cannot remove a folder that still has
     * entries.
     */
    public static boolean deleteFile(@NonNull String path) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("FileUtils", "deleteFile " + path);
        }

        boolean result = false;
        try {
            File file = new File(path);
            if (!file.exists()) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logWarning("FileUtils", "deleteFile not exist " + path);
                }
                return false;
            }

            result = file.delete();
        } catch (Exception e) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logWarning("FileUtils", "deleteFile failed " + e);
            }
        }

        return result;
    }

    /**
     * Recursively deletes everything under dir. Subfolders are always removed, and the root itself
     * only when delete is true. For example, deleteDir(x, false) empties x but keeps it. A missing
     * root returns quietly, and exceptions are printed and swallowed.
     */
    public static void deleteDir(String dir, boolean delete) {
        try {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug("FileUtils", "deleteDir:" + dir);
            }
            File root = new File(dir);
            if (!root.exists()) {
                return;
            }

            File[] fileList = root.listFiles();
            for (File file : fileList) {
                if (file.isDirectory()) {
                    deleteDir(file.getAbsolutePath(), true);
                } else {
                    file.delete();
                }
            }

            if (delete) {
                root.delete();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a MIME string to a numeric code: "video/mp4" gives 0, "image/jpeg" 1 and "image/gif" 2.
     * Anything else, including null, gives -1. These are the MIME strings that getMimeType
     * produces.
     */
    public static int getMediaTypeCode(String type) {
        if (TextUtils.equals(type, "video/mp4")) {
            return 0;
        }

        if (TextUtils.equals(type, "image/jpeg")) {
            return 1;
        }

        if (TextUtils.equals(type, "image/gif")){
            return 2;
        }

        return -1;
    }

    /**
     * Picks the MIME type from the file name's ending alone, with no dot required and
     * case-sensitive matching. For example, "clip.mp4" gives "video/mp4", "a.jpeg" gives
     * "image/jpeg", and "A.JPG" or null gives "unknown".
     */
    public static String getMimeType(String fileName){
        String mime = "unknown";
        if(fileName == null) {
            return mime;
        }

        if(fileName.endsWith("mp4")) {
            mime = "video/mp4";
        }
        else if(fileName.endsWith("jpg") || fileName.endsWith("jpeg")) {
            mime = "image/jpeg";
        }
        else if(fileName.endsWith("gif")) {
            mime = "image/gif";
        }

        return mime;
    }

    public static boolean fileExists(String fileName){
        if(fileName != null){
            File file = new File(fileName);
            return file.exists();
        }
        return false;
    }

    /**
     * Closes the output before the zip entry stream. Each is skipped when null, so this can run
     * again in a finally block after the streams were already closed. zipIn.close(true) uses
     * zip4j's close overload that takes a boolean flag.
     */
    private static void closeStreams(ZipInputStream zipIn, OutputStream out)
            throws IOException {
        if (out != null) {
            out.close();
        }

        if (zipIn != null) {
            zipIn.close(true);
        }

    }

    /**
     * Closes closeable if it is not null. An IOException is printed rather than thrown, so cleanup
     * in finally cannot hide the first error.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented in native code. Calling it before its native library is loaded throws
     * UnsatisfiedLinkError.
     */
    public native static String getPassword();

    /**
     * Deletes the file at model.getFilePath(). It returns true only when File.delete() succeeds,
     * and false for a null path or a failed delete.
     */
    public static boolean deleteMediaFile(MediaContentsModel model) {
        boolean result = false;

        String path = model.getFilePath();

        if (path != null) {
            File file = new File(path);
            result = file.delete();

            if (!result) {
                // delete error
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logErrorMessage("FileUtils", "file is not deleted (path= " + file.getAbsolutePath() + ")");
                }
                return false;
            } else {
                // delete success
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logInfo("FileUtils", "file is deleted successfully");
                }
                return true;
            }
        }

        return result;
    }

    /**
     * Looks up uri in Fresco's main disk cache using the same encoded cache key the pipeline
     * builds for an ImageRequest. It returns the backing file, or null when uri is null or the
     * entry is not cached. Fresco must already be initialised, or
     * ImagePipelineFactory.getInstance() fails.
     */
    public static File getCachedFile(Uri uri) {

        File localFile = null;

        if (uri != null) {
            CacheKey cacheKey = DefaultCacheKeyFactory.getInstance()
                    .getEncodedCacheKey(ImageRequest.fromUri(uri), null);

            if (ImagePipelineFactory.getInstance().getMainFileCache().hasKey(cacheKey)) {
                BinaryResource resource = ImagePipelineFactory
                        .getInstance()
                        .getMainFileCache()
                        .getResource(cacheKey);

                if (resource != null) {
                    // The main file cache stores entries as files, so its resources are
                    // FileBinaryResource and the cast exposes the file path.
                    localFile = ((FileBinaryResource) resource).getFile();
                }
            }
        }

        return localFile;
    }

    /**
     * Evicts the model's cloud thumbnail URI and cloud URI from Fresco's memory and disk caches,
     * so later loads fetch them again. Null URIs are skipped.
     */
    public static void deleteImageCache(MediaContentsModel model){

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("FileUtils", "deleteCache " + model.cloudThumbnailPath + " " + model.cloudPath);
        }

        if(model.cloudThumbnailPath != null) {
            Fresco.getImagePipeline().evictFromCache(Uri.parse(model.cloudThumbnailPath));
        }
        if(model.cloudPath != null) {
            Fresco.getImagePipeline().evictFromCache(Uri.parse(model.cloudPath));
        }
    }

    /**
     * Always deletes the local thumbnail file. The animated GIF thumbnail is deleted only when
     * model.getLocalPath() equals "video/mp4".
     */
    public static void deleteMediaAndThumbnails(Context context, MediaContentsModel model){

        deleteThumbnailFile(model);

        if (TextUtils.equals(model.getLocalPath(), "video/mp4")) {
            deleteAnimatedThumbnail(context, model);
        }
    }

    /**
     * Deletes the media file first, then its cache entries and thumbnails, and removes the
     * database record only when isRemove is true. The returned value reflects only the media file
     * deletion. Cache and thumbnail cleanup run even when that deletion failed.
     */
    public static boolean deleteMedia(Context context, MediaContentsModel model, boolean isRemove) {
        boolean result = deleteMediaFile(model);

        deleteImageCache(model);
        deleteMediaAndThumbnails(context, model);

        if (isRemove) {
            PixbeeDatabaseHelper.getInstance(context).deleteContents(model);
        }

        return result;
    }

    /**
     * Deletes the file at model.getLocalFilePath(). It returns true only on a successful delete,
     * and false for a null path or a failed delete.
     */
    public static boolean deleteThumbnailFile(MediaContentsModel model) {
        boolean result = false;

        String path = model.getLocalFilePath();

        if (path != null) {
            File file = new File(path);
            result = file.delete();

            if (!result) {
                // delete error
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logWarning("FileUtils", "thumbnail file is not deleted (path= " + file.getAbsolutePath() + ")");
                }
                return false;
            } else {
                // delete success
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logInfo("FileUtils", "thumbnail file is deleted successfully");
                }
                return true;
            }
        }

        return result;
    }

    public static boolean deleteAnimatedThumbnail(Context context, MediaContentsModel model) {
        boolean result = false;
        // The name is the model's remote path plus ".gif" inside the thumbnails folder. For
        // example, a remote path "abc" gives ".../app_thumbnails/abc.gif". A remote path
        // containing slashes points into subfolders.
        String path = getThumbnailsDir(context) + "/" + model.getRemotePath() + ".gif";
        // animated gif thumbnail files are saved here
        File file = new File(path);
        result = file.delete();

        if (!result) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logWarning("FileUtils", "animated thumbnail file is not deleted (path= " + file.getAbsolutePath() + ")");
            }
        } else if (SLConfig.isLoggingEnabled()) {
            SLLog.logInfo("FileUtils", "animated thumbnail file is deleted successfully");
        }

        return result;
    }

    /**
     * Copies in into out through channels using the caller's buffer, which needs nonzero capacity
     * for the same reason as in copyAssetToFile. Each pass flips the buffer to drain what was read
     * into the file, then clears it for the next read. Closing outChannel at the end shuts down
     * the file's channel before the caller closes out.
     */
    public static void copyStreamViaChannel(FileOutputStream out, InputStream in, ByteBuffer buffer) throws IOException {
        buffer.clear();
        ReadableByteChannel rbc = Channels.newChannel(in);

        FileChannel outChannel;
        outChannel = out.getChannel();

        // A read returns -1 only at end of stream. A return of 0 just writes nothing and loops
        // again.
        while(rbc.read(buffer) != -1) {
            buffer.flip();
            outChannel.write(buffer);
            buffer.clear();
        }

        outChannel.close();
    }

    /**
     * Plain stream copy. It leaves both streams open and unflushed, so the caller closes them, as
     * unzipInsideBundle does with closeStreams.
     */
    public static void copyStream(FileOutputStream out, InputStream in, byte[] buffer) throws IOException {
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Writes data to file through its FileChannel, replacing any earlier contents, and returns
     * true only if the write and the final close both succeed. A null data array throws inside the
     * try and returns false.
     */
    public static boolean writeBytesViaChannel(final byte[] data, final File file) {
        boolean result = false;
        FileOutputStream fos = null;
        try {
            //creates a new FileOutputStream object that writes to a File object passed as an argument
            fos = new FileOutputStream(file);

            //creates a FileChannel object where to obtains a channel for writing
            final FileChannel wChannel = fos.getChannel();

            //creates a ByteBuffer object with an array of data
            final ByteBuffer buf = ByteBuffer.wrap(data, 0, data.length);

            //clears the buffer
            buf.clear();

            //writes the buffer to the file referred by write channel
            wChannel.write(buf, 0);

            wChannel.close();

            fos.flush();
            result = true;
        } catch (final Exception e) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorMessage("FileUtils", "" + e);
            }
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (final Exception e) {
                result = false;
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logErrorMessage("FileUtils", "" + e);
                }
            }
        }

        return result;
    }

    /**
     * Writes the whole array with a single stream write. If the write succeeds but the close
     * fails, the close error in finally flips result back to false.
     */
    public static boolean writeBytes(final byte[] data, final File file) {
        boolean result = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();
            result = true;
        } catch (final Exception e) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorMessage("FileUtils", "" + e);
            }
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (final Exception e) {
                result = false;
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logErrorMessage("FileUtils", "" + e);
                }
            }
        }

        return result;
    }

    /**
     * Counts entries in the bundle images folder whose names start with "watermark" and do not end
     * with ".zip". For example, "watermark_3.png" counts, but "watermark_pack.zip" and "frame.png"
     * do not. It returns 0 when the folder cannot be listed.
     */
    public static int countWatermarkFiles(Context context) {
        String dir = getBundleImagesDir(context);
        File[] files = new File(dir).listFiles();
        List<File> watermarkFiles = new ArrayList<>();

        if (files == null) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorMessage("FileUtils", "getWatermarkFileCount: list of bundle dir files is null.");
            }
            return 0;
        }

        for (File file: files) {
            if (file.getName().startsWith("watermark") &&
                    !file.getName().endsWith(".zip")) {
                watermarkFiles.add(file);
            }
        }

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logInfo("FileUtils", "watermark count = " + watermarkFiles.size());
        }

        return watermarkFiles.size();
    }

    /**
     * Uses the same name filter as countWatermarkFiles, so after a run where every delete
     * succeeds, that count drops to 0. Zip files that start with "watermark" are kept. Each failed
     * delete is logged and skipped.
     */
    public static void deleteWatermarkFiles(Context context) {
        String dir = getBundleImagesDir(context);
        File[] files = new File(dir).listFiles();
        List<File> watermarkFiles = new ArrayList<>();

        if (files == null) {
            return;
        }

        for (File file: files) {
            if (file.getName().startsWith("watermark") &&
                    !file.getName().endsWith(".zip")) {
                watermarkFiles.add(file);
            }
        }

        for (File file: watermarkFiles) {
            boolean isDeleted = file.delete();
            if (!isDeleted) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logErrorMessage("FileUtils", "deleteWatermarkFiles: delete failed. (" + file.getName() + ")");
                }
            } else {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug("FileUtils", "deleteWatermarkFiles: delete success. (" + file.getName() + ")");
                }
            }
        }
    }

    /**
     * Deletes "watermark_11.png" from the bundle images folder. The preference flag is set whether
     * or not the delete succeeded, including when the file never existed.
     */
    public static void deleteEmptyWatermarkFile(Context context) {
        String dir = getBundleImagesDir(context);
        File file = new File(dir + "watermark_11.png");

        boolean isDeleted = file.delete();
        if (SLConfig.isLoggingEnabled()) {
            if (isDeleted) {
                SLLog.logDebug("FileUtils", "deleteEmptyWatermarkFile: delete success.");
            } else {
                SLLog.logErrorMessage("FileUtils", "deleteEmptyWatermarkFile: delete failed.");
            }
        }

        AppPreferences.getInstance(context).setEmptyWatermarkDeleted();
    }

    /**
     * Copies the asset filterBundle into the bundle images folder, extracts every entry of that
     * zip beside it, then deletes the copied zip. It returns false if a file header is null or
     * extraction throws. A failed asset copy is only logged; extraction then runs on whatever file
     * is at zipFilePath.
     */
    public static boolean unzipInsideBundle(Context context, String filterBundle){

        boolean result = true;

        String dirPath = FileUtils.getBundleImagesDir(context);
        // bundleImagesDir already ends with a slash, so this path contains "//". File treats that
        // the same as a single separator.
        String zipFilePath = dirPath + "/" + filterBundle;

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("FileUtils", "unzipInsideBundle : " + filterBundle);
        }

        // create target dir
        File dir = new File(dirPath);
        if(!dir.exists()){
            dir.mkdirs();
        }

        // save from assets to local storage
        InputStream in = null;
        FileOutputStream assetOut = null;
        try {
            in = context.getAssets().open(filterBundle);
            assetOut = new FileOutputStream(zipFilePath);
            byte[] temp = new byte[1024];
            int read;
            while ((read = in.read(temp)) != -1) {
                assetOut.write(temp, 0, read);
            }
            in.close();
            assetOut.close();
        } catch(Exception e) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorWithTrace("FileUtils", "unzipInsideBundle : " + e.getMessage(), e);
            }
        } finally {
            closeQuietly(in);
            closeQuietly(assetOut);
        }

        // unzip file
        FileOutputStream out = null;
        ZipInputStream zipIn = null;
        try {
            ZipFile zipFile = new ZipFile(zipFilePath);

            List fileHeaderList = zipFile.getFileHeaders();
            int fileNum = fileHeaderList.size();

            if (fileNum > 0) {
                FileHeader fileHeader = null;
                for (int i = 0; i < fileNum; i++) {

                    fileHeader = (FileHeader) fileHeaderList.get(i);
                    if (fileHeader != null) {
                        // Entry names can include folders, so an entry such as "fx/a.png" lands at
                        // "<images dir>/fx/a.png", and its parent is created below.
                        String outFilePath = dirPath + System.getProperty("file.separator") + fileHeader.getFileName();
                        File outFile = new File(outFilePath);

                        if (fileHeader.isDirectory()) {
                            outFile.mkdirs();
                            continue;
                        }

                        File parentDir = outFile.getParentFile();
                        if (!parentDir.exists()) {
                            parentDir.mkdirs();
                        }

                        zipIn = zipFile.getInputStream(fileHeader);

                        out = new FileOutputStream(outFile);
                        // The copy method is chosen per entry from the feature flag; both copy
                        // paths use 4 KB buffers.
                        if(FeatureFlags.isChannelCopyEnabled()) {
                            copyStreamViaChannel(out, zipIn, ByteBuffer.allocateDirect(4096));
                        }
                        else {
                            copyStream(out, zipIn, new byte[4096]);
                        }

                        // Each entry's streams are closed before the next entry reopens zipIn and
                        // out, so only the last pair is still referenced when finally runs.
                        closeStreams(zipIn, out);

                        // Applied after the output is closed, so the attributes zip4j restores
                        // from the header are not overwritten by further writes.
                        UnzipUtil.applyFileAttributes(fileHeader, outFile);

                        if (SLConfig.isLoggingEnabled()) {
                            SLLog.logDebug("FileUtils", "Done unzip: " + fileHeader.getFileName());
                        }
                    } else {
                        if (SLConfig.isLoggingEnabled()) {
                            SLLog.logWarning("FileUtils", "file header is null. Shouldn't be here");
                        }
                        result = false;
                    }
                }
            }
        } catch (Exception e) {
            result = false;
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorMessage("FileUtils", "error extracting " + filterBundle);
            }
        } finally {
            try {
                // Closing again here covers an exception thrown partway through an entry. The
                // copied zip is deleted on every path, successful or not.
                closeStreams(zipIn, out);

                deleteFile(zipFilePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }


}
