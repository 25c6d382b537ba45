/*
 * Binds a book's audio tracks to list rows, combining each track's list data with its local
 * playback record to show progress, a played or playing mark, and whether the file is on disk. The
 * caller refreshes rows through upDateData with the playing track id and position. A per-row menu
 * lets the user delete a downloaded file or queue a download through the DownloaderInterface given
 * to setDownloader. Download requests first pass a network check that may ask before using mobile
 * data, and the downloader's never-noticed flag holds the user's answer across calls.
 */
package com.mellevik.dushusheng.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.model.BookDetailModel;
import com.mellevik.dushusheng.model.DownloadInfoModel;
import com.mellevik.dushusheng.model.PlaylistAudioInfo;
import com.mellevik.dushusheng.service.DownloaderInterface;
import com.mellevik.dushusheng.util.Constants;
import com.mellevik.dushusheng.util.FileUtils;
import com.mellevik.dushusheng.util.NetWorkUtils;
import com.mellevik.dushusheng.util.SynUtils;
import com.mellevik.dushusheng.util.TimeUtils;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.List;

public class BookDetailListAdapter extends BaseAdapter {

    private List<BookDetailModel.DataBean.BookResourceListBean> audioList;
    /**
     * Id of the playing track; the row whose item id equals it is drawn as playing.
     */
    private int audioId = -1;
    /**
     * Playback position of the playing track, in the same unit as the stored duration, since the
     * two are divided to get a percent.
     */
    private int currentPosition;
    /**
     * Scratch value reused across getView calls; it is written before each read, so it carries
     * nothing between rows.
     */
    private int percent = 0;
    /**
     * Set through setDownloader; both download routes call it, so it must be set before a user
     * taps download.
     */
    private DownloaderInterface downloader;
    private Context context;

    public BookDetailListAdapter(List<BookDetailModel.DataBean.BookResourceListBean> audioList, int audioId, Context context) {
        this.audioList = audioList;
        this.audioId = audioId;
        this.context = context;
    }

    /**
     * Replaces the tracks and playing state together, then redraws so the playing row's mark and
     * percent follow the new values.
     */
    public void upDateData(List<BookDetailModel.DataBean.BookResourceListBean> audioList,int audioId,int currentPosition){
        this.audioList = audioList;
        this.audioId=audioId;
        this.currentPosition=currentPosition;
        notifyDataSetChanged();
    }

    public void setDownloader(DownloaderInterface downloader) {
        this.downloader = downloader;
    }

    @Override
    public int getCount() {
        return audioList != null ? audioList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return audioList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_book_detail, null);
            viewHolder = new ViewHolder();
            viewHolder.divider_line = convertView.findViewById(R.id.divider_line);
            viewHolder.tv_audioName = (TextView) convertView.findViewById(R.id.tv_audioName);
            viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            viewHolder.tv_allDuration = (TextView) convertView.findViewById(R.id.tv_allDuration);
            viewHolder.tv_audioSize = (TextView) convertView.findViewById(R.id.tv_audioSize);
            viewHolder.tv_currentPercent = (TextView) convertView.findViewById(R.id.tv_currentPercent);
            viewHolder.iv_isPlaying = (ImageView) convertView.findViewById(R.id.iv_isPlaying);
            viewHolder.iv_download = (ImageView) convertView.findViewById(R.id.iv_download);
            viewHolder.iv_menu = (ImageView) convertView.findViewById(R.id.iv_menu);
            viewHolder.iv_operate = (ImageView) convertView.findViewById(R.id.iv_operate);

            convertView.setTag(viewHolder);
            AutoUtils.autoSize(convertView);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The first row has no divider above it.
        if (position == 0) {
            viewHolder.divider_line.setVisibility(View.GONE);
        } else {
            viewHolder.divider_line.setVisibility(View.VISIBLE);
        }
        viewHolder.tv_audioName.setText(audioList.get(position).getName());
        viewHolder.tv_time.setText(TimeUtils.getStandardDate(audioList.get(position).getCrateTime()));
        // playTime arrives as a string and is parsed with Long.valueOf; a non-numeric value throws
        // NumberFormatException.
        viewHolder.tv_allDuration.setText(TimeUtils.millis2MSString(Long.valueOf(audioList.get(position).getPlayTime())));
        viewHolder.tv_audioSize.setText(audioList.get(position).getPalySize() + "MB");

