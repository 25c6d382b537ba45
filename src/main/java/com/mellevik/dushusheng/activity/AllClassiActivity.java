/*
 * Loads the whole category tree with one POST that carries the login cookie and user id headers,
 * then shows each top-level category as a list row with its own grid of subcategories. initView
 * must run before initData because the network callback writes into allClassListAdapter. Parsing
 * and grid-adapter construction happen on the OkHttp callback thread, and only the adapter update
 * is posted to the UI thread. A failed connection shows a toast, while non-200 HTTP codes and
 * other status codes leave the list unchanged.
 */
package com.mellevik.dushusheng.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.adapter.AllClassListAdapter;
import com.mellevik.dushusheng.adapter.AllClassiGridAdapter;
import com.mellevik.dushusheng.model.CategoryModel;
import com.mellevik.dushusheng.util.SynUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 全部分类：一级分类列表，每行带二级分类网格
 */
public class AllClassiActivity extends BaseActivity {
    private ImageView iv_back;
    private ListView lv_all_classi;
    /**
     * Created once in initView; initData replaces the adapter's contents rather than the adapter
     * itself.
     */
    private AllClassListAdapter allClassListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_classi);
        setColor(this, getResources().getColor(R.color.popup_hide_word));
        initView();
        setListener();
        initData();
    }

    @Override
    protected void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        lv_all_classi = (ListView) findViewById(R.id.lv_all_classi);
        allClassListAdapter = new AllClassListAdapter(this);
        lv_all_classi.setAdapter(allClassListAdapter);
    }

    @Override
    protected void setListener() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The request is a POST with an empty form, so the user is identified only by the cookie and
     * userId headers.
     */
    private void initData() {
        FormBody formBody = new FormBody.Builder().build();
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().header("Cookie", SynUtils.getLoginUserCookie(this)).header("userId", SynUtils.getLoginUserId(this))
                .url("https://api.example/bookApp/selectCategory").post(formBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AllClassiActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    Gson gson = new Gson();
                    CategoryModel categoryModel = gson.fromJson(response.body().string(), CategoryModel.class);
                    if (categoryModel.getStatusCode() == 200) {
                        // A missing data array becomes an empty list, so the adapter is still
                        // updated and shows no rows instead of the loop throwing.
                        final List<CategoryModel.DataBean> list = categoryModel.getData() != null ? categoryModel.getData() : new ArrayList<CategoryModel.DataBean>();
                        //每个一级分类对应一个二级分类网格的adapter，下标一一对应
                        final List<AllClassiGridAdapter> gridAdapters = new ArrayList<>();
                        for (CategoryModel.DataBean item : list) {
                            // Each grid gets the parent category id, its subcategory list and the
                            // whole top-level list; with three categories the loop builds three
                            // adapters at indexes 0 to 2, matching the list rows.
                            gridAdapters.add(new AllClassiGridAdapter(AllClassiActivity.this, item.getId(), item.getCategorySubList(), list));
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                allClassListAdapter.updateData(list, gridAdapters);
                            }
                        });
                    } else if (categoryModel.getStatusCode() == 10) {
                        // Status 10 is handed to SynUtils.outOfSession, called from the callback
                        // thread.
                        SynUtils.outOfSession(AllClassiActivity.this);
                    }
                }
            }
        });
    }
}
