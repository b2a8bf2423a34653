/*
 * Shared archive accessor that renders PDF pages with PDFBox. openArchive loads the document and
 * openList gives one element per page. extractFile renders a page at the current width, may trim
 * its margins, and writes a JPEG to its cache path. notify updates the width and trim setting, and
 * a changed trim setting deletes the pages already rendered. Outline and margin helpers read the
 * same open document.
 */
package com.torsaza.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.torsaza.algrithms.ArchiveElement;
import com.torsaza.algrithms.DecompressAccessor;
import com.torsaza.algrithms.IEvent;
import com.torsaza.algrithms.Location;
import com.torsaza.algrithms.impl.OnLayoutChangedEvent;
import com.torsaza.algrithms.impl.OnSettingChangedEvent;
import com.torsaza.utils.FileUtils;
import com.torsaza.utils.Log;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Reads a PDF as an archive of pages: each page is rendered, at the width of the last layout,
 * into the file getOuterPath gives it.
 */
public class PDF extends DecompressAccessor {
	/**
	 * Cleared by closeArchive, so the next getInstance starts a new accessor.
	 */
	public static PDF _instance = null;
	private static int displayWidth = 0;

	private PDDocument document;
	private String documentPath;
	private PDFRenderer renderer;
	/**
	 * Width from the last layout event; 0 until one arrives.
	 */
	private int layoutWidth = 0;
	/**
	 * Trim setting: 1 and 2 both trim margins in extractFile, other values keep full pages.
	 */
	private int trimType = 0;

	public static PDF getInstance() {
		if (_instance == null) {
			_instance = new PDF();
		}
		return _instance;
	}

	/**
	 * Keeps the display width, the page width used before any layout event arrives.
	 */
	public static void setApplicationContext(Context context) {
		DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
		displayWidth = dm.widthPixels;
	}

	@Override
	public void notify(IEvent event) {
		if (event instanceof OnLayoutChangedEvent) {
			layoutWidth = ((OnLayoutChangedEvent) event).width;
		} else if (event instanceof OnSettingChangedEvent) {
			int type = ((OnSettingChangedEvent) event).isTrimPadding();
			// pages rendered under another cut are dropped, so they render again with this one
			if (type != trimType && documentPath != null) {
				FileUtils.deleteFile(new File(getOuterFolder(new Location(documentPath, "", ""))));
			}
			trimType = type;
		}
	}

	@Override
	public boolean openArchive(String file) {
		// The previous document is closed first, so only one is ever open.
		closeDocument();
		try {
			// On failure document stays null, so the list and extract calls return null.
			document = Loader.loadPDF(new File(file));
			renderer = new PDFRenderer(document);
			documentPath = file;
			return true;
		} catch (IOException e) {
			Log.e("PDF", "open " + file + ": " + e);
			return false;
		}
	}

	/**
	 * Elements carry only the page index; null when no document is open.
	 */
	@Override
	public ArchiveElement[] openList() {
		if (document == null) {
			return null;
		}
		ArchiveElement[] pages = new ArchiveElement[document.getNumberOfPages()];
		for (int i = 0; i < pages.length; i++) {
			pages[i] = new ArchiveElement(i);
		}
		return pages;
	}

