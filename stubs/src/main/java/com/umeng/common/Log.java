/*
 * Stand-in for a class of the ad SDK (stubs/, not part of the app): only the members that
 * com.umeng.ad.AdView and com.baidu.a call; it fetches and shows no ads.
 */
package com.umeng.common;

public class Log {
	public static void b(String tag, String message) {
		android.util.Log.w(tag, message);
	}

	public static void b(String tag, String message, Throwable error) {
		android.util.Log.w(tag, message, error);
	}

	public static void c(String tag, String message) {
		android.util.Log.i(tag, message);
	}
}
