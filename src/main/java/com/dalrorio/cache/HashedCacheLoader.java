/*
 * Names each cache file by the decimal hashCode of its url, joined straight onto the root dir. For
 * example, a hash of -42 gives root + "-42".
 */
package com.dalrorio.cache;

import com.dalrorio.storage.StoragePaths;

import android.content.Context;

public class HashedCacheLoader extends CachePathLoader {
	public HashedCacheLoader(Context context) {
		super(context);
	}

	@Override
	public String getCacheDir() {
		return StoragePaths.getRootDir();
	}

	@Override
	public String getCachePath(String url) {
		final String cacheName = String.valueOf(url.hashCode());
		return getCacheDir() + cacheName;
	}

}
