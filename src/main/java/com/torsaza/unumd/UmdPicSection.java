/*
 * Reads the 9-byte header of one picture record: a marker, an unused int and a length that
 * includes the header. isValid requires the '$' marker, and getLength gives the picture's byte
 * count, so 1033 becomes 1024.
 */
package com.torsaza.unumd;

class UmdPicSection {
	public byte firstChar2;
	public int noUsed1;
	public int picLength;

	public UmdPicSection() {
		firstChar2 = 0;
		noUsed1 = 0;
		picLength = 0;
	}

	public int getLength() {
		return picLength - 9;
	}

	public boolean isValid() {
		return firstChar2 == '$';
	}

	public boolean read(IRandomAccessFile fFileObj) {
		Byte _marker = fFileObj.readByte(); // 段标识
		fFileObj.readInt(); // 跳过无用数字
		Integer nPacketLength = fFileObj.readInt(); // 段长度，包括9个字节的字段头
		if (nPacketLength == null)
			return false;

		firstChar2 = _marker.byteValue();
		picLength = nPacketLength.intValue();
		return true;
	}
}
