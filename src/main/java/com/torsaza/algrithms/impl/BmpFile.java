/*
 * A File that can also carry a decoded bitmap; isBmp reports whether one is set.
 */
package com.torsaza.algrithms.impl;

import android.graphics.Bitmap;

import java.io.File;

public class BmpFile extends File {
	public Bitmap bmp = null;

	public BmpFile(String path) {
		super(path);
	}

	public boolean isBmp() {
		return bmp != null;
	}
}
