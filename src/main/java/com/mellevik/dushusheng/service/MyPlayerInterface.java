/*
 * Controls a bound client can call on the audio player service: transport, seeking and timing,
 * playlist and index, saved history, autoplay, and the ids of the current track.
 */
package com.mellevik.dushusheng.service;

import com.mellevik.dushusheng.model.PlaylistAudioInfo;

import java.util.List;

public interface MyPlayerInterface {
    void play();

    void pause();

    void stop();

    void next();

    void last();

    void setAudioSource(String path);

    boolean isPlaying();

    void seekTo(int progress);

    void release();

    int getBufferPercentage();

    int getCurrentPosition();

    int getDuration();

    List<PlaylistAudioInfo> getAudioList();

    void setAudioList(List<PlaylistAudioInfo> audios);

    /**
     * noSave skips saving progress for the track being left.
     */
    void setPlayPosition(int position, boolean noSave);

    int getPlayPosition();

    int getHistorySeek();

    void initHistory();

    void setAutoPlay(boolean play);

    int getAudioId();

    void prepareAsync();

    int getBookId();
}
