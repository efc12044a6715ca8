/*
 * Packs a list of file paths into one zip archive at the target path, storing each file under its
 * bare name without directories. Sources that are missing, unreadable or zero-length are skipped.
 * The streams are closed in finally blocks, so the archive is finished even when a copy stops
 * partway.
 */
package com.alraro.lollicam.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    public static void zipFiles(String[] sourceFilesList, String target) {
        try {
            int BUFFER = 2048;

            ZipOutputStream out = null;
            byte data[] = new byte[BUFFER];

            FileOutputStream dest = new FileOutputStream(target);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
            try {

            for (int i = 0; i < sourceFilesList.length; i++) {
                //check is available file
                File sourcefile = new File(sourceFilesList[i]);
                if (sourcefile.exists() && sourcefile.canRead() && 0 < sourcefile.length()) {
                    FileInputStream fi = new FileInputStream(sourceFilesList[i]);
                    BufferedInputStream origin = new BufferedInputStream(fi, data.length);
                    try {
                    // The entry name is the text after the last "/", so "/data/img/a.jpg" becomes
                    // "a.jpg". Two sources with the same file name collide, and ZipOutputStream
                    // rejects the second with a ZipException, which ends the loop.
                    ZipEntry entry = new ZipEntry(sourceFilesList[i].substring(sourceFilesList[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;
                    // Copies in chunks of at most 2048 bytes until read returns -1; the next
                    // putNextEntry or the final close ends the current entry.
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    } finally {
                        origin.close();
                    }
                }
            }
            } finally {
                out.close();
            }
        } catch (IOException e) {
        }
    }
}
