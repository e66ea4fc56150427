package com.dalrorio.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.dalrorio.cache.download.ImageDownloader;
import com.dalrorio.storage.StoragePaths;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Full-size images: downloads remote ones into the cache folder and keeps the decoded bitmaps in
 * memory, shared by every instance.
 */
public class ImageCache {
	private static final int MAX_SIZE = 2048;
	private static ImageCache instance;
	private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(32 * 1024 * 1024) {
		// Screens recycle the bitmaps they were given, so the size comes from the sides.
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getWidth() * value.getHeight() * 4;
		}
	};

	public static synchronized ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	/** The folder of the downloaded images, without a trailing "/". */
	public String getCacheDir() {
		return StoragePaths.getCacheDir() + "images";
	}

	private static String keyOf(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private File fileOf(String url) {
		return new File(getCacheDir(), keyOf(url));
	}

	/** The name of the url's downloaded file in the cache folder, or null when there is none. */
	public String getCacheKey(String url) {
		return fileOf(url).exists() ? keyOf(url) : null;
	}

	/** The bitmap kept in memory, or null. */
	public Bitmap getBitmap(String url) {
		Bitmap bitmap = memory.get(url);
		if (bitmap != null && bitmap.isRecycled()) {
			memory.remove(url);
			return null;
		}
		return bitmap;
	}

	/**
	 * Blocking: decodes a local path, or downloads a url (again when forced) and decodes it. A
	 * callback that is also an ImageDownloader.ProgressCallback hears the download's percent.
	 */
	public Bitmap load(String url, boolean forceReload, BaseImageLoader.LoadCallback callback) {
		if (!forceReload) {
			Bitmap bitmap = getBitmap(url);
			if (bitmap != null) {
				return bitmap;
			}
		}
		File file = new File(url);
		if (url.contains("://")) {
			file = fileOf(url);
			if (forceReload || !file.exists()) {
				file.delete();
				file.getParentFile().mkdirs();
				ImageDownloader.create(url).download(file, callback instanceof ImageDownloader.ProgressCallback
						? (ImageDownloader.ProgressCallback) callback : null);
			}
		}
		Bitmap bitmap = decode(file);
		if (bitmap != null) {
			memory.put(url, bitmap);
		}
		return bitmap;
	}

	private static Bitmap decode(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		if (options.outWidth <= 0) {
			return null;
		}
		options.inSampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	public void remove(String url) {
		memory.remove(url);
		fileOf(url).delete();
	}

	public void clear() {
		memory.evictAll();
		File[] files = new File(getCacheDir()).listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
