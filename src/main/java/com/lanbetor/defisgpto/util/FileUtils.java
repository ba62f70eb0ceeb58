package com.lanbetor.defisgpto.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Paths of the app's folders and operations on them.
 */
public class FileUtils {

	/** Folder of the app on the external storage. */
	private static final String EXTERNAL_DIRECTORY = "defisgpto";

	/**
	 * @return the path of the given folders inside the app's internal files folder, in the form of
	 *         File.getPath()
	 */
	public String buildInternalDirectoryPath(Context context, String... segments) {
		return build(context.getFilesDir(), segments).getPath();
	}

	/**
	 * @return the path of the given folders inside the app's folder on the external storage
	 */
	public String buildExternalDirectoryPath(String... segments) {
		return build(new File(Environment.getExternalStorageDirectory(), EXTERNAL_DIRECTORY), segments)
				.getPath();
	}

	private File build(File base, String... segments) {
		for (String segment : segments) {
			base = new File(base, segment);
		}
		return base;
	}

	/**
	 * Deletes a file, or a folder with all its content. A missing path is left as it is.
	 */
	public void delete(String path) {
		delete(new File(path));
	}

	/**
	 * Deletes a file, or a folder with all its content. A missing file is left as it is.
	 */
	public void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * Creates the folder and its parents when missing.
	 * 
	 * @return true when the folder exists
	 */
	public boolean ensureDirectoryExists(File directory) {
		return directory.isDirectory() || directory.mkdirs();
	}
}
