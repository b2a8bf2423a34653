/*
 * Resolves a location to a local file. It uses the plain path directly, or for an archive entry
 * its cached extraction, and on a cache miss it extracts through the shared archive reader. Layout
 * events are stored and passed to the reader when load first fetches it; setting events only reach
 * a reader already held.
 */
package com.torsaza.algrithms.impl;

import com.torsaza.algrithms.DecompressAccessor;
import com.torsaza.algrithms.IEvent;
import com.torsaza.algrithms.IFileAccess;
import com.torsaza.algrithms.Location;

import java.io.File;

public class FileAccessor implements IFileAccess {
	public DecompressAccessor decompressIntance = null;
	private IEvent mEvent = null;

	@Override
	public File load(Location loc) {
		DebugLog.e("FileAccessor.load", loc);
		boolean isCompressFile = loc.isCompressFile();
		String path;
		if (isCompressFile) {
			path = DecompressAccessor.getOuterPath(loc);
		} else {
			path = loc.path;
		}
		File file;

		try {
			if (path != null && path.length() > 0) {
				file = new File(path);
				if (file.isFile()) {
					// A file of 10 bytes or less counts as absent, so an archive entry gets
					// extracted again.
					if (file.length() > 10) {
						return file;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}catch (Error e) {
			e.printStackTrace();
		}

		if (isCompressFile) {
			DebugLog.i("FileAccessor.load 解压缩", loc);
			// The stored layout event goes only to the reader from the first fetch here.
			if (decompressIntance == null) {
				decompressIntance = DecompressAccessor.getInstance(loc);
				if (decompressIntance != null)
					decompressIntance.notify(mEvent);
			}
			// getInstance is called again, so after closeService the archive is reopened rather
			// than using a closed reader. A location that matches no reader loads nothing.
			DecompressAccessor accessor = DecompressAccessor.getInstance(loc);
			file = accessor != null ? accessor.extractFile(loc) : null;
		} else {
			// A plain file that was not found yields null.
			DebugLog.i("FileAccessor.load 失败", loc);
			file = null;
		}
		return file;
	}

	@Override
	public void notify(IEvent event) {
		DebugLog.e("FileAccessor.notify", (event != null) + "");
		if (event != null) {
			if (event instanceof OnLayoutChangedEvent) {
				// Stored so that a reader fetched later in load still receives the last layout
				// event.
				mEvent = event;
				if (decompressIntance != null) {
					decompressIntance.notify(event);
				}
			} else if (event instanceof OnSettingChangedEvent) {
				if (decompressIntance != null) {
					decompressIntance.notify(event);
				}
			}
		}
	}
}
