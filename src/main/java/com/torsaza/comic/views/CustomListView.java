package com.torsaza.comic.views;

import android.content.Context;
import android.widget.ListView;

public class CustomListView extends ListView {

	protected CustomListView(Context context) {
		// Only subclasses or this package can build it.
		super(context);
	}
}
