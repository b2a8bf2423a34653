/*
 * A RelativeLayout that rotates through the items in D.c_3 and shows one at a time in one of four
 * display slots. The window attach, focus and visibility callbacks keep three flags. When the view
 * becomes visible or newly focused, loadAds starts a fetch through D, guarded by adReady,
 * threadRun and getDataRun. Each timeup call sends any pending report, picks the next usable item
 * round-robin, shows it through showAd, and starts a B with TIME_INTERVAL. While the view is not
 * showing, timeup clears threadRun instead, so a later visibility or focus event can start loading
 * again.
 */
package com.umeng.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.umeng.ad.a.d;
import com.umeng.ad.a.f;
import com.umeng.ad.b.b;
import com.umeng.ad.d.a;
import com.umeng.common.Log;

/**
 * 在应用界面中轮流展示广告的 View.
 */
public class AdView extends RelativeLayout implements A, com.umeng.common.net.e {

	/**
	 * Set by showAd for items whose a is 10 or more; the next timeup sends the report once and
	 * clears this flag.
	 */
	boolean needsReport;
	String reportUrl;
	private Context context;
	private String appKey;
	private String adSlotId;
	private o adDisplays[];
	
	/**
	 * 正在从服务器获取广告时为 true.
	 */
	public boolean getDataRun;
	/**
	 * True while a rotation round is scheduled, and loadAds starts no fetch while it is set.
	 * timeup clears it when the view stops showing or when D.a(AdConstants.UYUN_AD) returns false.
	 */
	public boolean threadRun;
	/**
	 * attached, focused and visible must all be true before timeup shows an ad or schedules
	 * another round.
	 */
	private boolean attached;
	private boolean focused;
	private boolean visible;
	/**
	 * Counts display switches; every second switch calls adScheduler.d().
	 */
	private int switchCount;
	private boolean adReady;
	public long TIME_INTERVAL;
	protected boolean isGifAd;
	/**
	 * Position in D.c_3 of the next item to try. After an ad is shown it points one past that ad,
	 * which is why onEnd and the log lines use adIndex - 1.
	 */
	private int adIndex;

	private int actionType;
	private int adTypeIndex;
	private int reportIndex;

	private static int maxRetries = 4;
	private o currentAd;
	private n adScheduler;
    private PackageManager packageManager;

    static final String TAG = AdView.class.getName();
	AdListener adListener;

	protected AdView(Context context)
	{
		super(context);
		this.context = context;
		packageManager = context.getPackageManager();
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attached = false;
	}

	/**
	 * For any i other than 1, passes D.g the item last taken from D.c_3 (index adIndex - 1). An
	 * exception, such as an index of -1 before any item was picked, is printed instead of thrown.
	 */
	public void onEnd(int i, String s)
	{
		if(i != 1)
			{
                try{
					D.g(appKey, adSlotId, (b) D.c_3.get(adIndex - 1));
                }catch(Exception e){
                    e.printStackTrace();
                }
			}
	}

	public void onProgressUpdate(int i)
	{
	}

	public void onStart()
	{
	}

