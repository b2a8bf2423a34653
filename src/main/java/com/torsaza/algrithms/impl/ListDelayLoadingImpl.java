/*
 * Binds decoded bitmaps to list rows, sizing each row ahead of time from known image dimensions
 * and showing a placeholder view until the bitmap arrives. setView serves cached bitmaps at once.
 * Otherwise it queues a decode, or with a delay posts a runnable that loads only if the row is
 * still visible; loadings tracks these so a scroll stop can run them early. Results return through
 * the handler given to the decoder, and failures are retried for visible rows. A layout event must
 * reach notify before setView, which reads its width and height.
 */
package com.torsaza.algrithms.impl;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.torsaza.algrithms.IEvent;
import com.torsaza.algrithms.IImgDecoder;
import com.torsaza.algrithms.IListViewDelayLoading;
import com.torsaza.algrithms.ImgInfo;
import com.torsaza.algrithms.Location;
import com.torsaza.utils.AndroidHardware;
import com.torsaza.utils.Utils;

import java.util.HashMap;

public class ListDelayLoadingImpl implements IListViewDelayLoading {
	IImgDecoder decoder;
	ListView list;

	public final int DEFAULT_DELAY = 150;
	public final int MAX_RETRY_NUMS = 5;

	/**
	 * One load request: v is the image view, vt the placeholder, and info receives the decoder's
	 * result; v is null for a preload.
	 */
	public class SetViewResult {
		public long index;
		public View v;
		public View vt;
		public ImgInfo info;
		public int retryCount = 0;

		public SetViewResult(long index, View v, View vt, Location loc, int retryCount) {
			super();
			this.index = index;
			this.v = v;
			this.vt = vt;
			this.info = new ImgInfo();
			this.info.loc = loc;
			this.retryCount = retryCount;

		}

		public SetViewResult(long index, Location loc) {
			super();
			this.index = index;
			this.info = new ImgInfo();
			this.info.loc = loc;
		}

		public boolean isVisibile() {
			return isVisibleIndex(index, list);
		}
	}

	Handler handler;
	public int maxTextureSize;
	
