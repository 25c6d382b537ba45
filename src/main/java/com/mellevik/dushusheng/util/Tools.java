/*
 * Returns the screen width in pixels, not dp, from the context's display metrics.
 */
package com.mellevik.dushusheng.util;

import android.content.Context;

public class Tools {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
