/*
 * Stand-in for a class of the ad SDK (stubs/, not part of the app): only the members that
 * com.umeng.ad.AdView and com.baidu.a call; it fetches and shows no ads.
 */
package com.umeng.ad.a;

import android.content.Context;
import android.widget.ImageView;

import com.umeng.ad.b.b;

public class d extends Thread {
	public d(ImageView view, b item, String url, Context context) {
	}
}
