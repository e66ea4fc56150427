package com.dalrorio.cache;

import android.content.Context;

import java.io.File;

/**
 * The thumbnails the gallery's loaders keep.
 */
public class ThumbnailCache {
	private final CachePathLoader pathLoader;

	public ThumbnailCache(Context context) {
		pathLoader = new CachePathLoader(context);
	}

	/** The thumbnail file of a picture's path or url, whether or not it exists yet. */
	public File getThumbnailFile(String path) {
		return pathLoader.getCacheFile(path);
	}
}
