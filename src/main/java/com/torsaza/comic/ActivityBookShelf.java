/*
 * Shows the reading history as a grid of covers, with a dialog for choosing the shelf background.
 * initAdapter reads history rows from the database into AdapterData items, and loadImages queues a
 * ThreadPool task that creates cover thumbnails in the background and refreshes the grid when
 * scrolling stops. The reader returns a History through onActivityResult, and that entry moves to
 * the front of the shelf. The theme dialog lists images in the theme folder and saves the chosen
 * path under THEME_BG_KEY_NAME, which initBg reads. The shelf grid and the theme grid share
 * loadedPosition, so it is cleared whenever the active grid or its item order changes.
 */
package com.torsaza.comic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torsaza.Global;
import com.torsaza.algrithms.DecompressAccessor;
import com.torsaza.comic.model.FileInfo;
import com.torsaza.comic.model.FileInfoList;
import com.torsaza.comic.model.History;
import com.torsaza.comic.views.CustomDialog;
import com.torsaza.comic.views.CustomGridView;
import com.torsaza.comic.views.ThreadPool;
import com.torsaza.comic.views.datamodel.AdapterData;
import com.torsaza.comic.views.datamodel.AdapterDataList;
import com.torsaza.comic.views.datamodel.CustomAdapter;
import com.torsaza.manager.AbstractDatabaseHelper;
import com.torsaza.manager.AndroidExceptionHandler;
import com.torsaza.manager.CustomDatabaseHelper;
import com.torsaza.manager.OnlineUpdateService;
import com.torsaza.utils.AndroidHardware;
import com.torsaza.utils.FileUtils;
import com.torsaza.utils.Log;
import com.torsaza.utils.StringUtils;
import com.torsaza.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 *书架activity
 *
 */
