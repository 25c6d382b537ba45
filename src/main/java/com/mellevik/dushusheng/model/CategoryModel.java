/*
 * Gson model for the category tree: a status code, a message, and a list of top-level categories.
 * Each category holds an id, a name, an image url and its own list of subcategories with id and
 * name. AllClassiActivity pairs each top-level entry with a grid adapter built from
 * getCategorySubList.
 */
package com.mellevik.dushusheng.model;

import java.util.List;

/**
 * 全部分类
 */
public class CategoryModel {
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
        private String name;
        private String imageUrl;
        private List<CategorySubListBean> categorySubList;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public List<CategorySubListBean> getCategorySubList() {
            // Returned as parsed, so it is null when the server omits the field.
            return categorySubList;
        }

        public static class CategorySubListBean {
            private int id;
            private String name;

            public int getId() {
                return id;
            }

            public String getName() {
                return name;
            }
        }
    }
}
