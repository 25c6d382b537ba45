/*
 * Renders a playlist of PlaylistAudioInfo entries as rows with name, update time, total duration,
 * size and playback progress. It also marks the row whose id equals audioId as currently playing.
 * The constructor and upDateData both set the list and the playing id; upDateData also triggers a
 * redraw, so the owner calls it to move the playing marker. getView rebinds each field of a reused
 * row in a fixed order. The playing-row check runs last and overrides the colour and progress text
 * set earlier.
 */
package com.mellevik.dushusheng.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.model.PlaylistAudioInfo;
import com.mellevik.dushusheng.util.Constants;
import com.mellevik.dushusheng.util.TimeUtils;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.List;

public class PlaylistAdapter extends BaseAdapter {

    private Context context;
    private List<PlaylistAudioInfo> playList;
    /**
     * -1 means no row is marked as playing, as long as no entry has that id. It is compared with
     * each entry's getId in getView.
     */
    private int audioId = -1;
    /**
     * Scratch value rewritten for each row with an unfinished play state; it carries nothing from
     * one row to the next.
     */
    private int percent = 0;

    public PlaylistAdapter(List<PlaylistAudioInfo> playList, int audioId, Context context) {
        this.playList = playList;
        this.audioId = audioId;
        this.context = context;
    }

    public void upDateData(List<PlaylistAudioInfo> playList, int audioId) {
        this.playList = playList;
        this.audioId = audioId;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playList != null ? playList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return playList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder vh;

        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_playlist, null);

            vh = new ViewHolder();
            vh.tv_audioName = (TextView) convertView.findViewById(R.id.tv_audioName);
            vh.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            vh.tv_allDuration = (TextView) convertView.findViewById(R.id.tv_allDuration);
            vh.tv_audioSize = (TextView) convertView.findViewById(R.id.tv_audioSize);
            vh.tv_currentPercent = (TextView) convertView.findViewById(R.id.tv_currentPercent);
            vh.iv_isPlaying = (ImageView) convertView.findViewById(R.id.iv_isPlaying);
            vh.iv_download = (ImageView) convertView.findViewById(R.id.iv_download);

            convertView.setTag(vh);

            AutoUtils.autoSize(convertView);

        } else {

            vh = (ViewHolder) convertView.getTag();
        }

        vh.tv_audioName.setText(playList.get(position).getAudioName());
        vh.tv_time.setText(TimeUtils.getStandardDate(playList.get(position).getUpdateTime()));
        vh.tv_allDuration.setText(TimeUtils.millis2MSString(playList.get(position).getAudioDuration()));
        vh.tv_audioSize.setText(playList.get(position).getAudioSize() + "MB");

        // Calling equals on the constant lets a null play state fall through to the last branch
        // instead of throwing.
        if (Constants.AUDIO_STATE_FINISH.equals(playList.get(position).getPlayState())) {
            vh.tv_currentPercent.setText("已播完");
            vh.tv_audioName.setTextColor(context.getResources().getColor(R.color.playlist_over));
        } else if (Constants.AUDIO_STATE_UNFINISH.equals(playList.get(position).getPlayState()) && playList.get(position).getAudioDuration() != 0) {
            // Integer percent of the duration already played. For example, seek 45000 and duration
            // 180000 give 4500000 / 180000 = 25, shown as 已播25%. The zero-duration check above
            // prevents division by zero; such rows take the blank branch instead.
            percent = playList.get(position).getSeekPosition() * 100 / playList.get(position).getAudioDuration();

            vh.tv_currentPercent.setText("已播" + percent + "%");
            vh.tv_audioName.setTextColor(context.getResources().getColor(R.color.playlist_unplay));
        } else {
            vh.tv_currentPercent.setText("");
            vh.tv_audioName.setTextColor(context.getResources().getColor(R.color.playlist_unplay));
        }

        // The download icon shows only when the entry has a non-empty audio path; a null or empty
        // path hides it.
        if (playList.get(position).getAudioPath() != null && playList.get(position).getAudioPath().length() > 0) {
            vh.iv_download.setVisibility(View.VISIBLE);
        } else {
            vh.iv_download.setVisibility(View.GONE);
        }

        // Runs after the play-state branch so the playing row's colour replaces the finished or
        // unplayed colour and its progress text is cleared.
        if (audioId == playList.get(position).getId()) {
            vh.iv_isPlaying.setVisibility(View.VISIBLE);
            vh.tv_audioName.setTextColor(context.getResources().getColor(R.color.playlist_playing));
            vh.tv_currentPercent.setText("");
        } else {
            vh.iv_isPlaying.setVisibility(View.GONE);
        }


        return convertView;
    }

    static class ViewHolder {
        ImageView iv_isPlaying, iv_download;
        TextView tv_audioName, tv_time, tv_allDuration, tv_audioSize, tv_currentPercent;
    }
}
