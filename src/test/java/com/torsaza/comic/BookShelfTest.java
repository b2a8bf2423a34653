/*
 * Tests the bookshelf activity from the saved reading records to what the grid shows. Each test
 * writes history rows into the app database through folderBook or Utils.saveHistory, adjusts their
 * add times with setAddTime, and only then starts the shelf, which orders and loads what it finds.
 * Later steps drive taps, long presses, dialogs and activity results, and check the adapter, the
 * views, saved settings or the database. The update and crash tests also depend on the static
 * RMSetting.lastUpdateTime and on the process-wide default uncaught exception handler.
 */
package com.torsaza.comic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torsaza.Global;
import com.torsaza.algrithms.Location;
import com.torsaza.comic.model.History;
import com.torsaza.comic.views.datamodel.AdapterData;
import com.torsaza.manager.AndroidExceptionHandler;
import com.torsaza.manager.CustomDatabaseHelper;
import com.torsaza.manager.RMSetting;
import com.torsaza.stubserver.StubServer;
import com.torsaza.utils.Utils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The bookshelf, its themes, the update check at its start and the crash record. */
public class BookShelfTest extends AppTestBase {

	/**
	 * The grid is looked up as the first child of the result_list layout, not by its own id.
	 */
	static GridView shelfGrid(Activity shelf) {
		return (GridView) ((LinearLayout) shelf.findViewById(R.id.result_list)).getChildAt(0);
	}

	/** Saves a read folder book of the given pictures, as the reader leaves it. */
	History folderBook(String name, int pages, int readIndex) throws Exception {
		// Pages are named p0.jpg, p1.jpg and so on, and their colours cycle through Books.COLORS
		// by index mod 4.
		File folder = new File(card, name);
		for (int i = 0; i < pages; i++) {
			picture(new File(folder, "p" + i + ".jpg"), 200, 300, Books.COLORS[i % 4]);
		}
		History hs = new History();
		hs.folderPath = folder.getAbsolutePath();
		hs.title = name;
		hs.coverName = "p0.jpg";
		// The picture name, readIndex and location all point at the same page, so a book saved
		// with readIndex 2 resumes at p2.jpg.
		hs.picName = "p" + readIndex + ".jpg";
		hs.readIndex = readIndex;
		hs.totalNums = pages;
		hs.loc = new Location(new File(folder, hs.picName).getAbsolutePath(), "", "");
		// The test fails right here if the record is not stored.
		assertTrue(Utils.saveHistory(hs, RuntimeEnvironmentHolder.app()));
		return hs;
	}

	static void setAddTime(String folderPath, String time) {
		CustomDatabaseHelper db = new CustomDatabaseHelper(RuntimeEnvironmentHolder.app());
		db.open();
		// Only folderPath goes through escapeSqlParam; the time string is placed into the SQL
		// unchanged, so callers pass fixed timestamps.
		db.execSQL("update t_history set addtime='" + time + "' where folderPath='" + db.escapeSqlParam(folderPath) + "'");
		db.close();
	}

