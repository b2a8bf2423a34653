/*
 * Shows a comic's pages either as a vertically scrolling list or as one zoomable page, and turns
 * taps, long presses, toolbar buttons and volume keys into page moves, mode switches and settings
 * changes. onCreate loads the History and page list on a background thread, then posts to
 * notifyHandler, which builds the interface through initUI only if loading succeeded. List rows
 * are filled by listViewDelayLoading, which wraps an ImgDecoderFitWidthPaging over a FileAccessor,
 * while loadBmp decodes single pages for the zoom view and the crop screen. The History object hs
 * holds the reading position, readIndex, which the list, seekbar, zoom view and bookmarks all read
 * and write; it is saved on stop, on destroy and in the result bundle. Paging, cut mode and manual
 * crop margins are stored per folder, and layout and setting changes are pushed to the loader as
 * events.
 */
package com.torsaza.comic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torsaza.algrithms.ArchiveElement;
import com.torsaza.algrithms.DecompressAccessor;
import com.torsaza.algrithms.IEvent;
import com.torsaza.algrithms.IFileAccess;
import com.torsaza.algrithms.IImgDecoder;
import com.torsaza.algrithms.IListViewDelayLoading;
import com.torsaza.algrithms.Location;
import com.torsaza.algrithms.impl.BmpFile;
import com.torsaza.algrithms.impl.DebugLog;
import com.torsaza.algrithms.impl.FileAccessor;
import com.torsaza.algrithms.impl.ImgDecoderFitWidthPaging;
import com.torsaza.algrithms.impl.ImgSizeCacheManager;
import com.torsaza.algrithms.impl.ListDelayLoadingImpl;
import com.torsaza.algrithms.impl.OnCloseEvent;
import com.torsaza.algrithms.impl.OnLayoutChangedEvent;
import com.torsaza.algrithms.impl.OnScrollStateChangedEvent;
import com.torsaza.algrithms.impl.OnSettingChangedEvent;
import com.torsaza.comic.model.FileInfoList;
import com.torsaza.comic.model.History;
import com.torsaza.comic.model.Paddings;
import com.torsaza.comic.model.Parser;
import com.torsaza.comic.views.CustomDialog;
import com.torsaza.comic.views.DiskImgSoftRefMap;
import com.torsaza.comic.views.ImageZoomView;
import com.torsaza.comic.views.datamodel.PictureAdapter;
import com.torsaza.cropimage.CropImage;
import com.torsaza.manager.AbstractDatabaseHelper;
import com.torsaza.manager.CustomDatabaseHelper;
import com.torsaza.manager.OnlineUpdateService;
import com.torsaza.manager.ToastHelper;
import com.torsaza.pdf.OutlineItem;
import com.torsaza.pdf.PDF;
import com.torsaza.utils.AndroidHardware;
import com.torsaza.utils.FileUtils;
import com.torsaza.utils.Log;
import com.torsaza.utils.StringUtils;
import com.torsaza.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 
 * 阅读器主类
 *
 * 主要功能：
 * 1.展示文件内容
 * 2.用户交互
 * 3.触发文件解码
 *
 */
public class ActivityReader extends BaseActivity implements GestureDetector.OnDoubleTapListener,GestureDetector.OnGestureListener,View.OnClickListener {

	/**
	 * Intent extra under which the caller may pass a serialized ArrayList of Location; when
	 * present, initHS uses it as the page list instead of listing the folder or archive.
	 */
	public static String FILE_LIST_KEY="FILE_LIST_KEY";

	/**
	 * Last state reported by the list's scroll listener; it decides between preloading when idle
	 * and blanking the magnifier while moving.
	 */
	protected int mScrollState;
	
	/**
	 * Set when the magnifier was blanked for a scroll, so that a delayed runnable redraws it once
	 * the list has settled and then clears the flag.
	 */
	protected boolean isMagnifierShownAfterScroll;

	/**
	 * Together with oldLastVisibleItem, holds the visible range seen by onScroll during a scroll;
	 * both go back to -1 when the list becomes idle.
	 */
	protected int oldFirstVisibleItem = -1;

	protected int oldLastVisibleItem = -1;

	private TextView tvProgress;

	private TextView tvComicInfo;

	private TextView tvDirectionStatus;

	private ImageView ivDirectionStatus;

	private TextView tvBrightness;

	private LinearLayout llToolbar1;

	private LinearLayout llToolbar2;

	private LinearLayout llToolbar3;

	private LinearLayout llToolbar4;

	private LinearLayout llMiniToolbars;

	private ImageView ivOriention;

	private ImageView ivModeSwitch;

	private ImageView ivZoomOption;

	private ImageView ivPaging;

	private ImageView ivMag;

	private ImageView ivCutOption;

	private ImageView ivBookmarkManager;

	private ListView list;

	private PictureAdapter adapter;

	/**
	 * Page list behind the adapter; paging() replaces it with a list of half pages, so
	 * hs.readIndex always counts positions in the current list.
	 */
	private ArrayList<Location> locations = null;

	private ImageZoomView mActionView;

	private SeekBar seekbar;

	private SeekBar seekbar_b;

	/**
	 * First visible position and that row's top offset from the previous isListGoDown call; -1 in
	 * the first slot means no sample has been taken yet.
	 */
	private int[] mTopPosition = new int[] { -1, 0 };

	private float mCourrentTouchX = -1;

	private float mCourrentTouchY = -1;

	private GestureDetector mGesture = null;

	private RelativeLayout mMagnifierLayer;

	private ImageView mMagnifier;

	private ViewGroup mMagnifierLayout;

	/**
	 * Rounded bitmap now shown in the magnifier; recycled before each refresh and when the
	 * magnifier is hidden.
	 */
	private Bitmap mMagniferBmp = null;

	/**
	 * Copy of the list's drawing cache that getScreenBitmap reuses while the scroll offset and
	 * first visible row stay unchanged.
	 */
	private Bitmap mLastCachedBmp = null;

	/**
	 * Top of the list's first child when mLastCachedBmp was taken; with lastFirstPosition, a
	 * change forces a new capture.
	 */
	private int lastScrollY = -1;

	private int lastFirstPosition = 0;

	/**
	 * Cleared each time the magnifier is shown, so the global layout listener draws its content
	 * once after the next layout and then sets this back to true.
	 */
	private boolean firstLayout = false;

	private FrameLayout root;

	private History hs;

	/**
	 * Offset between the finger's raw position and the magnifier's margins at ACTION_DOWN, so a
	 * drag keeps the grab point under the finger.
	 */
	private int _xDelta = 0;
	private int _yDelta = 0;

	/**
	 * 1 when the single-page zoom view is the active mode and 0 for the list; read from settings
	 * at start and mapped to the loader's mode by getBrowseMode.
	 */
	private int mMode;
	/**
	 * When 1, volume up and down turn pages in onKeyDown; any other value leaves those keys to the
	 * base class.
	 */
	private int mUseVolumnHotkey;

	/**
	 * Setting keys are built as one of these prefixes plus hs.folderPath, so the paging mode, cut
	 * mode and manual crop margins are kept per folder.
	 */
	public static String MODE_SETTING_PREFIX = "MODE_SETTING_";
	public static String CUT_SETTING_PREFIX = "CUT_SETTING_";
	public static String CUT_PADDINGS_SETTING_PREFIX = "CUT_PADDINGS_SETTING_";

