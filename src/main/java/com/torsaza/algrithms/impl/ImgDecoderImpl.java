/*
 * Decodes image files into bitmaps for list rows on one background worker thread, which takes jobs
 * from a synchronized queue that ready() fills and reports each outcome to a handler as message 1
 * on success or 2 on failure. Decoded bitmaps are kept in a map keyed by row index, shared between
 * the worker and callers and guarded by locking the map. notify() routes events: scroll events
 * decide which queued jobs are dropped, layout events set the target width and empty the cache,
 * and close events stop the worker and recycle cached bitmaps. setNotifyHandler and a layout event
 * must come before the first decode, since decoder reads both.
 */
package com.torsaza.algrithms.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.torsaza.algrithms.IEvent;
import com.torsaza.algrithms.IFileAccess;
import com.torsaza.algrithms.IImgDecoder;
import com.torsaza.algrithms.ImgInfo;
import com.torsaza.algrithms.Location;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ImgDecoderImpl implements IImgDecoder {

	Handler mNotifyHandler;
	OnLayoutChangedEvent event;
	OnScrollStateChangedEvent scrollEvent;
	OnSettingChangedEvent settingEvent;
	IFileAccess fileAccess;
	/**
	 * Volatile so the worker sees the flag that notify() sets on another thread.
	 */
	volatile boolean threadQuitFlag = false;

	Thread thread;
	/**
	 * The worker always takes the head, and ready() inserts at the head, so the latest request is
	 * decoded first. The list's own monitor is also used for wait/notify with the worker.
	 */
	List<ListDelayLoadingImpl.SetViewResult> tasks = Collections.synchronizedList(new LinkedList<ListDelayLoadingImpl.SetViewResult>());
	/**
	 * A plain HashMap, so code reads and writes it while holding synchronized(caches).
	 */
	HashMap<Long, Bitmap> caches = new HashMap<Long, Bitmap>();

	public ImgDecoderImpl(IFileAccess fileAccess) {
		initOptions();
		// Must be set before initThread starts the worker, which calls fileAccess.load.
		this.fileAccess = fileAccess;
		initThread();
	}

	void initThread() {
		if (thread == null) {
			thread = new Thread() {
				public void run() {
					while (!threadQuitFlag) {
						ListDelayLoadingImpl.SetViewResult task = null;
						synchronized (tasks) {
							// Waits only while the queue is empty; ready() or a close event wakes
							// it, and a close makes the thread return at once.
							if (tasks.isEmpty() && !threadQuitFlag) {
								try {
									tasks.wait();
									if (threadQuitFlag)
										return;
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							// Checked again because wait can end on an interrupt with nothing
							// queued.
							if (!tasks.isEmpty()) {
								task = tasks.get(0);
								tasks.remove(0);

							}
						}
						// Entries nulled by ready() come out as null and are skipped.
						if (task != null) {
							// Decoding runs outside the tasks lock, so ready() can keep queuing
							// while a file decodes.
							int status = decoder(task.index, task.info.loc, task.info);
							if (status == 0) {
								mNotifyHandler.sendMessage(Message.obtain(mNotifyHandler, 1, task));
							} else {
								mNotifyHandler.sendMessage(Message.obtain(mNotifyHandler, 2, task));
							}
						}
					}
				}
			};
			thread.start();
		}

	}

	@Override
	public int decoder(long index, Location loc, ImgInfo info) {
		if (!isCached(index)) {
			File file = null;
			int tryCount = 0;
			while (file == null && tryCount++ <= 2) {
				try {
					file = fileAccess.load(loc);
				} catch (OutOfMemoryError e) {
					// On out-of-memory the cache is trimmed and a GC is requested before the next
					// attempt.
					clearUnusedCache();
					System.gc();
					e.printStackTrace();
				}
			}
			if (file == null)
				return 1;
			ImgSizeCacheManager.ImgSizeCache imgSize = getImageWH(loc, file);
			if (imgSize == null)
				return 1;
			Bitmap bmp = null;
			try {
				// The sample size comes from the layout width, e.g. a 1440-wide image at width 480
				// gives 3.
				bmp = streamToBitmap(file, imgSize.calcInSampleSize(event.width), loc);
			} catch (Exception ex) {
				ex.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
			if (bmp != null) {
				info.loc = loc;
				info.bmp = bmp;
				synchronized (caches) {
					caches.put(index, bmp);
					DebugLog.i("增加缓存", index + "!!!!!");
				}
				return 0;
			} else {
				DebugLog.i("BMP null", "", loc);
				return 1;
			}

		} else {
			// The entry can disappear between isCached and this read, in which case cache is null
			// and 1 is returned.
			Bitmap cache = null;
			synchronized (caches) {
				cache = caches.get(index);
			}
			info.loc = loc;
			info.bmp = cache;

			return cache != null ? 0 : 1;
		}

	}

	@Override
	public void ready(ListDelayLoadingImpl.SetViewResult result) {
		if (!isCached(result.index)) {
			synchronized (tasks) {
				int pos = -1;
				View oldV = null;
				for (int i = 0; i < tasks.size(); i++) {
					ListDelayLoadingImpl.SetViewResult task = tasks.get(i);
					if (task != null) {
						final int curIndex = (int) task.index;
						if (curIndex == result.index) {
							pos = i;
							oldV = tasks.get(i).v;
							 break;
						}
						else
							if (scrollEvent != null) {
								if (scrollEvent.mScrollState != OnScrollStateChangedEvent.SCROLL_STATE_IDLE) {
									if (curIndex < scrollEvent.firstVisibleItem - 5 || curIndex > scrollEvent.lastVisibleItem + 5) {
										tasks.set(i, null);
									}
								} else if (scrollEvent.mScrollState == OnScrollStateChangedEvent.SCROLL_STATE_IDLE) {
									if (tasks.get(i).v != null) {
										if (curIndex < scrollEvent.firstVisibleItem || curIndex > scrollEvent.lastVisibleItem) {
											tasks.set(i, null);
										}
									}
								}
							}
					}
				}
				if (pos >= 0) {// 移动
					tasks.remove(pos);
				}
				// A view-less request for an index already queued with a view keeps that view, so
				// the bitmap still reaches the row.
				if (oldV != null && result.v == null) {
					result.v = oldV;
				}
				tasks.add(0, result);
				// Wakes the worker if it is waiting on the empty queue.
				tasks.notify();
			}
		} else {
			synchronized (caches) {
				result.info.bmp = caches.get(result.index);
			}
			mNotifyHandler.sendMessage(Message.obtain(mNotifyHandler, 1, result));
		}
	}

	/**
	 * Counts entries by iteration. Only called from isCached, which already holds the caches lock.
	 */
	int dumpRealCacheSize() {
		int result = 0;
		Iterator<Map.Entry<Long, Bitmap>> it = caches.entrySet().iterator();
		while (it.hasNext()) {
			it.next();
			result++;
		}
		return result;
	}

	/**
	 * Takes the size from a BmpFile that already holds a bitmap; otherwise it reads only the
	 * bounds, so no pixel memory is used. save keeps the first size stored for a loc, so later
	 * reads return that entry. Returns null if the file does not exist.
	 */
	protected ImgSizeCacheManager.ImgSizeCache getImageWH(Location loc, File file) {
		if (file instanceof BmpFile) {
			BmpFile bfile = (BmpFile) file;
			if (bfile.isBmp()) {
				return ImgSizeCacheManager.save(loc, bfile.bmp.getWidth(), bfile.bmp.getHeight());
			}
		}

		ImgSizeCacheManager.ImgSizeCache cache;
		if (!file.exists()) {
			cache = null;
		} else {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
			cache = ImgSizeCacheManager.save(loc, opts.outWidth, opts.outHeight);
		}
		return cache;
	}

	@Override
	public boolean isCached(long index) {
		boolean cached = false;
		synchronized (caches) {
			DebugLog.i("缓存大小:", "" + dumpRealCacheSize());
			Bitmap bmp = caches.get(index);
			if (bmp != null) {
				if (!bmp.isRecycled())
					cached = true;
			}
		}
		return cached;
	}

	@Override
	public void notify(IEvent event) {
		fileAccess.notify(event);
		if (event != null) {
			if (event instanceof OnScrollStateChangedEvent) {
				scrollEvent = (OnScrollStateChangedEvent) event;
			} else if (event instanceof OnLayoutChangedEvent) {
				this.event = (OnLayoutChangedEvent) event;
				// Bitmaps sized for the old width are dropped without recycling, since views may
				// still show them.
				clearCache();
			} else if (event instanceof OnCloseEvent) {
				threadQuitFlag = true;
				// The flag is set before notifying under the lock, so a waiting worker wakes, sees
				// it and exits.
				synchronized (tasks) {
					tasks.notify();
				}
				clearCacheWithRecycle();
			} else if (event instanceof OnSettingChangedEvent) {
				settingEvent = (OnSettingChangedEvent) event;
			}
		}
	}

	/**
	 * One options object shared by every decode; streamToBitmap overwrites its inSampleSize on
	 * each attempt.
	 */
	BitmapFactory.Options opts = null;

	void initOptions() {
		if (opts == null) {
			opts = new BitmapFactory.Options();
			// RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			try {
				// Looked up by reflection; where the field is absent the exception is logged and
				// the options stay usable.
				Field f = BitmapFactory.Options.class.getField("inNativeAlloc");
				f.setBoolean(opts, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Uses a BmpFile's bitmap directly; otherwise it makes up to five decode attempts with growing
	 * sample sizes, e.g. 3 tries 3, 4, 5, 6, 7, and returns null if all fail.
	 */
	Bitmap streamToBitmap(File file, int inSampleSize, Location loc) {
		Bitmap bmp = null;
		DebugLog.e("inSampleSize:", "" + inSampleSize);
		if (file instanceof BmpFile) {
			bmp = ((BmpFile) file).bmp;
		}
		if (bmp == null) {
			for (int i = inSampleSize; i < inSampleSize + 5; i++) {
				InputStream in = null;
				try {
					in = new FileInputStream(file);
					opts.inSampleSize = i;
					bmp = BitmapFactory.decodeStream(in, null, opts);
					if (bmp != null)
						break;
				} catch (OutOfMemoryError e) {
					DebugLog.i("streamToBitmap", "主动触发GC ");
					clearUnusedCache();
					System.gc();
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
				}

			}
		}

		return bmp;
	}

	@Override
	public void setNotifyHandler(Handler h) {
		mNotifyHandler = h;
	}

	/**
	 * Used on close: bitmaps are recycled, so views still showing them must not draw them
	 * afterwards.
	 */
	public void clearCacheWithRecycle() {
		synchronized (caches) {
			Iterator<Map.Entry<Long, Bitmap>> it = caches.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Long, Bitmap> cur = it.next();
				cur.getValue().recycle();
			}
			caches.clear();
		}
	}

	@Override
	public void clearCache() {
		synchronized (caches) {
			caches.clear();
		}
	}

	/**
	 * Called on out-of-memory. Without scroll info, or with 5 or fewer entries, it empties the
	 * map. Otherwise it keeps indices in first-1..last+1 and clears everything if more than
	 * (last-first+1)+1 remain. E.g. with first 10 and last 14 it keeps 9..15, up to 7 entries; the
	 * limit is 6, so 7 survivors are all cleared.
	 */
	public void clearUnusedCache() {
		synchronized (caches) {
			if (scrollEvent == null || caches.size() <= 5) {
				caches.clear();
			} else {
				int count = 0;
				Iterator<Map.Entry<Long, Bitmap>> it = caches.entrySet().iterator();
				while (it.hasNext()) {
					long index = it.next().getKey();
					if (index >= scrollEvent.firstVisibleItem - 1 && index <= scrollEvent.lastVisibleItem + 1)
						continue;
					it.remove();
					count++;
				}
				if (caches.size() > scrollEvent.lastVisibleItem - scrollEvent.firstVisibleItem + 1 + 1) {
					caches.clear();
				}
			}
		}

	}
}
