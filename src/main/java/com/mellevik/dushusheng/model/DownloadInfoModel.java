/*
 * Immutable description of one audio download: the audio id, the source url and the local file
 * path are fixed in the constructor and only read afterwards.
 */
package com.mellevik.dushusheng.model;

/**
 * 单个下载任务：音频id、下载地址、保存路径
 */
public class DownloadInfoModel {
    private int audioId;
    private String url;
    private String path;

    public DownloadInfoModel(int audioId, String url, String path) {
        this.audioId = audioId;
        this.url = url;
        this.path = path;
    }

    public int getAudioId() {
        return audioId;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }
}
