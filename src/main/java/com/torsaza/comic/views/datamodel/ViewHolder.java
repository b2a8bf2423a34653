/*
 * Caches one row's views and the position they were bound for.
 */
package com.torsaza.comic.views.datamodel;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {

	public TextView titleView = null;
	public TextView descView = null;
	public ImageView img = null;
	public ImageView icon = null;
	/**
	 * -1 until bound; CustomAdapter rebuilds the holder when this differs from the row position.
	 */
	public int position = -1;
}
