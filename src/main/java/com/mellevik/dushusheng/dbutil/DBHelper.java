/*
 * Declares an empty class with no fields or methods.
 */
package com.mellevik.dushusheng.dbutil;

public class DBHelper {
}
