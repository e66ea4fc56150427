/*
 * Stand-in for the video cache library (com.danikula.videocache), which no registry serves. A
 * player asks the proxy on 127.0.0.1 for a video; the proxy fetches it from its URL, hands the
 * bytes on while it keeps them on disk and tells the listeners how much is kept. A video kept
 * whole is given as its file from then on.
 */
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class HttpProxyCacheServer {
    private final File dir;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, CopyOnWriteArraySet<CacheListener>> listeners = new ConcurrentHashMap<>();
    private ServerSocket server;

    public HttpProxyCacheServer(Context context) {
        dir = new File(context.getApplicationContext().getCacheDir(), "video-cache");
        dir.mkdirs();
    }

    private File cacheFile(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return new File(dir, String.format("%032x", new BigInteger(1, digest)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isCached(String url) {
        return cacheFile(url).isFile();
    }

    /** The cached file's URI when the video is kept whole, else the proxy's URL for it. */
    public String getProxyUrl(String url) {
        if (isCached(url)) {
            return Uri.fromFile(cacheFile(url)).toString();
        }
        try {
            return "http://127.0.0.1:" + start() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            Log.e("HttpProxyCacheServer", "proxy: " + e);
            return url;
        }
    }

    public void registerCacheListener(CacheListener listener, String url) {
        CopyOnWriteArraySet<CacheListener> set = listeners.get(url);
        if (set == null) {
            set = new CopyOnWriteArraySet<>();
            listeners.put(url, set);
        }
        set.add(listener);
    }

    public void unregisterCacheListener(CacheListener listener) {
        for (CopyOnWriteArraySet<CacheListener> set : listeners.values()) {
            set.remove(listener);
        }
    }

    private synchronized int start() throws IOException {
        if (server == null) {
            server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            Thread accept = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            final Socket socket = server.accept();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    serve(socket);
                                }
                            }, "video-proxy").start();
                        } catch (IOException e) {
                            return;
                        }
                    }
                }
            }, "video-proxy-accept");
            accept.setDaemon(true);
            accept.start();
        }
        return server.getLocalPort();
    }

    /** Answers "GET /<encoded url>" with the video, keeping it on the way. */
    private void serve(Socket socket) {
        try {
            InputStream request = socket.getInputStream();
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = request.read()) != -1 && c != '\n') {
                line.append((char) c);
            }
            String[] parts = line.toString().trim().split(" ");
            String url = URLDecoder.decode(parts[1].substring(1), "UTF-8");
            OutputStream out = socket.getOutputStream();
            File file = cacheFile(url);
            if (file.isFile()) {
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + file.length() + "\r\n\r\n").getBytes("UTF-8"));
                copy(new FileInputStream(file), out, -1, null, null);
            } else {
                HttpURLConnection source = (HttpURLConnection) new URL(url).openConnection();
                long length = source.getContentLength();
                String type = source.getContentType();
                out.write(("HTTP/1.1 " + source.getResponseCode() + " OK\r\n"
                        + (type != null ? "Content-Type: " + type + "\r\n" : "")
                        + (length >= 0 ? "Content-Length: " + length + "\r\n" : "") + "\r\n").getBytes("UTF-8"));
                File part = new File(file.getPath() + ".download");
                OutputStream keep = new FileOutputStream(part);
                try {
                    copy(source.getInputStream(), out, length, keep, url);
                } finally {
                    keep.close();
                }
                if (length < 0 || part.length() == length) {
                    part.renameTo(file);
                    report(url, file, 100);
                } else {
                    part.delete();
                }
            }
            socket.close();
        } catch (IOException | RuntimeException e) {
            Log.w("HttpProxyCacheServer", "request: " + e);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void copy(InputStream in, OutputStream out, long length, OutputStream keep, String url)
            throws IOException {
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            int lastPercent = -1;
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (keep != null) {
                    keep.write(buffer, 0, n);
                }
                done += n;
                int percent = length > 0 ? (int) (done * 100 / length) : 0;
                if (url != null && percent != lastPercent && percent < 100) {
                    lastPercent = percent;
                    report(url, cacheFile(url), percent);
                }
                try {
                    out.write(buffer, 0, n);
                } catch (IOException playerGone) {
                    // The player stopped listening: the rest is still kept.
                    out = new OutputStream() {
                        @Override
                        public void write(int b) {
                        }
                    };
                }
            }
            out.flush();
        } finally {
            in.close();
        }
    }

    private void report(final String url, final File file, final int percent) {
        final CopyOnWriteArraySet<CacheListener> set = listeners.get(url);
        if (set == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CacheListener listener : set) {
                    listener.onCacheAvailable(file, url, percent);
                }
            }
        });
    }
}
