/*
 * Binds book results to rows of cover, title, author and publisher, loading covers with Glide from
 * a fixed host plus each item's relative path. When updateData is given a search text, the first
 * occurrence of that text in each title is drawn in the app colour.
 */
package com.mellevik.dushusheng.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.model.BookListItemModel;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.List;

public class BookListAdapter extends BaseAdapter {

    private List<BookListItemModel.DataBean.ResultListBean> resultListBeanList;
    private Context context;
    /**
     * Set only by the two-argument updateData; the one-argument form leaves it unchanged, so an
     * earlier highlight term stays in effect. Null means no highlight.
     */
    private String search_text;

    public BookListAdapter(Context context) {
        this.context = context;
    }

    public void updateData(List<BookListItemModel.DataBean.ResultListBean> resultListBeanList) {
        this.resultListBeanList = resultListBeanList;
        notifyDataSetChanged();
    }

    public void updateData(List<BookListItemModel.DataBean.ResultListBean> resultListBeanList, String search_text) {
        this.resultListBeanList = resultListBeanList;
        this.search_text=search_text;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Zero until the first updateData, so an empty adapter can be attached early.
        return resultListBeanList != null ? resultListBeanList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return resultListBeanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder=null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_book_list, null);
            viewHolder=new ViewHolder();

            viewHolder.iv_book= (ImageView) convertView.findViewById(R.id.iv_book);
            viewHolder.tv_book_name= (TextView) convertView.findViewById(R.id.tv_book_name);
            viewHolder.tv_book_author= (TextView) convertView.findViewById(R.id.tv_book_author);
            viewHolder.tv_book_publisher= (TextView) convertView.findViewById(R.id.tv_book_publisher);

            convertView.setTag(viewHolder);
            AutoUtils.autoSize(convertView);
        }else{
            viewHolder= (ViewHolder) convertView.getTag();
        }

        //获取图片
        Glide.with(context).load("http://media.example"+resultListBeanList.get(position).getFirstPageUrl())
                .placeholder(R.mipmap.my_img).error(R.mipmap.my_img).into(viewHolder.iv_book);

        String name=resultListBeanList.get(position).getName();
        // Plain text when there is no term or the title lacks it; otherwise only the first match
        // is coloured.
        if (search_text==null||!name.contains(search_text)){
            viewHolder.tv_book_name.setText(name);
        }else {
            // Example: title 小王子的故事 and term 王子 give startIndex 1 and endIndex 3, so characters 1
            // and 2 are coloured. An empty term matches at 0 with end 0, leaving nothing coloured.
            int startIndex=name.indexOf(search_text);
            int endIndex=startIndex+search_text.length();

            SpannableStringBuilder style=new SpannableStringBuilder(name);
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the match out of the
            // colour.
            style.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.app_color)),startIndex,endIndex,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            viewHolder.tv_book_name.setText(style);
        }

        viewHolder.tv_book_author.setText(resultListBeanList.get(position).getAuthor());
        viewHolder.tv_book_publisher.setText(resultListBeanList.get(position).getPublish());

        return convertView;
    }

    static class ViewHolder {
        ImageView iv_book;
        TextView tv_book_name;
        TextView tv_book_author;
        TextView tv_book_publisher;
    }
}
