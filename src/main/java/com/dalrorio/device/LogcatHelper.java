/*
 * Copies this process's lines from the system log into one file per day under external storage's
 * dalrorio/logs folder, and deletes day files older than seven days. getInstance creates a single
 * shared object, and its constructor creates the folder and removes expired files. start()
 * launches a low-priority LogReader thread that runs "logcat -v time", keeps lines containing this
 * process id and appends each one, prefixed by the time it was read, to today's file. stop() ends
 * the logcat process and waits for the thread to finish.
 */
package com.dalrorio.device;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogcatHelper {
    /**
     * Created by the first getInstance call; the Context passed to later calls is ignored.
     */
    private static LogcatHelper instance = null;
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Built once when the class loads.
     */
    private static final String LOG_DIR = Environment.getExternalStorageDirectory().getPath() + "/dalrorio/logs";

    private LogReader logThread = null;
    private int pid;
    /**
     * Set by init when the folder cannot be created; start() then reads the log without opening a
     * file, so nothing is kept.
     */
    private boolean dirFailed = false;

    private LogcatHelper(Context context) {
        init(context);
        pid = android.os.Process.myPid();
    }

    /**
     * Expects a yyyy-MM-dd name; a name that does not parse is logged and treated as not expired,
     * so the file is kept.
     */
    private boolean isExpired(String date) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -7);
        Date expDate = calendar.getTime();
        boolean expired = false;
        try {
            Date d = dateFormat.parse(date);
            expired = d.before(expDate);
        } catch (ParseException e) {
            Log.e("LogcatHelper", e.getMessage(), e);
        }
        return expired;
    }

    public static LogcatHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LogcatHelper(context);
        }
        return instance;
    }

    private class LogReader extends Thread {
        /**
         * The process and reader are set inside run(); output and filter are set by start() before
         * the thread begins.
         */
        private Process process;
        private BufferedReader reader;
        private FileOutputStream output;
        private String filter;
        String command;
        private boolean running;

        /**
         * Ending the logcat process closes the stream that run() is reading, so a blocked readLine
         * stops waiting and the loop can exit.
         */
        public void stopReading() {
            running = false;
            if (process != null) {
                process.destroy();
                process = null;
            }
        }

        @Override
        public void run() {
            String str;
            setName("LogcatHelper");
            setPriority(Thread.MIN_PRIORITY);
            try {
                // The command is split on spaces and run as a separate process; its output is read
                // line by line below.
                this.process = Runtime.getRuntime().exec(command);
                this.reader = new BufferedReader(new InputStreamReader(this.process.getInputStream()),
                        1024);// 读取日志缓冲
                while (running) {
                    str = reader.readLine();
                    // A null line means the logcat output has ended.
                    if (str == null || !running) {
                        break;
                    }
                    if (str.length() == 0) {
                        continue;
                    }
                    // A line is kept only if it contains the padded pid, for example "( 1234)" for
                    // pid 1234. It is written as the read time, two spaces, the logcat line with
                    // its own time, and a newline.
                    if (this.output != null && str.contains(this.filter)) {
                        this.output.write(getTimeStamp().getBytes());
                        this.output.write("  ".getBytes());
                        this.output.write(str.getBytes());
                        this.output.write("\n".getBytes());
                    }
                }
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
            } finally {
                // On both a normal end and an IO error, the reader is closed and the file is
                // flushed and closed.
                if (reader != null) {
                    try {
                        reader.close();
                        reader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                if (this.output != null) {
                    try {
                        this.output.flush();
                        this.output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    this.output = null;
                }
            }
        }
    }

    /**
     * Shows only the time of day, because each file already covers one date.
     */
    public static String getTimeStamp() {
        return timeFormat.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Cuts at the first dot, so "yyyy-MM-dd.log" becomes the bare date that isExpired parses.
     */
    private String stripExtension(String logName) {
        int dot = logName.indexOf(".");
        return dot != -1 ? logName.substring(0, dot) : logName;
    }

    /**
     * delete expired logs
     */
    private void deleteExpiredLogs() {
        File dir = new File(LOG_DIR);
        if (!dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null || files.length <= 0) {
            return;
        }

        // Every entry in the folder is checked; names that are not dates fail to parse and are
        // kept.
        for (File file : files) {
            String date = stripExtension(file.getName());
            if (isExpired(date)) {
                file.delete();
                Log.d("LogcatHelper", "delete expired log success,the log path is:" + file.getAbsolutePath());
            }
        }
    }

    /**
     * Reads this process's lines of the log into LOG_DIR/yyyy-MM-dd.log; a second call while
     * reading does nothing. Without the folder the lines are read but not kept.
     */
    public void start() {
        // Only one reader runs at a time; stop() sets logThread back to null so start() can run
        // again.
        if (logThread != null) {
            return;
        }
        logThread = new LogReader();
        logThread.command = "logcat -v time";
        // The time format prints the pid padded to five places, as in "D/Tag( 1234): text".
        logThread.filter = String.format("(%5d)", pid);
        if (!dirFailed) {
            try {
                // Opened in append mode, so restarting on the same day continues the same file.
                // The date is taken here, so a session that crosses midnight keeps writing to the
                // file of its start day.
                logThread.output = new FileOutputStream(new File(LOG_DIR, dateFormat.format(new Date()) + ".log"), true);
            } catch (IOException e) {
                Log.e("LogcatHelper", "log file: " + e.getMessage());
            }
        }
        // Must be true before the thread starts, or the read loop would exit at once.
        logThread.running = true;
        logThread.start();
    }

    public void stop() {
        if (logThread != null) {
            logThread.stopReading();
            try {
                // Waiting lets run()'s finally block flush and close the file before the reference
                // is dropped; an interrupt ends the wait early.
                logThread.join();
            } catch (InterruptedException ignored) {
            }
            logThread = null;
        }
    }


    /**
     * Called from the constructor: it creates the folder first, then removes expired day files.
     */
    public void init(Context context) {
        File dir = new File(LOG_DIR);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                dirFailed = true;
            }
        }
        deleteExpiredLogs();
    }
}
