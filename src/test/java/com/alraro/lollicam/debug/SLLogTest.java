/*
 * Checks SLLog's output to Logcat, its silence while logging is off, its dated log file and its
 * report mail. The process-wide uncaught-exception handler is saved and restored around each test.
 * The log file is read by polling with waitForText rather than right after the logging calls.
 * Robolectric's clock is moved forward so the delayed stop can run.
 */
package com.alraro.lollicam.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * SLConfig.init turns every logging switch off on purpose and has no setters, so the switches are
 * set here through reflection and put back afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class SLLogTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The default uncaught-exception handler is shared by the whole process, so it is saved before
     * each test and put back in tearDown.
     */
    private Thread.UncaughtExceptionHandler savedHandler;

    @Before
    public void setUp() throws Exception {
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        setSwitch("loggingEnabled", true);
        setSwitch("logcatEnabled", true);
    }

    @After
    public void tearDown() throws Exception {
        setSwitch("loggingEnabled", false);
        setSwitch("logcatEnabled", false);
        // All three switches are static and would keep their values into the next test, so each is
        // set back off.
        setSwitch("fileLoggingEnabled", false);
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    @Test
    public void logsToLogcatAtEachLevelWithTheCallersThread() {
        SLLog.logWarning("SLLogTest", "low battery");
        SLLog.logErrorWithTrace("SLLogTest", "save failed", new IllegalStateException("disk full"));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SLLogTest");
        assertEquals(2, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        // Each message is prefixed with the calling thread's name in brackets.
        assertEquals("[" + Thread.currentThread().getName() + "] low battery", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        // An error with a trace holds the message, a newline, then the exception's class and
        // message.
        assertTrue(logs.get(1).msg.contains("save failed\njava.lang.IllegalStateException: disk full"));
    }

    @Test
    public void nothingIsLoggedWhileLoggingIsOff() throws Exception {
        setSwitch("loggingEnabled", false);
        SLLog.logErrorMessage("SLLogTest", "hidden");
        assertTrue(ShadowLog.getLogsForTag("SLLogTest").isEmpty());
        // and no report can be mailed without a log file
        assertNull(SLLog.createReportIntent("report"));
    }

    @Test
    public void writesLinesToTheDatedLogFileUntilStopped() throws Exception {
        setSwitch("fileLoggingEnabled", true);
        // External storage is marked as mounted before file logging starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The DEBUG log path is asked for before start, so the file can be polled as soon as lines
        // appear.
        File logFile = new File(SLLog.getLogFilePath(context, SLLog.LogType.DEBUG, false));

        SLLog.start(context);
        SLLog.logInfo("SLLogTest", "first line");
        SLLog.logDebug("SLLogTest", "second line");
        String text = waitForText(logFile, "second line");
        // Each line holds a number, a time to the millisecond, the tag, the level letter, the
        // thread in brackets and the message.
        assertTrue(text, text.matches("(?s).*\\d+ \\d\\d:\\d\\d:\\d\\d\\.\\d{3} SLLogTest I \\[[^]]+\\] first line\n"
                + ".*\\d+ \\d\\d:\\d\\d:\\d\\d\\.\\d{3} SLLogTest D \\[[^]]+\\] second line\n.*"));

        // the stop comes 5 s later and ends the file with the log thread's profile
        SLConfig.stopLogger();
        // This moves Robolectric's clock 6 s on, past the 5 s delay, so the stop runs.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        String ended = waitForText(logFile, "PROFILE");
        assertTrue(ended, ended.matches("(?s).*SLLog-\\d+ PROFILE:.*"));

        // the debug mail attaches the log files zipped
        Intent mail = SLLog.createReportIntent("note");
        // The zipped logs arrive as the stream extra, and the test reads the Uri's path as a local
        // file.
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(zip.getPath()).length() > 0);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Lollicam-1.0-"));
    }

    private static String waitForText(File file, String part) throws Exception {
        String text = "";
        // The file is polled up to 100 times, 50 ms apart, which is about 5 s. It is read whole
        // each time, and the last text read is returned even if part never appeared, so a failing
        // assertion shows what the file held.
        for (int i = 0; i < 100 && !text.contains(part); i++) {
            Thread.sleep(50);
            if (file.exists()) {
                text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            }
        }
        return text;
    }

    private static void setSwitch(String name, boolean value) throws Exception {
        Field field = SLConfig.class.getDeclaredField(name);
        field.setAccessible(true);
        // The fields are static, so null stands in for the instance. A renamed field throws
        // NoSuchFieldException and fails the test.
        field.setBoolean(null, value);
    }
}
