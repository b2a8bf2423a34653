/*
 * Stand-in for a class of the ad SDK (stubs/, not part of the app): only the members that
 * com.umeng.ad.AdView and com.baidu.a call; it fetches and shows no ads.
 */
package com.umeng.ad;

import android.graphics.drawable.Drawable;
import android.view.animation.Animation;

public class o {
	public boolean a() {
		return false;
	}

	public void a(Animation animation) {
	}

	public void a(int visibility) {
	}

	public void a(String text) {
	}

	public void b() {
	}

	public void b(String text) {
	}

	public void b(Drawable drawable) {
	}

	public void c() {
	}

	public void c(Drawable drawable) {
	}

	public void d() {
	}
}
