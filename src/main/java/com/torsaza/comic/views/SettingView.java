/*
 * A RelativeLayout row for a settings screen holding a name text, a value text and a right-side
 * view. The constructors call init, which with the mode left at TWOLINES stacks the name above the
 * value in a vertical LinearLayout. It then puts a default ImageView at the right through
 * setRightIcon and draws a line along the bottom. The single-line branch places the texts and the
 * icon directly in the RelativeLayout, and setRightIcon can later replace the right-side view.
 */
package com.torsaza.comic.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaza.comic.R;
import com.torsaza.utils.Utils;

public class SettingView extends RelativeLayout
{
	/** 运作模式* */
	private MODE mode = MODE.TWOLINES;
	public enum MODE
	{
		SINGLELINE,
		TWOLINES
	}
	
	TextView txtKeyName;
	TextView txtKeyVal;
	ImageView icon;
	private View rightView;
	
	/** 背景模式，默认为1 **/
	private int bgMode = 1;
	
	public SettingView(Context context)
	{
		super(context);
		init();
	}

	public SettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init(){
		if(this.mode.equals(MODE.TWOLINES)){
			initTwoLinesChildrenViews();
		}else{
			// This branch adds horizontal padding so the texts keep clear of the row edges;
			// setBgMode only stores the value.
			this.setBgMode(bgMode);
			this.setPadding(Utils.dip(getContext(), 20), 0, Utils.dip(getContext(), 20), 0);
			initChildrenViews();
		}
	}
	
	public void initChildrenViews()
	{
		
		LayoutParams lp0 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp0.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
		lp0.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		icon = new ImageView(getContext());
		icon.setLayoutParams(lp0);
		// The id is set before txtKeyVal is built because its LEFT_OF rule reads icon.getId() to
		// sit just left of the icon.
		icon.setId(15667);
		addView(icon);
		
		LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The name text has no horizontal rule, so it sits at the left edge inside the padding,
		// centred vertically.
		lp1.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		txtKeyName = new TextView(getContext());
		txtKeyName.setLayoutParams(lp1);
		
		float fontsize1 = getResources().getDimensionPixelSize(R.dimen.setting_view_font_size);
		txtKeyName.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize1);
		txtKeyName.setText("");
		addView(txtKeyName);
		
		
		
		LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		lp2.addRule(RelativeLayout.LEFT_OF, icon.getId());
		txtKeyVal = new TextView(getContext());
		txtKeyVal.setLayoutParams(lp2);
		txtKeyVal.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dip(getContext(), 12));
		txtKeyVal.setTextColor(Color.parseColor("#121212"));
		txtKeyVal.setText("");
		txtKeyVal.setPadding(0, 0, Utils.dip(getContext(), 5), 0);
		addView(txtKeyVal);
	}
	/**
	 * 生成二行的控件效果
	 */
	public void initTwoLinesChildrenViews(){
		// The text column comes first, then the icon, and the bottom line last.
		LayoutParams lp00 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout rootLayout = new LinearLayout(this.getContext());
		// The column fills the row's width and is centred vertically, and each text inside it is
		// indented by a left margin.
		lp00.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		rootLayout.setLayoutParams(lp00);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		//1
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp1.leftMargin = Utils.dip2px(this.getContext(), 10);
		txtKeyName = new TextView(getContext());
		txtKeyName.setLayoutParams(lp1);
		
		float fontsize1 = this.getResources().getDimensionPixelSize(R.dimen.setting_view_font_size);
		txtKeyName.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize1);
        txtKeyName.setTextColor(this.getResources().getColor(R.color.channel_textview));
		txtKeyName.setText("");
		// The name is drawn with a fake-bold paint to set it apart from the grey value text below.
		txtKeyName.getPaint().setFakeBoldText(true);
		txtKeyName.setId(15667);
		rootLayout.addView(txtKeyName);
		
		//2
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp2.leftMargin = Utils.dip2px(this.getContext(), 10);
		txtKeyVal = new TextView(getContext());
		txtKeyVal.setLayoutParams(lp2);
		float fontsize2 = this.getResources().getDimensionPixelSize(R.dimen.setting_view_tip_font_size);
		txtKeyVal.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize2);
		txtKeyVal.setTextColor(this.getResources().getColor(R.color.channel_textview_gray));  
		txtKeyVal.setText("");
		rootLayout.addView(txtKeyVal);
		
		// The text column is added before the right view and the bottom line, so those draw over
		// it where they overlap.
		this.addView(rootLayout);
		
		//设置右边图标
		icon = new ImageView(getContext());
		setRightIcon(icon);
		
		//底部分隔线
		this.addBottomLine();
	}
	
	/**
	 * 设置项右侧的视图
	 * @param view
	 */
	public void setRightIcon(View view){
		// The view set before, the default icon at first, is removed before the new view is
		// added at the end, and a null view only removes.
		if(rightView != null){
			this.removeView(rightView);
		}
		rightView = view;

		if(view != null){
			//设置右边图标
			LayoutParams lp0 = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The right view is pinned to the parent's right edge and centred vertically. A
			// replacement is added after the bottom line, so it draws above the line.
			lp0.rightMargin = Utils.dip2px(this.getContext(), 20);
			lp0.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
			lp0.addRule(RelativeLayout.CENTER_VERTICAL, 1);
			view.setLayoutParams(lp0);
			this.addView(view);
		}
	}
	
	private void addBottomLine(){
	    //底部分隔线
		LayoutParams lp01 = new LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, Utils.dip2px(this.getContext(), 1));
		View bottomLayout = new View(getContext());
		// The line spans the full width and sticks to the bottom edge, so it stays there whatever
		// the row's height.
		lp01.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		bottomLayout.setLayoutParams(lp01);
		bottomLayout.setBackgroundResource(R.drawable.list_line);
		this.addView(bottomLayout);
	}
	
	/**
	 * 设置背景的显示模式
	 * @param _mode
	 */
	public void setBgMode(int _mode){
	    		// Only the field changes; nothing here redraws, and init reads bgMode only on the
	    		// single-line branch.
	    		this.bgMode = _mode;
	}
}
