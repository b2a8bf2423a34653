/*
 * Consumes the 18-byte body of an unused 0xF1 section, a short and four ints, keeping nothing;
 * success means the final int was read.
 */
package com.torsaza.unumd;

class UmdPicNousedBody3 {
	public byte flag0;
	public byte flag0x15;

	public UmdPicNousedBody3() {
		flag0 = 0;
		flag0x15 = 0;
	}

	public boolean read(IRandomAccessFile fFileObj) {
		fFileObj.readShort();
		fFileObj.readInt();
		fFileObj.readInt();
		fFileObj.readInt();
		return fFileObj.readInt() != null;
	}
}
