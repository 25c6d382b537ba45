// Small stand-in for the BeiZi ad SDK (com.beizi.fusion), written from the app's calls.
package com.beizi.fusion;

import android.content.Context;

public class BeiZis {
    private static Context sContext;
    private static boolean sInitialized;
    private static boolean sSupportPersonalized = true;

    public static void init(Context context, String appId) {
        sContext = context.getApplicationContext();
        sInitialized = true;
    }

    public static void setSupportPersonalized(boolean support) {
        sSupportPersonalized = support;
    }

    public static boolean isSupportPersonalized() {
        return sSupportPersonalized;
    }
}