	/**
	 * Created in initViews: imgDecoder reads through fileAccess, listViewDelayLoading uses
	 * imgDecoder to fill list rows, and loadBmp clears imgDecoder's cache after running out of
	 * memory.
	 */
	IFileAccess fileAccess;
	IImgDecoder imgDecoder;
	IListViewDelayLoading listViewDelayLoading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both window requests come before setContentView, since Android refuses
		// requestWindowFeature once content has been set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reader);
		OnlineUpdateService.startService(mContext);
		// Listing a folder or opening an archive can be slow, so it runs off the main thread; the
		// thread only posts messages, and notifyHandler does all view work. Message 114 opens the
		// wait dialog and message 115 carries whether loading succeeded.
		Thread thread = new Thread() {
			public void run() {
				notifyHandler.sendEmptyMessage(114);
				boolean inited = initHS();
				Message msg = notifyHandler.obtainMessage(115);
				msg.obj = inited;
				msg.sendToTarget();
			};
		};
		thread.start();
	}

	/**
	 * The order matters: mMode must be read before views use it, the seekbar and cut button must
	 * exist before initOriention and initAdapter touch them, the zoom view before initAdapter
	 * checks it, the adapter before setSelectionItem reads its count, and switch_mode last since
	 * it needs list, locations and the zoom view.
	 */
	private void initUI(){
		initSettings();
		initToolbars();
		initOriention();
		initMagnifier();
		initImageZoomView();
		initViews();
		initListPosition(true);
		initGlobalEvent();
		initBrowseMode();
	}

	private void initSettings(){
		// Both settings default to 0, meaning volume keys are left alone and the list mode is
		// shown.
		mUseVolumnHotkey=Utils.readSetting(this, "SETTING_USE_VOLUMN_HOTKEY", 0);
		mMode=Utils.readSetting(this, "SETTING_MODE_KEY_NAME", 0);
	}

	private void initBrowseMode(){
		//设置浏览模式
		if(mMode==1) switch_mode();
	}

	/**
	 * 初始化列表位置与预加载图片
	 * @param preLoad
	 */
	private void initListPosition(boolean preLoad) {
		//滚动列表到history记录的位置。
		if(hs!=null)setSelectionItem(hs.readIndex);
		//预加载图片
		if(preLoad){
			// On the last page there is nothing after it, so the three pages before it are queued
			// instead of those after.
			if(hs.readIndex==locations.size()-1){
				preLoadPrevPics(hs.readIndex);
			} else {
				preLoadNextPics(hs.readIndex);
			}
		}
	}

	/**
	 * 初始化history
	 * @return
	 */
	private boolean initHS() {

		// Returns true only when a History came in the intent and a page list was obtained for it;
		// otherwise the handler shows a load failure.
		boolean result = false;

		//从上级Activity传过来的文件夹图片列表
		Serializable locobj = getIntent().getSerializableExtra(FILE_LIST_KEY);

		//要打开的最新图片或者收藏夹。
		Serializable hsobj=getIntent().getSerializableExtra("HISTORY_KEY");
		if(hsobj!=null)hs=(History) hsobj;

		if (hs != null) {

			//若需要展示的为压缩包，则检查压缩包是否已经打开，并且提前打开
			if(hs.loc.isCompressFile()&&!DecompressAccessor.isOpened()){
				// getInstance is called only when isOpened reports no open archive, so
				// getLocations and later page loads on this file find it ready.
				DecompressAccessor.getInstance(hs.loc);
			}

			//若有本路径的文件列表，则直接在本路径的文件列表中读取文件信息，否则获取该文件本身的文件系统信息。
			if(locobj!=null){
				// The caller's list is taken as is, in the caller's order; only a list built here
				// by getLocations gets sorted.
				locations = (ArrayList<Location>) locobj;
			}else{
				locations = getLocations(hs.loc);
				if (locations != null) Collections.sort(locations);
			}

			if (locations != null) result = true;
		}

		return result;
	}



	/** 显示上一张 **/
	private void goPrevPicture() {
		// readIndex is decremented before loading, so it always names the page shown; at index 0
		// only a toast appears.
		if(hs.readIndex - 1 > -1) {
			mActionView.setImageBitmap(loadBmp(--hs.readIndex));
		} else {
			showToast("已经在最前页了...");
		}
	}

	/** 显示下一张 **/
	private void goNextPicture() {
		// Mirrors goPrevPicture: readIndex is incremented before loading, and on the last index
		// only a toast appears.
		if(hs.readIndex + 1 < locations.size()) {
			mActionView.setImageBitmap(loadBmp(++hs.readIndex));
		} else {
			showToast("这本已经看完啦!");
		}
	}

	/**
	 * 初始化图片单格浏览视图
	 */
	private void initImageZoomView(){
		mActionView = (ImageZoomView) findViewById(R.id.action_view);
		// The zoom view reports menu taps, page turns, close, double tap and touch through this
		// listener, and the reader answers by moving hs.readIndex or toggling the toolbars.
		mActionView.setOnActionListener(new ImageZoomView.OnAction() {

			@Override
			public boolean onMenuSwitch(ImageZoomView view) {
				showToolbar(!getToolbarVisibility());
				return true;
			}

			@Override
			public boolean onLoadPrevPic(ImageZoomView view) {
				goPrevPicture();
				return true;
			}

			@Override
			public boolean onLoadNextPic(ImageZoomView view) {
				goNextPicture();
				return true;
			}

			@Override
			public void onClosed(ImageZoomView view) {
				// When the zoom view closes, the list is scrolled to the page that was last shown
				// there.
				setSelectionItem(hs.readIndex);
			}

			@Override
			public void onOpened(ImageZoomView view) {}

			@Override
			public void onDoubleTap(ImageZoomView view){
				// A double tap in the zoom view leads back to the list; the isShown check keeps it
				// from running while the view is hidden.
				if(mActionView.isShown()) switchViewerMode(false, null, null);
			}

			@Override
			public boolean onTouch() {
				if(getToolbarVisibility()) {
					showToolbar(false);
					return false;
				} else {
					return true;
				}
			}
		});
		tvDirectionStatus = (TextView) this.findViewById(R.id.tv_direction_status);
		ivDirectionStatus = (ImageView) this.findViewById(R.id.iv_direction_status);
		String startPosStr = ImageZoomView.StartPos.LEFT_TO_RIGHT.toString();
		// The saved value is the name of a StartPos constant, LEFT_TO_RIGHT by default; valueOf
		// throws IllegalArgumentException if the stored text names no constant.
		startPosStr = Utils.readSetting(this, "SETTING_STARTPOS_KEY_NAME", startPosStr);
		mActionView.setStartPos(ImageZoomView.StartPos.valueOf(startPosStr)); // 默认从左向右
		// Updates the direction icon and label without writing the setting back, since it was just
		// read.
		this.initStartPos(false);
	}

	/**
	 * 添加布局根节点事件
	 */
	private void initGlobalEvent(){
		root = (FrameLayout) this.findViewById(R.id.root);
		final ViewTreeObserver vto = root.getViewTreeObserver();
		// Layout listener acts once per showing of the magnifier: refreshMagnifier needs the
		// magnifier's measured size, which exists only after a layout pass.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if(!firstLayout){
					if(mMagnifierLayout.isShown())refreshMagnifier();
					firstLayout = true;
				}
			}
		});
		//如果是第一次进入应用，则显示一次向导图片
		int first_enter = Utils.readSetting(mContext, "SETTING_FIRST_ENTER_KEY_NAME", 0);
		// A first run shows a full-screen guide over the reader with the toolbars open; tapping it
		// removes it and hides the toolbars. The flag is written at once, so the guide appears
		// only on the first run even if never tapped.
		if(first_enter == 0) {
			showToolbar(true);
			ImageView guideView = new ImageView(this);
			guideView.setImageResource(R.drawable.reader_guide);
			guideView.setScaleType(ImageView.ScaleType.FIT_XY);
			root.addView(guideView);
			guideView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ImageView) v).setImageBitmap(null);
					v.setVisibility(View.GONE);
					root.removeView(v);

					showToolbar(false);
				}
			});
			Utils.writeSetting(mContext, "SETTING_FIRST_ENTER_KEY_NAME", 1);
		}
	}

	/**
	 * 初始化放大镜
	 */
	private void initMagnifier(){
		mMagnifierLayer = (RelativeLayout) findViewById(R.id.mag_layer);
		mMagnifier = (ImageView) findViewById(R.id.magnifier);
		mMagnifierLayout = (ViewGroup) findViewById(R.id.fl_magnifier);
		mMagnifierLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				// Raw screen coordinates are used because the view itself moves during the drag;
				// coordinates relative to it would shift with every move.
				final int X = (int) event.getRawX();
				final int Y = (int) event.getRawY();

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
					// Example: a touch at raw x 300 with leftMargin 200 gives _xDelta 100; moving
					// to raw x 350 then sets leftMargin to 250.
					_xDelta = X - lParams.leftMargin;
					_yDelta = Y - lParams.topMargin;
					break;
				case MotionEvent.ACTION_MOVE:

					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
					layoutParams.leftMargin = X - _xDelta;
					layoutParams.topMargin = Y - _yDelta;
					layoutParams.rightMargin = -250;
					layoutParams.bottomMargin = -250;
					view.setLayoutParams(layoutParams);
					// The magnified content is recaptured at the new margins after every move.
					refreshMagnifier(layoutParams.leftMargin,layoutParams.topMargin);
					break;
				}
				return true;
			}
		});
	}

	/**
	 * 初始化界面上方状态栏与下方Toolbar
	 */
	private void initToolbars(){
		llToolbar1 = (LinearLayout) findViewById(R.id.toolbar_1);
		llMiniToolbars = (LinearLayout) findViewById(R.id.mini_toolbars);
		llToolbar2 = (LinearLayout) findViewById(R.id.toolbar_2);
		llToolbar3 = (LinearLayout) findViewById(R.id.toolbar_3);
		llToolbar4 = (LinearLayout) findViewById(R.id.toolbar_4);
		// All four bars start hidden; showToolbar animates them in.
		llToolbar1.setVisibility(View.GONE);
		llToolbar2.setVisibility(View.GONE);
		llToolbar3.setVisibility(View.GONE);
		llToolbar4.setVisibility(View.GONE);
		llToolbar4.setOnClickListener(this);
		ivOriention = (ImageView) findViewById(R.id.iv_oriention);
		ivOriention.setOnClickListener(this);
		ivModeSwitch = (ImageView) findViewById(R.id.iv_mode_switch);
		ivModeSwitch.setOnClickListener(this);
		ivZoomOption = (ImageView) findViewById(R.id.iv_zoom_option);
		ivZoomOption.setOnClickListener(this);
		ivMag = (ImageView) findViewById(R.id.iv_magnifier);
		ivMag.setOnClickListener(this);
		ivPaging = (ImageView) findViewById(R.id.iv_paging);
		ivPaging.setOnClickListener(this);
		ivBookmarkManager = (ImageView) findViewById(R.id.iv_bookmark_manager);
		ivBookmarkManager.setOnClickListener(this);
		tvProgress = (TextView) findViewById(R.id.tv_progress_status);
		seekbar = (SeekBar) findViewById(R.id.seekbar);
		// Progress is zero-based, so the maximum is one less than the page count; initAdapter
		// later resets it to locations.size()-1, which differs once pages are split.
		seekbar.setMax(hs.totalNums-1);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int posIndex = seekBar.getProgress();
				// The list only jumps on release; while dragging, onProgressChanged just updates
				// the label, so the list is not repositioned on every tick.
				hs.readIndex = posIndex;
				setSelectionItem(hs.readIndex);
				refreshStatus();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label's total is max+1, the page count, matching the zero-based progress.
				if(fromUser) refreshProgressStatus(progress, seekBar.getMax()+1);
			}
		});
		tvBrightness = (TextView) this.findViewById(R.id.tv_brightness_status);
		seekbar_b = (SeekBar) findViewById(R.id.seekbar_b);
		seekbar_b.setMax(100);
		// The system brightness is the default when no value is saved; the slider runs from 0 to
		// 100.
		int brightness = AndroidHardware.getScreenBrightness(this);
		brightness=Utils.readSetting(this, "SETTING_BRIGHTNESS_KEY_NAME", brightness);
		refreshBrightnessStatus(brightness);
		seekbar_b.setProgress(brightness);
		seekbar_b.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) refreshBrightnessStatus(progress);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// A release at 0 is raised to 1 before saving, and refreshBrightnessStatus ignores
				// 0, so the slider never darkens the screen fully.
				if(seekBar.getProgress()<=0)seekBar.setProgress(1);
				Utils.writeSetting(mContext, "SETTING_BRIGHTNESS_KEY_NAME", seekBar.getProgress());
			}
		});
		tvComicInfo=(TextView) this.findViewById(R.id.tv_comic_info);
		ivCutOption = (ImageView) findViewById(R.id.iv_cut);
		ivCutOption.setOnClickListener(this);
	}

	/**
	 * 初始化横竖屏显示模式
	 */
	private void initOriention(){
		int flag;
		// Any saved value other than PORTRAIT, including none, gives landscape.
		if (Utils.readSetting(this, "SETTING_SCREEN_ORIENTATION_KEY_NAME", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			flag = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;//竖直
		} else {
			flag = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;//水平
		}
		this.setRequestedOrientation(flag);
	}

	/**
	 * 初始化viewer列表与适配器
	 * (listViewDelayLoading,fileAccess)
	 */
	private void initViews(){

		//设置pdf解码器
		if(hs.loc.isPdf())PDF.setApplicationContext(this);

		list = (ListView) findViewById(R.id.list);

		//初始化图像解码器
		fileAccess=new FileAccessor();
		// The decoder chain is built before the first layout event, which tells the loader the
		// browse mode, screen size and density before any row is requested.
		imgDecoder=new ImgDecoderFitWidthPaging(fileAccess);

		//初始化列表异步加载适配器
		listViewDelayLoading=new ListDelayLoadingImpl(imgDecoder,list);
		listViewDelayLoading.notify(
				new OnLayoutChangedEvent(
						getBrowseMode(),
						AndroidHardware.getDisplayMetrics(this).widthPixels,
						AndroidHardware.getDisplayMetrics(this).heightPixels,
						AndroidHardware.getDpi(this)
						));

		//初始化剪切方式，根据文件类型与设备类型（平板或者手机）设置默认剪切模式
		int cutOptionSel = Utils.readSetting(mContext,
				CUT_SETTING_PREFIX + hs.folderPath,
				(hs.loc.isPdf()&&!AndroidHardware.isTabletDevice(this)) ? 1 : 0);

		//获取剪切边缘数数据缓存,并应用剪切方式
		String paddingStr = Utils.readSetting(mContext, CUT_PADDINGS_SETTING_PREFIX + hs.folderPath, "");
		// Saved manual crop margins are restored first, so applyCutOption can send them if the
		// saved mode is 3.
		mPaddings.fromString(paddingStr);
		// With init true, the cut mode goes to the loader and an open archive without the reload
		// path taken after a user change.
		applyCutOption(cutOptionSel, true, mPaddings);

		//ListView自定义设置
		list.setCacheColorHint(Color.WHITE); //关闭拖动的残影
		list.setBackgroundColor(Color.WHITE);

		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				ActivityReader.this.mScrollState=scrollState;

				// The event is a shared instance from STATES, indexed by the scroll state (0 idle,
				// 1 touch scroll, 2 fling), and is reused with the new visible range each time.
				OnScrollStateChangedEvent e = OnScrollStateChangedEvent.STATES[scrollState];
				e.setVisiblePositions(
						view.getFirstVisiblePosition(),
						view.getLastVisiblePosition()
						);
				listViewDelayLoading.notify(e);

				if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

					//预加载上下的图片
					int firstVisibleItem = list.getFirstVisiblePosition();
					int lastVisibleItem = list.getLastVisiblePosition();
					int preLoadingNum=3;
					// Example: last visible row 10 in a list of 20 queues rows 13, 12 and 11 with
					// delays 400, 200 and 0 ms, so the nearest row loads first; with 12 rows the
					// end is clamped to 11 and only row 11 is queued.
					int preEndItem=lastVisibleItem+preLoadingNum;
					if(preEndItem>locations.size()-1)preEndItem=locations.size()-1;
					long delay=200;
					if(isListGoDown(list)){
						for (int i=preEndItem;i>0;i--){
							if(i<lastVisibleItem+1)break;
							Location loc = locations.get(i);
							DebugLog.e("预加载下一张", i + "", loc);
							listViewDelayLoading.preLoad(i, loc,(i-lastVisibleItem-1)*delay);
						}
					} else {
						// Example: first visible row 5 queues rows 4, 3 and 2 with delays 200, 400
						// and 600 ms; the start is clamped at row 0.
						int preStartItem = firstVisibleItem - preLoadingNum;
						if(preStartItem < 0) preStartItem = 0;
						for (int i = firstVisibleItem - 1; i >= preStartItem; i--) {
							if(i>=locations.size())break;
							Location loc = locations.get(i);
							DebugLog.e("预加载上一张", i + "", loc);
							//最前边的图片先加载
							listViewDelayLoading.preLoad(i, loc,(firstVisibleItem-i)*delay);
						}
					}
					oldFirstVisibleItem = oldLastVisibleItem = -1;

					//滚动后显示放大镜
					if(isMagnifierShownAfterScroll){
						// The magnifier is redrawn 600 ms after the list stops, so the capture
						// shows the settled rows.
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(mMagnifierLayout.isShown())refreshMagnifier();
								isMagnifierShownAfterScroll = false;
							}
						}, 600);
					}
				} else {
					// While scrolling the magnifier is blanked, since its captured image no longer
					// matches the rows under it.
					if(mMagnifierLayout.isShown()){
						mMagnifier.setImageBitmap(null);
						isMagnifierShownAfterScroll=true;
					}
					//隐藏状态栏
					if(getToolbarVisibility()) {
						showToolbar(false);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if(visibleItemCount >= 0) {
					oldLastVisibleItem = firstVisibleItem + visibleItemCount;
					oldFirstVisibleItem = firstVisibleItem;
				}
			}
		});


		//初始化adapter
		int pagingMode = Utils.readSetting(mContext, MODE_SETTING_PREFIX+hs.folderPath, -1);
		initAdapter(pagingMode,pagingMode);

		//手势监测器
		if(mGesture==null) {
			// The detector is created once; the activity serves as both tap and gesture listener,
			// and long presses open the magnifier.
			mGesture = new GestureDetector(this, this);
			mGesture.setIsLongpressEnabled(true);
		}

		//滑动屏幕翻页实现
		list.setOnTouchListener(new View.OnTouchListener() {
			// Every touch on the list goes through the detector, which drives taps, double taps
			// and long presses.
			public boolean onTouch(View v, MotionEvent event) {
				return mGesture.onTouchEvent(event);
			}
		});
	}

	/**
	 * 根据ImageZoomView（图片单格式浏览模式）显示与否确定异步加载器的浏览模式
	 * @return
	 */
	private int getBrowseMode(){
		// The loader receives 2 while the zoom mode is active and 0 in list mode.
		return (mMode == 1 ? 2 : 0);
	}

	/**
	 * A non-negative order re-pages locations and rebuilds the adapter. Moving from unpaged to
	 * paged doubles readIndex, and back halves it: unpaged index 7 becomes 14, the first half of
	 * that page, and 14 or 15 both return to 7. Switching between orders 1 and 2 keeps the index,
	 * since paging keeps each pair's slots.
	 */
	private void initAdapter(int oldOrder,int order){
		if(order>-1){//clone,and paging
			locations=paging(locations, order);
			listViewDelayLoading.notify(
					new OnLayoutChangedEvent(
							getBrowseMode(),
							AndroidHardware.getDisplayMetrics(this).widthPixels,
							AndroidHardware.getDisplayMetrics(this).heightPixels,
							AndroidHardware.getDpi(this)
							));
		}
		adapter = new PictureAdapter(locations,listViewDelayLoading,this);
		list.setAdapter(adapter);

		seekbar.setMax(locations.size()-1);
		seekbar.invalidate();

		//由分页、不分页模式相互转化的话，转化readIndex的位置
		if(oldOrder!=order){
			if(oldOrder==0&&order!=0)hs.readIndex*=2;
			if(oldOrder!=0&&order==0)hs.readIndex/=2;
			initListPosition(false);//滚动列表到模式切换前阅读的位置
		}

		//在单图浏览模式页面展示相应页面
		if(mActionView.isShown()) mActionView.setImageBitmap(loadBmp(hs.readIndex));

		//在分页模式下，阅读顺序与分页方向保持一致
		if (order == 1 && mActionView.getStartPos().equals(ImageZoomView.StartPos.RIGHT_TO_LEFT) ||
				order == 2 && mActionView.getStartPos().equals(ImageZoomView.StartPos.LEFT_TO_RIGHT)) {
			mActionView.switchStartPos();
			initStartPos(true);
		}
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStop(){
		// Mode, position and history are saved each time the activity leaves the screen, so
		// progress survives even if it is never destroyed.
		saveBrowseModeSetting();
		updateHs();
		Utils.saveHistory(hs, mContext);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		//更新、储存history，DecompressAccessor，ListViewDelayLoader,占用内存资源的对象
		saveBrowseModeSetting();
		updateHs();
		long sttime = System.currentTimeMillis();
		Utils.saveHistory(hs, mContext);
		Log.e("saveHistory time:", "time " + (System.currentTimeMillis() - sttime));
		if (listViewDelayLoading != null)
			listViewDelayLoading.notify(new OnCloseEvent());
		DecompressAccessor.closeService();
		ImgSizeCacheManager.clearSizeCache();
		System.gc();
		super.onDestroy();
	}

	/**
	 * For an archive, every entry gets a running index, including non-image entries that are then
	 * dropped, so each kept Location's index is its archive position; for a file, its sibling
	 * files with a supported image extension are listed. Null comes back when the archive lists
	 * nothing or the folder cannot be listed.
	 */
	private ArrayList<Location> getLocations(Location loc) {

		ArrayList<Location> locs = null;

		if (loc.isCompressFile()) {
			ArchiveElement[] archives = DecompressAccessor.getInstance(hs.loc).openList();
			if (archives != null && archives.length != 0) {
				locs = new ArrayList<Location>();
				int index = 0;
				for (ArchiveElement element : archives) {
					Location locnew = new Location(loc.path, element.filename, "",index++);
					if (locnew.isImageFile()) locs.add(locnew);
				}
			}
		} else {
			File file = new File(loc.path);
			File parent = file.getParentFile();
			FileFilter mFilter = new FileFilter() {
				@Override
				public boolean accept(File file) {
					if (file.isDirectory())
						return false;
					String filename = file.getAbsolutePath().toLowerCase();
					return file.isFile() && FileInfoList.isSupportImageExt(filename);
				}
			};
			File[] files = parent.listFiles(mFilter);
			if (files != null) {
				locs = new ArrayList<Location>();
				for (File f : files)
					locs.add(new Location(f.getAbsolutePath(), "", ""));
			}
		}
		return locs;
	}

	/**
	 * Returns the first visible position and that row's top, or {0, 0} when the list has no rows.
	 */
	private int[] getScrollTopPos(AbsListView list) {
		int[] r = new int[2];
		if(list != null && list.getChildCount()>0) {
			r[0] = list.getFirstVisiblePosition();
			r[1] = list.getChildAt(0).getTop();
		}
		return r;
	}

	/**
	 * The list moves up when the same first row's top grew or the first position fell; anything
	 * else, including no movement, counts as down. Example: previous {5, -120} and now {5, -40}
	 * means content moved down, so false. The first call compares the sample to itself and returns
	 * true.
	 */
	protected boolean isListGoDown(AbsListView list) {
		int[] topPosition = getScrollTopPos(list);
		if(mTopPosition[0] == -1) mTopPosition = topPosition;
		boolean goDown = true;
		if(topPosition[0] == mTopPosition[0] && topPosition[1] > mTopPosition[1]) {
			goDown = false;
		}
		if(topPosition[0] < mTopPosition[0]) {
			goDown = false;
		}

		mTopPosition = topPosition;
		return goDown;
	}


	public void show(View view,int aniRes) {
		show(view,aniRes,0);
	}


	/**
	 * A duration of 0 keeps the duration defined in the animation resource.
	 */
	public void show(View view,int aniRes,int duration) {
		Animation ani = AnimationUtils.loadAnimation(getApplicationContext(), aniRes);
		if(duration!=0)ani.setDuration(duration);
		if (ani != null) {
			view.startAnimation(ani);
		}
		view.setVisibility(View.VISIBLE);
	}


	public void hide(View view,int aniRes) {
		hide(view,aniRes,0);
	}

	/**
	 * Only a visible view is animated out, so hiding an already hidden bar replays nothing.
	 */
	public void hide(View view,int aniRes,int duration) {
		if (view.getVisibility() == View.VISIBLE) {
			Animation ani = AnimationUtils.loadAnimation(getApplicationContext(), aniRes);
			if(duration!=0)ani.setDuration(duration);
			if (ani != null) {
				view.startAnimation(ani);
			}
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * i must be a valid index in locations.
	 */
	protected Bitmap loadBmp(int i) {
		Location loc = locations.get(i);
		return loadBmp(loc);
	}

	/**
	 * For an archive entry the page is read from its extracted outer path; extraction runs only
	 * when that file is not yet on disk. A fresh OnSettingChangedEvent(false) is sent before
	 * extraction and the reader's own mOnSettingChangedEvent after it, so the archive keeps the
	 * reader's cut setting for later work.
	 */
	protected Bitmap loadBmp(Location loc) {
		Bitmap bmp = null;
		if (loc != null) {
			String picPath = loc.path;
			File extracted = null;
			if (loc.isCompressFile()) {
				picPath = DecompressAccessor.getOuterPath(loc);
				if (!FileUtils.fileIsExist(picPath,this)) {
					openWaitDlg("正在解压文件...");
					IEvent event = new OnLayoutChangedEvent(
								getBrowseMode(),
								AndroidHardware.getDisplayMetrics(this).widthPixels,
								AndroidHardware.getDisplayMetrics(this).heightPixels,
								AndroidHardware.getDpi(this)
							);
					IEvent event2 = new OnSettingChangedEvent(false);
					int tryCount = 0;
					// Extraction is tried at most three times (tryCount 0, 1, 2). After an
					// OutOfMemoryError the decoder cache is cleared before the next try. If all
					// tries fail, extracted stays null and the disk cache is used instead.
					while (extracted == null) {
						if (tryCount++ > 2)
							break;
						try {
							DecompressAccessor.getInstance(loc).notify(event);
							DecompressAccessor.getInstance(loc).notify(event2);
							extracted = DecompressAccessor.getInstance(loc).extractFile(loc);
							if (mOnSettingChangedEvent != null) {
								DecompressAccessor.getInstance(loc).notify(mOnSettingChangedEvent);
							}
						} catch (OutOfMemoryError e) {
							imgDecoder.clearCache();
							System.gc();
							e.printStackTrace();
						}
					}
					closeWaitDlg();
				}
			}
			// An extracted BmpFile carries its bitmap directly; otherwise the image is read by
			// path through DiskImgSoftRefMap.
			if (extracted instanceof BmpFile) {
				bmp = ((BmpFile) extracted).bmp;
			} else {
				bmp=DiskImgSoftRefMap.get(picPath, true);
			}

			//处理两页合一页的图片，裁取合适的图片
			if(bmp!=null&&loc.getPageNo()!=0){
				int newWidth=bmp.getWidth();
				int newHeight=bmp.getHeight();
				float scaleHeight=1.0f;
				float scaleWidth=1.0f;
				int x=0;
				int y=0;
				int w=bmp.getWidth();
				int h=bmp.getHeight();
				int pageNo=loc.getPageNo();
				if(pageNo!=0){
					scaleWidth=1.0f;
					scaleHeight=1.0f;
					w=(int) (newWidth/2.0f);
					if(pageNo==2){
						x=w;
						y=0;
					}
				}
				// 创建操作图片用的matrix对象
				Matrix matrix = new Matrix();
				// 缩放图片动作
				matrix.postScale(scaleWidth, scaleHeight);
				if(scaleHeight==1.0f){
					boolean outofmemory=false;
					do{
						try {
							// Once the half is made, the full bitmap is recycled and the half is
							// stored under loc.toString(), the key startPhotoZoom and
							// onActivityResult use.
							Bitmap pageBmp = Bitmap.createBitmap(bmp, x, y, w, h, matrix,true);
							if(pageBmp!=null){
								bmp.recycle();
								DiskImgSoftRefMap.put(loc.toString(), pageBmp);
								return pageBmp;
							}
						} catch (OutOfMemoryError e) {
							DebugLog.i("streamToBitmapFitWidth", "主动触发GC ");
							// The flag flips on each OutOfMemoryError: the first one sets it true,
							// so the loop sleeps and retries; a second sets it false and ends the
							// loop. After that the source bitmap is recycled and null is returned.
							outofmemory = !outofmemory;
							System.gc();
							e.printStackTrace();
							try {
								if(outofmemory)Thread.sleep(50);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							continue;
						} catch (Exception e) {
							outofmemory = false;
							e.printStackTrace();
							break;
						} catch (Error e) {
							outofmemory = false;
							e.printStackTrace();
							break;
						}
					}while(outofmemory);
					if (bmp != null) {
						bmp.recycle();
						bmp = null;
					}
				}
			}
		}
		return bmp;
	}

	/**
	 * The list counts as paged when its first item has a page number; an empty list does not.
	 */
	private boolean isPagingMode(){
		return locations.size()>0&&locations.get(0).getPageNo()>0;
	}

	/**
	 * Page sent to the crop screen; set only when a bitmap loaded, so a result without a page is
	 * not applied.
	 */
	private Location mCropLoc = null;

	/**
	 * Manual crop margins as fractions of image width and height, restored per folder in
	 * initViews.
	 */
	private Paddings mPaddings = new Paddings();

	/**
	 * The starting crop frame comes from the saved margins, mirrored for a right half page by
	 * getReserveHClipRect, or else from PDF.getClipRect. Left and top at 0 or below are sent as
	 * 10. The bitmap is stored under the same key passed as image-path, and request code 3 is
	 * matched in onActivityResult.
	 */
	public void startPhotoZoom(int index) {
		mCropLoc=null;
		if(index>=0&&index<locations.size()){
			Location loc=locations.get(index);
			Bitmap bmp = loadBmp(loc);
			if(bmp!=null){
				DiskImgSoftRefMap.put(loc.toString(), bmp);
				mCropLoc=loc;
				Rect cropRect = null;
				if (mPaddings.isInit()) {
					if (loc.getPageNo() == 2) {
						cropRect = mPaddings.getReserveHClipRect(bmp.getWidth(), bmp.getHeight());
					} else {
						cropRect = mPaddings.getClipRect(bmp.getWidth(), bmp.getHeight());
					}
				} else {
					cropRect = PDF.getClipRect(bmp);
				}
				Intent intent = new Intent(this,CropImage.class);
				intent.putExtra("return-rect", true);
				intent.putExtra("image-path", loc.toString());
				if (cropRect != null) {
					intent.putExtra("outputX", cropRect.left > 0 ? cropRect.left : 10);
					intent.putExtra("outputY", cropRect.top > 0 ? cropRect.top : 10);
					intent.putExtra("outputEndX", cropRect.right);
					intent.putExtra("outputEndY", cropRect.bottom);
				}
				intent.putExtra("scale", true);
				startActivityForResult(intent, 3);
			}
		}
	}

	/**
	 * Converts the returned crop rectangle to fractions of the cached bitmap. Example: width 1000
	 * with crop left 50 and right 900 gives left 0.05 and right 0.10. For a right half page left
	 * and right are swapped, so margins are stored as for a left page and mirrored back when used.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 3) {
			if (data != null) {
				Rect rctCrop = data.getExtras().getParcelable("rect");
				if (rctCrop != null && mCropLoc != null) {
					Bitmap bmp = DiskImgSoftRefMap.get(mCropLoc.toString(),false);
					if (bmp != null) {
						Rect rctBmp = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
						float padding_left = (float) rctCrop.left / (float) rctBmp.width();
						float padding_right = (float) (rctBmp.width() - rctCrop.right) / (float) rctBmp.width();
						float padding_top = (float) rctCrop.top / (float) rctBmp.height();
						float padding_bottom = (float) (rctBmp.height() - rctCrop.bottom) / (float) rctBmp.height();
						if (mCropLoc.getPageNo() == 2) {
							mPaddings.set(padding_right, padding_top, padding_left, padding_bottom);
						} else {
							mPaddings.set(padding_left, padding_top, padding_right, padding_bottom);
						}
						// Mode 3 is applied even when it is already the stored mode, since
						// applyCutOption only skips repeats of other modes.
						applyCutOption(3, false, mPaddings);
					}
				}
			}
		}
	}

	protected void saveBrowseModeSetting() {
		// Before the file has loaded no mode is shown, so the stored one stays.
		if (mActionView == null)
			return;
		Utils.writeSetting(this, "SETTING_MODE_KEY_NAME", mActionView.isShown() ? 1
				: 0);
	}

	/**
	 * The index wraps over the three icons, so index 3 shows the first one again.
	 */
	protected void switchZoomOptionsIc(int scalingFactorIndex) {
		int[] resids = new int[] { R.drawable.ic_zp_ori, R.drawable.ic_zp_fit,
				R.drawable.ic_zp_2x };
		ivZoomOption.setImageResource(resids[scalingFactorIndex % resids.length]);
	}

	/**
	 * Index 0 is left to right and index 1 right to left, matching initStartPos.
	 */
	public final String[] startPosStr = new String[] { "阅读顺序(左->右)", "阅读顺序(左<-右)" };

	/**
	 * Any start position other than RIGHT_TO_LEFT shows the left-to-right icon and label; save
	 * true also stores the setting.
	 */
	private void initStartPos(boolean save) {
		int resid = R.drawable.ds_left_to_right;
		String text = startPosStr[0];
		ImageZoomView.StartPos startPos = mActionView.getStartPos();
		if (startPos.equals(ImageZoomView.StartPos.RIGHT_TO_LEFT)) {
			resid = R.drawable.ds_right_to_left;
			text = startPosStr[1];
		}
		ivDirectionStatus.setImageResource(resid);
		tvDirectionStatus.setText(text);
		if (save)
			Utils.writeSetting(mContext, "SETTING_STARTPOS_KEY_NAME", startPos.toString());
	}

	/**
	 * Zero or negative values are ignored, so neither the label nor the screen is set to them.
	 */
	protected void refreshBrightnessStatus(int progress) {
		if(progress>0){
			tvBrightness.setText(String.valueOf(progress));
			AndroidHardware.setScreenBrightness(this, progress);
		}
	}

	private void switchMagnifier() {
		if (mMagnifierLayout.isShown()) {
			setMagnifierVisibility(false);
		} else {
			setMagnifierVisibility(true);
		}
	}

	/**
	 * Showing clears firstLayout so the layout listener draws the content after the next layout.
	 * Hiding recycles the screen capture, and detaches the magnified image from its ImageView
	 * before recycling it, so the view never draws a recycled bitmap.
	 */
	private void setMagnifierVisibility(boolean visible) {
		if(visible)firstLayout = false;
		if (visible) {
			mMagnifierLayout.setVisibility(View.VISIBLE);
			mMagnifierLayer.setVisibility(View.VISIBLE);
		} else {
			if (mLastCachedBmp != null && !mLastCachedBmp.isRecycled()) {
				mLastCachedBmp.recycle();
				mLastCachedBmp = null;
			}
			mMagnifierLayout.setVisibility(View.GONE);
			mMagnifierLayer.setVisibility(View.GONE);
			mMagnifier.setImageBitmap(null);
			if (mMagniferBmp != null && !mMagniferBmp.isRecycled()) {
				mMagniferBmp.recycle();
				mMagniferBmp = null;
			}
		}
	}

	/**
	 * Centres a 175 dp square on the given point. Example: if 175 dp is 350 px, a press at (500,
	 * 400) sets margins (325, 225).
	 */
	public void moveMagnifier(int x, int y) {
		int w = Utils.dip2px(mContext, 175);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMagnifierLayout.getLayoutParams();
		layoutParams.leftMargin = x - w / 2;
		layoutParams.topMargin = y - w / 2;
		mMagnifierLayout.setLayoutParams(layoutParams);
	}

	protected void refreshMagnifier() {
		RelativeLayout.LayoutParams ly = (RelativeLayout.LayoutParams) mMagnifierLayout.getLayoutParams();
		refreshMagnifier(ly.leftMargin, ly.topMargin);
	}

	/**
	 * The source square is the magnifier's measured width divided by 1.5 and centred on its
	 * centre, so content shows at 1.5 times. Example: a 300-pixel magnifier at (100, 100) has
	 * centre (250, 250) and captures 150 to 350, a 200-pixel square; only the width is used, so
	 * the capture is square.
	 */
	public void refreshMagnifier(int x, int y) {
		DebugLog.e("move x y", "x:" + x + ",y:" + y);
		int width = mMagnifier.getMeasuredWidth();
		int height = mMagnifier.getMeasuredHeight();
		int cx = x + width / 2;
		int cy = y + height / 2;
		float scale = 1.5f;
		Rect rect = new Rect();
		rect.left = (int) (cx - width / scale / 2.0f);
		rect.top = (int) (cy - height / scale / 2.0f);
		rect.right = (int) (cx + width / scale / 2.0f);
		rect.bottom = (int) (cy + height / scale / 2.0f);
		int w = rect.width();
		x = rect.left;
		y = rect.top;
		if (mMagniferBmp != null) {
			mMagniferBmp.recycle();
			mMagniferBmp = null;
		}
		// The old image was recycled just before, so a failed capture leaves the magnifier without
		// content rather than stale.
		mMagniferBmp = getScreenBitmap(list, x, y, w, w);
		if (mMagniferBmp != null && !mMagniferBmp.isRecycled()) {
			mMagniferBmp = FileUtils.getRoundedCornerBitmap(mMagniferBmp, 100f);
			mMagnifier.setImageBitmap(mMagniferBmp);
		}
	}

	/**
	 * Cuts a width by height square from a capture of the list, taking a new capture only when the
	 * scroll offset or first row changed. The list must have at least one child. When no part of
	 * the square lies on the capture, the magnifier is cleared and null is returned.
	 */
	public Bitmap getScreenBitmap(ListView view, int xx, int yy, int width, int height) {
		Bitmap result = null;
		if (width > 0 && height > 0) {
			int padding_left = 0, padding_top = 0;
			int x = xx, y = yy;
			boolean paddingLeft = false;
			boolean paddingTop = false;
			boolean paddingRight = false;
			boolean paddingBot = false;
			Bitmap newBmp = null;
			// Negative start points are clamped to 0 and remembered, so the cut can be shifted
			// back into place on a padded bitmap below.
			if (xx < 0) {
				paddingLeft = true;
				x = 0;
			}
			if (yy < 0) {
				paddingTop = true;
				y = 0;
			}
			boolean cacheChanged = false;
			int scrolly = view.getChildAt(0).getTop();
			if (mLastCachedBmp == null || mLastCachedBmp.isRecycled() || lastScrollY != scrolly || lastFirstPosition != view.getFirstVisiblePosition()) {
				cacheChanged = true;
				lastScrollY = scrolly;
				lastFirstPosition = view.getFirstVisiblePosition();
				view.destroyDrawingCache();
				if (mLastCachedBmp != null && !mLastCachedBmp.isRecycled()) {
					mLastCachedBmp.recycle();
					mLastCachedBmp = null;
				}
				view.setDrawingCacheEnabled(true);
				view.buildDrawingCache();
				Bitmap cachedBmp = view.getDrawingCache();
				// A copy is kept because the drawing cache belongs to the list and is destroyed
				// right after.
				mLastCachedBmp = Bitmap.createBitmap(cachedBmp);
				cachedBmp.recycle();
				view.destroyDrawingCache();
				view.setDrawingCacheEnabled(false);
			}
			newBmp = mLastCachedBmp;
			if (xx + width > newBmp.getWidth()) {
				paddingRight = true;
			}
			if (yy + height > newBmp.getHeight()) {
				paddingBot = true;
			}
			// The cut is trimmed to the capture's edges; example: x 900 with width 200 on a
			// 1000-pixel capture takes 100 pixels.
			int w = Math.min(width, newBmp.getWidth() - x);
			int h = Math.min(height, newBmp.getHeight() - y);
			if (w > 0 && h > 0) {
				result = Bitmap.createBitmap(newBmp, x, y, w, h);
				// A cut that crossed an edge is drawn onto a full-size RGB_565 bitmap offset by
				// the clamped amount. Example: xx of -40 draws the cut at x 40, leaving a 40-pixel
				// empty strip on the left.
				if (paddingLeft || paddingTop || paddingBot || paddingRight) {
					padding_left = paddingLeft ? xx : 0;
					padding_top = paddingTop ? yy : 0;
					Canvas canvas = new Canvas();
					Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
					canvas.setBitmap(bmp);
					canvas.drawBitmap(result, -padding_left, -padding_top, null);
					result.recycle();
					if (cacheChanged)
						view.destroyDrawingCache();
					result = bmp;
				}
			} else {
				mMagnifier.setImageBitmap(null);
				view.destroyDrawingCache();
				view.setDrawingCacheEnabled(false);
			}
		}
		return result;
	}


	/**
	 * The first bar's visibility stands for the whole toolbar set.
	 */
	boolean getToolbarVisibility(){
		return llToolbar1!=null&&llToolbar1.getVisibility()==View.VISIBLE;
	}

	void showToolbar(boolean show){
		if(show){
			// In list mode the index is taken from the first visible row before the status is
			// drawn, once the list has laid out its rows (on the first run the guide shows the
			// toolbars before that, and the saved index stands).
			if(!mActionView.isShown() && list.getChildCount() > 0)
				hs.readIndex = list.getFirstVisiblePosition();
			refreshStatus();
			llMiniToolbars.setVisibility(View.VISIBLE);
			// The bars slide in with staggered durations; the reading-direction bar appears only
			// in the zoom view.
			show(llToolbar1, R.anim.menu_enter);
			show(llToolbar2, R.anim.caption_bar_enter_h, 360);
			show(llToolbar3, R.anim.caption_bar_enter_h, 610);
			if (mActionView.isShown()) show(llToolbar4, R.anim.caption_bar_enter_h, 660);
		}else{
			hide(llToolbar1, R.anim.menu_exit);
			hide(llToolbar2, R.anim.caption_bar_exit_h, 400);
			hide(llToolbar3, R.anim.caption_bar_exit_h, 200);
			if (mActionView.isShown()) hide(llToolbar4, R.anim.caption_bar_exit_h, 120);
			llMiniToolbars.setVisibility(View.GONE);
		}
	}

	/**
	 * The centre area is the middle half of the list in both directions. Example: an 800 by 1200
	 * list gives 200 to 600 across and 300 to 900 down. With toolbars open any tap just closes
	 * them; a centre tap opens them; elsewhere the upper half scrolls back one screen and the
	 * lower half forward.
	 */
	protected boolean handleSingleTap(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		mCourrentTouchX = x;
		mCourrentTouchY = y;
		float quarterWidth = list.getMeasuredWidth() / 4;
		float quarterHeight = list.getMeasuredHeight() / 4;
		RectF rectF = new RectF(quarterWidth, quarterHeight, quarterWidth + 2 * quarterWidth, quarterHeight + 2 * quarterHeight);

		//判断是中心点的点击范围，如果是点击中心点，则显示顶部、底部状态栏，若非点击中心点，则选择翻页

		if(getToolbarVisibility()){
			showToolbar(false);
			return true;
		}
		else if(rectF.contains(x, y)) {
			showToolbar(!getToolbarVisibility());
			return true;
		} else {
			boolean ifGoNext = true;
			//响应点击事件，滚动
			if(y < list.getMeasuredHeight() / 2) ifGoNext = false;
			scrollOneScreenPage(ifGoNext);
		}
		return false;
	}

	/**
	 * The cut option is hidden in portrait or while the zoom view shows; initOriention calls this
	 * after initToolbars has found the button.
	 */
	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		super.setRequestedOrientation(requestedOrientation);
		if(requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || (mActionView!=null&&mActionView.isShown()))
			ivCutOption.setVisibility(View.GONE);
		else
			ivCutOption.setVisibility(View.VISIBLE);
	}

	/**
	 * 转换横竖屏显示模式，保存设置选项
	 */
	private void switchOriention() {
		// Toggles between portrait and landscape only; any other current value becomes portrait.
		// The choice is saved and the new layout is sent to the loader.
		int flag = this.getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		setRequestedOrientation(flag);
		Utils.writeSetting(this, "SETTING_SCREEN_ORIENTATION_KEY_NAME", flag);
		this.showToolbar(false);
		listViewDelayLoading.notify(
				new OnLayoutChangedEvent(
						getBrowseMode(),
						AndroidHardware.getDisplayMetrics(this).widthPixels,
						AndroidHardware.getDisplayMetrics(this).heightPixels,
						AndroidHardware.getDpi(this)
						));
	}

	/**
	 * Opening the zoom view sets mMode and tells the loader before hiding the list, clears the
	 * previous image before loading the new page, and hides the magnifier since it captures the
	 * list. Closing acts only while the zoom view shows, frees the DiskImgSoftRefMap images and
	 * restores the list buttons, showing the cut option only outside portrait as
	 * setRequestedOrientation does.
	 */
	private void switchViewerMode(boolean showViewer, String imgUri, Location loc) {
		if (showViewer) {
			ToastHelper.show(mContext, "漫游模式", R.drawable.icon_man, 700,Gravity.CENTER);
			mMode=1;
			listViewDelayLoading.notify(
					new OnLayoutChangedEvent(
							getBrowseMode(),
							AndroidHardware.getDisplayMetrics(this).widthPixels,
							AndroidHardware.getDisplayMetrics(this).heightPixels,
							AndroidHardware.getDpi(this)
							));
			System.gc();
			list.setVisibility(View.GONE);
			mActionView.setVisibility(View.VISIBLE);
			mActionView.requestLayout();
			mActionView.setImageBitmap(null);
			if (getToolbarVisibility()) llToolbar4.setVisibility(View.VISIBLE);
			mActionView.setImageBitmap(loadBmp(loc));
			if (mMagnifierLayout.isShown())
				setMagnifierVisibility(false);
			ivModeSwitch.setImageResource(R.drawable.switching_list);
			ivMag.setVisibility(View.GONE);
			ivCutOption.setVisibility(View.GONE);
			ivZoomOption.setVisibility(View.VISIBLE);
		} else {
			if(mActionView.isShown()){
				mMode=0;
				listViewDelayLoading.notify(
						new OnLayoutChangedEvent(
								getBrowseMode(),
								AndroidHardware.getDisplayMetrics(this).widthPixels,
								AndroidHardware.getDisplayMetrics(this).heightPixels,
								AndroidHardware.getDpi(this)
								));
				ToastHelper.show(mContext, "列表模式", R.drawable.icon_list_mode, 700,Gravity.CENTER);
				mActionView.setVisibility(View.GONE);
				mActionView.setImageBitmap(null);
				DiskImgSoftRefMap.free();
				if(!list.isShown())
					list.setVisibility(View.VISIBLE);
				ivModeSwitch.setImageResource(R.drawable.switching_zoom);
				if(this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
					ivCutOption.setVisibility(View.VISIBLE);
				ivMag.setVisibility(View.VISIBLE);
				ivZoomOption.setVisibility(View.GONE);
				llToolbar4.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Opens the zoom view on the page at hs.readIndex, or closes it; nothing opens when no path
	 * could be found for that page.
	 */
	private void switch_mode() {
		Location loc = null;
		if(mActionView.isShown()) {
			switchViewerMode(false, null, null);
		} else {
			String picPath = null;
			if(list!=null&&locations!=null){
				int index=hs.readIndex;
				loc = locations.get(index);
				if (loc != null) {
					picPath = loc.path;
					if (loc.isCompressFile()) {
						picPath = DecompressAccessor.getOuterPath(loc);
					}
				}
			}
			if (picPath != null) {
				switchViewerMode(true, picPath, loc);
			}
			setMagnifierVisibility(false);
		}
		showToolbar(false);
	}

	/**
	 * 更新histroy
	 */
	private void updateHs() {
		if (hs != null && list != null && locations.size()>hs.readIndex) {
			if (list.isShown())
				hs.readIndex = list.getFirstVisiblePosition();
			hs.picName=locations.get(hs.readIndex).getFileName();
			hs.loc = locations.get(hs.readIndex);
		}
	}


	/**
	 * A position equal to the count is moved to the last row; any larger or negative position is
	 * ignored. The focused child is looked up relative to the first visible row and may be null
	 * before layout; in the zoom view the page is also loaded.
	 */
	public void setSelectionItem(int pos) {
		Log.e("ComicDebug:","setSelectionItem"+pos+"<adapter.getCount()"+adapter.getCount());
		if (pos >= 0 && list != null && pos <= adapter.getCount()) {
			//越界一位时定位到最后一项
			if(adapter.getCount()==pos) pos = adapter.getCount()-1;
			hs.readIndex = pos;
			list.setSelection(pos);
			View focusView=list.getChildAt(pos - list.getFirstVisiblePosition());
			if(focusView != null) focusView.requestFocus();
			refreshStatus();
			if (mActionView != null && mActionView.isShown()) {
				mActionView.setImageBitmap(loadBmp(pos));
			}
		}
	}

	/**
	 * Positions are zero-based and shown one-based: position 4 of 20 reads 5/20.
	 */
	private void refreshProgressStatus(int position, int totalNums){
		String status=(position + 1) + "/" + totalNums;
		tvProgress.setText(status);
	}

	/**
	 * 刷新进度显示、进度条显示、comic名称显示
	 */
	private void refreshStatus(){
		// Totals use locations.size(), so with paging on they count half pages.
		String status= (hs.readIndex + 1) + "/" + locations.size();
		refreshProgressStatus(hs.readIndex, locations.size());
		seekbar.setMax(locations.size()-1);
		seekbar.setProgress(hs.readIndex);
		tvComicInfo.setText(hs.title + "  " + status);
	}

	/**
	 * 展示分页选项
	 */
	private void showPagingOption() {
		// Dialog items are indexed like paging's toType; the old mode is read before the new one
		// is written so initAdapter can convert readIndex.
		int selIndex = Utils.readSetting(mContext, MODE_SETTING_PREFIX+hs.folderPath, 0);
		final CharSequence[] items = { "不分页" , "从左至右分页", "从右至左分页" };
		new AlertDialog.Builder(this)
		.setTitle("请选择分页方式")
		.setCancelable(true)
		.setSingleChoiceItems(items, selIndex,
				new DialogInterface.OnClickListener() {
			public void onClick(
					DialogInterface dialog,
					int which) {
				int olderOrder = Utils.readSetting(mContext, MODE_SETTING_PREFIX+hs.folderPath, 0);
				Utils.writeSetting(mContext, MODE_SETTING_PREFIX+hs.folderPath, which);
				initAdapter(olderOrder,which);
				dialog.dismiss();
			}
		}
				)
				.setNegativeButton("取 消",
						new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				}
						).show();
	}

	/**
	 * 展示剪切选项
	 */
	private void showCutOption() {
		// Choice 3 opens the crop screen on the first visible row and is applied only when a crop
		// comes back; other choices go through applyCutOption, which skips a repeat of the stored
		// mode.
		int selIndex = Utils.readSetting(mContext, ActivityReader.CUT_SETTING_PREFIX+hs.folderPath, 1);
		final CharSequence[] items = { "不裁剪", "智能裁剪一(最佳布局)","智能裁剪二(最少空白)","手动裁剪" };
		new AlertDialog.Builder(this)
		.setTitle("选择裁剪方式")
		.setCancelable(true)
		.setSingleChoiceItems(items, selIndex,
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						if (which == 3) {
							startPhotoZoom(list.getFirstVisiblePosition());
						}else{
							applyCutOption(which, false, null);
						}
						showToolbar(false);
						dialog.dismiss();
					}
				}
						)
				.setNegativeButton("取 消",
						new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				}
						).show();
	}

	/**
	 * Created on first use and reused; loadBmp resends it to the archive after each extraction.
	 */
	OnSettingChangedEvent mOnSettingChangedEvent = null;

	/**
	 * Outside init, choosing the stored mode again is ignored unless it is 3. Margins are sent
	 * only with mode 3 and cleared otherwise. At init an open archive also gets the event; after a
	 * user change the layout is resent and the adapter is notified so rows redraw.
	 */
	protected void applyCutOption(int which, boolean init, Paddings paddings) {
		if (listViewDelayLoading == null)
			return;
		if (!init) {
			int val = Utils.readSetting(mContext, ActivityReader.CUT_SETTING_PREFIX+hs.folderPath, 1);
			if (val == which && which != 3)
				return;
		}
		Utils.writeSetting(mContext, ActivityReader.CUT_SETTING_PREFIX+hs.folderPath, which);
		if (mOnSettingChangedEvent == null)
			mOnSettingChangedEvent = new OnSettingChangedEvent(false);
		mOnSettingChangedEvent.setTrimBlank(which);
		if (which == 3 && paddings != null) {
			mOnSettingChangedEvent.setPaddings(paddings);
			Utils.writeSetting(mContext, CUT_PADDINGS_SETTING_PREFIX+hs.folderPath, paddings.toString());
		} else {
			mOnSettingChangedEvent.setPaddings(null);
		}
		listViewDelayLoading.notify(mOnSettingChangedEvent);
		if (init) {
			if (hs.loc.isCompressFile()) {
				DecompressAccessor.getInstance(hs.loc).notify(mOnSettingChangedEvent);
			}
		} else {
			listViewDelayLoading.notify(
					new OnLayoutChangedEvent(
							getBrowseMode(),
							AndroidHardware.getDisplayMetrics(this).widthPixels,
							AndroidHardware.getDisplayMetrics(this).heightPixels,
							AndroidHardware.getDpi(this)
							));
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * In paged mode readIndex is halved while saving, so bookmarks hold unpaged positions, and
	 * restored afterwards. Example: paged index 15 is saved as 7, and opening that bookmark in
	 * paged mode goes to 14.
	 */
	private void saveBookMark(){
		int oldIndex=hs.readIndex;
		Location loc=locations.get(hs.readIndex);
		if(loc.getPageNo()>0)hs.readIndex/=2;
		hs.picName=loc.getFileName();
		boolean saved=Utils.saveBookmark(hs, this);
		if(saved)ToastHelper.show(this, "书签保存成功");
		hs.readIndex=oldIndex;
	}

	/**
	 * On API levels above ECLAIR_MR1 the list scrolls smoothly by its own height over 1000 ms; on
	 * older ones the position is set directly. The next or previous pages are then queued, and a
	 * shown magnifier is blanked and redrawn 600 ms later.
	 */
	void scrollOneScreenPage(boolean ifGoNext) {
		if(list!=null&&list.getChildCount() > 0){
			if(mMagnifierLayout.isShown()){
				mMagnifier.setImageBitmap(null);
				isMagnifierShownAfterScroll=true;
			}
			if(ifGoNext) {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					Utils.listviewSmoothScroll(list, list.getMeasuredHeight(),1000);
				} else {
					View v = list.getChildAt(list.getLastVisiblePosition()-list.getFirstVisiblePosition());
					if(v==null){
						v=list.getChildAt(0);
					}
					if(v!=null){
						int top = v.getTop();
						// Example: last visible row top 300 in a 1000-pixel list gives offset 700,
						// so that row's top goes to -700, moving content up exactly one list
						// height.
						int offset = list.getMeasuredHeight()-top;
						list.setSelectionFromTop(list.getLastVisiblePosition(), -offset);
					}
				}
				preLoadNextPics(list.getLastVisiblePosition());
			} else {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					Utils.listviewSmoothScroll(list, -list.getMeasuredHeight(), 1000);
				} else {
					View v = list.getChildAt(0);
					if(v!=null){
						int top = v.getTop();
						// Example: first row top -200 in a 1000-pixel list gives offset 800,
						// moving that row down exactly one list height.
						int offset = list.getMeasuredHeight()-Math.abs(top);
						list.setSelectionFromTop(list.getFirstVisiblePosition(), offset);
					}
				}
				preLoadPrevPics(list.getFirstVisiblePosition());
			}
			if(isMagnifierShownAfterScroll){
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshMagnifier();
						isMagnifierShownAfterScroll = false;
					}
				}, 600);
			}
		}
	}

	/**
	 * Example: first visible row 5 queues rows 4, 3 and 2 with delays 200, 400 and 600 ms, nearest
	 * first; the start is clamped at 0.
	 */
	private void preLoadPrevPics(int firstVisibleItem) {
		int preLoadingNum=3;
		long delay=200;
		int preStartItem = firstVisibleItem - preLoadingNum;
		if(preStartItem < 0) preStartItem = 0;
		for (int i = firstVisibleItem - 1; i >= preStartItem; i--) {
			if(i >= locations.size()) break;
			Location loc = locations.get(i);
			DebugLog.e("预加载上一张", i + "", loc);
			listViewDelayLoading.preLoad(i, loc,(firstVisibleItem-i)*delay);
		}
	}

	/**
	 * Example: last visible row 10 queues rows 13, 12 and 11 with delays 600, 400 and 200 ms; rows
	 * outside the list are skipped.
	 */
	private void preLoadNextPics(int lastVisibleItem) {
		int preLoadingNum=3;
		long delay=200;
		int preEndItem=lastVisibleItem+preLoadingNum;
		for (int i=preEndItem;i>=lastVisibleItem+1;i--){
			if(i < 0 || i >= locations.size()) continue;
			Location loc = locations.get(i);
			DebugLog.e("预加载下一张", i + "", loc);
			listViewDelayLoading.preLoad(i, loc,(i-lastVisibleItem)*delay);
		}
	}

	/**
	 * 按分页方式转换图片列表
	 *
	 * @param locs
	 * @param toType 0 不分页,1 从左至右分页,2 从右至左分页
	 * @return
	 */
	private ArrayList<Location> paging(ArrayList<Location> locs,int toType){

		// A null or empty list gives null.
		if(locs==null||locs.size()<=0)return null;

		ArrayList<Location> result=new ArrayList<Location>();

		// Unpaging keeps unpaged items and paged items at even indexes, clearing their page
		// number, so each pair collapses to its first entry: [a1, a2, b1, b2] becomes [a, b]. The
		// Location objects are changed in place, not copied.
		if(toType==0){
			for(int i=0;i<locs.size();i++){
				if(locs.get(i).getPageNo()<=0||(i%2==0)){
					Location locnew=locs.get(i);
					locnew.pageNo="";
					result.add(locnew);
				}
			}
		}else{
			for(Location loc:locs){
				boolean twoPageChanged=false;
				// An item that is already paged keeps its slot and takes that slot's page number in
				// the requested order, so switching direction reverses the reading order inside
				// each pair and choosing the same one keeps it. An unpaged item becomes two clones
				// in the requested order: with toType 2, [a, b] becomes [a2, a1, b2, b1].
				if(loc.getPageNo()>0){
					twoPageChanged=true;
				}
				if(twoPageChanged){
					loc.pageNo=(result.size()%2==0)==(toType==1)?"1":"2";
					result.add(loc);
				}else{
					Location locnew=loc.clone();
					locnew.pageNo=toType==1?"1":"2";
					result.add(locnew);
					locnew=loc.clone();
					locnew.pageNo=toType==1?"2":"1";
					result.add(locnew);
				}
			}
		}
		return result;
	}

	/**
	 * 获取书签列表
	 * @return
	 */
	protected ArrayList<History> getBookmarks() {
		ArrayList<History> hss=null;
		if(hs.loc.isPdf()&&PDF._instance!=null){
			OutlineItem[] oitems= PDF._instance.getOutlineInternal();
			hss= Parser.O2Hs(oitems);
			if(hss!=null)return hss;
		}
		hss=new ArrayList<History>();
		CustomDatabaseHelper dbhelper = new CustomDatabaseHelper(this);
		dbhelper.open();
		if(dbhelper.isOpen()){
			final ArrayList<History> list = hss;
			dbhelper.setOnRecordsGet(new AbstractDatabaseHelper.OnRecordsListener() {
				int count = 0;
				@Override
				public void onRowGet(String sql, Cursor cursor, int rowindex, int pageno, int pagesize) {
					int xmlindex = cursor.getColumnIndex("rawXML");
					String xml = cursor.getString(xmlindex);
					if (!StringUtils.isNUllOrEmpty(xml)) {
						History hs = new History();
						hs.loadFromXML(xml);
						hs.title = String.format("书签%d：", ++count);
						String percent = StringUtils.padRight(String.valueOf((float) (((hs.readIndex + 1) * 100)) / hs.totalNums), 3, '0');
						if (percent.charAt(percent.length() - 1) == '.')
							percent = percent.replace(".", "");
						hs.rawXML = String.format("%s %d/%d (%s%%)", hs.title, hs.readIndex + 1, hs.totalNums, percent);
						list.add(hs);
					}
				}
				@Override
				public void onEnd(String sql, int pageno, int pagesize) {
				}
			});
			//转义单引号，防止路径中的引号破坏SQL语句
			String folderPath = String.valueOf(hs.folderPath).replace("'", "''");
			dbhelper.getRecords("select * from t_bookmark where folderPath='"+folderPath+"' order by addtime desc", 1, 100);
		}
		dbhelper.close();
		return hss;
	}


	/**
	 * The dialog is shown before its size is set, then filled with bookmark lines; readindexes is
	 * kept in step with the items so a tap can find its position. For a PDF, adding and deleting
	 * are skipped, so outline entries stay untouched.
	 */
	protected void openBookmarkManager(){
		View view = LayoutInflater.from(mContext).inflate(R.layout.bookmark_manager,null);
		final CustomDialog dialog = new CustomDialog(this,R.style.NobackDialog);
		dialog.setCancelable(true);
		dialog.show();
		dialog.getWindow().setLayout((int)(AndroidHardware.getScreenWidth(this)/1.03f), ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(view);
		final ArrayList<History> hss = getBookmarks();
		CharSequence[] items = new CharSequence[hss.size()];
		final int[] readindexes = new int[hss.size()];
		int i = 0;
		for (History history : hss) {
			readindexes[i] = history.readIndex;
			items[i] = history.rawXML;
			i++;
		}
		dialog.setOnAddClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!hs.loc.isPdf()){
					saveBookMark();
				}
				dialog.dismiss();
			}
		});
		dialog.setItems(items, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int readIndex = readindexes[which];
				// Bookmarks hold unpaged positions, so paged mode doubles them, as saveBookMark
				// halves them.
				if(isPagingMode())readIndex*=2;
				setSelectionItem(readIndex);
				dialog.dismiss();
			}
		}, new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				if(!hs.loc.isPdf()){
					Utils.deleteBookmark(hss.get(position), mContext);
					dialog.dismiss();
				}
				return true;
			}
		});
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The zoom scale steps through the view's factors and the icon follows the new index.
		case R.id.iv_zoom_option:
			if (mActionView != null) {
				mActionView.switchZoomScale();
				int scalingFactorIndex = mActionView
						.getScalingFactorIndex();
				switchZoomOptionsIc(scalingFactorIndex);
			}
			break;
		case R.id.iv_magnifier:
			showToolbar(false);
			switchMagnifier();
			break;
		case R.id.iv_paging:
			showToolbar(false);
			showPagingOption();
			break;
		case R.id.iv_bookmark_manager:
			showToolbar(false);
			openBookmarkManager();
			break;
		case R.id.iv_oriention:
			switchOriention();
			break;
		case R.id.iv_cut:
			showCutOption();
			break;
		case R.id.iv_mode_switch:
			if(locations!=null)
				switch_mode();
			break;
		case R.id.toolbar_4:
			// The start position changes at once; the icon, label and saved setting follow when
			// the rotation animation ends.
			if (mActionView != null) {
				mActionView.switchStartPos();
				Animation ani = AnimationUtils.loadAnimation(mContext,R.anim.clockwise_rotation);
				ani.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}@Override
					public void onAnimationRepeat(Animation animation) {}	
					@Override
					public void onAnimationEnd(Animation animation) {
						initStartPos(true);
					}
				});
				ivDirectionStatus.startAnimation(ani);
			}
			break;
		default:
			break;
		}
	}


	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {return false;}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		return false;
	}

	/**
	 * With toolbars and magnifier both hidden, a long press centres the magnifier on the press and
	 * shows it; any other long press hides the magnifier.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		if(!getToolbarVisibility()&&!mMagnifierLayout.isShown()){
			moveMagnifier((int)e.getX(), (int)e.getY());
			setMagnifierVisibility(true);
		}else{
			setMagnifierVisibility(false);
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		return false;
	}


	/**
	 * Back is only recorded here and handled in onKeyUp. With hotkeys on, volume keys turn a page
	 * in the zoom view or scroll one screen in the list, and return true so the base class does
	 * not handle them.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle= true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			keyBackPressed = true;
		}else if(mUseVolumnHotkey==1){
			if(keyCode==KeyEvent.KEYCODE_VOLUME_UP){
				if(mActionView.isShown())
					goPrevPicture();
				else
					scrollOneScreenPage(false);
			}else if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN){
				if(mActionView.isShown())
					goNextPicture();
				else
					scrollOneScreenPage(true);
			}else{
				handle=super.onKeyDown(keyCode, event);
			}
		}else{
			handle=super.onKeyDown(keyCode, event);
		}
		return handle;
	}

	/**
	 * A back release without a recorded press is ignored. Otherwise back first closes an open
	 * magnifier or toolbars, and only then closes the reader.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handle=true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU: 
			showToolbar(!getToolbarVisibility());
			handle=super.onKeyUp(keyCode, event);
			break;
		case KeyEvent.KEYCODE_BACK:{
			if(keyBackPressed){
				keyBackPressed = false;
			}else{
				break;
			}
			if((mMagnifierLayout!=null&&mMagnifierLayout.isShown())||getToolbarVisibility()){
				setMagnifierVisibility(false);
				showToolbar(false);
			}else{
				close();
			}
			break;
		}
		default:
			handle=super.onKeyUp(keyCode, event);
			break;
		}
		return handle;
	}


	/**
	 * The updated history goes back under HISTORY_KEY with RESULT_OK only when the reader finished
	 * loading and built its list.
	 */
	@Override
	protected int setResult(Bundle backBundle) {
		int resultCode = RESULT_CANCELED;
		if (hs != null &&list!=null) {
			updateHs();
			backBundle.putSerializable("HISTORY_KEY", hs);
			resultCode = RESULT_OK;
		}
		return resultCode;
	}


	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return handleSingleTap(e);
	}


	/**
	 * The tap point is tested against each visible row's global visible rectangle; the first row
	 * containing it opens in the zoom view, and readIndex is set to that row.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		int position=-1,itemCount=list.getCount();
		if(itemCount>0){
			int i=list.getFirstVisiblePosition();
			for(;i<=list.getLastVisiblePosition();i++){
				int index=i-list.getFirstVisiblePosition();
				if(list.getChildAt(index)==null)continue;
				Rect rect = new Rect();
				if(list.getChildAt(index).getGlobalVisibleRect(rect)){
					if(rect.contains((int)e.getX(), (int)e.getY())){
						position=i;
						break;
					}
				}			
			}
		}
		if(position>-1){
			Location loc = locations.get(position);
			if (loc != null) {
				String picPath = loc.path;
				if (loc.isCompressFile()) {
					picPath = DecompressAccessor.getOuterPath(loc);
				}
				switchViewerMode(true, picPath, loc);
				hs.readIndex = position;
				return true;
			}
		}
		return false;
	}


	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}


	/**
	 * Built on the main thread with the activity, so its messages run there: 114 opens the wait
	 * dialog, and 115 builds the interface or shows a failure toast, closing the dialog in both
	 * cases.
	 */
	private final Handler notifyHandler = new Handler() {
		public void handleMessage(Message iMsg) {
			switch (iMsg.what) {
			case 114: {
				openWaitDlg("正在加载文件..");
			}
			break;
			case 115: {
				Boolean inited = (Boolean) iMsg.obj;
				if (inited) {
					initUI();
				} else {
					showToast("文件加载失败...");
				}
				closeWaitDlg();
			}
			break;
			}
			super.handleMessage(iMsg);
		};
	};
}
