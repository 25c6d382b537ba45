/*
 * Shows the profile tab: the nickname, avatar and image-cache size, read again on each resume, and
 * a playing indicator tied to the host's audio state. Rows open the edit-info, settings, about,
 * feedback and player screens. onCreateView loads the loginUser preferences before initView and
 * setListener, because onResume reads them. Clearing the cache goes through a bottom popup that
 * dims the window while it is open.
 */
package com.mellevik.dushusheng.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.activity.AboutUsActivity;
import com.mellevik.dushusheng.activity.AudioPlayerActivity;
import com.mellevik.dushusheng.activity.EditInfoActivity;
import com.mellevik.dushusheng.activity.MainActivity;
import com.mellevik.dushusheng.activity.OpinionFeedbackActivity;
import com.mellevik.dushusheng.activity.SettingActivity;
import com.mellevik.dushusheng.util.GlideCacheUtil;
import com.mellevik.dushusheng.util.GlideRoundTransform;

public class MineFragment extends BaseFragment {
    private RelativeLayout rl_icon,rl_settings,rl_clear_memory,rl_about_us,rl_opinion_feedback;
    private ImageView iv_icon,iv_playing;
    private PopupWindow popupWindow;
    /**
     * Anchor view that the clear-cache popup is shown against.
     */
    private View bottom_view;
    //获取本地保存的用户昵称信息
    private SharedPreferences sp;
    private TextView tv_nickname,tv_memory;
    /**
     * Playing-icon animation, started or stopped in onResume according to
     * MainActivity.isAudioPlaying.
     */
    private AnimationDrawable animationDrawable;

    public MineFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mine, container, false);
        // Loaded before the views are set up; onResume reads nickName and headImageUrl from it.
        sp = getActivity().getSharedPreferences("loginUser", Context.MODE_PRIVATE);
        initView(v);
        setListener();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A missing key (through the default) and a stored empty string both show 未设置. Any other
        // stored value is shown as it is.
        if (TextUtils.equals("",sp.getString("nickName","未设置"))){
            tv_nickname.setText("未设置");
        }else {
            tv_nickname.setText(sp.getString("nickName","未设置"));
        }
        // The avatar loads only when a path is stored. The path is prefixed with the image host,
        // my_img shows while loading or on error, and 10 is passed to GlideRoundTransform.
        if(!TextUtils.isEmpty(sp.getString("headImageUrl",""))){
            Glide.with(getActivity()).load("http://img.example"+sp.getString("headImageUrl","")).placeholder(R.mipmap.my_img)
                    .error(R.mipmap.my_img).transform(new GlideRoundTransform(getActivity(), 10)).into(iv_icon);
        }
        GlideCacheUtil glideCacheUtil = new GlideCacheUtil();
        // Recomputed on every resume, so the label reflects any clearing done while the user was
        // away.
        tv_memory.setText(glideCacheUtil.getCacheSize(getActivity()));

        // Casts the host to MainActivity, so this fragment must be placed in that activity.
        if (((MainActivity)getActivity()).isAudioPlaying()){
            animationDrawable.start();
        }else {
            animationDrawable.stop();
        }
    }

    @Override
    protected void initView(View v) {
        iv_playing = (ImageView) v.findViewById(R.id.iv_playing);
        iv_playing.setImageResource(R.drawable.play_animlist_green);
        animationDrawable = (AnimationDrawable) iv_playing.getDrawable();
        // Stopped until onResume checks the audio state.
        animationDrawable.stop();

        rl_icon = (RelativeLayout) v.findViewById(R.id.rl_icon);
        iv_icon = (ImageView) v.findViewById(R.id.iv_icon);
        tv_nickname = (TextView) v.findViewById(R.id.tv_nickname);
        rl_settings = (RelativeLayout) v.findViewById(R.id.rl_settings);
        rl_clear_memory = (RelativeLayout) v.findViewById(R.id.rl_clear_memory);
        tv_memory = (TextView) v.findViewById(R.id.tv_memory);
        rl_about_us = (RelativeLayout) v.findViewById(R.id.rl_about_us);
        rl_opinion_feedback = (RelativeLayout) v.findViewById(R.id.rl_opinion_feedback);
        bottom_view = v.findViewById(R.id.bottom_view);

    }

    @Override
    protected void setListener() {
        rl_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),EditInfoActivity.class);
                startActivity(intent);
            }
        });
        rl_clear_memory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearCache();
            }
        });
        rl_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),SettingActivity.class);
                startActivity(intent);
            }
        });
        rl_about_us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),AboutUsActivity.class);
                startActivity(intent);
            }
        });
        rl_opinion_feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),OpinionFeedbackActivity.class);
                startActivity(intent);
            }
        });
        iv_playing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),AudioPlayerActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Shows a full-width popup at the bottom of the window with clear and cancel actions.
     */
    private void showClearCache() {
        //加载自定义的布局文件
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.popupwindow_clear_cache, null);

        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);//设置焦点,点击其它地方隐藏
        ColorDrawable dw = new ColorDrawable(Color.parseColor("#ffffffff"));
        //设置PopupWindow的背景颜色
        popupWindow.setBackgroundDrawable(dw);
        //设置背景色为0.7的透明度
        final WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        // Dims the activity window to 0.7 while the popup is open.
        lp.alpha = 0.7f;
        getActivity().getWindow().setAttributes(lp);

        popupWindow.showAtLocation(bottom_view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置 PopupWindow在窗口消失状态监听
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores full opacity on every way the popup closes: clear, cancel, or a tap
                // outside.
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.alpha = 1f;
                getActivity().getWindow().setAttributes(lp);
            }
        });

        TextView tv_clear = (TextView) popupView.findViewById(R.id.tv_clear);
        TextView tv_cancel = (TextView) popupView.findViewById(R.id.tv_cancel);

        tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the Glide cache through GlideCacheUtil, then closes the popup, which also
                // undims the window.
                new GlideCacheUtil().clearImageAllCache(getActivity());
                popupWindow.dismiss();
                final Toast toast = Toast.makeText(getActivity(), "缓存清除中...", Toast.LENGTH_SHORT);
                toast.show();
                // The handler posts to the looper of the thread running this click. When the delay
                // ends, the size label is set to a fixed zero text rather than measured again.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //2秒后执行Runnable中的run方法
                        toast.cancel();
                        tv_memory.setText("0.0Byte");
                    }
                }, 2000);
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing here also runs the listener that restores full opacity.
                popupWindow.dismiss();
            }
        });
    }
}
