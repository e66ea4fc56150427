/*
 * Fetches files from an FTP server with Apache Commons Net, logging in afresh for each operation.
 * Host, port and credentials come either from defaults, with the host read from RecorderSet, or
 * from a URL whose regex capture groups are stored by index through UrlPart. One shared instance
 * lives in the static field and is rebuilt when a different URL is requested. On their normal
 * paths, downloadFile, getRemoteFile and listFiles each connect, list a remote directory and
 * disconnect before returning. cancel raises a volatile flag that downloadFile checks between
 * steps and inside its read loop.
 */
package com.dalrorio.network;

import android.util.Log;

import com.dalrorio.drone.RecorderSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpManager {

	private FTPClient client;

	private String subPath;

	private String fileName;
	
	private volatile boolean cancelled;

	private String url;
	
	private String userName, password;
	
	private int port;
	
	private String address;
	
	/**
	 * Constant order matters: each ordinal is the regex group number it receives, so URL gets
	 * group 0, the whole match, and the value given to PROTOCOL is discarded.
	 */
	private enum UrlPart {
		URL, PROTOCOL, USER_NAME, USER_PASSWORD, ADDRESS, PORT, SUB_PATH, NAME,
	}
	
	private FtpManager() {
		cancelled = false;
		
		client = new FTPClient();
		
		url = null;
		
		subPath = null;
		
		address = RecorderSet.getHost();
		port = 21;
		userName = "ftpuser";
		password = "YOUR_FTP_PASSWORD";
	}
	
	private FtpManager(String url) {
		cancelled = false;
		
		client = new FTPClient();
		
		if (url != null) {
			parseUrl(url);
		} else {
			address = RecorderSet.getHost();
			port = 21;
			userName = "ftpuser";
			password = "YOUR_FTP_PASSWORD";
		}
	}
	
	public static FtpManager getInstance() {
		if (instance == null) {
			instance = new FtpManager();
		}
		
		return instance;
	}
	
	/**
	 * Reuses the instance only when it was built from an equal URL; url is set only by a
	 * successful match, so a null or unmatched argument builds a new instance on every call.
	 */
	public static FtpManager getInstance(String url) {
		if (instance == null || instance.url == null || !instance.url.equals(url)) {
			instance = new FtpManager(url);
		}
		
		return instance;
	}
	
	private void setConfigPart(int id, String param) {

		switch (UrlPart.values()[id]) {
		case URL:
			url = param;
			break;
			
		case PROTOCOL:{
			
			break;
		}
		
		case USER_NAME:
			userName = param;
			break;
			

		case USER_PASSWORD:
			password = param;
			break;
			
		case ADDRESS:
			address = param;
			break;
			
		case PORT:
			if (param != null) {
				try {
					port = Integer.valueOf(param);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					port = 21;
				}
			} else {
				port = 21;//default value
			}
			break;
			
		case SUB_PATH:
			subPath = param;
			break;
			
		case NAME:
			fileName = param;
			break;
		}

		
	}
	
	public static FtpManager instance;
	
	private void parseUrl(String url) {
		String formatter = "^(?:(https|http|ftp|rtsp|mms)?://)?(?:([0-9a-zA-Z_!~*'()\\.&=+$%-]+)?"
				+ ":?([0-9a-zA-Z_!~*'()\\.&=+$%-]+)@)?((?:[0-9]{1,3}\\.){3}[0-9]{1,3}|(?:[0-9a-zA-Z_!~*'\\(\\)-]+\\.)*"
				+ "(?:[0-9a-zA-Z][0-9a-zA-Z-]{0,61})?[0-9a-zA-Z]\\.[a-zA-Z]{2,6})(?::([0-9]{1,4}))?(/?|(?:/([0-9a-zA-Z_!~*'\\(\\)"
				+ "\\.;?:@&=+$,%#-]+))+/?)$";
		//group 1 (https|http|ftp|rtsp|mms)
		//group 2 user name
		//group 3 password
		//group 4 address
		//group 5 port
		//group 6 sub path
		//group 7 file name
		
		Pattern pattern = Pattern.compile(formatter);
		Matcher matcher = pattern.matcher(url);
		
		if (matcher.find()) {

			int count = matcher.groupCount();
			
			// The pattern has seven groups, so i runs from 0 to 7, one per UrlPart, and groups
			// absent from the match pass null. For a path /dir/a.mp4, group 6 is /dir/a.mp4 and
			// group 7 is a.mp4, the last repeated segment; a missing port group sets port to 21.
			for (int i = 0; i < count + 1; i++) {
				String group = matcher.group(i);
				
				setConfigPart(i, group);
			}
			
		}
	}

	public boolean downloadFile(String remotePath, String localPath,
			DownloadListener listener) throws IOException {
		// A cancel made before this call is consumed here and stops the download before
		// connecting.
		if (cancelled) {
			cancelled = false;
			
			if (listener != null) {
				listener.onProgress("FTP_DOWN_CANCEL", 0, 0, null);
			}
			
			return false;
		}
		
		try {
			connect();
			
			if (listener != null) {
				listener.onProgress("FTP_CONNECT_SUCCESSS", 0, 0, null);
			}
		} catch (IOException e) {
			e.printStackTrace();
			
			if (listener != null) {
				listener.onProgress("FTP_CONNECT_FAIL", 0, 0, null);
			}
			
			return false;
		}

		// Splits at the last slash, so /DCIM/a.mp4 gives directory /DCIM/ and name a.mp4; without
		// a slash, the directory is empty and the name is the whole path.
		String remoteRoot = remotePath.substring(0, remotePath.lastIndexOf('/') + 1);
		String file = remotePath.substring(remotePath.lastIndexOf('/') + 1);
		FTPFile findFile = null;

		FTPFile[] files = client.listFiles(remoteRoot);

		if (files.length == 0) {
			if (listener != null) {
				listener.onProgress("FTP_FILE_NOTEXISTS", 0, 0, null);
			}
			
			disconnect();
			Log.w("FTP", "Download: remote path not found: " + remoteRoot);
			return false;
		} else {
			for (FTPFile file2 : files) {
				if (file2.getName().equals(file)) {
					findFile = file2;
				}
			}
		}

		if (findFile == null) {
			if (listener != null) {
				listener.onProgress("FTP_FILE_NOTEXISTS", 0, 0, null);
			}
			
			disconnect();
			Log.w("FTP", "Download: remote file not found: " + remotePath);
			return false;
		}

		if (cancelled) {
			cancelled = false;
			
			if (listener != null) {
				listener.onProgress("FTP_DOWN_CANCEL", 0, 0, null);
			}
			
			disconnect();
			return false;
		}
		
		String sub = localPath.substring(0, localPath.lastIndexOf('/'));
		File qDir = new File(sub);
		
		if (!qDir.exists()) {
			qDir.mkdirs();
		}
		
		
		long fileSize = findFile.getSize();

		File locaFile = new File(localPath);
		// resume offset from a partial local file
		long offset = 0;
		long down = 0;

		// An existing local file counts as a partial download and is resumed from its length. One
		// at least as large as the remote file is deleted and fetched again in full; for example,
		// a 500-byte copy of a 500-byte file is downloaded again.
		if (locaFile.exists()) {
			offset = locaFile.length();
			if (offset >= fileSize) {
				locaFile.delete();
				offset = 0;
			}
		}
		
		if (cancelled) {
			cancelled = false;
			
			if (listener != null) {
				listener.onProgress("FTP_DOWN_CANCEL", fileSize, 0, null);
			}
			
			disconnect();
			return false;
		}
		
		if (listener != null) {
			listener.onProgress("FTP_DOWN_LOADING", fileSize, 0, locaFile.getName());
		}

		Log.i("FTP", "Download to " + localPath);

		// Progress goes out in whole percent: every 200 reads, a callback fires only if down/each
		// has changed. For 1,000,000 bytes, each is 10,000, and 200 full reads of 2048 bytes give
		// down 409,600, i.e. 40. down counts only this session's bytes, not the resume offset.
		long each=fileSize/100;
		long lastProgress = 0;
		// Append mode, together with the restart offset set before retrieveFileStream, makes
		// resumed bytes land after the existing ones.
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(locaFile, true));
		client.setRestartOffset(offset);
		BufferedInputStream bis = new BufferedInputStream(
				client.retrieveFileStream(remotePath));
		byte[] buffer = new byte[2048];
		int read, progress = 0;
		boolean result = false;

		while ((read = bis.read(buffer)) != -1) {
			if (cancelled) {
				break;
			}
			bos.write(buffer, 0, read);

			down += read;
			progress = (progress + 1) % 200;
			if(progress == 0){
				long current=down/each;
				if(current!=lastProgress){
					if (listener != null) {
						listener.onProgress("FTP_DOWN_LOADING", fileSize, down, locaFile.getName());
					}
					lastProgress=current;
				}
			}

		}

		if (listener != null) {
			listener.onProgress("FTP_DOWN_LOADING", fileSize, down, locaFile.getName());
		}
		
		// The streams are closed before completePendingCommand, which reads the server's
		// end-of-transfer reply. The report just above delivers the final count even when the loop
		// ended between report steps.
		bos.flush();

		bos.close();

		bis.close();
		
		
		// Cancelling deletes the local file, including any resumed part, so a later attempt starts
		// from zero.
		if (cancelled) {
			cancelled = false;
			
			if (locaFile.exists()) {
				locaFile.delete();
			}
			
			if (listener != null) {
				listener.onProgress("FTP_DOWN_CANCEL", fileSize, down, locaFile.getName());
			}
			
			result = false;
		} else if (client.completePendingCommand()) {
			if (listener != null) {
				listener.onProgress("FTP_DOWN_SUCCESS", fileSize, down, locaFile.getName());
			}
			
			result = true;
		} else {
			if (listener != null) {
				listener.onProgress("FTP_DOWN_FAIL", fileSize, down, locaFile.getName());
			}
			
			result = false;
		}
		
		disconnect();

		if (listener != null) {
			listener.onProgress("FTP_DISCONNECT_SUCCESS", 0, 0, null);
		}

		return result;
	}
	
	/**
	 * Looks up the entry named by subPath, which only a URL with a path sets; a missing file or
	 * any IOException yields null.
	 */
	public FTPFile getRemoteFile() {
		try {
			connect();
		
			String remoteRoot = subPath.substring(0, subPath.lastIndexOf('/') + 1);
			String file = subPath.substring(subPath.lastIndexOf('/') + 1);
			FTPFile findFile = null;

			FTPFile[] files = client.listFiles(remoteRoot);
		
			if (files.length == 0) {
				Log.w("FTP", "remote path not found: " + remoteRoot);
				disconnect();
				return null;
			} else {
				for (FTPFile file2 : files) {
					if (file2.getName().equals(file)) {
						findFile = file2;
					}
				}
			}

			if (findFile == null) {
				Log.w("FTP", "remote file not found: " + subPath);
				disconnect();
				return null;
			}
			// The listing is all that is needed; each lookup logs in afresh.
			disconnect();
		
			return findFile;
		} catch (IOException e) {
			e.printStackTrace();
			
			return null;
		}
	}
	
	/**
	 * Returns null both for an empty listing and for an IOException, so an empty directory looks
	 * the same as a failure.
	 */
	public String[] listFiles(String cwd) {
		
		try {
			connect();
		
			FTPFile[] files = client.listFiles(cwd);

			if (files.length == 0) {
				disconnect();
				return null;
			}

			List<String> fileList = new ArrayList<String>();

			for (FTPFile f : files) {
				fileList.add(f.getName());
			}
		
			disconnect();
		
			if (fileList.size() > 0) {
				return fileList.toArray(new String[fileList.size()]);
			} else {
				return new String[0];
			}
		} catch (IOException e) {
			return null;
		}
	}
	
	public String getSubPath() {
		return subPath;
	}
	
	public void cancel() {
		cancelled = true;
	}
	
	/**
	 * Encoding is set before connect so the control connection uses it. Both the connect reply and
	 * the login reply must be 2xx; otherwise the socket is closed and an IOException is thrown.
	 * Binary type keeps file bytes unchanged, and every session starts in /.
	 */
	public void connect() throws IOException {
		
		client.setControlEncoding("UTF-8");
		client.connect(address, port);
		int reply = client.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			client.disconnect();
			throw new IOException("connect fail: " + reply);
		}
		client.login(userName, password);
		reply = client.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			client.disconnect();
			throw new IOException("connect fail: " + reply);
		}
		client.enterLocalPassiveMode();
		client.setFileType(FTP.BINARY_FILE_TYPE);
		client.changeWorkingDirectory("/");
		
	}
	
	public void disconnect() throws IOException {
		if (client != null) {
			client.logout();
			client.disconnect();
		}
	}
	
	/**
	 * downloadFile reports CONNECT, then LOADING, then SUCCESS, FAIL or CANCEL, then
	 * DISCONNECT_SUCCESS for a transfer. Shorter runs end at CONNECT_FAIL, FILE_NOTEXISTS or
	 * CANCEL. Sizes are in bytes, with zero or null where they do not apply.
	 */
	public static interface DownloadListener {

		public void onProgress(String state, long size, long down, String fileName);

	}
}
