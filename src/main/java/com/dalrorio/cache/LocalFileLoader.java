/*
 * Decodes a local picture through the shared ImageCache on a new thread for each load, and posts
 * the bitmap to the listener on the main thread. release marks a path so its pending result is
 * dropped, and load clears that mark, so loading a path again after release delivers normally.
 */
package com.dalrorio.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Set;
import java.util.Collections;
import java.util.HashSet;

/**
 * A picture of the phone's gallery, decoded through the shared ImageCache.
 */
public class LocalFileLoader extends FileLoader {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Set<String> released = Collections.synchronizedSet(new HashSet<String>());

	public LocalFileLoader(Context context) {
	}

	@Override
	public void load(final String path, final boolean forceReload, final LoadListener listener) {
		released.remove(path);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = ImageCache.getInstance().load(path, forceReload, null);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Checked on the main thread when the post runs, so a release made after
						// decoding but before delivery still drops the result.
						if (!released.contains(path)) {
							listener.onLoaded(bitmap, path);
						}
					}
				});
			}
		}, "LocalFileLoader").start();
	}

	@Override
	public File getFile(String path) {
		File file = new File(path);
		return file.exists() ? file : null;
	}

	@Override
	public void release(String path) {
		released.add(path);
	}
}
