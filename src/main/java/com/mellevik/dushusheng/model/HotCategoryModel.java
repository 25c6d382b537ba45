/*
 * Hot-category response: a status code and a list of entries, each with a name and an image url.
 * Only name has a setter, so the fields are filled by reflective parsing such as Gson.
 */
package com.mellevik.dushusheng.model;

import java.util.List;

/**
 * 首页热门分类
 */
public class HotCategoryModel {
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
        private String imageUrl;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
