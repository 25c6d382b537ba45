/*
 * Feeds a grid of hot-book entries, each cell showing the book name and a cover image loaded by
 * Glide. The adapter starts empty because the constructor takes only a context. Cells appear after
 * updateDataChanged supplies a list and triggers a redraw. Cell views are inflated once and reused
 * through a ViewHolder kept in the view's tag.
 */
package com.mellevik.dushusheng.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.model.HotBookModel;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.List;

// 热推图书
public class RecomBooksGridAdapter extends BaseAdapter {

    private Context context;
    private List<HotBookModel.DataBean> listHotBook;

    public RecomBooksGridAdapter(Context context) {
        this.context = context;
    }

    public void updateDataChanged(List<HotBookModel.DataBean> listHotBook) {
        this.listHotBook = listHotBook;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return listHotBook != null ? listHotBook.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return listHotBook.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder vh;

        if (convertView == null) {

            convertView = View.inflate(context, R.layout.item_hot_book, null);

            vh = new ViewHolder();
            vh.tv_hot_book = (TextView) convertView.findViewById(R.id.tv_hot_book);
            vh.iv_hot_book = (ImageView) convertView.findViewById(R.id.iv_hot_book);

            convertView.setTag(vh);

            AutoUtils.autoSize(convertView);

        } else {

            vh = (ViewHolder) convertView.getTag();
        }

        vh.tv_hot_book.setText(listHotBook.get(position).getName());

        // The cover URL is a fixed CDN prefix joined directly to getFirstPageUrl with no
        // separator, so that value must begin with a slash. The my_img image shows while loading
        // and also when the load fails.
        Glide.with(context).load("http://cdn.example" + listHotBook.get(position).getFirstPageUrl()).placeholder(R.mipmap.my_img).error(R.mipmap.my_img).into(vh.iv_hot_book);
        return convertView;
    }

    static class ViewHolder {
        ImageView iv_hot_book;
        TextView tv_hot_book;
    }
}
