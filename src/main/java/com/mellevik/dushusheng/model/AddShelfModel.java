/*
 * Gson target for the add-to-shelf response; only the status code is parsed.
 */
package com.mellevik.dushusheng.model;

/**
 * 加入书架返回
 */
public class AddShelfModel {
    private int statusCode;

    public int getStatusCode() {
        return statusCode;
    }
}
