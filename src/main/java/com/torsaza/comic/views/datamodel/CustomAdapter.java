/*
 * Binds AdapterDataList rows to views built from layout resources. It fills a title, a
 * description, a main image and an optional icon, using ids set by setResIds, which must run
 * before getView because it creates the inflater. Each row picks its layout and reuses a recycled
 * view only if that view came from the same layout. It reuses the ViewHolder on the view's tag
 * only for the same position. When a container width or height is set, local images are resized to
 * the ratio read from DiskImgSizeSoftRefMap.
 */
package com.torsaza.comic.views.datamodel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsaza.comic.views.DiskImgSizeSoftRefMap;

public class CustomAdapter extends BaseAdapter {
	protected AdapterDataList mAdapterDataList = null;
	protected int mXmlResId;
	protected int[] mResIds = null;
	protected Context mContext;
	protected LayoutInflater mInflater;

	/**
	 * 0 means no default image.
	 */
	protected int mDefaultImgResId = 0;

	/**
	 * When false, getView clears the holder tag, so every bind looks its views up again.
	 */
	protected boolean useHolderCache = true;

	/**
	 * 如果容器宽或高小于等于0,则不调整
	 */
	protected int mContainerWidth = 0;
	/**
	 * 如果容器宽或高小于等于0,则不调整
	 */
	protected int mContainerHeight = 0;

	Drawable drawable = null;
	public int lastResid = -1;

	public CustomAdapter(Context context, AdapterDataList dataList) {
		mContext = context;
		mAdapterDataList = dataList;
	}

	/**
	 * Synchronized on this adapter. It also calls DiskImgSizeSoftRefMap.free(), the class getView
	 * reads image sizes from.
	 */
	public synchronized void clear() {
		mAdapterDataList.clear();
		DiskImgSizeSoftRefMap.free();
	}

	/***
	 *
	 * @param xmlResid
	 *            每项的xml
	 * @param resIds
	 *            一个int数组 , 必须依次为titleResId,descResId,imageResId.
	 */
	public void setResIds(int xmlResid, int[] resIds, int defaultImgResId) {
		mInflater = LayoutInflater.from(mContext);
		mXmlResId = xmlResid;
		mResIds = resIds;
		// Passing 0 keeps the earlier default instead of clearing it.
		if (defaultImgResId != 0) {
			mDefaultImgResId = defaultImgResId;
		}
		if (mDefaultImgResId > 0) {
			drawable = mContext.getResources().getDrawable(mDefaultImgResId);
		}
	}

	public void addItem(AdapterData item) {
		if (mAdapterDataList != null) {
			mAdapterDataList.add(item);
		}
	}

	public void addItem(int index, AdapterData item) {
		if (mAdapterDataList != null) {
			// Goes through Vector's indexed add, not AdapterDataList.add, so the item's index
			// field is left as it was.
			mAdapterDataList.add(index, item);
		}
	}

	public void removeItem(int index) {
		if (mAdapterDataList != null) {
			mAdapterDataList.remove(index);
		}
	}

