/*
 * Builds the app's dialogs. One is a full-screen shade that raises the privacy-policy dialog once
 * it is shown; the other is a share action through the system chooser. The shade's show listener
 * creates the policy dialog and links the two, so dismissing the shade also dismisses the policy
 * dialog.
 */
package com.mellevik.dushusheng.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;

import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.activity.LoginNoActivity;
import com.mellevik.dushusheng.dialog.PrivacyDialog;
import com.mellevik.dushusheng.dialog.PrivacyNewDialog;
import com.mellevik.dushusheng.view.dialog.BaseDialog;
import com.mellevik.dushusheng.view.dialog.DialogViewHolder;
import com.mellevik.dushusheng.view.dialog.IViewConvertListener;

public class AppDialogUtil {

    /**
     * 全屏遮罩，显示后在其上弹出隐私协议：同意去登录，拒绝关闭页面。
     * 返回未显示的对话框，由调用者show()/dismiss()；遮罩关闭时协议框一起关闭。
     */
    public static BaseDialog showPrivacyShadeDialog(final Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        BaseDialog shadeDialog = new BaseDialog(activity);
        shadeDialog.setLayoutResId(R.layout.dialog_privacy_shade)
                .setConvertListener(new IViewConvertListener() {
                    @Override
                    public void convertView(DialogViewHolder holder, final BaseDialog dialog) {
                        //遮罩窗口加上之后再弹协议框，协议框才在遮罩之上
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                // A new policy dialog is created on each onShow call, so showing
                                // the shade again builds a fresh one.
                                final PrivacyNewDialog privacyDialog = new PrivacyNewDialog(activity, new PrivacyDialog.OnClickListener() {
                                    @Override
                                    public void onAgreeClick() {
                                        // Agreeing only launches LoginNoActivity; neither dialog
                                        // is dismissed here.
                                        activity.startActivity(new Intent(activity, LoginNoActivity.class));
                                    }

                                    @Override
                                    public void onCloseClick() {
                                        // Refusing first dismisses the shade, whose dismiss
                                        // listener also closes the policy dialog, and then
                                        // finishes the activity.
                                        dialog.dismiss();
                                        activity.finish();
                                    }
                                });
                                // Back presses and outside touches cannot cancel the policy
                                // dialog, so the user must press one of its two buttons.
                                privacyDialog.setCancelable(false);
                                // A Dialog keeps a single dismiss listener, so a listener the
                                // caller later sets on the shade would replace this link and leave
                                // the policy dialog open.
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        privacyDialog.dismiss();
                                    }
                                });
                                privacyDialog.show();
                            }
                        });
                    }
                });
        //宽高铺满屏幕(高度以dp设置)，变暗由布局背景完成
        shadeDialog.setWidthFactor(1f);
        // Converts the screen height in pixels to dp and rounds up. For example, 2340 px at
        // density 2.75 gives 850.9, which is set as 851.
        shadeDialog.setHeight((int) Math.ceil(dm.heightPixels / dm.density));
        shadeDialog.setDimAmount(0f);
        return shadeDialog;
    }

    /**
     * 通过系统分享选择器分享标题、文字和链接(图片和点击监听不需要)
     */
    public static void showShareDialog(Activity activity, String title, String text, String imageUrl, String url, View.OnClickListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The body joins text and url with a newline, so receivers that ignore EXTRA_SUBJECT still
        // get both.
        intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + url);
        activity.startActivity(Intent.createChooser(intent, "分享到"));
    }
}
