/*
 * Downloads content archives one at a time, saves each into the images directory, extracts it into
 * a folder named after the item, and records whether that worked. enqueue adds a slot to
 * pendingItems and marks its item "downloading". If no task is running, startDownload launches a
 * DownloadTask on AsyncTask's serial executor. Its background step, downloadAndRecord, fetches the
 * file with ItemFileRequest, calls saveFile and then unzipArchive, and stores "normal" or
 * "failed". onPostExecute then calls finishItem, which removes the slot, notifies the listener and
 * starts the queue head. isDownloading lets enqueue start a task only when idle, and the
 * isLollicam2Installed preference picks channel-based or byte-array I/O helpers.
 */
package com.alraro.lollicam.models.contents;

import android.content.Context;
import android.os.AsyncTask;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.data.ContentItem;
import com.alraro.lollicam.data.ItemSlot;
import com.alraro.lollicam.database2.DatabaseManager;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.FileDataModel;
import com.alraro.lollicam.network.NetworkException;
import com.alraro.lollicam.network.request.ItemFileRequest;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.utils.PasswordUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.unzip.UnzipUtil;

import com.coremedia.iso.Hex;

public class ContentsDownloader {

    private final String logTag = "ContentsDownloader";

    private final String downloadDir;
    private final int bufferSize = 4096;
    private final Context context;
    private final DownloadListener listener;
    /**
     * Slots in FIFO order; the slot being processed stays here until finishItem removes it, so a
     * repeat enqueue of it is rejected while it runs.
     */
    private final List<ItemSlot> pendingItems = new ArrayList<>();
    /**
     * Reused for every entry of every archive, so at most one array and one direct buffer are ever
     * allocated.
     */
    private byte[] buffer;
    private ByteBuffer directBuffer;
    private boolean isDownloading = false;
    /**
     * Password prefix computed on the first encrypted archive and reused for all later ones; only
     * the item id part changes per archive.
     */
    private String cachedPassword;

