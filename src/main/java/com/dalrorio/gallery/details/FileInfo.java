/*
 * Holds a file's name, path and size; the constructor rejects null or empty paths and fills the
 * fields through an overridable loadFile.
 */
package com.dalrorio.gallery.details;

import java.io.File;

public class FileInfo {

	public String name;
	public String path;
	public long size = 0;

	public FileInfo(String path) {
		super();
		if (path == null || path.length() <= 0) {
			throw new IllegalArgumentException("Empty path!");
		}

		loadFile(path);
	}

	protected void loadFile(final String path) {

		File file = new File(path);

		// A missing file leaves name and path null and size 0.
		if (file.exists()) {
			this.name = file.getName();
			this.path = file.getPath();
			this.size = file.length();
		}
	}
}
