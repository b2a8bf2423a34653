/*
 * Common base for the app's activities. It initializes the shared image loader once, binds
 * mContext, and reports pause and resume to the analytics agent. Wait-dialog and toast requests go
 * through mHandler, so worker threads can trigger them. finish always attaches a result Intent
 * filled by the overridable setResult(Bundle). The class also clears the web-image and extraction
 * caches on a background thread and opens the reader with serializable arguments.
 */
package com.torsaza.comic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.torsaza.Global;
import com.torsaza.algrithms.DecompressAccessor;
import com.torsaza.comic.views.DiskImgSoftRefMap;
import com.torsaza.comic.views.ToolThread;
import com.torsaza.comic.views.WebImageView;
import com.torsaza.utils.FileUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.Serializable;

abstract public class BaseActivity extends Activity {
	public static final String DIR_UNCOMPRESS_CACHE = Global.STREAM_TEMP_DIR + "/" + ".Cache" + "/";
	protected Context mContext;
	protected boolean keyBackPressed = false;
	private final String VIRTUAL_BOUGHT_ITEMS = "VIRTUAL_BOUGHT_ITEMS";
	protected boolean isShowingInstallPlayerDialog = false;
	protected boolean isShowingUpdateDialog = false;
	protected boolean quitConfirm = false;
	protected TextView titleView;
	protected ProgressDialog mPd = null;
	protected ImageLoader imageLoader;

	/**
	 * The handler is built with the activity, so the dialog and toast calls run on that thread.
	 * 111 shows the dialog with msg.obj as its text, 112 hides it, and 113 shows msg.obj as a
	 * toast.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 111: {// 弹出进度条
				String message = msg.obj != null ? msg.obj.toString() : null;
				// A null obj leaves the dialog untouched.
				if (message != null) {
					showWaitDlg(message);
				}
			}
				break;
			case 112: {// 关闭进度条
				hideWaitDlg();
			}
				break;
			case 113: {// 弹出提示
				String message = (String) msg.obj;
				openToast(message);
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Guards clearCache against overlapping runs. It is volatile so the UI thread sees the worker
	 * thread's reset.
	 */
	volatile boolean isThreadRun = false;

	protected void hideWaitDlg() {
		if (mPd != null) {
			mPd.dismiss();
		}
	}

	protected void showToast(String message) {
		// Unlike openToast, this posts through mHandler, so worker threads can call it.
		Message msg = Message.obtain(mHandler);
		msg.what = 113;
		msg.obj = message;
		msg.sendToTarget();
	}

	protected void openToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	protected void showWaitDlg(CharSequence message) {
		// One dialog is created lazily and reused, so later calls only change its message and show
		// it again.
		if (mPd == null) {
			mPd = new ProgressDialog(mContext);
		}
		mPd.setMessage(message);
		mPd.show();
	}

	protected void openWaitDlg(CharSequence message) {// 弹出进度条
		Message msg = Message.obtain(mHandler);
		msg.what = 111;
		msg.obj = message;
		msg.sendToTarget();
	}

	protected void closeWaitDlg() {// 关闭进度条
		Message msg = Message.obtain(mHandler);
		msg.what = 112;
		msg.sendToTarget();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The image loader is a process-wide singleton, so only the first activity created
		// initializes it, with the default configuration.
		imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
		this.mContext = this;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Ends the activity without building the result Intent that finish attaches.
	 */
	public void finishWithoutData() {
		super.finish();
	}

	@Override
	public void finish() {
		// Subclasses fill backBundle and choose the result code by overriding setResult(Bundle).
		// The default code is 0, the same value as RESULT_CANCELED.
		Bundle backBundle = new Bundle();
		int resultCode = setResult(backBundle);
		Intent backIntent = new Intent();
		backIntent.putExtras(backBundle);
		setResult(resultCode, backIntent);
		super.finish();
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * 修改此方法实现 finish 携带参数
	 */
	protected int setResult(Bundle backBundle) {
		return 0;
	}

	/**
	 * 关闭
	 */
	protected void close() {
		finish();
	}

	protected void clearCache() {
		if (!isThreadRun) {
			// Set before the thread starts, so a second call meanwhile starts none.
			isThreadRun = true;
			ToolThread thread = new ToolThread(new ToolThread.ThreadFunction() {
				@Override
				public void act(Handler notify, ToolThread.ThreadQuit quit, long threadID) {
					// 清除网络加载的图片
					WebImageView.clearWebImageCache(BaseActivity.this.getApplicationContext());
					FileUtils.deleteFile(new File(DecompressAccessor.DIR_UNRAR_CACHE_FOLDER));
					// The flag is reset only after both deletions, so calls made while clearing is
					// in progress start no second thread.
					isThreadRun = false;
				}
			}, null);
			thread.start();
		}
	}

	protected void openActivityResult(String[] keys, Serializable[] s, int requestCode) {
		// Frees the soft-reference image map before the reader opens.
		DiskImgSoftRefMap.free();
		Intent intent = new Intent(this, ActivityReader.class);
		Bundle bundle = new Bundle();
		// keys and s are paired by index, so s must be at least as long as keys.
		for (int i = 0; i < keys.length; i++)
			bundle.putSerializable(keys[i], s[i]);
		intent.putExtras(bundle);
		startActivityForResult(intent, requestCode);
	}
}
