// Small stand-in for the AutoLayout library (com.zhy.autolayout), written from the app's calls.
package com.zhy.autolayout.utils;

import android.content.res.Resources;
import android.view.View;

public class AutoUtils {
    // Design height in px, as the manifest meta-data "design_height".
    private static final float DESIGN_HEIGHT = 1334f;

    public static void autoSize(View view) {
        // The layouts use dp, so there are no design px to scale: sizes stay as they are.
    }

    public static float getPercentHeight1px() {
        return Resources.getSystem().getDisplayMetrics().heightPixels / DESIGN_HEIGHT;
    }
}
