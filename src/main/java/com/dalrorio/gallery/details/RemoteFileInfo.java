/*
 * Fills the file fields for an ftp: URL by querying FtpManager on a worker thread while the
 * constructing thread waits at most one second; other paths leave the fields unset.
 */
package com.dalrorio.gallery.details;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import com.dalrorio.network.FtpManager;

import org.apache.commons.net.ftp.FTPFile;

public class RemoteFileInfo extends FileInfo {

	public RemoteFileInfo(String path) {
		super(path);
	}

	@Override
	protected void loadFile(final String path) {
		if (path.startsWith("ftp:")) {
			final Object lock = new Object();
			new Thread(new Runnable() {
				@Override
				public void run() {
					FtpManager ftpManager = FtpManager.getInstance(path);
					FTPFile file = ftpManager.getRemoteFile();

					if (file != null) {
						// Stores FtpManager's sub path rather than the full URL.
						RemoteFileInfo.this.path = ftpManager.getSubPath();
						name = file.getName();
						size = file.getSize();
						Calendar calendar = file.getTimestamp();
						new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
								.format(calendar.getTime());

						// Notifies only when the file is found; otherwise the caller waits out the
						// full second.
						synchronized (lock) {
							lock.notifyAll();
						}
					}
				}
			}).start();
			// Wait up to one second for the remote lookup
			synchronized (lock) {
				try {
					// The wait ends on notify or after 1000 ms; a lookup that finishes later still
					// writes the fields afterwards.
					lock.wait(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
}
