/*
 * Lets a user reset a password by phone: a picture code is fetched into a dialog, the phone number
 * and typed picture code request a verification code, and then the phone number, that code and the
 * encoded new password are posted to the server. One SharedPreferences file, "loginUser", links
 * the steps. The Set-Cookie value from the picture request is saved there and sent back as a
 * cookie on the two later requests, and the returned user details are written there on success.
 * Network calls run on OkHttp background threads and pass UI work back through runOnUiThread or a
 * main-looper Handler.
 */
package com.mellevik.dushusheng.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.model.User;
import com.mellevik.dushusheng.model.VeriCodeModel;
import com.mellevik.dushusheng.util.SynUtils;
import com.zhy.autolayout.utils.AutoUtils;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PwdSetActivity extends BaseActivity{

    private ImageView iv_back,iv_eye;
    private EditText et_phonenumber, et_vericode, et_newpwd;
    private TextView tv_get_code, tv_login_or_set;
    /**
     * Opened in onCreate before any request can start; holds the saved "cookie" across the three
     * requests and the user fields written by saveUser.
     */
    private SharedPreferences sp;
    /**
     * Written on an OkHttp callback thread in initImgCode and only then shown on the main thread,
     * so the field is shared between both threads.
     */
    private Bitmap bitmap;
    /**
     * Starts false, so the first tap on the eye icon reveals the password.
     */
    private boolean is_show_pwd;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, and initView must run before setListener,
        // because the listeners are attached to the view fields initView fills.
        setContentView(R.layout.activity_pwd_set);
        setColor(this,getResources().getColor(R.color.popup_hide_word));
        sp = this.getSharedPreferences("loginUser", MODE_PRIVATE);
        initView();
        setListener();
    }

    @Override
    protected void initView(){
        iv_back = (ImageView)findViewById(R.id.iv_back);
        et_phonenumber = (EditText)findViewById(R.id.et_phonenumber);
        et_vericode = (EditText) findViewById(R.id.et_vericode);
        et_newpwd = (EditText) findViewById(R.id.et_newpwd);
        tv_get_code = (TextView) findViewById(R.id.tv_get_code);
        tv_login_or_set = (TextView) findViewById(R.id.tv_login_or_set);
        iv_eye = (ImageView) findViewById(R.id.iv_eye);
    }

    @Override
    protected void setListener(){
        //关闭
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //获取验证码
        tv_get_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This text is not trimmed, unlike the submit handler, so leading or trailing
                // spaces count toward the length check.
                final String phone = et_phonenumber.getText().toString();
                // Only a length below 11 is rejected; an 11-character or longer entry of any
                // characters passes and opens the picture-code dialog.
                if (phone == null || phone.isEmpty() || phone.length()<11){
                    Toast.makeText(PwdSetActivity.this,"请输入正确的手机号码",Toast.LENGTH_SHORT).show();
                }else{
                    showGetCodeDialog(phone);
                }
            }
        });
        //显示密码
        iv_eye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips on each tap: the password transformation masks the field, while
                // HideReturnsTransformationMethod shows the text as typed.
                if (is_show_pwd){
                    is_show_pwd = false;
                    et_newpwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    iv_eye.setImageResource(R.mipmap.login_close_icon);
                }else {
                    is_show_pwd = true;
                    et_newpwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    iv_eye.setImageResource(R.mipmap.login_eye_icon);
                }
            }
        });
        //登陆设置
        tv_login_or_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Phone and code are trimmed but the password is not, so spaces inside or around a
                // password count toward its 6-character minimum.
                String phoneNum = et_phonenumber.getText().toString().trim();
                String vericode = et_vericode.getText().toString().trim();
                String pwd = et_newpwd.getText().toString();
                // Checks run in order and stop at the first failure, so only one toast appears.
                // For example, a valid phone number with a 4-character code shows the code error
                // even if the password is also short.
                if (phoneNum == null || phoneNum.isEmpty() || phoneNum.length()<11){
                    Toast.makeText(PwdSetActivity.this,"请输入正确的手机号码",Toast.LENGTH_SHORT).show();
                }else if (vericode == null || vericode.isEmpty() || vericode.length()<6){
                    Toast.makeText(PwdSetActivity.this,"验证码错误",Toast.LENGTH_SHORT).show();
                }else if (pwd == null || pwd.isEmpty() || pwd.length()<6){
                    Toast.makeText(PwdSetActivity.this,"密码不能少于6个字符",Toast.LENGTH_SHORT).show();
                }else {
                    // The plain password is never sent; it goes through SynUtils.textToMD5U32 and
                    // then SynUtils.getBase64, and only that result reaches setPwd.
                    String md5Pwd = SynUtils.textToMD5U32(pwd);
                    String base64Pwd = SynUtils.getBase64(md5Pwd);
                    setPwd(phoneNum,vericode,base64Pwd);
                }
            }
        });
    }

    //弹出获取验证码的弹窗
    private void showGetCodeDialog(final String phone){
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // The layout is set on the dialog window after show(). findViewById below then resolves
        // views from dialog_get_code. Clearing FLAG_ALT_FOCUSABLE_IM lets the dialog's EditText
        // bring up the soft keyboard.
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertDialog.getWindow().setContentView(R.layout.dialog_get_code);
        alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_update_dialog);
        WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
        float width = 614;
        float percentHeight = AutoUtils.getPercentHeight1px();
        // Width is 614 times the per-pixel height factor from AutoUtils. For example, a factor of
        // 1.5 gives (int)(1.5 × 614) = 921 pixels; the height follows the content.
        params.width = (int) (percentHeight * width);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;      //设置宽高
        alertDialog.getWindow().setAttributes(params);
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        final ImageView iv_code = (ImageView)alertDialog.findViewById(R.id.iv_code);
        TextView tv_confirm_imgcode = (TextView)alertDialog.findViewById(R.id.tv_confirmImgCode);
        final EditText et_imgcode = (EditText) alertDialog.findViewById(R.id.et_imgCode);
        // Tapping the picture cancels the dialog; it does not fetch a new picture.
        iv_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
        tv_confirm_imgcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String imgCode = et_imgcode.getText().toString();
                if (imgCode == null || imgCode.isEmpty()){
                    Toast.makeText(PwdSetActivity.this,"图形验证码不能为空",Toast.LENGTH_SHORT).show();
                }else {
                    // The dialog closes once the request is queued, so any later error shows only
                    // as a toast on the main screen.
                    getVeriCode(phone,imgCode);
                    alertDialog.dismiss();
                }
            }
        });

        // Called after the listeners are set; the picture fills in iv_code later, when the
        // asynchronous response arrives.
        initImgCode(iv_code,phone);
    }

    //请求图形验证码
    private void initImgCode(final ImageView iv_code,String phone) {
        // The phone number is appended to the query string as typed, without URL encoding.
        String url = "https://app.readerservice.example/user/getPicture?phone=" + phone;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClient client = builder.build();
        Request.Builder requestBuilder = new Request.Builder().url(url);
        requestBuilder.method("GET",null);
        Request request = requestBuilder.build();
        Call mcall = client.newCall(request);

        // enqueue runs the callbacks on an OkHttp worker thread, so every toast and view change
        // below is posted to the main thread.
        mcall.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PwdSetActivity.this,"网络请求失败",Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only HTTP 200 is handled; any other status closes the response with no message
                // and leaves the picture empty.
                if (response.code() == 200){
                    // commit() writes the cookie synchronously, so it is already stored when
                    // getVeriCode reads it to tie the picture code to the same server session.
                    String newCookie = response.headers().get("Set-Cookie");
                    if (newCookie != null && !"".equals(newCookie)) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("cookie",newCookie);
                        editor.commit();
                    }
                    InputStream inputStream = null;
                    try {
                        inputStream = response.body().byteStream();
                        // Decoding happens on the worker thread; only setImageBitmap is posted to
                        // the main looper, because views may only be touched there.
                        bitmap = BitmapFactory.decodeStream(inputStream);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                iv_code.setImageBitmap(bitmap);
                            }
                        });
                    }catch (Exception e){

                    }finally {
                        if (inputStream!=null){
                            // The stream is closed in finally even when decoding throws, and
                            // response.close() follows for every status.
                            inputStream.close();
                        }
                    }
                }
                response.close();
            }
        });
    }

    //请求验证码接口
    private void getVeriCode(String phone,String inputCode){
        FormBody requestBody = new FormBody.Builder()
                .add("phone", phone)
                .add("inputCode", inputCode)
                .build();
        OkHttpClient client = new OkHttpClient();
        // Falls back to an empty string when no picture request has stored a cookie yet.
        String cookie = sp.getString("cookie","");

        Request request = new Request.Builder()
                .header("cookie",cookie)
                .url("https://app.readerservice.example/user/sendPhoneCode")
                .post(requestBody)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PwdSetActivity.this,"网络请求失败",Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Any HTTP status other than 200 or 500 closes the response with no toast.
                if (response.code() == 200){
                    Gson gson = new Gson();
                    String json = response.body().string();
                    try{
                        // If the body is not valid JSON, or parses to null, the exception is
                        // caught below and a data-error toast is shown. For example, an empty body
                        // makes veriCodeModel null, and the getStatusCode() call then throws into
                        // that catch.
                        final VeriCodeModel veriCodeModel = gson.fromJson(json, VeriCodeModel.class);
                        // The server status is compared as the string "200", while setPwd compares
                        // its status as an int.
                        if (veriCodeModel.getStatusCode().equals("200")){
                            // lockButton is called from this worker thread; it posts its own view
                            // changes to the main thread.
                            lockButton();//锁定获取验证码的按钮
                            // A cookie already saved by initImgCode is kept; a new one is stored
                            // only when none exists, using asynchronous apply().
                            if (sp.getString("cookie","").equals("")){//还没有保存过cookie时才保存
                                String newCookie = response.headers().get("Set-Cookie");
                                if (newCookie != null && !"".equals(newCookie)) {
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putString("cookie",newCookie);
                                    editor.apply();
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(PwdSetActivity.this,veriCodeModel.getMessage(),Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }catch (Exception e){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PwdSetActivity.this,"服务器返回数据异常",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }else if(response.code() == 500) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PwdSetActivity.this,"服务器异常",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                response.close();
            }
        });
    }

    //锁定获取验证码的按钮60s
    private void lockButton(){
        //先设置成禁用状态
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_get_code.setClickable(false);
            }
        });
        //用一个线程中设置按钮的状态，解锁
        new Thread(new Runnable(){
            @Override
            public void run() {
                // Each step sleeps one second before updating the label. With i running 60 down to
                // 1, the label shows 60s after the first second and 1s after the sixtieth, and the
                // button is restored about 60 seconds after the start. An interrupt skips only the
                // rest of that step's wait.
                for (int i=60;i>0;i--){
                    try {
                        Thread.sleep(1000);
                        final int finalI = i;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv_get_code.setText(finalI +"s后再次获取");
                            }
                        });
                    }catch (InterruptedException e){
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_get_code.setText("获取验证码");
                        tv_get_code.setClickable(true);
                    }
                });
            }
        }).start();
    }

    //发送设置密码的接口
    private void setPwd(String phoneNum,String vericode,String newPwd){
        FormBody body = new FormBody.Builder()
                .add("phone", phoneNum)
                .add("newPassword", newPwd)
                .add("inputCode", vericode)
                .build();
        OkHttpClient client = new OkHttpClient();
        // Sends the session cookie saved by the earlier requests so the server can match the
        // verification code to this session.
        String cookie = sp.getString("cookie","");
        Request request = new Request.Builder()
                .header("Cookie",cookie)
                .url("https://app.readerservice.example/user/getBackPassword")
                .post(body)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PwdSetActivity.this,"设置密码失败",Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only HTTP 200 and 403 get a message; any other status closes the response
                // silently.
                if (response.code() == 200){
                    // A null result from SynUtils.fromJson is treated as unreadable data and gets
                    // its own toast.
                    final User setPwdResult = SynUtils.fromJson(response.body().string(), User.class);
                    if (setPwdResult == null){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PwdSetActivity.this,"服务器返回数据异常",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }else if (setPwdResult.getStatusCode() == 200){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PwdSetActivity.this,"设置密码成功",Toast.LENGTH_SHORT).show();
                            }
                        });
                        //保存用户的登陆信息
                        saveUser(setPwdResult);
                        //设置密码成功，直接登陆到主页。
                        PwdSetActivity.this.startActivity(new Intent(PwdSetActivity.this,MainActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        PwdSetActivity.this.finish();
                    }else if (setPwdResult.getStatusCode() == 1){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PwdSetActivity.this,"更新密码的验证码错误",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }else if (setPwdResult.getStatusCode() == 2){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PwdSetActivity.this,"更新密码验证码过期",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PwdSetActivity.this,setPwdResult.getMessage(),Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }else if (response.code() == 403){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PwdSetActivity.this,"更新密码没有权限",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                response.close();
            }
        });
    }

    /**
     * Copies the nested user data into the "loginUser" preferences and sets isLogin to true. Keys
     * such as "crateTime" must match what readers of this file expect. commit() blocks until the
     * write is finished, which happens before the activity switch in setPwd.
     */
    private void saveUser(final User setPwdResult){
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("userId",setPwdResult.getData().getId());
        editor.putString("userName",setPwdResult.getData().getName());
        editor.putString("phone",setPwdResult.getData().getPhone());
        editor.putString("headImageUrl",setPwdResult.getData().getHeadImageUrl());
        editor.putString("nickName",setPwdResult.getData().getNickName());
        editor.putInt("sex",setPwdResult.getData().getSex());
        editor.putInt("status",setPwdResult.getData().getStatus());
        editor.putLong("crateTime",setPwdResult.getData().getCrateTime());
        editor.putString("note",setPwdResult.getData().getNote());
        editor.putString("email",setPwdResult.getData().getEmail());
        editor.putInt("roleId",setPwdResult.getData().getRoleId());
        editor.putBoolean("isLogin",true);
        editor.commit();//同步提交
    }

    //释放图片引用
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bitmap != null){
            // Drops this activity's reference to the last picture-code bitmap when the screen is
            // destroyed.
            bitmap = null;
        }
    }
}