	/**
	 * Loads only when focus changes from lost to gained while the view is attached and visible.
	 * focused then follows hasFocus, so losing focus stops timeup from showing ads.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus && !focused && attached && visible) {
			focused = true;
				loadAds();
		}
		focused = hasFocus;
	}

	/**
	 * Becoming visible also marks the view focused, so timeup can go ahead without a separate
	 * focus event. When both callbacks call loadAds, its own guard stops the second call.
	 */
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		if (visibility == View.VISIBLE) {

			visible = true;
			focused = true;
			if (attached) {
					loadAds();
			}
		} else {
			visible = false;
		}
	}

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which
     * leaves the result false.
     */
    private boolean isAppInstalled(String packageName){
        boolean installed = false;

        try{
        	packageManager.getPackageInfo(packageName, 0);
            installed = true;
        }
        catch(PackageManager.NameNotFoundException e) { }
        return installed;
    }

	/**
	 * getDataRun is set before the request, so another visibility or focus event cannot start a
	 * second fetch through this method.
	 */
	private void loadAds() {
		if(adReady && !threadRun && !getDataRun){

			getDataRun = true;
			new D().a(context, appKey, adSlotId, AdConstants.UYUN_AD, new l(this));
		}
	}
	

	/**
	 * The report for the previously shown ad is sent first, whether or not the view is showing.
	 */
	public void timeup(){
        if(needsReport)
        {
        	reportBaidu();
        	needsReport = false;
        }
		if(attached && focused && visible)
		{
			if(getWindowVisibility() == View.VISIBLE && getVisibility() == View.VISIBLE)
			{
				threadRun = true;
				try{
					// Returns without scheduling another round; threadRun is cleared so loadAds can
					// fetch again.
					if(!D.a(AdConstants.UYUN_AD)) {
						threadRun = false;
						return;
					}
					// Tries each item at most once per call, starting at adIndex and wrapping
					// around: with 3 items and adIndex 2, the order is 2, 0, 1. adIndex also moves
					// past skipped items, so the next round starts after the item just shown.
					for(int i = 0; i < D.c_3.size(); i++)
					{
						adIndex %= D.c_3.size();
						b adItem = (b)D.c_3.get(adIndex);
						adIndex++;
						Log.c(TAG, "index = " + (adIndex - 1) +
								" adItem.action = " + adItem.p);
						if((adItem.p == 1 || adItem.p == 7) && adItem.d == 0 && isAppInstalled(adItem.n))
						{
							Log.c(TAG, "index = " + (adIndex - 1) +
									" 推下载的不推打开的广告, 如果安装了，则不展示这条广告");
						}
						else
						{
							if(adItem.a == 1 && adItem.k == null)
							{
								Log.c(TAG, "index = " + (adIndex - 1) +
										" drawable null, 图片广告没取到图片，则这次不展示");
							} else
							if(adItem.a % 10 == 3 && adItem.u == null)
							{
								Log.c(TAG, "index = " + (adIndex - 1) +
										" gif 动画广告，没有取到InputStream, 则这次不展示");
							} else
							{
								Log.c(TAG, "index = " + (adIndex - 1) +
										" 广告可用，开始展示");
								showAd(adItem);
								break;
							}
						}
					}

				}catch(Exception exception){
					Log.b(TAG, exception.getMessage(), exception);
				}
				// Reached after an ad is shown, after no item qualifies, or after an exception, so
				// rotation goes on with threadRun still true.
				Log.c(TAG, "start next round");
				(new B(this, TIME_INTERVAL)).start();
			} else
			{
				threadRun = false;
			}
		} else
		{
			threadRun = false;
		}
	}

	/**
	 * The previous ad is hidden before the swap. On even counts, such as the 2nd and 4th switch,
	 * adScheduler.d() runs before the new ad is shown.
	 */
	private void setCurrentAd(o adDisplay) {
		hideCurrentAd();
		currentAd = adDisplay;
		switchCount++;
		if(switchCount % 2 == 0)
			adScheduler.d();
        showCurrentAd();
	}
	
	private void hideCurrentAd() {
		// currentAd is null before the first switch, so nothing is hidden then.
		if(currentAd!=null){
			if(currentAd.a())
				currentAd.a(adScheduler.c());
			currentAd.a(View.GONE);
		}
	}
	
	private void showCurrentAd() {
		currentAd.a(adScheduler.b());
		currentAd.a(View.VISIBLE);
	}
	
	/**
	 * The ones digit of adItem.a picks display slot 0 to 3, and a value of 10 or more marks the
	 * item for a report. For example, a = 12 uses slot 2, sets needsReport and saves p and h for
	 * the report; a = 3 uses slot 3 and sets isGifAd. reportIndex restarts at 0 for each ad shown.
	 */
	private void showAd(b adItem)
	{
		D.a(appKey, adSlotId, adItem);
		if(adItem.a % 10 == 3)
			isGifAd = true;
		else
			isGifAd = false;
		if(adItem.a >= 10) {
			needsReport = true;
			actionType = adItem.p;
			adTypeIndex = adItem.h;
		}	else {
			needsReport = false;
		}
		reportIndex = 0;

		int adType = adItem.a % 10;
		switch(adType)
		{
		case 0:
			setCurrentAd(adDisplays[0]);
			adDisplays[0].a(adItem.m);
			adDisplays[0].b(adItem.c);
			adDisplays[0].d();
			break;
		case 1:
			setCurrentAd(adDisplays[1]);
			break;
		case 2:
			setCurrentAd(adDisplays[2]);
			adDisplays[2].a(adItem.m);
			adDisplays[2].b(adItem.c);
			adDisplays[2].d();
			break;
		case 3:
			setCurrentAd(adDisplays[3]);
			break;		
		}	
		// Only when a is 0 or 2 does p choose what is passed to currentAd.b: 0, 4 and 6 pass a.a,
		// 1, 5 and 7 pass a.b, 2 and 3 both pass a.c, and other values pass nothing.
		if (adItem.a == 0 || adItem.a == 2){
			currentAd.c();
			switch (adItem.p) {
				case 0:
				case 4:
				case 6:
					currentAd.b(a.a(context));
					break;
				case 1:
				case 5:
				case 7:
					currentAd.b(a.b(context));
					break;
				case 2:
					currentAd.b(a.c(context));
					break;
				case 3:
					currentAd.b(a.c(context));
					break;
				default:
					break;
			}
		}else if(adItem.a == 10 || adItem.a == 12)
			currentAd.b();
		
		
		// Content loading depends on the slot. Slot 0 starts a d with the display's h field, and
		// slot 1 passes the display's f and adItem.b to com.umeng.common.net.i.a. Slot 3 uses the
		// stream already held in adItem.u in TESTMODE and otherwise starts an f, while slot 2
		// loads nothing here.
		if(adItem.a % 10 == 0){
			currentAd.c(a.d(context));
			new d(((q) currentAd).h, adItem, adItem.j, context).start();
		}else if(adItem.a % 10 == 1) {
			com.umeng.common.net.i.a(context, ((r) currentAd).f, adItem.b, true);
		}else if(adItem.a % 10 == 3)
			if(AdConstants.TESTMODE){
				if(adItem.u != null)
					((t) currentAd).a(this, adItem.u, adItem.u);
			}else{
				new f(currentAd, this, adItem.b, context).start();
			}
	}
	

	/**
	 * Puts reportIndex in the fifth argument when the saved actionType is 1 and in the third
	 * argument otherwise. It builds reportUrl from entry adTypeIndex of D.d, then starts m(this).
	 * Any failure, such as an index out of range, is only logged.
	 */
	private void reportBaidu(){
		try{
			if(actionType == 1)
				reportUrl = com.baidu.b.a(((com.umeng.ad.b.a)D.d.get(adTypeIndex)), 1, 0, 0, reportIndex);
			else
				reportUrl = com.baidu.b.a(((com.umeng.ad.b.a)D.d.get(adTypeIndex)), 1, reportIndex, 0, 0);
			(new m(this)).start();
		}catch(Exception exception){
			Log.b(TAG, "baidu report error3 " + exception.getMessage());
		}
	}
}
