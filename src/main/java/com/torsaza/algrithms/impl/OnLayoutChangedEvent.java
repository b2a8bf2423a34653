/*
 * Carries the list layout's mode, width, height and dpi; width drives decode sample sizes and row
 * heights, and height is the default row height.
 */
package com.torsaza.algrithms.impl;

import com.torsaza.algrithms.IEvent;

public class OnLayoutChangedEvent extends IEvent{
	public int mode;
	public int width;
	public int height;
	public int dpi;
	public OnLayoutChangedEvent(int mode,int width,int height,int dpi) {
		this.mode = mode;
		this.width = width;
		this.height = height;
		this.dpi = dpi;
	}
	

}
