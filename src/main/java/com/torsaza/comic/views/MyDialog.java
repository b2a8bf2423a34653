/*
 * Builds a two-button dialog on the app's dialog style. The constructor stores the texts and the
 * sure listener, and onCreate applies them once the layout is inflated. The cancel button is wired
 * to this class, which only dismisses the dialog.
 */
package com.torsaza.comic.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torsaza.comic.R;

/**
 * Offers to download the companion app: the listener is the sure button, the cancel button
 * closes the dialog. A null text keeps the layout's own.
 */
public class MyDialog extends Dialog implements View.OnClickListener {
	/**
	 * Shown in the view with id message; the second text goes to message_1.
	 */
	private final String title;
	private final String message;
	private final View.OnClickListener sureListener;

	public MyDialog(Context context, String title, String message, View.OnClickListener sureListener) {
		super(context, R.style.MyDialog);
		this.title = title;
		this.message = message;
		// The dialog never dismisses itself on the sure button, so this listener must call dismiss
		// if the dialog should close.
		this.sureListener = sureListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comic_read_dialog);
		if (title != null) {
			((TextView) findViewById(R.id.message)).setText(title);
		}
		if (message != null) {
			((TextView) findViewById(R.id.message_1)).setText(message);
		}
		((Button) findViewById(R.id.btn_cancle)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_sure)).setOnClickListener(sureListener);
	}

	@Override
	public void onClick(View v) {
		// Only the cancel button is bound to this method, so every click here closes the dialog.
		dismiss();
	}
}
