/*
 * Always reports exactly one row: the inflated error_page layout with the book image and a "no
 * data" text. A list can therefore show an empty state in place of real items.
 */
package com.mellevik.dushusheng.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellevik.dushusheng.R;

/**
 * 只有一项的空数据页(error_page)
 */
public class ErrorPageAdapter extends BaseAdapter {
    private Context context;

    public ErrorPageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        // There is no backing data, so callers get null for every position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row is set up only when it is inflated; a recycled convertView is returned unchanged
        // because it already holds the same content.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.error_page, null);
            ImageView iv_error = (ImageView) convertView.findViewById(R.id.iv_error);
            TextView tv_error = (TextView) convertView.findViewById(R.id.tv_error);
            convertView.findViewById(R.id.ll_error).setVisibility(View.VISIBLE);
            iv_error.setVisibility(View.VISIBLE);
            tv_error.setVisibility(View.VISIBLE);
            iv_error.setImageResource(R.mipmap.book_image);
            tv_error.setText("暂无数据");
        }
        return convertView;
    }
}
