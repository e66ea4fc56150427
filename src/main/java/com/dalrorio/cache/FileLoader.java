package com.dalrorio.cache;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Loads one full-size picture for showing, and gives its file for sharing and saving.
 */
public abstract class FileLoader {
	public interface LoadListener {
		void onProgress(int percent);

		/** bitmap is null when the picture could not be loaded */
		void onLoaded(Bitmap bitmap, String url);
	}

	protected String cacheDir;

	/** Where loaded files are kept. */
	public void setCacheDir(String cacheDir) {
		this.cacheDir = cacheDir;
	}

	/** The listener hears on the main thread. */
	public abstract void load(String url, boolean forceReload, LoadListener listener);

	/** The loaded file, or null. */
	public abstract File getFile(String url);

	/** The load is no longer wanted: its result is not delivered. */
	public abstract void release(String url);
}
