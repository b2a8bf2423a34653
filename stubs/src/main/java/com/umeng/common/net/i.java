/*
 * Stand-in for a class of the ad SDK (stubs/, not part of the app): only the members that
 * com.umeng.ad.AdView and com.baidu.a call; it fetches and shows no ads.
 */
package com.umeng.common.net;

import android.content.Context;
import android.widget.ImageView;

public class i {
	public static void a(Context context, ImageView view, String url, boolean cache) {
	}
}
