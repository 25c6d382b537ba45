/*
 * Renders a settings screen whose three switches and two actions work on a private "loginUser"
 * preferences file, an ad-preference value and two server endpoints. initView reads the stored
 * switch values into icons and fields, then setListener wires the clicks; onCreate must open sp
 * before both, since both read it. The two data-usage switches stage a change in an uncommitted
 * editor, update icon and field at once, and let submitPlayDownloadStatus send both values. The
 * editor is committed only when the server reports status 200; otherwise icons and fields are
 * reloaded from the still-unchanged preferences. Logout posts to the server and, on success, wipes
 * the whole preferences file and restarts at LoginNoActivity in a fresh task.
 */
package com.mellevik.dushusheng.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.beizi.fusion.BeiZis;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.model.LogoutModel;
import com.mellevik.dushusheng.model.UserHeadModel;
import com.mellevik.dushusheng.url.Url;
import com.mellevik.dushusheng.util.Constants;
import com.mellevik.dushusheng.util.SynUtils;
import com.mellevik.dushusheng.util.UtilsSharePre;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The flowPlay and flowDownLoad fields are changed on the main thread only: network callbacks post
 * through runOnUiThread before reloading them.
 */
public class SettingActivity extends BaseActivity {
    private ImageView iv_back;
    private RelativeLayout rl_change_pwd;
    private ImageView iv_allow_play;//非WiFi下播放声音开关
    private ImageView iv_allow_download;//非WiFi下下载开关
    private ImageView iv_allow_personalized;//是否使用个性化广告
    private ImageView iv_logout;//退出登录

    /**
     * Each holds 1 for on and 0 for off and mirrors what the icons show, which can be ahead of
     * what sp has committed while a request is pending; submitPlayDownloadStatus sends them as
     * they are.
     */
    private int flowDownLoad, flowPlay;//非WiFi播放时花流量开关，非WiFi下载时花流量开关
    /**
     * Handle to the "loginUser" file; it also holds the "cookie" sent with each request here, so
     * clearing it on logout drops that cookie too.
     */
    private SharedPreferences sp;
    /**
     * Ad-personalization flag, stored apart from sp through UtilsSharePre and never sent to the
     * server.
     */
    private boolean personalized;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        //设置状态栏颜色
        setColor(this, getResources().getColor(R.color.popup_hide_word));

        // Must be set before initView and setListener, both of which read from sp.
        sp = getSharedPreferences("loginUser", Context.MODE_PRIVATE);

