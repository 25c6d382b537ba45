/*
 * Logout response holding only a status code and a server message, both read-only.
 */
package com.mellevik.dushusheng.model;

public class LogoutModel {
    private int statusCode;
    private String message;

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
