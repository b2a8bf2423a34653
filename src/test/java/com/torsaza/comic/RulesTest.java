/*
 * Checks the helpers the screens rest on, each with inputs built in the test. These cover the
 * string, regex, padding and JSON helpers, Base64-URL folder names and archive cache paths, and
 * thumbnail cache files. They also cover folder listing, the thread pool's tags, PDF.getClipRect,
 * and the saving, loading and deleting of history records.
 */
package com.torsaza.comic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.torsaza.algrithms.DecompressAccessor;
import com.torsaza.algrithms.Location;
import com.torsaza.comic.model.FileInfo;
import com.torsaza.comic.model.FileInfoList;
import com.torsaza.comic.model.History;
import com.torsaza.comic.views.ThreadPool;
import com.torsaza.pdf.PDF;
import com.torsaza.utils.FileUtils;
import com.torsaza.utils.JsonUtil;
import com.torsaza.utils.StringUtils;
import com.torsaza.utils.Utils;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The rules the screens rest on: text helpers, the cache paths, the smart cut and the history record. */
public class RulesTest extends AppTestBase {

	@Test
	public void textHelpersFindWhatTheirCallersLookFor() {
		// getStringBetween gives "" when either marker is missing.
		assertEquals("b", StringUtils.getStringBetween("<a>b</a>", "<a>", "</a>"));
		assertEquals("", StringUtils.getStringBetween("<a>b", "<a>", "</a>"));
		assertEquals("", StringUtils.getStringBetween("b</a>", "<a>", "</a>"));
		// the theme numbering: ".../tt0012.jpg" continues at 13
		assertEquals("012", StringUtils.getContentByRegExp("/x/Theme/tt0012.jpg", "tt0?(\\d+)\\.jpg"));
		// No match gives "".
		assertEquals("", StringUtils.getContentByRegExp("/x/Theme/t1.jpg", "tt0?(\\d+)\\.jpg"));
		assertEquals("tt0013", "tt" + StringUtils.padLeft("13", 4, '0'));
		// DbRecord reads a column's type out of the create statement
		assertEquals("Integer", StringUtils.getContentByRegExp("create table t (id INTEGER, readIndex Integer,title TEXT)",
				"[\\s,]readIndex\\s+([\\w\\(\\)]+)[\\s,]"));
		assertEquals(Arrays.asList("1", "2"), StringUtils.getContentArrByRegExp("<i>1</i><i>2</i>", "<i>(.+?)</i>"));
		// padRight pads up to length 3 but never shortens: "50.0" stays as it is, and "7." becomes
		// "7.0".
		assertEquals("50.0", StringUtils.padRight("50.0", 3, '0'));
		assertEquals("7.0", StringUtils.padRight("7.", 3, '0'));
		assertEquals(-1, StringUtils.parseIntegerFromString("x", -1));
		// With si true the base is 1000, so 1500 bytes read 1.5 kB.
		assertEquals("1.5 kB", StringUtils.humanReadableByteCount(1500, true));
		// getJsonStr returns the field's raw JSON text, and null when the input is not JSON.
		assertEquals("[{\"a\":1}]", JsonUtil.getJsonStr("{\"code\":\"200\",\"info\":[{\"a\":1}]}", "info"));
		assertNull(JsonUtil.getJsonStr("not json", "code"));
	}

	@Test
	public void archiveCacheFolderNamesRoundTrip() {
		String folder = "/sdcard/漫画/One Piece";
		// The encoding has no '/', so the whole path, non-ASCII included, fits in one folder name
		// and decodes back.
		String encoded = Utils.Base64EncodeURL(folder);
		assertTrue(encoded.indexOf('/') < 0);
		assertEquals(folder, Utils.Base64DecodeURL(encoded));
		Location page = new Location(folder + "/v1.zip", "a\\b.jpg", "", 3);
		// The outer path is the cache root, then the encoded folder, then the archive name, then
		// the entry with backslashes turned to slashes.
		assertEquals(DecompressAccessor.DIR_UNRAR_CACHE_FOLDER + encoded + "/v1.zip/a/b.jpg", DecompressAccessor.getOuterPath(page));
		// An entry that climbs out with .. gets no path.
		assertNull(DecompressAccessor.getOuterPath(new Location(folder + "/v1.zip", "../../x.jpg", "")));
		// the page's own name, and one location whatever its case
		assertEquals("b.jpg", new Location(folder + "/v1.zip", "a/b.jpg", "").getFileName());
		// Locations compare regardless of case, separator and page number, so the two collapse
		// into one set entry.
		assertEquals(1, new HashSet<>(Arrays.asList(page, new Location(folder + "/V1.ZIP", "A\\B.jpg", ""))).size());
	}

