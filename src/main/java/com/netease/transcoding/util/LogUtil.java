/*
 * Every logging call goes first to logcat and then through write, which drops the line until
 * initLogFile has opened the writer. initLogFile and write lock the same instance, so a reopen
 * cannot interleave with a line being written.
 */
package com.netease.transcoding.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to android.util.Log and, once initLogFile has run, appends the messages at or above the
 * chosen level to a file in the app's files folder.
 */
public final class LogUtil {

    public enum LogLevel { DEBUG, INFO, WARN, ERROR }

    public static final String LOG_FILE_NAME = "transcoding.log";

    private static final LogUtil INSTANCE = new LogUtil();

    private PrintWriter writer;
    private File logFile;
    private LogLevel level = LogLevel.INFO;

    private LogUtil() {}

    public static LogUtil instance() {
        return INSTANCE;
    }

    public synchronized void initLogFile(Context context, LogLevel level) {
        this.level = level;
        File file = new File(context.getFilesDir(), LOG_FILE_NAME);
        // A second call for the same file only changes the level; the open writer is kept rather
        // than reopened.
        if (writer != null && file.equals(logFile)) return;
        if (writer != null) writer.close();
        try {
            // The file is opened for appending, and auto-flush makes each println reach the file.
            writer = new PrintWriter(new FileWriter(file, true), true);
            logFile = file;
        } catch (IOException e) {
            // After a failure, messages still go to logcat, since write skips a null writer.
            writer = null;
            Log.e("LogUtil", "cannot open the log file", e);
        }
    }

    public void d(String tag, String msg) {
        Log.d(tag, msg);
        write(LogLevel.DEBUG, tag, msg);
    }

    public void i(String tag, String msg) {
        Log.i(tag, msg);
        write(LogLevel.INFO, tag, msg);
    }

    public void w(String tag, String msg) {
        Log.w(tag, msg);
        write(LogLevel.WARN, tag, msg);
    }

    public void e(String tag, String msg) {
        Log.e(tag, msg);
        write(LogLevel.ERROR, tag, msg);
    }

    public void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        // In the file, the stack trace follows the message on the next lines.
        write(LogLevel.ERROR, tag, msg + "\n" + Log.getStackTraceString(tr));
    }

    private synchronized void write(LogLevel msgLevel, String tag, String msg) {
        // Levels compare by enum order, DEBUG < INFO < WARN < ERROR; with WARN chosen, d and i
        // calls write nothing to the file.
        if (writer == null || msgLevel.compareTo(level) < 0) return;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // After the time stamp, a line reads like "I/TranscodingNative: ffmpeg ...".
        writer.println(time + " " + msgLevel.name().charAt(0) + "/" + tag + ": " + msg);
    }
}
