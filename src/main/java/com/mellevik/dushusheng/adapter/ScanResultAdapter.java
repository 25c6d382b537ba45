package com.mellevik.dushusheng.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.model.ScanResultModel;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.List;

/**
 * 扫码查询到的图书列表，行布局与图书列表相同(item_book_list)
 */
public class ScanResultAdapter extends BaseAdapter {
    private List<ScanResultModel.DataBean> list;
    private Context context;

    public ScanResultAdapter(List<ScanResultModel.DataBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    public void upDateData(List<ScanResultModel.DataBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_book_list, null);
            viewHolder = new ViewHolder();
            viewHolder.iv_book = (ImageView) convertView.findViewById(R.id.iv_book);
            viewHolder.tv_book_name = (TextView) convertView.findViewById(R.id.tv_book_name);
            viewHolder.tv_book_author = (TextView) convertView.findViewById(R.id.tv_book_author);
            viewHolder.tv_book_publisher = (TextView) convertView.findViewById(R.id.tv_book_publisher);
            convertView.setTag(viewHolder);
            AutoUtils.autoSize(convertView);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        ScanResultModel.DataBean book = list.get(position);
        Glide.with(context).load("http://cdn.example" + book.getFirstPageUrl())
                .placeholder(R.mipmap.my_img).error(R.mipmap.my_img).into(viewHolder.iv_book);
        viewHolder.tv_book_name.setText(book.getName());
        viewHolder.tv_book_author.setText(book.getAuthor());
        viewHolder.tv_book_publisher.setText(book.getPublish());
        return convertView;
    }

    static class ViewHolder {
        ImageView iv_book;
        TextView tv_book_name;
        TextView tv_book_author;
        TextView tv_book_publisher;
    }
}
