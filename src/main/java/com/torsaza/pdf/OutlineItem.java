/*
 * Plain holder filled by PDF.addOutline, where page becomes 0 when an entry's target page can't be
 * found.
 */
package com.torsaza.pdf;

/**
 * One entry of a PDF outline: its depth (0 at the top), its title and its page index.
 */
public class OutlineItem {
	public int level;
	public String title;
	public int page;

	public OutlineItem(int level, String title, int page) {
		this.level = level;
		this.title = title;
		this.page = page;
	}
}
