/*
 * Contract for decoding the image at an index and location into an ImgInfo, with cache checks,
 * clearing and event intake.
 */
package com.torsaza.algrithms;

import android.os.Handler;

import com.torsaza.algrithms.impl.ListDelayLoadingImpl;

public interface IImgDecoder {
	int decoder(long index, Location loc, ImgInfo result);
	boolean isCached(long index);
	void notify(IEvent event);
	void clearCache();
	void setNotifyHandler(Handler notifyHandler);
	void ready(ListDelayLoadingImpl.SetViewResult r);
}
