/*
 * Initializes the database, file download and ad libraries when the process starts, but only once
 * the privacy-dialog flag in preferences is non-zero; otherwise nothing is set up here and init()
 * stays public so it can be called later.
 */
package com.mellevik.dushusheng;

import android.app.Application;

import com.beizi.fusion.BeiZis;
import com.liulishuo.filedownloader.FileDownloader;
import com.mellevik.dushusheng.util.Constants;
import com.mellevik.dushusheng.util.UtilsSharePre;
import com.orm.SugarContext;

public class MyApp extends Application {
    //广告SDK的应用id
    private static final String BEIZI_APP_ID = "dushusheng";

    @Override
    public void onCreate() {
        super.onCreate();
        //已同意隐私政策才初始化各SDK，否则等MainActivity在同意并登录后调用init()
        if (UtilsSharePre.getPreferenceInt(this, Constants.SP_HAVE_SHOW_PRIVACY_DIALOG, 0) != 0) {
            init();
        }
    }

    public void init() {
        SugarContext.init(this);
        FileDownloader.setup(this);
        BeiZis.init(this, BEIZI_APP_ID);
        // Personalized ads default to on when that preference has never been written.
        BeiZis.setSupportPersonalized(UtilsSharePre.getPreferenceBoolean(this, Constants.SP_AD_PERSONALIZED, true));
    }
}
