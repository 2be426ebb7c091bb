/*
 * Formats each entry as a millisecond timestamp, level, tag, method and message, followed by one
 * indented "at" line per stack frame, then prints it to logcat and appends it to log.txt.
 * getLogFile returns null while LoggerConfig has no directory, and then only logcat gets the
 * entry. The five-argument write is synchronized, so concurrent entries reach the file one whole
 * entry at a time.
 */
package com.calbetra.logger.Business;

import android.util.Log;

import com.calbetra.logger.Model.LoggerConfig;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each entry to logcat and, once LoggerConfig names a folder, appends it to the log file
 * that the report mail attaches. It never throws, since it is called from catch blocks.
 */
public class Logger {
    public static final String LOG_FILE_NAME = "log.txt";
    private static Logger logger;

    public enum LogLevel {Debug, Info, Error, Critical}

    private Logger() {
    }

    public static Logger getInstance() {
        if (logger == null)
            logger = new Logger();
        return logger;
    }

    public static File getLogFile() {
        String directory = LoggerConfig.getInstance().getLogDirectory();
        return directory == null ? null : new File(directory, LOG_FILE_NAME);
    }

    public void write(LogLevel level, String tag, String method, String message) {
        write(level, tag, method, message, null);
    }

    public synchronized void write(LogLevel level, String tag, String method, String message, StackTraceElement[] stackTrace) {
        StringBuilder entry = new StringBuilder();
        entry.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()))
                .append(' ').append(level).append(' ').append(tag).append(' ').append(method).append(": ").append(message);
        if (stackTrace != null) {
            for (StackTraceElement element : stackTrace) {
                entry.append("\n    at ").append(element);
            }
        }
        try {
            // Debug and Info map to their own logcat priorities; Error and Critical both print at
            // ERROR. A null tag becomes the text "null".
            Log.println(level == LogLevel.Debug ? Log.DEBUG : level == LogLevel.Info ? Log.INFO : Log.ERROR, String.valueOf(tag), entry.toString());
            File logFile = getLogFile();
            if (logFile != null) {
                FileWriter writer = new FileWriter(logFile, true);
                try {
                    // The trailing newline is added only for the file; logcat has already received
                    // the entry without it.
                    writer.write(entry.append('\n').toString());
                } finally {
                    writer.close();
                }
            }
        } catch (Exception e) {
            // Logging must not fail its caller.
        }
    }
}
