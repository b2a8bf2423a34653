/*
 * Image view that, instead of copying the full image, has FileUtils write a thumbnail sized to the
 * view's measured width into the cache file.
 */
package com.torsaza.comic.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.torsaza.utils.FileUtils;

import java.io.File;
import java.io.InputStream;

public class WebImageViewPro extends WebImageView {

    private static BitmapFactory.Options opts = new BitmapFactory.Options();

    public WebImageViewPro(Context context) {
        super(context);
        init(context);
    }

    public WebImageViewPro(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WebImageViewPro(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected boolean dealInputStream(String srcUrl, InputStream in, File outFile) {
        // Runs on a pool thread, and the width is whatever was measured by then, 0 before the
        // first layout. A false result falls back to the full stream copy.
        return FileUtils.saveThumbBitmap(srcUrl, outFile, getMeasuredWidth(), mContext, true);
    }

}