	@Override
	public int getCount() {
		return mAdapterDataList != null ? mAdapterDataList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mAdapterDataList != null ? mAdapterDataList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		AdapterData data = mAdapterDataList.get(position);

		int resid = mXmlResId;

		// A per-item layout wins over the default one.
		if (data.otherResid != -1)
			resid = data.otherResid;

		// 如果 previous view不适用, 就构造一个 inflate. A row of another layout is not reused.
		if (convertView == null || convertView.getTag(resid) == null) {
			convertView = mInflater.inflate(resid, null);
			// The layout id serves as both tag key and value, marking which layout made this view.
			convertView.setTag(resid, resid);
		}

		ViewHolder holder = null;
		if (null != convertView) {
			// 找出模板中的各view.
			holder = (ViewHolder) convertView.getTag();
		}

		// 如果模板匹配,但是发现view缓存不匹配. 则重建缓存.
		if (null != holder && holder.position != position) {
			// The holder belonged to another row, so its bitmap is dropped before the views are
			// looked up again.
			if (holder.img != null) {
				holder.img.setImageBitmap(null);
			}
			holder = null;
		}

		if (holder == null) {
			// 如果view缓存还没有创建, 则创建.
			holder = new ViewHolder();
			holder.position = position;
			if (mResIds != null) {
				if (mResIds[0] != 0)
					holder.titleView = (TextView) convertView
							.findViewById(mResIds[0]);
				if (mResIds[1] != 0)
					holder.descView = (TextView) convertView
							.findViewById(mResIds[1]);
				if (mResIds[2] != 0)
					holder.img = (ImageView) convertView
							.findViewById(mResIds[2]);
				// An optional fourth id names the icon view. That view is blanked first so a
				// recycled icon does not linger.
				if (mResIds.length > 3 && mResIds[3] != 0) {
					holder.icon = (ImageView) convertView
							.findViewById(mResIds[3]);

					if (holder.icon != null) {
						holder.icon.setImageDrawable(null);
					}
				}

				if (holder != null && holder.img != null) {
					// With no image URI and no icon view, the icon resource goes into the main
					// image.
					if (data.imgUri == null && holder.icon == null) {
						holder.img.setImageResource(data.iconResid);
					}
				}

			}
			holder.position = position;

		}

		if (holder.img != null) {

			// A URI of three characters or fewer counts as absent.
			if (data.imgUri != null && data.imgUri.length() > 3) {
				String path = data.imgUri;

				holder.img.setImageURI(Uri.parse(path));
			} else {
				// 如果不含有icon view时, 才把图片放到img view中.
				if (holder.icon == null && data.iconResid > -1) {
					holder.img.setImageResource(data.iconResid);
				}
			}
		}

		if (holder.titleView != null && data.title != null)
			holder.titleView.setText(data.title);

		if (holder.descView != null && data.desc != null)
			holder.descView.setText(data.desc);

		if (holder.icon != null && data.iconResid != -1)
			holder.icon.setImageResource(data.iconResid);

		if (convertView != null) {
			double[] whr = null;
			// Sizes are looked up only when a container size is set.
			if (mContainerWidth > 0 || mContainerHeight > 0) {
				whr = DiskImgSizeSoftRefMap.get(data.imgUri, true, mContext);
			}
			// 根据当前容器的宽度以及图片的比率调整高度.
			if (null != whr && mContainerWidth > 0 && data.imgUri != null
					&& data.imgUri.length() > 0
					&& data.imgUri.toLowerCase().indexOf("http") != 0) {
				// whr[2] is used as height over width, so a ratio of 1.5 and a width of 400 give a
				// height of 600. Addresses starting with http, in any case, are never resized.
				int h = (int) (whr[2] * mContainerWidth);
				if (null != holder && holder.img != null) {
					holder.img.getLayoutParams().height = h;
					holder.img.getLayoutParams().width = mContainerWidth;
				}
			}

			// 根据当前容器的高度以及图片的比率调整宽度.
			if (null != whr && mContainerHeight > 0 && data.imgUri != null
					&& data.imgUri.length() > 0
					&& data.imgUri.toLowerCase().indexOf("http") != 0) {
				// When both sizes are set, this block runs last and wins. A ratio of 1.5 and a
				// height of 300 give a width of 200, with the int cast dropping any fraction.
				int w = (int) (mContainerHeight / whr[2]);
				if (null != holder && holder.img != null) {
					holder.img.getLayoutParams().height = mContainerHeight;
					holder.img.getLayoutParams().width = w;
				}
			}
		}
		if (useHolderCache) {
			// The holder goes on the plain tag, apart from the layout-keyed tag, so the next bind
			// of this view can find it.
			convertView.setTag(holder);
		} else {
			convertView.setTag(null);
		}

		return convertView;
	}

};
