/*
 * Decodes an image from its cache file when that file exists. Otherwise it downloads into that
 * same file and decodes the result. lock lets only one download run at a time for each loader
 * instance.
 */
package com.dalrorio.cache;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

import com.dalrorio.cache.download.ImageDownloader;

public class RemoteImageLoader extends ImageLoader {

	private final Object lock = new Object();
	
	public RemoteImageLoader(Context context) {
		super(context);
	}

	@Override
	protected Bitmap loadBitmap(String path) {
		// pathLoader maps the remote path to the local file, which acts as both the cache and the
		// download target.
		File cacheFile = this.pathLoader.getCacheFile(path);
		Bitmap bm = null;
		if(cacheFile != null && cacheFile.exists()) {
			bm = decodeFile(cacheFile);
		}

		if(bm != null) {
			return bm;
		}
		
		synchronized (lock) {
			ImageDownloader downloader = ImageDownloader.create(path);
			downloader.download(cacheFile, new ImageDownloader.ProgressCallback() {
				@Override
				public void onProgress(int percent) {
				}
			});
			return decodeFile(cacheFile);
		}
	}
}
