/*
 * Streams an HTTP resource into a file and reports progress in whole percents. If the first
 * response's content type does not contain "image", it reconnects up to three more times, 100 ms
 * apart. IOExceptions are only logged, so callers learn of a failure only from the file's state.
 */
package com.dalrorio.cache.download;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpImageDownloader extends ImageDownloader {
	private String url;

	public HttpImageDownloader(String url) {
		super();
		this.url = url;
	}
	
	private URLConnection openConnection() throws IOException {
		return new URL(url).openConnection();
	}

	@Override
	public void download(File saveFile, ProgressCallback listener) {
		this.listener = listener;
		
		try {
			URLConnection conn = openConnection();
			if(conn instanceof HttpURLConnection && !conn.getContentType().contains(
					"image")) {
				((HttpURLConnection) conn).disconnect();
				// The loop stops early when a response is an image. Otherwise times counts down
				// from 3 to 0.
				int times = 3;
				while(times > 0) {
					conn = openConnection();
					if(conn.getContentType().contains("image")) {
						break;
					}
					times--;
					((HttpURLConnection) conn).disconnect();
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			if(conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).setInstanceFollowRedirects(true);
			}
			
			InputStream in = new BufferedInputStream(conn.getInputStream());
			OutputStream out = new FileOutputStream(saveFile);

			// The length is used as the divisor for the percentage below.
			final int length = conn.getContentLength();
			int size = 0;

			byte[] data = new byte[4192];
			int count;
			while ((count = in.read(data)) != -1) {
				out.write(data, 0, count);
				if(listener != null) {
					size += count;
					// Worked example with length 10000: size 500 gives 5, which is reported. Size
					// 4192 gives 41, which is not, since only multiples of 5 reach the listener.
					final int per = size * 100 / length;
					if(per % 5 == 0) {
						listener.onProgress(per);
					}
				}
			}

			out.flush();
			out.close();
			in.close();
			if(conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).disconnect();
			}

		} catch (IOException e) {
			Log.e("HttpImageDownloader", "URL: " + url + ", "+e.getMessage());
		}
	}
}
