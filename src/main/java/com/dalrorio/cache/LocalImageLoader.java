/*
 * Makes gallery thumbnails of local files and keeps each as a JPEG in the cache folder. The JPEG
 * is reused while it is not older than the source, and is rewritten from the source otherwise.
 */
package com.dalrorio.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalrorio.device.DeviceUtils;

import java.io.File;

/**
 * Thumbnails of the phone's pictures and videos, kept as JPEG files until the original changes.
 */
public class LocalImageLoader extends ImageLoader {

	public LocalImageLoader(Context context) {
		super(context);
	}

	@Override
	protected Bitmap loadBitmap(String path) {
		File source = new File(path);
		File thumbnail = pathLoader.getCacheFile(path);
		// A missing source has lastModified 0, so any existing thumbnail is used. A thumbnail that
		// fails to decode falls through to the source.
		if (thumbnail.exists() && thumbnail.lastModified() >= source.lastModified()) {
			Bitmap bitmap = decodeFile(thumbnail);
			if (bitmap != null) {
				return bitmap;
			}
		}
		Bitmap bitmap = decodeFile(source);
		if (bitmap != null) {
			DeviceUtils.saveBitmap(bitmap, false, thumbnail);
		}
		return bitmap;
	}
}
