/*
 * Carries a decoded bitmap with its clip bounds and location; clear drops all three.
 */
package com.torsaza.algrithms;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class ImgInfo {
	public Bitmap bmp;
	public RectF clipBounds;
	public Location loc;

	public void clear() {
		this.bmp = null;
		this.clipBounds = null;
		this.loc = null;
	}
}
