/*
 * Reads the optional three-byte record after a picture, a marker byte and a short type. isValid
 * accepts only a '#' marker with type 0x0a, and readPicFile rewinds when it fails.
 */
package com.torsaza.unumd;

class UmdPicNousedSection {
	public byte firstChar3;
	public short skipType;

	public UmdPicNousedSection() {
		firstChar3 = 0;
		skipType = 0;
	}

	public boolean isValid() {
		return firstChar3 == '#' && skipType == 0x0a;
	}

	public boolean read(IRandomAccessFile fFileObj) {
		Byte _marker = fFileObj.readByte();
		Short _skipType = fFileObj.readShort();

		if (_skipType == null)
			return false;

		firstChar3 = _marker.byteValue();
		skipType = _skipType.shortValue();

		return true;
	}
}
