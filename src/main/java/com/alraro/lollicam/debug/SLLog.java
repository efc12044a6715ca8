/*
 * Writes log lines to logcat and to dated text files, and builds mail intents that attach the
 * zipped logs. Each log call checks the SLConfig switches and the level, prefixes the calling
 * thread's name, and posts the file write as a task to one handler created in start. Only those
 * tasks touch the LogFile writers and rotateDeadline, and they reopen the files once a day.
 * scheduleStop queues a stop task 5 s ahead, and a new start within that time cancels it. start
 * also installs CrashHandler, which logs uncaught exceptions, shows ExceptionActivity and, on the
 * main thread, ends the process.
 */
package com.alraro.lollicam.debug;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alraro.lollicam.base.SLHandler;
import com.alraro.lollicam.base.SLTask;
import com.alraro.lollicam.utils.DateTimeUtils;
import com.alraro.lollicam.utils.DeviceInfo;
import com.alraro.lollicam.utils.ZipUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SLLog {
    /**
     * Indexed by LogType ordinal everywhere, so entries must stay in enum order, one per type.
     */
    private static LogFile[] logFiles = new LogFile[] {
            new LogFile(LogType.DEBUG, "-D", "sl_debug", true),
    };

    /**
     * VERBOSE has the highest ordinal, so every level passes the filters in the log*WithType
     * methods.
     */
    private static LogLevel level = LogLevel.VERBOSE;

    /**
     * Volatile because callers on any thread read it, while stopTask clears it on the log thread.
     */
    private static volatile boolean started = false;
    private static SLHandler logHandler;
    private static Context appContext;
    /**
     * Read and moved forward only inside the write tasks, after start sets the first deadline.
     */
    private static long rotateDeadline;

    /**
     * Consumes any plain message; the real work arrives as posted tasks, which the handler runs
     * itself.
     */
    private static Handler.Callback noopCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return true;
        }
    };

    /**
     * Runs on the log thread. It clears started first, so later log calls post no more writes,
     * then writes the handler profile as a last line and closes every file.
     */
    private static SLTask stopTask = new SLTask("SLLog:stop") {
        @Override
        protected void doWork() {
            started = false;

            logHandler.stop();

            try {
                if (isStorageMounted()) {
                    writeEntry(logFiles[LogType.DEBUG.ordinal()], logHandler.getProfile(), System.currentTimeMillis());
                    for (LogFile logFile : logFiles) {
                        closeLogFile(logFile);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // started is already false here, so this line goes to logcat only.
            SLLog.logInfo("SL", "Logger stopped");
        }
    };

    public static void start(Context context) {
        if (!SLConfig.isLoggingEnabled() || !SLConfig.isFileLoggingEnabled()) {
            return;
        }

        // Installed on every call, including restarts, replacing any earlier default handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        if (started) {
            // A restart inside the 5 s stop delay removes the pending stop, so the handler and
            // open files carry on.
            logHandler.removeCallbacks((Runnable) stopTask);
            SLLog.logInfo("SL", "Logger restarted");
        } else {
            if (context == null) {
                return;
            }

            appContext = context;

            logHandler = new SLHandler(SLHandler.Type.WORK, "SLLog", noopCallback);
            logHandler.start();
            // 86400000 ms is 24 hours from now.
            rotateDeadline = System.currentTimeMillis() + 86400000L;

            started = true;

            // This write is queued before the open tasks below, so it finds no writer yet and
            // reaches logcat only.
            SLLog.logInfo("SL", "Logger started");

            for (LogFile logFile : logFiles) {
                openFile(logFile.type);
            }
        }
    }

    public static void scheduleStop() {
        if (!started) {
            return;
        }

        // The 5 s delay gives a start call time to cancel the stop.
        logHandler.postDelayed(stopTask, 5000L);
    }

    public static void openFile(final LogType type) {
        if (!started) {
            return;
        }

        logHandler.post(new SLTask("SLLog:openFile") {
            @Override
            protected void doWork() {
                try {
                    if (isStorageMounted()) {
                        // Opens on the log thread, so writer setup never races the write tasks.
                        SLLog.openLogFile(logFiles[type.ordinal()]);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void writeLine(final LogType type, final String message) {
        if (!started) {
            return;
        }

        // Taken on the calling thread, so the timestamp and rotation check use the call time, not
        // the later write time.
        final long time = System.currentTimeMillis();

        logHandler.post(new SLTask("SLLog:writeFile") {
            @Override
            protected void doWork() {
                try {
                    // past the rotation deadline every log file is reopened
                    if (rotateDeadline < time) {
                        rotateDeadline = time + 86400000L;
                        for (LogFile logFile : logFiles) {
                            closeLogFile(logFile);
                            openLogFile(logFile);
                        }
                    }

                    writeEntry(logFiles[type.ordinal()], message, time);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * One log target. A dated file has month and day in its name and is appended to; an undated
     * one is truncated on each open, after the old copy is renamed to a .bak. lineCount numbers
     * the lines written since the last open.
     */
    static class LogFile {
        LogType type;
        String option;
        String fileName;
        boolean dated;
        BufferedWriter writer;
        int lineCount;

        LogFile(LogType type, String option, String fileName, boolean dated) {
            this.type = type;
            this.option = option;
            this.fileName = fileName;
            this.dated = dated;
        }
    }

    /**
     * Gives null when external app storage is unavailable. For a dated file the name ends in month
     * and day, such as sl_debug_3_14.txt; backup means the previous day by day of year, except on
     * day 1, which stays as is.
     */
    public static String getLogFilePath(Context context, LogType type, boolean backup) {
        File appDirectory = context.getExternalFilesDir(null);
        if (appDirectory == null) {
            return null;
        }

        LogFile logFile = logFiles[type.ordinal()];
        String path = appDirectory.getAbsolutePath() + File.separator + logFile.fileName;

        if (logFile.dated) {
            Calendar calendar = DateTimeUtils.getCalendar();
            if (backup) {
                int day = calendar.get(Calendar.DAY_OF_YEAR);
                if (1 < day) {
                    calendar.set(Calendar.DAY_OF_YEAR, day - 1);
                }
            }

            // MONTH counts from zero, hence the +1: March gives 3.
            path += "_" + (calendar.get(Calendar.MONTH) + 1) + "_" + calendar.get(Calendar.DAY_OF_MONTH) + ".txt";
        } else {
            path += ".txt";
            if (backup) {
                path += ".bak";
            }
        }
        return path;
    }

    private static void openLogFile(LogFile logFile) throws IOException {
        String path = getLogFilePath(appContext, logFile.type, false);
        if (path == null) {
            return;
        }

        // Keeps exactly one previous copy: the current file becomes the .bak, replacing whatever
        // the rename replaces.
        if (!logFile.dated) {
            String zipPath = getLogFilePath(appContext, logFile.type, true);
            renameFile(path, zipPath);
        }

        // The append flag follows dated: dated files keep earlier lines from the same day, undated
        // files start empty.
        logFile.writer = new BufferedWriter(new FileWriter(path, logFile.dated));
        logFile.lineCount = 0;

        // Called on the log thread, so this line is queued behind the current task and written
        // into the file just opened.
        SLLog.logInfo("SL", "SLLog " + logFile.writer + " " + path);
    }

    private static void closeLogFile(LogFile logFile) throws IOException {
        if (logFile.writer != null) {
            logFile.writer.close();
            logFile.writer = null;
        }
    }

    /**
     * Does nothing when the file is not open. Each line is "count time message", such as "0
     * 13:05:09.123 SL I [main] Logger started", and is flushed at once so a crash loses no written
     * line.
     */
    private static void writeEntry(LogFile logFile, String message, long time) throws IOException {
        BufferedWriter writer = logFile.writer;
        if (writer != null) {
            String timeStamp = DateTimeUtils.formatDate(time, "HH:mm:ss.SSS");
            writer.write(logFile.lineCount++ + " " + timeStamp + " " + message);
            writer.newLine();
            writer.flush();
        }
    }

    private static void renameFile(String oldPath, String newPath) {
        if (isStorageMounted()) {
            File logFile = new File(oldPath);
            if (logFile.exists()) {
                // The rename result is not checked; if it fails, the undated file is then
                // truncated by openLogFile.
                logFile.renameTo(new File(newPath));
            }
        }
    }

    private static boolean isStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            return true;
        }
        return false;
    }

    /**
     * NEW_TASK is needed because the start goes through a context that is not an activity.
     */
    private static void showErrorScreen(String message, int timeOut) {
        if (appContext != null && SLConfig.isLoggingEnabled()) {
            Intent intent = new Intent(appContext.getApplicationContext(), ExceptionActivity.class);
            intent.putExtra("message", message);
            intent.putExtra("timeout", timeOut);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        }
    }

    public static final void logException(Throwable e) {
        if (!SLConfig.isLoggingEnabled() || !SLConfig.isFileLoggingEnabled()) {
            return;
        }

        SLLog.logErrorWithType(LogType.DEBUG, "SLLOG", Log.getStackTraceString(e));
        // 60 * 60 * 1000 is 3,600,000 ms, one hour.
        showErrorScreen(Log.getStackTraceString(e), 60 * 60 * 1000);
    }

    /**
     * Gives null when file logging is off or when any step throws; a failure is logged, not
     * thrown.
     */
    public static Intent createReportIntent(String message) {
        Intent intent = null;
        try {
            long millis = System.currentTimeMillis();
            String tt = DateTimeUtils.formatDate(millis, "yyyy.MM.dd_HH.mm.ss");

            if (SLConfig.isFileLoggingEnabled()) {
                String reportName = buildReportName(tt);
                File reportFile = createReportZip(reportName);
                String subject = reportName;

                String[] to = {""};
                String[] cc = null;

                subject = appendDeviceModel(subject);
                // With millis 1000 and its formatted time the body starts "ID=1000 time=<time>" on
                // its own line, before the given message.
                message = "ID=" + millis + " time=" + tt + "\n" + message;
                String[] paths = getReportFilePaths();
                // Zips the ANR trace file, today's log and the previous day's log into the report
                // zip, then builds the mail.
                intent = SLLog.createZippedReportIntent(to, cc, subject, message, paths, reportFile.getAbsolutePath());
            }
        } catch (Throwable e) {
            SLLog.logError("SL", e);
        }

        return intent;
    }

    public static Intent createZippedReportIntent(String[] to, String[] cc, String subject, String message, String[] paths, String zipPath) {
        ZipUtils.zipFiles(paths, zipPath);
        return createAttachmentIntent(to, cc, subject, message, zipPath);
    }

    public static Intent createEmailIntent(String action, String[] to, String[] cc, String subject, String message) {
        Intent intent = new Intent(action);
        // A generic binary type, so the chooser offers apps that accept any file.
        intent.setType("application/octet-stream");

        // Each extra is set only when given: arrays must be non-null and non-empty, strings
        // non-null.
        if (to != null && 0 < to.length) {
            intent.putExtra(Intent.EXTRA_EMAIL, to);
        }
        if (cc != null && 0 < cc.length) {
            intent.putExtra(Intent.EXTRA_CC, cc);
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (message != null) {
            intent.putExtra(Intent.EXTRA_TEXT, message);
        }
        return intent;
    }

    public static Intent createAttachmentIntent(String[] to, String[] cc, String subject, String message, String attachmentPath) {
        Intent intent = createEmailIntent(Intent.ACTION_SEND, to, cc, subject, message);

        File attachmentFile = new File(attachmentPath);
        // Attaches only a file that exists and is non-empty; otherwise the failure note goes into
        // the mail text.
        if (attachmentFile.exists() && 0L < attachmentFile.length()) {
            Uri uri = Uri.fromFile(attachmentFile);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            message += "\nfailed to attach " + Uri.fromFile(attachmentFile);
            // The text extra was set before, so the note has to be put again to reach the mail.
            intent.putExtra(Intent.EXTRA_TEXT, message);
        }
        return intent;
    }

    /**
     * Joins label, version name, SDK level, the formatted time and the Android ID with hyphens,
     * such as "Cam-1.2-30-<time>-<id>".
     */
    private static String buildReportName(String tt) {
        String uuid = DeviceInfo.getAndroidId();
        return SLConfig.getAppLabel()
                + "-" + SLConfig.getVersionName()
                + "-" + Build.VERSION.SDK_INT
                + "-" + tt
                + "-" + uuid;
    }

    private static String appendDeviceModel(String reportName) {
        return reportName + "/" + Build.MODEL;
    }

    /**
     * Makes the zip folder under the external files directory if needed; returns null when start
     * has not stored a context.
     */
    private static File createReportZip(String reportName) {
        if (appContext != null) {
            File appDirectory = appContext.getExternalFilesDir(null);
            File zipDirectory = new File(appDirectory, "zip");
            if (!zipDirectory.exists()) {
                zipDirectory.mkdir();
            }

            return new File(zipDirectory, reportName + ".zip");
        }
        return null;
    }

    /**
     * The two log paths are today's file and the backup, which for the dated debug log is the
     * previous day's file.
     */
    private static String[] getReportFilePaths() {
        if (appContext != null) {
            return new String[] {
                    "/data/anr/traces.txt"
                    , getLogFilePath(appContext, SLLog.LogType.DEBUG, false)
                    , getLogFilePath(appContext, SLLog.LogType.DEBUG, true)};
        }
        return null;
    }

    /**
     * Each of these shorthand methods routes to the DEBUG log type and only picks the level.
     */
    public static final void logError(String tag, Throwable e) {
        logErrorWithType(LogType.DEBUG, tag, Log.getStackTraceString(e));
    }

    public static final void logErrorWithTrace(String tag, String message, Throwable e) {
        logErrorWithType(LogType.DEBUG, tag, message + "\n" + Log.getStackTraceString(e));
    }

    public static final void logErrorMessage(String tag, String message) {
        logErrorWithType(LogType.DEBUG, tag, message);
    }

    public static final void logWarningWithTrace(String tag, String message, Throwable e) {
        logWarningWithType(LogType.DEBUG, tag, message + "\n" + Log.getStackTraceString(e));
    }

    public static final void logWarning(String tag, String message) {
        logWarningWithType(LogType.DEBUG, tag, message);
    }

    public static final void logInfo(String tag, String message) {
        logInfoWithType(LogType.DEBUG, tag, message);
    }

    public static final void logDebug(String tag, String message) {
        logDebugWithType(LogType.DEBUG, tag, message);
    }

    public static final void logErrorWithType(LogType type, String tag, String message) {
        // A message passes when its level's ordinal is at most the configured one: with level
        // WARNING (2), error (1) and warning pass, info and debug are dropped.
        if (!SLConfig.isLoggingEnabled() || LogLevel.ERROR.ordinal() > level.ordinal()) {
            return;
        }

        // Added on the caller's thread, before the write is posted, so the name shows who logged
        // and not the log thread.
        message = "[" + Thread.currentThread().getName() + "] " + message;

        if (SLConfig.isLogcatEnabled()) {
            Log.e(tag, message);
        }

        if (SLConfig.isFileLoggingEnabled()) {
            writeLine(type, tag + " E " + message);
        }
    }

    public static final void logWarningWithType(LogType type, String tag, String message) {
        if (!SLConfig.isLoggingEnabled() || LogLevel.WARNING.ordinal() > level.ordinal()) {
            return;
        }

        message = "[" + Thread.currentThread().getName() + "] " + message;

        if (SLConfig.isLogcatEnabled()) {
            Log.w(tag, message);
        }

        if (SLConfig.isFileLoggingEnabled()) {
            writeLine(type, tag + " W " + message);
        }
    }

    public static final void logInfoWithType(LogType type, String tag, String message) {
        if (!SLConfig.isLoggingEnabled() || LogLevel.INFO.ordinal() > level.ordinal()) {
            return;
        }

        message = "[" + Thread.currentThread().getName() + "] " + message;

        if (SLConfig.isLogcatEnabled()) {
            Log.i(tag, message);
        }

        if (SLConfig.isFileLoggingEnabled()) {
            writeLine(type, tag + " I " + message);
        }
    }

    public static final void logDebugWithType(LogType type, String tag, String message) {
        if (!SLConfig.isLoggingEnabled() || LogLevel.DEBUG.ordinal() > level.ordinal()) {
            return;
        }

        message = "[" + Thread.currentThread().getName() + "] " + message;

        if (SLConfig.isLogcatEnabled()) {
            Log.d(tag, message);
        }

        if (SLConfig.isFileLoggingEnabled()) {
            writeLine(type, tag + " D " + message);
        }
    }

    /**
     * Order matters: the filters compare ordinals, so NONE blocks every level and VERBOSE allows
     * all.
     */
    public enum LogLevel {
        NONE,
        ERROR,
        WARNING,
        INFO,
        DEBUG,
        VERBOSE,
    }

    /**
     * Each constant indexes logFiles by its ordinal.
     */
    public enum LogType {
        DEBUG,
    }

    /**
     * Logs the crash and opens the error screen. On the main thread it then waits for the crash
     * line to be written, kills the process and exits with code 10; on other threads it only
     * returns.
     */
    private static class CrashHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // Goes to logcat whatever the switches say, so every crash leaves a trace there.
            Log.e("TEST", "uncaughtException " + thread.getName());
            if (SLConfig.isLoggingEnabled() && SLConfig.isFileLoggingEnabled()) {
                SLLog.logException(ex);

                // Other threads fall through and return, leaving the process running.
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    // logException only queues the crash line, so the kill waits up to 2 s for the
                    // log thread to write it.
                    final CountDownLatch written = new CountDownLatch(1);
                    // The latch task is queued after the crash line; if the logger is stopped or
                    // post fails, there is no wait.
                    if (started && logHandler.post(new SLTask("SLLog:crash") {
                        @Override
                        protected void doWork() {
                            written.countDown();
                        }
                    })) {
                        try {
                            written.await(2, TimeUnit.SECONDS);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    // Kills the process first; System.exit with code 10 only runs if the kill has
                    // not yet taken effect.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
            }
        }
    }
}
