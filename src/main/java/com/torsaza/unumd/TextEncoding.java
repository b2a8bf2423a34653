package com.torsaza.unumd;

public final class TextEncoding {
	public static String DefaultAnsiCharsetName = "GBK";
	public static String DefaultEnCharsetName = "iso-8859-1";

	public static char byte2char(final byte low, final byte high) {
		// Little-endian: low 0x41 and high 0x4E give 0x4E41; the 0xff masks stop negative bytes
		// from sign-extending.
		return (char) (((high & 0x0ff) << 8) + (low & 0x0ff));
	}

	/**
	 * int(32bits)=> 4bytes
	 * 
	 * @param b1
	 *            (bit0-7)
	 * @param b2
	 *            (bit8-15)
	 * @param b3
	 *            (bit16-23)
	 * @param b4
	 *            (bit24-31)
	 * @return
	 */
	public static int byte2int(final byte b1, final byte b2, final byte b3,
			final byte b4) {
		// Bytes 01 02 00 00 give 0x0201 = 513; b4 >= 0x80 makes the result negative.
		return (b1 & 0x0ff) + ((b2 & 0x0ff) << 8) + ((b3 & 0x0ff) << 16)
				+ ((b4 & 0x0ff) << 24);
	}
}
