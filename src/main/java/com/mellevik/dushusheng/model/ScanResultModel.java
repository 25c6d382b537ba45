package com.mellevik.dushusheng.model;

import java.util.List;

/**
 * 扫码(ISBN)查询结果
 */
public class ScanResultModel {
    private int statusCode;
    private String message;
    private List<DataBean> data;

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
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
        private String publish;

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

        public String getPublish() {
            return publish;
        }
    }
}