	public ListDelayLoadingImpl(IImgDecoder decoder, ListView list) {
		this.list = list;
		this.decoder = decoder;
		// Built on the constructing thread, so the decoder worker's messages are handled and views
		// updated on that thread's looper.
		decoder.setNotifyHandler(handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1: {
					SetViewResult result = (SetViewResult) msg.obj;
					DebugLog.e("Handler receive", result.info.loc);

					// The bitmap may have been recycled by a close event between decoding and
					// delivery.
					if (result.info.bmp != null && !result.info.bmp.isRecycled()) {
						setViewBmp(result.index, result.v, result.vt, result.info.bmp, true);
						break;
					} else {
						// retryCount starts at 0 and retries run while it is below 5, giving at
						// most five attempts, and only for visible rows.
						result.retryCount++;
						if (result.retryCount < MAX_RETRY_NUMS && result.isVisibile()) {
							int delay = DEFAULT_DELAY;
							// When idle the retry delay is halved, 150 to 75 ms.
							if (sEvent != null && sEvent.mScrollState == OnScrollStateChangedEvent.SCROLL_STATE_IDLE)
								delay = (int) (delay / 2.0);
							setView(result.index, result.v, result.vt, result.info.loc, delay, result.retryCount);
						}
					}
					break;
				}
				case 2: {
					SetViewResult resultFailed = (SetViewResult) msg.obj;
					resultFailed.retryCount++;
					if (resultFailed.retryCount < MAX_RETRY_NUMS && resultFailed.isVisibile()) {
						int delay = DEFAULT_DELAY;
						if (sEvent != null && sEvent.mScrollState == OnScrollStateChangedEvent.SCROLL_STATE_IDLE)
							delay = (int) (delay / 2.0);
						setView(resultFailed.index, resultFailed.v, resultFailed.vt, resultFailed.info.loc, delay, resultFailed.retryCount);
					}
				}
				default:
					super.handleMessage(msg);
				}
			}
		});
		maxTextureSize = AndroidHardware.getOpengl2MaxTextureSize();
	}

	/**
	 * Scratch result for cache hits, cleared after each use.
	 */
	private ImgInfo tmpResult = new ImgInfo();
	private int mDelay = 0;
	private OnLayoutChangedEvent event;
	OnScrollStateChangedEvent sEvent;

	@Override
	public View setView(long index, View v, View vt, Location loc, long delay) {
		return setView(index, v, vt, loc, delay, 0);
	}

	public View setView(long index, View v, View vt, Location loc, long delay, int retryCount) {
		DebugLog.e("ListViewDelayLoadingImpl.setView", ""+index+","+(v==null?"preLoading":"getview loading"),loc);
		// Only requests with a view look in the cache; preloads always go to the decoder.
		if (v != null && decoder.isCached(index)) {
			int status = decoder.decoder(index, loc, tmpResult);
			DebugLog.e("ListViewDelayLoadingImpl.setView", index+"命中缓存 状态"+status,loc);
			if (status == 0) {
				setViewBmp(index, v, vt, tmpResult.bmp, false);
				tmpResult.clear();
				return v;
			}
		}

		// Placeholder height: the layout height, or the width-scaled height from the size recorded
		// for loc, else the last recorded size.
		int layoutHeight = event.height;
		ImgSizeCacheManager.ImgSizeCache size = ImgSizeCacheManager.load(loc);
		if (size == null)
			size = ImgSizeCacheManager.LAST_IMGSIZE_CACHE;
		if (size != null)
			layoutHeight = (int) size.calcHeight(event.width);
		if (v != null) {
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			lp.height = layoutHeight;
			v.setLayoutParams(lp);
			// vt is the placeholder, so it must be non-null whenever v is.
			vt.setVisibility(View.VISIBLE);
		}

		if (delay <= 0) {
			decoder.ready(new SetViewResult(index, v, vt, loc, retryCount));
		} else {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					// Visibility is checked again when the delay ends; a row scrolled away is
					// dropped, not retried.
					if (isVisibleIndex(index, list)) {
						setView(index, v, vt, loc, 0, retryCount);
					} else {
						DebugLog.w("ListViewDelayLoadingImpl.setView", index+" Invisible",loc);
					}
					synchronized (loadings) {
						loadings.remove(index);
					}
				}

			};
			synchronized (loadings) {
				// Keyed by index, so a newer request for the same row replaces the stored
				// runnable.
				loadings.put(index, run);
			}
			handler.postDelayed(run, delay);
		}
		return v;
	}

	@Override
	public void notify(IEvent event) {
		decoder.notify(event);
		if (event != null) {
			if (event instanceof OnScrollStateChangedEvent) {
				sEvent = (OnScrollStateChangedEvent) event;
				if (sEvent.mScrollState == OnScrollStateChangedEvent.SCROLL_STATE_IDLE) {
					// Flushes pending loads from last to first; since the decoder inserts each one
					// at its queue head, the first visible row is decoded first.
					for (int i = sEvent.lastVisibleItem; i >= sEvent.firstVisibleItem; i--) {
						flushLoad(i);
					}
				}

			} else if (event instanceof OnLayoutChangedEvent) {
				this.event = (OnLayoutChangedEvent) event;
			} else if (event instanceof OnCloseEvent) {
			}
		}
	}

	protected void setViewBmp(long index, View v, View vt, Bitmap bmp, boolean forceCheckVisible) {
		if (v != null && index >= 0 && bmp != null && !bmp.isRecycled()) {
			// Asynchronous results set forceCheckVisible, since the row may have scrolled away
			// meanwhile.
			if (forceCheckVisible && !isVisibleIndex(index, list)) {
				DebugLog.i("ListViewDelayLoadingImpl.setViewBmp", index + " invisible return @@@@");
			} else {
				try {
					int availableHeight = bmp.getHeight();
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					lp.height = availableHeight;
					v.setLayoutParams(lp);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// maxTextureSize is read from OpenGL at construction; a taller bitmap
						// switches the whole list to a software layer.
						if (availableHeight > maxTextureSize) {
							// too tall for a hardware texture, fall back to software rendering
							Utils.setViewLayerType(list, View.LAYER_TYPE_SOFTWARE);
						}
					}
					((ImageView) v).setImageBitmap(bmp);
					v.setVisibility(View.VISIBLE);
					vt.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			DebugLog.i("ListViewDelayLoadingImpl.setViewBmp", index + "  Error@@@@@@@");
			if (index < 0)
				DebugLog.i("ListViewDelayLoadingImpl.setViewBmp", index + "index<0  Error@@@@@@@");
			if (bmp == null)
				DebugLog.i("ListViewDelayLoadingImpl.setViewBmp", index + "bmp==null  Error@@@@@@@");
			if (bmp != null && bmp.isRecycled())
				DebugLog.i("ListViewDelayLoadingImpl.setViewBmp", index + "bmp.isRecycle  Error@@@@@@@");
		}

	}

	protected boolean isVisibleIndex(long index, ListView list) {

		// Positions are shifted by header and footer counts, e.g. first visible 3 with one header
		// means indices from 4.
		return index >= list.getFirstVisiblePosition() + list.getHeaderViewsCount() && index <= list.getLastVisiblePosition() - list.getFooterViewsCount();
	}

	@Override
	public void preLoad(final long index, final Location loc, long delay) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				DebugLog.i("ListViewDelayLoadingImpl.preLoad", index + "yu jia zai @@@@",loc);
				decoder.ready(new SetViewResult(index, loc));
			}
		}, delay);
	}

	/**
	 * Pending delayed loads by row index, locked on itself because both the runnables and
	 * flushLoad change it.
	 */
	HashMap<Long, Runnable> loadings = new HashMap<Long, Runnable>();

	/**
	 * Cancels the posted runnable and runs it now; the runnable then removes itself from loadings
	 * on the same thread that holds the lock.
	 */
	public void flushLoad(long index) {
		synchronized (loadings) {
			if (loadings.containsKey(index)) {
				Runnable run = loadings.get(index);
				if (run != null) {
					handler.removeCallbacks(run);
					run.run();
				}
			}
		}
	}
}
