/*
 * Serves as the common base for the app's screens: subclasses supply initView and setListener, and
 * setColor paints the status bar a solid color by clearing the translucent flag and letting the
 * window draw the system-bar background.
 */
package com.mellevik.dushusheng.activity;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.zhy.autolayout.AutoLayoutActivity;

/**
 * 子类在setContentView之后自己调用initView()和setListener()
 */
public abstract class BaseActivity extends AutoLayoutActivity {

    protected abstract void initView();

    protected abstract void setListener();

    //设置状态栏颜色
    public void setColor(Activity activity, int color) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
}
