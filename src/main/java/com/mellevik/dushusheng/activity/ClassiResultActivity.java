/*
 * Lists the books of the category passed in the "category" intent extra, shown through a
 * BookListAdapter in a pull-to-refresh list. onCreate runs initView, setListener and initData in
 * that order, and initData attaches the error footer and the adapter and requests the first page.
 * Each request captures the current start offset. A non-empty page is appended to
 * resultListBeanList on the UI thread and start then moves forward by limits. Pull-down and the
 * error footer reset start and the list before fetching again. Tapping a row copies that book's
 * fields into a BookInfoModel and opens BookDetailActivity.
 */
package com.mellevik.dushusheng.activity;

import android.content.Intent;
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
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.adapter.BookListAdapter;
import com.mellevik.dushusheng.model.BookInfoModel;
import com.mellevik.dushusheng.model.BookListItemModel;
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
 * Shows the books of one category.
 */

public class ClassiResultActivity extends BaseActivity {
    private ImageView iv_back;
    private TextView titleText;
    private PullToRefreshListView lv_classi_result;
    private BookListAdapter bookListAdapter;
    /**
     * Backing list shared by the adapter, the row click handler and the network callbacks. It is
     * cleared only in listeners and filled only inside runOnUiThread, so all changes happen on the
     * UI thread.
     */
    private List<BookListItemModel.DataBean.ResultListBean> resultListBeanList;
    /**
     * Offset of the next page to request. It goes 0, 10, 20 as non-empty pages are accepted and
     * returns to 0 on pull-down or retry.
     */
    private int start = 0;
    /**
     * Page size sent as "limits", and also the step by which start advances.
     */
    private int limits = 10;
    private String category;
    private LinearLayout ll_error;
    private ImageView iv_error;
    private TextView tv_error;
    /**
     * Error page used as the list footer. ll_error, iv_error and tv_error are its children: they
     * are shown on failures and hidden after a page loads.
     */
    private View footView;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classi_result);
        setColor(ClassiResultActivity.this, getResources().getColor(R.color.popup_hide_word));
        // Created before initView and the listeners because the click, refresh and retry handlers
        // all read this list.
        resultListBeanList = new ArrayList<>();
        category = getIntent().getStringExtra("category");
        // Views must exist before setListener attaches handlers to them. bookListAdapter is only
        // used inside callbacks, so it can be created later in initData.
        initView();
        setListener();
        initData();
    }

    @Override
    protected void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        titleText = (TextView) findViewById(R.id.titleText);
        lv_classi_result = (PullToRefreshListView) findViewById(R.id.lv_classi_result);
        // BOTH enables pulling at the top to refresh and at the bottom to load more; the
        // OnRefreshListener2 in setListener handles each direction.
        lv_classi_result.setMode(PullToRefreshBase.Mode.BOTH);
        ILoadingLayout startLabels = lv_classi_result.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("\u4e0b\u62c9\u5237\u65b0");// shown when the pull starts
        startLabels.setRefreshingLabel("\u6b63\u5728\u5237\u65b0...");// while refreshing
        startLabels.setReleaseLabel("\u653e\u5f00\u5237\u65b0");// pulled far enough, releasing refreshes
        // The (false, true) proxy targets only the bottom loading layout, while the (true, false)
        // proxy above targets only the top one.
        ILoadingLayout endLabels = lv_classi_result.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("\u52a0\u8f7d\u66f4\u591a");// shown when the pull starts
        endLabels.setRefreshingLabel("\u6b63\u5728\u8f7d\u5165...");// while loading
        endLabels.setReleaseLabel("\u653e\u5f00\u52a0\u8f7d\u66f4\u591a");// pulled far enough, releasing loads more
        // Inflated without a parent because initData later attaches it with addFooterView.
        footView = LayoutInflater.from(ClassiResultActivity.this).inflate(R.layout.error_page, null);
        ll_error = (LinearLayout) footView.findViewById(R.id.ll_error);
        iv_error = (ImageView) footView.findViewById(R.id.iv_error);
        tv_error = (TextView) footView.findViewById(R.id.tv_error);
    }

    @Override
    protected void setListener() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ll_error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry resets paging like a pull-down: start goes to 0 and the emptied list is
                // pushed to the adapter so old rows vanish before the new request.
                start=0;
                resultListBeanList.clear();
                bookListAdapter.updateData(resultListBeanList);
                getClassiResultData();
            }
        });
        lv_classi_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                Intent intent = new Intent(ClassiResultActivity.this, BookDetailActivity.class);
                Bundle bundle = new Bundle();
                BookInfoModel bookInfo = new BookInfoModel();
                // The refreshable ListView carries a loading header as its first row, so position
                // 1 is the first book and position-1 indexes resultListBeanList.
                bookInfo.setId(resultListBeanList.get(position-1).getId());
                bookInfo.setAuthor(resultListBeanList.get(position-1).getAuthor());
                bookInfo.setFirstPageUrl(resultListBeanList.get(position-1).getFirstPageUrl());
                bookInfo.setIsAlreadyAdd(resultListBeanList.get(position-1).getIsAlreadyAdd());
                bookInfo.setName(resultListBeanList.get(position-1).getName());
                bookInfo.setNotes(resultListBeanList.get(position-1).getNotes());
                bundle.putSerializable("bookInfo",bookInfo);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        lv_classi_result.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                start = 0;
                resultListBeanList.clear();
                bookListAdapter.updateData(resultListBeanList);
                getClassiResultData();
                // Closes the refresh indicator after 1000 ms whether or not the response has
                // arrived; the indicator is not tied to the network callback.
                lv_classi_result.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (lv_classi_result.isRefreshing()) {
                            lv_classi_result.onRefreshComplete();
                        }
                    }
                }, 1000);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Load-more keeps start and the list, so the request asks for the page at the
                // current offset and the result is appended.
                getClassiResultData();
                lv_classi_result.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (lv_classi_result.isRefreshing()) {
                            lv_classi_result.onRefreshComplete();
                        }
                    }
                }, 1000);
            }
        });
    }

    private void initData() {
        titleText.setText(category);
        // The inner ListView receives the footer and the adapter; the wrapper only adds pull
        // handling.
        mListView = lv_classi_result.getRefreshableView();
        // Added before setAdapter, which older Android versions require for addFooterView.
        mListView.addFooterView(footView);
        bookListAdapter = new BookListAdapter(ClassiResultActivity.this);
        // Calling this before setAdapter works because the callbacks post to the UI thread and so
        // cannot run until initData has returned.
        getClassiResultData();
        mListView.setAdapter(bookListAdapter);
    }

    private void getClassiResultData() {
        // Snapshot of the offset this request asks for. onResponse compares it with start to tell
        // whether the reply is still current.
        final int from = start;
        FormBody body = new FormBody.Builder()
                .add("param",category)
                .add("startNumber", String.valueOf(from))
                .add("limits", String.valueOf(limits))
                .add("type", String.valueOf(1))
                .build();
        // A new OkHttpClient is built for every request.
        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .header("Cookie", SynUtils.getLoginUserCookie(ClassiResultActivity.this))
                .header("userId", SynUtils.getLoginUserId(ClassiResultActivity.this))
                .url("https://bookapp.example/bookApp/selectObject")
                .post(body)
                .build();
        Call call = okHttpClient.newCall(request);
        // enqueue runs the call asynchronously and invokes the callbacks on a background thread,
        // so every view or list change below is wrapped in runOnUiThread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A network failure shows the footer error but leaves start and the list
                        // as they were; tapping the footer reloads from offset 0.
                        ll_error.setVisibility(View.VISIBLE);
                        iv_error.setImageResource(R.mipmap.book_image);
                        tv_error.setText("\u9875\u9762\u52a0\u8f7d\u5931\u8d25,\u8bf7\u70b9\u51fb\u91cd\u65b0\u52a0\u8f7d");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    Gson gson = new Gson();
                    // string() reads the whole body and closes it, so only the non-200 branch
                    // calls close explicitly.
                    String jsonResult = response.body().string();
                    final BookListItemModel bookListItemModel = gson.fromJson(jsonResult, BookListItemModel.class);
                    // Two levels of status: the HTTP code was checked above, and this is the
                    // statusCode field inside the JSON body.
                    if (bookListItemModel.getStatusCode() == 200) {
                        List<BookListItemModel.DataBean.ResultListBean> list = bookListItemModel.getData().getResultList();
                        if (list.size() != 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Example: start is 10 and a pull-up sends from=10; the user
                                    // then pulls down, setting start to 0. When the from=10 reply
                                    // arrives, 10 is not 0, so its rows are dropped instead of
                                    // mixed into the refreshed list.
                                    if (from == start) {//刷新之后才到的旧请求结果不再加入
                                        start = start + limits;
                                        resultListBeanList.addAll(list);
                                    }
                                    ll_error.setVisibility(View.GONE);
                                    iv_error.setVisibility(View.GONE);
                                    tv_error.setVisibility(View.GONE);
                                }
                            });

                        } else {
                            // An empty page with start above 0 means earlier pages were loaded, so
                            // only a toast appears. With start at 0 the category returned nothing,
                            // so the footer error is shown too.
                            if(start != 0){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ClassiResultActivity.this, "\u6ca1\u6709\u66f4\u591a\u6570\u636e\u4e86\uff01", Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }else {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ClassiResultActivity.this, "\u6ca1\u6709\u76f8\u5173\u4e66\u7c4d", Toast.LENGTH_SHORT).show();
                                        ll_error.setVisibility(View.VISIBLE);
                                        iv_error.setImageResource(R.mipmap.book_image);
                                        tv_error.setText("\u6ca1\u6709\u76f8\u5173\u4e66\u7c4d");
                                    }
                                });
                            }

                        }
                    } else if (bookListItemModel.getStatusCode() == 10) {
                        // Status 10 is passed to SynUtils.outOfSession; no rows are merged, but
                        // the adapter update below still runs.
                        SynUtils.outOfSession(ClassiResultActivity.this);
                    } else {
                        // Any other status shows the server's message both as a toast and in the
                        // footer.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ClassiResultActivity.this, bookListItemModel.getMessage(), Toast.LENGTH_SHORT).show();
                                ll_error.setVisibility(View.VISIBLE);
                                iv_error.setImageResource(R.mipmap.book_image);
                                tv_error.setText(bookListItemModel.getMessage());
                            }
                        });
                    }
                    // Posted after whichever runnable the branches above queued. runOnUiThread
                    // from a background thread runs posts in order, so the adapter sees the list
                    // after addAll.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bookListAdapter.updateData(resultListBeanList);
                        }
                    });

                } else {
                    // Closes the unread body of a non-200 response before showing the load-failure
                    // footer.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ll_error.setVisibility(View.VISIBLE);
                            iv_error.setImageResource(R.mipmap.book_image);
                            tv_error.setText("\u9875\u9762\u52a0\u8f7d\u5931\u8d25,\u8bf7\u70b9\u51fb\u91cd\u65b0\u52a0\u8f7d");
                        }
                    });
                }
            }
        });
    }
}
