/*
 * Decodes a page through the base decoder, then crops it and scales it so its width fills the
 * view, taking only the left or right half in two-page mode. Before decoding, it reads the
 * runtime's external allocation by reflection when that is available, and clears the cache above
 * 68% of max heap. On an out-of-memory error while copying, it frees unused cache and retries
 * once.
 */
package com.torsaza.algrithms.impl;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.torsaza.algrithms.IFileAccess;
import com.torsaza.algrithms.Location;
import com.torsaza.comic.model.Paddings;
import com.torsaza.pdf.PDF;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ImgDecoderFitWidthPaging extends ImgDecoderImpl {

	/**
	 * Both stay null when the reflective lookup fails, which turns the memory check off.
	 */
	Method mGetAllocate = null;
	Object runtime = null;

	public ImgDecoderFitWidthPaging(IFileAccess fileAccess) {
		super(fileAccess);
		iniMethod();
	}

	// 通过反射取得 VMRuntime 的外部内存分配量查询方法,不可用时忽略
	void iniMethod() {
		if (mGetAllocate == null) {

			try {
				Class<?> _cls = Class.forName("dalvik.system.VMRuntime");
				Method getRt = _cls.getMethod("getRuntime");
				runtime = getRt.invoke(null);
				mGetAllocate = _cls.getMethod("getExternalBytesAllocated");
			} catch (ClassNotFoundException e) {
			} catch (NoSuchMethodException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} catch (Exception e) {
			} catch (Error er) {
			}
		}
	}

	@Override
	Bitmap streamToBitmap(File file, int inSampleSize, Location loc) {
		/* 已分配的外部内存超过最大内存的68%时 清理缓存并执行GC */
		float limit = Runtime.getRuntime().maxMemory() * 0.68F;
		// Stays 0 when the method is unavailable or the call fails, so the cache isn't cleared.
		long alloc = 0;
		if (mGetAllocate != null && runtime != null) {
			try {
				alloc = (Long) mGetAllocate.invoke(runtime);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		if (alloc > limit) {
			clearCache();
			System.gc();
		}
		Bitmap bmp = super.streamToBitmap(file, inSampleSize, loc);
		if (bmp != null) {
			Rect rct = null;
			int trimType = 0;
			if (settingEvent != null) {
				trimType = settingEvent.isTrimPadding();
			}
			// Trim types 1 and 2 work out the crop from the bitmap's content, except for PDF
			// pages. Type 3 uses the configured paddings instead.
			if (!loc.isPdf() && trimType > 0 && trimType < 3)// 按图片内容计算裁剪区域
			{
				rct = PDF.getClipRect(bmp);
			}
			int bmpWidth = bmp.getWidth();
			int bmpHeight = bmp.getHeight();
			int width = bmpWidth;

			if (trimType == 3) {
				Paddings paddings = settingEvent.getPaddings();
				if (paddings != null) {
					// Page 2 asks the paddings for a different clip rectangle than the other pages
					// do.
					if (loc.getPageNo() == 2) {
						rct = paddings
								.getReserveHClipRect(bmpWidth, bmpHeight);
					} else {
						rct = paddings.getClipRect(bmpWidth, bmpHeight);// 开启双页以后只取第一个矩形
					}
				}
			}

			if (rct != null) {
				// The crop replaces the width and height used for scaling and copying.
				width = (int) rct.right - (int) rct.left;
				bmpHeight = (int) rct.bottom - (int) rct.top;
			}
			// E.g. a 480 px view and a 960 px cropped width give a ratio of 0.5.
			float ratio = event.width / (float) width;
			float ratioBmp = ratio * bmpHeight;
			int wh = 0;
			int ww = 0;
			int coedge = width;
			int pageNo = loc.getPageNo();
			// In two-page mode the copy spans half the width and the scale doubles so the half
			// still fills the view. E.g. width 960 gives a 480 px half at ratio 1.0; page 2 starts
			// at the half's offset.
			if (pageNo != 0) {
				coedge = (int) (width / 2.0f);
				ratio *= 2;
				ww = 0;
				if (pageNo == 2) {

					ww = coedge;
				}
			}

			// Moves the start into the crop, so the half is taken from the cropped area.
			if (rct != null) {
				ww = ww + (int) rct.left;
				wh = wh + (int) rct.top;
			}

			Matrix matrix = new Matrix();
			matrix.postScale(ratio, ratio);

			// A cut or a half page needs the copy even when its width already fits the view.
			if (ratio != 1 || rct != null || pageNo != 0) {
				Bitmap bmpDist = null;
				boolean outofmemory = false;
				do {
					try {
						// On success the source is recycled, so callers keep only the returned
						// copy.
						bmpDist = Bitmap.createBitmap(bmp, ww, wh, coedge,
								bmpHeight, matrix, true);
						if (bmpDist != null) {
							bmp.recycle();
							return bmpDist;
						}

					} catch (OutOfMemoryError o) {
						DebugLog.i("streamToBitmapFitWidth", "主动触发GC ");
						// Toggling means the first OOM sets the flag and loops for one retry after
						// a 50 ms pause; a second OOM clears it and ends the loop.
						outofmemory = !outofmemory;
						clearUnusedCache();
						System.gc();
						o.printStackTrace();
						if (outofmemory) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e){
						// Any other failure ends the loop without a retry.
						outofmemory=false;
						e.printStackTrace();
					}catch (Error e) {
						outofmemory=false;
						e.printStackTrace();
					}
				} while (outofmemory);
				// Reached only when the copy failed: the source is recycled and null is returned.
				if (bmp != null) {
					bmp.recycle();
					bmp = null;
				}
			}
		}
		// Returns the original bitmap when no copy was needed, or null when decoding or copying
		// failed.
		DebugLog.i("ImgDecoderFitWidth.streamToBitmap", "失败");
		return bmp;
	}

}
