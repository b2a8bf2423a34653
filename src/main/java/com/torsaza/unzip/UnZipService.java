/*
 * Exposes a native unzip library, loaded once in a static block, through one shared instance.
 * Calls are meant to run in order: openArchive, then openList to fetch the entries and decode
 * their names, then getEntry or extractFile, then closeArchive. The entry array filled by openList
 * is the state that lookup and extraction share, so before openList runs, getEntry finds nothing.
 * closeArchive also drops the shared instance, so the next getInstance builds a new one.
 */
package com.torsaza.unzip;

import com.torsaza.algrithms.ArchiveElement;
import com.torsaza.algrithms.DecompressAccessor;
import com.torsaza.algrithms.Location;

import java.io.File;

public class UnZipService extends DecompressAccessor {
	private static boolean sLoaded;
	private ZipInnerFile[] innerFiles;
	
	static UnZipService _instance=null;
	
	/**
	 * Builds the instance on the first call and reuses it until closeArchive sets it back to null.
	 */
	public static UnZipService getInstance()
	{
		if(_instance==null)
			_instance = new UnZipService();
		return _instance;
	}
	

	
	static {
		try {
			System.loadLibrary("kcunzip");
			sLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}
	
    private String mZipFileName;
	@Override
	public boolean openArchive(String filename){
		this.mZipFileName = filename;
		return nativeOpenArchive(filename);
	}

    public ZipInnerFile getEntry(String innerFileName)
    {
    	if(innerFileName==null)
    		return null;
    	
		// 还没有列出内部文件列表时返回null
		if (this.innerFiles != null && this.innerFiles.length != 0) {
			for (ZipInnerFile inf : innerFiles) {
				// The match ignores case, and when names repeat, the first matching entry in list
				// order is returned.
				if (inf.filename
						.equalsIgnoreCase(innerFileName))
					return inf;
			}
		}
		return null;
    }
    
	@Override
	public File extractFile(Location loc) {
		
		File file =null;
		if(loc!=null)
		{
			ZipInnerFile inf=null;
			// An index of zero or more picks the entry by its array position; otherwise the inner
			// path is looked up by name.
			if(loc.extraIndex>-1)
				inf= innerFiles[loc.extraIndex];
			else
			{
				inf =getEntry(loc.innerPath);
			}
			if(inf!=null)
			{
				String destFile = getOuterPath(loc);
				// 在提取文件之前先把目标文件的目录结构都建立好
				file = new File(destFile);
				// Missing parent directories are created before the native call writes to
				// destFile.
				if (!file.getParentFile().exists())
					file.getParentFile().mkdirs();
				file = this.extractFile(inf, destFile);
			}
		}
		return file;
	}

	public File extractFile(ZipInnerFile entry,String destFile) {
		boolean r = this.nativeExtractFile(entry, destFile); // 调用本地接口完成提取
		// A failed native extraction gives null instead of a File.
		if (!r)
			return null;
		return new File(destFile);
	}
	
	// 返回0表示无法判断,1表示非UTF8(按GBK处理),2表示UTF8
	byte parseEncodingType(byte[] buf, int start, int length) {
		if (buf == null || length <= 1 || start >= length) {
			return (byte) 0;
		}
		byte assumeCoding = (byte) (length < 3 ? 1 : 2);
		int i = start;
		int UTF8Count = 0;
		int v, v2, v3; // 三个字节
		// The loop ends once fewer than three bytes remain, so the last one or two bytes are not
		// checked.
		while (i + 3 <= length) {
			// 单字符
			v = 0xff & buf[i];
			if (v < 0x80) {
				i += 1;
			} else {
				// 非单字符
				v2 = 0xff & buf[i + 1];
				v3 = 0xff & buf[i + 2];
				if ((v >= 0xe0 && v <= 0xef) && (v2 >= 0x80 && v2 <= 0xbf)
						&& (v3 >= 0x80 && v3 <= 0xbf)) {
					i += 3;
					UTF8Count++;
				}
				else if ((v >= 0xc0 && v <= 0xdf) && (v2 >= 0x80 && v2 <= 0xbf)) {
					i += 2;
					UTF8Count++;
				}
				else {
					assumeCoding = 1;// 不是utf8
					break;
				}
			}
		}/* end of while,check the chars */
		if (assumeCoding == 2 && UTF8Count > 0) {// 如果有UTF8编码的字符
			return 2;
		} else {
			return 1;
		}
	}

	@Override
	public ArchiveElement[] openList() {
		this.innerFiles=this.nativeGetEntries();
		if(this.innerFiles!=null)
		{
			byte encode = 2;
			// One encoding applies to every name, and the scan stops at the first entry not judged
			// UTF8. A one-byte name returns 0, so it alone switches every name to GBK.
			for(ZipInnerFile file :innerFiles)
			{
				encode=parseEncodingType(file.chars, 0, file.chars.length);
				if(encode!=2)
					break;
			}
			String encoding="UTF8";
			if(encode!=2)
				encoding="GBK";
			for(ZipInnerFile file :innerFiles)
			{
				file.initFileName(encoding);
			}
		}
		return this.innerFiles;
	}

	@Override
	public void closeArchive() {
		this.nativeCloseArchive();
		// Clearing the shared instance makes getInstance create a new service next time.
		_instance =null;
	}

	public native boolean nativeOpenArchive(String filename);
	

	public native ZipInnerFile[] nativeGetEntries();
	
	public native boolean nativeExtractFile(ZipInnerFile entry,String filename);
	
	public native void nativeCloseArchive();

}
