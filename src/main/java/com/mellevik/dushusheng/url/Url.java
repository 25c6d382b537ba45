/*
 * Holds the OkHttp media type for JSON request bodies encoded as UTF-8.
 */
package com.mellevik.dushusheng.url;

import okhttp3.MediaType;

/**
 * 网络请求相关常量
 */
public class Url {
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
}
