/*
 * Asks the system media scanner to index one file. The constructor opens the scanner connection.
 * The path is submitted once onMediaScannerConnected fires, and the connection is closed in
 * onScanCompleted, so each instance scans its file once.
 */
package com.alraro.lollicam.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class MediaScannerHelper implements MediaScannerConnection.MediaScannerConnectionClient {

    private File file;
    private MediaScannerConnection scannerConnection;

    public MediaScannerHelper(Context context, File file) {
        this.file = file;

        scannerConnection = new MediaScannerConnection(context, this);

        scannerConnection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        scannerConnection.scanFile(file.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        scannerConnection.disconnect();
    }
}
