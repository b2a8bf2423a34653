/*
 * Starts ActivitySetting, WhatNewActivity and other screens under Robolectric and checks what each
 * settings row does. Rows toggle and reset stored settings, clear the cache folders, send the
 * rating, guide and about intents, and run the update check against a served update file. The
 * guide is paged by taps and drags, and the connectivity receiver must record its check time and
 * skip a second check made right after. Settings are read back through Utils.readSetting with the
 * same keys the reader uses.
 */
package com.torsaza.comic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ViewFlipper;

import com.torsaza.Global;
import com.torsaza.comic.model.History;
import com.torsaza.manager.RMSetting;
import com.torsaza.service.UpgradeReceiver;
import com.torsaza.stubserver.StubServer;
import com.torsaza.utils.FileUtils;
import com.torsaza.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The settings, the guide, the update check asked for, the usage ping and the other screens. */
public class SettingsTest extends AppTestBase {

	@Test
	public void volumeKeyToggleIsSaved() {
		Activity settings = start(ActivitySetting.class, new Intent()).get();
		View row = settings.findViewById(R.id.setting_item_fliphotkey);
		CheckBox box = row.findViewById(R.id.checkbox);
		assertFalse(box.isChecked());
		row.performClick();
		assertTrue(box.isChecked());
		assertEquals(1, Utils.readSetting(settings, "SETTING_USE_VOLUMN_HOTKEY", 0));
		row.performClick();
		assertEquals(0, Utils.readSetting(settings, "SETTING_USE_VOLUMN_HOTKEY", 0));
	}

	@Test
	public void clearCacheEmptiesTheCacheFolders() throws Exception {
		// One thumbnail cache file and one extracted archive file are created first. The test
		// polls until both are gone, then checks the completion toast.
		File thumb = new File(FileUtils.getCacheImagePath("/a/b.jpg", null));
		thumb.getParentFile().mkdirs();
		thumb.createNewFile();
		File extracted = new File(com.torsaza.algrithms.DecompressAccessor.DIR_UNRAR_CACHE_FOLDER, "x/y.jpg");
		extracted.getParentFile().mkdirs();
		extracted.createNewFile();
		Activity settings = start(ActivitySetting.class, new Intent()).get();
		settings.findViewById(R.id.setting_item_cacheclear).performClick();
		waitUntil("cache cleared", () -> !thumb.exists() && !extracted.exists());
		idle(50);
		assertEquals("缓存清理完成.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resetRemovesReadingOptions() {
		// A history, a per-book cut and an orientation are stored first. After reset, both
		// settings read back as the -1 default.
		Context app = RuntimeEnvironmentHolder.app();
		History hs = new History();
		hs.folderPath = "/sdcard/book";
		Utils.saveHistory(hs, app);
		Utils.writeSetting(app, ActivityReader.CUT_SETTING_PREFIX + hs.folderPath, 2);
		Utils.writeSetting(app, "SETTING_SCREEN_ORIENTATION_KEY_NAME", 1);
		Activity settings = start(ActivitySetting.class, new Intent()).get();
		settings.findViewById(R.id.setting_item_reset).performClick();
		assertEquals(-1, Utils.readSetting(app, ActivityReader.CUT_SETTING_PREFIX + hs.folderPath, -1));
		assertEquals(-1, Utils.readSetting(app, "SETTING_SCREEN_ORIENTATION_KEY_NAME", -1));
	}

	@Test
	public void rateOpensAMarketIntent() {
		Activity settings = start(ActivitySetting.class, new Intent()).get();
		settings.findViewById(R.id.setting_item_assess).performClick();
		Intent market = shadowOf(settings).getNextStartedActivity();
		// The rate row opens a market details link for the app's own package, aimed at one store's
		// package.
		assertEquals(Uri.parse("market://details?id=com.torsaza.comic"), market.getData());
		assertEquals("com.mappn.gfan", market.getPackage());
	}

	@Test
	public void updateAskedWhenUpToDateToasts() throws Exception {
		// With version 1 served as the latest, the check shows the up-to-date toast.
		withServedFile("www.comicapp.example/comic/update.xml",
				"<update><VerCode>1</VerCode><VerName>1.0</VerName><Download>http://apk.example/comic.apk</Download></update>", () -> {
					Activity settings = start(ActivitySetting.class, new Intent()).get();
					settings.findViewById(R.id.setting_item_update).performClick();
					waitUntil("toast", () -> "当前已是最新版本.".equals(ShadowToast.getTextOfLatestToast()));
				});
		// a newer version whose download is on another host is not offered
		ShadowToast.reset();
		idle(200);
		// Version 9 with its download on another host still ends in the up-to-date toast.
		withServedFile("www.comicapp.example/comic/update.xml",
				"<update><VerCode>9</VerCode><VerName>9.0</VerName><Download>http://other.example/x.apk</Download></update>", () -> {
					Activity settings = start(ActivitySetting.class, new Intent()).get();
					settings.findViewById(R.id.setting_item_update).performClick();
					waitUntil("toast", () -> "当前已是最新版本.".equals(ShadowToast.getTextOfLatestToast()));
				});
	}

	@Test
	public void guideAndAboutOpenTheGuidePages() {
		Activity settings = start(ActivitySetting.class, new Intent()).get();
		settings.findViewById(R.id.setting_item_guide).performClick();
		Intent guide = shadowOf(settings).getNextStartedActivity();
		assertEquals(WhatNewActivity.class.getName(), guide.getComponent().getClassName());
		// The defaults passed are the opposite of the expected values, so a missing extra fails
		// the test.
		assertFalse(guide.getBooleanExtra("showAboutusOnly", true));
		settings.findViewById(R.id.setting_item_aboutus).performClick();
		assertTrue(shadowOf(settings).getNextStartedActivity().getBooleanExtra("showAboutusOnly", false));
	}

	private static void tap(Activity activity) {
		// Sends a down then an up at (100, 100) straight to the activity's onTouchEvent.
		long t = SystemClock.uptimeMillis();
		activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		activity.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		idle(50);
	}

	@Test
	public void guideTapsGoOnAndTheLastPageCloses() {
		Activity guide = start(WhatNewActivity.class, new Intent()).get();
		ViewFlipper flipper = guide.findViewById(R.id.flipper);
		// The guide has four pages. Each of three taps advances one page, and a tap on the last
		// page finishes.
		assertEquals(4, flipper.getChildCount());
		for (int page = 1; page < 4; page++) {
			tap(guide);
			assertEquals(page, flipper.getDisplayedChild());
		}
		assertFalse(guide.isFinishing());
		tap(guide);
		assertTrue(guide.isFinishing());
	}

	/** Drags in ten steps from fromX to toX and lets go. */
	private static void drag(Activity guide, int fromX, int toX) {
		// Each of the ten moves adds a tenth of the distance, 20 ms apart, and the up comes at 240
		// ms. Example: from 470 to 70 on a 480 px flipper, each step moves 40 px left.
		long t = SystemClock.uptimeMillis();
		guide.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		for (int i = 1; i <= 10; i++) {
			guide.onTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, fromX + i * (toX - fromX) / 10, 100, 0));
		}
		guide.onTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void guideDragSwitchesPage() {
		Activity guide = start(WhatNewActivity.class, new Intent()).get();
		ViewFlipper flipper = guide.findViewById(R.id.flipper);
		int width = flipper.getWidth();
		// A leftward drag of 10/12 of the width, starting at the right edge, goes to page 1.
		drag(guide, width - 10, width - 10 - 10 * width / 12);
		// a touch while the page still slides keeps the page it slides to
		long t = SystemClock.uptimeMillis();
		// The down comes right after the drag's up, and idle(600) lets the slide end before the
		// page is read.
		guide.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		idle(600);
		assertEquals(1, flipper.getDisplayedChild());
		// a drag back from the last page goes to the page before it
		Activity again = start(WhatNewActivity.class, new Intent()).get();
		ViewFlipper pages = again.findViewById(R.id.flipper);
		for (int page = 1; page < 4; page++) {
			tap(again);
		}
		// After three taps reach the last page, a rightward drag goes back to page 2 without
		// finishing.
		drag(again, 10, 10 + 10 * width / 12);
		idle(600);
		assertEquals(2, pages.getDisplayedChild());
		assertFalse(again.isFinishing());
	}

