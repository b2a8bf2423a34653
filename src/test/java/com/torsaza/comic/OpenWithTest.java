/*
 * Tests that each kind of book, opened through a VIEW intent, reaches the reader with the right
 * pages. openWith sends the intent to ActivityStartService and picks up the reader intent it
 * starts. read launches the reader and waits for its list. pageNames and firstRowColor then read
 * the page list and the centre colour of the first shown page. The colour shows which entry came
 * first, since Books colours entries by position. near allows for JPEG loss.
 */
package com.torsaza.comic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;

import com.torsaza.algrithms.Location;
import com.torsaza.comic.model.History;
import com.torsaza.utils.Utils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Open with, and the archives: each kind of book opens in the reader with its pages. */
public class OpenWithTest extends AppTestBase {

	/** Sends the VIEW intent and returns the reader's intent, or null when none was started. */
	static Intent openWith(Uri uri) {
		ActivityStartService service = start(ActivityStartService.class, new Intent(Intent.ACTION_VIEW, uri)).get();
		// The start service must finish itself whether or not it found something to read.
		assertTrue(service.isFinishing());
		return shadowOf(service).getNextStartedActivity();
	}

	/** Starts the reader and waits for the first page's picture. */
	static ActivityReader read(Intent readerIntent) {
		ActivityReader reader = start(ActivityReader.class, readerIntent).get();
		// The list is filled on another thread, so the looper is run until the adapter exists and
		// a row is laid out.
		waitUntil("reader list", () -> {
			ListView list = reader.findViewById(R.id.list);
			return list.getAdapter() != null && list.getChildCount() > 0;
		});
		return reader;
	}

	static List<String> pageNames(ActivityReader reader) {
		ListView list = reader.findViewById(R.id.list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Location loc = (Location) list.getAdapter().getItem(i);
			// Entries inside archives are named by innerPath; plain picture files have an empty
			// innerPath and are named by file name.
			names.add(loc.innerPath.isEmpty() ? new File(loc.path).getName() : loc.innerPath);
		}
		return names;
	}

