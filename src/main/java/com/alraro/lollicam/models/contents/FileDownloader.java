/*
 * Downloads content items one at a time into the bundle images directory and unpacks zip archives
 * in place. enqueue adds an item to pendingItems and starts work only when nothing is running.
 * Each item runs in a DownloadTask: its background half fetches and saves the file and records the
 * final status in both databases, and its main-thread half calls onSuccess or onFailed. Those both
 * lead to onFinished, which drops the item and starts the new head of the list, so the busy flag
 * and pendingItems together form a serial queue. The copy buffer chosen in the constructor is
 * reused by every extraction.
 */
package com.alraro.lollicam.models.contents;

import android.content.Context;
import android.os.AsyncTask;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.database.PixbeeDatabaseHelper;
import com.alraro.lollicam.database2.DatabaseManager;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.ContentItem;
import com.alraro.lollicam.models.FileData;
import com.alraro.lollicam.network.NetworkException;
import com.alraro.lollicam.network.request.WatermarkFileRequest;
import com.alraro.lollicam.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.unzip.UnzipUtil;

public class FileDownloader {
    private final String tag = FileDownloader.class.getSimpleName();
    private Context context;
    /**
     * True from startSave until processNext finds pendingItems empty; enqueue reads it to decide
     * whether to start a download now or leave the item waiting.
     */
    private boolean busy = false;
    /**
     * Only one of buffer and directBuffer is allocated, chosen by isLollicam2Installed at
     * construction; unzipFile picks the matching one by the same preference as its 4 KB copy
     * buffer.
     */
    private byte[] buffer;
    private ByteBuffer directBuffer;
    /**
     * Holds waiting items and the running one; the head at index 0 is in progress and stays listed
     * until onFinished removes it, so contains in enqueue also rejects the item being downloaded.
     */
    private final List<ContentItem> pendingItems = new ArrayList<>();
    private final int bufferSize = 1024 * 4;

    public FileDownloader(Context context) {
        if (SLConfig.isLoggingEnabled()) SLLog.logInfo(tag, "created");
        this.context = context;

        if (AppPreferences.getInstance(context).isLollicam2Installed()) {
            directBuffer = ByteBuffer.allocateDirect(bufferSize);
        } else {
            buffer = new byte[bufferSize];
        }
    }

    /**
     * Returns false and changes nothing when an equal item is already listed; otherwise it appends
     * the item, marks it downloading even if it must wait, and starts it at once only when idle.
     */
    public synchronized boolean enqueue(ContentItem item) {
        synchronized (pendingItems) {
            if (pendingItems.contains(item)) {
                return false;
            }

            pendingItems.add(item);
        }

        item.setStatus("downloading");
        if (!busy) {
            startSave(item);
        }
        return true;
    }

    /**
     * Reads the head without removing it, because onFinished has already removed the finished item
     * and the head is now the next one; an empty list clears busy and ends the chain.
     */
    private void processNext() {
        if (pendingItems.isEmpty()) {
            busy = false;
            return;
        }

        ContentItem item = pendingItems.get(0);
        startSave(item);
    }

    private void startSave(ContentItem item) {
        if (SLConfig.isLoggingEnabled()) SLLog.logInfo(tag, "start saveFile. itemID = " + item.getItemId());
        // Set before the task is launched so an enqueue arriving meanwhile queues its item instead
        // of starting a second download.
        busy = true;
        startDownloadTask(item);
    }

    /**
     * Runs on the main thread from onPostExecute; removing the item by equality and then calling
     * processNext is what advances the queue, so each finished task, successful or not, has to
     * reach this method.
     */
    private void onFinished(ContentItem item, boolean result) {
        pendingItems.remove(item);
        processNext();
    }

    private void onFailed(ContentItem item, String reason) {
        if (SLConfig.isLoggingEnabled()) SLLog.logErrorMessage(tag, "onFailed. itemID = " + item.getItemId() + " " + reason);
        onFinished(item, false);
    }

    private void onSuccess(ContentItem item) {
        if (SLConfig.isLoggingEnabled()) SLLog.logInfo(tag, "onSuccess itemID = " + item.getItemId());
        onFinished(item, true);
    }

    private void startDownloadTask(ContentItem item) {
        DownloadTask task = new DownloadTask(context, item);
        // THREAD_POOL_EXECUTOR lets the task run beside other AsyncTasks, but this class launches
        // the next task only after the previous one has posted its result.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class DownloadTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private ContentItem item;

        public DownloadTask(Context context, ContentItem item) {
            this.context = context;
            this.item = item;
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            return doDownload(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }

        /**
         * Runs on the worker thread; the status becomes normal on success or failed otherwise and
         * is written to the item, to the first database helper and to the second database manager
         * before the result is posted.
         */
        protected Boolean doDownload(Void... params) {
            boolean result = downloadItem(context, item);

            String status;
            if (result) {
                status = "normal";
            } else {
                status = "failed";
            }
            item.setStatus(status);
            PixbeeDatabaseHelper.getInstance(context).updateItemStatus(item.getItemId(), status);
            DatabaseManager.getInstance().updateItemTag(item.getItemId(), status);

            return result;
        }

        /**
         * Runs on the main thread after doDownload returns; both outcomes go through onFinished,
         * so a failed item does not stall the queue.
         */
        protected void handleResult(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                onSuccess(item);
            } else {
                onFailed(item, "onPostExecute");
            }
        }
    }

