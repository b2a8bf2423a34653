/*
 * Reads the body after a '#' 0x81 section: two flag bytes, an int, a marker byte, a second int and
 * a length that counts a 9-byte header. readNoUsedSection2 uses getLength to skip the data that
 * follows.
 */
package com.torsaza.unumd;

class UmdPicNousedBody2 {
	public byte flag1;
	public byte flag9;
	public int num1;
	public byte firstChar2;
	public int num2;
	public int length;// 数据长度，包括9个字节的字段头

	public UmdPicNousedBody2() {
		flag1 = 0;
		flag9 = 0;
		num1 = 0;
		firstChar2 = 0;
		num2 = 0;
		length = 0;
	}

	public int getLength() {// 返回数据有效长度 去除字段头
		// Drops the 9 header bytes and rounds down to whole 4-byte entries.
		return ((length - 9) / 4) * 4;
	}

	public boolean read(IRandomAccessFile fFileObj) {
		Byte _flag1 = fFileObj.readByte();// 占一字节
		Byte _flag9 = fFileObj.readByte();
		Integer _firstNum = fFileObj.readInt(); // 读int型
		Byte _marker = fFileObj.readByte();
		Integer nSecondNum = fFileObj.readInt();
		Integer nLength = fFileObj.readInt();
		if (nLength == null)
			return false;

		flag1 = _flag1;
		flag9 = _flag9;
		num1 = _firstNum;
		firstChar2 = _marker;
		num2 = nSecondNum;
		length = nLength;

		return true;
	}
}
