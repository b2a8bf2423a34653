/*
 * Stand-in for a class of the ad SDK (stubs/, not part of the app): only the members that
 * com.umeng.ad.AdView and com.baidu.a call; it fetches and shows no ads.
 */
package com.umeng.ad;

import android.view.animation.Animation;

public class n {
	public Animation b() {
		return null;
	}

	public Animation c() {
		return null;
	}

	public void d() {
	}
}
