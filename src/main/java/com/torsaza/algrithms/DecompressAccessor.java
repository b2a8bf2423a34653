/*
 * Base for archive readers, with one shared open reader held in a static slot. getInstance picks a
 * reader by the location's extension and opens the archive on first use. closeService closes it
 * and clears the slot, so the next getInstance opens a new one. The static path helpers map an
 * archive entry to a file in the cache folder, keyed by the encoded parent folder and the
 * archive's name.
 */
package com.torsaza.algrithms;

import com.torsaza.algrithms.impl.DebugLog;
import com.torsaza.manager.Constant;
import com.torsaza.pdf.PDF;
import com.torsaza.unrar.UnRarService;
import com.torsaza.unumd.UnUmdService;
import com.torsaza.unzip.UnZipService;
import com.torsaza.utils.Utils;

import java.io.File;
import java.io.IOException;

public abstract class DecompressAccessor {
	public final static String DIR_UNRAR_CACHE_FOLDER = Constant
			.getAppCacheDir(null) + "/";
	public static DecompressAccessor _instance = null;

	public void notify(IEvent event) {
	};

	public abstract File extractFile(Location loc);

	public abstract boolean openArchive(String file);

	public abstract void closeArchive();

	public abstract ArchiveElement[] openList();

	public static String getOuterPath(Location loc) // 取得外部文件存储路径
	{
		String filename = loc.innerPath;
		File file = new File(loc.path);
		String foldername = file.getParent();
		String folder = DIR_UNRAR_CACHE_FOLDER + Utils.Base64EncodeURL(foldername) + "/"
				+ file.getName() + "/";
		String result = folder + filename.replace("\\", "/") + "";
		// Canonical paths resolve "..", so an entry name that climbs out of the archive's cache
		// folder yields null rather than an outside path.
		if (!isInsideFolder(folder, result)) {
			return null;
		}
		return result;
	}

	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator stops a sibling such as cache/ab from passing as inside
			// cache/a.
			return target.equals(base)
					|| target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public static String getOuterFolder(Location loc) // 取得外部文件夹存储路径
	{
		File file = new File(loc.path);
		String foldername = file.getParent();
		return DIR_UNRAR_CACHE_FOLDER + Utils.Base64EncodeURL(foldername) + "/"
				+ file.getName() + "/";
	}

	public static boolean isOpened() {
		return DecompressAccessor._instance != null;
	}

	public static DecompressAccessor getInstance(Location loc) {
		if (!loc.isCompressFile()) {
			return null;
		}
		// A reader that is already open is returned as is, even for a different archive, so
		// callers must call closeService before switching archives.
		if (DecompressAccessor._instance == null) {
			// A location that counts as compressed only through its innerPath matches none of
			// these tests, so the slot stays null and null is returned.
			if (loc.isZip()) {
				DecompressAccessor._instance = UnZipService.getInstance();
			}
			if (loc.isRar()) {
				DecompressAccessor._instance = UnRarService.getInstance();
			}
			if (loc.isUmd()) {
				DecompressAccessor._instance = UnUmdService.getInstance();
			}
			if (loc.isPdf()) {
				DecompressAccessor._instance = PDF.getInstance();
			}
			if (DecompressAccessor._instance != null) {
				DecompressAccessor._instance.openArchive(loc.path);
			}
			DebugLog.e("open archive", "----------------->open", loc);
		}
		return DecompressAccessor._instance;
	}

	public static void closeService() {
		if (DecompressAccessor._instance != null) {
			DecompressAccessor._instance.closeArchive();
		}
		_instance = null;
	}

}
