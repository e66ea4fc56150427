/*
 * Records a session of timestamped text lines into one file per event type, inside a folder named
 * by the start time in milliseconds under external storage's appName/flightRecord, and zips them
 * into one FlightRecord_ archive when the session stops. start() creates the session folder, sets
 * the recording flag and writes device and last GPS location lines to a "manifest" file. log()
 * opens a LogFile for a type the first time that type is used. stop() writes the duration, hands
 * the current map and folder to a background SaveTask, then resets both so the next start() begins
 * a new folder. cleanOldRecords() deletes archives whose name date is more than seven days old.
 */
package com.dalrorio.device;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * A {@link FlightRecorder} instance can be used to save a trace of important events for bug report purpose
 */
public class FlightRecorder {

    /**
     * Static, so it is shared by every instance and by cleanOldRecords; a new value only affects
     * paths built after setAppName runs.
     */
    private static String appName = "dalrorio";
    private String recordDir;
    private volatile boolean recording;
    private HashMap<String, LogFile> logFiles = new HashMap<>();
    /**
     * Holds the session start in milliseconds, set by writeManifest and read by writeEndManifest
     * to work out the duration.
     */
    private long lastTime=0;
    private Context context;
    /**
     * Used both to name archives in SaveTask and to parse those names back in isExpired, so the
     * pattern must stay the same for both.
     */
    private static final SimpleDateFormat FILE_NAME_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd_HH_mm_ss");

    public FlightRecorder(Context context) {
        this.context = context;
    }


