/*
 * Shows a two-button confirm dialog built with the platform AlertDialog.Builder, passing each
 * button's click listener straight through.
 */
package com.torsaza.comic.views;

import android.app.Activity;
import android.content.DialogInterface;

import com.torsaza.comic.R;

/**
 * 类似Android OS的样式
 */

public class AlertDialog
{
	/**
	 * 是否的确认框
	 * @param ctx
	 * @param tipTitle
	 * @param tipMessage
	 * @param positiveListener
	 * @param negitiveListener
	 */
	public static void showConfirmDlg(Activity ctx, String tipTitle, String tipMessage, 
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negitiveListener)
	{
		android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(ctx);
		dialog.setTitle(tipTitle);
		dialog.setMessage(tipMessage);
		// The positive button uses R.string.ok and the negative uses R.string.update_cancel. A
		// null listener is accepted, and that button then only closes the dialog.
		dialog.setPositiveButton(R.string.ok, positiveListener);
		dialog.setNegativeButton(R.string.update_cancel, negitiveListener);
		dialog.show();
	}
}
