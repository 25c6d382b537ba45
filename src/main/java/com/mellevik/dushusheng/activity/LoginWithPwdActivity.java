/*
 * Signs a user in with a phone number and password. The login button checks the input lengths,
 * encodes the password through SynUtils, and checkLogin posts a JSON body to the login endpoint on
 * an OkHttp worker thread. Every toast from the callback is posted back with runOnUiThread. When
 * the returned statusCode is 200, the Set-Cookie header and the user's profile go into the
 * "loginUser" preferences, which LoginWithVeriActivity also reads and writes, and MainActivity is
 * started. The back icon switches to the verification-code login screen.
 */
package com.mellevik.dushusheng.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.model.User;
import com.mellevik.dushusheng.url.Url;
import com.mellevik.dushusheng.util.SynUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 用户密码登录
 */
public class LoginWithPwdActivity extends BaseActivity {
	private ImageView iv_back, iv_eye;
	private TextView tv_forgetpwd, tv_login;
	private EditText et_phonenumber, et_pwd;
	private SharedPreferences sp;
	/**
	 * Toggled by iv_eye. When false, the password is masked with PasswordTransformationMethod;
	 * when true, it is shown as plain text.
	 */
	private boolean is_show_pwd; // 是否显示密码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_with_pwd);
		setColor(LoginWithPwdActivity.this, getResources().getColor(R.color.popup_hide_word));// 修改状态栏颜色
		// Holds the session cookie sent with each login request and the profile written by
		// saveUser.
		sp = getSharedPreferences("loginUser", Context.MODE_PRIVATE);
		initView();
		setListener();

	}

	/*
	 * 初始化View
	 */
	protected void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_forgetpwd = (TextView) findViewById(R.id.tv_forgetpwd);
		tv_login = (TextView) findViewById(R.id.tv_login);
		et_phonenumber = (EditText) findViewById(R.id.et_phonenumber);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		iv_eye = (ImageView) findViewById(R.id.iv_eye);
	}

	/*
	 * 监听
	 */
	protected void setListener() {
		iv_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginWithPwdActivity.this, LoginWithVeriActivity.class);
				startActivity(intent);
				// Finishing here makes the two login screens replace each other instead of piling
				// up on the back stack.
				LoginWithPwdActivity.this.finish();
			}
		});
		iv_eye.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (is_show_pwd) {
					is_show_pwd = false;
					// Swapping the transformation method changes only how the text is drawn, so
					// the typed password is kept.
					et_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
					iv_eye.setImageResource(R.mipmap.login_close_icon);
				} else {
					is_show_pwd = true;
					et_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					iv_eye.setImageResource(R.mipmap.login_eye_icon);
				}
			}
		});
		tv_forgetpwd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginWithPwdActivity.this, PwdSetActivity.class);
				startActivity(intent);
			}
		});
		tv_login.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String phonenumber = et_phonenumber.getText().toString().trim();
				String pwd = et_pwd.getText().toString().trim();
				// Only a minimum of 11 characters after trim is enforced. For example, a
				// 10-character entry is rejected, while any 11 or more characters, digits or not,
				// reach the server.
				if (phonenumber == null || phonenumber.isEmpty() || phonenumber.length() < 11) {
					Toast.makeText(LoginWithPwdActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
					return;
				}
				if (pwd == null || pwd.isEmpty() || pwd.length() < 6) {
					Toast.makeText(LoginWithPwdActivity.this, "密码错误", Toast.LENGTH_SHORT).show();
					return;
				}
				// The server receives SynUtils.getBase64 applied to SynUtils.textToMD5U32 of the
				// typed password, not the raw text, so both sides must agree on this encoding.
				pwd = SynUtils.getBase64(SynUtils.textToMD5U32(pwd)); // 对密码进行处理!
				// 验证登录
				checkLogin(phonenumber, pwd);
			}
		});
	}

	/*
	 * 验证登录
	 */
	private void checkLogin(String phonenumber, String pwd) {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("userName", phonenumber);
		jsonObject.addProperty("password", pwd);
		String json = jsonObject.toString();
		OkHttpClient okHttpClient = new OkHttpClient();
		RequestBody body = RequestBody.create(Url.JSON, json);
		// If no cookie has been saved yet, getString's default makes this an empty Cookie header.
		Request request = new Request.Builder().header("Cookie", sp.getString("cookie", "")).url("https://service.example/user/login").post(body).build();
		// enqueue runs the callbacks on an OkHttp background thread, which is why each toast is
		// wrapped in runOnUiThread.
		okHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(LoginWithPwdActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The HTTP code is checked first, then the JSON statusCode picks the message. 200
				// means success; -700, -701 and -702 each have a fixed message; any other value
				// shows the server's own message.
				if (response.code() == 200) {
					// 判断状态码
					final User user = SynUtils.fromJson(response.body().string(), User.class);
					// A null result from SynUtils.fromJson is treated the same as a failed login.
					if (user == null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(LoginWithPwdActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
							}
						});
					} else if (user.getStatusCode() == 200) {
						// 登录成功
						String cookie = response.headers().get("Set-Cookie");
						Editor editor = sp.edit();
						// The cookie is stored before saveUser and before MainActivity starts, so
						// later requests can send it.
						editor.putString("cookie", cookie);
						editor.commit();
						saveUser(user);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(LoginWithPwdActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
							}
						});
						Intent intent = new Intent(LoginWithPwdActivity.this, MainActivity.class);
						startActivity(intent);
						LoginWithPwdActivity.this.finish();
					} else if (user.getStatusCode() == -700) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(LoginWithPwdActivity.this, "使用密码登录时该用户不存在", Toast.LENGTH_SHORT).show();
							}
						});
					} else if (user.getStatusCode() == -701) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(LoginWithPwdActivity.this, "使用密码登录时该用户未设置密码", Toast.LENGTH_SHORT).show();
							}
						});
					} else if (user.getStatusCode() == -702) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(LoginWithPwdActivity.this, "使用密码登录密码错误", Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(LoginWithPwdActivity.this, user.getMessage(), Toast.LENGTH_SHORT).show();
							}
						});
					}
				} else {
					// Only the non-200 path closes the response here; the 200 path consumes the
					// body through string().
					response.close();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(LoginWithPwdActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}

	/**
	 * 保存用户信息
	 * @param user
	 */
	private void saveUser(User user) {
		// Copies every field of user.getData() and sets isLogin to true, all in a single
		// synchronous commit. It is called only after statusCode 200, and it dereferences
		// getData() with no null check.
		Editor editor = sp.edit();
		editor.putInt("userId", user.getData().getId());
		editor.putString("userName", user.getData().getName());
		editor.putString("phone", user.getData().getPhone());
		editor.putString("headImageUrl", user.getData().getHeadImageUrl());
		editor.putString("nickName", user.getData().getNickName());
		editor.putInt("sex", user.getData().getSex());
		editor.putInt("status", user.getData().getStatus());
		editor.putLong("crateTime", user.getData().getCrateTime());
		editor.putString("note", user.getData().getNote());
		editor.putString("email", user.getData().getEmail());
		editor.putInt("flowPlay", user.getData().getFlowPlay());
		editor.putInt("flowDownLoad", user.getData().getFlowDownLoad());
		editor.putInt("roleId", user.getData().getRoleId());
		editor.putBoolean("isLogin", true);
		editor.commit();
	}
}