	/**
	 * Synchronized because all callers share the document, renderer and settings.
	 */
	@Override
	public synchronized File extractFile(Location loc) {
		if (document == null) {
			return null;
		}
		int page = loc.extraIndex;
		// Without an index, the page number is taken from the name before its first dot, e.g.
		// "12.jpg" gives page 12; a name with no dot or no number yields null.
		if (page < 0) {
			try {
				page = Integer.parseInt(loc.innerPath.substring(0, loc.innerPath.indexOf('.')));
			} catch (RuntimeException e) {
				return null;
			}
		}
		String dest = getOuterPath(loc);
		if (dest == null || page >= document.getNumberOfPages()) {
			return null;
		}
		try {
			PDPage pdPage = document.getPage(page);
			// Falls back from the layout width to the display width and then 720.
			int width = layoutWidth > 0 ? layoutWidth : (displayWidth > 0 ? displayWidth : 720);
			// The scale makes the rendered width match: a 612-point crop box at 1080 pixels scales
			// by about 1.76.
			float scale = width / pdPage.getCropBox().getWidth();
			BufferedImage image = renderer.renderImage(page, scale, ImageType.RGB);
			if (trimType == 1 || trimType == 2) {
				int w = image.getWidth(), h = image.getHeight();
				int[] clip = clipBounds(image.getRGB(0, 0, w, h, null, 0, w), w, h);
				if (clip != null) {
					image = image.getSubimage(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
				}
			}
			File file = new File(dest);
			file.getParentFile().mkdirs();
			// Null when ImageIO has no JPEG writer or refuses the image.
			return ImageIO.write(image, "jpg", file) ? file : null;
		} catch (IOException e) {
			Log.e("PDF", "render page " + page + ": " + e);
			return null;
		}
	}

	@Override
	public void closeArchive() {
		closeDocument();
		_instance = null;
	}

	private void closeDocument() {
		if (document != null) {
			try {
				document.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			document = null;
			renderer = null;
			documentPath = null;
		}
	}

	/**
	 * The document outline, depth first, or null when it has none.
	 */
	public OutlineItem[] getOutlineInternal() {
		if (document == null || document.getDocumentCatalog().getDocumentOutline() == null) {
			return null;
		}
		List<OutlineItem> items = new ArrayList<OutlineItem>();
		addOutline(document.getDocumentCatalog().getDocumentOutline(), 0, items);
		return items.isEmpty() ? null : items.toArray(new OutlineItem[items.size()]);
	}

	private void addOutline(PDOutlineNode node, int level, List<OutlineItem> items) {
		// Each entry is added before its children, giving a depth-first list whose level is the
		// nesting depth.
		for (PDOutlineItem item : node.children()) {
			int page = -1;
			try {
				PDPage target = item.findDestinationPage(document);
				if (target != null) {
					page = document.getPages().indexOf(target);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Unresolved or failed destinations fall back to page 0.
			items.add(new OutlineItem(level, item.getTitle(), Math.max(page, 0)));
			addOutline(item, level + 1, items);
		}
	}

	/**
	 * The rectangle inside the blank margins of the picture (the smart cut), or null where there
	 * is nothing to cut.
	 */
	public static Rect getClipRect(Bitmap bmp) {
		if (bmp == null || bmp.isRecycled()) {
			return null;
		}
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] clip = clipBounds(pixels, w, h);
		return clip == null ? null : new Rect(clip[0], clip[1], clip[2], clip[3]);
	}

	/**
	 * {left, top, right, bottom} of what differs from the top left pixel's colour; null when that
	 * is the whole picture or nothing.
	 */
	static int[] clipBounds(int[] pixels, int w, int h) {
		// The top left pixel is taken as the margin colour.
		int bg = pixels[0];
		// Start values that no pixel can leave unchanged, so right < 0 means every pixel matched.
		int left = w, top = h, right = -1, bottom = -1;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (!isNear(pixels[y * w + x], bg)) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		// A picture whose content touches all four edges has nothing to trim.
		if (right < 0 || (left == 0 && top == 0 && right == w - 1 && bottom == h - 1)) {
			return null;
		}
		// Right and bottom become exclusive, as Rect expects: content in columns 2 to 7 and rows 3
		// to 5 gives {2, 3, 8, 6}.
		return new int[] { left, top, right + 1, bottom + 1 };
	}

	private static boolean isNear(int c1, int c2) {
		// Only the blue, green and red bytes are compared, so alpha is ignored; each must be
		// within 32, e.g. 0xFFFFFF and 0xE8E8E8 differ by 23 and match.
		for (int shift = 0; shift <= 16; shift += 8) {
			if (Math.abs(((c1 >> shift) & 0xff) - ((c2 >> shift) & 0xff)) > 32) {
				return false;
			}
		}
		return true;
	}
}
