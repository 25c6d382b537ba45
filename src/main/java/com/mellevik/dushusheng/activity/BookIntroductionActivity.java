/*
 * Shows a book's introduction text, received in the "notes" extra, with a back button that closes
 * the screen; notes is read before initView because initView puts it into the text view.
 */
package com.mellevik.dushusheng.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellevik.dushusheng.R;

public class BookIntroductionActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_introduction;

    private String notes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_introduction);
        // Tints the status bar with the popup_hide_word color through BaseActivity's setColor.
        setColor(BookIntroductionActivity.this,getResources().getColor(R.color.popup_hide_word));
        notes = getIntent().getStringExtra("notes");
        initView();
        setListener();
    }

    @Override
    protected void initView() {
        tv_introduction = (TextView) findViewById(R.id.tv_introduction);
        tv_introduction.setText(notes);
        iv_back = (ImageView) findViewById(R.id.iv_back);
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
