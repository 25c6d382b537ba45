// Small stand-in for the Banner library (com.youth.banner, 1.4 API), written from the app's calls.
// Shows one image at a time and moves to the next every delayTime ms while autoplay is on.
package com.youth.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoaderInterface;

import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<Object> imageUrls = new ArrayList<>();
    private ImageLoaderInterface<View> imageLoader;
    private OnBannerListener listener;
    private View imageView;
    private int bannerStyle;
    private int indicatorGravity;
    private Class<?> transformer;
    private boolean autoPlay = true;
    private int delayTime = 2000;
    private int currentItem;

    private final Runnable task = new Runnable() {
        @Override
        public void run() {
            showImage((currentItem + 1) % imageUrls.size());
            handler.postDelayed(this, delayTime);
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && !imageUrls.isEmpty()) {
                    listener.OnBannerClick(currentItem);
                }
            }
        });
    }

    public Banner setOnBannerListener(OnBannerListener listener) {
        this.listener = listener;
        return this;
    }

    public Banner setBannerStyle(int bannerStyle) {
        this.bannerStyle = bannerStyle;
        return this;
    }

    @SuppressWarnings("unchecked")
    public Banner setImageLoader(ImageLoaderInterface imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    public Banner setImages(List<?> imageUrls) {
        this.imageUrls = new ArrayList<Object>(imageUrls);
        return this;
    }

    public Banner setBannerAnimation(Class<?> transformer) {
        this.transformer = transformer;
        return this;
    }

    public Banner isAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    public Banner setDelayTime(int delayTime) {
        this.delayTime = delayTime;
        return this;
    }

    public Banner setIndicatorGravity(int indicatorGravity) {
        this.indicatorGravity = indicatorGravity;
        return this;
    }

    /**
     * This stub puts a single image view in place and does not respond to swipes. The library
     * builds a swipeable ViewPager with indicators and the chosen page transformer. The style,
     * gravity and transformer values stored here are never read.
     */
    public Banner start() {
        removeAllViews();
        imageView = imageLoader.createImageView(getContext());
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (!imageUrls.isEmpty()) {
            showImage(0);
        }
        startAutoPlay();
        return this;
    }

    private void showImage(int position) {
        currentItem = position;
        imageLoader.displayImage(getContext(), imageUrls.get(position), imageView);
    }

    private void startAutoPlay() {
        handler.removeCallbacks(task);
        if (autoPlay && imageView != null && imageUrls.size() > 1) {
            handler.postDelayed(task, delayTime);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(task);
        super.onDetachedFromWindow();
    }
}
