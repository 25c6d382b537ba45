/*
 * Mutable row state for a batch-download list. It holds server fields for one audio plus UI state:
 * selection, a download state code and progress text, which setters update as the list or its
 * downloads change.
 */
package com.mellevik.dushusheng.model;

/**
 * 批量下载列表项
 */
public class DownloadListModel {
    private int audioId;
    private int bookId;
    private String bookName;
    /**
     * Only a setter exists for this and for bookName, so nothing in this class reads them back.
     */
    private long crateTime;
    private String name;
    /**
     * Size is held as display text, not as a byte count.
     */
    private String palySize;
    private String soundUrl;
    /**
     * Whether the row is checked for batch download; false for a new instance.
     */
    private boolean selected;
    private int downloadState; // FileDownloader 状态码
    /**
     * Progress is held as text rather than a number, and is null until set.
     */
    private String percent;

    public int getAudioId() {
        return audioId;
    }

    public void setAudioId(int audioId) {
        this.audioId = audioId;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setCrateTime(long crateTime) {
        this.crateTime = crateTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPalySize() {
        return palySize;
    }

    public void setPalySize(String palySize) {
        this.palySize = palySize;
    }

    public String getSoundUrl() {
        return soundUrl;
    }

    public void setSoundUrl(String soundUrl) {
        this.soundUrl = soundUrl;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public String getPercent() {
        return percent;
    }

    public void setPercent(String percent) {
        this.percent = percent;
    }
}
