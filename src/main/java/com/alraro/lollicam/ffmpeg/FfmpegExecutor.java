/*
 * Runs a bundled ffmpeg executable as a child process with a list of arguments. The constructor
 * extracts one of four raw resources and marks it executable; the choice depends on the version
 * argument and on whether the device runs Lollipop or later. Callers then put getBinaryPath first
 * in their argument list. execute3 either runs the process on the calling thread and returns
 * whether it exited with 0, or hands it to an AsyncTask whose result is only logged. While the
 * process runs, two threads copy its stdout and stderr lines into debug logs.
 */
package com.alraro.lollicam.ffmpeg;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.alraro.lollicam.R;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class FfmpegExecutor {
    public interface FfmpegLogListener {
        void onLogLine(String line);
        void onProcessComplete(int returnCode);
    }

    /**
     * Set once by the constructor; every command relies on it for the executable path and the
     * working directory.
     */
    private File binary = null;
    private final Context context;

    public FfmpegExecutor(Context context, int version) {
        this.context = context;

        // Version 0 selects the ffmpeg resources, and any other value selects the ffmpeg2 ones.
        if (version == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                binary = FileUtils.extractRawResource(context, R.raw.ffmpeg_l, "ffmpeg", "libs");
            }
            else {
                binary = FileUtils.extractRawResource(context, R.raw.ffmpeg, "ffmpeg", "libs");
            }
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                binary = FileUtils.extractRawResource(context, R.raw.ffmpeg2_l, "ffmpeg2", "libs");
            }
            else {
                binary = FileUtils.extractRawResource(context, R.raw.ffmpeg2, "ffmpeg2", "libs");
            }
        }
        binary.setExecutable(true);
    }

    public String getBinaryPath() {
        return binary.getAbsolutePath();
    }

    // true runs the command on the calling thread and waits for it; false runs it in an AsyncTask
    public boolean execute3(ArrayList<String> cmds, boolean execAsync) {
        if (execAsync) {
            return runProcess(cmds);
        }

        // Returns true at once, so on this path the result only means the task was started;
        // ffmpeg's exit status reaches only the log.
        executeAsync(cmds);

        return true;
    }

    private boolean runProcess(ArrayList<String> cmds) {
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(cmds);
            StringBuilder cmdsb = new StringBuilder();
            // Runs inside the binary's directory, so relative paths in the arguments resolve
            // there.
            processBuilder.directory(binary.getParentFile());
            String inheritedLibPath = processBuilder.environment().get("LD_LIBRARY_PATH");
            // Lets the binary find shared libraries next to itself or in the app's lib directory
            // first, keeping any inherited path last; for example, an inherited /system/lib gives
            // <binary dir>:<dataDir>/lib:/system/lib.
            processBuilder.environment().put("LD_LIBRARY_PATH", binary.getParentFile() + ":" + context.getApplicationInfo().dataDir + "/lib" + (inheritedLibPath != null ? ":" + inheritedLibPath : ""));

            Process process = processBuilder.start();
            FfmpegLogListener listener = new FfmpegLogListener() {
                @Override
                public void onLogLine(String line) {
                    SLLog.logDebug("FfmpegCommand", "shellLine=" + line);
                }
                @Override
                public void onProcessComplete(int returnCode) {
                    SLLog.logErrorMessage("FfmpegCommand", "processComplete - " + returnCode);
                }
            };

            // Joins the arguments with single spaces, trailing space included, only for the log
            // line; no quoting is added.
            for (String x : cmds) {
                cmdsb.append(x);
                cmdsb.append(" ");
            }

            listener.onLogLine(cmdsb.toString());

            // Both pipes are drained on their own threads so the child cannot stall on a full
            // output buffer; ffmpeg writes most of its progress to stderr.
            StreamReaderThread errorReader = new StreamReaderThread(process.getErrorStream(), listener);
            StreamReaderThread outputReader = new StreamReaderThread(process.getInputStream(), listener);

            errorReader.start();
            outputReader.start();

            // Blocks until exit. true means ffmpeg exited with 0; the callers take it as the
            // command's success.
            int result = process.waitFor();
            // The reader threads are not joined, so some output lines can be logged after this
            // completion message.
            listener.onProcessComplete(result);
            SLLog.logDebug("FfmpegCommand", "success " + (result == 0));

            return result == 0;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            SLLog.logErrorMessage("FfmpegCommand", "failed " + e);

            return false;
        }
    }

    private void executeAsync(ArrayList<String> cmds) {
        new FfmpegTask().execute(cmds);
    }

    /**
     * doInBackground runs runProcess on a worker thread, and onPostExecute receives its boolean on
     * the main thread.
     */
    private class FfmpegTask extends AsyncTask<ArrayList<String>, Integer, Boolean> {
        @SafeVarargs
        @Override
        protected final Boolean doInBackground(ArrayList<String>... params) {
            return executeCommand (params);
        }

        @SafeVarargs
        protected final Boolean executeCommand(ArrayList<String>... params) {
            // Only the first argument list is run; any extra lists are ignored.
            return runProcess(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onCommandFinished(result);
        }

        protected void onCommandFinished(Boolean success) {
            SLLog.logDebug("FfmpegCommand", "ffmpeg finished! - " + success);
        }
    }

    /**
     * Reads one process stream line by line with the platform default charset until the process
     * closes it, forwarding each line to the listener.
     */
    private class StreamReaderThread extends Thread {
        final InputStream stream;
        final FfmpegLogListener listener;

        StreamReaderThread(InputStream stream, FfmpegLogListener listener) {
            this.stream = stream;
            this.listener = listener;
        }

        @Override
        public void run() {
            String line;

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                while ((line = reader.readLine()) != null) {
                    if (listener != null) {
                        listener.onLogLine(line);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
