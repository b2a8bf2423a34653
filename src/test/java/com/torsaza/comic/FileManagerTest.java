/*
 * Tests the file manager activity against a fixed folder built by shelf(): two pictures, a text
 * file, a plain folder, a hidden folder and a cbz. Most tests store the last-path setting through
 * openAt, start the activity there and read the grid's titles back through titles. Taps go through
 * click, which also runs the looper so the new listing can arrive. Taps that open a book are
 * checked through the started reader intent and its extras.
 */
package com.torsaza.comic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.torsaza.Global;
import com.torsaza.algrithms.Location;
import com.torsaza.comic.model.History;
import com.torsaza.comic.views.datamodel.AdapterData;
import com.torsaza.utils.Utils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The file manager. */
public class FileManagerTest extends AppTestBase {

	static GridView grid(Activity fm) {
		// Like the shelf, the grid is the first child of the result_list layout.
		return (GridView) ((LinearLayout) fm.findViewById(R.id.result_list)).getChildAt(0);
	}

	static List<String> titles(Activity fm) {
		ListAdapter adapter = grid(fm).getAdapter();
		List<String> titles = new ArrayList<String>();
		// A grid with no adapter yet gives an empty list rather than throwing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			titles.add(((AdapterData) adapter.getItem(i)).title);
		}
		return titles;
	}

	static void click(Activity fm, String title) {
		int position = titles(fm).indexOf(title);
		// Fails with the current titles in the message when the entry is missing; without this,
		// indexOf would return -1 and the click would go to the wrong place.
		assertTrue(title + " in " + titles(fm), position >= 0);
		shadowOf(grid(fm)).performItemClick(position);
		idle(100);
	}

	/** The file manager, started where it was last closed. */
	static Activity openAt(File folder) {
		// The activity opens at the folder stored under this setting, so it is written before
		// start.
		Utils.writeSetting(RuntimeEnvironmentHolder.app(), "SETTING_LAST_PATH_KEY_NAME", folder.getAbsolutePath());
		Activity fm = start(ActivityFileManager.class, new Intent()).get();
		idle(100);
		return fm;
	}

	private File shelf() throws Exception {
		File comics = new File(card, "comics");
		picture(new File(comics, "b.jpg"), 300, 200, Color.RED);
		picture(new File(comics, "a.png"), 200, 300, Color.GREEN);
		// notes.txt and .hidden are present so the listing can be checked to leave out unsupported
		// files and hidden folders.
		new File(comics, "notes.txt").createNewFile();
		new File(comics, "vol1").mkdirs();
		new File(comics, ".hidden").mkdirs();
		Books.zip(new File(comics, "c.cbz"), "UTF-8", "1.jpg");
		return comics;
	}

	@Test
	public void listsFoldersThenSupportedFilesWithThumbnails() throws Exception {
		File comics = shelf();
		Activity fm = openAt(comics);
		// Folders come first, then supported files by name; notes.txt and .hidden are not listed.
		assertEquals(java.util.Arrays.asList("vol1", "a.png", "b.jpg", "c.cbz"), titles(fm));
		waitUntil("thumbnail", () -> {
			// Child 1 is a.png, whose thumbnail is decoded in the background.
			ImageView img = grid(fm).getChildAt(1).findViewById(R.id.img);
			return img.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) img.getDrawable()).getBitmap() != null;
		});
		// Child 3 is the cbz, shown with the archive icon resource instead of a thumbnail.
		ImageView archive = grid(fm).getChildAt(3).findViewById(R.id.img);
		assertEquals(R.drawable.cbz, shadowOf(archive.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void opensFoldersGoesBackAndRemembersTheLastFolder() throws Exception {
		File comics = shelf();
		picture(new File(comics, "vol1/p1.jpg"), 100, 100, Color.BLUE);
		// This test starts at the card root, so comics is one of the entries listed.
		Utils.writeSetting(RuntimeEnvironmentHolder.app(), "SETTING_LAST_PATH_KEY_NAME", card.getAbsolutePath());
		ActivityController<ActivityFileManager> controller = start(ActivityFileManager.class, new Intent());
		Activity fm = controller.get();
		idle(100);
		click(fm, "comics");
		assertEquals(comics.getAbsolutePath(), ((TextView) fm.findViewById(R.id.folder_info)).getText().toString());
		click(fm, "vol1");
		assertEquals(java.util.Arrays.asList("p1.jpg"), titles(fm));
		// The back button returns from vol1 to comics, and the back key then returns to the card
		// root.
		fm.findViewById(R.id.back).performClick();
		idle(100);
		assertTrue(titles(fm).contains("vol1"));
		fm.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(100);
		assertTrue(titles(fm).contains("comics"));
		click(fm, "comics");
		// Quitting inside comics stores it as the last folder, so the next start lists c.cbz.
		fm.findViewById(R.id.go_quit).performClick();
		assertTrue(fm.isFinishing());
		Activity again = start(ActivityFileManager.class, new Intent()).get();
		idle(100);
		assertTrue(titles(again).contains("c.cbz"));
	}

	@Test
	public void openingAPictureReadsItsFolderAtThatPicture() throws Exception {
		File comics = shelf();
		Activity fm = openAt(comics);
		click(fm, "b.jpg");
		Intent reader = shadowOf(fm).getNextStartedActivity();
		assertEquals(ActivityReader.class.getName(), reader.getComponent().getClassName());
		History hs = (History) reader.getSerializableExtra("HISTORY_KEY");
		@SuppressWarnings("unchecked")
		List<Location> pages = (List<Location>) reader.getSerializableExtra(ActivityReader.FILE_LIST_KEY);
		// The page list holds only the folder's two pictures, a.png and b.jpg, and readIndex must
		// point at b.jpg in it.
		assertEquals(2, pages.size());
		assertEquals(new File(comics, "b.jpg").getAbsolutePath(), pages.get(hs.readIndex).path);
	}

	@Test
	public void openingAnArchiveReadsIt() throws Exception {
		File comics = shelf();
		Activity fm = openAt(comics);
		click(fm, "c.cbz");
		History hs = (History) shadowOf(fm).getNextStartedActivity().getSerializableExtra("HISTORY_KEY");
		// For an archive, folderPath is the archive itself and the location names its first entry.
		assertEquals(new File(comics, "c.cbz").getAbsolutePath(), hs.folderPath);
		assertEquals("1.jpg", hs.loc.innerPath);
	}

	@Test
	public void aFolderWithNothingSupportedToasts() throws Exception {
		File comics = shelf();
		// vol1 now holds only a text file, so opening it gives a toast and comics stays on screen.
		new File(comics, "vol1/readme.txt").createNewFile();
		Activity fm = openAt(comics);
		click(fm, "vol1");
		assertEquals("目录没有找到支持的文件", ShadowToast.getTextOfLatestToast());
		assertTrue(titles(fm).contains("c.cbz"));
		// the folder still shown still opens its pictures
		click(fm, "b.jpg");
		assertEquals(ActivityReader.class.getName(), shadowOf(fm).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shortcutDialogOpensFoldersTheGalleryAndToastsMissingOnes() throws Exception {
		File comics = shelf();
		Activity fm = openAt(comics);
		fm.findViewById(R.id.folder_info).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		GridView dirs = dialog.findViewById(R.id.theme_selector);
		// The shortcut dialog reuses the theme_selector grid and has five entries.
		assertEquals(5, dirs.getAdapter().getCount());
		// Entry 2 names a folder that does not exist here, so it shows a toast and leaves the
		// dialog open.
		shadowOf(dirs).performItemClick(2);
		idle(100);
		assertEquals("没有找到该目录", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		// Entry 0 opens a folder whose listing holds comics and closes the dialog.
		shadowOf(dirs).performItemClick(0);
		idle(100);
		assertTrue(!dialog.isShowing());
		assertTrue(titles(fm).contains("comics"));

		// The menu key opens the same dialog as a tap on the folder line.
		fm.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		GridView dirs2 = ShadowDialog.getLatestDialog().findViewById(R.id.theme_selector);
		shadowOf(dirs2).performItemClick(1);
		Intent pick = shadowOf(fm).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Picking a.png opens the folder that holds it, which gives the same listing as before.
		Uri photo = Gallery.pick(new File(comics, "a.png").getAbsolutePath());
		shadowOf(fm).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		idle(100);
		assertEquals(java.util.Arrays.asList("vol1", "a.png", "b.jpg", "c.cbz"), titles(fm));
		// a picture with no file path leaves the folder shown
		shadowOf(fm).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Gallery.pick(null)));
		idle(100);
		assertEquals(java.util.Arrays.asList("vol1", "a.png", "b.jpg", "c.cbz"), titles(fm));
	}
}
