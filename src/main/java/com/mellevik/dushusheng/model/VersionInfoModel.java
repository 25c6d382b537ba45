/*
 * Update-check response: a status code, and data holding an int flag plus version details
 * (release-notes text and a download url), nested as in the JSON.
 */
package com.mellevik.dushusheng.model;

/**
 * 版本更新信息
 */
public class VersionInfoModel {
    private int statusCode;
    private DataBean data;

    public int getStatusCode() {
        return statusCode;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int flag;
        /**
         * Null when the JSON omits this object, so check it before reading content or downloadUrl.
         */
        private VersionInfoBean versionInfo;

        public int getFlag() {
            return flag;
        }

        public VersionInfoBean getVersionInfo() {
            return versionInfo;
        }

        public static class VersionInfoBean {
            private String content;
            private String downloadUrl;

            public String getContent() {
                return content;
            }

            public String getDownloadUrl() {
                return downloadUrl;
            }
        }
    }
}
