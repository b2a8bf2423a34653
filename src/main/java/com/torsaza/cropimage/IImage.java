/*
 * Abstraction for an image that can produce a size-bounded full bitmap.
 */
package com.torsaza.cropimage;

import android.graphics.Bitmap;

/**
 * IImage. Image interface.
 */
public interface IImage {
    public Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels);
}
