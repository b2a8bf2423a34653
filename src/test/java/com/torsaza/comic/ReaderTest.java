/*
 * Drives ActivityReader under Robolectric through the same open-with path the app uses.
 * openFirstTime writes six pictures of different sizes into one folder and opens the chosen one
 * through OpenWithTest. The tests then call the reader's handlers directly (taps, keys, seek bars,
 * toolbar clicks, dialog items) and check the list, the status text and the stored settings. The
 * folder field is set by each open and read afterwards to build per-book setting keys and history
 * lookups, so every test opens a book before using it. open marks the first-run guide as seen,
 * while openFirstTime leaves that unset so the guide appears.
 */
package com.torsaza.comic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torsaza.algrithms.Location;
import com.torsaza.comic.model.History;
import com.torsaza.comic.views.DiskImgSoftRefMap;
import com.torsaza.comic.views.ImageZoomView;
import com.torsaza.cropimage.CropImage;
import com.torsaza.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The reader, opened the way the app opens it, over pictures of different sizes. */
public class ReaderTest extends AppTestBase {
	/**
	 * Holds the folder of the last opened book. Per-book settings are keyed by a prefix plus its
	 * absolute path, so tests rebuild those keys from it.
	 */
	private File folder;

	/** Six pictures of different sizes; opened at the given page. */
	private ActivityReader open(int page) throws Exception {
		// A value of 1 under this key means the first-run guide was already shown.
		// firstRunShowsTheGuideOnceAndTapsPageOrShowTheToolbars skips this write and expects the
		// reader itself to store 1 once the guide is dismissed.
		Utils.writeSetting(RuntimeEnvironmentHolder.app(), "SETTING_FIRST_ENTER_KEY_NAME", 1);
		return openFirstTime(page);
	}

	/**
	 * Writes p0.jpg to p5.jpg and opens only the one at index page, so page must be 0 to 5 or
	 * chosen stays null. All six are written before opening, which is why status texts read n/6.
	 */
	private ActivityReader openFirstTime(int page) throws Exception {
		folder = new File(card, "manga");
		// Width and height pairs by index: p1 is 600x400 landscape, p3 is square, and p2 and p5
		// are tall. listModeFitsPagesToWidthAndShowsProgress relies on p1's 400/600 ratio.
		int[][] sizes = { { 400, 600 }, { 600, 400 }, { 300, 900 }, { 500, 500 }, { 800, 600 }, { 350, 700 } };
		File chosen = null;
		for (int i = 0; i < sizes.length; i++) {
			// Colours cycle with i % 4, so p4 gets COLORS[0] again, which is the colour the smart
			// cut test looks for on p4.
			File f = picture(new File(folder, "p" + i + ".jpg"), sizes[i][0], sizes[i][1], Books.COLORS[i % 4]);
			if (i == page) {
				chosen = f;
			}
		}
		return OpenWithTest.read(OpenWithTest.openWith(Uri.fromFile(chosen)));
	}

	private static ListView list(Activity reader) {
		return reader.findViewById(R.id.list);
	}

