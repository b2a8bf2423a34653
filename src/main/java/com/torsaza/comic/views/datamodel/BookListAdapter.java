/*
 * Feeds a grid of books. Each cell shows a BookListBean's name and loads its cover from coverurl
 * through the given ImageLoader and options. Cells are inflated once and then recycled, with their
 * two views kept in a holder on the cell's tag. Each cell is sized from the screen width passed
 * in.
 */
package com.torsaza.comic.views.datamodel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsaza.comic.R;
import com.torsaza.comic.model.BookListBean;
import com.torsaza.utils.DensityUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class BookListAdapter extends BaseAdapter {

    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private int screen_W;
    private int screen_H;
    private ArrayList<BookListBean> mList;

    public BookListAdapter(DisplayImageOptions options,
            ImageLoader imageLoader, int screen_W, int screen_H) {
        this.options = options;
        this.imageLoader = imageLoader;
        this.screen_W = screen_W;
        this.screen_H = screen_H;
    }

    /**
     * Keeps the caller's list reference, not a copy, so later changes to that list are what
     * getCount and getView read.
     */
    public void addList(ArrayList<BookListBean> mList) {
        this.mList = mList;
    }

    @Override
    public int getCount() {
        // With no list set yet, the grid is empty.
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mList != null ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(parent.getContext(),
                    R.layout.bookrack_gridview_item, null);
            viewHolder.cover = (ImageView) convertView.findViewById(R.id.cover);
            viewHolder.bookName = (TextView) convertView
                    .findViewById(R.id.bookName);
            convertView.setTag(viewHolder);
            // Cell size scales from a 480-pixel-wide reference cell of 126 by 168, plus 25dp for
            // the name. At screen_W 1080 the width is 1080*126/480 = 283, because integer division
            // drops the .5. The height is 378 plus the converted 25dp.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    screen_W * 126 / 480, screen_W * 168 / 480 + DensityUtil
                            .dip2px(parent.getContext(), 25.0F));
            convertView.setLayoutParams(params);
        } else {
            // A recycled cell already carries its holder, so only the text and cover are rebound.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.bookName.setText(mList.get(position).name);
        // Runs on every bind, recycled cells included, so the cover follows the current position.
        imageLoader.displayImage(mList.get(position).coverurl,
                viewHolder.cover, options);

        return convertView;
    }

    /**
     * Inner class; inside this adapter it hides the package-level ViewHolder.
     */
    class ViewHolder {
        public ImageView cover;
        public TextView bookName;
    }

}