	@Test
	public void aboutShowsOnlyTheLastPage() {
		// The about-only screen shows a single page, hides the indicator, and finishes on one tap.
		Activity about = start(WhatNewActivity.class, new Intent().putExtra("showAboutusOnly", true)).get();
		ViewFlipper flipper = about.findViewById(R.id.flipper);
		assertEquals(1, flipper.getChildCount());
		assertEquals(View.GONE, about.findViewById(R.id.indictor).getVisibility());
		tap(about);
		assertTrue(about.isFinishing());
	}

	@Test
	public void connectivityChangePingsAtMostEvery15Hours() {
		Context app = RuntimeEnvironmentHolder.app();
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// Exactly one receiver is registered for connectivity changes.
		assertEquals(1, app.getPackageManager().queryBroadcastReceivers(change, 0).size());
		MobclickAgent.EVENTS.clear();
		// The first change stores a last_check time above 0 and starts the timed usage event.
		new UpgradeReceiver().onReceive(app, change);
		long checked = Utils.readSetting(app, "last_check", 0L);
		assertTrue(checked > 0);
		waitUntil("timed event", () -> MobclickAgent.EVENTS.contains("onEventBegin ServiceRequest"));
		MobclickAgent.EVENTS.clear();
		// A second change right after leaves last_check unchanged, and no event has begun 200 ms
		// later.
		new UpgradeReceiver().onReceive(app, change);
		assertEquals(checked, Utils.readSetting(app, "last_check", 0L));
		sleep(200);
		assertFalse(MobclickAgent.EVENTS.contains("onEventBegin ServiceRequest"));
	}

	@Test
	public void otherScreensOpen() {
		// The theme manager shows result_list, and ActivityReader4 stays open when started with an
		// empty intent.
		assertNotNull(start(ActivityThemeManager.class, new Intent()).get().findViewById(R.id.result_list));
		assertFalse(start(ActivityReader4.class, new Intent()).get().isFinishing());
	}
}
