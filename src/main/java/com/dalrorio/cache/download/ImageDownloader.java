/*
 * Chooses a downloader by url prefix. Urls starting with "ftp:" go to PlaybackState and all others
 * go to HttpImageDownloader, and both write into a given file.
 */
package com.dalrorio.cache.download;

import java.io.File;

public abstract class ImageDownloader {
	public static interface ProgressCallback {
		void onProgress(int percent);
	}

	protected ProgressCallback listener;
	
	public static ImageDownloader create(String url) {
		if(url.startsWith("ftp:")) {
			return new PlaybackState(url);
		}else {
			return new HttpImageDownloader(url);
		}
	}

	public abstract void download(File saveFile, ProgressCallback listener);
}
