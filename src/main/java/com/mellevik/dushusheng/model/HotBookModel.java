/*
 * Recommended-books response: a status code and a list of items. DataBean adds nothing, so each
 * item has exactly a book-list entry's fields.
 */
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

    /** 与图书列表条目相同 */
    public static class DataBean extends BookListItemModel.DataBean.ResultListBean {
    }
}
