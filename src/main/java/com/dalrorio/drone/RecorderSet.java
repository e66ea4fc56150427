/*
 * Each UrlResolver from create is a separate HttpClient with its own executor, poll thread and
 * listener set. A request method registers its listener, queues a blocking GET on the client's one
 * worker thread, turns the reply's value into a typed object with toValue and posts the result to
 * the main thread. attach starts a thread that long-polls the drone's notices and fans each one
 * out to every registered listener. detach stops both threads and forgets every listener, and a
 * later attach or request starts them afresh.
 */
package com.dalrorio.drone;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalrorio.device.DeviceUtils;
import com.dalrorio.network.Telemetry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The drone's command and media client. A request is a GET of {@code /?cmd=<code>[&par=<value>]}
 * on the drone's HTTP server; the drone answers {@code {"cmd":code,"status":0,"value":...}},
 * status 0 meaning done. The answer reaches the request's listener on the main thread as
 * {@code onCommandResult(code, 100 or the drone's status, value)}; a drone that does not answer
 * gives -1. The drone's own notices (firmware being applied, power off, ...) are long-polled from
 * {@code /events} and reach every listener the client has served.
 */
public class RecorderSet {
    private static final String TAG = "RecorderSet";

    /** Result of a request the drone did not answer. */
    public static final int RESULT_NO_REPLY = -1;

    /**
     * Request codes whose replies go to a MediaList callback or back to the caller of deleteFile
     * rather than to a listener.
     */
    private static final int CMD_MEDIA_LIST = 50;
    private static final int CMD_DELETE = 51;

    /**
     * Account part placed before the host in the ftp URLs built by getPhotoUrl and getVideoUrl.
     */
    private static final String FTP_ACCOUNT = "ftpuser:YOUR_FTP_PASSWORD";

    /** The drone's address: the system property drone.host, by default the drone's own. */
    public static String getHost() {
        // Read on every call, so setting drone.host changes the address for the next URL or
        // request; the default is used when the property is unset.
        return System.getProperty("drone.host", "192.168.1.254");
    }

    /** A new client for the drone model of the given type. */
    public static UrlResolver create(int type) {
        // Each call builds an independent client; clients share nothing except the host.
        return new HttpClient(type);
    }

    /**
     * Methods that take a listener return at once and answer later on the main thread; deleteFile
     * instead blocks its caller.
     */
    public interface UrlResolver {
        /**
         * Starts the notice poll; requests work without it, because the executor is also made on
         * demand, but notices arrive only after attach.
         */
        void attach(Context context);

        /** attach, with options: "rssi" feeds the phone's Wi-Fi signal into Telemetry. */
        void init(Context context, String options);

        /**
         * Requests still queued are dropped and their listeners get no result.
         */
        void detach();

        /** Receives the drone's notices, and the current camera mode (34) at once. */
        void addListener(DroneEvents.Listener listener);

        /** Ends the notices to a listener whose screen is gone. */
        void removeListener(DroneEvents.Listener listener);

        String getVideoStreamUrl();

        String getPhotoStreamUrl();

        /**
         * count travels as par, for example 3 gives /?cmd=1&par=3.
         */
        void takePhoto(DroneEvents.Listener listener, int count);

        void startRecording(DroneEvents.Listener listener);

        void stopRecording(DroneEvents.Listener listener);

        void queryRecordTime(DroneEvents.Listener listener);

        /** 0 photo, 1 video, 2 file (media and firmware) */
        void switchMode(DroneEvents.Listener listener, int mode);

        void queryCameraMode(DroneEvents.Listener listener);

        void queryRecordToggle(DroneEvents.Listener listener);

        void queryFreeSpace(DroneEvents.Listener listener);

        void queryDeviceStatus(DroneEvents.Listener listener);

        void queryCameraSettings(DroneEvents.Listener listener);

        void requestVersion(DroneEvents.Listener listener);

        /** serial number (17) and flight statistics (38) */
        void listenStatus(DroneEvents.Listener listener);

        void listenVersion(DroneEvents.Listener listener);

        void listenStorage(DroneEvents.Listener listener);

        void calibrate(String axes, DroneEvents.Listener listener);

        /** 1 start, 2 stop, 0 finish */
        void magCalibration(DroneEvents.Listener listener, int operation);

        void queryMagStatus(DroneEvents.Listener listener);

        String getPhotoUrl(String name);

        String getVideoUrl(String name);

        String getPhotoDeletePath(String name);

        String getVideoDeletePath(String name);

        /** The drone's path of a photo or video name. */
        String getRemotePath(String name);

        /** Blocking: true when the drone deleted the file. */
        boolean deleteFile(String path);

        void requestMediaList(int model, MediaList.Callback callback);
    }

    /**
     * attach, detach and submit are synchronized on the client, guarding the executor; the poll
     * thread and the main thread share the listener set and the volatile fields.
     */
    private static class HttpClient implements UrlResolver {
        /**
         * Used only in toString.
         */
        private final int type;
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Copy-on-write so the poll thread can loop over listeners while the main thread adds or
         * removes them; being a set, a listener that sends many requests is held once.
         */
        private final Set<DroneEvents.Listener> listeners = new CopyOnWriteArraySet<>();
        /**
         * Null before the first attach or request and after detach.
         */
        private ExecutorService executor;
        private Context context;
        /**
         * pollEvents keeps running only while this still holds its own thread, so clearing or
         * replacing it ends the old loop.
         */
        private volatile Thread eventThread;
        /**
         * Kept so detach can disconnect a poll that is blocked in its 30-second read.
         */
        private volatile HttpURLConnection eventConnection;
        private boolean feedRssi;

        HttpClient(int type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return "RecorderSet(" + type + "@" + getHost() + ")";
        }

        @Override
        public synchronized void attach(Context context) {
            // The application context is kept so no Activity is held; rssiTask uses it to reach
            // the Wi-Fi service.
            this.context = context.getApplicationContext();
            // After detach the executor is null, so attaching again builds a fresh one.
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
            // At most one poll thread per client; a second attach leaves the running one alone.
            if (eventThread == null) {
                eventThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The thread passes itself so the loop can tell when detach has replaced
                        // it.
                        pollEvents(Thread.currentThread());
                    }
                }, "drone-events");
                eventThread.start();
            }
        }

        @Override
        public void init(Context context, String options) {
            attach(context);
            // attach runs first so context is set before rssiTask uses it; the feedRssi check
            // keeps a second init from posting another loop and doubling the rate.
            if (options != null && options.contains("rssi") && !feedRssi) {
                feedRssi = true;
                handler.post(rssiTask);
            }
        }

        @Override
        public synchronized void detach() {
            // Cleared before removeCallbacks so that a run already under way returns at its next
            // check and does not post itself again.
            feedRssi = false;
            handler.removeCallbacks(rssiTask);
            // From here on, notices reach no one until listeners send requests again.
            listeners.clear();
            if (executor != null) {
                // shutdownNow interrupts the running request and discards the queued ones, which
                // never deliver a result.
                executor.shutdownNow();
                executor = null;
            }
            if (eventThread != null) {
                // Interrupting and clearing the field both end the poll loop; a read in progress
                // is ended by the disconnect below.
                eventThread.interrupt();
                eventThread = null;
            }
            // Read once into a local, because the poll thread may replace the field at the same
            // moment.
            HttpURLConnection poll = eventConnection;
            if (poll != null) {
                poll.disconnect();
            }
        }

        private final Runnable rssiTask = new Runnable() {
            @Override
            public void run() {
                if (!feedRssi) {
                    return;
                }
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                try {
                    // One RSSI sample per second, given the one-second repost below.
                    Telemetry.createInstance().notifyRSSIExternal(wifi.getConnectionInfo().getRssi());
                } catch (NullPointerException e) {
                    // Telemetry is not running: nobody listens.
                }
                // Reposts itself while feedRssi stays true, on the main thread that the handler
                // runs on.
                handler.postDelayed(this, 1000);
            }
        };

        @Override
        public void addListener(DroneEvents.Listener listener) {
            // Registering is a side effect of sending 34: the listener gets the current camera
            // mode as its first result and every notice after that.
            send(34, null, listener);
        }

        @Override
        public void removeListener(DroneEvents.Listener listener) {
            // Stops only notices; replies to requests already queued still reach this listener,
            // since deliver is given the listener directly.
            listeners.remove(listener);
        }

        @Override
        public String getVideoStreamUrl() {
            return "http://" + getHost() + "/stream/video.mjpg";
        }

        @Override
        public String getPhotoStreamUrl() {
            return "http://" + getHost() + "/stream/photo.mjpg";
        }

        @Override
        public void takePhoto(DroneEvents.Listener listener, int count) {
            send(1, String.valueOf(count), listener);
        }

        @Override
        public void startRecording(DroneEvents.Listener listener) {
            send(3, null, listener);
        }

        @Override
        public void stopRecording(DroneEvents.Listener listener) {
            send(4, null, listener);
        }

        @Override
        public void queryRecordTime(DroneEvents.Listener listener) {
            send(5, null, listener);
        }

        @Override
        public void switchMode(DroneEvents.Listener listener, int mode) {
            send(6, String.valueOf(mode), listener);
        }

        @Override
        public void queryCameraMode(DroneEvents.Listener listener) {
            send(34, null, listener);
        }

        @Override
        public void queryRecordToggle(DroneEvents.Listener listener) {
            send(19, null, listener);
        }

        @Override
        public void queryFreeSpace(DroneEvents.Listener listener) {
            send(9, null, listener);
        }

        @Override
        public void queryDeviceStatus(DroneEvents.Listener listener) {
            send(27, null, listener);
        }

        @Override
        public void queryCameraSettings(DroneEvents.Listener listener) {
            send(35, null, listener);
        }

        @Override
        public void requestVersion(DroneEvents.Listener listener) {
            send(8, null, listener);
        }

        @Override
        public void listenStatus(DroneEvents.Listener listener) {
            // Two separate requests with separate results; the single worker keeps them in this
            // order, so 17 is answered before 38.
            send(17, null, listener);
            send(38, null, listener);
        }

        @Override
        public void listenVersion(DroneEvents.Listener listener) {
            // Sends the same request 8 as requestVersion.
            send(8, null, listener);
        }

        @Override
        public void listenStorage(DroneEvents.Listener listener) {
            send(9, null, listener);
        }

        @Override
        public void calibrate(String axes, DroneEvents.Listener listener) {
            send(28, axes, listener);
        }

        @Override
        public void magCalibration(DroneEvents.Listener listener, int operation) {
            // Request 18 with par starts, stops or finishes the calibration; queryMagStatus sends
            // 18 with no par to read its state.
            send(18, String.valueOf(operation), listener);
        }

        @Override
        public void queryMagStatus(DroneEvents.Listener listener) {
            send(18, null, listener);
        }

        @Override
        public String getPhotoUrl(String name) {
            return "ftp://" + FTP_ACCOUNT + "@" + getHost() + getPhotoDeletePath(name);
        }

        @Override
        public String getVideoUrl(String name) {
            return "ftp://" + FTP_ACCOUNT + "@" + getHost() + getVideoDeletePath(name);
        }

        @Override
        public String getPhotoDeletePath(String name) {
            return "/photo/" + name;
        }

        @Override
        public String getVideoDeletePath(String name) {
            return "/video/" + name;
        }

        @Override
        public String getRemotePath(String name) {
            // Only DeviceUtils.isVideo decides the folder; every other name is treated as a photo.
            return DeviceUtils.isVideo(name) ? getVideoDeletePath(name) : getPhotoDeletePath(name);
        }

        @Override
        public boolean deleteFile(String path) {
            try {
                // Runs the GET on the caller's thread, so it must be called off the main thread,
                // where Android rejects network calls; no listener is registered.
                return get(CMD_DELETE, path).getInt("status") == 0;
            } catch (IOException | JSONException e) {
                Log.e(TAG, "delete " + path + ": " + e);
                return false;
            }
        }

        @Override
        public void requestMediaList(final int model, final MediaList.Callback callback) {
            submit(new Runnable() {
                @Override
                public void run() {
                    // Stays null when the status is not 0, the value is not an array or any step
                    // fails, and the callback then gets null.
                    String[] names = null;
                    try {
                        JSONObject reply = get(CMD_MEDIA_LIST, String.valueOf(model));
                        JSONArray list = reply.optJSONArray("value");
                        if (reply.getInt("status") == 0 && list != null) {
                            names = new String[list.length()];
                            for (int i = 0; i < names.length; i++) {
                                names[i] = list.getString(i);
                            }
                        }
                    } catch (IOException | JSONException e) {
                        Log.e(TAG, "media list: " + e);
                    }
                    final String[] result = names;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            });
        }

        /**
         * Makes an executor on demand, so a request sent before attach or after detach still runs.
         */
        private synchronized void submit(Runnable task) {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
            executor.execute(task);
        }

        private void send(final int cmd, final String par, final DroneEvents.Listener listener) {
            // A null listener is allowed, and the request then runs with no reply to anyone.
            if (listener != null) {
                // Every listener that sends a request also receives notices until it is removed or
                // the client is detached.
                listeners.add(listener);
            }
            submit(new Runnable() {
                @Override
                public void run() {
                    // Stays -1 with a null value when the connection, the HTTP status or the JSON
                    // fails.
                    int result = RESULT_NO_REPLY;
                    Object value = null;
                    try {
                        JSONObject reply = get(cmd, par);
                        int status = reply.getInt("status");
                        // Drone status 0 becomes 100; any other status, such as 3, is passed on
                        // unchanged.
                        result = status == 0 ? DroneEvents.RESULT_OK : status;
                        value = toValue(cmd, reply.opt("value"));
                    } catch (IOException | JSONException e) {
                        Log.e(TAG, "cmd " + cmd + ": " + e);
                    }
                    // Reached on failure too, so a listener still hears of a request that got no
                    // answer.
                    deliver(listener, cmd, result, value);
                }
            });
        }

        private void deliver(final DroneEvents.Listener listener, final int cmd, final int result,
                             final Object value) {
            if (listener == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCommandResult(cmd, result, value);
                }
            });
        }

        /** The reply's value as the listeners expect it for each request. */
        private static Object toValue(int cmd, Object value) {
            // JSONObject.NULL stands for "value":null in the reply, and it maps to null like a
            // missing value.
            if (value == null || value == JSONObject.NULL) {
                return null;
            }
            // Request 5 with value 12 gives the Integer 12, request 9 with 1024 gives an
            // SdCardInfo of 1024, and a code not listed here, such as 17, gives the value's text.
            switch (cmd) {
                case 1:
                case 5:
                case 6:
                case 34:
                    return ((Number) value).intValue();
                case 8:
                    return new ElanVersion(value.toString());
                case 9:
                    return new SdCardInfo(((Number) value).longValue());
                case 19:
                case 27:
                    return (Boolean) value;
                case 28:
                    return new CalibrationResult((Boolean) value);
                default:
                    return value.toString();
            }
        }

        private static JSONObject get(int cmd, String par) throws IOException, JSONException {
            // Request 28 with par "x y" gives /?cmd=28&par=x+y, since URLEncoder turns spaces into
            // plus signs.
            String query = "/?cmd=" + cmd;
            if (par != null) {
                query += "&par=" + URLEncoder.encode(par, "UTF-8");
            }
            // Requests wait at most 5 seconds for the reply, unlike the 30-second event poll.
            return new JSONObject(read(open(query, 5000)));
        }

        private static HttpURLConnection open(String path, int readTimeout) throws IOException {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL("http://" + getHost() + path).openConnection();
            // Connecting is given 3 seconds, for requests and event polls alike.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(readTimeout);
            return connection;
        }

        private static String read(HttpURLConnection connection) throws IOException {
            try {
                // Any answer but 200 becomes an IOException such as "HTTP 404", which callers
                // handle like a lost connection.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // The whole body is buffered and decoded as UTF-8 before parsing.
                return out.toString("UTF-8");
            } finally {
                // Disconnects on every outcome, so once read returns, eventConnection refers to a
                // closed connection.
                connection.disconnect();
            }
        }

        /** Long-polls the drone's notices while this thread is the client's event thread. */
        private void pollEvents(Thread self) {
            // The first poll asks for notices after -1; after a reply with seq 42 the next one
            // asks /events?after=42, so notices already delivered are not fetched again.
            long seen = -1;
            while (eventThread == self && !self.isInterrupted()) {
                try {
                    // The 30-second read timeout lets the drone hold the poll open until it has
                    // notices.
                    eventConnection = open("/events?after=" + seen, 30000);
                    JSONObject reply = new JSONObject(read(eventConnection));
                    seen = reply.getLong("seq");
                    JSONArray events = reply.getJSONArray("events");
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject event = events.getJSONObject(i);
                        int cmd = event.getInt("cmd");
                        int status = event.getInt("status");
                        Object value = toValue(cmd, event.opt("value"));
                        for (DroneEvents.Listener listener : listeners) {
                            // Each listener gets its own main-thread post, with status 0 mapped to
                            // 100 as in send.
                            deliver(listener, cmd, status == 0 ? DroneEvents.RESULT_OK : status, value);
                        }
                    }
                } catch (IOException | JSONException e) {
                    // A timeout, a lost drone or bad JSON waits a second before the next poll, so
                    // failures do not spin.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException stop) {
                        // An interrupt from detach during the pause ends the thread at once.
                        return;
                    }
                }
            }
        }
    }
}
