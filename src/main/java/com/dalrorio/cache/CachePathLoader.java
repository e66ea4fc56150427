package com.dalrorio.cache;

import android.content.Context;

import com.dalrorio.storage.StoragePaths;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Where a cached copy of a url or a path is kept: by default the cache folder, under the url's
 * MD5.
 */
public class CachePathLoader {
	protected final Context context;

	public CachePathLoader(Context context) {
		this.context = context;
	}

	public String getCacheDir() {
		return StoragePaths.getCacheDir();
	}

	public String getCachePath(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			return getCacheDir() + String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public File getCacheFile(String url) {
		File file = new File(getCachePath(url));
		file.getParentFile().mkdirs();
		return file;
	}
}
