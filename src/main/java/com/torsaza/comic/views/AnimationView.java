package com.torsaza.comic.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class AnimationView extends ImageView
{
	private Bitmap mBm;
	
	@Override
	public void setImageBitmap(Bitmap bm)
	{
		super.setImageBitmap(bm);
		// Keeps the last bitmap passed in, in addition to the one the superclass shows.
		mBm = bm;
	}
	
	protected AnimationView(Context context)
	{
		// Only subclasses or this package can build it.
		super(context);
	}
}
