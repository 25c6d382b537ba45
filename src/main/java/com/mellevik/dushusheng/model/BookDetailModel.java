/*
 * Gson model for the book detail response: a status code and one book with its metadata, an H5 url
 * and its audio resource list. Every level implements Serializable, so the parsed object can be
 * put into an Intent or Bundle. getBookResourceList never returns null, so callers can iterate the
 * audio list without a check.
 */
package com.mellevik.dushusheng.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 图书详情(含音频列表)
 */
public class BookDetailModel implements Serializable {
    private int statusCode;
    private DataBean data;

    public int getStatusCode() {
        return statusCode;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean implements Serializable {
        private int id;
        private String name;
        private String author;
        private String publish;
        private String firstPageUrl;
        private int isAlreadyAdd;
        private String notes;
        private String h5Url;
        private List<BookResourceListBean> bookResourceList;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getAuthor() {
            return author;
        }

        public String getPublish() {
            return publish;
        }

        public String getFirstPageUrl() {
            return firstPageUrl;
        }

        public int getIsAlreadyAdd() {
            return isAlreadyAdd;
        }

        public String getNotes() {
            return notes;
        }

        public String getH5Url() {
            return h5Url;
        }

        public List<BookResourceListBean> getBookResourceList() {
            // Lazily replaces a missing list with an empty one and keeps it, so repeated calls
            // return the same instance and anything added through it is retained.
            if (bookResourceList == null) {
                bookResourceList = new ArrayList<>();//没有音频的书，服务器不给列表
            }
            return bookResourceList;
        }

        /**
         * One audio track of the book, with its soundUrl, palySize and playTime held as strings.
         */
        public static class BookResourceListBean implements Serializable {
            private int id;
            private int bookId;
            private String bookName;
            private String name;
            private long crateTime;
            private String palySize;
            private String soundUrl;
            /**
             * Kept as text, so callers must parse it before doing arithmetic; for example,
             * "185000" is 185 seconds.
             */
            private String playTime; // 时长，毫秒

            public int getId() {
                return id;
            }

            public int getBookId() {
                return bookId;
            }

            public String getBookName() {
                return bookName;
            }

            public String getName() {
                return name;
            }

            public long getCrateTime() {
                return crateTime;
            }

            public String getPalySize() {
                return palySize;
            }

            public String getSoundUrl() {
                return soundUrl;
            }

            public String getPlayTime() {
                return playTime;
            }
        }
    }
}