        initView();
        setListener();
    }

    @Override
    protected void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        rl_change_pwd = (RelativeLayout) findViewById(R.id.rl_change_pwd);
        //设置非wifi播放声音开关状态显示
        iv_allow_play = (ImageView) findViewById(R.id.iv_allow_play);
        // A missing key reads as 0, so a fresh install shows non-WiFi playback as off; any stored
        // value other than 1 is also treated as off.
        int flowPlayState = sp.getInt("flowPlay", 0);
        if (flowPlayState == 1) {
            iv_allow_play.setImageResource(R.mipmap.my_set_open);
            flowPlay = 1;
        } else {
            iv_allow_play.setImageResource(R.mipmap.my_set_close);
            flowPlay = 0;
        }
        //非WiFi下下载开关
        iv_allow_download = (ImageView) findViewById(R.id.iv_allow_download);
        int flowDownLoadState = sp.getInt("flowDownLoad", 0);
        if (flowDownLoadState == 1) {
            iv_allow_download.setImageResource(R.mipmap.my_set_open);
            flowDownLoad = 1;
        } else {
            iv_allow_download.setImageResource(R.mipmap.my_set_close);
            flowDownLoad = 0;
        }
        //是否使用个性化广告
        iv_allow_personalized = (ImageView) findViewById(R.id.iv_allow_personalized);
        // Defaults to true, so personalized ads show as enabled until the user turns them off.
        personalized = UtilsSharePre.getPreferenceBoolean(SettingActivity.this, Constants.SP_AD_PERSONALIZED, true);
        if (personalized) {
            iv_allow_personalized.setImageResource(R.mipmap.my_set_open);
        } else {
            iv_allow_personalized.setImageResource(R.mipmap.my_set_close);
        }
        //退出登录
        iv_logout = (ImageView) findViewById(R.id.iv_logout);
    }

    @Override
    protected void setListener() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rl_change_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the password screen without passing any data.
                Intent intent = new Intent(SettingActivity.this, PwdSetActivity.class);
                startActivity(intent);
            }
        });
        iv_allow_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor is final because the dialog's positive-button listener captures it;
                // nothing is written until submitPlayDownloadStatus commits it after a server
                // status of 200.
                final SharedPreferences.Editor editor = sp.edit();
                // Reads the committed value from sp rather than the flowPlay field, so the choice
                // follows what the server last confirmed.
                int state = sp.getInt("flowPlay", 0);
                if (state == 1) {
                    iv_allow_play.setImageResource(R.mipmap.my_set_close);
                    editor.putInt("flowPlay", 0);
                    // The field must change before the request is built, because
                    // submitPlayDownloadStatus reads flowPlay to fill the JSON; e.g. stored 1,
                    // tap, field becomes 0, body sends "flowPlay":0.
                    flowPlay = 0;
                    //上传播放和下载状态
                    submitPlayDownloadStatus(editor, "play");
                } else {
                    // Turning the switch on needs confirmation in this dialog; turning it off
                    // needs none.
                    new AlertDialog.Builder(SettingActivity.this)
                            .setTitle("系统提示")
                            .setMessage("非WiFi网络播放可能会产生流量费用,确定开启?")
                            .setPositiveButton("开启", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    iv_allow_play.setImageResource(R.mipmap.my_set_open);
                                    editor.putInt("flowPlay", 1);
                                    flowPlay = 1;
                                    //上传播放和下载状态
                                    submitPlayDownloadStatus(editor, "play");
                                }
                            })
                            .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                                // The negative button drops the staged editor without touching
                                // icon, field or sp, so the switch stays off.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
            }
        });
        iv_allow_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SharedPreferences.Editor editor = sp.edit();
                int state = sp.getInt("flowDownLoad", 0);
                if (state == 1) {
                    iv_allow_download.setImageResource(R.mipmap.my_set_close);
                    editor.putInt("flowDownLoad", 0);
                    // Same flow as the play switch, except the "download" tag means no player
                    // warning is set on success.
                    flowDownLoad = 0;
                    //上传播放和下载状态
                    submitPlayDownloadStatus(editor, "download");
                } else {
                    new AlertDialog.Builder(SettingActivity.this)
                            .setTitle("系统提示")
                            .setMessage("非WiFi网络下载可能会产生流量费用,确定开启?")
                            .setPositiveButton("开启", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    iv_allow_download.setImageResource(R.mipmap.my_set_open);
                                    editor.putInt("flowDownLoad", 1);
                                    flowDownLoad = 1;
                                    //上传播放和下载状态
                                    submitPlayDownloadStatus(editor, "download");
                                }
                            })
                            .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
            }
        });
        iv_allow_personalized.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the data switches, this toggle takes effect at once: the ad SDK, icon,
                // field and stored value all flip together, with no server round trip and no
                // rollback.
                if (personalized) {
                    BeiZis.setSupportPersonalized(false);
                    iv_allow_personalized.setImageResource(R.mipmap.my_set_close);
                    personalized = false;
                    UtilsSharePre.setPreferenceBoolean(SettingActivity.this, Constants.SP_AD_PERSONALIZED, false);
                } else {
                    BeiZis.setSupportPersonalized(true);
                    iv_allow_personalized.setImageResource(R.mipmap.my_set_open);
                    personalized = true;
                    UtilsSharePre.setPreferenceBoolean(SettingActivity.this, Constants.SP_AD_PERSONALIZED, true);
                }
            }
        });
        iv_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

    }

    private void logout() {
        // The logout call carries no form fields; only the stored cookie goes with it, sent as an
        // empty header value when none is saved.
        FormBody emptyBody = new FormBody.Builder().build();
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .header("Cookie", sp.getString("cookie", ""))
                .url("https://server.example/user/loginOut").post(emptyBody).build();
        Call call = client.newCall(request);
        // enqueue runs the request off the main thread, so the callbacks below post their UI work
        // through runOnUiThread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                SettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SettingActivity.this, "退出登录失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Two levels of status: the HTTP code must be 200, then the body's own statusCode
                // decides between success (200), code 10 handed to SynUtils.outOfSession, and any
                // other code shown as the server's message.
                if (response.code() == 200) {
                    //解析数据
                    Gson gson = new Gson();
                    // string() reads the whole body once; it cannot be read a second time.
                    String responseData = response.body().string();
                    final LogoutModel logoutModel = gson.fromJson(responseData, LogoutModel.class);
                    if (logoutModel.getStatusCode() == 200) {
                        SettingActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SettingActivity.this, "退出登录成功", Toast.LENGTH_SHORT).show();
                            }
                        });
                        //清除登录信息
                        exitAccount();
                        // By now exitAccount has wiped every entry in the "loginUser" file and
                        // finished this screen; the flags start LoginNoActivity in a new task and
                        // clear the old one, so Back cannot return to signed-in screens.
                        Intent intent = new Intent(SettingActivity.this, LoginNoActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else if (logoutModel.getStatusCode() == 10) {
                        SynUtils.outOfSession(SettingActivity.this);
                    } else {
                        SettingActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The message comes straight from the parsed body; logoutModel is
                                // final so this Runnable can read it.
                                Toast.makeText(SettingActivity.this, logoutModel.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    SettingActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SettingActivity.this, "退出登录失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 更改播放状态和下载状态
     */
    private void submitPlayDownloadStatus(final SharedPreferences.Editor editor, final String from) {
        // Builds the body from the current fields, not the editor, so both switches are reported
        // together whichever one was tapped, e.g. {"id":..., "flowDownLoad":0, "flowPlay":1}.
        JsonObject json = new JsonObject();
        json.addProperty("id", SynUtils.getLoginUserId(this));
        json.addProperty("flowDownLoad", flowDownLoad);
        json.addProperty("flowPlay", flowPlay);

        String jsonData = json.toString();
        OkHttpClient client = new OkHttpClient();
        // Url.JSON is the media type handed to OkHttp for this body.
        RequestBody body = RequestBody.create(Url.JSON, jsonData);
        Request request = new Request.Builder()
                .header("Cookie", sp.getString("cookie", ""))
                .url("https://server.example/user/addOrUpdateObject").post(body).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                SettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SettingActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
                        // On network failure sp still holds the pre-tap values, because the editor
                        // was never committed; reloading both keys puts icons and fields back in
                        // line with storage. E.g. stored flowPlay 1, tap sets field 0, failure
                        // reloads 1 and the open icon.
                        int tempFlowPlay = sp.getInt("flowPlay", 0);
                        if (tempFlowPlay == 1) {
                            iv_allow_play.setImageResource(R.mipmap.my_set_open);
                            flowPlay = 1;
                        } else {
                            iv_allow_play.setImageResource(R.mipmap.my_set_close);
                            flowPlay = 0;
                        }
                        int tempFlowDownLoad = sp.getInt("flowDownLoad", 0);
                        if (tempFlowDownLoad == 1) {
                            iv_allow_download.setImageResource(R.mipmap.my_set_open);
                            flowDownLoad = 1;
                        } else {
                            iv_allow_download.setImageResource(R.mipmap.my_set_close);
                            flowDownLoad = 0;
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    //解析数据
                    Gson gson = new Gson();
                    String responseData = response.body().string();
                    // The update endpoint's reply is parsed as UserHeadModel; only its statusCode
                    // and message are used here.
                    final UserHeadModel userHeadModel = gson.fromJson(responseData, UserHeadModel.class);
                    if (userHeadModel.getStatusCode() == 200) {
                        // commit writes synchronously on this background thread, making the staged
                        // value the new baseline that later taps and rollbacks read.
                        editor.commit();
                        // Only a change that came from the play switch calls
                        // SynUtils.setPlayerNeedWarn(true); a "download" change skips it.
                        if (TextUtils.equals("play", from)) {
                            SynUtils.setPlayerNeedWarn(SettingActivity.this, true);
                        }
                    } else if (userHeadModel.getStatusCode() == 10) {
                        SynUtils.outOfSession(SettingActivity.this);
                    } else {
                        SettingActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SettingActivity.this, userHeadModel.getMessage(), Toast.LENGTH_SHORT).show();
                                // Same rollback as on network failure, after the server's message
                                // is shown.
                                int tempFlowPlay = sp.getInt("flowPlay", 0);
                                if (tempFlowPlay == 1) {
                                    iv_allow_play.setImageResource(R.mipmap.my_set_open);
                                    flowPlay = 1;
                                } else {
                                    iv_allow_play.setImageResource(R.mipmap.my_set_close);
                                    flowPlay = 0;
                                }
                                int tempFlowDownLoad = sp.getInt("flowDownLoad", 0);
                                if (tempFlowDownLoad == 1) {
                                    iv_allow_download.setImageResource(R.mipmap.my_set_open);
                                    flowDownLoad = 1;
                                } else {
                                    iv_allow_download.setImageResource(R.mipmap.my_set_close);
                                    flowDownLoad = 0;
                                }
                            }
                        });
                    }
                } else {
                    SettingActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SettingActivity.this, "请求服务器失败", Toast.LENGTH_SHORT).show();
                            // A non-200 HTTP code rolls back too, so the screen never keeps a
                            // value the server did not accept.
                            int tempFlowPlay = sp.getInt("flowPlay", 0);
                            if (tempFlowPlay == 1) {
                                iv_allow_play.setImageResource(R.mipmap.my_set_open);
                                flowPlay = 1;
                            } else {
                                iv_allow_play.setImageResource(R.mipmap.my_set_close);
                                flowPlay = 0;
                            }
                            int tempFlowDownLoad = sp.getInt("flowDownLoad", 0);
                            if (tempFlowDownLoad == 1) {
                                iv_allow_download.setImageResource(R.mipmap.my_set_open);
                                flowDownLoad = 1;
                            } else {
                                iv_allow_download.setImageResource(R.mipmap.my_set_close);
                                flowDownLoad = 0;
                            }
                        }
                    });
                }
            }
        });
    }

    //退出账户
    private void exitAccount() {
        SharedPreferences.Editor editor = sp.edit();
        // clear removes every key in the file, not just login data, so flowPlay, flowDownLoad and
        // the cookie go as well; commit is synchronous, so they are gone before LoginNoActivity
        // starts.
        editor.clear();
        editor.commit();
        // Ends this screen; the logout callback still goes on to start LoginNoActivity afterwards.
        finish();
    }


}
