/*
 * Stand-in for a class of the ad SDK (stubs/, not part of the app): only the members that
 * com.umeng.ad.AdView and com.baidu.a call; it fetches and shows no ads.
 */
package com.umeng.ad.d;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class a {
	public static Drawable a(Context context) {
		return null;
	}

	public static Drawable b(Context context) {
		return null;
	}

	public static Drawable c(Context context) {
		return null;
	}

	public static Drawable d(Context context) {
		return null;
	}
}
