/*
 * Holds app-wide paths worked out once, when the class loads, from the external storage root, each
 * nested under the one before. It also has two mutable static slots shared across the app.
 */
package com.torsaza;

import android.content.Context;
import android.os.Environment;

public class Global {
	/**
	 * Read only at class load, so later storage changes don't update these paths.
	 */
	public static final String SDCARD_ROOT_DIR=Environment
	.getExternalStorageDirectory().getAbsolutePath();
	public static final String APP_DATA_TEMP_DIR=Global.SDCARD_ROOT_DIR+"/"+"KingComic";	//漫阅资料
	public static final String STREAM_TEMP_DIR=Global.APP_DATA_TEMP_DIR+"/Temp";	//暂存目录
	public static final String TEMP_CACHE_FILE_PATH=Global.STREAM_TEMP_DIR+"/temp.dat";	//默认临时缓冲文件
	public static final String THEME_FOLDER_PATH=Global.APP_DATA_TEMP_DIR+"/Theme";	//用于存放主题的路径
	public static Integer WAPS_SCORE_POINT=null;
	public static Context lastContext=null;
}
