/*
 * Loads large remote images so that only one download runs at a time for each url. A cache hit is
 * returned at once; a miss is loaded on executor, and the bitmap is posted back through handler.
 * The static pendingUrls list is shared by all instances and blocks repeat requests while a url is
 * in flight. Both cancelLoad and the worker take the url off that list.
 */
package com.dalrorio.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.util.Vector;

/**
 * 用来加载大图片，如一生成的原图。
 *
 */
public class RemoteBigImageLoader extends BaseImageLoader {

	private ImageCache cache;
	/**
	 * It is a Vector so that the synchronized loadImage and the executor threads can both change
	 * it.
	 */
	private static Vector<String> pendingUrls = new Vector<>();

	public RemoteBigImageLoader(Context context) {
		super(context);
	}

	@Override
	public void createCache() {
		cache = new ImageCache();
	}

	@Override
	public void cancelLoad(String url) {
		super.cancelLoad(url);
		pendingUrls.remove(url);
		cache.clear();
	}

	@Override
	public void removeImage(String url) {
		super.removeImage(url);
		cache.remove(url);
	}

	@Override
	public File getCachedFile(String url) {
		if(url == null) {
			Log.e("RemoteBigImageLoader", "cache url is null");
			return null;
		}

		// A null key means the url was never stored. A key whose file has since gone also ends in
		// null.
		String cacheKey = cache.getCacheKey(url);
		if(cacheKey != null) {
			String filePath = cache.getCacheDir() + "/" + cacheKey;
			File file = new File(filePath);
			if(file.exists()) {
				return file;
			}
			return null;
		}

		Log.e("RemoteBigImageLoader", "url is not cached");

		return null;
	}

	@Override
	public synchronized void loadImage(final String url,
									   final boolean forceReload, final LoadCallback callback) {

		// A repeat request returns without calling its callback, so only the first caller for a
		// url is told the result.
		if(pendingUrls.contains(url)) {
			Log.i("RemoteBigImageLoader", "###该图片正在下载，不能重复下载！");
			return;
		}

		Bitmap bmp = cache.getBitmap(url);
		if(bmp != null) {
			if(callback != null) {
				callback.onLoaded(bmp, url);
			}
			return;
		}

		// The url is added before submitting, so a repeat call is rejected even before the worker
		// starts.
		pendingUrls.add(url);
		executor.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap temp = cache.load(url, forceReload, callback);
				// The url is removed even when load returns null, so a failed url can be tried
				// again. In that case the callback gets null.
				pendingUrls.remove(url);
				handler.post(new Runnable() {

					@Override
					public void run() {
						if(callback != null) {
							callback.onLoaded(temp, url);
						}
					}
				});
			}
		});
	}
}
