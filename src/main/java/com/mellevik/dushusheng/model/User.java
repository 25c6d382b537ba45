/*
 * Login response: a status code, a message and a nested user profile with contact details, flags
 * and permissions, all read-only and filled by reflective JSON parsing.
 */
package com.mellevik.dushusheng.model;

/**
 * 登录返回的用户信息
 */
public class User {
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
        private int id;
        private String name;
        private String phone;
        private String headImageUrl;
        private String nickName;
        private int sex;
        private int status;
        /**
         * With reflective parsing the field name must equal the JSON key, so renaming it leaves
         * the value at 0.
         */
        private long crateTime;
        private String note;
        private String email;
        /**
         * SynUtils.isUserAllowFlowPlay treats a stored value under the key "flowPlay" as allowed
         * only when it equals 1; any other number means not allowed.
         */
        private int flowPlay;
        /**
         * Follows the same 1-means-allowed rule, read by SynUtils.isUserAllowFlowDownload under
         * the key "flowDownLoad".
         */
        private int flowDownLoad;
        private int roleId;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        public String getHeadImageUrl() {
            return headImageUrl;
        }

        public String getNickName() {
            return nickName;
        }

        public int getSex() {
            return sex;
        }

        public int getStatus() {
            return status;
        }

        public long getCrateTime() {
            return crateTime;
        }

        public String getNote() {
            return note;
        }

        public String getEmail() {
            return email;
        }

        public int getFlowPlay() {
            return flowPlay;
        }

        public int getFlowDownLoad() {
            return flowDownLoad;
        }

        public int getRoleId() {
            return roleId;
        }
    }
}
