// Small stand-in for the Android-PullToRefresh library (com.handmark.pulltorefresh), written from the app's calls.
// A drag down at the top (or up at the bottom) past THRESHOLD_DP, then release, starts a refresh.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    static final int THRESHOLD_DP = 60;

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final LoadingLayout headerLayout;
    private final LoadingLayout footerLayout;
    private final T refreshableView;
    private final float threshold;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> onRefreshListener;
    private boolean refreshing;
    private LoadingLayout pulling;
    private float startY, lastY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        threshold = THRESHOLD_DP * context.getResources().getDisplayMetrics().density;
        headerLayout = new LoadingLayout(context);
        footerLayout = new LoadingLayout(context);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The gesture is read through an OnTouchListener on the inner view, so a listener the app
        // sets on getRefreshableView() replaces it. The library instead intercepts touches in
        // PullToRefreshBase itself.
        refreshableView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onRefreshableViewTouch(event);
            }
        });
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    protected View getHeaderLayout() {
        return headerLayout;
    }

    protected View getFooterLayout() {
        return footerLayout;
    }

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener = listener;
    }

    public ILoadingLayout getLoadingLayoutProxy(final boolean includeStart, final boolean includeEnd) {
        return new ILoadingLayout() {
            @Override
            public void setPullLabel(CharSequence label) {
                if (includeStart) headerLayout.setPullLabel(label);
                if (includeEnd) footerLayout.setPullLabel(label);
            }

            @Override
            public void setRefreshingLabel(CharSequence label) {
                if (includeStart) headerLayout.setRefreshingLabel(label);
                if (includeEnd) footerLayout.setRefreshingLabel(label);
            }

            @Override
            public void setReleaseLabel(CharSequence label) {
                if (includeStart) headerLayout.setReleaseLabel(label);
                if (includeEnd) footerLayout.setReleaseLabel(label);
            }
        };
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * This stub hides the labels at once, whereas the library scrolls the header or footer back
     * out of sight with an animation.
     */
    public void onRefreshComplete() {
        refreshing = false;
        headerLayout.reset();
        footerLayout.reset();
    }

    private boolean onRefreshableViewTouch(MotionEvent event) {
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pulling = null;
                lastY = y;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (pulling == null && !refreshing) {
                    if (y > lastY && mode != Mode.DISABLED && mode != Mode.PULL_FROM_END && isReadyForPullStart()) {
                        pulling = headerLayout;
                    } else if (y < lastY && (mode == Mode.PULL_FROM_END || mode == Mode.BOTH) && isReadyForPullEnd()) {
                        pulling = footerLayout;
                    }
                    if (pulling != null) {
                        // The view stops tracking this gesture; the pull takes it over.
                        startY = lastY;
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        refreshableView.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                lastY = y;
                if (pulling == null) {
                    return false;
                }
                // In this stub only the label changes while pulling and the content stays put,
                // whereas the library scrolls the view by the drag distance, damped by a friction
                // factor.
                pulling.pulling(pullDistance(y) > threshold);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling == null) {
                    return false;
                }
                LoadingLayout layout = pulling;
                boolean release = event.getActionMasked() == MotionEvent.ACTION_UP && pullDistance(y) > threshold;
                pulling = null;
                if (release) {
                    refreshing = true;
                    layout.refreshing();
                    if (onRefreshListener != null) {
                        if (layout == headerLayout) {
                            onRefreshListener.onPullDownToRefresh(this);
                        } else {
                            onRefreshListener.onPullUpToRefresh(this);
                        }
                    }
                } else {
                    layout.reset();
                }
                return true;
        }
        return false;
    }

    private float pullDistance(float y) {
        return pulling == headerLayout ? y - startY : startY - y;
    }
}
