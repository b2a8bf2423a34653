/*
 * A read-only random-access file contract; the boxed return types let implementations report a
 * failed read with null.
 */
package com.torsaza.unumd;

public interface IRandomAccessFile {

	public boolean open(String path);

	int read(byte[] buf);

	public Byte readByte();

	public Short readShort();

	public Integer readInt();

	public void seek(long offs);

	public long getCurPos();
	// 是否打开
	public boolean isOpen();

	public boolean close();
}
