/*
 * A process-wide static cache of Bitmaps keyed by path, held through SoftReferences so the
 * collector may clear them under memory pressure. When asked, get reloads a missing, cleared or
 * recycled entry with FileUtils.getAutoScaledBitmap. free recycles every live Bitmap before
 * emptying the map.
 */
package com.torsaza.comic.views;

import android.graphics.Bitmap;

import com.torsaza.utils.FileUtils;
import com.torsaza.utils.Log;

import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.HashMap;

public class DiskImgSoftRefMap {
	private static HashMap<String, SoftReference<Bitmap>> _MAP = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * 从SOFT引用中查找图片
	 * @param path
	 * @param loadFromStorageIfNotExists 是否从存储读取，如果软引用没有的话
	 * @return
	 */
	public static Bitmap get(String path,boolean loadFromStorageIfNotExists) {
		Bitmap bmp = null;
		try{
			SoftReference<Bitmap> ref = _MAP.get(path);
			if (ref != null) {
				bmp = ref.get();
			}
			Log.d("ComicDebug:",path+" Bitmap ref:"+(bmp != null)+"/"+realSize());
			
			// A recycled Bitmap counts as absent only when loading is allowed. In that case it is
			// reloaded and replaced; otherwise the recycled Bitmap is returned as found.
			if (loadFromStorageIfNotExists && (bmp == null || bmp.isRecycled())) {
				bmp = FileUtils.getAutoScaledBitmap(path);
				if (bmp != null) {
					_MAP.put(path, new SoftReference<Bitmap>(bmp));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}catch(Error err){
			err.printStackTrace();
		}
		
		return bmp;
	}
	
	public static void put(String path, Bitmap bmp) {
		if (null != bmp) {
			_MAP.put(path, new SoftReference<Bitmap>(bmp));
		}
	}
	
	/**
	 * 返回还有指向Bitmap的引用数量
	 */
	public static int realSize(){
		int size = 0;
		Collection<SoftReference<Bitmap>> soft = _MAP.values();
		for(SoftReference<Bitmap> ref : soft){
			if(ref != null && ref.get() != null){
				size = size + 1;
			}
		}
		return size;
	}

	/**
	 * 回收所有缓存的图片并清空缓存
	 */
	public static void free() {
		Collection<SoftReference<Bitmap>> soft = _MAP.values();
		for (SoftReference<Bitmap> bmp : soft) {
			if (null != bmp) {
				Bitmap realBmp = bmp.get();
				if (realBmp != null && !realBmp.isRecycled()) {
					// Bitmaps already handed out by get are recycled here too, so callers must not
					// draw them after free.
					realBmp.recycle();
				}
				bmp.clear();
			}
		}
		_MAP.clear();
	}

}
