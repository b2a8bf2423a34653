/*
 * Reads the three-byte header that opens every section, a marker byte and a two-byte type, for
 * open to dispatch on.
 */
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
		Byte _marker = fFileObj.readByte();
		Short _type = fFileObj.readShort();

		// On a short read the previous values are kept, and false ends open's loop.
		if (_marker == null || _type == null)
			return false;

		firstChar = _marker.byteValue();
		type = _type.shortValue();
		return true;
	}
}
