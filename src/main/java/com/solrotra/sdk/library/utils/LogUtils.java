/*
 * Formats SDK log lines for Logcat and, optionally, a daily text file. Every level method funnels
 * into log, which checks the master switch, prefixes the caller's thread and source position,
 * boxes the text in a border, prints it and queues a copy for file output. All settings are static
 * fields written by the Builder, so they apply process-wide from the next call; file output also
 * needs the folder that only the Builder constructor sets.
 */
package com.solrotra.sdk.library.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SDK logger. Set up once with {@link Builder}; {@link #sLogSwitch} turns all output on or off.
 */
public final class LogUtils {

    /** Log output on/off. */
    public static boolean sLogSwitch = true;

    /**
     * Tag used by the one-argument d, e and w.
     */
    private static String sGlobalTag = "LogUtils";
    private static boolean sLog2FileSwitch = false;
    private static boolean sLogHeadSwitch = true;
    private static boolean sLogBorderSwitch = true;
    /**
     * Null until a Builder is made with a Context whose cache folder exists; while null, file
     * output is skipped even when switched on.
     */
    private static String sLogDir;

    private static final String TOP_BORDER = "┌────────────────────────────────────────────────────────";
    private static final String LEFT_BORDER = "│ ";
    private static final String BOTTOM_BORDER = "└────────────────────────────────────────────────────────";
    /**
     * One worker thread keeps file writes in call order and never runs two at once on the same
     * file.
     */
    private static final ExecutorService FILE_EXECUTOR = Executors.newSingleThreadExecutor();

    private LogUtils() {
    }

    public static void d(Object msg) {
        log(Log.DEBUG, sGlobalTag, msg);
    }

    public static void d(String tag, Object msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void e(Object msg) {
        log(Log.ERROR, sGlobalTag, msg);
    }

    public static void e(String tag, Object msg) {
        log(Log.ERROR, tag, msg);
    }

    public static void w(Object msg) {
        log(Log.WARN, sGlobalTag, msg);
    }

    private static void log(int priority, String tag, Object msg) {
        if (!sLogSwitch) {
            return;
        }
        // A null message becomes "null" rather than throwing.
        String body = String.valueOf(msg);
        if (sLogHeadSwitch) {
            body = callerHead() + "\n" + body;
        }
        if (sLogBorderSwitch) {
            StringBuilder sb = new StringBuilder(TOP_BORDER).append('\n');
            // Every line, the caller head included, gets the left border; e.g. "a\nb" becomes top
            // border, "│ a", "│ b", bottom border.
            for (String line : body.split("\n")) {
                sb.append(LEFT_BORDER).append(line).append('\n');
            }
            body = sb.append(BOTTOM_BORDER).toString();
        }
        Log.println(priority, tag, body);
        if (sLog2FileSwitch && sLogDir != null) {
            write2File(priority, tag, body);
        }
    }

    /**
     * "Thread: name, Class.method(File:line)" of the first frame outside this class.
     */
    private static String callerHead() {
        // The first frames are callerHead, log and the public level method, all in LogUtils, so
        // skipping by class name lands on the code that called the logger.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (StackTraceElement element : stack) {
            if (!element.getClassName().equals(LogUtils.class.getName())) {
                return "Thread: " + Thread.currentThread().getName() + ", "
                        + element.getClassName() + "." + element.getMethodName()
                        + "(" + element.getFileName() + ":" + element.getLineNumber() + ")";
            }
        }
        return "Thread: " + Thread.currentThread().getName();
    }

    /**
     * Appends the entry to log_yyyy-MM-dd.txt in the log folder, off the calling thread.
     */
    private static void write2File(int priority, final String tag, final String body) {
        // The time is taken on the calling thread, so a queued entry shows when the call was made,
        // and its file's day follows that moment.
        final Date now = new Date();
        final String level = priority == Log.ERROR ? "E" : priority == Log.WARN ? "W" : "D";
        final String dir = sLogDir;
        FILE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Formats are created per task because SimpleDateFormat is not thread-safe;
                // Locale.US keeps the digits ASCII whatever the device language.
                File file = new File(dir, "log_" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".txt");
                file.getParentFile().mkdirs();
                String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now);
                try (FileWriter writer = new FileWriter(file, true)) {
                    writer.write(time + " " + level + "/" + tag + ": " + body + "\n");
                } catch (IOException e) {
                    // A failed file write goes only to Logcat, not through this logger, so it
                    // can't queue another file write.
                    Log.e(tag, "log to file failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Sets the logger up. The Context gives the folder of the log files (cache/log).
     */
    public static class Builder {

        /**
         * Takes the cache folder from the application context, so an Activity passed in is not
         * kept; the other settings keep their current values until a setter changes them.
         */
        public Builder(Context context) {
            File cacheDir = context.getApplicationContext().getCacheDir();
            if (cacheDir != null) {
                sLogDir = cacheDir.getPath() + File.separator + "log";
            }
        }

        public Builder setLogSwitch(boolean logSwitch) {
            sLogSwitch = logSwitch;
            return this;
        }

        public Builder setGlobalTag(String tag) {
            sGlobalTag = tag;
            return this;
        }

        public Builder setLog2FileSwitch(boolean log2FileSwitch) {
            sLog2FileSwitch = log2FileSwitch;
            return this;
        }

        public Builder setLogHeadSwitch(boolean logHeadSwitch) {
            sLogHeadSwitch = logHeadSwitch;
            return this;
        }

        public Builder setBorderSwitch(boolean borderSwitch) {
            sLogBorderSwitch = borderSwitch;
            return this;
        }

        @Override
        public String toString() {
            return "logger settings: switch: " + sLogSwitch
                    + ", tag: " + sGlobalTag
                    + ", head: " + sLogHeadSwitch
                    + ", file: " + sLog2FileSwitch + (sLog2FileSwitch ? " (" + sLogDir + ")" : "")
                    + ", border: " + sLogBorderSwitch;
        }
    }
}