        //查询数据库对应列表是否存在
        final PlaylistAudioInfo audioInfo = PlaylistAudioInfo.findById(PlaylistAudioInfo.class, audioList.get(position).getId());
        // A missing record means the track was never played or downloaded; that branch resets
        // every field a recycled row may still show.
        if (audioInfo != null) {
            //是否播放完成
            if (Constants.AUDIO_STATE_FINISH.equals(audioInfo.getPlayState())) {
                viewHolder.tv_currentPercent.setText("已播完");
                viewHolder.tv_audioName.setTextColor(context.getResources().getColor(R.color.playlist_over));
            } else if (Constants.AUDIO_STATE_UNFINISH.equals(audioInfo.getPlayState()) && audioInfo.getAudioDuration() != 0) {
                percent = audioInfo.getSeekPosition() * 100 / audioInfo.getAudioDuration();
                viewHolder.tv_currentPercent.setText("已播" + percent + "%");
                viewHolder.tv_audioName.setTextColor(context.getResources().getColor(R.color.playlist_unplay));
            } else {
                viewHolder.tv_currentPercent.setText("");
                viewHolder.tv_audioName.setTextColor(context.getResources().getColor(R.color.playlist_unplay));
            }

            // A non-empty stored path means a download was recorded; the file is still checked on
            // disk because the record can outlive the file.
            if (audioInfo.getAudioPath() != null && audioInfo.getAudioPath().length() > 0) {
                if (FileUtils.isFileExists(audioInfo.getAudioPath())) {
                    viewHolder.iv_download.setVisibility(View.VISIBLE);
                } else {
                    //文件不存在 清空数据库对应语音的路径
                    PlaylistAudioInfo infoToClear = PlaylistAudioInfo.findById(PlaylistAudioInfo.class, audioInfo.getAudioId());
                    // Clearing the stored path makes later binds treat this track as not
                    // downloaded.
                    infoToClear.setAudioPath("");
                    infoToClear.save();

                    viewHolder.iv_download.setVisibility(View.GONE);
                }
            } else {
                //路径为空 文件没下载
                viewHolder.iv_download.setVisibility(View.GONE);
            }
        } else {
            //数据库没有对应音频 音频没播放且没下载
            viewHolder.tv_currentPercent.setText("");
            viewHolder.tv_audioName.setTextColor(context.getResources().getColor(R.color.playlist_unplay));
            viewHolder.iv_download.setVisibility(View.GONE);
        }

        //正在播放项显示播放图标和进度
        if (audioId == audioList.get(position).getId()) {
            // The playing row overrides the colour and percent set above, taking the percent from
            // currentPosition rather than the stored seek position. Its duration still comes from
            // the database record looked up for it.
            viewHolder.iv_isPlaying.setImageResource(R.mipmap.bookdetails_icon_playing);
            viewHolder.tv_audioName.setTextColor(context.getResources().getColor(R.color.playlist_playing));
            if (audioInfo.getAudioDuration() != 0) {
                percent = currentPosition * 100 / audioInfo.getAudioDuration();
                viewHolder.tv_currentPercent.setText("已播" + percent + "%");
            }
        } else {
            //其他列表项显示已播放图标
            viewHolder.iv_isPlaying.setImageResource(R.mipmap.bookdetails_icon_played);
        }