	@Test
	public void oneStableCacheFilePerSource() throws Exception {
		// The cache path depends only on the source: a null context and the app give the same
		// path, while another source gives a different one.
		String a = FileUtils.getCacheImagePath("/sdcard/a.jpg", null);
		assertEquals(a, FileUtils.getCacheImagePath("/sdcard/a.jpg", RuntimeEnvironmentHolder.app()));
		assertNotEquals(a, FileUtils.getCacheImagePath("/sdcard/b.jpg", null));
		File src = picture(new File(card, "pics/big.jpg"), 600, 900, Color.BLUE);
		// A 600x900 source at 120 gives a 120x180 thumbnail at the cache path. getBitmapSize
		// reports width, height and height/width, here 1.5, and a missing source gives null.
		File thumb = FileUtils.createCacheImage(src.getAbsolutePath(), null, 120);
		assertEquals(FileUtils.getCacheImagePath(src.getAbsolutePath(), RuntimeEnvironmentHolder.app()), thumb.getAbsolutePath());
		double[] size = FileUtils.getBitmapSize(thumb.getAbsolutePath(), null);
		assertArrayEquals(new double[] { 120, 180, 1.5 }, size, 0.01);
		assertNull(FileUtils.createCacheImage(new File(card, "missing.jpg").getAbsolutePath(), null, 120));
	}

	@Test
	public void folderListsKeepFoldersFirstAndCountEveryEntry() throws Exception {
		File dir = new File(card, "list");
		picture(new File(dir, "b.jpg"), 10, 10, Color.RED);
		new File(dir, "a").mkdirs();
		// Folder a lists before file b.jpg, and addAll keeps the counts for each kind of entry.
		FileInfoList list = FileUtils.openFolder(f -> true, dir);
		assertEquals("a", list.first().getName());
		FileInfoList copy = new FileInfoList();
		copy.addAll(list);
		assertEquals(1, copy.getFileNums());
		// a sibling whose name starts with the first folder's name is no subfolder of it
		new File(dir, "ab").mkdirs();
		// With ab added, two folders are counted.
		assertEquals(2, FileUtils.openFolder(f -> true, dir).getFolderNums());
		// A missing directory gives null.
		assertNull(FileUtils.openFolder(f -> true, new File(card, "nothing-here")));
	}

	@Test
	public void thePoolFreesTheTagOfTheTaskThatFinished() throws Exception {
		ThreadPool pool = ThreadPool.getInstance();
		pool.startWork();
		CountDownLatch slowGoesOn = new CountDownLatch(1);
		CountDownLatch fastDone = new CountDownLatch(1);
		CountDownLatch fastAgain = new CountDownLatch(1);
		// slow holds its worker until it is released or 5 s pass, and fast runs meanwhile.
		pool.addTask(new ThreadPool.TagRunnable("slow", () -> {
			try {
				slowGoesOn.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}));
		pool.addTask(new ThreadPool.TagRunnable("fast", fastDone::countDown));
		assertTrue(fastDone.await(5, TimeUnit.SECONDS));
		// The pause comes after fast finishes and before its tag is added again.
		sleep(200);
		// the finished task's tag is free again while the slow one still runs
		pool.addTask(new ThreadPool.TagRunnable("fast", fastAgain::countDown));
		assertTrue(fastAgain.await(5, TimeUnit.SECONDS));
		// Releases slow so its worker ends.
		slowGoesOn.countDown();
	}

	@Test
	public void smartCutFindsTheContentInsideBlankMargins() {
		Bitmap bmp = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		canvas.drawRect(10, 5, 60, 70, paint);
		// getClipRect returns the bounds of the non-white content, here exactly the drawn rect. An
		// all-white page gives null.
		assertEquals(new Rect(10, 5, 60, 70), PDF.getClipRect(bmp));
		canvas.drawColor(Color.WHITE);
		assertNull(PDF.getClipRect(bmp));
		// content out to every edge leaves nothing to cut
		canvas.drawColor(Color.BLACK);
		paint.setColor(Color.WHITE);
		canvas.drawRect(0, 0, 1, 1, paint);
		assertNull(PDF.getClipRect(bmp));
	}

	@Test
	public void historyRecordsRoundTripThroughTheDatabase() {
		History hs = new History();
		// The apostrophe in the path must survive the save, the update and the load.
		hs.folderPath = "/sdcard/o'brien/book.cbz";
		hs.title = "book";
		hs.readIndex = 4;
		hs.totalNums = 9;
		hs.loc = new Location(hs.folderPath, "p5.jpg", "");
		assertTrue(Utils.saveHistory(hs, RuntimeEnvironmentHolder.app()));
		hs.readIndex = 5;
		// Saving again for the same folder updates the record, so readIndex 5 comes back along
		// with the same location.
		assertTrue(Utils.saveHistory(hs, RuntimeEnvironmentHolder.app()));
		History back = new History();
		back.folderPath = hs.folderPath;
		assertTrue(Utils.loadHistory(back, RuntimeEnvironmentHolder.app()));
		assertEquals(5, back.readIndex);
		assertEquals(hs.loc, back.loc);
		Utils.deleteHistory(back, RuntimeEnvironmentHolder.app());
		// After deletion, loading by the same folder path finds nothing. The anonymous subclass
		// only sets folderPath.
		assertTrue(!Utils.loadHistory(new History() {
			{
				folderPath = hs.folderPath;
			}
		}, RuntimeEnvironmentHolder.app()));
	}
}
