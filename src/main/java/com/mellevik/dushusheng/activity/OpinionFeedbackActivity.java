/*
 * Collects free-text feedback and posts it as JSON to a feedback endpoint, with the logged-in
 * user's cookie and id as headers. The submit click checks for empty input, then submitUserReact
 * sends the request asynchronously. Its callbacks run off the main thread, so every toast goes
 * through runOnUiThread. The reply's status code selects between success, session expiry and an
 * error toast.
 */
package com.mellevik.dushusheng.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.model.UserHeadModel;
import com.mellevik.dushusheng.url.Url;
import com.mellevik.dushusheng.util.SynUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OpinionFeedbackActivity extends BaseActivity {
	
	private ImageView iv_back;
	private EditText et_feedback;
	private ImageView iv_submit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opinion_feedback);
		setColor(this,getResources().getColor(R.color.popup_hide_word));
		initView();
		setListener();
	}

	@Override
	protected void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		et_feedback = (EditText) findViewById(R.id.et_feedback);
		iv_submit = (ImageView) findViewById(R.id.iv_submit);
	}

	@Override
	protected void setListener() {
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				OpinionFeedbackActivity.this.finish();
			}
		});
		iv_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// TextUtils.isEmpty treats whitespace-only text as not empty, so such text is
				// still sent.
				if (TextUtils.isEmpty(et_feedback.getText().toString())){
					Toast.makeText(OpinionFeedbackActivity.this,"请输入您的反馈内容，再提交",Toast.LENGTH_SHORT).show();
				}else {
					submitUserReact();
				}
			}
		});
	}
	
	/**
	 * The body is a JSON object with one "content" property, and a new OkHttpClient is created for
	 * each submission.
	 */
	private void submitUserReact(){
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("content",et_feedback.getText().toString());
		String json = jsonObject.toString();
		OkHttpClient okHttpClient = new OkHttpClient();
		RequestBody body = RequestBody.create(Url.JSON,json);
		final Request request = new Request.Builder().header("Cookie", SynUtils.getLoginUserCookie(OpinionFeedbackActivity.this))
				.header("userId",SynUtils.getLoginUserId(OpinionFeedbackActivity.this))
				.url("https://api.example/react/addObject").post(body).build();
		Call call = okHttpClient.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				OpinionFeedbackActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(OpinionFeedbackActivity.this,"提交失败",Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final Gson gson = new Gson();
				// The reply is parsed as UserHeadModel only to read its status code.
				final UserHeadModel userReactModel = gson.fromJson(response.body().string(), UserHeadModel.class);
				// 200 means success: the toast is posted and the activity finishes. Code 10 is
				// passed to SynUtils.outOfSession, and any other code is shown as the raw number.
				if (userReactModel.getStatusCode() == 200){
					OpinionFeedbackActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(OpinionFeedbackActivity.this,"反馈提交成功，我们会尽快处理",Toast.LENGTH_SHORT).show();
						}
					});
					OpinionFeedbackActivity.this.finish();
				}else if(userReactModel.getStatusCode() == 10){
					SynUtils.outOfSession(OpinionFeedbackActivity.this);
				}else {
					OpinionFeedbackActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(OpinionFeedbackActivity.this,String.valueOf(userReactModel.getStatusCode()),Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}
	
}
