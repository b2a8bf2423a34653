/*
 * Hands the dp-to-pixel conversion on to Utils.dip2px.
 */
package com.torsaza.utils;

import android.content.Context;

public class DensityUtil {
	public static int dip2px(Context context, float dpValue) {
		return Utils.dip2px(context, dpValue);
	}
}
