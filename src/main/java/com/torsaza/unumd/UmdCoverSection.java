/*
 * read keeps the values only when the four fields after the tag and the extra byte all read, and
 * getLength derives the image's byte count from the section length.
 */
package com.torsaza.unumd;

/**
 * 封面段的段头：段头标志2字节，1字节，段号4字节，标记字符1字节(应是'$')，
 * 4字节，段长度4字节；段长度减去9即为图片数据的长度。
 */
class UmdCoverSection {

	public int number;
	public byte firstChar2;
	public int number2;
	public int fileLength;

	public UmdCoverSection() {
		number = 0;
		firstChar2 = 0;
		number2 = 0;
		fileLength = 0;
	}

	public boolean isValid() {
		return firstChar2 == '$';
	}

	public int getLength() {
		// For example, 1033 gives 1024; any value below 9 gives 0 rather than a negative length.
		return fileLength >= 9 ? fileLength -9 : 0;
	}
	public boolean read(IRandomAccessFile file) {
		Short tag = file.readShort();
		// This byte is read only to move past it.
		Byte unused = file.readByte();
		Integer num = file.readInt();
		Byte marker = file.readByte();
		Integer num2 = file.readInt();
		Integer len = file.readInt();
		boolean ret = false;
		if (num != null && marker != null && num2 != null && len != null) {
			number = num;
			number2 = num2;
			firstChar2 = marker;
			fileLength = len;
			ret = true;
		}
		return ret;
	}
}
