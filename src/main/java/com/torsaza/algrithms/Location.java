/*
 * Identifies a page by file path, optional path inside an archive and page number, and converts to
 * and from the pipe-separated text form. Type tests go by the extension of path, or of innerPath
 * for images inside an archive. Any non-empty innerPath also counts as compressed. Equality and
 * hashing ignore case on the three text fields and leave out extraIndex. Sorting puts non-files
 * before files, then orders them by the lowercased text form.
 */
package com.torsaza.algrithms;

import java.io.Serializable;
import java.text.Collator;

public class Location implements Serializable, Comparable<Location> {
	private static final long serialVersionUID = -165111486157094755L;
	public String path;// 本地文件路径
	public String innerPath;// 压缩文件内部路径
	public String pageNo;
	/**
	 * Stays -1 through the three-argument constructor and fromString; toString leaves it out and
	 * equals ignores it.
	 */
	public int extraIndex=-1;

	/**
	 * 用于存贮关于文件位置信息,如:E:\sf\day1.rar|stj.jpg|0
	 */
	public Location(String path, String innerPath, String pageNo) {
		this.path = path;
		this.innerPath = innerPath;
		this.pageNo=pageNo;
	}
	
	public Location(String path, String innerPath, String pageNo , int extraIndex ) {
		this.path = path;
		this.innerPath = innerPath;
		this.pageNo=pageNo;
		this.extraIndex=extraIndex;
	}
	
	/**
	 * 克隆
	 */
	@Override
	public Location clone(){
		return new Location(path,innerPath,pageNo,extraIndex);
	}

	/**
	 * toString:返回文件的位置loc转换成字符串,如E:\sf\day1.rar|stj.jpg|0
	 */
	@Override
	public String toString() {
		return path + "|" + innerPath + "|" + pageNo;
	}

	/**
	 * 取得页码,为空时返回0
	 */
	public int getPageNo() {
		if (pageNo != null && pageNo.length() > 0) {
			// Integer.valueOf throws NumberFormatException on non-digit text.
			return Integer.valueOf(pageNo);
		}
		return 0;
	}

	public boolean isImageFile() {
		boolean result = false;
		if (isCompressFile()) {
			String temp = innerPath.toLowerCase();
			result = temp.endsWith(".jpg") || temp.endsWith(".jpeg")
					|| temp.endsWith(".gif") || temp.endsWith(".png")
					|| temp.endsWith(".bmp");
		} else if (path != null && path.length() > 0) {
			String temp = path.toLowerCase();
			result = temp.endsWith(".jpg") || temp.endsWith(".jpeg")
					|| temp.endsWith(".gif") || temp.endsWith(".png")
					|| temp.endsWith(".bmp");
		}
		return result;
	}

	public boolean isFile() {
		// A path with no dot, such as a folder, is a non-file unless it counts as compressed; a
		// null path throws.
		return isCompressFile() || path.indexOf(".") > -1;
	}

	/**
	 * 判断文件是否为压缩文件(按扩展名,或innerPath是否有值且长度大于0)
	 * 
	 * @return boolean
	 */
	public boolean isCompressFile() {
		return isRar() || isZip() || isUmd() || isPdf()
				|| (innerPath != null && innerPath.length() > 0);
	}

	/**
	 * 此文件是否rar文件
	 * 
	 * @return
	 */
	public boolean isRar() {
		String temp = path.toLowerCase();
		return temp.endsWith(".rar") || temp.endsWith(".cbr");
	}

	/**
	 * 此文件是否zip文件
	 * 
	 * @return
	 */
	public boolean isZip() {
		String temp = path.toLowerCase();
		return temp.endsWith(".zip") || temp.endsWith(".cbz");
	}

	/**
	 * 此文件是否pdf文件
	 * 
	 * @return
	 */
	public boolean isPdf() {
		return path.toLowerCase().endsWith(".pdf");
	}

	/**
	 * 此文件是否umd文件
	 * 
	 * @return
	 */
	public boolean isUmd() {
		return path.toLowerCase().endsWith(".umd");
	}

	public String getFileName() {
		String result = path;
		// Keeps the last path segment, or the whole path when it ends in '/'.
		int pos = path.lastIndexOf("/");
		if (pos > -1 && pos < path.length() - 1) {
			result = path.substring(pos + 1);
		}
		// A non-empty inner path overrides the result: it splits on '/' or else on '\', so
		// "a\b.jpg" gives "b.jpg".
		if (innerPath != null && innerPath.length() > 0) {
			String f = "/";
			pos = innerPath.lastIndexOf(f);
			if (pos == -1) {
				f = "\\";
				pos = innerPath.lastIndexOf(f);
			}
			if (pos > -1 && pos < innerPath.length() - 1) {
				result = innerPath.substring(pos + 1);
			} else {
				result = innerPath;
			}
		}
		return result;
	}

	/**
	 * 通过位置字符串得到位置对象,如 E:\sf\mail.rar|sf.jpg|0
	 * 
	 * @return Location对象,格式不符时返回null
	 */
	public static Location fromString(String location) {
		// The limit of 3 leaves any further '|' inside pageNo and keeps trailing empty parts, so
		// "x.zip||" gives empty innerPath and pageNo. "a.rar|b.jpg" has only two parts and returns
		// null.
		String[] temp = location.split("\\|", 3);
		if (temp.length == 3) {
			return new Location(temp[0], temp[1], temp[2]);
		}
		return null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the case-folding hash so that objects equal under equalsIgnoreCase also hash equal.
		result = prime * result
				+ ((innerPath == null) ? 0 : hashIgnoreCase(innerPath));
		result = prime * result + ((pageNo == null) ? 0 : hashIgnoreCase(pageNo));
		result = prime * result + ((path == null) ? 0 : hashIgnoreCase(path));
		return result;
	}

	/** Hashes as equals compares, with equalsIgnoreCase. */
	private static int hashIgnoreCase(String s) {
		int h = 0;
		for (int i = 0; i < s.length(); i++)
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		return h;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Location other = (Location) obj;
		if (innerPath == null) {
			if (other.innerPath != null)
				return false;
		} else if (!innerPath.equalsIgnoreCase(other.innerPath))
			return false;
		if (pageNo == null) {
			if (other.pageNo != null)
				return false;
		} else if (!pageNo.equalsIgnoreCase(other.pageNo))
			return false;
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equalsIgnoreCase(other.path))
			return false;
		return true;
	}

	@Override
	public int compareTo(Location another) {
		// A new Collator on each call follows the default locale's ordering.
		Collator cmp = Collator.getInstance();
		// When only one side is a file, the file sorts after the other; e.g. a folder path with no
		// dot comes before x.zip.
		if (this.isFile() == another.isFile())
			return cmp.compare(this.toString().toLowerCase(), another
					.toString().toLowerCase());
		else
			return this.isFile() ? 1 : -1;
	}



}