        // Anonymous listeners need a final reference; capturing this holder lets each row's menu
        // act on its own buttons.
        final ViewHolder finalHolder = viewHolder;
        //点击三个点之后，显示或隐藏删除/下载按钮
        viewHolder.iv_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //根据audioInfo的路径判断显示删除/下载按钮
                if (finalHolder.iv_operate.getVisibility() == View.VISIBLE) {
                    // Menu taps toggle the operate button. A visible button is hidden; a hidden
                    // one is shown with the delete icon when a path is stored and the download
                    // icon otherwise.
                    finalHolder.iv_operate.setVisibility(View.GONE);
                } else {
                    if (audioInfo.getAudioPath() != null && audioInfo.getAudioPath().length() > 0) {
                        finalHolder.iv_operate.setImageResource(R.mipmap.bookdetails_btn_del);
                    } else {
                        finalHolder.iv_operate.setImageResource(R.mipmap.bookdetails_btn_download);
                    }
                    finalHolder.iv_operate.setVisibility(View.VISIBLE);
                }
            }
        });

        // The action repeats the menu's path test, so the icon shown and the action taken agree
        // while the record is unchanged between taps.
        viewHolder.iv_operate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioInfo.getAudioPath() != null && audioInfo.getAudioPath().length() > 0) {
                    // Deletion targets the path built from book and audio id, then sets the stored
                    // path to null and saves. The redraw then hides this row's downloaded icon.
                    finalHolder.iv_operate.setVisibility(View.GONE);
                    //删除文件
                    FileUtils.deleteFile(FileUtils.getAudioFilePath(audioInfo.getBookId(),audioInfo.getAudioId()));
                    //清空数据路径
                    audioInfo.setAudioPath(null);
                    audioInfo.save();
                    //页面刷新移除图标
                    BookDetailListAdapter.this.notifyDataSetChanged();
                    Toast.makeText(context, "删除文件成功", Toast.LENGTH_SHORT).show();
                } else {
                    //下载
                    downloadFile(audioInfo.getAudioId(),FileUtils.getAudioFilePath(audioInfo.getBookId(),audioInfo.getAudioId()),audioInfo.getAudioUrl());
                    // The download is only queued here; this adapter does not write the stored
                    // path, so the row stays shown as not downloaded until a later bind finds one.
                    finalHolder.iv_operate.setVisibility(View.GONE);
                }

            }
        });

        return convertView;
    }

    //单文件下载
    private void downloadFile(final int audioId, final String path, final String url) {
        // Picks one of three routes by network type: Wi-Fi queues at once, mobile data may ask
        // first, and any other state only shows a hint to check the connection.
        if (NetWorkUtils.getNetworkType(context).equals(NetWorkUtils.NetworkType.NETWORK_WIFI)) {
            downloader.downloadSingleFile(new DownloadInfoModel(audioId, url, path));
            Toast.makeText(context, "已加入下载队列", Toast.LENGTH_SHORT).show();
        } else if (NetWorkUtils.getNetworkType(context).equals(NetWorkUtils.NetworkType.NETWORK_MOBILE)) {
            // The prompt appears only when the user setting does not allow mobile downloads and
            // the never-noticed flag is true. Otherwise the else branch warns and queues without
            // asking.
            if (!SynUtils.isUserAllowFlowDownload(context) && downloader.isNeverNoticed()) {
                new AlertDialog.Builder(context).setTitle("提示").setMessage("非WiFi网络下载可能会产生流量费用,继续下载?")
                        .setPositiveButton("继续下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Accepting clears the flag, so later mobile downloads skip the
                                // prompt and take the warning branch.
                                downloader.setNeverNoticed(false);
                                downloader.downloadSingleFile(new DownloadInfoModel(audioId, url, path));
                                Toast.makeText(context, "已加入下载队列", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("取消下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining sets the flag to true, so the next mobile download
                                // asks again.
                                downloader.setNeverNoticed(true);
                            }
                        }).show();
            } else {
                Toast.makeText(context, "未连接WiFi,请注意流量消耗", Toast.LENGTH_LONG).show();
                downloader.setNeverNoticed(false);
                downloader.downloadSingleFile(new DownloadInfoModel(audioId, url, path));
            }
        } else {
            Toast.makeText(context, "请检查网络连接", Toast.LENGTH_SHORT).show();
        }
    }

    static class ViewHolder {
        View divider_line;
        TextView tv_audioName;
        TextView tv_time;
        TextView tv_allDuration;
        TextView tv_audioSize;
        TextView tv_currentPercent;
        ImageView iv_isPlaying;
        ImageView iv_download;
        ImageView iv_menu;
        ImageView iv_operate;
    }
}
