/*
 * Supplies the second-level cells of one category row: each cell shows a sub-category name.
 * Tapping a cell opens the category result screen with that name as the "category" extra. One
 * instance is made per top-level category and handed to the row adapter, which sets it on the
 * row's nested grid.
 */
package com.mellevik.dushusheng.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.activity.ClassiResultActivity;
import com.mellevik.dushusheng.model.CategoryModel;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.List;

public class AllClassiGridAdapter extends BaseAdapter {

    private Context context;
    /**
     * Sub-categories shown as cells; getCount and getView read this list directly, so it has to be
     * non-null from construction on.
     */
    private List<CategoryModel.DataBean.CategorySubListBean> secondLevelList;
    private List<CategoryModel.DataBean> listCategory;
    private int firstLevelId;

    public AllClassiGridAdapter(Context context, int firstLevelId, List<CategoryModel.DataBean.CategorySubListBean> secondLevelList, List<CategoryModel.DataBean> listCategory) {
        this.context = context;
        this.firstLevelId = firstLevelId;
        this.secondLevelList = secondLevelList;
        this.listCategory = listCategory;
    }

    @Override
    public int getCount() {
        return secondLevelList.size();
    }

    @Override
    public Object getItem(int position) {
        return secondLevelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.grid_item, null);
            viewHolder = new ViewHolder();
            viewHolder.ll_second_level = (AutoLinearLayout) convertView.findViewById(R.id.ll_second_level);
            viewHolder.iv_second_point = (ImageView) convertView.findViewById(R.id.iv_second_point);
            viewHolder.tv_second_level = (TextView) convertView.findViewById(R.id.tv_second_level);
            convertView.setTag(viewHolder);
            AutoUtils.autoSize(convertView);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A new listener is attached on every bind, so a recycled cell opens the sub-category of
        // the position it now shows. position is final so the anonymous class can capture it.
        viewHolder.ll_second_level.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ClassiResultActivity.class);
                // The list is read at tap time, so the name sent is whatever sits at that position
                // then.
                intent.putExtra("category", secondLevelList.get(position).getName());
                context.startActivity(intent);
            }
        });

        viewHolder.tv_second_level.setText(secondLevelList.get(position).getName());

        return convertView;
    }

    static class ViewHolder {
        AutoLinearLayout ll_second_level;
        ImageView iv_second_point;
        TextView tv_second_level;
    }
}
