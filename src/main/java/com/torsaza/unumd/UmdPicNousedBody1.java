/*
 * Consumes the six-byte body, a short and an int, that follows a '#' type 0x0a record after a
 * picture, and leaves the fields at zero.
 */
package com.torsaza.unumd;

class UmdPicNousedBody1 {
	public byte flag0;
	public byte flag9;
	public int cid;

	public UmdPicNousedBody1() {
		flag0 = 0;
		flag9 = 0;
		cid = 0;
	}

	public boolean read(IRandomAccessFile fFileObj) {
		// flag, contentId
		return fFileObj.readShort() != null && fFileObj.readInt() != null;
	}
}
