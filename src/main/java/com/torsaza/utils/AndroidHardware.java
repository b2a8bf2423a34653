/*
 * Static helpers that read screen size, metrics, orientation, brightness, tablet status and the GL
 * texture limit from Android, and set window brightness. The only state kept is a reflected method
 * cached by isTabletDevice.
 */
package com.torsaza.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLES20;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.Method;

/**
 * Display.getWidth and getHeight used below are deprecated.
 */
@SuppressWarnings("deprecation")
public class AndroidHardware {

	/**
	 * Looked up once by isTabletDevice and reused on later calls.
	 */
	private static Method isLayoutSizeAtLeast = null;

	public static int getScreenWidth(Activity act) {
		return act.getWindowManager().getDefaultDisplay().getWidth();
	}
	public static int getScreenHeight(Activity act) {
		return act.getWindowManager().getDefaultDisplay().getHeight();
	}
	public static DisplayMetrics getDisplayMetrics(Activity act) {
		DisplayMetrics metrics = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
	/**
	 * Landscape gives 1 and portrait gives 0. For any other orientation value, a visible hard
	 * keyboard counts as landscape and everything else as 0.
	 */
	public static int getScreenOriention(Context ctx) {
		int orientation = 0;
		// 判断当前是横屏还是竖屏
		Configuration newConfig = ctx.getResources().getConfiguration();

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			orientation = 1;
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			orientation = 0;
		else {
			if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
				orientation = 1;
			else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
				orientation = 0;
			else
				orientation = 0;
		}
		return orientation;
	}	
	//动态获取屏幕亮度
	public static int getScreenBrightness(Context activity)
	{
	    // Stays 50 when the brightness setting cannot be found.
	    int value=50;
	    ContentResolver cr=activity.getContentResolver();
	    try {
	        float fvalue=Settings.System.getInt(cr,Settings.System.SCREEN_BRIGHTNESS);
	        // Scales the 0–255 setting to percent, so 128 gives 50.
	        value=(int)((fvalue/255)*100);

	    } catch (Settings.SettingNotFoundException e) {
	    }
	    return value;
	}
	//动态设置屏幕亮度
	public static void setScreenBrightness(Activity activity,int value)
	{
	    WindowManager.LayoutParams lp=activity.getWindow().getAttributes();
	    // Turns a percent into the window's 0.0–1.0 scale, so 50 gives 0.5.
	    lp.screenBrightness=value/100.0F;
	    activity.getWindow().setAttributes(lp);
	}
	/*
	 * 获得dpi数,目前只是判断屏幕分辨率大小
	 */
	public static int getDpi(Activity ctx) {
		DisplayMetrics metrics = AndroidHardware.getDisplayMetrics(ctx);
		int dpi = metrics.densityDpi;
		if (AndroidHardware.isTabletDevice(ctx)) {
			// A tablet reports double its density, so 160 becomes 320.
			dpi = dpi * 2;
		}
		return dpi;
	}
	public static boolean isTabletDevice(Context ctx) {
		boolean r = false;

		// Below API level 11, and whenever the reflective call fails, the result stays false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Test screen size
			// Use reflection since isLayoutSizeAtLeast is only available since
			// 11
			Configuration con = ctx.getResources().getConfiguration();
			try {
				if (isLayoutSizeAtLeast == null)
					isLayoutSizeAtLeast = con.getClass().getMethod(
							"isLayoutSizeAtLeast", int.class);
				r = (Boolean) isLayoutSizeAtLeast.invoke(con,
						Configuration.SCREENLAYOUT_SIZE_XLARGE);
			} catch (Exception x) {
				x.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}
		return r;
	}

	// 获得目前opengl环境的最大可支持的贴图尺寸
	public static int getOpengl2MaxTextureSize() {
		// 2048 is returned below API level 8; otherwise the value read from GL replaces it.
		int[] maxTextureSize={ 2048};
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO)
			GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
		return maxTextureSize[0];
	}
		

}
