/*
 * Stand-in for a class of the ad SDK (stubs/, not part of the app): only the members that
 * com.umeng.ad.AdView and com.baidu.a call; it fetches and shows no ads.
 */
package com.umeng.ad.b;

import java.io.InputStream;

public class b {
	public int a;
	public String b;
	public String c;
	public int d;
	public int h;
	public String j;
	public Object k;
	public String m;
	public String n;
	public int p;
	public InputStream u;
}
