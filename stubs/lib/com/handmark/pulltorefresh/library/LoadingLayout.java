// Small stand-in for the Android-PullToRefresh library (com.handmark.pulltorefresh), written from the app's calls.
// The header or footer row: a label that is shown only while pulling or refreshing.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * This stub shows only a text label, whereas the library's loading layout also shows an indicator
 * image beside the text.
 */
class LoadingLayout extends FrameLayout implements ILoadingLayout {
    private final TextView label;
    private CharSequence pullLabel = "Pull to refresh";
    private CharSequence refreshingLabel = "Loading...";
    private CharSequence releaseLabel = "Release to refresh";

    LoadingLayout(Context context) {
        super(context);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        label.setPadding(0, pad, 0, pad);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        reset();
    }

    void pulling(boolean pastThreshold) {
        label.setText(pastThreshold ? releaseLabel : pullLabel);
        label.setVisibility(View.VISIBLE);
    }

    void refreshing() {
        label.setText(refreshingLabel);
        label.setVisibility(View.VISIBLE);
    }

    void reset() {
        label.setText(pullLabel);
        label.setVisibility(View.GONE);
    }

    @Override
    public void setPullLabel(CharSequence pullLabel) {
        this.pullLabel = pullLabel;
        if (label.getVisibility() == View.GONE) {
            label.setText(pullLabel);
        }
    }

    @Override
    public void setRefreshingLabel(CharSequence refreshingLabel) {
        this.refreshingLabel = refreshingLabel;
    }

    @Override
    public void setReleaseLabel(CharSequence releaseLabel) {
        this.releaseLabel = releaseLabel;
    }
}
