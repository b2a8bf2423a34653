/*
 * Reads the 9-byte header used inside the compressed-segment list: marker, type, two unused bytes
 * and an int length that includes the header. readZipSegment uses it to tell data segments ('$')
 * from unused records and the end record ('#' with type 0xf1, 10 or 0x81).
 */
package com.torsaza.unumd;

final class UmdZipSegSection {
	byte marker;
	short sectionType;
	byte unused2;
	byte unused3;
	int length;

	public UmdZipSegSection() {
		marker = 0;
		sectionType = 0;
		unused2 = 0;
		unused3 = 0;
		length = 0;
	}

	public long getCount() {
		// Bytes of data after the header; for example, a length of 4105 leaves 4096.
		return length - 9;
	}

	public boolean isNoused() {
		return marker == '#' && (sectionType == 0xf1 || sectionType == 10);
	}

	/**
	 * The 9-byte read has already taken 6 bytes past the type. An 0xf1 body is 18 bytes, as
	 * UmdPicNousedBody3 reads, so 12 remain; a type 10 body of 6 bytes is already fully consumed.
	 */
	public int getSkipNousedBytes() {
		return sectionType == 0xf1 ? 12 : 0;
	}

	public boolean isEnd() {
		return marker == '#' && sectionType == 0x81;
	}

	public boolean isValid() {
		return marker == '$' || marker == '#';
	}

	public boolean read(IRandomAccessFile fFileObj) {
		Byte _marker = fFileObj.readByte();
		Short _sectionType = fFileObj.readShort();
		Byte _unused2 = fFileObj.readByte();
		Byte _unused3 = fFileObj.readByte();
		Integer nLength = fFileObj.readInt();
		if (nLength == null)
			return false;

		marker = _marker.byteValue();
		sectionType = _sectionType.shortValue();
		unused2 = _unused2.byteValue();
		unused3 = _unused3.byteValue();
		length = nLength.intValue();

		return true;
	}
}
