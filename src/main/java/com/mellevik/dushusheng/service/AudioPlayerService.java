/*
 * A bound service that owns one MediaPlayer and plays entries of a PlaylistAudioInfo playlist,
 * picked by the index position, where -1 means no track is chosen. Clients bind and get a
 * MusicController, which forwards each MyPlayerInterface call to a private method here. Before
 * switching away from a track, last, next, setAudioList and setPlayPosition (unless noSave is set)
 * write its seek, duration and play state back to its database record. setDataSource then loads a
 * local file or a network URL and prepares it asynchronously. The prepared listener restores the
 * saved seek, may start playback, stores the duration and broadcasts, and completion moves on to
 * the next track. The current track is also kept in SharedPreferences so that initHistory can
 * restore it in a later service instance.
 */
package com.mellevik.dushusheng.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.mellevik.dushusheng.model.PlaylistAudioInfo;
import com.mellevik.dushusheng.util.Constants;
import com.mellevik.dushusheng.util.FileUtils;
import com.mellevik.dushusheng.util.NetWorkUtils;
import com.mellevik.dushusheng.util.SynUtils;

import java.io.IOException;
import java.util.List;

public class AudioPlayerService extends Service {

    private List<PlaylistAudioInfo> audioInfos = null;
    private MediaPlayer mediaPlayer = null;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Fixed name of the preferences file opened in onCreate.
     */
    private String userId = "userId";
    private SharedPreferences userSP;
    /**
     * Index of the current track in audioInfos. The value -1 blocks the progress saves in
     * onDestroy, setAudioList, setPlayPosition, last and next.
     */
    private int position = -1;

    /**
     * When true, onPrepared starts playback as soon as a source is ready. Otherwise the client has
     * to call play itself.
     */
    private boolean isAutoPlay = false;

