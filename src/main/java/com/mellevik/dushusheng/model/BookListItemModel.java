/*
 * Gson model for book-list responses: a status code, the server message, and a data object whose
 * resultList holds the books. The item fields match BookInfoModel's, so a ResultListBean can be
 * copied into one field by field. ScanResultAdapter takes lists of this item type.
 */
package com.mellevik.dushusheng.model;

import java.util.List;

/**
 * 分类/搜索结果图书列表
 */
public class BookListItemModel {
    private int statusCode;
    private String message;
    private DataBean data;

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<ResultListBean> resultList;

        /**
         * Returns null when the response has no resultList; unlike BookDetailModel, there is no
         * empty-list fallback.
         */
        public List<ResultListBean> getResultList() {
            return resultList;
        }

        public static class ResultListBean {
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
}