	/**
	 * Down time and event time are both now, and the action is ACTION_UP. The event is handed
	 * straight to the reader's gesture callbacks, never dispatched through views.
	 */
	private static MotionEvent at(float x, float y) {
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0);
	}

	/**
	 * Judges all the toolbars by toolbar_1 alone.
	 */
	private static boolean toolbarsShown(Activity reader) {
		return reader.findViewById(R.id.toolbar_1).getVisibility() == View.VISIBLE;
	}

	/**
	 * Sends a full press, down then up, to the activity's own handlers, then idles so the caller
	 * can read the page change right after.
	 */
	private static void key(Activity reader, int code) {
		reader.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		reader.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		idle(100);
	}

	/**
	 * Clicks item which of the latest alert dialog, so it must follow the click that opened that
	 * dialog. As the tests use them, paging item 0 is unsplit and 2 is split; cut item 0 is none,
	 * 1 is smart and 3 is manual.
	 */
	private static void chooseInDialog(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(which);
		idle(100);
	}

	@Test
	public void listModeFitsPagesToWidthAndShowsProgress() throws Exception {
		// Opening p1 leaves row 1 first in the list.
		ActivityReader reader = open(1);
		ListView list = list(reader);
		assertEquals(1, list.getFirstVisiblePosition());
		ImageView page = list.getChildAt(0).findViewById(R.id.img);
		// The return value is dropped. The next line casts the row's drawable to BitmapDrawable
		// and relies on it being loaded by then.
		OpenWithTest.firstRowColor(reader);
		Bitmap bmp = ((BitmapDrawable) page.getDrawable()).getBitmap();
		// List mode scales each page to the list's width and keeps its ratio. With a 480 px list,
		// p1 at 600x400 becomes 480x320, and the 2 px tolerance allows for rounding. The row's
		// layout height follows the bitmap.
		assertEquals(list.getWidth(), bmp.getWidth());
		assertEquals(list.getWidth() * 400 / 600, bmp.getHeight(), 2);
		assertEquals(bmp.getHeight(), page.getLayoutParams().height);
		// The status is one-based, so index 1 reads 2/6.
		assertEquals("2/6", ((TextView) reader.findViewById(R.id.tv_progress_status)).getText().toString());
	}

	@Test
	public void firstRunShowsTheGuideOnceAndTapsPageOrShowTheToolbars() throws Exception {
		// Skips the setting that open writes, so the guide is shown over the page at index 2.
		ActivityReader reader = openFirstTime(2);
		android.widget.FrameLayout root = reader.findViewById(R.id.root);
		// The guide is taken as root's last child, the view drawn on top.
		View guide = root.getChildAt(root.getChildCount() - 1);
		assertTrue(guide instanceof ImageView && toolbarsShown(reader));
		assertEquals("3/6", ((TextView) reader.findViewById(R.id.tv_progress_status)).getText().toString());
		// Dismissing the guide hides the toolbars and stores 1 under the first-enter key, so later
		// opens skip it.
		guide.performClick();
		assertFalse(toolbarsShown(reader));
		assertEquals(1, Utils.readSetting(reader, "SETTING_FIRST_ENTER_KEY_NAME", 0));

		ListView list = list(reader);
		int w = list.getWidth(), h = list.getHeight();
		// A tap at the centre toggles the toolbars each time. Taps near the bottom edge (h - 5)
		// and the top edge (5) scroll forward and back, and idle(1500) gives each scroll time
		// before scrolled is compared.
		reader.onSingleTapConfirmed(at(w / 2, h / 2));
		assertTrue(toolbarsShown(reader));
		reader.onSingleTapConfirmed(at(w / 2, h / 2));
		assertFalse(toolbarsShown(reader));
		int start = scrolled(list);
		reader.onSingleTapConfirmed(at(w / 2, h - 5));
		idle(1500);
		int down = scrolled(list);
		assertTrue(down > start);
		reader.onSingleTapConfirmed(at(w / 2, 5));
		idle(1500);
		assertTrue(scrolled(list) < down);
	}

	/** How far the list is scrolled: rows passed, then pixels into the first row. */
	private static int scrolled(ListView list) {
		// Each row passed weighs 100000, so the value rises with scrolling as long as no row is
		// 100000 px tall. Example: first visible row 2 with its top at -300 gives 200300.
		return list.getFirstVisiblePosition() * 100000 - list.getChildAt(0).getTop();
	}

	@Test
	public void progressBarJumpsAndThePageIsHandedBack() throws Exception {
		ActivityReader reader = open(0);
		SeekBar seekbar = reader.findViewById(R.id.seekbar);
		// setProgress alone does not move the list; the jump comes from calling
		// onStopTrackingTouch by hand. Progress is the zero-based page index, so 2 reads 3/6.
		seekbar.setProgress(2);
		shadowOf(seekbar).getOnSeekBarChangeListener().onStopTrackingTouch(seekbar);
		idle(100);
		assertEquals(2, list(reader).getFirstVisiblePosition());
		assertEquals("3/6", ((TextView) reader.findViewById(R.id.tv_progress_status)).getText().toString());
		// dragged to the end it reads the last page
		shadowOf(seekbar).getOnSeekBarChangeListener().onProgressChanged(seekbar, seekbar.getMax(), true);
		assertEquals("6/6", ((TextView) reader.findViewById(R.id.tv_progress_status)).getText().toString());
		controllerOf(reader).pause().stop();
		reader.finish();
		// The handed-back readIndex is still 2, the page jumped to, not the last page that the
		// drag only displayed.
		History back = (History) shadowOf(reader).getResultIntent().getSerializableExtra("HISTORY_KEY");
		assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
		assertEquals(2, back.readIndex);
		// History is looked up by folderPath alone. The saved location points at p2.jpg, the page
		// at index 2.
		History saved = new History();
		saved.folderPath = folder.getAbsolutePath();
		Utils.loadHistory(saved, reader);
		assertEquals(new File(folder, "p2.jpg").getAbsolutePath(), saved.loc.path);
	}

	@Test
	public void aBookThatFailsToLoadIsToastedAndLeftCleanly() {
		History hs = new History();
		// gone.zip is never written, so loading fails. The reader is started with the History
		// directly instead of through open-with.
		hs.folderPath = new File(card, "gone.zip").getAbsolutePath();
		hs.loc = new Location(hs.folderPath, "1.jpg", "");
		ActivityReader reader = start(ActivityReader.class, new Intent().putExtra("HISTORY_KEY", hs)).get();
		waitUntil("toast", () -> "文件加载失败...".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure toast, the full lifecycle down to destroy must still run.
		controllerOf(reader).pause().stop().destroy();
		assertTrue(reader.isDestroyed());
	}

	/**
	 * Double-taps the centre of the first row's on-screen rect to enter single-image mode.
	 * onDoubleTap must report the tap as handled, and the zoom view is returned once idle(200) has
	 * passed.
	 */
	private ImageZoomView singleImage(ActivityReader reader) {
		ListView list = list(reader);
		Rect r = new Rect();
		list.getChildAt(0).getGlobalVisibleRect(r);
		assertTrue(reader.onDoubleTap(at(r.centerX(), r.centerY())));
		idle(200);
		return reader.findViewById(R.id.action_view);
	}

	@Test
	public void singleImageModeZoomsTurnsPagesAndFlipsDirection() throws Exception {
		// The volume hotkey setting is turned on before the open; without it the keys are not
		// taken, as the last test shows.
		Utils.writeSetting(RuntimeEnvironmentHolder.app(), "SETTING_USE_VOLUMN_HOTKEY", 1);
		ActivityReader reader = open(2);
		ImageZoomView zoom = singleImage(reader);
		assertEquals(View.VISIBLE, zoom.getVisibility());
		assertEquals(View.GONE, list(reader).getVisibility());
		ImageView zoomButton = reader.findViewById(R.id.iv_zoom_option);
		// Each click moves the zoom icon along fit, 2x and original, in that order.
		int[] icons = { R.drawable.ic_zp_fit, R.drawable.ic_zp_2x, R.drawable.ic_zp_ori };
		for (int icon : icons) {
			reader.onClick(zoomButton);
			assertEquals(icon, shadowOf(zoomButton.getDrawable()).getCreatedFromResId());
		}
		// From p2 (3/6), volume down moves to 4/6, and two volume ups move back to 2/6.
		key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("4/6", statusAfterMenu(reader));
		key(reader, KeyEvent.KEYCODE_VOLUME_UP);
		key(reader, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("2/6", statusAfterMenu(reader));

		// toolbar_4 flips the reading direction and saves RIGHT_TO_LEFT under the start-position
		// key. idle(600) comes before the setting is read.
		reader.onClick(reader.findViewById(R.id.toolbar_4));
		idle(600);
		assertEquals(ImageZoomView.StartPos.RIGHT_TO_LEFT.toString(), Utils.readSetting(reader, "SETTING_STARTPOS_KEY_NAME", ""));
		reader.onClick(reader.findViewById(R.id.iv_mode_switch));
		idle(100);
		assertEquals(View.VISIBLE, list(reader).getVisibility());
	}

	/**
	 * Reads the status between two menu key-ups, so the menu key is pressed an even number of
	 * times and later keys find the reader as they left it.
	 */
	private String statusAfterMenu(ActivityReader reader) {
		reader.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		String status = ((TextView) reader.findViewById(R.id.tv_progress_status)).getText().toString();
		reader.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		return status;
	}

	@Test
	public void pagingSplitsDoublePagesAndTheIndexFollows() throws Exception {
		// p3 is the square picture, and opening it puts the list at row 3.
		ActivityReader reader = open(3);
		reader.onClick(reader.findViewById(R.id.iv_paging));
		// Item 2 splits every page into two halves. The 6 pages become 12 rows, the first carrying
		// pageNo "2", and the open page moves from row 3 to row 6. The mode is stored per book
		// under MODE_SETTING_PREFIX plus the folder path.
		chooseInDialog(2);
		ListView list = list(reader);
		assertEquals(12, list.getAdapter().getCount());
		assertEquals("2", ((Location) list.getAdapter().getItem(0)).pageNo);
		assertEquals(6, list.getFirstVisiblePosition());
		assertEquals(2, Utils.readSetting(reader, ActivityReader.MODE_SETTING_PREFIX + folder.getAbsolutePath(), 0));
		Bitmap half = ((BitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(R.id.img)).getDrawable()).getBitmap();
		assertNotNull(half);
		// choosing the same mode again keeps the order
		reader.onClick(reader.findViewById(R.id.iv_paging));
		// Choosing the split mode again leaves row 0's pageNo at "2" instead of swapping the
		// halves.
		chooseInDialog(2);
		assertEquals("2", ((Location) list.getAdapter().getItem(0)).pageNo);
		reader.onClick(reader.findViewById(R.id.iv_paging));
		// Item 0 undoes the split: 12 rows go back to 6, and row 6 goes back to 3.
		chooseInDialog(0);
		assertEquals(6, list.getAdapter().getCount());
		assertEquals(3, list.getFirstVisiblePosition());
	}

	@Test
	public void smartCutTrimsTheMarginsAndIsStoredPerBook() throws Exception {
		// p4 is 800x600 in COLORS[0]; before is its first-row colour ahead of any cut.
		ActivityReader reader = open(4);
		ListView list = list(reader);
		int before = OpenWithTest.firstRowColor(reader);
		reader.onClick(reader.findViewById(R.id.iv_cut));
		// Item 1 is smart cut, stored as 1 for this book. The trimmed bitmap arrives later, so the
		// test polls until a bitmap is there and its pixel at (2,2) is near COLORS[0].
		chooseInDialog(1);
		assertEquals(1, Utils.readSetting(reader, ActivityReader.CUT_SETTING_PREFIX + folder.getAbsolutePath(), 0));
		waitUntil("trimmed page", () -> {
			ImageView img = list.getChildAt(0).findViewById(R.id.img);
			if (!(img.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) img.getDrawable()).getBitmap() == null) {
				return false;
			}
			Bitmap bmp = ((BitmapDrawable) img.getDrawable()).getBitmap();
			return OpenWithTest.near(Books.COLORS[0], bmp.getPixel(2, 2));
		});
		assertTrue(OpenWithTest.near(Books.COLORS[0], before));
	}

	@Test
	public void pdfPagesAreSmartCutOnPhonesUntilTheCutIsChanged() throws Exception {
		File pdf = OpenWithTest.pdf(new File(card, "books/cut.pdf"));
		// On a phone this pdf opens already smart-cut, so the pixel at (2,2) is red content.
		// Choosing item 0 removes the cut, and the same pixel turns to white margin.
		ActivityReader reader = OpenWithTest.read(OpenWithTest.openWith(Uri.fromFile(pdf)));
		assertTrue(OpenWithTest.near(Color.RED, pixelAt(reader, 2, 2)));
		reader.onClick(reader.findViewById(R.id.iv_cut));
		chooseInDialog(0);
		waitUntil("uncut pdf page", () -> OpenWithTest.near(Color.WHITE, pixelAt(reader, 2, 2)));
	}

	/** A pixel of the first visible page, or 0 while it loads. */
	private static int pixelAt(ActivityReader reader, int x, int y) {
		// Calls firstRowColor before reading and drops its value. x and y must lie inside the
		// bitmap for getPixel.
		ImageView img = list(reader).getChildAt(0).findViewById(R.id.img);
		OpenWithTest.firstRowColor(reader);
		return img.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) img.getDrawable()).getBitmap() != null
				? ((BitmapDrawable) img.getDrawable()).getBitmap().getPixel(x, y) : 0;
	}

	@Test
	public void manualCutGoesThroughCropImageAndStoresThePaddings() throws Exception {
		ActivityReader reader = open(0);
		reader.onClick(reader.findViewById(R.id.iv_cut));
		// Item 3 is manual cut. It starts CropImage for a result, with outputX of about 40 (2 px
		// either way).
		chooseInDialog(3);
		Intent crop = shadowOf(reader).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		assertEquals(40, crop.getIntExtra("outputX", -1), 2);
		// The cropper is started by hand from the same intent, since Robolectric only records
		// started activities and does not launch them.
		Activity cropper = start(CropImage.class, crop).get();
		View cropView = cropper.findViewById(R.id.image);
		Rect before = new Rect(((com.torsaza.cropimage.CropImageView) cropView).getCropRect());
		long t = SystemClock.uptimeMillis();
		float cx = cropView.getWidth() / 2f, cy = cropView.getHeight() / 2f;
		// A down at the centre, a move 20 px right and an up drag the crop box. The saved rect's
		// left edge moves right while its width stays the same.
		cropView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
		cropView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, cx + 20, cy, 0));
		cropView.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, cx + 20, cy, 0));
		cropper.findViewById(R.id.save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		Rect rect = shadowOf(cropper).getResultIntent().getParcelableExtra("rect");
		assertTrue(rect.left > before.left);
		assertEquals(before.width(), rect.width());
		// The cropper's result is fed back with the request intent. The reader then stores cut
		// mode 3 and a non-empty paddings string for this book.
		shadowOf(reader).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		idle(100);
		assertEquals(3, Utils.readSetting(reader, ActivityReader.CUT_SETTING_PREFIX + folder.getAbsolutePath(), 0));
		assertFalse(Utils.readSetting(reader, ActivityReader.CUT_PADDINGS_SETTING_PREFIX + folder.getAbsolutePath(), "").isEmpty());
	}

	@Test
	public void bookmarksAreAddedListedJumpedToAndDeleted() throws Exception {
		// Opens p2 and adds a bookmark there, then jumps to index 5 so that following the bookmark
		// visibly moves back.
		ActivityReader reader = open(2);
		reader.onClick(reader.findViewById(R.id.iv_bookmark_manager));
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_bookmark_add).performClick();
		idle(50);
		SeekBar seekbar = reader.findViewById(R.id.seekbar);
		seekbar.setProgress(5);
		shadowOf(seekbar).getOnSeekBarChangeListener().onStopTrackingTouch(seekbar);
		reader.onClick(reader.findViewById(R.id.iv_bookmark_manager));
		dialog = ShadowDialog.getLatestDialog();
		ListView marks = dialog.findViewById(R.id.list);
		assertEquals(1, marks.getAdapter().getCount());
		// The label ends with the page as 3/6 and its share of the book, 3 of 6 being 50.0%.
		assertEquals("书签1： 3/6 (50.0%)", marks.getAdapter().getItem(0).toString());
		shadowOf(marks).performItemClick(0);
		idle(50);
		assertEquals(2, list(reader).getFirstVisiblePosition());
		reader.onClick(reader.findViewById(R.id.iv_bookmark_manager));
		marks = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// A long click on entry 0 deletes it, and the next dialog lists none.
		marks.getOnItemLongClickListener().onItemLongClick(marks, null, 0, 0);
		reader.onClick(reader.findViewById(R.id.iv_bookmark_manager));
		assertEquals(0, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void pdfBookmarksListItsOutline() throws Exception {
		File pdf = OpenWithTest.pdf(new File(card, "books/outline.pdf"));
		// This pdf's bookmark list holds its three outline entries. Entry 2 names page 3, and
		// clicking it shows 3/3.
		ActivityReader reader = OpenWithTest.read(OpenWithTest.openWith(Uri.fromFile(pdf)));
		reader.onClick(reader.findViewById(R.id.iv_bookmark_manager));
		ListView marks = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		assertEquals(3, marks.getAdapter().getCount());
		assertEquals(" Page 3 (3页)", marks.getAdapter().getItem(2).toString());
		shadowOf(marks).performItemClick(2);
		idle(50);
		assertEquals("3/3", ((TextView) reader.findViewById(R.id.tv_progress_status)).getText().toString());
	}

	@Test
	public void magnifierShowsTheListUnderItAndMovesWithTheFinger() throws Exception {
		ActivityReader reader = open(0);
		OpenWithTest.firstRowColor(reader);
		// A long press at (100, 150) opens the magnifier. Its image arrives later, hence the wait.
		reader.onLongPress(at(100, 150));
		idle(200);
		View magnifierFrame = reader.findViewById(R.id.fl_magnifier);
		assertTrue(magnifierFrame.isShown());
		ImageView magnifier = reader.findViewById(R.id.magnifier);
		waitUntil("magnified", () -> magnifier.getDrawable() instanceof BitmapDrawable);
		int left = ((android.widget.RelativeLayout.LayoutParams) magnifierFrame.getLayoutParams()).leftMargin;
		long t = SystemClock.uptimeMillis();
		// The frame's touch listener moves it with the finger: a move from x 100 to 140 shifts
		// leftMargin by 40.
		shadowOf(magnifierFrame).getOnTouchListener().onTouch(magnifierFrame, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 150, 0));
		shadowOf(magnifierFrame).getOnTouchListener().onTouch(magnifierFrame, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 140, 150, 0));
		assertEquals(left + 40, ((android.widget.RelativeLayout.LayoutParams) magnifierFrame.getLayoutParams()).leftMargin);
		// The first back closes only the magnifier; the second finishes the reader.
		key(reader, KeyEvent.KEYCODE_BACK);
		assertFalse(magnifierFrame.isShown());
		assertFalse(reader.isFinishing());
		key(reader, KeyEvent.KEYCODE_BACK);
		assertTrue(reader.isFinishing());
	}

	@Test
	public void orientationAndBrightnessAreSaved() throws Exception {
		ActivityReader reader = open(0);
		// A fresh open requests landscape. The orientation button switches to portrait and stores
		// it under the orientation key.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());
		reader.onClick(reader.findViewById(R.id.iv_oriention));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.getRequestedOrientation());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, Utils.readSetting(reader, "SETTING_SCREEN_ORIENTATION_KEY_NAME", -1));
		SeekBar brightness = reader.findViewById(R.id.seekbar_b);
		// Brightness progress 0 is stored as 1, not 0.
		brightness.setProgress(0);
		shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
		assertEquals(1, Utils.readSetting(reader, "SETTING_BRIGHTNESS_KEY_NAME", -1));
	}

	@Test
	public void volumeKeysTurnPagesOnlyWhenTheSettingIsOn() throws Exception {
		ActivityReader reader = open(0);
		// With the hotkey setting off, onKeyDown returns false for volume down, leaving the key
		// unhandled for the system.
		assertFalse(reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
	}
}
