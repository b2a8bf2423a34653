/*
 * Describes one archive entry by name, size, checksum and position.
 */
package com.torsaza.algrithms;

import com.torsaza.utils.StringUtils;

public class ArchiveElement {
	public String filename;
	public int size;
	public long crc;
	public int index;

	public ArchiveElement() {
	}

	public ArchiveElement(int index)// 遍历产生一组
	// 由于在比较时用到filename,这里需要在前面补零以满足排序需要。
	{
		// Pads the index to ten digits so names sort as strings in index order, e.g. 7 gives
		// 0000000007.jpg.
		this.filename = StringUtils.padLeft(String.valueOf(index), 10, '0')
				+ ".jpg";
		this.index = index;
		this.crc = index;
	}

	public ArchiveElement(String filename, int index, int size)// 一般的一组
	{
		this.filename = filename;
		this.index = index;
		this.size = size;
	}
}
