/*
 * read fills the fields only when the final length field reads; isValid checks the '$' marker, and
 * getCount removes the 9-byte header from length.
 */
package com.torsaza.unumd;

/**
 * 解析章节内容索引，段头长度9个字节 段头标志2字节， 段号索引4字节, 段内容的第一个字符1个字节，应是
 * 0x24 段偏移索引4字节， 段长度索引4字节
 * 
 */
class UmdChapterContentSection {
	public int number;
	public byte firstChar2;
	public int number2;
	public int length;

	public UmdChapterContentSection() {
		number = 0;
		firstChar2 = 0;
		number2 = 0;
		length = 0;
	}

	public int getCount() {
		// For example, a length of 109 gives 100 content bytes.
		return length - 9;
	}

	public boolean isValid() {
		return firstChar2 == '$';
	}

	public boolean read(IRandomAccessFile file) {
		// The tag is read only to move past it.
		Short tag = file.readShort();
		Integer num = file.readInt(); // 段号索引
		Byte marker = file.readByte(); // 应是 $
		Integer offs = file.readInt();
		Integer len = file.readInt();
		boolean ret = false;
		if (len != null) {
			number = num;
			firstChar2 = marker;
			number2 = offs;
			length = len;
			ret = true;
		}
		return ret;
	}
}
