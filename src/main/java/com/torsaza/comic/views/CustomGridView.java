/*
 * A GridView that takes a CustomAdapter together with a display mode. On request it lays itself
 * out as a grid of fixed-width columns that fills its parent.
 */
package com.torsaza.comic.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.GridView;

import com.torsaza.comic.views.datamodel.CustomAdapter;

/**
 * 自定义GridView
 */
public class CustomGridView extends GridView {

	public static enum DISPLAY_MODE {
		NAVIGATION_GRID_0;
	}

	private DISPLAY_MODE mode = DISPLAY_MODE.NAVIGATION_GRID_0;

	private CustomAdapter adapter = null;

	public CustomGridView(Context context) {
		super(context);
	}

	public CustomGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 初始化模式和适配器
	 * 
	 * @param mode
	 * @param adapter
	 * @param initUI
	 */
	public void setModeAndAdapter(DISPLAY_MODE mode, CustomAdapter adapter, boolean initUI) {
		this.mode = mode;
		this.adapter = adapter;

		this.setAdapter(adapter);
		// Without initUI the grid keeps the layout and column settings it already had, such as
		// those from XML.
		if (initUI) {
			initUI();
		}
	}

	private void initUI() {
		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		this.setColumnWidth(140); 
		this.setHorizontalSpacing(10); 
		this.setVerticalSpacing(10);
		this.setGravity(Gravity.CENTER);
		// AUTO_FIT picks as many 140-pixel columns with 10-pixel gaps as fit. A 600-pixel width
		// gives (600+10)/(140+10) = 4 columns, padding aside.
		this.setNumColumns(GridView.AUTO_FIT);
	}

}