    /**
     * Returns true only when the request yields data, the bytes are written, and, for a name
     * ending in .zip, extraction succeeds. A NetworkException or a null FileData gives false; for
     * example a failed save of a.zip skips unzipping and returns false.
     */
    public boolean downloadItem(Context context, ContentItem item) {
        WatermarkFileRequest request = new WatermarkFileRequest(context, item.getThumbnailUrl());
        FileData fileData;
        boolean ret = false;

        try {
            fileData = request.execute();

            if (SLConfig.isLoggingEnabled()) SLLog.logDebug(tag, "complete " + fileData);

            if (fileData != null) {
                ret = saveFile(fileData.getData(), item, fileData.getFileName());
                if (ret && fileData.getFileName().endsWith(".zip")) {
                    ret = unzipFile(item, fileData.getFileName());
                }
            }

        } catch (NetworkException e) {
            if (SLConfig.isLoggingEnabled()) SLLog.logErrorMessage(tag, "" + e);
        }
        return ret;
    }

    /**
     * Writes the raw bytes to the bundle images directory under fileName and creates the directory
     * first; the channel writer is used when isLollicam2Installed is true, mirroring the buffer
     * choice in the constructor.
     */
    private boolean saveFile(byte[] fileData, ContentItem item, String fileName) {
        if (SLConfig.isLoggingEnabled()) SLLog.logInfo(tag, "saveFile: id="+item.getItemId()+", filename=" + fileName);
        String dir = FileUtils.getBundleImagesDir(this.context);
        new File(dir).mkdirs();

        File file = new File(dir, fileName);
        boolean result;
        if (AppPreferences.getInstance(context).isLollicam2Installed()) {
            result = FileUtils.writeBytesViaChannel(fileData, file);
        } else {
            result = FileUtils.writeBytes(fileData, file);
        }
        if (SLConfig.isLoggingEnabled()) SLLog.logInfo(tag, "saveFile end " + item.getItemId());

        return result;
    }

    /**
     * Extracts each entry of the saved archive into the same directory the archive sits in, then
     * deletes the archive in finally whether or not extraction worked. The result turns false on a
     * null header, a rejected entry path or any exception, but later entries are still processed
     * unless an exception ended the loop.
     */
    private boolean unzipFile(ContentItem item, String fileName) {
        boolean result = true;

        String unzipLocation;
        String dirToZip;

        ZipInputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        dirToZip = FileUtils.getBundleImagesDir(this.context);
        File checkDir = new File(dirToZip);
        if(!checkDir.exists()){
            checkDir.mkdirs();
        }

        unzipLocation = dirToZip;
        if (SLConfig.isLoggingEnabled()) SLLog.logDebug(tag, "------------unzip : " + fileName);

        try {
            ZipFile zipFile = new ZipFile(dirToZip + "/" + fileName);
            List<FileHeader> fileHeaderList = zipFile.getFileHeaders();

            for (int i = 0; i < fileHeaderList.size(); i++) {

                FileHeader fileHeader = fileHeaderList.get(i);
                if (fileHeader != null) {

                    File f = new File(unzipLocation + System.getProperty("file.separator") + fileHeader.getFileName());

                    // entries must stay inside the target directory
                    String rootPath = new File(unzipLocation).getCanonicalPath();
                    String entryPath = f.getCanonicalPath();
                    // Example: with root /app/bundle, an entry named ../x.png resolves to
                    // /app/x.png, which neither equals the root nor starts with /app/bundle/, so
                    // it is skipped and the result becomes false; the separator suffix also
                    // rejects a sibling path such as /app/bundle2/x.png.
                    if (!entryPath.equals(rootPath) && !entryPath.startsWith(rootPath + File.separator)) {
                        if (SLConfig.isLoggingEnabled()) SLLog.logWarning(tag, "invalid entry path: " + fileHeader.getFileName());
                        result = false;
                        continue;
                    }

                    // Directory entries only need the folder created; nothing is copied for them.
                    if (fileHeader.isDirectory()) {
                        f.mkdirs();
                        continue;
                    }

                    File parentDir = f.getParentFile();

                    // A file entry can appear without an earlier directory entry, so its parent
                    // folders are created here.
                    if (!parentDir.exists()) {
                        parentDir.mkdirs();
                    }
                    inputStream = zipFile.getInputStream(fileHeader);
                    fileOutputStream = new FileOutputStream(f);
                    if (AppPreferences.getInstance(context).isLollicam2Installed()) {
                        FileUtils.copyStreamViaChannel(fileOutputStream, inputStream, directBuffer);
                    } else {
                        FileUtils.copyStream(fileOutputStream, inputStream, buffer);
                    }
                    // Closed after each entry so the file is fully written before its attributes
                    // are applied and the variables can be reused for the next entry.
                    closeStreams(inputStream, fileOutputStream);

                    UnzipUtil.applyFileAttributes(fileHeader, f);
                    if (SLConfig.isLoggingEnabled()) SLLog.logDebug(tag, "Done unzip: " + fileHeader.getFileName());
                } else {
                    if (SLConfig.isLoggingEnabled()) SLLog.logWarning(tag, "file header is null. Shouldn't be here");
                    result = false;
                }
            }

        } catch (Exception e) {
            result = false;
            e.printStackTrace();
            if (SLConfig.isLoggingEnabled()) SLLog.logErrorMessage(tag, "error extracting: " + item.getItemId());
        } finally {
            try {
                closeStreams(inputStream, fileOutputStream);

                // The archive is removed even after a failed extraction, so another attempt must
                // download it again.
                FileUtils.deleteFile(dirToZip + "/" + fileName);
            } catch (IOException e) {
              e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Either argument may be null, as in finally when the loop never opened a stream.
     */
    private void closeStreams(ZipInputStream inputStream, OutputStream fileOutputStream) throws IOException {

        if (fileOutputStream != null) {
            fileOutputStream.close();
        }

        if (inputStream != null) {
            inputStream.close(true);
        }
    }
}
