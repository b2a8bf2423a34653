/*
 * A bitmap viewer that shows the top of an image scaled to the view's width, holding one Bitmap
 * that it recycles when replaced or detached. setImageBitmap and setImageDrawable store the
 * bitmap, resize the view to the image's aspect ratio and rebuild the src and dst rectangles that
 * onDraw uses. moveTo shifts the source window down by a vertical offset.
 */
package com.torsaza.comic.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.torsaza.utils.Utils;

public class ComicViewer extends WebImageView
{
	Bitmap bmp; 
	int mScrollY;
	Rect src;
	RectF dst;
	
	public void setImageBitmap(Bitmap bm)
	{
		// The old bitmap is recycled before the new one is taken, unless it is the same one; a null
		// argument leaves the view with no bitmap.
		if (bm != bmp)
			recycle();
		if (bm != null)
		{
			bmp = bm;
			moveTo(0,0);
			initHeight();
			refresh();
		}
	}
	
	public void setImageDrawable(Drawable drawable)
	{
		recycle();
		if (drawable != null)
		{
			bmp = Utils.drawableToBitmap(drawable);
			moveTo(0,0);
			initHeight();
			refresh();
		}
	}
	
	private void initHeight()
	{
		int w = getWidth();
		if (bmp != null)
		{
			// scale is height over width. For a 600x1200 bitmap and a view 300 wide, scale is 2
			// and the view is laid out 300x600.
			float scale = (float)bmp.getHeight() / bmp.getWidth();
			int h = (int)(w * scale);
			layout(0, 0, w, h);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if(bmp != null && src != null && dst != null)
        {
			canvas.drawBitmap(bmp, src, dst, null);
        }
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Each measure pass rebuilds src from the top, so an offset set by moveTo is replaced by
		// the next refresh.
		refresh();
	}
	
	private void refresh()
	{
		if (bmp != null)
		{
			// p is the view's height over its width, so the source window keeps that shape. A
			// 300x600 view and a 600-wide bitmap give p 2 and src 0,0,600,1200, drawn into dst
			// 0,0,300,600.
			float p = (float)getMeasuredHeight() / getMeasuredWidth();
	        
			src = new Rect(0, 0, bmp.getWidth(), (int)(bmp.getWidth() * p));
			dst = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
		}
		else
		{
			src = null;
			dst = null;
		}
		invalidate();
	}
	
	private void fillPadding()
	{
		if (bmp != null)
		{
			final float scaleX = (float)getMeasuredWidth() / bmp.getWidth();
			final float scaleY = (float)getMeasuredHeight() / bmp.getHeight();
			final float scalePY = (float)bmp.getHeight() / bmp.getWidth();
			
			float dx = scaleX * bmp.getWidth();
			float dy = dx * scalePY;
			final float py = Math.min(getMeasuredHeight(), dy) - mScrollY;
			final float p = (float)getMeasuredHeight() / getMeasuredWidth();
	        
			// sy maps the scroll offset from view pixels to bitmap rows. A 600x1200 bitmap in a
			// 300x600 view gives dy 600, so mScrollY 150 gives sy 1200*150/600 = 300 and src
			// 0,300,600,1500.
			int sy = (int)(bmp.getHeight() * mScrollY / dy);
			src = new Rect(
					0,
					sy,
					bmp.getWidth(),
					(int)(bmp.getWidth() * p + sy));
			invalidate();
		}
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	public void recycle()
	{
		if (bmp != null)
		{
			bmp.recycle();
			bmp = null;
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		recycle();
		super.onDetachedFromWindow();
	}
	
	public void moveTo(int x, int y)
	{
		mScrollY = y;
		fillPadding();
	}
	
	protected ComicViewer(Context context)
	{
		super(context);
	}
}