public class ActivityBookShelf extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private CustomGridView list;
    private LinearLayout resultLayout;
    protected boolean isReaderOpened;
    private ViewGroup topbar;
    private ImageView back;
    private ImageView ivAdd;
    private ImageView ivConfig;
    private ImageView ivTheme;
    private ViewGroup vgContainer;
    private ViewGroup vgContainerCover;
    private ImageView ivGuide;
    private ImageView ivLine;
    /**
     * Holds the positions whose thumbnails have been created for whichever grid is loading. It is
     * synchronized because the pool thread adds to it while the UI thread reads and clears it.
     */
    public List<Integer> loadedPosition = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * Static, so the count of created thumbnails adds up across every instance of this activity.
     */
    public static long loadedCount = 0L;
    /**
     * Written on the UI thread by onScrollStateChanged and read by the loader thread to decide
     * whether to refresh now.
     */
    private int mListScrollState = SCROLL_STATE_IDLE;
    private CustomAdapter adapter;
    private AdapterDataList adapterDataList;
    /**
     * grid and adapterTheme are replaced each time the theme dialog opens. The image-picker result
     * adds the new picture to them.
     */
    private CustomGridView grid;
    private CustomAdapter adapterTheme;
    private CustomDialog dialog;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AndroidExceptionHandler.startService(this);
        super.onCreate(savedInstanceState);
        OnlineUpdateService.startService(mContext);
        setContentView(R.layout.activity_boolshelf);
        // Order matters: initAdapter needs the grid that initList creates, and it calls initBg,
        // which uses the views found by initViews.
        initViews();
        initList();
        initAdapter();
    }
	void initViews(){
		ivAdd=(ImageView) findViewById(R.id.icon_add);
		ivAdd.setOnClickListener(this);
		ivConfig=(ImageView) findViewById(R.id.icon_config);
		ivConfig.setOnClickListener(this);
		ivTheme=(ImageView) findViewById(R.id.icon_theme);
		ivTheme.setOnClickListener(this);
		vgContainer=(ViewGroup) findViewById(R.id.container);
		vgContainerCover=(ViewGroup) findViewById(R.id.container_cover);
		ivGuide=(ImageView) findViewById(R.id.iv_guide);
		ivLine=(ImageView) findViewById(R.id.iv_line);
		topbar=(ViewGroup) findViewById(R.id.topbar);
		// The logo lives inside the top bar, so it is looked up from that view rather than from
		// the whole layout.
		back=(ImageView) topbar.findViewById(R.id.logo);
		back.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.logo:
			finish();
			break;
		case R.id.icon_add:
			openActivityFileManager();
			break;
		case R.id.icon_theme:
			openThemeManager();
			break;
		case R.id.icon_config:
			openActivitySetting();
			break;
		}
		
	}
	
	
	private void openActivitySetting() {
		Intent i=new Intent(mContext,ActivitySetting.class);
		startActivity(i);
	}

	/**
	 * The file manager opens only when the zoom animation ends, so the animation is never cut off.
	 * Its result comes back with request code 0 and goes to the History branch of
	 * onActivityResult.
	 */
	private void openActivityFileManager() {
		Animation zoomAnim=AnimationUtils.loadAnimation(this, R.anim.zoom_alpha_cycle);
		zoomAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				Intent i=new Intent(mContext,ActivityFileManager.class);
				startActivityForResult(i, 0);
			}
		});
		ivAdd.startAnimation(zoomAnim);
	}

	/**
	 * The dialog cannot be dismissed with the back key. The runnable runs only on the positive
	 * button, and the negative button just cancels.
	 */
	protected Dialog createDialog(String message, final Runnable run){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		       .setCancelable(false)
		       .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               run.run();
		           }
		       })
		       .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert =builder.create();
		return alert;
	}
    private void initList() {
        resultLayout = (LinearLayout)findViewById(R.id.result_list);
        // The grid is built only once, and it replaces whatever result_list held before. Later
        // calls keep the existing grid.
        if (list == null) {
            list = new CustomGridView(this);
            resultLayout.removeAllViews();

            resultLayout.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            list.setScrollingCacheEnabled(true);
            list.setAlwaysDrawnWithCacheEnabled(true);
            list.setCacheColorHint(Color.WHITE);
            list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);

            // Columns are 110dp wide with AUTO_FIT, so the column count follows the screen width.
            list.setColumnWidth(Utils.dip2px(this, 110));
            list.setHorizontalSpacing(Utils.dip2px(this, 6));
            list.setVerticalSpacing(Utils.dip2px(this, 9));
            list.setNumColumns(GridView.AUTO_FIT);//列数自适应列宽
            list.setOnScrollListener(this);
            list.setOnItemClickListener(this);
            list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
                    // pos is captured at long-press time and used only when the user confirms.
                    Dialog dlg = createDialog("是否删除此记录？", new Runnable() {
                        @Override
                        public void run() {
                            AdapterData data=adapterDataList.get(pos);
                            if(data!=null){
                                final History hs=(History) data.extra;
                                if(hs!=null){
                                    adapter.removeItem(pos);
                                    // Removing an item shifts every later position down by one, so
                                    // the recorded thumbnail positions no longer match and are
                                    // dropped.
                                    loadedPosition.clear();
                                    if(adapter.getCount()==0){
                                        // When the last record is gone, initBg shows the guide
                                        // image again.
                                        initBg();
                                    }
                                    adapter.notifyDataSetChanged();
                                    Utils.deleteHistory(hs, mContext);
                                    if(hs.loc!=null && hs.loc.isCompressFile()){
                                        // For archives, the reader's saved mode and the extraction
                                        // folder are removed on a separate thread, off the UI
                                        // thread.
                                        Thread thread=new Thread() {
                                            @Override
                                            public void run() {
                                                Utils.removeSetting(mContext, ActivityReader.MODE_SETTING_PREFIX+hs.folderPath);
                                                File file = new File(DecompressAccessor.getOuterFolder(hs.loc));
                                                FileUtils.deleteFile(file);
                                            }
                                        };
                                        thread.start();
                                    }
                                }
                            }
                        }
                    });
                    dlg.show();
                    return true;
                }});
        }
    }

    /**
     * A second call reuses the same AdapterDataList after clearing it, rather than making a new
     * list.
     */
    private void initAdapter() {
        if(adapterDataList==null){
            adapterDataList= new AdapterDataList();
        }else{
            adapterDataList.clear();
        }
        CustomDatabaseHelper dbhelper = new CustomDatabaseHelper(this);
        dbhelper.open();
        dbhelper.setOnRecordsGet(new AbstractDatabaseHelper.OnRecordsListener() {

            @Override
            public void onRowGet(String sql, Cursor cr, int i, int pageNo,
                    int pageSize) {
                // Each row stores its History as XML in rawXML. Rows with an empty value are
                // skipped.
                int xmlindex = cr.getColumnIndex("rawXML");
                String xml = cr.getString(xmlindex);
                if (!StringUtils.isNUllOrEmpty(xml)) {													
                    History hs = new History();
                    hs.loadFromXML(xml);
                    String srcurl = hs.folderPath + "/" + hs.coverName;
                    // For an archive, the cover source is hs.img. If that file is missing, the
                    // cache path is set to null, and the item shows only the archive icon.
                    if (FileInfoList.isSupportCompressExt(hs.folderPath)) {
                        srcurl = hs.img;
                        String cachePath = FileUtils.getCacheImagePath(srcurl, ActivityBookShelf.this.mContext);
                        if (!FileUtils.fileIsExist(srcurl, ActivityBookShelf.this.mContext)) {
                            cachePath = null;
                        }
                        // The extension check ignores case. For example, "book.CBR" gets the cbr
                        // icon, and an archive type that none of the branches match keeps the zip
                        // icon.
                        int iconResId = R.drawable.zip;//.rar、.cbr、.pdf、.umd、.zip、.cbz 
                        String path= hs.folderPath;
                        if(path.toLowerCase().endsWith(".zip")){
                            iconResId= R.drawable.zip;
                        }else if(path.toLowerCase().endsWith(".cbz")){
                            iconResId= R.drawable.cbz;
                        }else if(path.toLowerCase().endsWith(".rar")){
                            iconResId= R.drawable.rar;
                        }else if(path.toLowerCase().endsWith(".cbr")){
                            iconResId= R.drawable.cbr;
                        }else if(path.toLowerCase().endsWith(".umd")){
                            iconResId= R.drawable.umd;
                        }else if(path.toLowerCase().endsWith(".pdf")){
                            iconResId= R.drawable.pdf;
                        }
                        adapterDataList.add(new AdapterData(i, hs.title, srcurl, cachePath, -1, iconResId, hs));
                    } else {
                        String cachePath = FileUtils.getCacheImagePath(srcurl, ActivityBookShelf.this.mContext);
                        adapterDataList.add( new AdapterData(i, hs.title, srcurl,cachePath,-1, -1, hs));
                    }
                }
            }

            @Override
            public void onEnd(String sql, int rtn, int total) {
            }
        });
        // Asks for page 1 with a page size of 15 from t_history, newest addtime first.
        dbhelper.getRecords("select * from t_history order by addtime desc", 1, 15);
        dbhelper.close();

        adapter = new CustomAdapter(this, adapterDataList);
        // Binds title, desc and img in item_grid_bookshelf. The fourth slot is -1, and pic_loading
        // is passed as the placeholder.
        int[] resIds=new int[]{R.id.title, R.id.desc, R.id.img, -1};
        adapter.setResIds(R.layout.item_grid_bookshelf, resIds, R.drawable.pic_loading);
        list.setModeAndAdapter(CustomGridView.DISPLAY_MODE.NAVIGATION_GRID_0, adapter, false);

        loadedPosition.clear();
        // Queues positions 0 to 30. The loader stops at the item count, so a shorter shelf is
        // fine.
        loadImages(0, 30);

        initBg();
    }
    /**
     * With no items, the guide image and the guide page background are shown. A saved custom
     * background, if one decodes, is drawn over that.
     */
    private void initBg() {
        if(adapter!=null && adapter.getCount()>0){
            ivGuide.setVisibility(View.GONE);
        }else{
            ivGuide.setVisibility(View.VISIBLE);
            vgContainer.setBackgroundResource(R.drawable.pic_default_guide_page);
        }

        String bg = Utils.readSetting(mContext, "THEME_BG_KEY_NAME", "");
        Drawable d = null;
        if (!StringUtils.isNUllOrEmpty(bg)) {
            try{
                // The saved value is a file path. Error is caught as well as Exception, so an
                // Error thrown while decoding a large image (such as running out of memory) leaves
                // the default background instead of ending the activity.
                d = Drawable.createFromPath(bg);
                if (d != null) {
                    vgContainerCover.setBackgroundColor(getResources().getColor(R.color.bg_cover));
                    vgContainer.setBackgroundDrawable(d);
                    ivLine.setBackgroundResource(R.drawable.line_t);
                }
            }catch(Exception e){
                e.printStackTrace();
            }catch(Error e){
                e.printStackTrace();
            }
        }
        // With no usable custom background and at least one item, the plain window colour and the
        // plain line are used. An empty shelf keeps the guide background set above.
        if(d==null && adapter.getCount()>0){
            vgContainer.setBackgroundDrawable(null);
            vgContainer.setBackgroundColor(getResources().getColor(R.color.bg_windows));
            ivLine.setBackgroundResource(R.drawable.line);
        }
    }
    /**
     * Works on any adapter and grid, so both the shelf and the theme dialog use it. The task only
     * reads desc as a source image path and writes thumbnails 125dp wide.
     */
    private void loadImages(final CustomAdapter adapter, final AbsListView list,final int firstPosition, final int lastPosition) {
        if(adapter.getCount()>0){
            // Pending tasks are dropped first, so only the newest range is worked on.
            ThreadPool.getInstance().removeTasks();
            ThreadPool.getInstance().addTask(new ThreadPool.TagRunnable("d", new Runnable() {

                @Override
                public void run() {
                    // The loop stops at lastPosition or the current item count, whichever comes
                    // first, so callers may pass an end past the list (such as the last visible
                    // position times five) without going out of range.
                    for (int i = firstPosition; i <= lastPosition && i<adapter.getCount(); ++i) {
                        // stopWork, called when scrolling starts, ends this run at the next item.
                        // The next idle state queues a new range.
                        if(ThreadPool.getInstance().isStop()){
                            return;
                        }
                        if (!loadedPosition.contains(i)) {
                            AdapterData data = (AdapterData) adapter.getItem(i);
                            // A desc that is not an existing file, such as a folder or a missing
                            // cover, is skipped and stays unrecorded, so a later range tries it
                            // again.
                            FileInfo fi=new FileInfo(data.desc);
                            if(fi.isFile()){
                                final int index=i;
                                String path=fi.getAbsolutePath();
                                File result = FileUtils.createCacheImage(path, null, Utils.dip2px(ActivityBookShelf.this, 125));
                                if (result != null) {
                                    ++loadedCount;
                                    loadedPosition.add(index);
                                    // If the grid has no laid-out items, the last visible position
                                    // is -1, and the check below then never refreshes. Example:
                                    // last visible 8, idle, index 5 posts a refresh, while index
                                    // 12 only sleeps for 3 ms.
                                    boolean itemscanByScroll = list.getLastVisiblePosition() > -1 ?
                                            (index <= list.getLastVisiblePosition())
                                            : true;
                                    if (itemscanByScroll && mListScrollState == SCROLL_STATE_IDLE && index <= list.getLastVisiblePosition()) {
                                        // notifyDataSetChanged is posted to the grid so that it
                                        // runs on the UI thread, not on the pool thread.
                                        list.post(new Runnable() {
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
                }
            }));
        }
    }
    /**
     * Shortcut that always targets the shelf adapter and grid.
     */
    private void loadImages( final int firstPosition, final int lastPosition) {
        loadImages(adapter, list, firstPosition, lastPosition );
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Stored before the check, so a running loader sees the new state right away.
        mListScrollState = scrollState;
        // Once every item has a thumbnail, scrolling no longer starts or stops the pool.
        if(loadedPosition.size()<adapter.getCount()){
            if (scrollState == SCROLL_STATE_IDLE) {
                Log.i("ComicDebug:", "loaded from " + list.getFirstVisiblePosition() + " to " + list.getLastVisiblePosition() * 2);
                ThreadPool.getInstance().startWork();
                // Example: first visible 6 and last visible 14 queue positions 6 to 70, cut off at
                // the item count.
                loadImages(list.getFirstVisiblePosition(), list.getLastVisiblePosition() * 5);
            }else{
                ThreadPool.getInstance().stopWork();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        final History hs;
        AdapterData obj=(AdapterData) adapter.getItem(pos);
        if(obj!=null){
            hs=(History) obj.extra;
        }else{
            hs=null;
        }
        // A missing History, a missing location, or a file that is no longer present only shows a
        // toast.
        if(hs==null || hs.loc==null || !FileUtils.fileIsExist(hs.loc.path, mContext)){
            Toast.makeText(mContext, "未找到该漫画,请确定sd卡是否打开或者源文件是否存在.", Toast.LENGTH_LONG).show();
            return;
        }
        // Archives are opened with request code 0 and folders with request code 2. Both pass the
        // History under HISTORY_KEY, and both results come back through the History branch below.
        if(hs.loc.isCompressFile()){
            showWaitDlg("正在打开压缩文件...");
            DecompressAccessor.closeService();
            isReaderOpened=false;
            if(mPd!=null){
                mPd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        DecompressAccessor.closeService();
                        closeWaitDlg();
                    }
                });
            }
            closeWaitDlg();
            openActivityResult(new String[]{"HISTORY_KEY"}, new Serializable[]{hs}, 0);
        }else{
            openActivityResult(new String[]{"HISTORY_KEY"}, new Serializable[]{hs}, 2);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 10 comes from the image picker in openPictures. Other requests are checked for a
        // returned History.
        if(resultCode==RESULT_OK){
            // The Media DATA column gives the picked image's file path, and a stream is opened on
            // that path.
            if(requestCode==10){
                Uri uri = data.getData();
                ContentResolver cr = this.getContentResolver();
                Cursor c = cr.query(uri, null, null, null, null);
                c.moveToFirst();
                int column_index = c.getColumnIndex(MediaStore.Images.Media.DATA);
                // A picture with no file path is not taken.
                String photoTemp = column_index > -1 ? c.getString(column_index) : null; // 图片地址
                c.close();
                InputStream in=null;
                try {
                    if(photoTemp!=null)
                        in=new FileInputStream(photoTemp);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if(in!=null){

                    // The number defaults to the theme item count plus one. If the last theme
                    // item's name fits tt0?(\d+).jpg, the number continues from it. For example,
                    // tt0007.jpg captures 007, which gives 8 and then tt0008.jpg after padding to
                    // four digits.
                    int lastFilenameNum=adapterTheme.getCount()+1;
                    if(lastFilenameNum>1){
                        AdapterData data1=(AdapterData) adapterTheme.getItem(adapterTheme.getCount()-1);
                        if(data1!=null){
                            String numberText=StringUtils.getContentByRegExp(data1.desc, "tt0?(\\d+)\\.jpg");
                            if(!StringUtils.isNUllOrEmpty(numberText)){
                                lastFilenameNum=Integer.parseInt(numberText)+1;//从最后的文件名开始，继续叠加
                            }
                        }
                    }
                    String filename=Global.THEME_FOLDER_PATH+"/tt"+StringUtils.padLeft(String.valueOf(lastFilenameNum), 4, '0')+".jpg";
                    String cachePath = FileUtils.getCacheImagePath(filename, null);
                    // The picked image is copied into the theme folder under the new name, and the
                    // new item's title, desc and extra all hold that path.
                    FileUtils.copyFile(in, filename, false, false);
                    if(adapterTheme!=null){
                        AdapterData data1=new AdapterData(adapterTheme.getCount(), filename, filename, cachePath, -1, -1, filename);
                        adapterTheme.addItem(data1);
                        // Only the last two positions are requested, which covers the item just
                        // added. The set held the shelf's positions, so it starts again.
                        loadedPosition.clear();
                        loadImages(adapterTheme, grid, adapterTheme.getCount()-2, adapterTheme.getCount()-1);
                        if(data1!=null){
                            // The new picture becomes the background at once, and initBg applies
                            // it.
                            Utils.writeSetting(mContext, "THEME_BG_KEY_NAME", (String) data1.extra);
                            initBg();
                        }
                    }
                }

            }else if(data!=null){
                Serializable history1=data.getSerializableExtra("HISTORY_KEY");
                if(history1!=null){
                    History hs=(History) history1;
                    int index=-1;
                    // The returned History is matched with equals against each item's extra. A
                    // match is removed so the book is not listed twice.
                    for(int i=0;i<adapterDataList.size();i++){
                        if(hs.equals(adapterDataList.get(i).extra)){
                            index=i;
                            break;
                        }
                    }
                    if(index>-1){
                        adapter.removeItem(index);
                    }
                    // Uses the same cover and icon rules as initAdapter, but inserts the item at
                    // position 0 so the book just read is shown first.
                    String srcurl = hs.folderPath + "/" + hs.coverName;
                    if (FileInfoList.isSupportCompressExt(hs.folderPath)) {
                        srcurl = hs.img;
                        String cachePath = FileUtils.getCacheImagePath(srcurl, ActivityBookShelf.this.mContext);
                        if (!FileUtils.fileIsExist(srcurl, ActivityBookShelf.this.mContext)) {
                            cachePath = null;
                        }
                        int iconResId = R.drawable.zip;//.rar、.cbr、.pdf、.umd、.zip、.cbz 
                        String path= hs.folderPath;
                        if(path.toLowerCase().endsWith(".zip")){
                            iconResId= R.drawable.zip;
                        }else if(path.toLowerCase().endsWith(".cbz")){
                            iconResId= R.drawable.cbz;
                        }else if(path.toLowerCase().endsWith(".rar")){
                            iconResId= R.drawable.rar;
                        }else if(path.toLowerCase().endsWith(".cbr")){
                            iconResId= R.drawable.cbr;
                        }else if(path.toLowerCase().endsWith(".umd")){
                            iconResId= R.drawable.umd;
                        }else if(path.toLowerCase().endsWith(".pdf")){
                            iconResId= R.drawable.pdf;
                        }
                        adapter.addItem(0, new AdapterData(0, hs.title, srcurl, cachePath, -1, iconResId, hs));
                    } else {
                        String cachePath = FileUtils.getCacheImagePath(srcurl, null);
                        adapter.addItem(0, new AdapterData(0, hs.title, srcurl,cachePath,-1, -1, hs));
                    }
                    adapter.notifyDataSetChanged();
                    // A count of 1 means the shelf was empty before, so the guide must be hidden.
                    if(adapter.getCount()==1){
                        initBg();
                    }
                    // Inserting at the front shifts every position, so the record is cleared and
                    // only the first two positions are reloaded.
                    loadedPosition.clear();
                    loadImages(0, 1);
                }
            }
        }
        // super is called after this activity's handling, for every request code.
        super.onActivityResult(requestCode, resultCode, data);

    }
    /**
     * Copies the three bundled images from assets into the theme folder and returns how many
     * copies succeeded. An asset that fails to open is skipped.
     */
    protected int initThemeDir() {
        FileUtils.createFolders(new File(Global.THEME_FOLDER_PATH));
        int total=0;
        String[] filenames=new String[]{"t1.jpg","t2.jpg","t3.jpg"};
        for(int i=0;i<filenames.length;i++){

            InputStream in=null;
            try {
                in = mContext.getAssets().open(filenames[i]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(in!=null && FileUtils.copyFile(in, Global.THEME_FOLDER_PATH+"/"+filenames[i], false, false)){
                total++;
            }
        }
        // The app's versionCode is saved only if at least one copy worked, so isNewVersion stays
        // true and the copy is tried again next time.
        if(total>0){
            int apkVersionCode=0;
            try {
                apkVersionCode=getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Utils.writeSetting(mContext, "THEME_BG_VERSION_CODE_KEY_NAME", apkVersionCode);
        }
        return total;
    }

    /**
     * Request code 10 sends the picked image to the first branch of onActivityResult.
     */
    private void openPictures() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 10);
    }
    /**
     * Created once, on first use. It accepts only regular files whose lowercased path has a
     * supported image extension.
     */
    private FileFilter  mFilter;
    protected void openThemeManager() {
        // The bundled themes are copied on the first run and after each app update.
        if(isNewVersion()){
            initThemeDir();
        }
        if(mFilter==null){
            mFilter=new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    boolean rtn=false;
                    if (!pathname.isDirectory()) {
                        String filename = pathname.getAbsolutePath().toLowerCase();
                        if (pathname.isFile() && FileInfoList.isSupportImageExt(filename)) {
                            rtn=true;
                        }
                    }
                    return rtn;
                }
            };
        }
        LayoutInflater mInflater = LayoutInflater.from(mContext);
        // The view and grid are inflated again each time, so grid always points to the grid of the
        // newest dialog.
        View view=mInflater.inflate(R.layout.theme_manager, null);
        grid=(CustomGridView) view.findViewById(R.id.theme_selector);
        grid.setColumnWidth(Utils.dip2px(this, 60));
        grid.setVerticalSpacing(Utils.dip2px(this, 5));
        grid.setNumColumns(GridView.AUTO_FIT);//列数自适应列宽

        File file = new File(Global.THEME_FOLDER_PATH);
        FileInfoList fil = FileUtils.openFolder(mFilter, file);
        if (fil != null) {
            final AdapterDataList adapterDataList=new AdapterDataList();
            // Position 0 is the add button. Position 1 is a blank entry whose extra is "", and
            // choosing it saves an empty path, so initBg falls back to the default background.
            // Image files start at position 2.
            adapterDataList.add(new AdapterData(0, "", "", null, -1, R.drawable.theme_add, ""));
            adapterDataList.add(new AdapterData(1, "", "", "",-1, -1, ""));
            int ct=2;
            for (FileInfo fi : fil) {
                if (fi != null) {
                    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    if (fi.isFile()) {
                        String path=fi.getAbsolutePath();
                        String cachePath = FileUtils.getCacheImagePath(path, null);
                        adapterDataList.add(new AdapterData(ct, fi.getName(), fi.getAbsolutePath(), cachePath, -1, -1, fi.getAbsolutePath()));
                    } else {
                        adapterDataList.add(new AdapterData(ct, fi.getName(), "文件夹  " + sdf.format(new Date(fi.mFile.lastModified())), null, -1, -1, fi.getAbsolutePath()));
                    }
                    ct++;
                }
            }
            final CustomAdapter adapter=new CustomAdapter(this, adapterDataList);
            // Saved so the image-picker result can add to this dialog's list.
            adapterTheme=adapter;
            adapter.setResIds(R.layout.item_grid_theme, new int[]{-1, -1,  R.id.img, -1}, R.color.bg_windows);
            dialog=new CustomDialog(this,R.style.NobackDialog);
            dialog.setCancelable(true);
            // The set then holds the theme grid's positions, so the shelf starts again.
            dialog.setOnDismissListener(d -> loadedPosition.clear());

            grid.setModeAndAdapter(CustomGridView.DISPLAY_MODE.NAVIGATION_GRID_0, adapter, false);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // Position 0 opens the image picker. Any other position saves its path as the
                    // background. Both paths dismiss the dialog, which also clears loadedPosition.
                    if(position==0){
                        openPictures();
                    }else{
                        AdapterData data1=(AdapterData) adapter.getItem(position);
                        if(data1!=null){
                            Utils.writeSetting(mContext, "THEME_BG_KEY_NAME", (String) data1.extra);
                            initBg();
                        }
                    }
                    dialog.dismiss();

                }
            });
            grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent,
                        View view, int position, long id) {
                    AdapterData data1=(AdapterData) adapter.getItem(position);
                    if(data1!=null){
                        String path=data1.extra.toString();
                        String filename=data1.title;
                        if(!StringUtils.isNUllOrEmpty(filename)){
                            // The pipes make the match whole-name only. For example, "T1.JPG"
                            // matches "|t1.jpg|" after lowercasing, but "at1.jpg" does not.
                            String filenames="|t1.jpg|t2.jpg|t3.jpg|";
                            if(filenames.contains("|"+filename.toLowerCase()+"|")){
                                Toast.makeText(mContext, "自带主题背景无法删除", Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        // The blank entry has an empty extra, so it is never deleted. For other
                        // images, the files at imgUri and at extra are deleted before the item is
                        // removed.
                        if(!StringUtils.isNUllOrEmpty(path)){
                            FileUtils.deleteFile(new File(data1.imgUri));
                            FileUtils.deleteFile(new File(data1.extra.toString()));
                            adapter.removeItem(position);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                }
            });
            dialog.show();
            // The dialog is shown first, then its width is set to the screen width divided by 1.2,
            // for example 720 px gives 600, and then its content is set.
            dialog.getWindow().setLayout((int)(AndroidHardware.getScreenWidth(this)/1.2F), ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setContentView(view);

            loadedPosition.clear();
            // Loads every theme thumbnail. The end value is one past the last index, and the
            // loader stops at the count.
            loadImages(adapter, grid , 0, adapter.getCount());

            return;
        }
        // Reached only when the theme folder cannot be opened.
        Toast.makeText(this,"请在sd卡/KingComic/Theme 目录放入主题图片",Toast.LENGTH_LONG).show();
    }

    /**
     * Compares the installed versionCode with the saved one, which defaults to 0. If the package
     * lookup fails, the code stays 0 and this returns false.
     */
    private boolean isNewVersion() {
        boolean rtn=false;
        int apkVersionCode=0;
        try {
            apkVersionCode=getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int versioncode=Utils.readSetting(mContext, "THEME_BG_VERSION_CODE_KEY_NAME", 0);
        if(apkVersionCode>versioncode){
            rtn=true;
        }
        return rtn;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // An open theme dialog is rebuilt so its width follows the new screen size.
        if(dialog!=null && dialog.isShowing()){
            dialog.dismiss();
            openThemeManager();
        }
        // An empty shelf gets the guide background again after the change.
        if(adapter.getCount()==0){
            vgContainer.setBackgroundDrawable(null);
            vgContainer.setBackgroundResource(R.drawable.pic_default_guide_page);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the handler that onCreate started.
        AndroidExceptionHandler.stopService();
    }
}
