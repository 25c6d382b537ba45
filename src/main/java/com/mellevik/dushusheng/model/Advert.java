/*
 * Gson model for the home carousel advert response: a status code and a data list whose entries
 * carry a status, a version and two URL strings. There are no setters, so the fields are filled
 * only by reflective deserialization.
 */
package com.mellevik.dushusheng.model;

import java.util.List;

/**
 * 首页轮播广告
 */
public class Advert {
    private int statusCode;
    private List<DataBean> data;

    public int getStatusCode() {
        return statusCode;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private int status;
        private String storeOnlineUrl;
        private int version;
        private String url;

        public int getStatus() {
            return status;
        }

        public String getStoreOnlineUrl() {
            return storeOnlineUrl;
        }

        public int getVersion() {
            return version;
        }

        public String getUrl() {
            return url;
        }
    }
}
