/*
 * Binds the top level of a two-level category list: each row shows a category's image and name and
 * hosts a nested grid. The grid's adapter comes from a second list that the caller passes
 * alongside the categories through updateData, which triggers a redraw. getView then pairs each
 * row position with the adapter at the same index.
 */
package com.mellevik.dushusheng.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.model.CategoryModel;
import com.mellevik.dushusheng.view.MyGridView;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.List;

public class AllClassListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Parallel to allClassiGridAdapters: the row at position i uses category i and grid adapter i.
     * The row count comes from this list, so the adapter list needs at least as many entries.
     */
    private List<CategoryModel.DataBean> listCategory;
    private List<AllClassiGridAdapter> allClassiGridAdapters;

    public AllClassListAdapter(Context context) {
        this.context = context;
    }

    public void updateData(List<CategoryModel.DataBean> listCategory, List<AllClassiGridAdapter> allClassiGridAdapters) {
        this.listCategory = listCategory;
        this.allClassiGridAdapters = allClassiGridAdapters;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Before the first updateData both lists are null, so the list shows no rows instead of
        // failing.
        return listCategory != null ? listCategory.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return listCategory.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_all_classi_list, null);
            viewHolder = new ViewHolder();
            viewHolder.ll_first_level = (LinearLayout) convertView.findViewById(R.id.ll_first_level);
            viewHolder.iv_first_level = (ImageView) convertView.findViewById(R.id.iv_first_level);
            viewHolder.tv_first_level = (TextView) convertView.findViewById(R.id.tv_first_level);
            viewHolder.gv_second_level = (MyGridView) convertView.findViewById(R.id.gv_second_level);
            convertView.setTag(viewHolder);
            // Runs only on newly inflated rows; recycled rows were already scaled when first made.
            AutoUtils.autoSize(convertView);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        //图片
        Glide.with(context).load("http://media.example"+listCategory.get(position).getImageUrl())
                .placeholder(R.mipmap.my_img).error(R.mipmap.my_img).into(viewHolder.iv_first_level);

        // The image, name and nested grid adapter are set on every bind, overwriting whatever a
        // recycled row showed before.
        viewHolder.tv_first_level.setText(listCategory.get(position).getName());

        //二级列表
        viewHolder.gv_second_level.setAdapter(allClassiGridAdapters.get(position));

        return convertView;
    }

    static class ViewHolder {
        LinearLayout ll_first_level;
        ImageView iv_first_level;
        TextView tv_first_level;
        MyGridView gv_second_level;
    }
}
