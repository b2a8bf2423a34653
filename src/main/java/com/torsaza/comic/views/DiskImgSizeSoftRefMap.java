/*
 * A process-wide static map from image path to the size array returned by FileUtils.getBitmapSize,
 * filled on lookup when the caller asks for it. Entries stay until free clears them.
 */
package com.torsaza.comic.views;

import android.content.Context;

import com.torsaza.utils.FileUtils;
import com.torsaza.utils.Log;

import java.util.HashMap;

public class DiskImgSizeSoftRefMap {
	private static HashMap<String, double[]> _MAP = new HashMap<String, double[]>();

	/**
	 * 从缓存中查找图片尺寸
	 * @param path
	 * @param loadFromStorageIfNotExists 是否从存储读取，如果缓存中没有的话
	 * @param cxt
	 * @return
	 */
	public static double[] get(String path,boolean loadFromStorageIfNotExists,Context cxt) {
		double[] bmp = null;
		try{
			bmp = _MAP.get(path);
			Log.d("ComicDebug:",path+"Size isRef:"+(bmp != null));
			
			if (loadFromStorageIfNotExists && bmp == null) {
				bmp = FileUtils.getBitmapSize(path,cxt);
				if (bmp != null) {
					_MAP.put(path, bmp);
				}
			}
		}catch(Exception e){
			// Any Exception or Error is only printed here. The method then returns what it had:
			// the cached value or null.
			e.printStackTrace();
		}catch(Error err){
			err.printStackTrace();
		}
		
		return bmp;
	}
	
	public static void put(String path, double[] bmp) {
		if (null != bmp) {
			_MAP.put(path, bmp);
		}
	}

	/**
	 * 清空缓存
	 */
	public static void free() {
			_MAP.clear();
	}

}
