/*
 * Mutable, Serializable holder for one book's list-level fields. BookshelfFragment fills it
 * through the setters and puts it into a Bundle under "bookInfo" for the detail screen;
 * Serializable is what lets it travel in that Bundle.
 */
package com.mellevik.dushusheng.model;

import java.io.Serializable;

/**
 * 打开图书详情页时传递的图书信息
 */
public class BookInfoModel implements Serializable {
    private int id;
    private String author;
    private String firstPageUrl;
    /**
     * An int flag copied unchanged from the list item's isAlreadyAdd.
     */
    private int isAlreadyAdd;
    private String name;
    private String notes;
    /**
     * BookshelfFragment does not set this field, so it stays null for books opened from the shelf.
     */
    private String publish;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getFirstPageUrl() {
        return firstPageUrl;
    }

    public void setFirstPageUrl(String firstPageUrl) {
        this.firstPageUrl = firstPageUrl;
    }

    public int getIsAlreadyAdd() {
        return isAlreadyAdd;
    }

    public void setIsAlreadyAdd(int isAlreadyAdd) {
        this.isAlreadyAdd = isAlreadyAdd;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getPublish() {
        return publish;
    }

    public void setPublish(String publish) {
        this.publish = publish;
    }
}
