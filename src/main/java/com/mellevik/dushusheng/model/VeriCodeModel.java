/*
 * Verification-code response. Its status code is a String, not an int, so compare it with equals.
 */
package com.mellevik.dushusheng.model;

/**
 * 验证码返回
 */
public class VeriCodeModel {
    private String statusCode;
    private String message;

    public String getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
