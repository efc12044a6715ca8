package com.alraro.lollicam.models.contents;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alraro.lollicam.server.ContentServer;
import com.alraro.lollicam.utils.FileUtils;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The content server stand-in on a data folder the test fills, with the app pointed at it through
 * the dev-mode URL preferences, as a developer would set them in Settings. Its static write and zip
 * fill any data folder (the camera screen tests' too).
 */
public final class ContentStub {
    final File data;
    final ContentServer server;

    ContentStub(Context context, File data) throws IOException {
        this.data = data;
        this.server = ContentServer.start(data, 0);
        server.pointAppAt(context);
        // what the app's start does before any content job (MainActivity's library loading task)
        FileUtils.init(context);
    }

    void write(String name, String text) throws IOException {
        write(data, name, text);
    }

    /** A text file at name in the data folder, single quotes turned into JSON's double quotes. */
    public static void write(File data, String name, String text) throws IOException {
        File file = new File(data, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    /** A plain zip at name holding entries given as name, text, name, text... */
    void zip(String name, String... entries) throws IOException {
        zip(data, name, entries);
    }

    public static void zip(File data, String name, String... entries) throws IOException {
        File file = new File(data, name);
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }

    void stop() {
        server.stop();
    }

    /** Network calls must run off the main thread; Volley answers through the main looper. */
    static <T> T offMain(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        new Thread(task).start();
        long end = System.currentTimeMillis() + 60000;
        while (!task.isDone() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        return task.get();
    }

    interface Condition {
        boolean met() throws Exception;
    }

    /** Idles the main looper (where AsyncTask results land) until the condition holds. */
    static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }
}
