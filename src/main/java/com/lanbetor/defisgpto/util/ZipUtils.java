package com.lanbetor.defisgpto.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Zip archive helpers.
 */
public class ZipUtils {

	/**
	 * Extracts every entry of the archive into the folder, keeping the entries' paths, and creates
	 * the folder when missing. An entry whose path leads out of the folder stops the extraction.
	 */
	public static void unzip(File zipFile, File destDir) throws IOException {
		String base = destDir.getCanonicalPath() + File.separator;
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(destDir, entry.getName());
				if (!file.getCanonicalPath().startsWith(base)) {
					throw new IOException("zip entry out of the folder : " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				InputStream input = zip.getInputStream(entry);
				OutputStream output = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = input.read(buffer)) > 0) {
						output.write(buffer, 0, count);
					}
				} finally {
					output.close();
					input.close();
				}
			}
		} finally {
			zip.close();
		}
	}
}
