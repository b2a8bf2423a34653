/*
 * A horizontal row of dot images marking which of several screens is current. init rebuilds one
 * ImageView per screen with the on or off drawable. setCurScreen then only swaps drawables, so it
 * relies on init having created screenCount children.
 */
package com.torsaza.comic.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torsaza.comic.R;

public class ScreenIndictor extends LinearLayout
{
	private int curScreen = -1;
	
	private int screenCount = 0;
	
	private Drawable on;
	private Drawable off;
	
	public ScreenIndictor(Context context)
	{
		super(context, null);
		
		initUI(context);
	}
	
	public ScreenIndictor(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initUI(context);
	}
	
	protected void initUI(Context context)
	{
		on = getContext().getResources().getDrawable(R.drawable.screen_indictor_on);
		off = getContext().getResources().getDrawable(R.drawable.screen_indictor_off);		
		
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		
		setLayoutParams(lp);
		setOrientation(LinearLayout.HORIZONTAL);
		
		// Starts with four dots and the first one on, until a caller calls init again.
		init(4, 0);
	}
	
	@Override
	protected final void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		on = null;
		off = null;
	}
	
	public void init(int _screenCount, int _curScreen)
	{
		init(_screenCount, _curScreen, null, null);
	}
	
	public void init(int _screenCount, int _curScreen, Drawable _on, Drawable _off)
	{
		// An index at or past the count leaves the existing dots unchanged. A negative index is
		// accepted, and then no dot is on.
		if (_curScreen >= _screenCount)
		{
			return;
		}
		
		removeAllViews();
		
		screenCount = _screenCount;
		curScreen = _curScreen;
		
		// A null drawable keeps the one loaded from resources or passed before.
		if (_on != null)
		{
			on = _on;
		}
		
		if (_off != null)
		{
			off = _off;
		}
		
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		for (int i = 0; i < _screenCount; ++i)
		{
			ImageView img = new ImageView(getContext());
			
			img.setImageDrawable((i == curScreen) ? on : off);
			
			// The 5 pixels of padding on each side put 10 pixels between neighbouring dots.
			img.setPadding(5, 0, 5, 0);
			
			addView(img, lp);
		}
	}
	
	public void setCurScreen(int _curScreen)
	{
		curScreen = _curScreen;
		
		for (int i = 0; i < screenCount; ++i)
		{
			ImageView img = (ImageView) getChildAt(i);
			
			img.setImageDrawable((i == curScreen) ? on : off);
		}
	}
}
