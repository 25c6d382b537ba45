/*
 * Shows a full-screen privacy consent dialog with an agree control and a close control, and
 * reports which one was tapped through its nested OnClickListener. The constructor inflates
 * dialog_privacy and sizes the window to the screen width and full height with a dimmed
 * background. It then blocks dismissal by outside taps and wires both controls to this dialog's
 * onClick. onClick only forwards to the listener and never dismisses the dialog, so the listener
 * decides whether to close it.
 */
package com.mellevik.dushusheng.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.util.Tools;

public class PrivacyDialog extends Dialog implements View.OnClickListener {

    private OnClickListener listener;
    private LinearLayout agreeButton;
    private Context mContext;
    private boolean isCheck = true;
    private TextView closeButton;
    private final Activity activity;

    /**
     * 构造方法
     */
    public PrivacyDialog(Activity context, OnClickListener listener) {
        super(context, R.style.dialog_custom);
        this.activity = context;
        this.listener = listener;
        // 填充布局
        setContentView(R.layout.dialog_privacy);
        Window dialogWindow = getWindow();
        // 获取Dialog布局的参数
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // 设置背景昏暗度
        lp.dimAmount = 0.5f;
        // Width comes from the screen width and height fills the parent, so the layout covers the
        // window while dimAmount 0.5 darkens what lies behind it.
        lp.width = Tools.getScreenWidth(context);
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;
        // 设置Dialog布局的参数
        dialogWindow.setAttributes(lp);
        // 点击Dialog外部区域不关闭Dialog
        setCanceledOnTouchOutside(false);

        this.mContext = context;
        // Must run after setContentView, because initView's findViewById calls need the inflated
        // layout.
        initView();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        agreeButton = (LinearLayout) findViewById(R.id.agree_button);
        closeButton = (TextView) findViewById(R.id.close_button);

        agreeButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // 同意
            case R.id.agree_button:
                // A null listener is allowed; taps then do nothing.
                if (listener != null) {
                    listener.onAgreeClick();

                }
                break;
            // 拒绝
            case R.id.close_button:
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
        void onAgreeClick();

        void onCloseClick();
    }
}
