/*
 * Reads a 2-byte tag and then the 4-byte uncompressed text length, and keeps the length only when
 * both reads succeed.
 */
package com.torsaza.unumd;

/**
 * 文件中存放文本块未解压大小的内容块
 * 
 */
class UmdContentSizeSection {
	public int contentLen;

	public UmdContentSizeSection() {
		contentLen = 0;
	}

	public boolean read(IRandomAccessFile file) {
		Short tag = file.readShort();
		Integer len = file.readInt(); // uncompressd len
		boolean ret = false;
		if (tag != null && len != null) {
			contentLen = len;
			ret = true;
		}
		return ret;
	}
}
