/*
 * Stands in for the missing engine of the bundled customer-service library (com.zaltetro.lib):
 * a small working replacement written from the bundled callers in this tree.
 */
package com.zaltetro.lib.utils;

import android.os.Environment;

import java.io.File;

public class KFFileUtils {

	public static boolean createDirectory(String path) {
		File dir = new File(path);
		return dir.exists() || dir.mkdirs();
	}

	public static void deleteDirectory(String path) {
		deleteFile(new File(path));
	}

	private static void deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/**
	 * Cache folder on external storage, ending with a separator (KFFileCache appends a name).
	 */
	public static String getSaveFilePath() {
		return Environment.getExternalStorageDirectory().getPath() + "/zaltetro/cache/";
	}
}
