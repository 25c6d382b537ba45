/*
 * Shows a title and a web page taken from the launching intent's "title" and "url" extras, falling
 * back to the service agreement title and a bundled asset page when either is absent. initView and
 * setListener must run before the extras are applied because they assign tv_title and
 * wv_agreement.
 */
package com.mellevik.dushusheng.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellevik.dushusheng.R;

/**
 * 协议页面：标题和地址来自extra "title"、"url"，没有时显示用户服务协议
 */
public class UserServiceAgreementActivity extends BaseActivity {
    private ImageView iv_back;
    private TextView tv_title;
    private WebView wv_agreement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_service_agreement);
        setColor(this, getResources().getColor(R.color.popup_hide_word));
        initView();
        setListener();

        String title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("url");
        // Each extra falls back on its own, so a caller that passes only a url gets the default
        // title above it.
        tv_title.setText(title != null ? title : "用户服务协议");
        // The default page is loaded from the app's assets folder.
        wv_agreement.loadUrl(url != null ? url : "file:///android_asset/dushusheng_agreement.html");
    }

    @Override
    protected void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        wv_agreement = (WebView) findViewById(R.id.wv_agreement);
        //页面内的链接在本WebView中打开
        wv_agreement.setWebViewClient(new WebViewClient());
    }

    @Override
    protected void setListener() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