    public ContentsDownloader(Context context, DownloadListener listener) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logInfo(logTag, "created");
        }
        this.context = context;
        this.listener = listener;
        this.downloadDir = FileUtils.getImagesDir();
        // The same flag decides which copy and write helpers run later. Only the matching buffer
        // is allocated; the other is allocated on first use.
        if (AppPreferences.getInstance(context).isLollicam2Installed()) {
            directBuffer = ByteBuffer.allocateDirect(bufferSize);
        } else {
            buffer = new byte[bufferSize];
        }
    }

    /**
     * Returns false and leaves the checksum alone when an equal slot is already pending (contains
     * uses equals). Otherwise the item is marked "downloading" right away. It is started here only
     * if nothing is running; if not, the finishItem chain reaches it later.
     */
    public synchronized boolean enqueue(ItemSlot item) {
        synchronized (this.pendingItems) {
            if (pendingItems.contains(item)) {
                return false;
            }
            pendingItems.add(item);
        }
        item.getItem().checksum = "downloading";
        if (!isDownloading) {
            startDownload(item);
        }
        return true;
    }

    private void startNext() {
        // Clearing the flag on an empty queue is what lets the next enqueue call start a task
        // directly.
        if (pendingItems.isEmpty()) {
            isDownloading = false;
        }
        else {
            startDownload(pendingItems.get(0));
        }
    }

    private void startDownload(ItemSlot item) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logInfo(logTag, "start download. itemID = " + item.getItem().id);
        }
        isDownloading = true;
        runDownloadTask(item);
    }

    private void finishItem(ItemSlot item, boolean success) {
        // The slot must be removed before startNext, otherwise get(0) would return this same slot
        // and download it again.
        pendingItems.remove(item);
        if (listener != null) {
            listener.onDownloadFinished(item, success);
        }
        startNext();
    }

    private void onFailed(ItemSlot item) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logErrorMessage(logTag, "onFailed. itemID = " + item.getItem().id + " onPostExecute");
        }
        finishItem(item, false);
    }

    private void onSuccess(ItemSlot item) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logInfo(logTag, "onSuccess itemID = " + item.getItem().id);
        }
        finishItem(item, true);
    }

    private void runDownloadTask(ItemSlot item) {
        DownloadTask task = new DownloadTask(context, item);
        // The serial executor runs tasks one after another, so even an extra task would not
        // overlap with another download.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private class DownloadTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final ItemSlot item;

        public DownloadTask(Context context, ItemSlot item) {
            this.context = context;
            this.item = item;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a worker thread; the result reaches onPostExecute on the main thread, where
            // the queue bookkeeping happens.
            return downloadAndRecord(context, item);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Never null here, because downloadAndRecord returns a primitive boolean that is
            // auto-boxed.
            if (success) {
                onSuccess(item);
            }
            else {
                onFailed(item);
            }

        }
    }

    public interface DownloadListener {
        void onDownloadFinished(ItemSlot target, boolean success);
    }

    /**
     * Creates the directory if needed and returns the write helper's own success result; the same
     * preference as in the constructor picks the channel or plain writer.
     */
    private boolean saveFile(byte[] fileData, String fileName) {
        new File(downloadDir).mkdirs();
        File outputFile = new File(downloadDir, fileName);
        if (AppPreferences.getInstance(context).isLollicam2Installed()) {
            return FileUtils.writeBytesViaChannel(fileData, outputFile);
        }
        else {
            return FileUtils.writeBytes(fileData, outputFile);
        }
    }

    // Decrypts hex-encoded text with Blowfish/CBC and a zero IV.
    private static String decryptPassword(String encText, String keyString) throws Exception {
        // getBytes uses the platform default charset. NoPadding means the decoded input length
        // must be a multiple of the 8-byte Blowfish block, or doFinal throws; that throw lands in
        // unzipArchive's catch.
        final SecretKeySpec key = new SecretKeySpec(keyString.getBytes(), "Blowfish");
        byte[] ivBytes = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};
        final IvParameterSpec iv = new IvParameterSpec(ivBytes);
        Cipher cipher = Cipher.getInstance("Blowfish/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, iv);

        // decodeHex turns each pair of hex digits into one byte before decryption.
        return new String(cipher.doFinal(Hex.decodeHex(encText)), "UTF-8");
    }

    /**
     * Returns true only if every entry was written. An entry outside the folder or a null header
     * sets the result to false, but the loop goes on with the next entry. Any exception ends the
     * loop with false and keeps the files already written. The downloaded zip is deleted in
     * finally in every case.
     */
    private boolean unzipArchive(String itemId, String fileName) {
        boolean allExtracted = true;

        FileOutputStream fos = null;
        ZipInputStream zis = null;
        final String zipPath = downloadDir + "/" + fileName;

        final String systemSep = System.getProperty("file.separator");
        // Same path that ContentsRemover clears, images dir plus id; for item "42" files land
        // under that prefix followed by "42" and the separator.
        final String targetDirectory = downloadDir + itemId + systemSep;
        final File folder = new File(targetDirectory);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(logTag, "------------unzip : " + fileName);
        }

        try {
            ZipFile zip = new ZipFile(zipPath);
            if (zip.isEncrypted()) {
                // archive password is the decrypted prefix followed by the item id
                if (cachedPassword == null) {
                    final String encPassword = "f2b4600d3d2537e993cba97ffad46b1545c39dea984e5995a7d2c53f22738a4c";
                    final String unHexKey = "aa05bed761cac0058b9811d3.TldpadpTmTlzmflt";
                    String dec = decryptPassword(encPassword, unHexKey);
                    // Splitting on a quoted "." treats the dot literally and keeps only the text
                    // before the first dot.
                    cachedPassword = dec.split(Pattern.quote("."))[0];
                }
                // Each archive gets its own password: the cached prefix with the item id appended.
                final String password = cachedPassword + itemId;
                zip.setPassword(PasswordUtils.toZipPassword(password));
            }

            List fileHeaderList = zip.getFileHeaders();
            for (int i = 0, s = fileHeaderList.size(); i < s; i++) {
                FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
                if (fileHeader != null) {
                    String outFilePath = targetDirectory + fileHeader.getFileName();
                    File outFile = new File(outFilePath);
                    // Canonical paths resolve ".." and links, so an entry named like "../x" is
                    // skipped instead of being written outside the item folder.
                    if (!isInsideDirectory(folder, outFile)) {
                        allExtracted = false;
                        if (SLConfig.isLoggingEnabled()) {
                            SLLog.logWarning(logTag, "skipping entry outside target directory: " + fileHeader.getFileName());
                        }
                        continue;
                    }
                    // Directory entries only create folders; file entries below also create
                    // missing parents, because an archive may list a file before its folder.
                    if(fileHeader.isDirectory()) {
                        outFile.mkdirs();
                        continue;
                    }
                    File parentDir = outFile.getParentFile();
                    if(!parentDir.exists()){
                        parentDir.mkdirs();
                    }

                    // real work
                    zis = zip.getInputStream(fileHeader);
                    // Opening the output truncates any file left from an earlier extraction of the
                    // same item.
                    fos = new FileOutputStream(outFile);
                    if (AppPreferences.getInstance(context).isLollicam2Installed()) {
                        if (directBuffer == null) {
                            directBuffer = ByteBuffer.allocateDirect(bufferSize);
                        }
                        FileUtils.copyStreamViaChannel(fos, zis, directBuffer);
                    }
                    else {
                        if (buffer == null) {
                            buffer = new byte[bufferSize];
                        }
                        FileUtils.copyStream(fos, zis, buffer);
                    }
                    // Closed per entry, before attributes are applied. zis and fos still refer to
                    // these streams, so finally closes them again, or closes half-copied ones
                    // after an exception.
                    closeStreams(zis, fos);

                    // Copies the entry's stored attributes onto the file just written.
                    UnzipUtil.applyFileAttributes(fileHeader, outFile);
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug(logTag, "Done unzip: " + fileHeader.getFileName());
                    }
                } else {
                    allExtracted = false;
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logWarning(logTag, "file header is null. Shouldn't be here");
                    }
                }
            }
        } catch (Exception e) {
            allExtracted = false;
            e.printStackTrace();
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorMessage(logTag, "error extracting: " + itemId);
            }
        } finally {
            try {
                closeStreams(zis, fos);
                FileUtils.deleteFile(zipPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return allExtracted;
    }

    /**
     * False when the request returns null, when saving fails, or on NetworkException; extraction
     * runs only after a successful save. Exceptions other than NetworkException reach the caller.
     */
    public boolean downloadContent(Context context, ContentItem item) {
        ItemFileRequest request = ItemFileRequest.create(context, item);

        boolean success = false;
        try {
            FileDataModel resultModel = request.execute();
            SLLog.logDebug(logTag, "complete " + resultModel);
            if (resultModel != null) {
                SLLog.logInfo(logTag, "download start " + item.id + " " + resultModel.getFileName());
                success = saveFile(resultModel.getData(), resultModel.getFileName());
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logInfo(logTag, "download end " + item.id);
                }
                if (success) {
                    success = unzipArchive(item.id, resultModel.getFileName());
                }
            }
        } catch (NetworkException e) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorMessage(logTag, "" + e);
            }
        }

        return success;
    }

    /**
     * Overwrites the "downloading" mark from enqueue, both on the in-memory item and in the
     * database, before the result goes back to onPostExecute.
     */
    public boolean downloadAndRecord(Context context, ItemSlot slot) {
        String itemId = slot.getItem().id;
        boolean success = downloadContent(context, slot.getItem());
        String checksum = success ? "normal" : "failed";
        slot.getItem().checksum = checksum;
        DatabaseManager.getInstance().updateItemStatus(itemId, checksum);
        return success;
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // The appended separator stops prefix matches across siblings: with base "/d/7", path
        // "/d/77/f" fails because it does not start with "/d/7/".
        return path.equals(base) || path.startsWith(base + File.separator);
    }

    private void closeStreams(ZipInputStream zis, OutputStream fos) throws IOException {
        // Output is closed before the zip stream, and each is skipped if it was never opened.
        if (fos != null) {
            fos.close();
        }
        if (zis != null) {
            zis.close(true);
        }
    }
}
