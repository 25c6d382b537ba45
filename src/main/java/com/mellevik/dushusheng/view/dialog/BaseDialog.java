/*
 * Builds a configurable dialog. Callers chain setters to record the layout, size, gravity,
 * animation, dim and outside-touch settings, then show the dialog. On creation the layout is
 * inflated, passed to an optional convert listener through a DialogViewHolder for binding, and set
 * as the content. The window is then styled from the recorded values, and dismissal also notifies
 * an optional dismiss listener.
 */
package com.mellevik.dushusheng.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mellevik.dushusheng.R;

public class BaseDialog extends Dialog {
    /**
     * Sentinel meaning a size or animation style was never set, so the defaults in initWindow
     * apply instead.
     */
    private static final int INVALID_VALUE = -1;

    private int mLayoutResId;
    private View mContentView;
    private int dialogGravity = Gravity.CENTER;
    /**
     * Width and height hold dp values and are converted to pixels only in initWindow.
     */
    private int dialogWidth = INVALID_VALUE;
    private int dialogHeight = INVALID_VALUE;
    private boolean touchOutsideCancel = false;
    private int dialogAnimStyle = INVALID_VALUE;
    private float dialogDimAmount = 0.4f;
    /**
     * Fraction of the screen width, used only when no explicit width was set.
     */
    private float dialogWidthFactor = 0.75f;

    IDismissListener mDismissListener;

    protected Context mContext;

    IViewConvertListener mConvertListener;

    public BaseDialog(Context context) {
        this(context, R.style.BaseDialog);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    /**
     * Runs on the first show, so the setters must be called before then; initView and initWindow
     * do not read later changes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initWindow();
    }

    private void initView() {
        // A layout id of 0 means setLayoutResId was never called.
        if (mLayoutResId == 0) {
            throw new NullPointerException("You must setup the dialog layout id");
        }
        mContentView = View.inflate(mContext, mLayoutResId, null);
        // The listener binds the freshly inflated views before they become the content.
        if (mConvertListener != null) {
            mConvertListener.convertView(DialogViewHolder.create(mContentView), this);
        }
        setContentView(mContentView);
    }

    private void initWindow() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new BitmapDrawable());
            // The transparent background leaves only the inflated layout's own background visible.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = dialogGravity;
            // Width/height are given in dp; without a width, a fraction of the screen width is used
            layoutParams.width = dialogWidth != INVALID_VALUE ? dp2px(mContext, dialogWidth) : (int) (getScreenWidth(mContext) * dialogWidthFactor);
            // Example: setWidth(300) at density 2.0 gives 600 px, while an unset width on a 1080
            // px screen with the 0.75 factor gives 810 px; an unset height wraps the content.
            layoutParams.height = dialogHeight != INVALID_VALUE ? dp2px(mContext, dialogHeight) : WindowManager.LayoutParams.WRAP_CONTENT;
            if (dialogAnimStyle != INVALID_VALUE) {
                window.setWindowAnimations(dialogAnimStyle);
            }
            layoutParams.dimAmount = dialogDimAmount;
            window.setAttributes(layoutParams);
        }
        // Turns off cancelling by back press, then applies the recorded outside-touch choice.
        setCancelable(false);
        setCanceledOnTouchOutside(touchOutsideCancel);
    }

    /**
     * Each setter only stores its value and returns this for chaining.
     */
    public final BaseDialog setGravity(int dialogGravity) {
        this.dialogGravity = dialogGravity;
        return this;
    }

    public final BaseDialog setWidth(int dialogWidth) {
        this.dialogWidth = dialogWidth;
        return this;
    }

    public final BaseDialog setHeight(int dialogHeight) {
        this.dialogHeight = dialogHeight;
        return this;
    }

    public final BaseDialog setCanceledOnOutside(boolean touchOutsideCancel) {
        this.touchOutsideCancel = touchOutsideCancel;
        return this;
    }

    public final BaseDialog setAnimStyle(int animStyle) {
        this.dialogAnimStyle = animStyle;
        return this;
    }

    public final BaseDialog setDimAmount(float dimAmount) {
        this.dialogDimAmount = dimAmount;
        return this;
    }

    public final BaseDialog setWidthFactor(float widthFactor) {
        this.dialogWidthFactor = widthFactor;
        return this;
    }

    public static final int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static final int dp2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel, so 3 dp at density 1.5 gives
        // 4.5 + 0.5 = 5.
        return (int) (dpValue * density + 0.5f);
    }

    public BaseDialog setConvertListener(IViewConvertListener convertListener) {
        mConvertListener = convertListener;
        return this;
    }

    public BaseDialog setLayoutResId(int layoutResId) {
        mLayoutResId = layoutResId;
        return this;
    }

    public void dismiss() {
        super.dismiss();
        if (mDismissListener != null) {
            // Called after the platform dismiss, and the listener receives null rather than this
            // dialog.
            mDismissListener.onDismiss(null);
        }
    }

    public interface IDismissListener {
        void onDismiss(DialogInterface dialogInterface);
    }

    public BaseDialog setIDismissListener(IDismissListener dismissListener) {
        this.mDismissListener = dismissListener;
        return this;
    }
}
