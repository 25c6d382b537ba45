/*
 * Fills the home screen's hot-category grid, appending a 全部 cell after the caller's categories.
 * Tapping that last cell opens the full category screen; other cells open the result screen with
 * the category name as the "category" extra. Real categories get a circular cover loaded with
 * Glide, while the appended cell uses a bundled icon.
 */
package com.mellevik.dushusheng.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.activity.AllClassiActivity;
import com.mellevik.dushusheng.activity.ClassiResultActivity;
import com.mellevik.dushusheng.model.HotCategoryModel;
import com.mellevik.dushusheng.util.GlideCircleTransform;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.List;

public class HomeClassGridAdapter extends BaseAdapter {

    private Context context;
    private List<HotCategoryModel.DataBean> listHotCategory;

    public HomeClassGridAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list and appends the 全部 item to it, so the caller's list grows by one,
     * and passing the same list again appends a second 全部. The list must be non-null, since add is
     * called on it.
     */
    public void updateDataChanged(List<HotCategoryModel.DataBean> listHotCategory) {
        this.listHotCategory = listHotCategory;
        //添加全部自定义列表项
        HotCategoryModel.DataBean dataBean = new HotCategoryModel.DataBean();
        dataBean.setName("全部");
        listHotCategory.add(dataBean);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return listHotCategory != null ? listHotCategory.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return listHotCategory.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_hot_category, null);
            viewHolder = new ViewHolder();

            viewHolder.rl_hot_category = (AutoRelativeLayout) convertView.findViewById(R.id.rl_hot_category);
            viewHolder.tv_hot_category = (TextView) convertView.findViewById(R.id.tv_hot_category);
            viewHolder.iv_hot_category = (ImageView) convertView.findViewById(R.id.iv_hot_category);

            convertView.setTag(viewHolder);
            AutoUtils.autoSize(convertView);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Rebound on each bind so a recycled cell uses its current position; the last-position
        // test is made at tap time against the list's current size.
        viewHolder.rl_hot_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position == listHotCategory.size() - 1) {
                    context.startActivity(new Intent(context, AllClassiActivity.class));
                } else {
                    Intent intent = new Intent(context, ClassiResultActivity.class);
                    intent.putExtra("category", listHotCategory.get(position).getName());
                    context.startActivity(intent);
                }

            }
        });

        viewHolder.tv_hot_category.setText(listHotCategory.get(position).getName());
        // Every position but the last is one of the caller's categories; the last is the appended
        // 全部 item and gets the bundled icon.
        if (position < listHotCategory.size() - 1) {
            // Without an image URL no load is started and the cell shows the placeholder, not the
            // image of the item a recycled cell showed before.
            if (!TextUtils.isEmpty(listHotCategory.get(position).getImageUrl())) {
                // Placeholder and error image are the same bundled picture, so a failed load looks
                // the same as a missing URL.
                Glide.with(context).load("http://media.example" + listHotCategory.get(position).getImageUrl())
                        .placeholder(R.mipmap.my_img).error(R.mipmap.my_img).transform(new GlideCircleTransform(context)).into(viewHolder.iv_hot_category);
            } else {
                // Clearing before setting the resource stops a request still bound to this
                // recycled view from replacing the placeholder later.
                Glide.with(context).clear(viewHolder.iv_hot_category);
                viewHolder.iv_hot_category.setImageResource(R.mipmap.my_img);
            }
        } else {
            viewHolder.iv_hot_category.setImageResource(R.mipmap.home_all);
        }

        return convertView;
    }

    static class ViewHolder {
        AutoRelativeLayout rl_hot_category;
        TextView tv_hot_category;
        ImageView iv_hot_category;
    }
}
