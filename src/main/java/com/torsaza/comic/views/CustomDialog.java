/*
 * A platform AlertDialog whose content is a supplied view holding a list, a close button and an
 * add button. setContentView looks those children up by id, so it must run before
 * setOnAddClickListener and setItems. A child missing from the view leaves its field null, and the
 * matching call then does nothing.
 */
package com.torsaza.comic.views;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.torsaza.comic.R;

public class CustomDialog extends android.app.AlertDialog {
	private ListView list;// ListView
	private ImageView ivClose;// 关闭按钮
	private ImageView ivAdd;// +按钮

	private ArrayAdapter<CharSequence> adapter;
	private CharSequence[] mItems;
	private View rootView;

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * 设置根VIEW
	 * 
	 * @param view
	 */
	public void setContentView(View view) {
		rootView = view;
		list = (ListView) rootView.findViewById(R.id.list);
		ivClose = (ImageView) rootView.findViewById(R.id.btn_bookmark_close);
		ivAdd = (ImageView) rootView.findViewById(R.id.btn_bookmark_add);

		this.getWindow().setContentView(view);
		if (ivClose != null) {
			ivClose.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The close button dismisses the dialog without calling any listener.
					dismiss();
				}
			});
		}
	}

	/**
	 * 设置添加按钮的回调事件
	 * 
	 * @param click
	 */
	public void setOnAddClickListener(final View.OnClickListener click) {
		if (ivAdd != null) {
			ivAdd.setOnClickListener(click);
		}
	}

	public void setItems(final CharSequence[] items, int selIndex, final DialogInterface.OnClickListener click, final AdapterView.OnItemLongClickListener longclick) {
		if (list != null) {
			mItems = items;
			adapter = new ArrayAdapter<CharSequence>(this.getContext(), R.layout.simple_list_item_1, items);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (click != null) {
						// A tap is passed on as a DialogInterface click carrying this dialog and
						// the tapped row's position, so the caller handles it like a standard item
						// dialog.
						click.onClick(CustomDialog.this, position);
					}
				}
			});
			list.setOnItemLongClickListener(longclick);
		}
	}
}
