package com.baidu;

import android.content.Context;

/**
 * Holds one list item. The factory fills every field. The accessors with no public modifier are
 * for this package only.
 */
public class a {

	private String b;
	private f d;
	private String c_3;
	private String h;
	private String g;
	private String a;
	private c i = c.BROWSE;
	private String e;
	private String j;

	private a() {
	}

	static a a(Context context, String address, String title,
			String fileName, long length, String sourceTitle, String phone,
			String extra,String key) {
		a item = new a();
		item.c_3 = address;
		item.b = title.replace("$$", " ");
		// Length is stored as decimal text, e.g. 2048 becomes "2048".
		item.a = "" + length;
		item.d = f.a(sourceTitle);
		item.h = phone;
		item.g = extra;
		item.e = fileName;
		// The .apk check ignores case, so "A.APK" also selects DOWNLOAD.
		if (fileName.toLowerCase().endsWith(".apk"))
			item.i = c.DOWNLOAD;
		// This runs after the .apk test, so a non-empty phone overrides DOWNLOAD.
		if (!item.h.equals(""))
			item.i = c.PHONE;
		item.j=key;
		return item;
	}

	public String a() {
		return j;
	}

	public String b() {
		return this.b;
	}

	f d() {
		return this.d;
	}

	public String e() {
		return this.c_3;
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
		return j == null ? 0 : j.hashCode();
	}

	public String f() {
		return e;
	}

	String h() {
		return g;
	}

	public String i() {
		return h;
	}

	String j() {
		return this.a;
	}

	public c k() {
		return i;
	}

	@Override
	public String toString() {
		return String.format("%s; %s; %s; %s; %s", this.j(), this
				.d(), this.e(), this.b(), this
				.i());
	}

}
