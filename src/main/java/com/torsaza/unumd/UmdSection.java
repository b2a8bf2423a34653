package com.torsaza.unumd;

/*
 * Section定义
 */
class UmdSection {
	public byte firstChar; // #标志
	public short type; // 段类型

	public UmdSection() {
		this.firstChar = 0;
		this.type = 0;
	}

	public boolean read(IRandomAccessFile fFileObj) {
		Byte fl = fFileObj.readByte();
		Short fl2 = fFileObj.readShort();

		if (fl == null || fl2 == null)
			return false;

		firstChar = fl.byteValue();
		type = fl2.shortValue();
		return true;
	}
}
