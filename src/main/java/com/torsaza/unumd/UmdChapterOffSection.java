/*
 * read stores the fields once the length field reads; getCount turns the section length into a
 * count of four-byte chapter offsets.
 */
package com.torsaza.unumd;

/**
 * 解析章节偏移索引，段头长度9个字节 段头标志2字节， 段号索引4字节, 段内容的第一个字符1个字节，
 * 应是0x24 段偏移索引4字节， 章节索引长度索引4字节 (段长度-9)/4 = 章节数
 * 
 */
class UmdChapterOffSection {

	public int number;
	public byte firstChar2;
	public int number2;
	public int length;

	public UmdChapterOffSection() {
		number = 0;
		firstChar2 = 0;
		number2 = 0;
		length = 0;
	}

	public int getCount() {
		// For example, a length of 49 gives (49 - 9) / 4 = 10 chapter offsets.
		return (length - 9) / 4;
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
		if ( len != null) {
			number = num;
			firstChar2 = marker;
			number2 = offs;
			length = len;
			ret = true;
		}
		return ret;
	}
}
