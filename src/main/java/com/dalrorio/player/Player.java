/*
 * Plays a multipart JPEG stream over HTTP on a worker thread started by each play call. play stops
 * any earlier worker and starts a thread that runs stream, repeating it while loop is set. stream
 * opens the connection, reads each part through nextPart and readLine, decodes it at sampleSize
 * and passes it to deliver, which sends RGBA or draws on the surface, plus NV21 when enabled. The
 * worker field marks which thread is current: stop clears it and closes the connection, and a
 * thread that is no longer current ends without logging or calling onPlaybackCompleted.
 */
package com.dalrorio.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

/**
 * Plays the drone's live stream, motion JPEG over HTTP (multipart/x-mixed-replace, each part a
 * JPEG with its Content-Length). Each frame is decoded on the player's thread and handed to the
 * listener as RGBA and as NV21, as enabled; with RGBA off the player draws the frames on its
 * surface itself.
 */
public class Player {
    private static final String TAG = "Player";
    public static final int TYPE_MJPEG = 3;

    private final int type;
    private int sampleSize = 1;
    private boolean loop;
    private SurfaceView surfaceView;
    private PlayerListenerAdapter listener = new PlayerListenerAdapter();
    /**
     * Set from caller threads and read by the worker on every frame, hence volatile.
     */
    private volatile boolean nv21;
    private volatile boolean rgba;
    private volatile Thread worker;
    private volatile HttpURLConnection connection;

    private Player(int type) {
        this.type = type;
    }

    /** type: the stream kind; TYPE_MJPEG is the one this player plays. */
    public static Player create(int type) {
        if (type != TYPE_MJPEG) {
            throw new IllegalArgumentException("unknown stream type " + type);
        }
        return new Player(type);
    }

    /** sampleSize: 1 decodes full frames, 2 halves them and so on; loop: replay a stream that ends. */
    public void initialize(Context context, int sampleSize, boolean loop) {
        // Values below 1 become 1, so 0 or -2 decode full frames.
        this.sampleSize = Math.max(1, sampleSize);
        this.loop = loop;
    }

    public void setSurfaceView(SurfaceView view) {
        surfaceView = view;
    }

    public void setListener(PlayerListenerAdapter listener) {
        this.listener = listener;
    }

    public void enableNv21Notify(boolean enable) {
        nv21 = enable;
    }

    public void enableRgba(boolean enable) {
        rgba = enable;
    }

