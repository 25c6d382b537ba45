/*
 * Binds a list of DownloadListModel entries to rows for a batch-download screen. Each row shows
 * the name, the size in MB, a select icon that follows isSelected, and a status area chosen by the
 * entry's FileDownloadStatus value. The owner builds the adapter with a context and a list, then
 * calls updateData with a new list, which swaps the reference and redraws the attached view.
 * getView inflates item_download only when no recycled row is offered and caches its child views
 * in a ViewHolder kept as the row's tag. It then rebinds the row's fields on every call.
 */
package com.mellevik.dushusheng.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.model.DownloadListModel;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.List;

public class MultiDownloadAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, not copied. A null list makes getCount report zero, so the list view
     * never asks getItem or getView for a row.
     */
    private List<DownloadListModel> downloadListModels;

    /**
     * Changes to selection or download state appear on screen only after this call (or
     * notifyDataSetChanged), because rows are rebound only when the view redraws.
     */
    public void updateData(List<DownloadListModel> downloadListModels) {
        this.downloadListModels = downloadListModels;
        notifyDataSetChanged();
    }

    public MultiDownloadAdapter(Context context, List<DownloadListModel> downloadListModels) {
        this.context = context;
        this.downloadListModels = downloadListModels;
    }

    @Override
    public int getCount() {
        return downloadListModels != null ? downloadListModels.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return downloadListModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row slot, not the entry, across
        // updateData calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder vh;

        // A null convertView means no recycled row is available, so inflate one and cache its
        // children; later reuse then skips the findViewById lookups.
        if (convertView == null) {

            convertView = View.inflate(context, R.layout.item_download, null);

            vh = new ViewHolder();
            vh.divider_line = convertView.findViewById(R.id.divider_line);
            vh.tv_audioName = (TextView) convertView.findViewById(R.id.tv_audioName);
            vh.tv_audioSize = (TextView) convertView.findViewById(R.id.tv_audioSize);
            vh.tv_downloadState = (TextView) convertView.findViewById(R.id.tv_downloadState);
            vh.iv_download = (ImageView) convertView.findViewById(R.id.iv_download);
            vh.iv_selectIcon = (ImageView) convertView.findViewById(R.id.iv_selectIcon);

            convertView.setTag(vh);

            // Scaling is applied only here, when the row is first inflated; recycled rows keep the
            // sizes set at that point.
            AutoUtils.autoSize(convertView);

        } else {

            vh = (ViewHolder) convertView.getTag();
        }

        // Only the first row hides its divider, so dividers sit between rows and never above the
        // list. Both branches are set because a recycled row may carry the other visibility.
        if (position == 0) vh.divider_line.setVisibility(View.GONE);
        else vh.divider_line.setVisibility(View.VISIBLE);

        vh.tv_audioName.setText(downloadListModels.get(position).getName());
        // The size value is shown as-is with MB appended; no unit conversion happens here.
        vh.tv_audioSize.setText(downloadListModels.get(position).getPalySize() + "MB");

        // Selection only picks the icon image. Whether the icon is visible at all is decided by
        // the status switch below.
        if (downloadListModels.get(position).isSelected()) {
            vh.iv_selectIcon.setImageResource(R.mipmap.batch_icon_selected);
        } else {
            vh.iv_selectIcon.setImageResource(R.mipmap.batch_icon_select);
        }

        // Each listed case sets all three status views, so a recycled row shows nothing left from
        // its previous item. A status value not listed here, such as paused, changes no visibility
        // or text and leaves whatever the last binding set.
        switch (downloadListModels.get(position).getDownloadState()) {
            // Starting keeps the select icon and state text visible.
            case FileDownloadStatus.started://正在启动
                vh.iv_selectIcon.setVisibility(View.VISIBLE);
                vh.iv_download.setVisibility(View.GONE);
                vh.tv_downloadState.setVisibility(View.VISIBLE);
                vh.tv_downloadState.setText("正在启动");
                break;
            // While the download is in progress, the select icon is hidden and the status text
            // shows the model's getPercent value.
            case FileDownloadStatus.progress://正在下载
                vh.iv_selectIcon.setVisibility(View.GONE);
                vh.iv_download.setVisibility(View.GONE);
                vh.tv_downloadState.setVisibility(View.VISIBLE);
                vh.tv_downloadState.setText(downloadListModels.get(position).getPercent());
                break;
            case FileDownloadStatus.error://下载错误
                vh.iv_selectIcon.setVisibility(View.GONE);
                vh.iv_download.setVisibility(View.GONE);
                vh.tv_downloadState.setVisibility(View.VISIBLE);
                vh.tv_downloadState.setText("下载出错");
                break;
            case FileDownloadStatus.pending://等待下载
                vh.iv_selectIcon.setVisibility(View.GONE);
                vh.iv_download.setVisibility(View.GONE);
                vh.tv_downloadState.setVisibility(View.VISIBLE);
                vh.tv_downloadState.setText("待下载");
                break;
            case FileDownloadStatus.retry://等待重试
                vh.iv_selectIcon.setVisibility(View.GONE);
                vh.iv_download.setVisibility(View.GONE);
                vh.tv_downloadState.setVisibility(View.VISIBLE);
                vh.tv_downloadState.setText("正在重试");
                break;
            // A finished download shows only the download icon; the select icon and status text
            // are hidden.
            case FileDownloadStatus.completed://下载成功
                vh.iv_selectIcon.setVisibility(View.GONE);
                vh.iv_download.setVisibility(View.VISIBLE);
                vh.tv_downloadState.setVisibility(View.GONE);
                break;

            // INVALID_STATUS marks an entry with no download record. It shows only the select
            // icon, and started is the one other case that keeps that icon visible.
            case FileDownloadStatus.INVALID_STATUS://未下载
                vh.iv_selectIcon.setVisibility(View.VISIBLE);
                vh.iv_download.setVisibility(View.GONE);
                vh.tv_downloadState.setVisibility(View.GONE);
                break;
        }
        return convertView;
    }

    /**
     * Holds the row's child views, found once at inflation; stored with setTag and read back with
     * getTag on reuse.
     */
    static class ViewHolder {
        TextView tv_audioName, tv_audioSize, tv_downloadState;
        View divider_line;
        ImageView iv_download, iv_selectIcon;
    }


}
