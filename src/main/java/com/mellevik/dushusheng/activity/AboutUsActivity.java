/*
 * Shows a static about screen with the app name, the version name from SynUtils, and a back button
 * that closes it; onCreate sets the layout before initView and setListener so their view lookups
 * find the widgets.
 */
package com.mellevik.dushusheng.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.util.SynUtils;

public class AboutUsActivity extends BaseActivity {
    private ImageView iv_back;
    private TextView tv_app_name;
    private TextView tv_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        setColor(this, getResources().getColor(R.color.popup_hide_word));
        initView();
        setListener();
    }

    @Override
    protected void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_app_name = (TextView) findViewById(R.id.tv_app_name);
        tv_version = (TextView) findViewById(R.id.tv_version);
        tv_app_name.setText(getString(R.string.app_name));
        // The version line is the fixed prefix followed by whatever SynUtils.getAppVersionName
        // returns for this context.
        tv_version.setText("版本 " + SynUtils.getAppVersionName(this));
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