    public synchronized void play(final String url) {
        // Stopping first makes the earlier thread see that worker has changed, so it exits.
        stop();
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread self = Thread.currentThread();
                do {
                    stream(url, self);
                } while (loop && worker == self);
                // Only a thread that is still current clears the field and reports completion, so
                // neither stop nor a newer play triggers onPlaybackCompleted.
                if (worker == self) {
                    worker = null;
                    listener.onPlaybackCompleted();
                }
            }
        }, "Player");
        worker.start();
    }

    public synchronized void stop() {
        Thread playing = worker;
        // Cleared before the disconnect, so the worker treats the read failure this causes as a
        // stop and does not log it.
        worker = null;
        HttpURLConnection open = connection;
        if (open != null) {
            // Closing the connection unblocks a socket read, which interrupt alone does not do.
            open.disconnect();
        }
        if (playing != null) {
            playing.interrupt();
        }
    }

    public boolean isPlaying() {
        return worker != null;
    }

    public void release() {
        stop();
        // Callbacks still made by an exiting worker reach an empty adapter instead of the old
        // listener.
        listener = new PlayerListenerAdapter();
        surfaceView = null;
    }

    @Override
    public String toString() {
        return "Player(type " + type + ", 1/" + sampleSize + ")";
    }

    private void stream(String url, Thread self) {
        try {
            // Kept in the field so stop can close it from another thread.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(3000);
            // A stream silent for 5 seconds throws, ending this pass; with loop set it reconnects.
            connection.setReadTimeout(5000);
            InputStream in = new BufferedInputStream(connection.getInputStream());
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 2 decodes a 640x480 JPEG as 320x240.
            options.inSampleSize = sampleSize;
            byte[] jpeg;
            // worker is checked before each part, so a stop takes effect by the next frame.
            while (worker == self && (jpeg = nextPart(in)) != null) {
                Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
                // decodeByteArray gives null for a part it cannot decode, and that part is
                // skipped.
                if (frame != null) {
                    deliver(frame);
                    // Listeners get new byte arrays, not the bitmap, so its pixels can be freed
                    // here.
                    frame.recycle();
                }
            }
        } catch (IOException e) {
            if (worker == self) {
                Log.w(TAG, "stream " + url + ": " + e.getMessage());
            }
        } finally {
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }
    }

    /** The next part's body, or null at the end of the stream. */
    private static byte[] nextPart(InputStream in) throws IOException {
        int length = -1;
        String line;
        // Headers up to the blank line; boundary lines and blank lines before them are skipped.
        while ((line = readLine(in)) != null) {
            if (line.toLowerCase().startsWith("content-length:")) {
                // Skips the 15 characters of "content-length:"; "Content-Length: 5120" gives 5120.
                length = Integer.parseInt(line.substring(15).trim());
            } else if (line.isEmpty() && length >= 0) {
                // A blank line after a length ends the headers; read may return fewer bytes than
                // asked, so it loops until the whole body is in.
                byte[] body = new byte[length];
                int done = 0;
                while (done < length) {
                    int n = in.read(body, done, length - done);
                    if (n < 0) {
                        // The stream ended inside a body; the partial frame is dropped and null
                        // ends this pass.
                        return null;
                    }
                    done += n;
                }
                return body;
            }
        }
        return null;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Reads byte by byte up to LF and drops CR, so CRLF and LF lines read alike.
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        // null only when nothing was read before the end; ISO-8859-1 turns each byte into one
        // char.
        return c == -1 && line.size() == 0 ? null : line.toString("ISO-8859-1");
    }

    private void deliver(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        if (rgba) {
            // Four bytes per pixel, 640x480 giving 1,228,800; the decoder's default ARGB_8888
            // config stores them as R, G, B, A.
            ByteBuffer pixels = ByteBuffer.allocate(width * height * 4);
            frame.copyPixelsToBuffer(pixels);
            listener.onFrameAvailable(width, height, pixels.array());
        } else {
            draw(frame);
        }
        if (nv21) {
            // Sizes rounded down to even, as toNv21 does: 641x481 reports 640x480.
            listener.onFrameAvailable(width & ~1, height & ~1, toNv21(frame));
        }
    }

    private void draw(Bitmap frame) {
        SurfaceView view = surfaceView;
        if (view == null) {
            return;
        }
        SurfaceHolder holder = view.getHolder();
        // lockCanvas may return null when the surface is not ready, and the frame is then not
        // drawn.
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            // The null source rect takes the whole bitmap and stretches it over the canvas without
            // keeping its aspect.
            canvas.drawBitmap(frame, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /** NV21: the Y plane, then V and U interleaved for each 2 x 2 block (even sides). */
    static byte[] toNv21(Bitmap frame) {
        int width = frame.getWidth() & ~1;
        int height = frame.getHeight() & ~1;
        // The whole bitmap is read, so input rows use the full width as stride while the output
        // uses the even width.
        int[] argb = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(argb, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        // The Y plane plus half as many chroma bytes: 640x480 gives 307,200 + 153,600 = 460,800.
        byte[] nv21 = new byte[width * height * 3 / 2];
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * frame.getWidth() + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                // BT.601 studio range in fixed point; + binds tighter than >>, so 128 is added
                // before dividing by 256. White: (220*255+128)>>8 = 219, plus 16 gives 235.
                nv21[y * width + x] = (byte) clamp((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                // Chroma is taken from the top-left pixel of each 2x2 block, V before U.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    nv21[uv++] = (byte) clamp((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                    nv21[uv++] = (byte) clamp((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    private static int clamp(int v) {
        // Keeps values in 0..255, since the byte cast would otherwise wrap.
        return Math.max(0, Math.min(255, v));
    }
}
