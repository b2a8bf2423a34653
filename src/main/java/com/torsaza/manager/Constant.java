/*
 * Builds paths under a KingComic folder on external storage and makes sure that folder and its
 * Downloads subfolder exist. getAppRootDir returns null when storage is missing, and
 * getAppCacheDir returns null whenever creating the folders fails.
 */
package com.torsaza.manager;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Constant {
	/**
	 * 获取应用缓存目录
	 * @param _context
	 * @return
	 */
	public static String getAppCacheDir(Context _context) {
		String ret = null;
		try {
			createAppRootDir(_context);
			// Only the .cache path is built here; that directory itself is not created.
			ret = String.format("%s/.cache", getAppRootDir());
		} catch (Exception e) {
		}
		return ret;
	}

	public static String getAppRootDir() {
		String ret = null;
		try {
			final String sdPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			final File sd = new File(sdPath);
			if (sd != null && sd.exists()) {
				ret = String.format("%s/KingComic", sd.getAbsolutePath());
			}
		} catch (Exception e) {
		}

		return ret;
	}

	private static void createAppRootDir(Context _context) throws Exception {
		final String sdPath = getAppRootDir();
		if (sdPath == null)
			throw new Exception("未发现SDCard！");
		final File sd = new File(sdPath);
		if (!sd.exists() || !sd.isDirectory()) {
			// mkdir creates one level only, so the root must exist before Downloads is made
			// beneath it.
			sd.mkdir();
		}
		String newDir = String.format("%s/Downloads", sdPath);
		final File sf = new File(newDir);
		if (!sf.exists() || !sf.isDirectory()) {
			sf.mkdir();
		}
		if (!sf.exists()) {
			throw new Exception("不能创建系统目录!");
		}
	}
}
