/*
 * Scan lookup response: a status code, a message, and the matches typed as book-list entries, so
 * book-list code can handle them unchanged.
 */
package com.mellevik.dushusheng.model;

import java.util.List;

/**
 * 扫码(ISBN)查询结果，每本书与图书列表的条目相同
 */
public class ScanResultModel {
    private int statusCode;
    private String message;
    private List<BookListItemModel.DataBean.ResultListBean> data;

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public List<BookListItemModel.DataBean.ResultListBean> getData() {
        return data;
    }
}
