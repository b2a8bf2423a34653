/*
 * Backs the reader's list with a shared list of page Locations. getView recycles row views and
 * clears the old picture. It then hands the row's image and icon views to the
 * IListViewDelayLoading, which fills them after LOAD_DELAY.
 */
package com.torsaza.comic.views.datamodel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.torsaza.algrithms.IListViewDelayLoading;
import com.torsaza.algrithms.Location;
import com.torsaza.comic.R;

import java.util.ArrayList;

/**
 * The reader's list adapter: each row holds the page's ImageView and the view shown while it
 * loads, both handed with the row's Location to the delayed loader.
 */
public class PictureAdapter extends BaseAdapter {
	/**
	 * Milliseconds the loader waits before decoding a row, so rows only passed over in a fling
	 * are skipped.
	 */
	public static final long LOAD_DELAY = 100;
	/**
	 * Held by reference rather than copied, so changes made by the owner show once the list is
	 * told the data changed.
	 */
	private final ArrayList<Location> locations;
	private final IListViewDelayLoading delayLoading;
	private final LayoutInflater inflater;

	public PictureAdapter(ArrayList<Location> locations, IListViewDelayLoading delayLoading, Context context) {
		this.locations = locations;
		this.delayLoading = delayLoading;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return locations.size();
	}

	@Override
	public Object getItem(int position) {
		return locations.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids are only stable while the list order stays the
		// same.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated only when the list has no recycled view to reuse.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item, parent, false);
		}
		ImageView page = (ImageView) convertView.findViewById(R.id.img);
		// A reused row still shows the page it last held, so it is cleared before the loader is
		// asked for the new one.
		page.setImageDrawable(null);
		delayLoading.setView(position, page, convertView.findViewById(R.id.icon), locations.get(position),
				LOAD_DELAY);
		return convertView;
	}
}