	/** The colour at the centre of the picture shown in the first visible row. */
	static int firstRowColor(ActivityReader reader) {
		ListView list = reader.findViewById(R.id.list);
		ImageView page = list.getChildAt(0).findViewById(R.id.img);
		waitUntil("page picture", () -> page.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) page.getDrawable()).getBitmap() != null);
		Bitmap bmp = ((BitmapDrawable) page.getDrawable()).getBitmap();
		// The centre always lies inside the coloured block, because the pictures have 10% margins
		// and the pdf rectangle covers the page centre.
		return bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
	}

	static boolean near(int expected, int actual) {
		// Each channel may differ by up to 39, so colours that drift through JPEG encoding still
		// match.
		return Math.abs(Color.red(expected) - Color.red(actual)) < 40 && Math.abs(Color.green(expected) - Color.green(actual)) < 40
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
	}

	private void assertOpens(File book, int firstColor, String... expectedPages) {
		Intent readerIntent = openWith(Uri.fromFile(book));
		assertEquals(ActivityReader.class.getName(), readerIntent.getComponent().getClassName());
		History hs = (History) readerIntent.getSerializableExtra("HISTORY_KEY");
		assertEquals(book.getAbsolutePath(), hs.folderPath);
		ActivityReader reader = read(readerIntent);
		assertEquals(java.util.Arrays.asList(expectedPages), pageNames(reader));
		assertTrue(near(firstColor, firstRowColor(reader)));
	}

	@Test
	public void cbzWithGbkNamesOpens() throws Exception {
		// Page 2 is entry 0 (red) and page 1 is entry 2 (blue); the text entry is skipped and the
		// pages are sorted, so page 1 comes first and shows COLORS[2].
		assertOpens(Books.zip(new File(card, "books/gbk.cbz"), "GBK", "第2页.jpg", "说明.txt", "第1页.jpg"), Books.COLORS[2],
				"第1页.jpg", "第2页.jpg");
	}

	@Test
	public void zipWithUtf8NamesAndFoldersOpensTheRightEntries() throws Exception {
		Books.zip(new File(card, "books/utf.zip"), "UTF-8", "漫画/", "漫画/a.jpg", "漫画/b.jpg");
		Intent readerIntent = openWith(Uri.fromFile(new File(card, "books/utf.zip")));
		ActivityReader reader = read(readerIntent);
		assertEquals(java.util.Arrays.asList("漫画/a.jpg", "漫画/b.jpg"), pageNames(reader));
		// the second page is entry 2 of the archive, after the folder
		ListView list = reader.findViewById(R.id.list);
		// extraIndex counts the folder entry: a.jpg is entry 1 and b.jpg entry 2, and a.jpg shows
		// COLORS[1].
		assertEquals(2, ((Location) list.getAdapter().getItem(1)).extraIndex);
		assertTrue(near(Books.COLORS[1], firstRowColor(reader)));
	}

	@Test
	public void rarAndCbrOpen() throws Exception {
		assertOpens(Books.rar(new File(card, "books/book.rar"), "01.jpg", "02.jpg"), Books.COLORS[0], "01.jpg", "02.jpg");
		assertOpens(Books.rar(new File(card, "books/book.cbr"), "p1.jpg"), Books.COLORS[0], "p1.jpg");
		// Both archives opened above are now saved records, so the shelf lists two, newest first.
		android.widget.GridView shelf = BookShelfTest.shelfGrid(start(ActivityBookShelf.class, new Intent()).get());
		assertEquals(2, shelf.getAdapter().getCount());
		com.torsaza.comic.views.datamodel.AdapterData cbr = (com.torsaza.comic.views.datamodel.AdapterData) shelf.getAdapter().getItem(0);
		assertTrue(cbr.title.startsWith("book."));
		assertTrue(cbr.iconResid == R.drawable.rar || cbr.iconResid == R.drawable.cbr);
	}

	@Test
	public void umdPictureBookOpens() throws Exception {
		// UMD pages get generated names PIC00000.jpg upward, and the first page is entry 0, red.
		assertOpens(Books.umd(new File(card, "books/pics.umd"), 3), Books.COLORS[0], "PIC00000.jpg", "PIC00001.jpg", "PIC00002.jpg");
	}

	@Test
	public void pdfPagesOpen() throws Exception {
		// Pdf pages are listed as ten-digit numbered jpg names, and the first page has the red
		// rectangle.
		assertOpens(pdf(new File(card, "books/three.pdf")), Color.RED, "0000000000.jpg", "0000000001.jpg", "0000000002.jpg");
	}

	@Test
	public void pictureOpensWithItsFolderAtThatPicture() throws Exception {
		File folder = new File(card, "pics");
		picture(new File(folder, "a.jpg"), 200, 300, Color.RED);
		File b = picture(new File(folder, "b.jpg"), 200, 300, Color.GREEN);
		picture(new File(folder, "c.png"), 200, 300, Color.BLUE);
		Intent readerIntent = openWith(Uri.fromFile(b));
		History hs = (History) readerIntent.getSerializableExtra("HISTORY_KEY");
		// b.jpg is the second of the three sorted pictures, so it opens at readIndex 1 with the
		// folder as the book.
		assertEquals(1, hs.readIndex);
		assertEquals(folder.getAbsolutePath(), hs.folderPath);
		ActivityReader reader = read(readerIntent);
		assertEquals(java.util.Arrays.asList("a.jpg", "b.jpg", "c.png"), pageNames(reader));
		assertTrue(near(Color.GREEN, firstRowColor(reader)));
		// the folder itself is recorded as the book read
		hs = (History) openWith(Uri.fromFile(folder)).getSerializableExtra("HISTORY_KEY");
		assertEquals(folder.getAbsolutePath(), hs.folderPath);
		assertEquals("pics", hs.title);
	}

	@Test
	public void viewUriOpensTheNamedEntryOrTheSavedPage() throws Exception {
		File book = Books.zip(new File(card, "books/uri.zip"), "UTF-8", "1.jpg", "2.jpg", "3.jpg");
		// The p parameter names 3.jpg, the third entry, so the reader opens at index 2.
		Uri uri = Uri.parse("http://comic:2020/view?id=" + Uri.encode(book.getAbsolutePath()) + "&p=3.jpg");
		History hs = (History) openWith(uri).getSerializableExtra("HISTORY_KEY");
		assertEquals(2, hs.readIndex);
		assertEquals("3.jpg", hs.loc.innerPath);
		// the saved page wins over the named entry for a book read before
		History saved = new History();
		saved.folderPath = book.getAbsolutePath();
		Utils.loadHistory(saved, RuntimeEnvironmentHolder.app());
		// Once the record is saved with readIndex 1, the next open uses that page instead of p.
		saved.readIndex = 1;
		Utils.saveHistory(saved, RuntimeEnvironmentHolder.app());
		hs = (History) openWith(uri).getSerializableExtra("HISTORY_KEY");
		assertEquals(1, hs.readIndex);
	}

	@Test
	public void nothingReadableIsToasted() throws Exception {
		File folder = new File(card, "empty");
		folder.mkdirs();
		File umd = new File(folder, "empty.umd");
		umd.createNewFile();
		// An empty umd file and a zip holding only text both give no reader intent and show the
		// same toast.
		assertNull(openWith(Uri.fromFile(umd)));
		idle(100);
		assertEquals("未找到支持的图片文件.", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		File text = new File(folder, "notes.zip");
		Books.zip(text, "UTF-8", "readme.txt");
		assertNull(openWith(Uri.fromFile(text)));
		idle(100);
		assertEquals("未找到支持的图片文件.", ShadowToast.getTextOfLatestToast());
	}

	static File pdf(File file) throws Exception {
		file.getParentFile().mkdirs();
		PDDocument doc = new PDDocument();
		PDDocumentOutline outline = new PDDocumentOutline();
		// Page i gets a rectangle in colour i, so red is first, then green, then blue.
		int[][] rgb = { { 255, 0, 0 }, { 0, 255, 0 }, { 0, 0, 255 } };
		PDOutlineItem chapter = null;
		for (int i = 0; i < 3; i++) {
			PDPage page = new PDPage(new PDRectangle(300, 400));
			doc.addPage(page);
			PDPageContentStream cs = new PDPageContentStream(doc, page);
			cs.setNonStrokingColor(rgb[i][0] / 255f, rgb[i][1] / 255f, rgb[i][2] / 255f);
			// The rectangle spans x 60 to 240 and y 80 to 320 on a 300 by 400 page, which covers
			// the centre point (150, 200).
			cs.addRect(60, 80, 180, 240);
			cs.fill();
			cs.close();
			PDOutlineItem item = new PDOutlineItem();
			item.setTitle("Page " + (i + 1));
			PDPageFitDestination dest = new PDPageFitDestination();
			dest.setPage(page);
			item.setDestination(dest);
			// The first page's item goes at the top of the outline, and the later pages nest under
			// it.
			if (chapter == null) {
				chapter = item;
				outline.addLast(item);
			} else {
				chapter.addLast(item);
			}
		}
		doc.getDocumentCatalog().setDocumentOutline(outline);
		doc.save(file);
		doc.close();
		return file;
	}
}
