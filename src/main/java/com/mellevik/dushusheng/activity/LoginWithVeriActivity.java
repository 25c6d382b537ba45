/*
 * Signs a user in with a phone number and a one-time code. The get-code button posts the phone
 * number to sendCode; on status "200" the Set-Cookie header is saved and lockButton disables the
 * button for a 60-second countdown. The login button posts the code and the phone number, with
 * that cookie, to loginCode. When the returned statusCode is 200, the profile is saved into the
 * same "loginUser" preferences the password screen uses, and MainActivity is started. The back key
 * must be pressed twice within 2 seconds to end the process, and a custom toast shows the hint.
 */
package com.mellevik.dushusheng.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.model.User;
import com.mellevik.dushusheng.model.VeriCodeModel;
import com.mellevik.dushusheng.util.SynUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 用户登录
 */
public class LoginWithVeriActivity extends BaseActivity {

	private TextView tv_pwd_login, tv_get_code, tv_login, tv_tips;
	private EditText et_phonenumber, et_vericode;
	private SharedPreferences sp;
	/**
	 * Set by showToast and never reset, so once the exit hint has been shown, every later onPause
	 * cancels the toast.
	 */
	private boolean isShowToast = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_with_veri);
		setColor(LoginWithVeriActivity.this, getResources().getColor(R.color.popup_hide_word));// 修改状态栏颜色
		sp = getSharedPreferences("loginUser", Context.MODE_PRIVATE);
		initView();
		setListener();
		initData();
	}

	@Override
	protected void onPause() {
		// Cancelling here stops the exit hint from staying on screen after this activity leaves
		// the foreground.
		if (isShowToast) {
			toast.cancel();
		}
		super.onPause();
	}

	/**
	 * A single Toast whose view is textView. showToast only changes the text, so repeated back
	 * presses reuse this toast instead of queueing new ones.
	 */
	private Toast toast;
	private TextView textView;

	/*
	 * 初始化View
	 */
	protected void initView() {
		// Created in initView before any listener is set, so onPause, exit and showToast can rely
		// on it being non-null.
		toast = new Toast(this);
		textView = new TextView(this);
		textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		textView.setTextColor(getResources().getColor(R.color.white));
		textView.setBackgroundResource(R.drawable.toast_bg);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(textView);
		tv_tips = (TextView) findViewById(R.id.tv_tips);
		SpannableStringBuilder style = new SpannableStringBuilder(tv_tips.getText());
		// Colours characters 0 to 14 grey and 14 to 22 green. The text tv_tips takes from its
		// layout must be at least 22 characters long, or setSpan throws.
		style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tips_color_grey)), 0, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tips_color_green)), 14, 22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv_tips.setText(style);
		tv_pwd_login = (TextView) findViewById(R.id.tv_pwd_login);
		tv_get_code = (TextView) findViewById(R.id.tv_get_code);
		et_phonenumber = (EditText) findViewById(R.id.et_phonenumber);
		et_vericode = (EditText) findViewById(R.id.et_vericode);
		tv_login = (TextView) findViewById(R.id.tv_login);

	}

	/**
	 * Time of the last exit hint. It starts at 0, so the first back press always shows the hint.
	 */
	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key never reaches super.onKeyDown, so the default finish never runs; exit
		// decides what happens instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void exit() {
		// Example: a press at time t shows the hint and sets exitTime to t. A second press at
		// t+1500 ms gives 1500, which is not above 2000, so the process exits. A press at t+2500
		// instead shows the hint again and restarts the window.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			showToast("再按一次退出程序");
			exitTime = System.currentTimeMillis();
		} else {
			toast.cancel();
			System.exit(0);
		}
	}

	public void showToast(String string) {
		textView.setText(string);
		toast.show();
		isShowToast = true;
	}

	/*
	 * 监听
	 */
	protected void setListener() {
		tv_pwd_login.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginWithVeriActivity.this, LoginWithPwdActivity.class);
				startActivity(intent);
				LoginWithVeriActivity.this.finish();
			}
		});
		tv_get_code.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This field is not trimmed here, unlike in the login check, so surrounding spaces
				// count toward the 11-character minimum.
				String phonenumber = et_phonenumber.getText().toString();
				if (phonenumber != null && !phonenumber.isEmpty() && phonenumber.length() >= 11) {
					// 发送手机验证码
					getVeriCode(phonenumber);
				} else {
					Toast.makeText(LoginWithVeriActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
				}

			}
		});
		tv_login.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String phonenumber = et_phonenumber.getText().toString().trim();
				String vericode = et_vericode.getText().toString().trim();
				if (phonenumber == null || phonenumber.isEmpty() || phonenumber.length() < 11) {
					Toast.makeText(LoginWithVeriActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
					return;
				}
				// The code is rejected if it is shorter than 6 characters after trim. Longer codes
				// are passed to the server as typed.
				if (vericode == null || vericode.isEmpty() || vericode.length() < 6) {
					Toast.makeText(LoginWithVeriActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
					return;
				}
				// 验证登录
				checkLogin(phonenumber, vericode);
			}
		});
		tv_tips.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginWithVeriActivity.this, UserServiceAgreementActivity.class);
				startActivity(intent);
			}
		});
	}

	/*
	 * 发送验证码
	 * 
	 * @param phonenumber
	 */
	private void getVeriCode(String phonenumber) {
		// 调用接口
		FormBody formBody = new FormBody.Builder().add("phone", phonenumber).build();
		OkHttpClient okHttpClient = new OkHttpClient();
		// No Cookie header is sent on this request. The Set-Cookie from its response is what
		// checkLogin later sends.
		Request request = new Request.Builder().url("https://service.example/user/sendCode").post(formBody).build();
		okHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(LoginWithVeriActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.code() == 200) {
					Gson gson = new Gson();
					final VeriCodeModel veriCodeModel = gson.fromJson(response.body().string(), VeriCodeModel.class);
					// In this response the statusCode is compared as the string "200", whereas
					// User.getStatusCode is compared as an int.
					if (veriCodeModel.getStatusCode().equals("200")) {
						// Called from the OkHttp worker thread; lockButton posts its own UI
						// changes through runOnUiThread.
						lockButton();
						String cookie = response.headers().get("Set-Cookie");
						Editor editor = sp.edit();
						editor.putString("cookie", cookie);
						editor.commit();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

							}
						});
					} else {
						// 提示发送验证码失败
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(LoginWithVeriActivity.this, veriCodeModel.getMessage(), Toast.LENGTH_SHORT).show();
							}
						});

					}
				} else if (response.code() == 500) {
					// Only HTTP 500 gets a message; any other non-200 code ends with no feedback.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(LoginWithVeriActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
						}
					});
				}
				// Reached on every path after the body is read, so the response is always
				// released.
				response.close();
			}
		});
	}

	/*
	 * 获取验证码之后锁定按钮
	 */
	private void lockButton() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The button is disabled before the countdown thread starts, so taps during the
				// countdown send no new request.
				tv_get_code.setClickable(false);
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each pass sleeps before updating, so the label reads "60s" after one second and
				// "1s" after about 60 seconds. Right after that it resets to the send label and
				// the button can be tapped again.
				for (int i = 60; i > 0; i--) {
					try {
						Thread.sleep(1000);
						final int count = i;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								tv_get_code.setText(count + "s后再次获取");
							}
						});
					} catch (InterruptedException e) {
						// If the sleep is interrupted, that second's label update is skipped and
						// the loop continues with the next count.
						e.printStackTrace();
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tv_get_code.setText("发送验证码");
						tv_get_code.setClickable(true);
					}
				});
			}
		}).start();
	}

	/*
	 * 验证登录
	 */
	private void checkLogin(String phonenumber, String vericode) {
		FormBody formBody = new FormBody.Builder().add("inputCode", vericode).add("phone", phonenumber).build();
		OkHttpClient okHttpClient = new OkHttpClient();
		// Sends the cookie saved by getVeriCode together with the code and the phone number.
		Request request = new Request.Builder().header("Cookie", sp.getString("cookie", "")).url("https://service.example/user/loginCode").post(formBody).build();
		okHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tv_login.setClickable(true);
						Toast.makeText(LoginWithVeriActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// After HTTP 200, the JSON statusCode picks the result: 200 is success, 2 and 1
				// each have a fixed message, and any other value shows the server's message.
				if (response.code() == 200) {
					// 判断状态码
					final User user = SynUtils.fromJson(response.body().string(), User.class);
					if (user == null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(LoginWithVeriActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
							}
						});
					} else if (user.getStatusCode() == 200) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(LoginWithVeriActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
							}
						});
						// 保存用户信息
						saveUser(user);
						// Unlike the password flow, no cookie is saved on success; only the
						// profile fields are stored.
						Intent intent = new Intent(LoginWithVeriActivity.this, MainActivity.class);
						startActivity(intent);
						LoginWithVeriActivity.this.finish();
					} else if (user.getStatusCode() == 2) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(LoginWithVeriActivity.this, "登录使用的验证码已经过期", Toast.LENGTH_SHORT).show();
							}
						});
					} else if (user.getStatusCode() == 1) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(LoginWithVeriActivity.this, "登录使用的验证码错误", Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(LoginWithVeriActivity.this, user.getMessage(), Toast.LENGTH_SHORT).show();
							}
						});
					}
				} else {
					response.close();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(LoginWithVeriActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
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
		// Writes the same keys as the password screen's saveUser, so both login paths leave the
		// preferences in the same layout. It requires getData() to be non-null.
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

	private void initData() {
	}
}
