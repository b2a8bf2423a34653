/*
 * Browses storage folders, supported files and archives in a thumbnail grid and passes a chosen
 * picture set on through openActivityResult. Every navigation goes through initFileList: image
 * files go to openDocument, archives to openCompressArchive, and folders go through
 * FileUtils.openFolder to initAdapter, which rebuilds the grid and starts a thumbnail pass.
 * loadImages makes the thumbnails on the shared ThreadPool; loadedPosition records finished
 * positions, and scrolling pauses the pool. fil holds the shown folder's entries and feeds
 * openDocument, the thumbnail skip check and the start path saved on destroy. Opening pictures
 * saves a History and starts request 2, and that request's result also finishes this screen.
 */
package com.torsaza.comic;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.Global;
import com.torsaza.algrithms.ArchiveElement;
import com.torsaza.algrithms.DecompressAccessor;
import com.torsaza.algrithms.Location;
import com.torsaza.comic.model.FileInfo;
import com.torsaza.comic.model.FileInfoList;
import com.torsaza.comic.model.History;
import com.torsaza.comic.views.CustomDialog;
import com.torsaza.comic.views.CustomGridView;
import com.torsaza.comic.views.DiskImgSizeSoftRefMap;
import com.torsaza.comic.views.ThreadPool;
import com.torsaza.comic.views.datamodel.AdapterData;
import com.torsaza.comic.views.datamodel.AdapterDataList;
import com.torsaza.comic.views.datamodel.CustomAdapter;
import com.torsaza.manager.ToastHelper;
import com.torsaza.utils.AndroidHardware;
import com.torsaza.utils.FileUtils;
import com.torsaza.utils.StringUtils;
import com.torsaza.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ActivityFileManager extends BaseActivity implements
		View.OnClickListener, AbsListView.OnScrollListener {
	/**
	 * Static, so the value outlives one instance. init overwrites it from the saved setting before
	 * the first listing.
	 */
	private static String startFolder = Global.SDCARD_ROOT_DIR;
	/**
	 * Raised once for each thumbnail loadImages creates, counted across all instances; nothing in
	 * this class resets it.
	 */
	public static long loadedCount = 0;
	private LinearLayout resultLayout;
	private CustomGridView list;
	private CustomGridView grid;
	private CustomDialog dialog;

	private File mCurrentDir = null;
	/**
	 * Adapter positions that already have a thumbnail, so later passes skip them. It is
	 * synchronized because the worker adds to it while the UI thread counts and clears it.
	 * initAdapter clears it for each new folder so old positions do not hide new items.
	 */
	public List<Integer> loadedPosition = Collections.synchronizedList(new ArrayList<Integer>());

	/**
	 * Grid adapter of the shown folder. initAdapter replaces it, and each loadImages pass keeps
	 * its own reference to the adapter that was current when the pass was queued.
	 */
	private CustomAdapter adapter;
	private CustomAdapter adapterDirs;

	private ImageView ivGoQuit;
	private TextView tvFolderInfo;
	private ImageView ivBack;

	private FileFilter mFilter;

	private ArrayList<Integer> mPositions;
	/**
	 * Rows behind adapter. Each row's extra holds the entry's absolute path, which item clicks and
	 * thumbnail passes read back.
	 */
	private AdapterDataList adapterDataList;
	/**
	 * One instance is reused for every folder. initAdapter empties it, and addToAdapter refills it
	 * with the new listing.
	 */
	private FileInfoList fil;

	/**
	 * init must run before initFileList because it sets startFolder and mFilter. initList must
	 * also come first because initAdapter later installs the adapter on list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filemanager);
		init();
		initViews();
		initList();
		initFileList(startFolder, 0);
	}

	private void init() {
		startFolder = Utils.readSetting(this,
				"SETTING_LAST_PATH_KEY_NAME", startFolder);
		if (!startFolder.equalsIgnoreCase(Global.SDCARD_ROOT_DIR)) {
			File file = new File(startFolder);
			// A saved path that is now a file or no longer exists (for example, a deleted folder)
			// falls back to the card root. The root itself is never checked.
			if (file.isFile() || !file.exists()) {
				startFolder = Global.SDCARD_ROOT_DIR;
			}
		}
		mPositions = new ArrayList<Integer>();
		if (mFilter == null) {
			// Keeps folders whose name does not start with a dot and files whose lower-cased path
			// has a supported extension. Anything else, such as a hidden folder or an unknown file
			// type, never reaches the listing.
			mFilter = new FileFilter() {
				@Override
				public boolean accept(final File file) {
					boolean result = false;
					if (file.isDirectory()) {
						if (!file.getName().startsWith(".")) {
							result = true;
						}
					} else {
						String filename = file.getAbsolutePath().toLowerCase();
						if (file.isFile()
								&& FileInfoList.isSupportFileExt(filename)) {
							result = true;
						}
					}
					return result;
				}
			};
		}
	}

	void initViews() {
		ivGoQuit = (ImageView) findViewById(R.id.go_quit);
		ivGoQuit.setOnClickListener(this);

		ivBack = (ImageView) findViewById(R.id.back);
		ivBack.setOnClickListener(this);

		tvFolderInfo = (TextView) findViewById(R.id.folder_info);
		tvFolderInfo.setOnClickListener(this);
	}

	private void initList() {
		resultLayout = (LinearLayout) findViewById(R.id.result_list);
		// The grid is built only once; a later call only looks up resultLayout again.
		if (list == null) {
			list = new CustomGridView(this);
			resultLayout.removeAllViews();

			list.setScrollingCacheEnabled(true);
			list.setAlwaysDrawnWithCacheEnabled(true);
			list.setCacheColorHint(Color.WHITE);
			list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);

			// With AUTO_FIT the column count follows the width: a 480 dp wide grid holds three 144
			// dp columns with two 10 dp gaps (452 dp).
			int itemWidth = Utils.dip2px(this, 144);
			int horizontalSpace = Utils.dip2px(this, 10);
			list.setColumnWidth(itemWidth);
			list.setHorizontalSpacing(horizontalSpace);
			list.setVerticalSpacing(Utils.dip2px(this, 17));
			list.setNumColumns(GridView.AUTO_FIT);
			list.setOnScrollListener(this);
			resultLayout.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// A click on a folder, picture or archive row goes through initFileList alike. The
			// position is passed along, and openDocument uses it as the reading start.
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent,
						final View view, final int position, final long id) {

					if (adapterDataList != null) {
						AdapterData data = adapterDataList.get(position);
						if (data != null && data.extra != null) {
							String path = (String) data.extra;
							if (!StringUtils.isNUllOrEmpty(path)) {
								initFileList(path, position);
							}
						}
					}

				}
			});
		}
	}

	/**
	 * Written on the UI thread and read by the thumbnail worker to decide whether to post a
	 * refresh.
	 */
	private int mListScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem,
			final int visibleItemCount, final int totalItemCount) {

	}

	/**
	 * Acts only while some positions still lack a thumbnail. When scrolling goes idle it restarts
	 * the pool and queues a pass from the first visible position to five times the last, so
	 * visible items 6..17 queue 6..85 and rows below the screen are prefetched. Any other state
	 * stops the pool, so decoding pauses during a fling or drag.
	 */
	@Override
	public void onScrollStateChanged(final AbsListView view,
			final int scrollState) {
		mListScrollState = scrollState;
		if (loadedPosition.size() < adapter.getCount()) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				ThreadPool.getInstance().startWork();
				loadImages(list.getFirstVisiblePosition(), list
						.getLastVisiblePosition() * 5);
			} else {
				ThreadPool.getInstance().stopWork();
			}
		}
	}

	/**
	 * Pending tasks are dropped first, so only one pass over firstPosition..lastPosition
	 * (inclusive, capped at the item count) is queued.
	 */
	private void loadImages(final int firstPosition, final int lastPosition) {
		ThreadPool.getInstance().removeTasks();
		// Files inside the decompression cache get no thumbnails
		if (fil != null && fil.size() > 0
				&& fil.first().mFile.getParent().startsWith(DIR_UNCOMPRESS_CACHE)) {
			return;
		}
		// The pass keeps to this adapter; opening a file clears it on the UI thread, so each item
		// is read under its lock.
		final CustomAdapter taskAdapter = adapter;
		ThreadPool.getInstance().addTask(
				new ThreadPool.TagRunnable("d", new Runnable() {
					@Override
					public void run() {

						// The upper bound is inclusive, so loadImages(0, 30) covers 31 positions.
						// The loop ends early when the pool is stopped or when i reaches the
						// adapter's count.
						int i = firstPosition;
						for (; i <= lastPosition; i++) {
							if (ThreadPool.getInstance().isStop()) {
								break;
							}
							if (loadedPosition.contains(i)) {
								continue;
							}
							final AdapterData data;
							synchronized (taskAdapter) {
								if (i >= taskAdapter.getCount()) {
									break;
								}
								data = (AdapterData) taskAdapter.getItem(i);
							}
							// A null extra becomes the text "null", which has no image extension,
							// so that row is skipped like a folder or archive.
							String filename = String.valueOf(data.extra);
							if (FileInfoList.isSupportImageExt(filename)) {
								FileInfo fi = new FileInfo(filename);
								if (fi.isFile() && fi.mFile.exists()) {
									final int index = i;
									String path = fi.getAbsolutePath();
									// The thumbnail is made at 90 dp converted to pixels. A null
									// result leaves the position unrecorded, so a later pass tries
									// it again.
									File result = FileUtils.createCacheImage(
											path, null,
											Utils.dip2px(
													ActivityFileManager.this,
													90));
									if (result != null) {
										ActivityFileManager.loadedCount++;
										loadedPosition.add(index);
										// A position at or above the last visible one counts as on
										// screen, and so does every position before the grid has
										// laid out (last visible is -1). Only an on-screen item
										// while the grid is idle posts a refresh to the UI thread;
										// otherwise the worker sleeps 5 ms before the next item.
										boolean onScreen = false;
										int lastVisible = list.getLastVisiblePosition();
										if (lastVisible > -1) {
											if (index <= lastVisible) {
												onScreen = true;
											}
										} else {
											onScreen = true;
										}
										if (onScreen
												&& mListScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
											list.post(new Runnable() {
												@Override
												public void run() {
													adapter
															.notifyDataSetChanged();
												}
											});
										} else {
											try {
												Thread.sleep(5);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}
								}
							}
						}

					}
				}));
	}

	/**
	 * Closes the previous decompress service before opening this archive's list. Only image
	 * entries are kept, each with its index in archive order, so index counts every entry, not
	 * just the images.
	 */
	private void openCompressArchive(File file, Location locArchive,
			int position) {
		DecompressAccessor.closeService();
		ArchiveElement[] eles = DecompressAccessor.getInstance(locArchive)
				.openList();
		final List<Location> locs = new ArrayList<Location>();
		if (eles != null) {
			int index = 0;
			for (ArchiveElement ele : eles) {
				Location loc = new Location(locArchive.path, ele.filename, "",
						index++);
				if (loc.isImageFile()) {
					locs.add(loc);
				}
			}
		}
		if (locs.size() == 0) {
			ToastHelper.show(this, "该压缩包内没有图片文件...");
		} else {
			String cachePath = null;
			History hs = new History();
			hs.folderPath = file.getParent();
			// The cover image is the outer path of the first image entry.
			cachePath = DecompressAccessor.getOuterPath(locs.get(0));
			// folderPath is the archive path when loadHistory runs. If loadHistory reports a saved
			// record, the loc it loaded is kept; otherwise loc points at the first image.
			hs.folderPath = locArchive.path;
			boolean loadedFromDb = Utils.loadHistory(hs, mContext);
			hs.img = cachePath;
			hs.title = file.getName();
			hs.picName = locs.get(0).getFileName();
			hs.totalNums = locs.size();
			hs.coverName = locs.get(0).getFileName();
			if (!loadedFromDb) {
				hs.loc = locs.get(0);
			}
			Utils.saveHistory(hs, this);
			if (adapter != null) {
				adapter.clear();
			}
			ThreadPool.getInstance().removeTasks();

			// Request code 2 is handled in onActivityResult.
			openActivityResult(new String[] { "HISTORY_KEY" },
					new Serializable[] { hs },
					2);
		}
	}

	/**
	 * Does nothing unless fil lists at least one file. It builds the Locations of every image in
	 * fil order, then turns the grid position into an index within that image list by subtracting
	 * the non-image entries before it. For fil = [folder, a.zip, p1.jpg, p2.jpg], clicking p2 at
	 * position 3 finds two non-images before it, so readIndex is 1, which is p2 in [p1, p2].
	 */
	private void openDocument(File file, int position) {
		if (fil.getFileNums() > 0) {
			String cachePath = null;

			History hs = new History();
			cachePath = FileUtils.getCacheImagePath(file.getAbsolutePath(), null);
			hs.folderPath = file.getParentFile().getAbsolutePath();

			hs.img = cachePath;
			hs.title = file.getParentFile().getName();
			hs.picName = file.getName();
			final List<Location> locs = new ArrayList<Location>();
			int beforePositionCompressFileCt = 0;
			int i = 0;
			for (FileInfo info : fil) {
				Location locnew = new Location(info.getAbsolutePath(), "", "");
				boolean isImg = locnew.isImageFile();
				if (isImg) {
					locs.add(locnew);
				} else if (!isImg && position > i) {
					beforePositionCompressFileCt++;
				}
				i++;
			}
			hs.readIndex = position - beforePositionCompressFileCt;
			hs.totalNums = locs.size();
			hs.coverName = locs.get(0).getFileName();
			hs.loc =  new Location(file.getAbsolutePath(), "", "");


			Utils.saveHistory(hs, this);
			if (adapter != null) {
				adapter.clear();
			}
			ThreadPool.getInstance().removeTasks();
			openActivityResult(new String[] { ActivityReader.FILE_LIST_KEY,
					"HISTORY_KEY" }, new Serializable[] {(Serializable) locs, hs },
					2);
		}
	}



	/**
	 * For an empty listing it shows a toast and returns null, leaving mCurrentDir and
	 * adapterDataList on the old folder. Otherwise it adopts file as the current folder and an
	 * empty row list that addToAdapter fills. The resIds give the view ids for title, description
	 * and image.
	 */
	private CustomAdapter prpareListAdapter(File file, FileInfoList fil) {
        AdapterDataList adapterDataList = new AdapterDataList();
		if (fil == null || fil.size() == 0) {
			showToast("目录没有找到支持的文件");
			return null;
		}
		mCurrentDir = file;
		this.adapterDataList = adapterDataList;
		CustomAdapter adapter = new CustomAdapter(this, this.adapterDataList);
        int[] resIds = new int[]{R.id.title, R.id.desc, R.id.img,-1};
        adapter.setResIds(R.layout.item_grid_0, resIds, R.drawable.pic_loading);
		return adapter;
	}

	/**
	 * setFolderInfo runs before anything opens, so the label changes even if nothing opens. A
	 * non-folder with an image extension goes to openDocument. An archive file is opened
	 * synchronously between the wait dialog calls. A folder's listing is posted to initAdapter,
	 * which closes the dialog. Any other path only closes the dialog.
	 */
	private void initFileList(String filepath, int position) {
		if (fil == null) {
			fil = new FileInfoList();
		}
		if (filepath == null || filepath.length() == 0) {
			return;
		}
		setFolderInfo(filepath);
		File file = new File(filepath);
		if(!file.isDirectory()&&FileInfoList.isSupportImageExt(filepath)){
			openDocument(file,position);
		}else{		
			String message = "正在打开目录...";
			Location locArchive = new Location(file.getAbsolutePath(), "", "");
			if (file.isFile() && locArchive.isCompressFile()) {
				message = "正在打开压缩文件..稍候";
	
				showWaitDlg(message);
				openCompressArchive(file, locArchive, 0);
				closeWaitDlg();
			} else {
	
				showWaitDlg(message);
				if (file.isDirectory()) {
					// fil is emptied and refilled by addToAdapter from the new folder's listing
					// once that folder has something to show.
					FileInfoList fil = FileUtils.openFolder(mFilter, file);
					initAdapter(file, fil, 0);
				} else {
					closeWaitDlg();
				}
	
			}
		}
	}

	/**
	 * Runs on mHandler after delay. If the listing is empty while a grid already exists, the old
	 * grid stays. Otherwise the new adapter replaces it, fil is refilled, and loadedPosition is
	 * cleared before the first pass over 0..30. Fast scroll turns on above 15 items.
	 */
	private void initAdapter(final File file, final FileInfoList fil1,
			long delay) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				CustomAdapter tempadapter = prpareListAdapter(file, fil1);
				if (tempadapter == null && adapter != null) {
					closeWaitDlg();
					return;
				} else {
					adapter = tempadapter;
					if (adapter != null) {
						fil.clear();
						addToAdapter(fil1);
						list.setModeAndAdapter(CustomGridView.DISPLAY_MODE.NAVIGATION_GRID_0,adapter, false);						
						loadedPosition.clear();
						loadImages(0, 30);
						if (adapter.getCount() > 15) {
							list.setFastScrollEnabled(true);
						} else {
							list.setFastScrollEnabled(false);
						}
					}
					closeWaitDlg();
				}
			}
		}, delay);
	}

	/**
	 * Returns filepath unchanged outside the decompression cache, or when the cache segment
	 * decodes to an empty string.
	 */
	private String getDisplayFolder(String filepath) {
		String text = filepath;
		// Folders inside DIR_UNCOMPRESS_CACHE are named by a string decoded with
		// Utils.Base64DecodeURL. The label swaps that segment for the decoded path minus its last
		// component, so "X/p.jpg" with X decoding to "/sdcard/a/b.zip" shows "/sdcard/a/p.jpg".
		if (filepath.indexOf(DIR_UNCOMPRESS_CACHE) == 0
				&& filepath.length() > DIR_UNCOMPRESS_CACHE.length()) {
			String foldername = "";
			text = text.replace(DIR_UNCOMPRESS_CACHE, "/");
			
			foldername = StringUtils.getStringBetween(text, "/", "/")
					.replace("/", "");
			String realFoldername = Utils.Base64DecodeURL(foldername);

			if (!StringUtils.isNUllOrEmpty(realFoldername)) {
				realFoldername = realFoldername.substring(0,realFoldername.lastIndexOf("/"));
				text = filepath.replace(DIR_UNCOMPRESS_CACHE + foldername,
						realFoldername);
			}
		}
		return text;
	}

	private void setFolderInfo(String filepath) {
		if (tvFolderInfo != null) {
			String text = getDisplayFolder(filepath);
			tvFolderInfo.setText(text);
		}
	}

	/**
	 * When the parent is exactly the cache folder plus one segment (no further slash), it goes to
	 * that segment's decoded path instead of the cache folder. Deeper levels, or an empty decode,
	 * go to the plain parent. With no current folder, or at the filesystem root, it closes the
	 * screen.
	 */
	private void goParentDir() {
		if (mCurrentDir != null && mCurrentDir.getParent() != null) {
			if (mCurrentDir.getParent().indexOf(DIR_UNCOMPRESS_CACHE) == 0) {
				String foldername = mCurrentDir.getParent().replace(
						DIR_UNCOMPRESS_CACHE, "");
				if (!foldername.contains("/") && foldername.length() > 0) {
					String realFoldername = Utils.Base64DecodeURL(foldername);
					if (!StringUtils.isNUllOrEmpty(realFoldername)) {
						initFileList(realFoldername, 0);
						return;
					}
				}
			}
			initFileList(mCurrentDir.getParent(), 0);
		} else {
			close();
		}
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.go_quit) {
			close();
		} else if (v.getId() == R.id.back) {
			goParentDir();
		} else if (v.getId() == R.id.folder_info) {
			openDirsManager();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 2 is the picture set opened from openDocument or openCompressArchive. Its result
		// is handed to this screen's own caller before finishWithoutData.
		if (requestCode == 2) {
			setResult(resultCode, data);
			finishWithoutData();
		}
		// Request 10 is the gallery picker from openPictures; the picked image's folder comes
		// from the MediaStore DATA column, when it has one.
		if (resultCode == RESULT_OK && requestCode == 10) {
			Uri uri = data.getData();
            ContentResolver cr = this.getContentResolver();
            Cursor c = cr.query(uri, null, null, null, null);
            c.moveToFirst();
            int column = c.getColumnIndex(MediaStore.Images.Media.DATA);
            String photoTemp = column > -1 ? c.getString(column) : null;
            c.close();
            // A picture with no file path has no folder to open.
            File file = photoTemp != null ? new File(photoTemp) : null;
            if (file != null && file.exists()) {				
            	initFileList(file.getParent(), 0);
            }
		}
		// The base class still sees every result, including request 2 after the finish.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Saves the shown folder as the next start path, empties the grid and drops queued thumbnail
	 * tasks before the base close.
	 */
	@Override
	protected void close() {
		DiskImgSizeSoftRefMap.free();
		if (mCurrentDir != null) {
			Utils.writeSetting(this, "SETTING_LAST_PATH_KEY_NAME",
					mCurrentDir.getAbsolutePath());
		}
		if (adapter != null) {
			adapter.clear();
		}
		ThreadPool.getInstance().removeTasks();
		super.close();
	}

	/**
	 * Menu opens the shortcut dialog and Back goes up one folder, closing the screen at the top.
	 * Both return true, so the base class sees neither key.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			openDirsManager();
			break;
		case KeyEvent.KEYCODE_BACK:
			goParentDir();
			break;
		default:
			result = super.onKeyUp(keyCode, event);
			break;
		}
		return result;
	}

	
	/**
	 * Copies the listing and appends it to fil. It then adds one row for each entry whose parent
	 * matches, ignoring case, the parent of fil's first entry; ct numbers only the kept rows. The
	 * caller's list is cleared afterwards, and the grid is invalidated 10 ms later on the handler.
	 */
	protected void addToAdapter(FileInfoList filDecompressed) {
		FileInfoList ftemp = (FileInfoList) filDecompressed.clone();
		
		Iterator<FileInfo> it = ftemp.iterator();
		int ct = 0;
		String currentRealPath = "";
		fil.addAll(ftemp);
		if (fil != null && fil.size() > 0) {
			// initAdapter empties fil first, so this is the new folder's own path.
			currentRealPath = fil.first().mFile.getParent();
		}
		boolean inCompressCacheDir = false;
		if (currentRealPath.contains(DIR_UNCOMPRESS_CACHE)) {
			inCompressCacheDir = true;
		}
		while (it.hasNext()) {

			FileInfo fi = it.next();
			if (fi != null
					&& fi.mFile.getParent().equalsIgnoreCase(currentRealPath)) {

				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm");
				if (fi.isFile()) {
					String path = fi.getAbsolutePath();
					String cachePath = null;

					// Only image files get a cached thumbnail path. Other files show an icon
					// picked by the lower-cased extension, so "x.CBZ" gets the cbz icon, and
					// unknown types keep the loading image.
					if (FileInfoList.isSupportImageExt(path)) {
						cachePath = FileUtils.getCacheImagePath(path,
								null);
					}
					int iconResId = R.drawable.pic_loading;
					if (path.toLowerCase().endsWith(".zip")) {
						iconResId = R.drawable.zip;
					} else if (path.toLowerCase().endsWith(".cbz")) {
						iconResId = R.drawable.cbz;
					} else if (path.toLowerCase().endsWith(".rar")) {
						iconResId = R.drawable.rar;
					} else if (path.toLowerCase().endsWith(".cbr")) {
						iconResId = R.drawable.cbr;
					} else if (path.toLowerCase().endsWith(".umd")) {
						iconResId = R.drawable.umd;
					} else if (path.toLowerCase().endsWith(".pdf")) {
						iconResId = R.drawable.pdf;
					}

					// Inside the decompression cache, rows carry no thumbnail path, and loadImages
					// skips that folder too.
					if(inCompressCacheDir){
						adapterDataList.add(new AdapterData(ct, fi.getName(),
								StringUtils.humanReadableByteCount(
										fi.mFile.length(), true)
										+ "  "
										+ sdf.format(new Date(fi.mFile
												.lastModified())), null, -1,R.drawable.pic_loading,fi.getAbsolutePath()));
					}else{
						adapterDataList.add(new AdapterData(ct, fi.getName(),
								StringUtils.humanReadableByteCount(
										fi.mFile.length(), true)
										+ "  "
										+ sdf.format(new Date(fi.mFile
												.lastModified())), cachePath, -1,iconResId,fi.getAbsolutePath()));
					}
				} else {
					// Folder rows show a folder label and the modified date, with the folder icon.
					adapterDataList.add(new AdapterData(ct, fi.getName(),
							"文件夹  "
									+ sdf.format(new Date(fi.mFile
											.lastModified())), null, -1,R.drawable.folder,fi.getAbsolutePath()));
				}
				ct++;
			}
		}
		filDecompressed.clear();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetInvalidated();		
			}
		},10);
	}
	
	
    /**
     * Rebuilds the shortcut dialog on every call from five fixed entries, pairing title and path
     * by index. The path is stored as the row's desc and read back on click. A missing path shows
     * a toast and leaves the dialog open. The window is sized after show to the screen width
     * divided by 1.2, so a 1080 px screen gives 900 px.
     */
    protected void openDirsManager() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.dirs_manager, null);
		grid = (CustomGridView) view.findViewById(R.id.theme_selector);
		int itemWidth = Utils.dip2px(this, 62);
		grid.setColumnWidth(itemWidth);
		grid.setVerticalSpacing(Utils.dip2px(this, 5));
		grid.setNumColumns(GridView.AUTO_FIT);
        
		String[] titles = {"存储卡","相册", "开卷有益", "布卡漫画", "漫画魔屏"};
		String[] pathes = {Global.SDCARD_ROOT_DIR, "/cemera", Global.SDCARD_ROOT_DIR + "/TorsaZa/BookShelf",Global.SDCARD_ROOT_DIR + "/iBuka/My",Global.SDCARD_ROOT_DIR + "/MHMPComic/cont"};
		AdapterDataList adapterDataList = new AdapterDataList();
		for (int i= 0; i < titles.length; i++) {
			adapterDataList.add(new AdapterData(i, titles[i], pathes[i], null, -1, R.drawable.icon_folder,null));
		}
		CustomAdapter adapter = new CustomAdapter(this, adapterDataList);
		adapterDirs = adapter;
		int[] resIds = {R.id.title, -1, R.id.img, -1};
		adapterDirs.setResIds(R.layout.item_grid_dirs, resIds, R.color.bg_windows);
		dialog = new CustomDialog(this, R.style.NobackDialog);
		dialog.setCancelable(true);
		grid.setModeAndAdapter(CustomGridView.DISPLAY_MODE.NAVIGATION_GRID_0, adapterDirs, false);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, final long id) {				
				final AdapterData data = (AdapterData) adapterDirs.getItem(position);
				if (data != null && !StringUtils.isNUllOrEmpty(data.desc)) {
					String path = data.desc;
					// "/cemera" marks the gallery entry
					if(path.equalsIgnoreCase("/cemera")){
						openPictures();
						dialog.dismiss();
						return;
					}
					if (!FileUtils.fileIsExist(path,
							mContext)) {
						showToast("没有找到该目录");
						return;
					}
					initFileList(path, 0);
				}
				dialog.dismiss();
			}
		});

		dialog.show();
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setLayout((int) (AndroidHardware.getScreenWidth(this)/1.2f), WindowManager.LayoutParams.WRAP_CONTENT);
		dialogWindow.setContentView(view);
    }

	/**
	 * Asks the system for any image type under request 10, which onActivityResult turns into the
	 * image's folder.
	 */
	private void openPictures() {

		Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 10);
	}
	/**
	 * The dialog's width is taken from the screen width when it opens, so an open dialog is
	 * rebuilt to follow the new width.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {	
		super.onConfigurationChanged(newConfig);	
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();	
			openDirsManager();	
		}
	}
    
	/**
	 * Saves the folder of the first listed entry, which is the shown folder; an empty listing
	 * writes nothing.
	 */
	@Override
	protected void onDestroy() {
		if (fil != null && fil.size() > 0) {
			Utils.writeSetting(this, "SETTING_LAST_PATH_KEY_NAME", fil.first().mFile.getParent());
		}
		super.onDestroy();
	}
}
