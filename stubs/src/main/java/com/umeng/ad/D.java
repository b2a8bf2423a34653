/*
 * Stand-in for a class of the ad SDK (stubs/, not part of the app): only the members that
 * com.umeng.ad.AdView and com.baidu.a call; it fetches and shows no ads.
 */
package com.umeng.ad;

import android.content.Context;

import com.umeng.ad.b.b;

import java.util.ArrayList;
import java.util.List;

public class D {
	public static List<Object> c_3 = new ArrayList<Object>();
	public static List<Object> d = new ArrayList<Object>();

	public static boolean a(int type) {
		return !c_3.isEmpty();
	}

	public static void a(String appKey, String slotId, b item) {
	}

	public static void g(String appKey, String slotId, b item) {
	}

	public void a(Context context, String appKey, String slotId, int type, l listener) {
	}
}
