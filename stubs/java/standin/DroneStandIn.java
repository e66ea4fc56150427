/*
 * Stand-in for the drone, which can't be had here. It answers the app's command client over HTTP
 * on the drone's address (port 80) from its own state: camera mode, recording, the photos and
 * videos it takes as files in its own media folder (photo/ and video/), free space of its card,
 * versions, serial number, flight statistics and calibrations. Its notices are long-polled from
 * /events. On UDP port 8800 it takes the stick packets of the link library's stand-in
 * (stubs/native), flies by them (motors, height, position, attitude, battery, lost sticks) and
 * sends telemetry ten times a second to each phone that said HELLO. Its media folder is served
 * over FTP (port 21, Apache FtpServer) to the account ftpuser. A firmware file POSTed to / as
 * the multipart part "fileupload1" must start with "EFLY-FW <version>": the drone then applies
 * it (notice 29, telemetry UPDATE 0) and reports the new version. Its sensor word carries the gyro
 * calibration (bit 23 while it runs, bit 28 when it failed), the compass calibration (bit 3
 * while it runs, bits 4-7 its step, two a second up to 8), its take-off climb to a metre when the
 * motors start (bit 24), its lowering itself, on the land flag or without sticks (bit 25), and
 * its having landed, until the phone sends the motors off (bit 21). A rising turn flag turns it
 * 180 degrees in a second (flight mode 2). Its camera streams motion JPEG at /stream/video.mjpg
 * and /stream/photo.mjpg, fifteen frames a second: the JPEG files of the folder that the system
 * property drone.frames names, in turn, else a horizon drawn from its attitude. Start it in-process with start(host, mediaFolder).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class DroneStandIn {
    public static final int OK = 0;
    public static final int UNKNOWN_COMMAND = -1;
    public static final int BAD_PARAMETER = -2;
    public static final int WRONG_MODE = -3;
    public static final int BUSY = -4;

    /** The card's size in bytes. */
    public static final long CAPACITY = 256L * 1024 * 1024;

    private final String host;
    private final File photoDir;
    private final File videoDir;
    private HttpServer http;
    private FtpServer ftp;
    private DatagramSocket udp;
    private ScheduledExecutorService clock;
    /** phones asking for telemetry, with the time they last asked */
    private final Map<SocketAddress, Long> phones = new ConcurrentHashMap<>();

    private int cameraMode = 0;
    private long recordingSince = -1;
    private String version = "1.0.0";
    private byte[] firmware;
    private final String serial;
    private int flights;
    private double flightSeconds;
    private double motorSeconds;
    private long gyroUntil;
    private boolean gyroFailed;
    private boolean magCalibrating;
    private long magStart;

    // flight, from the stick packets
    private boolean motorsOn;
    private boolean landing;
    private boolean landed;
    private boolean takingOff;
    private boolean turnHeld;
    private float throttle, roll, pitch, yaw;
    private long lastSticks;
    private long turnUntil;
    private double height, x, y, heading, battery = 100;
    private long started = System.currentTimeMillis();
    private long flightStart;

    private final List<JSONObject> events = new ArrayList<>();
    private long eventSeq = 0;

    private DroneStandIn(String host, File mediaDir) {
        this.host = host;
        this.photoDir = new File(mediaDir, "photo");
        this.videoDir = new File(mediaDir, "video");
        photoDir.mkdirs();
        videoDir.mkdirs();
        serial = String.format("EF%010d", Math.abs(mediaDir.getAbsolutePath().hashCode()));
    }

    /** Listens on host:80 until stop(). */
    public static DroneStandIn start(String host, File mediaDir) throws IOException {
        DroneStandIn drone = new DroneStandIn(host, mediaDir);
        drone.http = HttpServer.create(new InetSocketAddress(host, 80), 16);
        drone.http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                drone.serve(exchange);
            }
        });
        drone.http.setExecutor(Executors.newCachedThreadPool());
        drone.http.start();
        drone.ftp = ftpServer(host, mediaDir);
        drone.udp = new DatagramSocket(new InetSocketAddress(host, 8800));
        Thread receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                drone.receive();
            }
        }, "drone-udp");
        receiver.setDaemon(true);
        receiver.start();
        drone.clock = Executors.newSingleThreadScheduledExecutor();
        drone.clock.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                drone.tick(0.1);
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
        return drone;
    }

    private static FtpServer ftpServer(String host, File mediaDir) throws IOException {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(host);
        listener.setPort(21);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress(host);
        data.setPassiveExternalAddress(host);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("ftpuser");
        user.setPassword("YOUR_FTP_PASSWORD");
        user.setHomeDirectory(mediaDir.getAbsolutePath());
        user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
        try {
            factory.getUserManager().save(user);
            FtpServer server = factory.createServer();
            server.start();
            return server;
        } catch (FtpException e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        streaming = false;
        http.stop(0);
        ftp.stop();
        clock.shutdownNow();
        udp.close();
    }

    public synchronized boolean isMotorsOn() {
        return motorsOn;
    }

    public synchronized double getHeight() {
        return height;
    }

    public synchronized int getBattery() {
        return (int) battery;
    }

    /** Charge left, in percent: as after a long flight. */
    public synchronized void setBattery(int percent) {
        battery = percent;
    }

    /** Where the drone faces, in degrees. */
    public synchronized double getHeading() {
        return heading;
    }

    public synchronized float getThrottle() {
        return throttle;
    }

    private void receive() {
        byte[] buffer = new byte[512];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
            } catch (IOException e) {
                return;
            }
            String[] f = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split(" ");
            try {
                if (f[0].equals("HELLO")) {
                    phones.put(packet.getSocketAddress(), System.currentTimeMillis());
                } else if (f[0].equals("RC") && f.length == 13) {
                    // roll yaw thr pitch option speed flags turn tol carefree follow_me kill; speed is the motor state
                    sticks(Float.parseFloat(f[3]), Float.parseFloat(f[1]), Float.parseFloat(f[4]),
                            Float.parseFloat(f[2]), f[6].equals("1"), !f[8].equals("0"), f[12].equals("1"));
                } else if (f[0].equals("ELINK") && f.length == 8) {
                    // channels 0-4096 around 2048; d_pad 0 means the motors run; flag 0x0002 lands,
                    // 0x0010 turns
                    int flags = Integer.parseInt(f[7]);
                    sticks(channel(f[3]), channel(f[1]), channel(f[2]), channel(f[4]),
                            f[6].equals("0"), (flags & 0x0010) != 0, (flags & 0x0002) != 0);
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    private static float channel(String value) {
        return Integer.parseInt(value) / 2048f - 1f;
    }

    private synchronized void sticks(float throttle, float roll, float pitch, float yaw, boolean motors,
                                     boolean turn, boolean land) {
        this.throttle = throttle;
        this.roll = roll;
        this.pitch = pitch;
        this.yaw = yaw;
        lastSticks = System.currentTimeMillis();
        if (turn && !turnHeld && turnUntil < lastSticks) {
            turnUntil = lastSticks + 1000;
        }
        turnHeld = turn;
        // A drone that has landed starts its motors only after the phone has sent them off once.
        if (!motors) {
            landed = false;
        }
        if (motors && !motorsOn && !landed && battery > 0) {
            flights++;
            flightStart = lastSticks;
            takingOff = true;
        }
        motorsOn = motors && !landed && battery > 0;
        landing = motorsOn && land;
        takingOff &= motorsOn && !landing;
    }

    /** One step of the flight; dt in seconds. */
    private void tick(double dt) {
        String[] telemetry;
        synchronized (this) {
            long now = System.currentTimeMillis();
            boolean sticksLost = motorsOn && now - lastSticks > 1000;
            if (motorsOn) {
                double climb = landing || sticksLost ? -0.5 : takingOff ? 0.5 : throttle * 1.5;
                height = Math.max(0, height + climb * dt);
                takingOff &= height < 1;
                if (height > 0) {
                    double rad = Math.toRadians(heading);
                    x += (pitch * Math.cos(rad) - roll * Math.sin(rad)) * 3 * dt;
                    y += (pitch * Math.sin(rad) + roll * Math.cos(rad)) * 3 * dt;
                }
                heading = (heading + (yaw * 90 + (now < turnUntil ? 180 : 0)) * dt + 360) % 360;
                battery = Math.max(0, battery - 0.2 * dt);
                motorSeconds += dt;
                flightSeconds += height > 0 ? dt : 0;
                if ((landing || sticksLost || battery == 0) && height == 0) {
                    // Landed: the motors start again only after the phone has sent them off.
                    motorsOn = false;
                    landing = false;
                    landed = true;
                }
            } else {
                // Without its motors the drone falls: it is on the ground.
                height = 0;
                battery = Math.max(0, battery - 0.01 * dt);
            }
            int flight = !motorsOn ? 0 : sticksLost ? 1 : now < turnUntil ? 2 : 6;
            int volt = 3300 + (int) (battery * 9) - (motorsOn ? 150 : 0);
            int errors = (motorsOn && height < 0.5 && throttle > 0 ? 2 : 0) | (landing ? 4 : 0);
            int sensor = 0;
            if (now < gyroUntil) {
                gyroFailed |= motorsOn;
                sensor |= 1 << 23;
            }
            sensor |= gyroFailed ? 1 << 28 : 0;
            sensor |= (takingOff ? 1 << 24 : 0) | (landing || sticksLost ? 1 << 25 : 0)
                    | (landed && flights > 0 ? 1 << 21 : 0);
            if (magCalibrating) {
                sensor |= 1 << 3 | (int) Math.min(8, (now - magStart) / 500) << 4;
            }
            telemetry = new String[]{
                    String.format(Locale.US, "FLT %d %d %.2f %.2f %.2f", (int) (now - started),
                            motorsOn ? (int) ((now - flightStart) / 1000) : 0, motorsOn ? roll * 30 : 0f, motorsOn ? pitch * 30 : 0f, heading),
                    String.format(Locale.US, "NAV %.2f %.2f %.2f 0 0", height,
                            Math.sqrt(x * x + y * y), motorsOn ? Math.hypot(pitch, roll) * 3 : 0),
                    "ERR " + errors,
                    "STATUS " + flight + " " + volt + " " + (int) battery + " " + sensor + " 0 0 0"};
        }
        send(telemetry);
    }

    /** Sends each line as a packet to the phones that said HELLO in the last three seconds. */
    private void send(String... lines) {
        long now = System.currentTimeMillis();
        for (Map.Entry<SocketAddress, Long> phone : phones.entrySet()) {
            if (now - phone.getValue() > 3000) {
                phones.remove(phone.getKey());
                continue;
            }
            for (String line : lines) {
                byte[] data = line.getBytes(StandardCharsets.UTF_8);
                try {
                    udp.send(new DatagramPacket(data, data.length, phone.getKey()));
                } catch (IOException ignored) {
                }
            }
        }
    }

    public String getHost() {
        return host;
    }

    public synchronized int getCameraMode() {
        return cameraMode;
    }

    public synchronized boolean isRecording() {
        return recordingSince >= 0;
    }

    public synchronized String getVersion() {
        return version;
    }

    /** The last firmware uploaded, or null. */
    public synchronized byte[] getFirmware() {
        return firmware;
    }

    public File getPhotoDir() {
        return photoDir;
    }

    public File getVideoDir() {
        return videoDir;
    }

    /** Sends a notice to every client polling /events. */
    public synchronized void notice(int cmd, int status, Object value) {
        try {
            events.add(new JSONObject().put("seq", ++eventSeq).put("cmd", cmd).put("status", status)
                    .put("value", value == null ? JSONObject.NULL : value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        notifyAll();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body;
        try {
            if (path.equals("/") && exchange.getRequestMethod().equals("POST")) {
                int code = upload(exchange);
                reply(exchange, code, "text/plain", (code == 200 ? "OK" : "bad firmware").getBytes(StandardCharsets.UTF_8));
                return;
            } else if (path.startsWith("/stream/")) {
                stream(exchange);
                return;
            } else if (path.equals("/events")) {
                body = events(Long.parseLong(query.get("after"))).toString();
            } else if (path.equals("/") && query.containsKey("cmd")) {
                body = command(Integer.parseInt(query.get("cmd")), query.get("par")).toString();
            } else {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
        } catch (JSONException | NumberFormatException e) {
            reply(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            return;
        } catch (InterruptedException e) {
            return;
        }
        reply(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private volatile boolean streaming = true;
    private int nextFrame;

    /** Motion JPEG until the phone stops reading or the drone stops. */
    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            while (streaming) {
                byte[] jpeg = cameraFrame();
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
                        + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(1000 / 15);
            }
        } catch (IOException | InterruptedException ended) {
            // The phone stopped reading.
        } finally {
            exchange.close();
        }
    }

    private byte[] cameraFrame() throws IOException {
        String folder = System.getProperty("drone.frames");
        File[] files = folder == null ? null : new File(folder).listFiles();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        if (files != null && files.length > 0) {
            Arrays.sort(files);
            File file;
            synchronized (this) {
                file = files[nextFrame++ % files.length];
            }
            copy(new FileInputStream(file), jpeg);
        } else {
            ImageIO.write(frame(640, 360), "jpg", jpeg);
        }
        return jpeg.toByteArray();
    }

    /** Takes a multipart firmware upload; 200 when the part is firmware, which is then applied. */
    private int upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return 400;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        copy(exchange.getRequestBody(), body);
        // ISO-8859-1 keeps one char per byte, so indexes into the text are indexes into the body.
        String text = new String(body.toByteArray(), StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"fileupload1\"");
        int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
        int end = start < 0 ? -1 : text.indexOf("\r\n" + boundary, start + 4);
        if (end < 0) {
            return 400;
        }
        String firmware = text.substring(start + 4, end);
        if (!firmware.startsWith("EFLY-FW ")) {
            return 400;
        }
        synchronized (this) {
            this.firmware = firmware.getBytes(StandardCharsets.ISO_8859_1);
        }
        final String newVersion = firmware.substring("EFLY-FW ".length()).split("\\s")[0];
        notice(29, OK, null);
        clock.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (DroneStandIn.this) {
                    version = newVersion;
                }
                for (int i = 0; i < 3; i++) {
                    send("UPDATE 0");
                }
            }
        }, 1, TimeUnit.SECONDS);
        return 200;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    /** Notices after the given one, waiting up to two seconds for one; -1 asks only for the last number. */
    private synchronized JSONObject events(long after) throws JSONException, InterruptedException {
        long deadline = System.currentTimeMillis() + 2000;
        while (after >= 0 && eventSeq <= after && System.currentTimeMillis() < deadline) {
            wait(Math.max(1, deadline - System.currentTimeMillis()));
        }
        JSONArray list = new JSONArray();
        for (JSONObject event : events) {
            if (after >= 0 && event.getLong("seq") > after) {
                list.put(event);
            }
        }
        return new JSONObject().put("seq", eventSeq).put("events", list);
    }

    private synchronized JSONObject command(int cmd, String par) throws JSONException, IOException {
        int status = OK;
        Object value = null;
        switch (cmd) {
            case 1: { // take photos
                // A count of 0 or 1 is a single shot.
                int count = par == null ? 1 : Math.max(1, Integer.parseInt(par));
                if (cameraMode != 0) {
                    status = WRONG_MODE;
                } else if (count < 1) {
                    status = BAD_PARAMETER;
                } else {
                    for (int i = 0; i < count; i++) {
                        ImageIO.write(frame(640, 360), "jpg", nextFile(photoDir, "IMG_", ".jpg"));
                        send("CAPTURE " + (i + 1) + " " + count);
                    }
                    value = count;
                }
                break;
            }
            case 3: // start recording
                if (cameraMode != 1) {
                    status = WRONG_MODE;
                } else if (recordingSince >= 0) {
                    status = BUSY;
                } else {
                    recordingSince = System.currentTimeMillis();
                }
                break;
            case 4: // stop recording: the clip is kept as a file
                if (recordingSince < 0) {
                    status = BUSY;
                } else {
                    recordingSince = -1;
                    saveClip(nextFile(videoDir, "VID_", ".mp4"));
                }
                break;
            case 5:
                value = recordingSince < 0 ? 0 : (int) ((System.currentTimeMillis() - recordingSince) / 1000);
                break;
            case 6: {
                int mode = Integer.parseInt(par);
                if (mode < 0 || mode > 2) {
                    status = BAD_PARAMETER;
                } else if (recordingSince >= 0 && mode != 1) {
                    status = BUSY;
                } else {
                    cameraMode = mode;
                }
                value = cameraMode;
                break;
            }
            case 8:
                value = version;
                break;
            case 9:
                value = CAPACITY - sizeOf(photoDir) - sizeOf(videoDir);
                break;
            case 17:
                value = serial;
                break;
            case 18: // magnetometer calibration: 1 start, 2 stop, 0 finish, none asks
                if (par == null) {
                    value = magCalibrating ? "0" : "1";
                } else if (par.equals("1")) {
                    magCalibrating = true;
                    magStart = System.currentTimeMillis();
                    value = "0";
                } else if (par.equals("2") || par.equals("0")) {
                    magCalibrating = false;
                    value = "0";
                } else {
                    status = BAD_PARAMETER;
                }
                break;
            case 19:
            case 27:
                value = recordingSince >= 0;
                break;
            case 28: // gyro calibration, refused while the motors run
                value = !motorsOn;
                if (!motorsOn) {
                    gyroUntil = System.currentTimeMillis() + 2000;
                    gyroFailed = false;
                }
                break;
            case 34:
                value = cameraMode;
                break;
            case 35:
                value = "mode=" + cameraMode + ",photo=640x360,video=640x360";
                break;
            case 36:
                value = "FC-1";
                break;
            case 37:
                value = "BL-1.0";
                break;
            case 38:
                value = "0," + (int) flightSeconds + "," + (int) motorSeconds + "," + flights;
                break;
            case 50: { // media list: 0 all, 1 photos, 2 videos; only in file mode
                if (cameraMode != 2) {
                    status = WRONG_MODE;
                    break;
                }
                int model = par == null ? 0 : Integer.parseInt(par);
                JSONArray names = new JSONArray();
                if (model != 2) {
                    for (String name : list(photoDir)) {
                        names.put(name);
                    }
                }
                if (model != 1) {
                    for (String name : list(videoDir)) {
                        names.put(name);
                    }
                }
                value = names;
                break;
            }
            case 51: { // delete "/photo/<name>" or "/video/<name>"
                File file = mediaFile(par);
                status = file != null && file.delete() ? OK : BAD_PARAMETER;
                break;
            }
            default:
                status = UNKNOWN_COMMAND;
        }
        return new JSONObject().put("cmd", cmd).put("status", status)
                .put("value", value == null ? JSONObject.NULL : value);
    }

    /** The file of a drone path such as "/photo/IMG_0001.jpg", or null outside the media folders. */
    public File mediaFile(String path) {
        if (path == null) {
            return null;
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        String dir = path.substring(0, path.lastIndexOf('/') + 1);
        if (name.isEmpty() || name.startsWith(".")) {
            return null;
        }
        if (dir.equals("/photo/")) {
            return new File(photoDir, name);
        } else if (dir.equals("/video/")) {
            return new File(videoDir, name);
        }
        return null;
    }

    private static String[] list(File dir) {
        String[] names = dir.list();
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        return names;
    }

    private static File nextFile(File dir, String prefix, String suffix) {
        for (int i = 1; ; i++) {
            File file = new File(dir, String.format("%s%04d%s", prefix, i, suffix));
            if (!file.exists()) {
                return file;
            }
        }
    }

    private static long sizeOf(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }
        return size;
    }

    /** What the camera sees: sky and ground, the horizon tilted by the roll and moved by the pitch. */
    public BufferedImage frame(int width, int height) {
        float roll;
        float pitch;
        synchronized (this) {
            roll = motorsOn ? this.roll * 30 : 0;
            pitch = motorsOn ? this.pitch * 30 : 0;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x64B5F6));
        g.fillRect(0, 0, width, height);
        g.rotate(Math.toRadians(-roll), width / 2.0, height / 2.0);
        int horizon = height / 2 + (int) (pitch / 90 * height);
        g.setColor(new Color(0x558B2F));
        g.fillRect(-width, horizon, 3 * width, 2 * height);
        g.dispose();
        return image;
    }

    private void saveClip(File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            copy(DroneStandIn.class.getResourceAsStream("/standin/clip.mp4"), out);
        } finally {
            out.close();
        }
    }
}
