package com.mellevik.dushusheng.model;

import java.util.List;

/**
 * 首页推荐图书
 */
public class HotBookModel {
    private int statusCode;
    private List<DataBean> data;

    public int getStatusCode() {
        return statusCode;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private int id;
        private String author;
        private String firstPageUrl;
        private int isAlreadyAdd;
        private String name;
        private String notes;

        public int getId() {
            return id;
        }

        public String getAuthor() {
            return author;
        }

        public String getFirstPageUrl() {
            return firstPageUrl;
        }

        public int getIsAlreadyAdd() {
            return isAlreadyAdd;
        }

        public String getName() {
            return name;
        }

        public String getNotes() {
            return notes;
        }
    }
}
