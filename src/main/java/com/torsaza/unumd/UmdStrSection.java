/*
 * Reads the two bytes in front of a metadata string; the second byte, minus 5, is the string's
 * byte count.
 */
package com.torsaza.unumd;

/*
 * 读取文本信息 包括文本长度和文本内容
 */
class UmdStrSection {
	public byte noUsed1; // 没用的字节
	public byte strLen; // 长度标识

	public byte getStrLen() {
		// The difference is narrowed to a signed byte, so a stored 3 gives -2 and
		// readStringSection treats the string as empty.
		return (byte) (strLen - 5);
	} // 真实长度 还需减去5个字节

	public boolean read(IRandomAccessFile fFileObj) {
		Byte unused = fFileObj.readByte();
		Byte _strLen = fFileObj.readByte();

		if (unused == null || _strLen == null)
			return false;

		this.noUsed1 = unused.byteValue();
		this.strLen = _strLen.byteValue();

		return true;
	}
}
