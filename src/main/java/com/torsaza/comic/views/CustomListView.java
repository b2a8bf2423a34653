package com.torsaza.comic.views;

import android.widget.ListView;

public class CustomListView extends ListView {

	protected CustomListView() {
		// Only subclasses or this package can build it, and the superclass gets a null context.
		super(null);
	}
}
