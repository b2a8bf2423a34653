/*
 * Builds each list row from scratch from the default layout, ignoring both recycled views and
 * per-item layouts. The row image is a WebImageView: it is given the URL along with pic_loading,
 * or shown pic_loading alone when there is no usable URL.
 */
package com.torsaza.comic.views.datamodel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsaza.comic.R;
import com.torsaza.comic.views.WebImageView;

public class CustomListViewAdapter extends CustomAdapter {

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AdapterData data = mAdapterDataList.get(position);

		int resid = mXmlResId;
		// convertView is never reused, so every call inflates a new row.
		View v = mInflater.inflate(resid, null);
		ViewHolder holder = new ViewHolder();

		if (mResIds != null) {
			// The first three ids are required here. Title and desc are set directly, and the
			// image view must be a WebImageView.
			holder.titleView = (TextView) v.findViewById(mResIds[0]);
			holder.descView = (TextView) v.findViewById(mResIds[1]);
			holder.img = (ImageView) v.findViewById(mResIds[2]);
			if (mResIds.length > 3 && mResIds[3] != 0)
				holder.icon = (ImageView) v.findViewById(mResIds[3]);
		}
		holder.titleView.setText(data.title);
		holder.descView.setText(data.desc);

		if (data.imgUri != null && data.imgUri.length() > 3)
			((WebImageView) holder.img).setImageUrl(data.imgUri,
					R.drawable.pic_loading);
		else
			((WebImageView) holder.img).setImageResource(R.drawable.pic_loading);
		if (null != holder.icon)
			holder.icon.setImageResource(data.iconResid);
		return v;
	}

	protected CustomListViewAdapter() {

		// Passes a null context and list; the protected fields mContext and mAdapterDataList stay
		// null until assigned.
		super(null, null);

	}
}
