package com.dalrorio.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images on its executor and answers on the main thread through handler. Subclasses make
 * their cache in createCache, which the constructor calls.
 */
public abstract class BaseImageLoader {
	public interface LoadCallback {
		/** bitmap is null when the image could not be loaded */
		void onLoaded(Bitmap bitmap, String url);
	}

	protected ExecutorService executor = Executors.newSingleThreadExecutor();
	protected Handler handler = new Handler(Looper.getMainLooper());

	public BaseImageLoader(Context context) {
		createCache();
	}

	public abstract void createCache();

	/** Hook for a load that is no longer wanted; the base holds nothing per url. */
	public void cancelLoad(String url) {
	}

	/** Hook for an image to forget; the base holds nothing per url. */
	public void removeImage(String url) {
	}

	public abstract File getCachedFile(String url);

	public abstract void loadImage(String url, boolean forceReload, LoadCallback callback);
}
