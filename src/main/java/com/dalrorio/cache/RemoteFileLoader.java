/*
 * Downloads a remote picture on a new thread for each load, into a file named by the url's MD5
 * under cacheDir plus "pictures/", and reuses that file unless a reload is forced. It then decodes
 * the file through ImageCache. Download percents and the bitmap reach the listener on the main
 * thread unless release has marked the url, and load clears that mark.
 */
package com.dalrorio.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.dalrorio.cache.download.ImageDownloader;

import java.io.File;
import java.util.Set;
import java.util.Collections;
import java.util.HashSet;

/**
 * A picture on the drone: downloaded into the cache folder with its percent, then decoded. The
 * download stays for sharing and saving.
 */
public class RemoteFileLoader extends FileLoader {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final CachePathLoader pathLoader;
	private final Set<String> released = Collections.synchronizedSet(new HashSet<String>());

	public RemoteFileLoader(Context context) {
		pathLoader = new CachePathLoader(context) {
			@Override
			public String getCacheDir() {
				// cacheDir is read on each call, so setCacheDir must come before load or getFile,
				// and it needs a trailing separator.
				return cacheDir + "pictures/";
			}
		};
	}

	@Override
	public void load(final String url, final boolean forceReload, final LoadListener listener) {
		released.remove(url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = pathLoader.getCacheFile(url);
				if (forceReload || !file.exists()) {
					file.delete();
					ImageDownloader.create(url).download(file, new ImageDownloader.ProgressCallback() {
						@Override
						public void onProgress(final int percent) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (!released.contains(url)) {
										listener.onProgress(percent);
									}
								}
							});
						}
					});
				}
				// Forcing skips any bitmap kept in memory under this path, which a new download
				// may have outdated. The path has no "://", so ImageCache decodes it locally, and
				// a missing or unreadable file gives null.
				final Bitmap bitmap = ImageCache.getInstance().load(file.getPath(), true, null);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!released.contains(url)) {
							listener.onLoaded(bitmap, url);
						}
					}
				});
			}
		}, "RemoteFileLoader").start();
	}

	@Override
	public File getFile(String url) {
		File file = pathLoader.getCacheFile(url);
		return file.exists() ? file : null;
	}

	@Override
	public void release(String url) {
		released.add(url);
	}
}