    /**
     * Only plain files are checked, so session folders named by milliseconds are skipped and only
     * archives are candidates for deletion.
     */
    public static void cleanOldRecords() {
        String flightRecordDir = Environment.getExternalStorageDirectory().getPath() + "/"+appName+"/flightRecord";
        File dir = new File(flightRecordDir);
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (!file.isDirectory()) {
                        String dateStr = file.getName();
                        // The check uses lastIndexOf but the cut is at the first dot, so "a.b.zip"
                        // becomes "a".
                        if (dateStr.lastIndexOf(".") != -1) {
                            dateStr = dateStr.substring(0, dateStr.indexOf("."));
                        }
                        // A name that does not parse as a date is kept, because isExpired returns
                        // false for it.
                        if (isExpired(dateStr)) {
                            if (!file.delete()) {
                                Log.i("FlightRecord", "delete old log failed :" + file);
                            }
                        }
                    }
                }
            }
        }
    }

    public static void setAppName(String aAppName) {
        appName = aAppName;
    }

    /**
     * The cutoff is now minus seven calendar days; any text after "FlightRecord_" is parsed as
     * yyyy-MM-dd_HH_mm_ss, and a parse failure is logged and counts as not expired.
     */
    private static boolean isExpired(String name) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -7);
        Date expDate = calendar.getTime();

        boolean expired = false;
        try {
            String s = name;
            int index = name.indexOf("FlightRecord_");
            if (index != -1) {
                s = name.substring(index + "FlightRecord_".length());
            }
            Date date = FILE_NAME_FORMAT.parse(s);
            expired = date.before(expDate);
        } catch (ParseException e) {
            Log.e("FlightRecord", " error :" + e.getMessage(), e);
        }
        return expired;
    }

    private void writeManifest() {
        log("manifest", "********** Start **********");
        // Set after the Start line, so the reported duration runs from here until stop().
        lastTime = System.currentTimeMillis();
        log("manifest", "Model: " + Build.MODEL + ", Brand: " + Build.BRAND);
        log("manifest", "System version: " + Build.VERSION.RELEASE);

        // getLastKnownLocation does not request a new fix; it returns the cached GPS reading or
        // null, and it needs location permission.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (location != null) {
            double latitude = location.getLatitude(); // 纬度
            // Prints five decimals with a hemisphere letter instead of a sign: latitude -33.5
            // gives "33.50000S", longitude 151.2 gives "151.20000E".
            log("manifest", "Current location: " + String.format("%.5f%s", Math.abs(latitude),
                    latitude >= 0 ? 'N' : 'S') + ", " + String.format(
                    "%.5f%s", Math.abs(location.getLongitude()),
                    location.getLongitude() >= 0 ? 'E' : 'W'));
        } else {
            log("manifest", "No location");
        }
    }

    private void writeEndManifest() {
        // The elapsed milliseconds are divided by 1000 before formatting, so 75000 ms becomes 75
        // seconds and is shown as "01:15".
        long startTime = lastTime;
        lastTime = System.currentTimeMillis();
        log("manifest", "Duration: " + DateUtils.formatElapsedTime((lastTime - startTime) / 1000));
        log("manifest", "********** End **********");
    }

    /**
     * write a log,if record is not start,this will do nothing
     */
    public boolean log(String type, String data) {
        // While not recording, lines are dropped and false is returned.
        if (!recording) {
            return false;
        }
        if (logFiles != null) {
            if (logFiles.containsKey(type)) {
                return logFiles.get(type).writeLine(data);
            }
            // Each type gets one file, named after the type string with no extension, in the
            // current session folder.
            LogFile file = new LogFile(recordDir, type);
            logFiles.put(type, file);
            file.writeLine(data);
        }
        return false;
    }

    public void createRecordDir() {
        // recordDir is set once per session; later calls keep the first path.
        if (recordDir == null || recordDir.length() == 0) {
            // Session folder names are milliseconds, which cleanOldRecords does not parse as
            // dates. If mkdirs fails the error is only logged, and each later LogFile fails to
            // open, so its writer stays null.
            long timeStamp = System.currentTimeMillis();
            recordDir = Environment.getExternalStorageDirectory().getPath() + "/"+appName+"/flightRecord/" + timeStamp;
            File flightRecordDir = new File(recordDir);
            if (!flightRecordDir.exists()) {
                if (!flightRecordDir.mkdirs()) {
                    Log.e("FlightRecord", "create dir failed:" + flightRecordDir.getAbsolutePath());
                }
            }
        }
    }

    /**
     * start record a log
     */
    public void start() {
        if (!recording) {
            // The folder must exist before recording is set, and recording must be true before
            // writeManifest, because log() drops lines while the flag is false.
            createRecordDir();
            recording = true;
            writeManifest();
        }
    }

    public void stop() {
        if (recording) {
            // Written while the flag is still true; after the flag is cleared, log() would drop
            // these lines.
            writeEndManifest();
            recording = false;
            // SaveTask copies logFiles and recordDir in its field initializers when it is
            // constructed, so it keeps this session's map and path even though the next two lines
            // replace them.
            new SaveTask().execute();
            // The task archives this session's files; the next start opens new ones.
            logFiles = new HashMap<>();
            recordDir = null;
        }
    }

    public boolean isRecording() {
        return recording;
    }

    // //////////////////////////////Implementation///////////////////////////////////

    public class LogFile {
        /**
         * writer is null when the FileWriter fails to open. Output is buffered, so lines reach the
         * file when SaveTask flushes and closes it.
         */
        private File file;
        private PrintWriter writer;
        /**
         * Each line is prefixed with month-day and time to the millisecond, followed by ": ".
         */
        private SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS: ");

        public LogFile(String dir, String name) {
            file = new File(dir, name);
            try {
                writer = new PrintWriter(new BufferedWriter(new FileWriter(
                        file)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public File getFile() {
            return file;
        }

        public boolean writeLine(String data) {
            if (writer != null) {
                // Each line is also copied to logcat at debug level, tagged with the file name.
                Log.d("FlightRecord", "## <" + file.getName() + ">: " + data);
                String time = timeFormat.format(new Date());
                writer.println(time + data);
                return true;
            }
            return false;
        }

        public PrintWriter getWriter() {
            return writer;
        }
    }

    private class SaveTask extends AsyncTask<Void, Void, Void> {
        /**
         * These initializers run on the thread that constructs the task, capturing the map and
         * folder before stop() replaces them.
         */
        private final HashMap<String, LogFile> logFiles = FlightRecorder.this.logFiles;
        private final String recordDir = FlightRecorder.this.recordDir;

        @Override
        protected Void doInBackground(Void... params) {
            archiveRecords(params);
            return null;
        }

        protected Void archiveRecords(Void... params) {
            // Named by the stop time with no extension, which matches the pattern isExpired parses
            // after the "FlightRecord_" prefix.
            String recordName = "FlightRecord_" + FILE_NAME_FORMAT.format(new Date());
            String zipFile = Environment.getExternalStorageDirectory().getPath() + "/"+appName+"/flightRecord/" + recordName;

            ArrayList<String> filePaths = new ArrayList<String>();
            // 1. tell all loggers to flush and close
            for (String key : logFiles.keySet()) {
                // Each writer is flushed and closed before zipping so that buffered lines are on
                // disk.
                LogFile logFile = logFiles.get(key);
                if (logFile.getWriter() != null) {
                    logFile.getWriter().flush();
                    logFile.getWriter().close();
                }
                filePaths.add(logFile.getFile().getAbsolutePath());
            }

            // 2. zip all files to zip
            ZipUtils.zipFiles(filePaths.toArray(new String[filePaths.size()]), zipFile);

            // 3. delete all files
            for (String path : filePaths) {
                if (!new File(path).delete()) {
                    Log.i("FlightRecord", "delete file failed :" + path);
                }
            }
            // File.delete fails on a non-empty folder, so this works only once every log file
            // above has been deleted.
            if (!new File(recordDir).delete()) {
                Log.i("FlightRecord", "delete dir failed:" + recordDir);
            }

            return null;
        }

    }
}
