/*
 * Holds app settings in static fields; only lastUpdateTime is saved and reloaded through Utils,
 * under a fixed key.
 */
package com.torsaza.manager;

import android.content.Context;

import com.torsaza.utils.Utils;

public class RMSetting {
	/**
	 * 上次检查更新时间
	 */
	public static long lastUpdateTime = 0;

	public static void saveSetting(Context ctx) {
		Utils.writeSetting(ctx, "LAST_UPDATE_TIME_KEY_NAME", lastUpdateTime);
	}

	public static void loadSetting(Context ctx) {
		lastUpdateTime = Utils.readSetting(ctx, "LAST_UPDATE_TIME_KEY_NAME", lastUpdateTime);
	}
	
	/**
	 * 显示扫描结果提示
	 */
	public static boolean showScanTips=true;
}
