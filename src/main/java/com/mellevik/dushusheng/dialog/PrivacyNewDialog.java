/*
 * Shows a variant of the privacy consent dialog, built from dialog_new_privacy. Its body text
 * carries bold, coloured link spans for the privacy policy and the platform agreement. Window
 * setup matches PrivacyDialog, and taps are forwarded to a PrivacyDialog.OnClickListener passed to
 * the constructor. initView wires the agree and refuse TextViews, then rebuilds the body text as a
 * SpannableString. It also enables LinkMovementMethod so the spans receive touches.
 */
package com.mellevik.dushusheng.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.util.SpanClickable;
import com.mellevik.dushusheng.util.Tools;

public class PrivacyNewDialog extends Dialog implements View.OnClickListener {

    /**
     * Typed to PrivacyDialog's listener interface, so callers pass the same callback type to both
     * dialogs.
     */
    private PrivacyDialog.OnClickListener listener;
    private TextView agreeButton;
    private Context mContext;
    private boolean isCheck = true;
    private TextView closeButton;
    private final Activity activity;
    private TextView agreeTv;

    /**
     * 构造方法
     */
    public PrivacyNewDialog(Activity context, PrivacyDialog.OnClickListener listener) {
        super(context, R.style.dialog_custom);
        this.activity = context;
        this.listener = listener;
        // 填充布局
        setContentView(R.layout.dialog_new_privacy);
        Window dialogWindow = getWindow();
        // 获取Dialog布局的参数
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // 设置背景昏暗度
        lp.dimAmount = 0.5f;
        lp.width = Tools.getScreenWidth(context);
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;
        // 设置Dialog布局的参数
        dialogWindow.setAttributes(lp);
        // 点击Dialog外部区域不关闭Dialog
        setCanceledOnTouchOutside(false);

        this.mContext = context;
        initView();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        agreeButton = (TextView) findViewById(R.id.tv_agree);
        closeButton = (TextView) findViewById(R.id.tv_efuse);

        agreeButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        //配置textview
        agreeTv = (TextView) findViewById(R.id.text1);

        // The span ranges come from searching the layout's own text, so that text must contain
        // both bracketed titles. A missing title makes indexOf return -1, and setSpan rejects the
        // negative range.
        String agreeText = agreeTv.getText().toString();
        SpannableString spannableString = new SpannableString(agreeText);
        //获取隐私政策
        int privacyStart = agreeText.indexOf("《隐私政策》");
        SpanClickable privacySpan = new SpanClickable(mContext, "隐私政策", "file:///android_asset/xueyuzheappyinsizhengce.html");
        privacySpan.setColorStr("#79d3ae");
        // The end adds 2 to the four-character title to cover the surrounding 《 and 》. For
        // example, with privacyStart 10 the span covers 10 to 16, the whole bracketed title.
        spannableString.setSpan(privacySpan, privacyStart, privacyStart + "隐私政策".length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Bold comes from a separate StyleSpan over the same range, layered on top of the link
        // span.
        StyleSpan privacyBoldSpan = new StyleSpan(Typeface.BOLD);
        spannableString.setSpan(privacyBoldSpan, privacyStart, privacyStart + "隐私政策".length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //获取平台协议
        int agreementStart = agreeText.indexOf("《平台协议》");
        // The agreement link follows the same pattern, with its own asset page and the same
        // colour.
        SpanClickable agreementSpan = new SpanClickable(mContext, "平台协议", "file:///android_asset/dushusheng_agreement.html");
        agreementSpan.setColorStr("#79d3ae");
        spannableString.setSpan(agreementSpan, agreementStart, agreementStart + "平台协议".length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        StyleSpan agreementBoldSpan = new StyleSpan(Typeface.BOLD);
        spannableString.setSpan(agreementBoldSpan, agreementStart, agreementStart + "隐私政策".length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        //设置点击的内容
        agreeTv.setText(spannableString);
        // LinkMovementMethod routes taps on the text to clickable spans; without it the spans
        // still draw, but taps reach no span.
        agreeTv.setMovementMethod(LinkMovementMethod.getInstance());


    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // 同意
            case R.id.tv_agree:
                // As in PrivacyDialog, clicks only notify the listener, and the dialog stays open
                // until the listener closes it.
                if (listener != null) {
                    listener.onAgreeClick();

                }
                break;
            // 拒绝
            case R.id.tv_efuse:
                if (listener != null) {
                    listener.onCloseClick();
                }
                break;
        }

    }

    /**
     * 自定义按钮监听事件
     */
    public interface OnClickListener {
        /**
         * Declares the same two callbacks as PrivacyDialog.OnClickListener; the constructor and
         * the listener field use that interface instead.
         */
        void onAgreeClick();

        void onCloseClick();
    }
}