	@Test
	public void emptyShelfShowsTheGuidePage() {
		Activity shelf = start(ActivityBookShelf.class, new Intent()).get();
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.iv_guide).getVisibility());
		assertEquals(R.drawable.pic_default_guide_page,
				shadowOf(shelf.findViewById(R.id.container).getBackground()).getCreatedFromResId());
	}

	@Test
	public void listsTheNewest15BooksWithCoversOrArchiveIcons() throws Exception {
		// Seconds 0 to 14 make book14 the newest and book0 the oldest of the folder books.
		for (int i = 0; i < 15; i++) {
			History hs = folderBook("book" + i, 1, 0);
			setAddTime(hs.folderPath, String.format("2024-01-01 10:00:%02d", i));
		}
		History archive = new History();
		archive.folderPath = Books.rar(new File(card, "x.cbr"), "1.jpg").getAbsolutePath();
		archive.title = "x.cbr";
		archive.img = "/nowhere/1.jpg";
		archive.loc = new Location(archive.folderPath, "1.jpg", "", 0);
		Utils.saveHistory(archive, RuntimeEnvironmentHolder.app());
		// At 11:00 the archive is newer than every folder book, so it is the sixteenth and newest
		// record.
		setAddTime(archive.folderPath, "2024-01-01 11:00:00");
		Activity shelf = start(ActivityBookShelf.class, new Intent()).get();
		GridView grid = shelfGrid(shelf);
		// Sixteen records but fifteen shown: by add time the order is x.cbr, book14 down to book1,
		// so book0 is dropped and book1 is last.
		assertEquals(15, grid.getAdapter().getCount());
		assertEquals("x.cbr", ((AdapterData) grid.getAdapter().getItem(0)).title);
		assertEquals("book1", ((AdapterData) grid.getAdapter().getItem(14)).title);
		assertEquals(View.GONE, shelf.findViewById(R.id.iv_guide).getVisibility());
		ImageView icon = grid.getChildAt(0).findViewById(R.id.img);
		// The archive's img path does not exist, so its icon is the cbr drawable resource rather
		// than a picture.
		assertEquals(R.drawable.cbr, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// Child 1 is book14, whose cover is decoded off the main thread; the loop runs the looper
		// until the bitmap arrives.
		waitUntil("cover", () -> {
			ImageView img = grid.getChildAt(1).findViewById(R.id.img);
			return img.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) img.getDrawable()).getBitmap() != null;
		});
	}

	@Test
	public void tapOpensTheReaderAtTheSavedPageAndTheBookMovesToTheFront() throws Exception {
		setAddTime(folderBook("old", 3, 2).folderPath, "2024-01-01 10:00:00");
		// By add time "new" is at position 0 and "old" at position 1, so position 1 is clicked
		// below.
		setAddTime(folderBook("new", 2, 0).folderPath, "2024-01-01 11:00:00");
		Activity shelf = start(ActivityBookShelf.class, new Intent()).get();
		GridView grid = shelfGrid(shelf);
		shadowOf(grid).performItemClick(1);
		Intent open = shadowOf(shelf).getNextStartedActivity();
		assertEquals(ActivityReader.class.getName(), open.getComponent().getClassName());
		History hs = (History) open.getSerializableExtra("HISTORY_KEY");
		assertEquals(2, hs.readIndex);
		assertEquals("old", hs.title);

		ActivityReader reader = OpenWithTest.read(open);
		reader.finish();
		// Hands the finished reader's result back to the shelf, as the system would when the
		// reader closes.
		shadowOf(shelf).receiveResult(open, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
		idle(100);
		// The count stays at 2, so reading moves the existing record to the front instead of
		// adding a second one.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("old", ((AdapterData) grid.getAdapter().getItem(0)).title);
	}

	@Test
	public void longPressAndConfirmDeletesTheRecord() throws Exception {
		folderBook("gone", 1, 0);
		Activity shelf = start(ActivityBookShelf.class, new Intent()).get();
		GridView grid = shelfGrid(shelf);
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Pressing the positive button of the latest dialog confirms the delete.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(50);
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.iv_guide).getVisibility());
		History probe = new History();
		probe.folderPath = new File(card, "gone").getAbsolutePath();
		// The record is gone from the database, not just from the grid: loading it by its folder
		// path fails.
		assertTrue(!Utils.loadHistory(probe, RuntimeEnvironmentHolder.app()));
	}

	@Test
	public void themesAreCopiedChosenAddedAndDeleted() throws Exception {
		Activity shelf = start(ActivityBookShelf.class, new Intent()).get();
		shelf.findViewById(R.id.icon_theme).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		GridView themes = dialog.findViewById(R.id.theme_selector);
		// Opening the dialog also puts t2.jpg in the theme folder, as the file check below shows.
		assertEquals(5, themes.getAdapter().getCount());
		assertTrue(new File(Global.THEME_FOLDER_PATH, "t2.jpg").isFile());
		// Position 3 maps to t2.jpg, and picking it stores that path under THEME_BG_KEY_NAME and
		// sets it as the container background.
		shadowOf(themes).performItemClick(3);
		assertEquals(new File(Global.THEME_FOLDER_PATH, "t2.jpg").getAbsolutePath(),
				Utils.readSetting(shelf, "THEME_BG_KEY_NAME", ""));
		assertTrue(shelf.findViewById(R.id.container).getBackground() instanceof BitmapDrawable);

		shelf.findViewById(R.id.icon_theme).performClick();
		themes = ShadowDialog.getLatestDialog().findViewById(R.id.theme_selector);
		// Position 0 starts a GET_CONTENT picker instead of choosing a theme.
		shadowOf(themes).performItemClick(0);
		Intent pick = shadowOf(shelf).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File photo = picture(new File(card, "DCIM/me.jpg"), 120, 200, Color.MAGENTA);
		// Gallery.pick registers the test provider, so the shelf resolves the picked URI to the
		// file path of me.jpg.
		shadowOf(shelf).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Gallery.pick(photo.getAbsolutePath())));
		// The picked photo is copied into the theme folder as tt0006.jpg and becomes the chosen
		// theme.
		File added = new File(Global.THEME_FOLDER_PATH, "tt0006.jpg");
		assertTrue(added.isFile());
		assertEquals(added.getAbsolutePath(), Utils.readSetting(shelf, "THEME_BG_KEY_NAME", ""));
		// a picture with no file path is not taken
		shadowOf(shelf).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Gallery.pick(null)));
		assertEquals(added.getAbsolutePath(), Utils.readSetting(shelf, "THEME_BG_KEY_NAME", ""));

		shelf.findViewById(R.id.icon_theme).performClick();
		themes = ShadowDialog.getLatestDialog().findViewById(R.id.theme_selector);
		assertEquals(6, themes.getAdapter().getCount());
		// A long press on position 2, a built-in theme, only shows a toast and deletes nothing.
		themes.getOnItemLongClickListener().onItemLongClick(themes, null, 2, 0);
		assertEquals("自带主题背景无法删除", ShadowToast.getTextOfLatestToast());
		// Position 5 is the added picture, the sixth entry; deleting it removes the file and
		// brings the count back to 5.
		themes.getOnItemLongClickListener().onItemLongClick(themes, null, 5, 0);
		assertTrue(!added.exists());
		assertEquals(5, themes.getAdapter().getCount());
	}

	@Test
	public void noThemeFolderToasts() {
		// This writes the theme version setting as 1 before the shelf starts; with it set, the
		// theme icon shows a toast instead of the dialog.
		Utils.writeSetting(RuntimeEnvironmentHolder.app(), "THEME_BG_VERSION_CODE_KEY_NAME", 1);
		Activity shelf = start(ActivityBookShelf.class, new Intent()).get();
		shelf.findViewById(R.id.icon_theme).performClick();
		assertEquals("请在sd卡/KingComic/Theme 目录放入主题图片", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dailyUpdateCheckOffersTheNewerVersion() {
		// Zero overrides the value setUpCard writes, so this shelf start does check for updates.
		RMSetting.lastUpdateTime = 0;
		Activity shelf = start(ActivityBookShelf.class, new Intent()).get();
		waitUntil("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// The title is built from the tips_online_update string with version "1.1".
		assertEquals(shelf.getString(R.string.tips_online_update, "1.1"), shadowOf(offer).getTitle().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(50);
		Intent download = shadowOf(shelf).getNextStartedActivity();
		// Confirming starts an activity whose data is the APK link given by the update server.
		assertEquals(Uri.parse("http://apk.example/comic.apk"), download.getData());
		assertTrue(RMSetting.lastUpdateTime > 0);
		// The reset clears the latest dialog, so the null check below only sees a dialog from the
		// second start.
		ShadowAlertDialog.reset();
		start(ActivityBookShelf.class, new Intent());
		idle(500);
		// The second start comes right after a check has been recorded, so no offer appears within
		// 500 ms.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void crashesAreRecordedAndHandedOnWhileTheShelfRuns() {
		final Throwable[] handedOn = new Throwable[1];
		// The handler installed before the shelf starts stands for the earlier default handler and
		// records what it is given.
		Thread.UncaughtExceptionHandler before = (t, e) -> handedOn[0] = e;
		Thread.setDefaultUncaughtExceptionHandler(before);
		ActivityController<ActivityBookShelf> shelf = start(ActivityBookShelf.class, new Intent());
		RuntimeException boom = new RuntimeException("boom");
		// Calls whichever default handler the shelf put in place; it must write a crash record and
		// then pass the same throwable on.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
		assertSame(boom, handedOn[0]);
		// Exactly one record file must exist in the crash folder after the single crash.
		File[] records = new File(AndroidExceptionHandler.CRASH_FOLDER).listFiles();
		assertEquals(1, records.length);
		// Destroying the shelf must put the earlier handler back as the default.
		shelf.pause().stop().destroy();
		assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
	}
}
