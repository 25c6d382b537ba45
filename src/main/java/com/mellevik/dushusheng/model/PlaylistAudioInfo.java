/*
 * Sugar ORM record for one playlist audio, pairing book data (id, cover, names) with audio data
 * (url, size, duration, local path, play state, resume position). Sugar maps each field to a
 * column, so renaming a field changes what is stored and what is read back.
 */
package com.mellevik.dushusheng.model;

import com.orm.SugarRecord;

/**
 * 播放列表中的音频(Sugar ORM 表 PLAYLIST_AUDIO_INFO)，记录 id 即音频 id
 */
public class PlaylistAudioInfo extends SugarRecord {
    private int bookId;
    private String coverUrl;
    private String bookName;
    private String authorName;
    private String publisherName;
    /**
     * Stored as its own column, separate from the record id inherited from SugarRecord; the two
     * are different fields even when they hold the same value.
     */
    private int audioId;
    private String audioName;
    private long updateTime;
    private String audioUrl;
    private String audioSize;
    private int audioDuration; // 毫秒
    /**
     * Only a setter exists, so this class never reads the position back.
     */
    private int inBookPosition;
    private String audioPath; // 为空表示未下载
    private String playState; // Constants.AUDIO_STATE_FINISH / AUDIO_STATE_UNFINISH
    private int seekPosition; // 毫秒

    /**
     * Sugar ORM builds the records it reads from the table through this no-argument constructor,
     * so it must stay.
     */
    public PlaylistAudioInfo() {
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

    public int getAudioId() {
        return audioId;
    }

    public void setAudioId(int audioId) {
        this.audioId = audioId;
    }

    public String getAudioName() {
        return audioName;
    }

    public void setAudioName(String audioName) {
        this.audioName = audioName;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getAudioSize() {
        return audioSize;
    }

    public void setAudioSize(String audioSize) {
        this.audioSize = audioSize;
    }

    public int getAudioDuration() {
        return audioDuration;
    }

    public void setAudioDuration(int audioDuration) {
        this.audioDuration = audioDuration;
    }

    public void setInBookPosition(int inBookPosition) {
        this.inBookPosition = inBookPosition;
    }

    /**
     * A null or empty path counts as not downloaded. FileUtils.isFileExists also returns false for
     * both, so this value can be passed straight to it.
     */
    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    /**
     * Holds one of the two Constants audio-state strings and is null until set, so compare with
     * the constant first, as in Constants.AUDIO_STATE_FINISH.equals(state).
     */
    public String getPlayState() {
        return playState;
    }

    public void setPlayState(String playState) {
        this.playState = playState;
    }

    public int getSeekPosition() {
        return seekPosition;
    }

    public void setSeekPosition(int seekPosition) {
        this.seekPosition = seekPosition;
    }
}
