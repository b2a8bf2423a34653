/*
 * Robolectric tests of the splash screen and the top-books grid. Each test starts an activity
 * through the AppTestBase helpers, lets the main looper or background work run, then checks what
 * the app leaves behind: started intents, toasts, dialogs and lines in the stub MobclickAgent's
 * EVENTS list. The grid is filled from a served book list of three books, so most tests wait for
 * three children before clicking. withServedFile swaps one URL's body to reach the error path. The
 * companion-app tests register activities with the shadow package manager and turn on
 * checkActivities, so only intents that resolve can start.
 */
package com.torsaza.comic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.torsaza.stubserver.StubServer;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class TopBookTest extends AppTestBase {

	@Test
	public void launcherShowsSplashThenTopBooksWithLaunchData() {
		Intent launch = new Intent("com.torsaza.OPEN", Uri.parse("file:///sdcard/a.cbz"));
		// The splash keeps the launch intent. After a 100 ms idle nothing may have started yet, so
		// the test requires the hand-off to wait on a delay rather than happen during creation.
		SplashActivity splash = start(SplashActivity.class, launch).get();
		idle(100);
		assertNull(shadowOf(splash).getNextStartedActivity());
		// With Robolectric's paused main looper, idleFor moves the looper clock forward two
		// seconds and runs everything posted in that span, which fires the splash's delayed start.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActivityTopBook.class.getName(), next.getComponent().getClassName());
		// Action and data are copied forward, so a file opened from outside reaches the top-books
		// screen unchanged.
		assertEquals("com.torsaza.OPEN", next.getAction());
		assertEquals(launch.getData(), next.getData());
		assertTrue(splash.isFinishing());
		// Back before the two seconds pass opens nothing
		SplashActivity left = start(SplashActivity.class, launch).get();
		// Stopping and destroying the splash before the delay ends must cancel its pending start,
		// so the second idleFor finds nothing to open.
		controllerOf(left).pause().stop().destroy();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertNull(shadowOf(left).getNextStartedActivity());
	}

	@Test
	public void gridFillsWithBooksAndCovers() {
		ActivityTopBook top = start(ActivityTopBook.class, new Intent()).get();
		GridView grid = top.findViewById(R.id.gridView);
		// The served list holds three books and the grid fills off the main thread, so the test
		// waits for all three children before reading a name.
		waitUntil("book list", () -> grid.getChildCount() == 3);
		assertEquals("忍者之路", ((TextView) grid.getChildAt(1).findViewById(R.id.bookName)).getText().toString());
		ImageView cover = grid.getChildAt(0).findViewById(R.id.cover);
		// Covers arrive after the list, so there is a second wait, until the first cell's image is
		// a decoded bitmap.
		waitUntil("cover", () -> cover.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
	}

	@Test
	public void noNetworkToastsConnectionFailure() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// The active network is marked available but in state DISCONNECTED, so the app has to test
		// the connection state, not just whether any network info exists.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		start(ActivityTopBook.class, new Intent());
		// No request goes out, so a short idle is enough for the failure toast.
		idle(200);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text_conn_fail),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void codeOtherThan200IsToasted() throws Exception {
		// Only the list URL is swapped, for a body whose code is 503 and whose info is empty. The
		// test expects the code text itself as the toast.
		withServedFile("comics.example/comic/bigbooklist", "{\"code\":\"503\",\"info\":[]}", () -> {
			start(ActivityTopBook.class, new Intent());
			waitUntil("toast", () -> "503".equals(ShadowToast.getTextOfLatestToast()));
		});
	}

	@Test
	public void tappingABookStartsTheCompanionApp() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityInfo info = new ActivityInfo();
		info.packageName = "com.android.comicsisland.activity";
		info.name = "com.android.comicsisland.activity.BookDetailActivity";
		// Registering the companion's detail activity lets its explicit intent resolve. With
		// checkActivities on, an unregistered target would make startActivity throw instead.
		shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
		shadowOf(app).checkActivities(true);
		ActivityTopBook top = start(ActivityTopBook.class, new Intent()).get();
		GridView grid = top.findViewById(R.id.gridView);
		waitUntil("book list", () -> grid.getChildCount() == 3);
		// Position 2 is the third served book, whose id 1003 the app must pass as the bigBookId
		// extra.
		shadowOf(grid).performItemClick(2);
		Intent detail = shadowOf(top).getNextStartedActivity();
		assertEquals(new ComponentName(info.packageName, info.name), detail.getComponent());
		assertEquals("1003", detail.getStringExtra("bigBookId"));
		// The stub MobclickAgent stores onEvent as "onEvent <id> <label>", so this checks for the
		// ComicClick event with the comic_topclick label.
		assertTrue(MobclickAgent.EVENTS.contains("onEvent ComicClick " + top.getString(R.string.comic_topclick)));
	}

	@Test
	public void missingCompanionAppIsOfferedAndDownloaded() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
		ActivityInfo info = new ActivityInfo();
		info.packageName = installer.getPackageName();
		info.name = installer.getClassName();
		// The companion app is left unregistered, so the click offers a download. The installer
		// gets a filter for file URIs of the APK MIME type, so the later install intent can
		// resolve.
		shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("file");
		filter.addDataType("application/vnd.android.package-archive");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, filter);
		shadowOf(app).checkActivities(true);
		ActivityTopBook top = start(ActivityTopBook.class, new Intent()).get();
		GridView grid = top.findViewById(R.id.gridView);
		waitUntil("book list", () -> grid.getChildCount() == 3);
		shadowOf(grid).performItemClick(0);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		assertEquals(top.getString(R.string.comeic_down_will),
				((TextView) offer.findViewById(R.id.message)).getText().toString());
		offer.findViewById(R.id.btn_sure).performClick();
		assertTrue(!offer.isShowing());
		File apk = new File(Environment.getExternalStorageDirectory(), "ComicsIsland.apk");
		// peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
		// reads it once the download has finished.
		waitUntil("installer", () -> {
			Intent it = shadowOf(top).peekNextStartedActivity();
			return it != null && Intent.ACTION_VIEW.equals(it.getAction());
		});
		Intent install = shadowOf(top).getNextStartedActivity();
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// An equal length with the served apk.example/comic.apk shows that the whole file reached
		// the card before the installer was started.
		assertEquals(new File(StubServer.DEFAULT_ROOT, "apk.example/comic.apk").length(), apk.length());
		assertTrue(MobclickAgent.EVENTS.contains("onEvent ComicClick " + top.getString(R.string.comic_downapk)));
	}

	@Test
	public void aDownloadWithNoCardClosesItsProgressDialog() {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ActivityTopBook top = start(ActivityTopBook.class, new Intent()).get();
		GridView grid = top.findViewById(R.id.gridView);
		waitUntil("book list", () -> grid.getChildCount() == 3);
		shadowOf(grid).performItemClick(0);
		// The card is unmounted after the offer is shown but before it is confirmed, so the
		// download begins and then fails. Its progress dialog must still close, and no installer
		// may start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitUntil("progress closed", () -> !progress.isShowing());
		assertNull(shadowOf(top).getNextStartedActivity());
	}

	@Test
	public void topBarButtonsOpenTheirScreens() {
		Intent launch = new Intent("com.torsaza.OPEN", Uri.parse("file:///sdcard/b.zip"));
		ActivityTopBook top = start(ActivityTopBook.class, launch).get();
		// The local-shelf button passes the launch data on to the bookshelf, as the splash does
		// for the top-books screen.
		top.findViewById(R.id.localLayout).performClick();
		Intent shelf = shadowOf(top).getNextStartedActivity();
		assertEquals(ActivityBookShelf.class.getName(), shelf.getComponent().getClassName());
		assertEquals(launch.getData(), shelf.getData());
		top.findViewById(R.id.icon_config).performClick();
		assertEquals(ActivitySetting.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
		top.findViewById(R.id.icon_add).performClick();
		// The file manager is started only after the looper runs, so the test idles before
		// looking.
		idle(600);
		assertEquals(ActivityFileManager.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
		top.findViewById(R.id.icon_theme).performClick();
		// The theme button shows a dialog rather than starting an activity.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
