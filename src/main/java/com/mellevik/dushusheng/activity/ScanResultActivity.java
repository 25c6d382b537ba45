/*
 * Shows the books the server returns for an ISBN passed in by the launching Intent, and opens a
 * detail screen for the one the user taps. onCreate reads the ISBN, builds the views, wires
 * listeners and then starts an asynchronous POST. The callback runs on an OkHttp worker thread,
 * parses the JSON into resultModel and switches to the UI thread with runOnUiThread before
 * touching views. The error panel lives in a list footer that scrolls with the results, and
 * tapping it repeats the request. resultModel is shared between the network callback and the item
 * click handler, which reads rows from it by position.
 */
package com.mellevik.dushusheng.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.adapter.ScanResultAdapter;
import com.mellevik.dushusheng.model.BookInfoModel;
import com.mellevik.dushusheng.model.ScanResultModel;
import com.mellevik.dushusheng.util.SynUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * describe:扫描结果跳转
 */

public class ScanResultActivity extends BaseActivity {

    private ImageView iv_back;
    private ImageView iv_scan;
    private ListView lv_scanResult;
    private LinearLayout ll_error;
    private ImageView iv_error;
    private TextView tv_error;
    /**
     * Inflated error_page layout added as the list footer; it holds ll_error, iv_error and
     * tv_error.
     */
    private View footView;
    private ScanResultAdapter scanResultAdapter;
    /**
     * Last parsed server reply; it stays null until an HTTP 200 response is parsed, and item
     * clicks read their rows from it.
     */
    private ScanResultModel resultModel;
    /**
     * Taken from the "isbn" Intent extra and sent both as a form field and as a query parameter.
     */
    private String isbn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_result);
        setColor(this, getResources().getColor(R.color.popup_hide_word));
        // Must be read before initDataFromNet, which sends it.
        isbn = getIntent().getStringExtra("isbn");
        // initView must run before setListener and the request, because both use the views it
        // finds and the adapter it creates.
        initView();
        setListener();
        initDataFromNet();
    }

    /**
     * Posts the ISBN with the login cookie and user id headers, then fills either the list or the
     * error footer from the reply; it is called from onCreate and again on each footer tap.
     */
    private void initDataFromNet() {
        RequestBody formBody = new FormBody.Builder()
                .add("isbn", isbn)
                .build();
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .header("Cookie", SynUtils.getLoginUserCookie(this))
                .header("userId", SynUtils.getLoginUserId(this))
                .url(String.format("https://api.bookapp.example/bookApp/selectBookByIsbnAndName?isbn=%s", isbn))
                .post(formBody)
                .build();
        client.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // OkHttp calls back off the main thread, so view updates are posted with
                        // runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ll_error.setVisibility(View.VISIBLE);
                                iv_error.setImageResource(R.mipmap.book_image);
                                tv_error.setText("页面加载失败,请点击重新加载");
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // There are two levels of status: the HTTP code, then a statusCode field
                        // inside the JSON body; only 200 at both levels gives a usable result.
                        if (response.code() == 200) {
                            Gson gson = new Gson();
                            // string() reads the whole body and closes it.
                            resultModel = gson.fromJson(response.body().string(), ScanResultModel.class);
                            if (resultModel.getStatusCode() == 200) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A 200 reply with null or empty data still counts as no
                                        // match and shows the not-found text in the footer.
                                        if (resultModel.getData() == null || resultModel.getData().size() <= 0) {
                                            Toast.makeText(ScanResultActivity.this, "未查询到您要的书籍", Toast.LENGTH_SHORT).show();
                                            ll_error.setVisibility(View.VISIBLE);
                                            iv_error.setImageResource(R.mipmap.book_image);
                                            tv_error.setText("未查询到您要的书籍");
                                        } else {
                                            // Hands the rows to the adapter and hides the footer's
                                            // contents so only results show.
                                            scanResultAdapter.upDateData(resultModel.getData());
                                            ll_error.setVisibility(View.GONE);
                                            iv_error.setVisibility(View.GONE);
                                            tv_error.setVisibility(View.GONE);
                                        }
                                    }
                                });

                            } else if (resultModel.getStatusCode() == 10) {
                                // Status 10 in the body is passed to SynUtils.outOfSession with
                                // this activity; nothing is shown here.
                                SynUtils.outOfSession(ScanResultActivity.this);
                            } else {
                                // Any other status shows the server's message both as a toast and
                                // in the footer.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ScanResultActivity.this, resultModel.getMessage(), Toast.LENGTH_SHORT).show();
                                        ll_error.setVisibility(View.VISIBLE);
                                        iv_error.setImageResource(R.mipmap.book_image);
                                        tv_error.setText(resultModel.getMessage());
                                    }
                                });
                            }
                        } else {
                            // A non-200 HTTP reply releases the response before the reload prompt
                            // is shown.
                            response.close();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ll_error.setVisibility(View.VISIBLE);
                                    iv_error.setImageResource(R.mipmap.book_image);
                                    tv_error.setText("页面加载失败,请点击重新加载");
                                }
                            });
                        }
                    }
                });
    }

    @Override
    protected void setListener() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The scan icon closes this screen just like the back icon.
        iv_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // With no header views, the tapped position indexes resultModel's data list directly.
        lv_scanResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ScanResultActivity.this, BookDetailActivity.class);
                Bundle bundle = new Bundle();
                // Copies six fields of the tapped row into a BookInfoModel, which is passed as a
                // Serializable extra under "bookInfo".
                BookInfoModel bookInfoModel = new BookInfoModel();
                bookInfoModel.setId(resultModel.getData().get(position).getId());
                bookInfoModel.setAuthor(resultModel.getData().get(position).getAuthor());
                bookInfoModel.setFirstPageUrl(resultModel.getData().get(position).getFirstPageUrl());
                bookInfoModel.setIsAlreadyAdd(resultModel.getData().get(position).getIsAlreadyAdd());
                bookInfoModel.setName(resultModel.getData().get(position).getName());
                bookInfoModel.setNotes(resultModel.getData().get(position).getNotes());
                bundle.putSerializable("bookInfo", bookInfoModel);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        // The footer doubles as a retry button by reissuing the same request.
        ll_error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initDataFromNet();
            }
        });
    }

    @Override
    protected void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_scan = (ImageView) findViewById(R.id.iv_scan);
        lv_scanResult = (ListView) findViewById(R.id.lv_scanResult);
        // Inflated without a parent because the ListView attaches it through addFooterView.
        footView = LayoutInflater.from(this).inflate(R.layout.error_page, null);
        ll_error = (LinearLayout) footView.findViewById(R.id.ll_error);
        iv_error = (ImageView) footView.findViewById(R.id.iv_error);
        tv_error = (TextView) footView.findViewById(R.id.tv_error);

        lv_scanResult.addFooterView(footView);

        lv_scanResult.setDividerHeight(14);
        lv_scanResult.setDivider(new ColorDrawable(Color.parseColor("#f3f5f7")));
        // Starts with null data; upDateData supplies the rows once the request succeeds.
        scanResultAdapter = new ScanResultAdapter(null, ScanResultActivity.this);
        lv_scanResult.setAdapter(scanResultAdapter);
    }

}
