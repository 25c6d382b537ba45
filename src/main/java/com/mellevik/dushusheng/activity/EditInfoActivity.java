/*
 * Lets the user change the nickname. The field is prefilled from the "loginUser" preferences, and
 * a non-blank trimmed value is posted as JSON together with the user id. Only a server status of
 * 200 writes the new name back to preferences and closes the screen. sp must be assigned before
 * initView, which reads it. Network results arrive on an OkHttp thread, so every toast goes
 * through showToast or runOnUiThread.
 */
package com.mellevik.dushusheng.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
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

/**
 * 编辑资料：修改昵称
 */
public class EditInfoActivity extends BaseActivity {
    private ImageView iv_back;
    private EditText et_nickname;
    private TextView tv_save;
    /**
     * The same "loginUser" preferences file that the nickname is read from and written back to.
     */
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_info);
        setColor(this, getResources().getColor(R.color.popup_hide_word));
        sp = getSharedPreferences("loginUser", Context.MODE_PRIVATE);
        initView();
        setListener();
    }

    @Override
    protected void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        et_nickname = (EditText) findViewById(R.id.et_nickname);
        tv_save = (TextView) findViewById(R.id.tv_save);
        et_nickname.setText(sp.getString("nickName", ""));
    }

    @Override
    protected void setListener() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first means input made only of spaces counts as empty and is rejected
                // before any request is sent.
                String nickName = et_nickname.getText().toString().trim();
                if (TextUtils.isEmpty(nickName)) {
                    Toast.makeText(EditInfoActivity.this, "昵称不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    submitNickName(nickName);
                }
            }
        });
    }

    /**
     * nickName is final so the callback can store exactly the submitted value on success.
     */
    private void submitNickName(final String nickName) {
        JsonObject json = new JsonObject();
        json.addProperty("id", SynUtils.getLoginUserId(this));
        json.addProperty("nickName", nickName);
        OkHttpClient client = new OkHttpClient();
        // The body is the JSON text of {id, nickName}, sent with the Url.JSON media type.
        RequestBody body = RequestBody.create(Url.JSON, json.toString());
        Request request = new Request.Builder()
                .header("Cookie", SynUtils.getLoginUserCookie(this))
                .url("https://server.example/user/addOrUpdateObject").post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showToast("网络连接失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP code other than 200 is reported the same way as a connection failure,
                // and the body is not parsed.
                if (response.code() != 200) {
                    showToast("网络连接失败");
                    return;
                }
                final UserHeadModel userHeadModel = new Gson().fromJson(response.body().string(), UserHeadModel.class);
                if (userHeadModel.getStatusCode() == 200) {
                    // Preferences change only after the server accepts the new name, so a rejected
                    // save leaves the old nickname in place; commit() writes synchronously on the
                    // callback thread.
                    sp.edit().putString("nickName", nickName).commit();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(EditInfoActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else if (userHeadModel.getStatusCode() == 10) {
                    SynUtils.outOfSession(EditInfoActivity.this);
                } else {
                    // Any other status shows the server's message text.
                    showToast(userHeadModel.getMessage());
                }
            }
        });
    }

    /**
     * Posts the toast to the UI thread so it can be called from the OkHttp callback thread.
     */
    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(EditInfoActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
