/*
 * Clears downloaded content on one background thread. Each removeContent call sets the item's
 * status to "need_download" in the database, then deletes the files in its folder with a shell
 * command. Tasks run in submission order. completedCount counts removals since the last report.
 * The listener hears from the executor thread once, when a task finishes and finds no more queued,
 * and gets the size of that batch.
 */
package com.alraro.lollicam.models.contents;

import android.content.Context;

import com.alraro.lollicam.data.ContentItem;
import com.alraro.lollicam.database2.DatabaseManager;
import com.alraro.lollicam.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ContentsRemover {

    private final Context context;
    private final ThreadPoolExecutor executor;
    private RemoveListener removeListener = null;
    private int completedCount = 0;

    public ContentsRemover(Context context) {
        this.context = context;
        // One core and one max thread run tasks strictly one by one; the unbounded queue never
        // rejects work while the executor is running.
        this.executor = new ThreadPoolExecutor(
                1, 1,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new RemoverThreadFactory());
    }

    public void setRemoveListener(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    public void removeContent(int position, ContentItem item) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseManager.getInstance().updateItemStatus(item.id, "need_download");
                deleteFiles(item);

                if (removeListener != null) {
                    // Only the single worker thread changes this counter. Removals done while no
                    // listener is set are not counted.
                    completedCount++;
                    // Example: three removals queued quickly. The first two find later tasks still
                    // queued; the third finds the queue empty and reports 3 with its own position
                    // and URL, then resets the count.
                    if (executor.getQueue().size() == 0) {
                        removeListener.onRemoved(completedCount, position, item.imageUrl);
                        completedCount = 0;
                    }
                }
            }
        });
    }

    /**
     * Returns true when the folder does not exist. The glob removes the folder's non-hidden
     * contents, and the folder itself stays. The status has already been changed in the database
     * before this runs.
     */
    private boolean deleteFiles(ContentItem item) {
        try {
            File file = new File(FileUtils.getImagesDir() + item.id);
            if (file.exists()) {
                // the directory is passed as a positional argument so the shell never parses it
                String[] command = new String[]{ "sh",  "-c",  "cd \"$1\" && rm -rf *", "sh", FileUtils.getImagesDir() + item.id};
                // exec starts the shell and the method waits for it, so it returns true once rm
                // finishes.
                Process process = Runtime.getRuntime().exec(command);
                try {
                    // Closing the shell's stdin before waiting makes sure it cannot block on
                    // input.
                    process.getOutputStream().close();
                    process.waitFor();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the executor thread can still see it.
                    Thread.currentThread().interrupt();
                    return false;
                } finally {
                    // Runs on both the normal path and the interrupted path, so the process's
                    // pipes are always closed.
                    process.getInputStream().close();
                    process.getErrorStream().close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public interface RemoveListener {
        void onRemoved(int queue, int position, String contentUrl);
    }

    private class RemoverThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "ContentsRemover");
        }
    };
}