    private int bufferPercent = 0;


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new controller, but every controller forwards to this one instance, so
        // all clients share the playlist, index and player.
        return new MusicController();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // next(true) marks the finished track FINISH with seek 0, steps forward and
                    // wraps to index 0 after the last track, and starts preparing the new source.
                    // The completion broadcast therefore goes out while the next track is already
                    // loading.
                    next(true);
                    Intent intent = new Intent();
                    intent.setAction(Constants.ACTION_PLAYER_COMPLETION);
                    sendBroadcast(intent);
                }
            });

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Seeks before starting, so playback resumes at the position saved in the
                    // track's record.
                    initSeek();
                    if (isAutoPlay) {
                        play();
                    }
                    // The duration is only known after preparation, so it is stored in the record
                    // here. Reads the record at the current position, so audioInfos must already
                    // be set.
                    PlaylistAudioInfo info = PlaylistAudioInfo.findById(PlaylistAudioInfo.class, audioInfos.get(position).getId());
                    info.setAudioDuration(mediaPlayer.getDuration());
                    info.save();
                    Intent intent = new Intent();
                    intent.setAction(Constants.ACTION_PLAYER_PREPARED);
                    sendBroadcast(intent);
                }
            });
        }
        // initHistory, getHistorySeek, play and onDestroy all use this preferences file.
        userSP = getSharedPreferences(userId, Context.MODE_PRIVATE);
        // Re-arms the mobile-data warning on every service creation, so the first mobile stream in
        // this instance warns again.
        SynUtils.setPlayerNeedWarn(this, true);
        // The wake lock is held for the whole life of the service and is released in onDestroy.
        acquireWakeLock();
    }

    /**
     * Restores the last saved track from preferences. A stored list index of -1 (the default)
     * means nothing was saved. It sets position and loads the saved path or URL but does not set
     * audioInfos, so onPrepared needs the list supplied through setAudioList before preparation
     * finishes. A missing path (null) makes setDataSource fall back to the URL.
     */
    private void initHistory() {
        if (-1 != userSP.getInt(Constants.PLAYER_LIST_ID, -1)) {
            position = userSP.getInt(Constants.PLAYER_LIST_ID, 0);
            setDataSource(
                    userSP.getString(Constants.PLAYER_AUDIO_PATH, null),
                    userSP.getString(Constants.PLAYER_AUDIO_URL, ""));
        }
    }

    @Override
    public void onDestroy() {
        // State is saved only when a playlist exists and a track has been selected.
        if (audioInfos != null && audioInfos.size() > 0 && position != -1) {
            SharedPreferences.Editor editor = userSP.edit();
            editor.putInt(Constants.PLAYER_LIST_ID, position);
            editor.putInt(Constants.PLAYER_BOOK_ID, audioInfos.get(position).getBookId());
            editor.putInt(Constants.PLAYER_AUDIO_ID, audioInfos.get(position).getAudioId());
            editor.putString(Constants.PLAYER_AUDIO_URL, audioInfos.get(position).getAudioUrl());
            editor.putString(Constants.PLAYER_AUDIO_PATH, audioInfos.get(position).getAudioPath());
            // Saved so that getHistorySeek returns this spot in the next service instance.
            editor.putInt(Constants.PLAYER_SEEK_POSITION, mediaPlayer.getCurrentPosition());
            editor.commit();
            // The same progress also goes into the track's record, marked unfinished, so the
            // playlist shows where listening stopped.
            PlaylistAudioInfo info = PlaylistAudioInfo.findById(PlaylistAudioInfo.class, audioInfos.get(position).getId());
            info.setPlayState(Constants.AUDIO_STATE_UNFINISH);
            info.setSeekPosition(mediaPlayer.getCurrentPosition());
            info.setAudioDuration(mediaPlayer.getDuration());
            info.save();
        }
        // The player is stopped and released in that order, and cannot be used afterwards.
        mediaPlayer.stop();
        mediaPlayer.release();

        releaseWakeLock();

        super.onDestroy();
    }

    /**
     * Seeks to the record's saved position in milliseconds, or to 0 when the record is missing.
     * For example, a saved value of 90000 resumes at 1:30.
     */
    private void initSeek() {
        PlaylistAudioInfo info = PlaylistAudioInfo.findById(PlaylistAudioInfo.class, audioInfos.get(position).getId());
        if (info != null) {
            mediaPlayer.seekTo(info.getSeekPosition());
        } else {
            mediaPlayer.seekTo(0);
        }
    }

    public List<PlaylistAudioInfo> getAudioList() {
        return audioInfos;
    }

    /**
     * Saves the progress of the current track in the old list, then swaps lists. position is kept
     * and now indexes the new list, but no new source is loaded.
     */
    public void setAudioList(List<PlaylistAudioInfo> audios) {
        if (position != -1) {
            PlaylistAudioInfo info = PlaylistAudioInfo.findById(PlaylistAudioInfo.class, audioInfos.get(position).getId());
            info.setPlayState(Constants.AUDIO_STATE_UNFINISH);
            info.setSeekPosition(mediaPlayer.getCurrentPosition());
            info.setAudioDuration(mediaPlayer.getDuration());
            info.save();
        }
        this.audioInfos = audios;
    }

    public int getPlayPosition() {
        return position;
    }

    /**
     * Does nothing when no list is set or the list is empty. position is not range-checked, so it
     * must lie in [0, size). noSave=true skips saving progress for the track being left.
     */
    public void setPlayPosition(int position, boolean noSave) {
        if (audioInfos != null && audioInfos.size() > 0) {
            if (this.position != -1 && !noSave) {
                PlaylistAudioInfo info = PlaylistAudioInfo.findById(PlaylistAudioInfo.class, audioInfos.get(this.position).getId());
                info.setPlayState(Constants.AUDIO_STATE_UNFINISH);
                info.setSeekPosition(mediaPlayer.getCurrentPosition());
                info.setAudioDuration(mediaPlayer.getDuration());
                info.save();
            }
            this.position = position;
            setDataSource(audioInfos.get(position).getAudioPath(), audioInfos.get(this.position).getAudioUrl());
        }
    }

    /**
     * Seek last written by play or onDestroy, or 0 when none has been saved.
     */
    public int getHistorySeek() {
        return userSP.getInt(Constants.PLAYER_SEEK_POSITION, 0);
    }

    /**
     * Returns -1 when there is no list or no chosen track. getBookId follows the same rule.
     */
    public int getAudioId() {
        if (audioInfos != null && audioInfos.size() > 0 && position != -1) {
            return audioInfos.get(position).getAudioId();
        }
        return -1;
    }

    public int getBookId() {
        if (audioInfos != null && audioInfos.size() > 0 && position != -1) {
            return audioInfos.get(position).getBookId();
        }
        return -1;
    }

    private void setAutoPlay(boolean auto) {
        this.isAutoPlay = auto;
    }

    /**
     * Saves the current track as unfinished, then steps back and wraps. For example, in a 5-track
     * list, index 0 goes to 4.
     */
    private void last() {
        if (audioInfos != null && audioInfos.size() > 0) {
            if (position != -1) {
                PlaylistAudioInfo info = PlaylistAudioInfo.findById(PlaylistAudioInfo.class, audioInfos.get(position).getId());
                info.setPlayState(Constants.AUDIO_STATE_UNFINISH);
                info.setSeekPosition(mediaPlayer.getCurrentPosition());
                info.setAudioDuration(mediaPlayer.getDuration());
                info.save();
            }
            if (position > 0) {
                position--;
            } else {
                position = audioInfos.size() - 1;
            }
            setDataSource(audioInfos.get(position).getAudioPath(), audioInfos.get(position).getAudioUrl());
        }
    }

    /**
     * A natural completion marks the track FINISH and resets its seek to 0, so replaying starts
     * from the beginning. A manual skip keeps the current spot and marks the track unfinished. The
     * index wraps, so index 4 of 5 goes to 0.
     */
    private void next(boolean completed) {
        if (audioInfos != null && audioInfos.size() > 0) {
            if (position == -1) {
                //还没有选中章节，没有进度可存
            } else if (completed) {
                PlaylistAudioInfo info = PlaylistAudioInfo.findById(PlaylistAudioInfo.class, audioInfos.get(position).getId());
                info.setPlayState(Constants.AUDIO_STATE_FINISH);
                info.setSeekPosition(0);
                info.setAudioDuration(mediaPlayer.getDuration());
                info.save();
            } else {
                PlaylistAudioInfo info = PlaylistAudioInfo.findById(PlaylistAudioInfo.class, audioInfos.get(position).getId());
                info.setPlayState(Constants.AUDIO_STATE_UNFINISH);
                info.setSeekPosition(mediaPlayer.getCurrentPosition());
                info.setAudioDuration(mediaPlayer.getDuration());
                info.save();
            }
            if (position < audioInfos.size() - 1) {
                position++;
            } else {
                position = 0;
            }
            setDataSource(audioInfos.get(position).getAudioPath(), audioInfos.get(position).getAudioUrl());
        }
    }

    /**
     * Tries sources in this order: an existing local file, then the URL over Wi-Fi, then the URL
     * over mobile data, and otherwise shows a no-network toast and leaves the player untouched.
     * reset comes before each setDataSource because MediaPlayer accepts a new source only in its
     * idle state. An IOException is only printed, which can leave the player reset with nothing
     * prepared.
     */
    private void setDataSource(String path, String url) {
        try {
            if (path != null && path.length() > 0
                    && FileUtils.isFileExists(path)) {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepareAsync();
            } else {
                if (NetWorkUtils.getNetworkType(this).equals(NetWorkUtils.NetworkType.NETWORK_WIFI)) {
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(url);
                    mediaPlayer.prepareAsync();
                } else if (NetWorkUtils.getNetworkType(this).equals(NetWorkUtils.NetworkType.NETWORK_MOBILE)) {
                    // Streaming over mobile data is allowed by the user's setting. The warning
                    // toast appears once, and then the flag is cleared.
                    if (SynUtils.isUserAllowFlowPlay(this)) {
                        if(SynUtils.isPlayerNeedWarn(this)){
                            Toast.makeText(this,"未连接WiFi,请注意流量消耗",Toast.LENGTH_LONG).show();
                            SynUtils.setPlayerNeedWarn(this,false);
                        }
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(url);
                        mediaPlayer.prepareAsync();
                    } else {
                        // The user hasn't allowed mobile playback and the warning is still armed.
                        // The source is set but not prepared, and ACTION_PLAYER_NOTICE is
                        // broadcast instead, so playback needs a later prepareAsync call through
                        // the binder.
                        if(SynUtils.isPlayerNeedWarn(this)){
                            Log.e("ContentValues", "setDataSource: ===============================提示" );
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(url);
                            Intent intent = new Intent();
                            intent.setAction(Constants.ACTION_PLAYER_NOTICE);
                            sendBroadcast(intent);
                        }else{
                            // Once the warning flag has been cleared, mobile streaming goes ahead
                            // even without the allow setting.
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(url);
                            mediaPlayer.prepareAsync();
                        }

                    }
                } else {
                    Toast.makeText(this,"请检查网络连接", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads any path directly, without the file and network checks and without changing position.
     * onPrepared still uses the record at the current position.
     */
    private void setAudioSource(String path) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the current track and seek in preferences before starting, so that initHistory can
     * bring this track back later. Needs a set list and a valid position.
     */
    private void play() {
        SharedPreferences.Editor editor = userSP.edit();
        editor.putInt(Constants.PLAYER_LIST_ID, position);
        editor.putInt(Constants.PLAYER_BOOK_ID, audioInfos.get(position).getBookId());
        editor.putInt(Constants.PLAYER_AUDIO_ID, audioInfos.get(position).getAudioId());
        editor.putString(Constants.PLAYER_AUDIO_URL, audioInfos.get(position).getAudioUrl());
        editor.putString(Constants.PLAYER_AUDIO_PATH, audioInfos.get(position).getAudioPath());
        editor.putInt(Constants.PLAYER_SEEK_POSITION, mediaPlayer.getCurrentPosition());
        editor.commit();
        mediaPlayer.start();
    }

    private void pause() {
        mediaPlayer.pause();
    }

    private void release() {
        mediaPlayer.release();
    }

    /**
     * Prepares a source that the notice branch of setDataSource set but did not prepare.
     */
    private void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    private int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    private int getBufferPercentage() {
        return bufferPercent;
    }

    private boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    private void seekTo(int progress) {
        mediaPlayer.seekTo(progress);
    }

    private void stop() {
        mediaPlayer.stop();
    }

    private int getDuration() {
        return mediaPlayer.getDuration();
    }

    /**
     * Every method forwards to the private method of the same name. next maps to next(false), so a
     * skip from a client saves the track as unfinished rather than finished.
     */
    class MusicController extends Binder implements MyPlayerInterface {

        @Override
        public void play() {
            AudioPlayerService.this.play();
        }

        @Override
        public void pause() {
            AudioPlayerService.this.pause();
        }

        @Override
        public void stop() {
            AudioPlayerService.this.stop();
        }

        @Override
        public void next() {
            AudioPlayerService.this.next(false);
        }

        @Override
        public void last() {
            AudioPlayerService.this.last();
        }

        @Override
        public void setAudioSource(String path) {
            AudioPlayerService.this.setAudioSource(path);
        }

        @Override
        public boolean isPlaying() {
            return AudioPlayerService.this.isPlaying();
        }

        @Override
        public void seekTo(int progress) {
            AudioPlayerService.this.seekTo(progress);
        }

        @Override
        public void release() {
            AudioPlayerService.this.release();
        }

        @Override
        public int getBufferPercentage() {
            return AudioPlayerService.this.getBufferPercentage();
        }

        @Override
        public int getCurrentPosition() {

            return AudioPlayerService.this.getCurrentPosition();
        }

        @Override
        public int getDuration() {
            return AudioPlayerService.this.getDuration();
        }

        @Override
        public List<PlaylistAudioInfo> getAudioList() {
            return AudioPlayerService.this.getAudioList();
        }

        @Override
        public void setAudioList(List<PlaylistAudioInfo> audios) {
            AudioPlayerService.this.setAudioList(audios);
        }

        @Override
        public void setPlayPosition(int position, boolean noSave) {
            AudioPlayerService.this.setPlayPosition(position, noSave);
        }

        @Override
        public int getPlayPosition() {
            return AudioPlayerService.this.getPlayPosition();
        }

        @Override
        public int getHistorySeek() {
            return AudioPlayerService.this.getHistorySeek();
        }

        @Override
        public void initHistory() {
            AudioPlayerService.this.initHistory();
        }

        @Override
        public void setAutoPlay(boolean auto) {
            AudioPlayerService.this.setAutoPlay(auto);
        }

        @Override
        public int getAudioId() {
            return AudioPlayerService.this.getAudioId();
        }

        @Override
        public void prepareAsync() {
            AudioPlayerService.this.prepareAsync();
        }

        @Override
        public int getBookId() {
            return AudioPlayerService.this.getBookId();
        }
    }

    /**
     * A partial wake lock keeps the CPU running for playback with the screen off. It is acquired
     * only once and has no timeout.
     */
    private void acquireWakeLock() {
        if (null == mWakeLock) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "");
            if (null != mWakeLock) {
                mWakeLock.acquire();
            }
        }
    }

    /**
     * Clearing the field makes a repeated call do nothing.
     */
    private void releaseWakeLock() {
        if (null != mWakeLock) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }
}
