package com.torsaza.algrithms.impl;

import com.torsaza.algrithms.IEvent;

/**
 * Width drives the sample size and placeholder height. Height is the fallback placeholder height.
 */
public class OnLayoutChangedEvent extends IEvent{
	public int mode;
	public int width;
	public int height;
	public int dpi;
	public OnLayoutChangedEvent(int m,int w,int h,int d) {
		mode = m;
		width = w;
		height = h;
		dpi = d;
	}
	

}
