/*
 * Hot search-word response: a status code and a list of entries that carry only a name, filled by
 * reflective JSON parsing.
 */
package com.mellevik.dushusheng.model;

import java.util.List;

/**
 * 热门搜索词
 */
public class HotKeyWordModel {
    private int statusCode;
    private List<DataBean> data;

    public int getStatusCode() {
        return statusCode;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String name;

        public String getName() {
            return name;
        }
    }
}
