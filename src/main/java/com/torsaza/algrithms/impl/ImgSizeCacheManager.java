/*
 * Records image dimensions per Location in a process-wide synchronized map, so row heights can be
 * set before a bitmap is decoded, and derives aspect-scaled heights and decode sample sizes from
 * them. LAST_IMGSIZE_CACHE holds the most recently created entry as a fallback for locations not
 * yet measured.
 */
package com.torsaza.algrithms.impl;

import com.torsaza.algrithms.Location;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImgSizeCacheManager {
	public static class ImgSizeCache {
		public int width;
		public int height;
		public float ratio;
		public ImgSizeCache(int w, int h) {
			this.width = w;
			this.height = h;

		}

		/**
		 * The ratio is computed on first use, with 0 meaning not yet computed; 800x1200 gives 1.5,
		 * so width 480 yields 720. A zero dimension gives ratio 1.
		 */
		public float calcHeight(int width) {
			if(ratio==0)
				ratio = calcRatio(this.width, this.height);
			return width * ratio;
		}

		float calcRatio(int w, int h) {
			if (w == 0 || h == 0)
				return 1;
			return ((float) h) / w;
		}

		/**
		 * Truncates toward zero and never goes below 1, e.g. 1000 wide at 480 gives 2.08, so 2.
		 */
		public int calcInSampleSize(int destWidth) {
			float scale = ((float) width) / destWidth;
			if (scale < 1)
				scale = 1;
			int inSampleSize = (int) scale;
			return inSampleSize;
		}
	}

	static Map<Location, ImgSizeCache> _instance = Collections.synchronizedMap(new HashMap<Location, ImgSizeCache>());

	/**
	 * An existing entry is returned unchanged and w, h are ignored; only a new entry updates
	 * LAST_IMGSIZE_CACHE.
	 */
	public static ImgSizeCache save(Location loc, int w, int h) {
		ImgSizeCache cache;
		if (_instance.containsKey(loc))
			cache = load(loc);
		else {
			cache = new ImgSizeCache(w, h);
			_instance.put(loc, cache);
			LAST_IMGSIZE_CACHE = cache;
		}
		return cache;
	}

	public static ImgSizeCache load(Location loc) {
		ImgSizeCache cache = _instance.get(loc);
		return cache;
	}
	public static ImgSizeCache LAST_IMGSIZE_CACHE=null;
	public static void clearSizeCache() {
		LAST_IMGSIZE_CACHE = null;
		_instance.clear();
	}

}
