/*
 * Exposes a picture-type UMD file as an archive of extractable images. openArchive opens and
 * parses the file into umdInfo, openList turns each picture block into an entry, and openInnerFile
 * copies one block's bytes to disk. openList must run before extraction, because openInnerFile
 * checks the index against the array that openList builds. getInstance hands out one shared
 * instance until closeArchive clears it.
 */
package com.torsaza.unumd;

import com.torsaza.algrithms.ArchiveElement;
import com.torsaza.algrithms.DecompressAccessor;
import com.torsaza.algrithms.Location;
import com.torsaza.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class UnUmdService extends DecompressAccessor {

	static UnUmdService _instance = null;

	public static UnUmdService getInstance() {
		if (_instance == null) {
			_instance = new UnUmdService();
		}
		return _instance;
	}

	private IRandomAccessFile file;
	private String composeFilePath;
	private UmdFileInfo umdInfo;
	private ArchiveElement[] innerFiles;

	public UnUmdService() {
		super();
		this.innerFiles = null;
		umdInfo = new UmdFileInfo();
	}

	@Override
	public boolean openArchive(String path) {
		boolean bRet = false;

		file = new RandomAccessDiskFile();
		if (file != null && file.open(path)) {

			composeFilePath = path;
			// 解析文件 (2: 图片)
			UmdParser parser = new UmdParser();
			// Passing 2 accepts only picture documents, so a text UMD fails to open here.
			if (parser.open(file, umdInfo, 2)) {
				bRet = true;
			}

		}

		return bRet;
	}

	@Override
	public ArchiveElement[] openList() {
		if (file != null) {
			String title;
			int length;
			int innerPicIndex = 0;
			for (FileBlockInfo info : umdInfo.zipSegs.blocks) {
				// The array is created on the first block, so an archive with no pictures returns
				// null from openList.
				if (innerFiles == null) {
					innerFiles = new ArchiveElement[umdInfo.zipSegs.blocks
							.size()];
				}
				// Entries are named by a zero-padded index, so block 7 becomes PIC00007.jpg; that
				// index is what extraction later receives.
				title = StringUtils.padLeft(Integer.toString(innerPicIndex), 5,
						'0');
				title = "PIC" + title + ".jpg";
				length = (int) info.zipLength;

				innerFiles[innerPicIndex] = new ArchiveElement(title,
						innerPicIndex, length);
				innerPicIndex++;
			}
			return innerFiles;
		} else {
			return null;
		}
	}

	@Override
	public File extractFile(Location loc) {
		return openInnerFile(loc.extraIndex, getOuterPath(loc));
	}

	@Override
	public void closeArchive() {
		// The parsed info is reset only if a file was open, but the shared instance is dropped
		// either way, so the next getInstance builds a new one.
		if (file != null && file.isOpen()) {
			file.close();
			umdInfo = new UmdFileInfo();
		}
		_instance = null;
	}

	public File openInnerFile(int index, String curOpenFileFullPath) {
		File destFile = null;
		// An index outside the array built by openList returns null.
		if (innerFiles != null && index >= 0 && index < innerFiles.length) {
			FileBlockInfo info = umdInfo.zipSegs.blocks.get(index);
			if (info != null && info.zipLength > 0
					&& info.zipLength <= Integer.MAX_VALUE) {
				// 将文件流 写入文件
				byte[] buf = new byte[(int) info.zipLength];
				// The block is read from its recorded offset and written whole, replacing any
				// existing content at the destination.
				file.seek(info.filePos);
				file.read(buf);

				FileOutputStream out = null;
				try {
					destFile = new File(curOpenFileFullPath);
					File dir = destFile.getParentFile();
					if (!dir.exists()) {
						destFile.getParentFile().mkdirs();
					}
					if (destFile.exists()) {
						destFile.createNewFile();
					}
					out = new FileOutputStream(destFile);
					out.write(buf);
					out.flush();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					destFile = null;
				} catch (IOException e) {
					e.printStackTrace();
					destFile = null;
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return destFile;
	}
}
