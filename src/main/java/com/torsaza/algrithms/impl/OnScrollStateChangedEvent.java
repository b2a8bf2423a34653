/*
 * Carries the list's scroll state and first and last visible positions, which the decoder and
 * loader use to prune queued loads, trim caches and flush pending loads when scrolling stops.
 */
package com.torsaza.algrithms.impl;

import com.torsaza.algrithms.IEvent;

public class OnScrollStateChangedEvent extends IEvent {
	public static int SCROLL_STATE_IDLE = 0;
	public static int SCROLL_STATE_TOUCH_SCROLL = 1;
	public static int SCROLL_STATE_FLING = 2;
	public static OnScrollStateChangedEvent IDLE = new OnScrollStateChangedEvent(SCROLL_STATE_IDLE);
	public static OnScrollStateChangedEvent SCROLL = new OnScrollStateChangedEvent(SCROLL_STATE_TOUCH_SCROLL);
	public static OnScrollStateChangedEvent FLING = new OnScrollStateChangedEvent(SCROLL_STATE_FLING);
	public static OnScrollStateChangedEvent[] STATES = { IDLE, SCROLL, FLING };
	public int firstVisibleItem = 0;
	public int lastVisibleItem = 0;
	public int mScrollState;

	public OnScrollStateChangedEvent(int state) {
		this.mScrollState = state;
	}

	/**
	 * On one of the shared static instances, this changes the positions for every holder of that
	 * instance.
	 */
	public void setVisiblePositions(int first, int last) {
		firstVisibleItem = first;
		lastVisibleItem = last;
	}
}
