/*
 * Password-login screen: it checks the typed phone number, the password and the agreement
 * checkbox, hashes the password, and POSTs it as JSON to the login endpoint along with the cookie
 * stored in the "loginUser" preferences. On a 200 status inside a 200 HTTP reply, it stores the
 * returned Set-Cookie value and the user's profile in those same preferences, then opens
 * MainActivity and finishes. Third-party login arrives as a sticky PartyLoginEvent on EventBus,
 * which is registered only between onStart and onStop. loginParty sends that event as a form to a
 * second endpoint and handles the reply the same way. The back key either finishes the screen or,
 * once the privacy flag is set, needs a double press within two seconds to exit the process.
 */
package com.mellevik.dushusheng.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.event.PartyLoginEvent;
import com.mellevik.dushusheng.model.User;
import com.mellevik.dushusheng.url.Url;
import com.mellevik.dushusheng.util.Constants;
import com.mellevik.dushusheng.util.SpanClickable;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginNoActivity extends BaseActivity {
    /**
     * Becomes true only after showToast has run once; onPause uses it so it cancels the custom
     * toast only if it was ever shown.
     */
    private boolean isShowToast=false;
    /**
     * The "loginUser" preferences file: both login requests read the session cookie from it, and a
     * successful login writes the new cookie and every field from saveUser into it.
     */
    private SharedPreferences sp;
    /**
     * Reused custom toast whose view is the textView below; showToast only swaps the text, so
     * repeated hints replace each other instead of stacking.
     */
    private Toast toast;
    private TextView textView;
    /**
     * Time in milliseconds of the last back press that showed the exit hint; starting at 0 makes
     * the first press always show the hint, because the difference is far above 2000.
     */
    private long exitTime = 0;
    private TextView tv_tips;
    private TextView tv_forgetPwd;
    private TextView tv_register;
    private EditText et_phoneNumber;
    private EditText et_pwd;
    private TextView tv_login;
    private ImageView iv_weChatLogin;
    private ImageView iv_qqLogin;
    private CheckBox cb_agree;
    private TextView tv_partyLoginDes;
    private LinearLayout three_login_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: sp must exist before any request reads the cookie, and initView must
        // find the views before setListener attaches handlers to them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setColor(this, getResources().getColor(R.color.popup_hide_word));
        sp = this.getSharedPreferences("loginUser", Context.MODE_PRIVATE);

        initView();
        setListener();
    }

    @Override
    protected void onPause() {
        // Cancelling here stops the double-press hint from staying on screen over whatever covers
        // this activity.
        if (isShowToast){
            toast.cancel();
        }
        super.onPause();
    }

    @Override
    protected void initView() {
        // The toast is built by hand with a white-text TextView on a drawable background, so it is
        // shown through showToast rather than Toast.makeText.
        toast = new Toast(this);
        textView=new TextView(this);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        textView.setTextColor(getResources().getColor(R.color.white));
        textView.setBackgroundResource(R.drawable.toast_bg);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(textView);

        cb_agree = findViewById(R.id.cb_agree);
        tv_partyLoginDes = findViewById(R.id.tv_partyLoginDes);
        three_login_layout = findViewById(R.id.three_login_layout);
        // The flag defaults to 0 when unset; while it is 0 the third-party login row and its
        // caption are INVISIBLE, so they keep their layout space but cannot be tapped.
        if (UtilsSharePre.getPreferenceInt(LoginNoActivity.this, Constants.SP_HAVE_SHOW_PRIVACY_DIALOG,0)==0){
            tv_partyLoginDes.setVisibility(View.INVISIBLE);
            three_login_layout.setVisibility(View.INVISIBLE);
        }else {
            tv_partyLoginDes.setVisibility(View.VISIBLE);
            three_login_layout.setVisibility(View.VISIBLE);
        }
        tv_tips = findViewById(R.id.tv_tips);
        // The spans use fixed character offsets into the layout's text: 0–7 is grey, 7–14 and
        // 16–21 become links that open bundled HTML pages in SpanClickable. Because the first two
        // ranges overlap at index 7, changing that text means rechecking all three ranges.
        SpannableString spannable = new SpannableString(tv_tips.getText());
        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new SpanClickable(this, "用户服务协议", "file:///android_asset/dushusheng_agreement.html").setColorStr("#2dbb81"), 7, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new SpanClickable(this, "隐私政策", "file:///android_asset/xueyuzheappyinsizhengce.html").setColorStr("#2dbb81"), 16, 22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_tips.setText(spannable);
        // Without LinkMovementMethod the clickable spans would receive no taps.
        tv_tips.setMovementMethod(LinkMovementMethod.getInstance());

        tv_forgetPwd = findViewById(R.id.tv_forgetPwd);
        tv_register = findViewById(R.id.tv_register);
        et_phoneNumber = findViewById(R.id.et_phoneNumber);
        et_pwd = findViewById(R.id.et_pwd);
        tv_login = findViewById(R.id.tv_login);
        iv_weChatLogin = findViewById(R.id.iv_weChatLogin);
        iv_qqLogin = findViewById(R.id.iv_qqLogin);
    }

    @Override
    protected void setListener() {

        // Forgotten password and register both open PwdSetActivity, and neither proceeds until the
        // agreement box is ticked.
        tv_forgetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cb_agree.isChecked()){
                    Toast.makeText(LoginNoActivity.this, "请先阅读并勾选同意《用户服务协议》、《隐私政策》", Toast.LENGTH_SHORT).show();
                }else {
                    Intent intent=new Intent(LoginNoActivity.this,PwdSetActivity.class);
                    startActivity(intent);
                }
            }
        });

        tv_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cb_agree.isChecked()){
                    Toast.makeText(LoginNoActivity.this, "请先阅读并勾选同意《用户服务协议》、《隐私政策》", Toast.LENGTH_SHORT).show();
                }else {
                    startActivity(new Intent(LoginNoActivity.this,PwdSetActivity.class));
                }
            }
        });

        tv_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order (phone, then password, then agreement), so only the first
                // failure is toasted. A trimmed 10-digit entry like "1380013800" fails the length
                // test; any 11 or more characters pass. The password needs at least 6 characters
                // after trimming.
                String phoneNumber = et_phoneNumber.getText().toString().trim();
                String pwd = et_pwd.getText().toString().trim();
                if (phoneNumber==null||phoneNumber.isEmpty()||phoneNumber.length()<11){
                    Toast.makeText(LoginNoActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();

                }else if (pwd==null||pwd.isEmpty()||pwd.length()<6){
                    Toast.makeText(LoginNoActivity.this, "密码错误", Toast.LENGTH_SHORT).show();

                }else if (!cb_agree.isChecked()){
                    Toast.makeText(LoginNoActivity.this, "请先阅读并勾选同意《用户服务协议》、《隐私政策》", Toast.LENGTH_SHORT).show();
                }else {
                    // The password is never sent as typed: SynUtils.textToMD5U32 hashes it, then
                    // SynUtils.getBase64 encodes it, and that result goes out as the password
                    // field.
                    String md5 = SynUtils.getBase64(SynUtils.textToMD5U32(pwd));
                    checkLogin(phoneNumber, md5);
                }
            }
        });
    }

    /**
     * Sends {"userName","password"} as JSON with the stored cookie, or an empty Cookie header if
     * none is saved. Callbacks run on an OkHttp background thread, which is why every toast below
     * goes through runOnUiThread.
     */
    private void checkLogin(String userName, String password) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("userName", userName);
        jsonObject.addProperty("password", password);
        String json = jsonObject.toString();
        OkHttpClient client=new OkHttpClient();
        RequestBody requestBody = RequestBody.create(Url.JSON, json);
        Request request=new Request.Builder()
                .header("Cookie",sp.getString("cookie",""))
                .url("https://login-api.example/user/login")
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoginNoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginNoActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only an HTTP 200 body is parsed; any other HTTP code closes the response and
                // shows the generic failure toast.
                if (response.code() == 200) {
                    String string = response.body().string();
                    // A null User means the body could not be parsed, and it gets the same generic
                    // failure as a network error.
                    final User user = SynUtils.fromJson(string, User.class);
                    if (user == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginNoActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (user.getStatusCode() == 200) {
                        // The Set-Cookie value replaces the stored cookie, so later requests from
                        // this screen send it as their Cookie header.
                        String cookie = response.headers().get("Set-Cookie");
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString("cookie",cookie);
                        edit.commit();
                        // commit() writes synchronously, so the cookie and the profile are on disk
                        // before MainActivity starts reading them.
                        saveUser(user);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginNoActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                            }
                        });
                        Intent intent = new Intent(LoginNoActivity.this, MainActivity.class);
                        startActivity(intent);
                        // finish() removes the login screen, so back from MainActivity does not
                        // return here.
                        finish();

                    } else if (user.getStatusCode() == -700) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginNoActivity.this, "使用密码登录时该用户不存在", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (user.getStatusCode() == -701) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginNoActivity.this, "使用密码登录时该用户未设置密码", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (user.getStatusCode() == -702) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginNoActivity.this, "使用密码登录密码错误", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginNoActivity.this, user.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginNoActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Copies every field of user.getData() into sp and sets isLogin to true. Callers pass only a
     * user whose status code was 200, and getData() must be non-null at that point. Other screens
     * must read these values under exactly these key names.
     */
    private void saveUser(User user) {
        SharedPreferences.Editor edit = sp.edit();

        edit.putInt("userId", user.getData().getId());
        edit.putString("userName", user.getData().getName());
        edit.putString("phone", user.getData().getPhone());
        edit.putString("headImageUrl", user.getData().getHeadImageUrl());
        edit.putString("nickName", user.getData().getNickName());
        edit.putInt("sex", user.getData().getSex());
        edit.putInt("status", user.getData().getStatus());
        // The key is spelled "crateTime", matching the getter; readers must use the same spelling.
        edit.putLong("crateTime", user.getData().getCrateTime());
        edit.putString("note", user.getData().getNote());
        edit.putString("email", user.getData().getEmail());
        edit.putInt("flowPlay", user.getData().getFlowPlay());
        edit.putInt("flowDownLoad", user.getData().getFlowDownLoad());
        edit.putInt("roleId", user.getData().getRoleId());
        edit.putBoolean("isLogin", true);
        edit.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key never reaches super here, so the default back handling never runs. Before
        // the privacy flag is set, one press simply finishes this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //双击退出
            if (UtilsSharePre.getPreferenceInt(LoginNoActivity.this, Constants.SP_HAVE_SHOW_PRIVACY_DIALOG,0)==0){
                this.finish();
            }else {
                exit();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 双击退出
    public void exit() {
        // For example, with exitTime 0 a press at t=10000 gives a difference of 10000 > 2000, so
        // it shows the hint and sets exitTime=10000. A press at 11500 gives 1500, so the toast is
        // cancelled and the process exits. A press at 12500 gives 2500, so the hint shows again.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            showToast("再按一次退出程序");
            exitTime = System.currentTimeMillis();
        } else {
            toast.cancel();
            System.exit(0);
        }
    }

    /**
     * 自定义消息框
     *
     * @param text 显示的文字
     */
    public void showToast(String text) {
        // Setting isShowToast here is what lets onPause know there is a toast to cancel.
        textView.setText(text);
        toast.show();
        isShowToast=true;
    }

    /**
     * 接收eventbus发来的第三方登录事件
     * @param loginEvent 第三方登录信息
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PartyLoginEvent loginEvent){
        //接收到第三方登陆信息，发送给服务器
        loginParty(loginEvent);
        //用完了就取消粘性
        EventBus.getDefault().removeStickyEvent(loginEvent);
    }

    /**
     * Called on the main thread from onMessageEvent, which then removes the sticky event so the
     * same third-party result is sent only once. The form carries openId, nickName, headImageUrl
     * and sex from the event. The reply is handled exactly like checkLogin's, including storing
     * the cookie and profile and opening MainActivity.
     */
    private void loginParty(PartyLoginEvent loginEvent) {
        OkHttpClient client=new OkHttpClient();
        FormBody formBody= new FormBody.Builder()
                .add("openId",loginEvent.getOpenId())
                .add("nickName",loginEvent.getNickName())
                .add("headImageUrl",loginEvent.getHeadImageUrl())
                .add("sex",loginEvent.getSex()).build();
        Request request=new Request.Builder()
                .header("Cookie",sp.getString("cookie",""))
                .url("https://login-api.example/user/oAuth")
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoginNoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginNoActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Same branches as the password login: non-200 HTTP closes the response and fails,
                // a null parse fails, and status 200 saves the session.
                if (response.code() == 200) {
                    String string = response.body().string();
                    final User user = SynUtils.fromJson(string, User.class);
                    if (user == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginNoActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (user.getStatusCode() == 200) {
                        // Stores the new session cookie before saveUser, in the same order as the
                        // password login.
                        String cookie = response.headers().get("Set-Cookie");
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString("cookie",cookie);
                        edit.commit();
                        saveUser(user);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginNoActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                            }
                        });
                        Intent intent = new Intent(LoginNoActivity.this, MainActivity.class);
                        startActivity(intent);
                        // Leaves the login screen once the third-party session has been saved.
                        finish();

                    } else if (user.getStatusCode() == -700) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginNoActivity.this, "使用密码登录时该用户不存在", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (user.getStatusCode() == -701) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginNoActivity.this, "使用密码登录时该用户未设置密码", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (user.getStatusCode() == -702) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginNoActivity.this, "使用密码登录密码错误", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginNoActivity.this, user.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginNoActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The isRegistered guard avoids registering twice, which EventBus rejects. When
        // registration happens, any sticky PartyLoginEvent already posted is delivered at once, so
        // a result that arrived while this screen was stopped is still handled.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After unregistering, events are not delivered while the screen is stopped. A sticky
        // event stays stored until onMessageEvent removes it after the next registration.
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

}
