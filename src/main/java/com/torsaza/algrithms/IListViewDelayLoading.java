/*
 * Contract for list rows that fill their views lazily and can preload an index.
 */
package com.torsaza.algrithms;

import android.view.View;

public interface IListViewDelayLoading {
	View setView(long index, View convertView, View newView, Location loc,long holder);
	void preLoad(long index, Location loc,long holder);
	void notify(IEvent event);
}
