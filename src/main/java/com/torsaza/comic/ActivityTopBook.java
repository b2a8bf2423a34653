/*
 * Home screen that loads a list of books from a web service into a grid and opens the bookshelf,
 * file manager, settings or a theme picker from the header icons. getBookFromNet starts an
 * asynchronous GET whose reply arrives in onRequestComplete, which parses the JSON and fills
 * bookAdapter on the UI thread. The theme picker recopies bundled backgrounds when the app version
 * is newer than the stored one, lists the theme folder in a dialog grid, and builds thumbnails on
 * a pool thread through loadImages. Tapping a book launches another app's detail screen; if that
 * launch fails, a dialog offers to download and install an APK on a background thread.
 */
package com.torsaza.comic;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torsaza.Global;
import com.torsaza.comic.model.BookListBean;
import com.torsaza.comic.model.FileInfo;
import com.torsaza.comic.model.FileInfoList;
import com.torsaza.comic.views.CustomDialog;
import com.torsaza.comic.views.CustomGridView;
import com.torsaza.comic.views.MyDialog;
import com.torsaza.comic.views.ThreadPool;
import com.torsaza.comic.views.datamodel.AdapterData;
import com.torsaza.comic.views.datamodel.AdapterDataList;
import com.torsaza.comic.views.datamodel.BookListAdapter;
import com.torsaza.comic.views.datamodel.CustomAdapter;
import com.torsaza.utils.AndroidHardware;
import com.torsaza.utils.FileUtils;
import com.torsaza.utils.HttpUtils;
import com.torsaza.utils.JsonUtil;
import com.torsaza.utils.Log;
import com.torsaza.utils.NetUtils;
import com.torsaza.utils.StringUtils;
import com.torsaza.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ActivityTopBook extends BaseActivity implements View.OnClickListener,
		HttpUtils.CallBack {

	private ImageView btnAdd;// 打开文件管理器
	private ImageView btnTheme;// 打开主题管理器
	private ImageView btnConfig;// 设置
	private RelativeLayout localLayout;// 本地漫画页面

	private FileFilter mFilter;

	private CustomDialog dialog;
	/**
	 * Positions in the theme grid whose thumbnail is already built. It is synchronized because the
	 * pool thread in loadImages adds to it, while openThemeManager clears it on the UI thread
	 * before each load.
	 */
	public List<Integer> loadedPosition = Collections.synchronizedList(new ArrayList<Integer>());
	public long loadedCount = 0;
	private CustomGridView grid;

	private DisplayImageOptions options;
	/**
	 * The thumbnail loader checks this, together with the last visible position, before it posts a
	 * grid refresh.
	 */
	private int mListScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;// 当前mList的滚动状态

	private GridView mGridView;
	private BookListAdapter bookAdapter;

	private ViewGroup vgContainer;
	// 弹出框
	private MyDialog downDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topbook);

		// Every image state shows the same loading background. RGB_565 uses half the memory per
		// pixel of ARGB_8888, and memory plus disk caching keeps covers from being fetched again
		// when the grid scrolls.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.comic_loading_bg)
				.showImageForEmptyUri(R.drawable.comic_loading_bg)
				.showImageOnFail(R.drawable.comic_loading_bg).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		// initView runs before the request so that bookAdapter exists when the reply is handled.
		// onRequestComplete skips filling the grid when bookAdapter is null.
		initView();
		getBookFromNet();

	}

	private void initView() {
		btnAdd = (ImageView) findViewById(R.id.icon_add);
		btnAdd.setOnClickListener(this);
		btnTheme = (ImageView) findViewById(R.id.icon_theme);
		btnTheme.setOnClickListener(this);
		btnConfig = (ImageView) findViewById(R.id.icon_config);
		btnConfig.setOnClickListener(this);
		mGridView = (GridView) findViewById(R.id.gridView);
		localLayout = (RelativeLayout) findViewById(R.id.localLayout);
		localLayout.setOnClickListener(this);
		vgContainer = (ViewGroup) findViewById(R.id.container);

		// Passes the image loader initialized in BaseActivity and the screen size in pixels to the
		// adapter.
		bookAdapter = new BookListAdapter(options, imageLoader,
				AndroidHardware.getScreenWidth(this),
				AndroidHardware.getScreenHeight(this));
		mGridView.setAdapter(bookAdapter);
		mGridView.setOnItemClickListener(new MyItemClickListener());
	}

	private void getBookFromNet() {
		// Without a connection only a toast is shown. The request is made only from onCreate, so
		// the grid stays empty until the activity is created again.
		if (NetUtils.isConnected(this)) {
			// The wait dialog opened here is closed at the start of onRequestComplete, which this
			// class receives as the HttpUtils callback.
			showWaitDlg(getString(R.string.loading));
			HttpUtils.doGetAsyn("http://comics.example/comic/bigbooklist", this);
		} else {
			showToast(getString(R.string.text_conn_fail));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.icon_add:
			openActivityFileManager();
			break;
		case R.id.icon_theme:
			openThemeManager();
			break;
		case R.id.icon_config: {
			startActivity(new Intent(mContext, ActivitySetting.class));
			break;
		}
		// Forwards this activity's own launch action and data URI, so content the app was opened
		// with reaches the bookshelf unchanged.
		case R.id.localLayout:// 本地漫画
			Intent intent = getIntent();
			String action = intent.getAction();
			Uri uri = intent.getData();
			Intent bookShelfIntent = new Intent(this, ActivityBookShelf.class);
			bookShelfIntent.setAction(action);
			bookShelfIntent.setData(uri);
			startActivity(bookShelfIntent);
			break;
		default:
			break;
		}
	}

	private void openActivityFileManager() {
		// The file manager opens only when the zoom animation ends, so a tap never navigates
		// before the icon finishes its feedback.
		Animation zoomAnim = AnimationUtils.loadAnimation(this,
				R.anim.zoom_alpha_cycle);
		zoomAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				Intent i = new Intent(mContext, ActivityFileManager.class);
				startActivityForResult(i, 0);
			}
		});
		btnAdd.startAnimation(zoomAnim);
	}

	protected void openThemeManager() {
		// 寻找主题文件
		if (isNewVersion()) {
			initThemeDir();
		}
		// The filter is built once and reused. It keeps only regular files whose lower-cased path
		// has an extension FileInfoList supports, so folders are never listed.
		if (mFilter == null) {
			mFilter = new FileFilter() {
				@Override
				public boolean accept(File file) {
					boolean bFilter = false;
					if (!file.isDirectory()) {
						String filename = file.getAbsolutePath().toLowerCase();
						bFilter = file.isFile()
								&& (FileInfoList.isSupportImageExt(filename));
					}
					return bFilter;
				}
			};
		}

		LayoutInflater mInflater = LayoutInflater.from(mContext);
		View view = mInflater.inflate(R.layout.theme_manager, null);
		grid = (CustomGridView) view.findViewById(R.id.theme_selector);

		// Columns are 60 dp wide with AUTO_FIT, so the number of tiles per row follows the dialog
		// width.
		grid.setColumnWidth(Utils.dip2px(this, 60.0F));
		grid.setVerticalSpacing(Utils.dip2px(this, 5.0F));
		grid.setNumColumns(GridView.AUTO_FIT);
		File file = new File(Global.THEME_FOLDER_PATH);
		// A null result means the folder could not be listed. The method then falls through to the
		// toast that asks the user to add theme images.
		final FileInfoList fil = FileUtils.openFolder(mFilter, file);
		if (fil != null) {
			final AdapterDataList adapterDataList = new AdapterDataList();
			// Position 0 is the add tile that opens the picture picker and position 1 is a blank
			// entry, so listed files start at ct = 2. For example, three images get positions 2, 3
			// and 4.
			adapterDataList.add(new AdapterData(0, "", "", null, -1,
					R.drawable.theme_add, ""));
			adapterDataList.add(new AdapterData(1, "", "", "", -1, -1, ""));

			int ct = 2;
			for (FileInfo fi : fil) {
				if (fi != null) {
					// The formatter is used only for folder entries, whose description becomes a
					// label with the last-modified time.
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm");

					if (fi.isFile()) {
						final String path = fi.getAbsolutePath();
						final String cachePath = FileUtils.getCacheImagePath(
								path, null);

						// For files, desc holds the path that loadImages reads back to build
						// thumbnails. The image URI holds the cache path where the thumbnail is
						// written, and extra holds the path saved as the chosen background.
						adapterDataList.add(new AdapterData(ct, fi.getName(),
								fi.getAbsolutePath(), cachePath, -1, -1, fi
										.getAbsolutePath()));
					} else {
						adapterDataList.add(new AdapterData(ct, fi.getName(),
								"文件夹  " + sdf.format(new Date(fi.mFile.lastModified())), null, -1, -1, fi.getAbsolutePath()));
					}
					ct++;
				}
			}

			final CustomAdapter adapter = new CustomAdapter(this, adapterDataList);
			adapter.setResIds(R.layout.item_grid_theme, new int[] { -1, -1,
					R.id.img, -1 }, R.color.bg_windows);

			dialog = new CustomDialog(this, R.style.NobackDialog);
			dialog.setCancelable(true);
			grid.setModeAndAdapter(CustomGridView.DISPLAY_MODE.NAVIGATION_GRID_0, adapter, false);

			// 点击选择背景并关闭
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Tapping any other tile stores that tile's extra as the background setting.
					// The dialog closes after either branch.
					if (position == 0) {
						openPictures();
					} else {
						AdapterData data = (AdapterData) adapter.getItem(position);
						if (data != null) {
							Utils.writeSetting(mContext, "THEME_BG_KEY_NAME", (String) data.extra);
						}
					}
					dialog.dismiss();
				}
			});

			// 长按事件，删除文件
			grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// A long press deletes both the cached thumbnail and the source image, then
					// removes the tile. The event is always consumed, so a long press never also
					// fires the click listener.
					AdapterData data = (AdapterData) adapter.getItem(position);
					if (data != null) {
						String path = data.extra.toString();
						final String filename = data.title;
						if (!StringUtils.isNUllOrEmpty(filename)) {
							// Names are matched case-insensitively against the images copied by
							// initThemeDir. For example, T2.JPG becomes |t2.jpg|, which the list
							// contains, so deletion is refused with a toast.
							final String filenames = "|t1.jpg|t2.jpg|t3.jpg|";
							if (filenames.contains("|" + filename.toLowerCase() + "|")) {
								Toast.makeText(mContext, "自带主题背景无法删除", Toast.LENGTH_LONG).show();
								return true;
							}
						}
						// Entries with an empty extra path are left in place.
						if (!StringUtils.isNUllOrEmpty(path)) {
							FileUtils.deleteFile(new File(data.imgUri));
							FileUtils.deleteFile(new File(data.extra.toString()));
							adapter.removeItem(position);
							adapter.notifyDataSetChanged();
						}
					}
					return true;
				}
			});

			dialog.show();
			// The width is the screen width divided by 1.2, so a 1080 px wide screen gives a 900
			// px dialog; the height wraps its content.
			dialog.getWindow().setLayout((int) (AndroidHardware
					.getScreenWidth(this) / 1.2F), WindowManager.LayoutParams.WRAP_CONTENT);
			dialog.getWindow().setContentView(view);

			// Clearing the record first makes every tile be checked again, from position 0 up to
			// the adapter count.
			loadedPosition.clear();
			loadImages(adapter, grid, 0, adapter.getCount());
			return;

		}
		Toast.makeText(this, "请在sd卡/KingComic/Theme 目录放入主题图片",
				Toast.LENGTH_LONG).show();

	}

	/**
	 * Builds missing thumbnails for positions firstPosition through lastPosition on the shared
	 * pool. The grid is refreshed when a newly built thumbnail falls within the visible range.
	 */
	private void loadImages(final CustomAdapter adapter, final AbsListView list,
			final int firstPosition, final int lastPosition) {
		if (adapter.getCount() > 0) {
			// Pending tasks are dropped first, so only the latest range is worked on.
			ThreadPool.getInstance().removeTasks();
			ThreadPool.getInstance().addTask(new ThreadPool.TagRunnable("d", new Runnable() {
				@Override
				public void run() {
					// The bound also checks the live count, so items removed by a long press
					// during the loop are not read past the end. Passing lastPosition equal to the
					// count is therefore harmless.
					for (int i = firstPosition; i <= lastPosition && i < adapter.getCount(); i++) {
						if (ThreadPool.getInstance().isStop())
							break;
						if (loadedPosition.contains(i))
							continue;
						AdapterData data = (AdapterData) adapter.getItem(i);
						FileInfo fi = new FileInfo(data.desc);
						// Only entries whose desc is a file get a thumbnail, scaled to 125 dp.
						if (fi.isFile()) {
							final int index = i;
							String path = fi.getAbsolutePath();
							File result = FileUtils.createCacheImage(path, null,
									Utils.dip2px(ActivityTopBook.this, 125.0F));
							if (result != null) {
								loadedCount++;
								loadedPosition.add(index);
								boolean bRefresh = true;
								{
									// A last visible position of -1 means the grid has not laid
									// out yet. bRefresh then stays true, and the final check
									// decides.
									int lastVisible = list
											.getLastVisiblePosition();
									if (lastVisible > -1)
										bRefresh = index <= lastVisible;
								}
								// A refresh is posted to the grid's thread only when the grid is
								// idle and the index is at or before the last visible position.
								// For example, with positions 0 to 11 visible, building index 15
								// posts nothing and the loop just pauses 3 ms.
								if (bRefresh
										&& mListScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
										&& index <= list
												.getLastVisiblePosition()) {
									list.post(new Runnable() {
										@Override
										public void run() {
											adapter.notifyDataSetChanged();
										}
									});
									Log.e("ComicDebug:", "refresh:" + index);
								} else {
									try {
										Thread.sleep(3);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			}));
		}
	}

	private void openPictures() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// The chosen image comes back as an activity result with request code 10.
		startActivityForResult(intent, 10);
	}

	/**
	 * Copies the bundled t1 to t3 images into the theme folder and returns how many copies
	 * succeeded. An asset that fails to open is skipped rather than stopping the loop.
	 */
	protected int initThemeDir() {
		FileUtils.createFolders(new File(Global.THEME_FOLDER_PATH));
		int totalCreated = 0;

		final String[] filenames = new String[] { "t1.jpg", "t2.jpg", "t3.jpg" };
		for (int i = 0; i < filenames.length; i++) {
			InputStream in = null;
			try {
				in = mContext.getAssets().open(filenames[i]);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (in != null
					&& FileUtils.copyFile(in, Global.THEME_FOLDER_PATH + "/"
							+ filenames[i], false, false))
				totalCreated++;
		}
		// The current version code is stored only after at least one copy succeeds. Storing it is
		// what makes isNewVersion return false on later openings.
		if (totalCreated > 0) {
			int apkVersionCode = 0;
			try {
				apkVersionCode = this.getPackageManager().getPackageInfo(
						this.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			Utils.writeSetting(mContext, "THEME_BG_VERSION_CODE_KEY_NAME",
					apkVersionCode);
		}
		return totalCreated;
	}

	/**
	 * Returns true when the installed version code is above the stored one. The stored value
	 * defaults to 0, so on first run any positive version code gives true, for example 7 > 0.
	 */
	private boolean isNewVersion() {
		int apkVersionCode = 0;
		try {
			apkVersionCode = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		int versioncode = Utils.readSetting(mContext,
				"THEME_BG_VERSION_CODE_KEY_NAME", 0);
		return apkVersionCode > versioncode;
	}

	@Override
	public void onRequestComplete(final String result) {
		hideWaitDlg();
		System.out.println("result=============" + result);
		// Only a reply whose code field is the string 200 is parsed. Any other code is shown as a
		// toast through the handler, and an empty reply is ignored.
		if (!TextUtils.isEmpty(result)) {
			final String code = JsonUtil.getJsonStr(result, "code");
			if ("200".equals(code)) {
				try {
					// The TypeToken keeps the generic element type, so Gson builds BookListBean
					// objects instead of maps.
					Type listBookType = new TypeToken<ArrayList<BookListBean>>() {
					}.getType();
					Gson gson = new Gson();
					final ArrayList<BookListBean> list = gson.fromJson(
							JsonUtil.getJsonStr(result, "info"), listBookType);
					// New books are appended to the adapter rather than replacing existing ones. A
					// null or empty list leaves the grid as it was.
					if (list != null && !list.isEmpty() && bookAdapter != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								bookAdapter.addList(list);
								bookAdapter.notifyDataSetChanged();
							}
						});
					}

				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("Exception=============" + e);
				}
			} else {
				showToast(code);
			}
		}
	}

	class MyItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Only the tapped book's bigbookid is passed on, and then a click event is logged for
			// analytics.
			BookListBean bean = (BookListBean) bookAdapter.getItem(position);
			startActivity(bean.bigbookid);
			MobclickAgent.onEvent(ActivityTopBook.this, "ComicClick",
					getString(R.string.comic_topclick));
		}
	}

	/**
	 * This overload of startActivity takes a book id and targets a fixed package and class in
	 * another app. If the launch throws, for instance because no such activity is installed, a
	 * dialog offers to download that app instead.
	 */
	public void startActivity(String bigbookid) {
		ComponentName componentName = new ComponentName(
				"com.android.comicsisland.activity",
				"com.android.comicsisland.activity.BookDetailActivity");
		Intent intent = new Intent();
		intent.putExtra("bigBookId", bigbookid);
		intent.putExtra("zhuishusdk", "zhuishusdk");
		intent.setComponent(componentName);
		try {
			startActivity(intent);
		} catch (Exception e1) {
			downDialog = new MyDialog(this, null, null,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The field is cleared before the download starts, so a later failed
							// launch builds a fresh dialog.
							downDialog.dismiss();
							downDialog = null;
							downLoadApk("http://apk.example/comic.apk");
							MobclickAgent.onEvent(ActivityTopBook.this,
									"ComicClick",
									getString(R.string.comic_downapk));
						}
					});
			downDialog.show();
		}
	}

	protected void downLoadApk(final String url) {
		// 进度条
		final ProgressDialog pd;

		// Touching outside cannot dismiss this dialog; the worker thread closes it after either
		// success or failure.
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage(getString(R.string.comic_downloading_apk));
		pd.setCanceledOnTouchOutside(false);
		pd.show();

		new Thread() {
			@Override
			public void run() {
				try {
					File file = getFileFromServer(url, pd);
					// Waits three seconds after the download before opening the installer.
					sleep(3000);
					if (file != null)
						installApk(file);

				} catch (Exception e) {
					runOnUiThread(() -> Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG)
							.show());
					e.printStackTrace();
				}
				pd.dismiss();
			}
		}.start();
	}

	/**
	 * Streams the file at path into ComicsIsland.apk in external storage and updates pd as bytes
	 * arrive. Returns null when storage is not mounted or when any step throws.
	 */
	public File getFileFromServer(String path, ProgressDialog pd) {
		File file = null;
		try {
			// 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				URL url = new URL(path);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// 获取到文件的大小
				int max = conn.getContentLength();
				// The content length becomes the progress maximum, so the bar shows bytes received
				// out of that length. For example, a 2097152-byte file fills the bar after 1024
				// full reads of 2048 bytes.
				pd.setMax(max);
				InputStream is = conn.getInputStream();
				file = new File(Environment.getExternalStorageDirectory(),
						"ComicsIsland.apk");
				FileOutputStream fos = new FileOutputStream(file);
				BufferedInputStream bis = new BufferedInputStream(is);
				byte[] buffer = new byte[2048];
				int len;
				int total = 0;
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					total += len;
					// 获取当前下载量
					pd.setProgress(total);
				}
				fos.close();
				bis.close();
				is.close();
				conn.disconnect();
			}
		} catch (Exception e) {
			runOnUiThread(() -> Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG)
					.show());
			file = null;
		}
		return file;
	}

	protected void installApk(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

}
