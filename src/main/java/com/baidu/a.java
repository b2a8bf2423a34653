/*
 * Holds one result record, built only through the static factory. The factory copies the given
 * strings, stores the length as text, derives the source from the source title and picks an
 * action. Equality and hashing use only the key, so two records with the same key count as equal
 * even when their other fields differ.
 */
package com.baidu;

import android.content.Context;

public class a {

	private String title;
	private f source;
	private String address;
	private String phone;
	private String extra;
	private String length;
	private c action = c.BROWSE;
	private String fileName;
	private String key;

	private a() {
	}

	static a a(Context context, String address, String title,
			String fileName, long length, String sourceTitle, String phone,
			String extra,String key) {
		a item = new a();
		item.address = address;
		// Each "$$" in the title becomes one space; a null title throws here.
		item.title = title.replace("$$", " ");
		item.length = "" + length;
		item.source = f.a(sourceTitle);
		item.phone = phone;
		item.extra = extra;
		item.fileName = fileName;
		// The action starts as BROWSE. The phone test runs after the .apk test, so a non-empty
		// phone wins over DOWNLOAD; a null phone throws.
		if (fileName.toLowerCase().endsWith(".apk"))
			item.action = c.DOWNLOAD;
		if (!item.phone.equals(""))
			item.action = c.PHONE;
		item.key=key;
		return item;
	}

	public String a() {
		return key;
	}

	public String b() {
		return this.title;
	}

	f d() {
		return this.source;
	}

	public String e() {
		return this.address;
	}

	/** Items are the same when their keys are. */
	@Override
	public boolean equals(Object o) {
		if (o instanceof a)
			return this.a().equals(((a) o).a());
		return false;
	}

	@Override
	public int hashCode() {
		return key == null ? 0 : key.hashCode();
	}

	public String f() {
		return fileName;
	}

	String h() {
		return extra;
	}

	public String i() {
		return phone;
	}

	String j() {
		return this.length;
	}

	public c k() {
		return action;
	}

	@Override
	public String toString() {
		return String.format("%s; %s; %s; %s; %s", this.j(), this
				.d(), this.e(), this.b(), this
				.i());
	}

}
