/*
 * Clickable text span that opens UserServiceAgreementActivity with its title and url as extras. An
 * optional color string tints the link, and the underline is always removed.
 */
package com.mellevik.dushusheng.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.mellevik.dushusheng.activity.UserServiceAgreementActivity;

/**
 * 可点击的协议链接，点击后打开协议页面
 */
public class SpanClickable extends ClickableSpan {
    private Context context;
    private String title;
    private String url;
    private String colorStr;

    public SpanClickable(Context context, String title, String url) {
        this.context = context;
        this.title = title;
        this.url = url;
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public SpanClickable setColorStr(String colorStr) {
        this.colorStr = colorStr;
        return this;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(context, UserServiceAgreementActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // Android rejects the call.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        if (colorStr != null) {
            // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException
            // for anything it cannot parse.
            ds.setColor(Color.parseColor(colorStr));
        }
        ds.setUnderlineText(false);
    }
}
