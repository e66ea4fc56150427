/*
 * Fetches files over FTP through one static FTPClient that every instance shares. Each constructor
 * parses its url, which can overwrite the static host, port and credentials, and then starts a
 * background connect. Background connect and disconnect threads each join the other's thread
 * first, so they run in the order they were started. download waits for a pending connect and
 * finds the file by listing its folder. It then streams the file under downloadLock, so only one
 * transfer uses the client at a time.
 */
package com.dalrorio.cache.download;

import android.util.Log;

import com.dalrorio.drone.RecorderSet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class PlaybackState extends ImageDownloader {
	/**
	 * The constants follow the order of parseUrl's capture groups: group 0 is the whole match, 1
	 * the scheme, 2 the user, and so on. This lets applyUrlPart index values() by the group
	 * number.
	 */
	private enum FtpConfigKey {
		URL, // 0
		PROTOCOL, // 1
		USER_NAME, // 2
		USER_PASSWORD, // 3
		ADDRESS, //.. ipaddress domain etc
		PORT, // e.g. 21
		SUB_PATH, // full file name
		NAME // file name without path
	}

	/**
	 * These values are static, so the last parsed url sets them for every later login.
	 */
	private static String host = RecorderSet.getHost();
	private static int port = 21;
	private static String userName = "CAMUSER";
	private static String password = "FTP_PASSWORD_PLACEHOLDER";

	private static final Object connectLock = new Object();
	private static final Object downloadLock = new Object();
	private static FTPClient ftpClient = null;

	private static Thread connectThread = null;
	private static Thread disconnectThread = null;

	private String subPath;
	private String fileName;
	private String url;

	public PlaybackState(String url) {
		super();
		parseUrl(url);
		connect(false);
	}

	/**
	 * An absent user name or password keeps the one before. Only PORT falls back to 21, both when
	 * it is absent and when it fails to parse.
	 */
	private void applyUrlPart(int position, String matcherString) {
		switch (FtpConfigKey.values()[position]) {
		case ADDRESS:
			host = matcherString;
			return;
		case PORT:
			if (matcherString != null) {
				try {
					port = Integer.valueOf(matcherString);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					port = 21;
				}
			} else {
				port = 21;
			}
			return;
		case PROTOCOL:
			return;
		case SUB_PATH:
			subPath = matcherString;
			return;
		case URL:
			url = matcherString;
			return;
		case USER_NAME:
			if (matcherString != null) {
				userName = matcherString;
			}
			return;
		case USER_PASSWORD:
			if (matcherString != null) {
				password = matcherString;
			}
			return;
		case NAME:
			fileName = matcherString;
			return;
		}
	}

	/**
	 * With true, the connection opens on the calling thread. With false, the call returns at once
	 * and connectThread logs in. Nothing happens if the client is already connected or a connect
	 * thread is still logging in.
	 */
	public static void connect(boolean immediately) {
		synchronized (connectLock) {

			if (ftpClient == null) {
				ftpClient = new FTPClient();
			}
			if (!ftpClient.isConnected()) {
				if (immediately) {
					openConnection();
				} else if (connectThread == null || !connectThread.isAlive()) {
					connectThread = new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								if (disconnectThread != null) {
									disconnectThread.join();
								}
							} catch (InterruptedException e) {
							}
							openConnection();
						}
					});
					connectThread.start();
				}
			}
		}
	}

	private void parseUrl(String inputString) {
		Pattern pattern = Pattern
				.compile("^(?:(https|http|ftp|rtsp|mms)?://)?(?:([0-9a-zA-Z_!~*'()\\.&=+$%-]+)?:?([0-9a-zA-Z_!~*'()\\.&=+$%-]+)@)?((?:[0-9]{1,3}\\.){3}[0-9]{1,3}|(?:[0-9a-zA-Z_!~*'\\(\\)-]+\\.)*(?:[0-9a-zA-Z][0-9a-zA-Z-]{0,61})?[0-9a-zA-Z]\\.[a-zA-Z]{2,6})(?::([0-9]{1,4}))?(/?|(?:/([0-9a-zA-Z_!~*'\\(\\)\\.;?:@&=+$,%#-]+))+/?)$");
		Matcher matcher = pattern.matcher(inputString);

		if (matcher.find()) {
			for (int i = 0; i < matcher.groupCount() + 1; ++i) {
				applyUrlPart(i, matcher.group(i));
			}
		}
	}

	public static void disconnect(boolean immediately) {
		synchronized (connectLock) {
			if (immediately) {
				closeConnection();
			} else {
				disconnectThread = new Thread(new Runnable() {

					@Override
					public void run() {
						if (connectThread != null) {
							try {
								connectThread.join();
							} catch (InterruptedException e) {
							}
						}
						closeConnection();
					}
				});
				disconnectThread.start();
			}
		}
	}

	private static void openConnection() {
		try {
			login();
		} catch (IOException e) {
			Log.i("FtpImageDownloader", "open connect failed:" + e.getMessage());
		}
	}

	private static void closeConnection() {
		try {
			logout();
		} catch (IOException e) {
			Log.i("FtpImageDownloader", "open connect failed:" + e.getMessage());
		}
	}

	/**
	 * The reply code is checked after both connect and login. On failure the socket is closed and
	 * the code is thrown, and openConnection only logs it.
	 */
	private static void login() throws IOException {
		ftpClient.setControlEncoding("UTF-8");
		ftpClient.connect(host, port);

		// After connection attempt, you should check the reply code to verify
		// success.
		int reply = ftpClient.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			ftpClient.disconnect();
			throw new IOException("connect fail: " + reply);
		}

		ftpClient.login(userName, password);
		reply = ftpClient.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			ftpClient.disconnect();
			throw new IOException("connect fail: " + reply);
		}

		ftpClient.enterLocalPassiveMode();
		ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
		ftpClient.changeWorkingDirectory("/");
	}

	private static void logout() throws IOException {
		if (ftpClient != null) {
			// A drone that went away fails the logout; the socket is closed all the same.
			try {
				ftpClient.logout();
			} finally {
				ftpClient.disconnect();
			}
		}
	}

	private FTPFile findRemoteFile() throws IOException {
		// Keeps the path through its last slash, so "/a/b.jpg" becomes "/a/". If no entry has the
		// name, the result is null.
		String remotePath = subPath.substring(0, subPath.lastIndexOf('/') + 1);
		String remoteFile = fileName;
		FTPFile[] files = ftpClient.listFiles(remotePath);

		if (files.length == 0) {
			Log.w("FtpImageDownloader", "remote path not found: " + remotePath);
			return null;
		}
		FTPFile remote = null;
		for (FTPFile r : files) {
			if (r.getName().equals(remoteFile)) {
				remote = r;
			}
		}

		if (remote == null) {
			Log.w("FtpImageDownloader", "remote file not found: " + subPath);
			return null;
		}
		return remote;
	}

	@Override
	public void download(File saveFile, ProgressCallback listener) {
		this.listener = listener;

		synchronized (downloadLock) {
			try {
				// The constructor has already started a connect thread, and this waits for it to
				// finish.
				if (connectThread != null) {
					try {
						connectThread.join();
					} catch (InterruptedException e) {
					}
				}
				if (!ftpClient.isConnected()) {
					openConnection();
				}

				FTPFile remote = findRemoteFile();
				if (remote != null) {
					long remoteSize = remote.getSize();

					InputStream input = new BufferedInputStream(ftpClient.retrieveFileStream(subPath));
					// A file left from an earlier download is overwritten.
					OutputStream output = new FileOutputStream(saveFile, false);

					long count, size = 0;
					// per is the number of bytes in one percent, so remoteSize 10000 gives per
					// 100. Progress is reported only when a new value of size/per is a multiple of
					// 5. With per 100, a first chunk of 4192 bytes gives 41, which is skipped.
					long per = remoteSize / 100;
					long temp = 0;
					byte[] data = new byte[4192];
					try {
						while ((count = input.read(data)) != -1) {
							// writing received chunk to the destination file
							output.write(data, 0, (int) count);
							if (listener != null) {
								size += count;
								if (size / per != temp) {
									temp = size / per;
									if (temp % 5 == 0) {
										listener.onProgress((int) temp);
									}
								}
							}
						}

						// flushing output
						output.flush();
					} finally {
						output.close();
						input.close();

						// This reads the transfer-complete reply that retrieveFileStream leaves
						// pending, also after a failed transfer, before the shared client is used
						// again.
						ftpClient.completePendingCommand();
					}
				}
			} catch (IOException e) {
				Log.e("FtpImageDownloader", "Download failed! URL: " + url);
				e.printStackTrace();
				// A partly written file is deleted after a failure.
				if (saveFile.exists()) {
					saveFile.delete();
				}
			}
		}

	}
}
