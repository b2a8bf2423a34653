/*
 * A settings row inflated from R.layout.settting_item with an icon, a label, an optional divider
 * and an optional check box, configured from R.styleable.SettingView attributes. When the check
 * box is enabled, a tap anywhere on the row flips the stored value through setChecked. The box's
 * change is then forwarded to the listener given to setOnCheckedChangeListener.
 */
package com.torsaza.comic.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.comic.R;

public class SettingItemView extends LinearLayout{

	private ImageView mLine;
	private ImageView mIcon;
	private LayoutInflater mInflater;
	private TextView mText;
	private ViewGroup mCheckBoxLy;
	private CheckBox mCheckBox;
	private String mTextStr;

	private boolean hasCheckBox = false;
	private boolean checkBoxValue = false;
	
	private View.OnClickListener mOtherClick = null;

	private CompoundButton.OnCheckedChangeListener mOnChecked = null;
	
	public SettingItemView(Context context){
		super(context);

		this.init(context, null);
	}

	public SettingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs){

		boolean hasDiverLine = true;
		int iconResId = 0;
		if (attrs != null)
		{
			// 获取自定义属性。
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingView);

			// 获取自定义属性的值（按 SettingView 属性的下标）。
			mTextStr = a.getString(0);
			// Attributes are read by position in the styleable: 0 is the label, 1 the icon, 2 the
			// divider (shown by default), 3 whether a check box is present and 4 its initial state
			// (both off by default).
			hasDiverLine = a.getBoolean(2, true);
			iconResId = a.getResourceId(1, 0);
			hasCheckBox = a.getBoolean(3, false);
			checkBoxValue = a.getBoolean(4, false);
			a.recycle();
		}

		this.setOrientation(LinearLayout.VERTICAL);
		mInflater = LayoutInflater.from(context);

		View view =  mInflater.inflate(R.layout.settting_item, this, true);
		mIcon = (ImageView) view.findViewById(R.id.setting_item_icon);
		
		// A zero resource id means no icon attribute was given, so the layout's own image stays.
		if (iconResId != 0)
		{
			mIcon.setImageResource(iconResId);
		}
		
		mLine = (ImageView) view.findViewById(R.id.iv_line);
		mLine.setVisibility(hasDiverLine ? VISIBLE : GONE);
		
		mText = (TextView) view.findViewById(R.id.setting_item_text);
		mText.setText(mTextStr);
		
		mCheckBoxLy = (ViewGroup) view.findViewById(R.id.checkboxly);
		mCheckBox = (CheckBox) view.findViewById(R.id.checkbox);

		mCheckBoxLy.setVisibility(hasCheckBox ? VISIBLE : GONE);
		mCheckBox.setChecked(checkBoxValue);

		// Without a check box no row click listener is installed here, so row clicks reach only a
		// listener the caller sets.
		if (hasCheckBox)
		{
			this.setOnClickListener(new OnClickListener(){
				public void onClick(View v)
				{
					if (mOtherClick != null)
					{
						mOtherClick.onClick(v);
					}
					
					// The new value is flipped from checkBoxValue rather than read from the box.
					// setChecked updates both so they stay in step, and a change in the box raises
					// its event, which reaches mOnChecked.
					setChecked(!checkBoxValue);
				}
			});
			
			mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged(
						CompoundButton buttonView, boolean isChecked)
				{
					if (mOnChecked != null)
					{
						mOnChecked.onCheckedChanged(buttonView, isChecked);
					}
				}
			});
		}
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener c){
		this.mOnChecked = c;
	}

	public void setChecked(boolean checked){
		this.checkBoxValue = checked;

		this.mCheckBox.setChecked( checkBoxValue );
	}
}
