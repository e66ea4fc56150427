package com.dalrorio.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows thumbnails of the gallery: loads them off the main thread through loadBitmap, keeps them
 * in memory and sets each on its view unless the view has been given another url meanwhile.
 */
public abstract class ImageLoader {
	private static final int THUMBNAIL_SIZE = 256;
	private static final int FULL_SIZE = 1024;

	protected CachePathLoader pathLoader;
	private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private final Map<ImageView, String> shown = new WeakHashMap<>();
	private final ExecutorService executor = Executors.newFixedThreadPool(2);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile int decodeSize = THUMBNAIL_SIZE;

	public ImageLoader(Context context) {
		pathLoader = new CachePathLoader(context);
	}

	/** Runs on a worker thread; null when the image cannot be had. */
	protected abstract Bitmap loadBitmap(String url);

	/** A picture, or the first frame of a video, scaled down to the size asked for. */
	protected Bitmap decodeFile(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		if (options.outWidth > 0 && options.outHeight > 0) {
			options.inSampleSize = 1;
			while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= decodeSize) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(file.getPath(), options);
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getPath());
			Bitmap frame = retriever.getFrameAtTime();
			if (frame == null) {
				return null;
			}
			float scale = Math.min(1f, (float) decodeSize / Math.max(frame.getWidth(), frame.getHeight()));
			return Bitmap.createScaledBitmap(frame, Math.max(1, (int) (frame.getWidth() * scale)),
					Math.max(1, (int) (frame.getHeight() * scale)), true);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
		}
	}

	public void displayImage(final String url, final ImageView view, boolean fullQuality) {
		decodeSize = fullQuality ? FULL_SIZE : THUMBNAIL_SIZE;
		shown.put(view, url);
		Bitmap cached = memory.get(url);
		view.setImageBitmap(cached);
		if (cached != null) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null) {
							memory.put(url, bitmap);
						}
						if (url.equals(shown.get(view))) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/** Forgets the thumbnails kept in memory. */
	public void clear() {
		memory.evictAll();
		shown.clear();
	}

	/** The cached copy of the url, or null. */
	public File getCachedFile(String url) {
		File file = pathLoader.getCacheFile(url);
		return file.exists() ? file : null;
	}
}
