/*
 * Shows paged book search results for a query passed in the intent, fetched by POST and listed in
 * a pull-to-refresh list. onCreate builds the views, attaches listeners, then initData fills the
 * search box and sends the first request. Every request goes through getSearchResultData, which
 * reads the shared start offset and result list. Pull-down, the error footer and a keyboard search
 * reset both before calling it, while pull-up keeps them to fetch the next page. Responses arrive
 * on an OkHttp worker thread and reach the list, footer and adapter through runOnUiThread; tapping
 * a row opens the book detail screen.
 */
package com.mellevik.dushusheng.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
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

public class SearchResultActivity extends BaseActivity {
    private ImageView iv_back;
    private EditText et_Search;
    private PullToRefreshListView lv_result;
    private ListView mListView;
    private View footView;
    private LinearLayout ll_error;
    private ImageView iv_error;
    private TextView tv_error;
    private BookListAdapter bookListAdapter;
    /**
     * Accumulated results across all accepted pages in display order; the adapter is handed this
     * same list on each update, and row taps index into it.
     */
    private List<BookListItemModel.DataBean.ResultListBean> resultListBeanList;
    private String search_text;
    /**
     * Server offset of the next page to request; it is reset to 0 on a new search or refresh and
     * advanced by limits only when a page is accepted, so after two full pages it is 20.
     */
    private int start = 0;
    private int limits = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        setColor(this,getResources().getColor(R.color.popup_hide_word));
        resultListBeanList = new ArrayList<>();
        search_text = getIntent().getStringExtra("search_text");
        // initView must run before setListener, since the listeners attach to the views it looks
        // up, and initData comes last because it issues the first request.
        initView();
        setListener();
        initData();
    }

    @Override
    protected void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        et_Search = (EditText) findViewById(R.id.et_Search);
        lv_result = (PullToRefreshListView) findViewById(R.id.lv_result);
        // BOTH enables pull-down to reload and pull-up to load the next page; the two label sets
        // below configure the top and bottom indicators separately.
        lv_result.setMode(PullToRefreshBase.Mode.BOTH);
        ILoadingLayout startLabels = lv_result.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在刷新...");// 刷新时
        startLabels.setReleaseLabel("放开刷新");// 下来达到一定距离时，显示的提示
        ILoadingLayout endLabels = lv_result.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("加载更多");// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel("正在载入...");// 刷新时
        endLabels.setReleaseLabel("放开加载更多");// 上拉达到一定距离时，显示的提示
        // The error page is inflated once and later added as a list footer, so failures toggle its
        // visibility instead of swapping layouts.
        footView = LayoutInflater.from(this).inflate(R.layout.error_page, null);
        ll_error = (LinearLayout) footView.findViewById(R.id.ll_error);
        iv_error = (ImageView) footView.findViewById(R.id.iv_error);
        tv_error = (TextView) footView.findViewById(R.id.tv_error);
    }

    @Override
    protected void setListener() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        et_Search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // A keyboard search starts a fresh query: the offset and list are reset so the
                    // reply is treated as page one, and returning true consumes the action.
                    search_text = et_Search.getText().toString();
                    start = 0;
                    resultListBeanList.clear();
                    getSearchResultData();
                    return true;
                }
                return false;
            }
        });
        ll_error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //重新加载
                start = 0;
                // Clearing the list and pushing it to the adapter empties the screen at once
                // instead of leaving old rows until the reload answers.
                resultListBeanList.clear();
                bookListAdapter.updateData(resultListBeanList, search_text);
                getSearchResultData();
            }
        });
        lv_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchResultActivity.this, BookDetailActivity.class);
                Bundle bundle = new Bundle();
                BookInfoModel bookInfo = new BookInfoModel();
                // Positions reported here count one row before the first result, so position - 1
                // maps a tapped row to its entry; position 1 reads index 0.
                bookInfo.setId(resultListBeanList.get(position - 1).getId());
                bookInfo.setAuthor(resultListBeanList.get(position - 1).getAuthor());
                bookInfo.setFirstPageUrl(resultListBeanList.get(position - 1).getFirstPageUrl());
                bookInfo.setIsAlreadyAdd(resultListBeanList.get(position - 1).getIsAlreadyAdd());
                bookInfo.setName(resultListBeanList.get(position - 1).getName());
                bookInfo.setNotes(resultListBeanList.get(position - 1).getNotes());
                // Only these six fields are copied into the serializable BookInfoModel that the
                // detail screen receives under the key bookInfo.
                bundle.putSerializable("bookInfo", bookInfo);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        lv_result.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                //下拉刷新
                start = 0;
                resultListBeanList.clear();
                bookListAdapter.updateData(resultListBeanList, search_text);
                getSearchResultData();
                // The indicator is closed after one second whether or not the reply has arrived;
                // the isRefreshing check skips completing an indicator that is already idle.
                lv_result.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (lv_result.isRefreshing()) {
                            lv_result.onRefreshComplete();
                        }
                    }
                }, 1000);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                //上拉加载更多
                getSearchResultData();
                // Load-more keeps start and the list, so the request asks for the page at the
                // current offset, for example startNumber 10 after the first page.
                lv_result.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (lv_result.isRefreshing()) {
                            lv_result.onRefreshComplete();
                        }
                    }
                }, 1000);
            }
        });
    }

    private void initData() {
        et_Search.setText(search_text);
        et_Search.setSelection(et_Search.getText().length());
        mListView = lv_result.getRefreshableView();
        // The footer is added before setAdapter, which older ListView versions require.
        mListView.addFooterView(footView);
        bookListAdapter = new BookListAdapter(this);
        // The request is asynchronous, so setting the adapter on the next line still happens
        // before any reply is applied on the UI thread.
        getSearchResultData();
        mListView.setAdapter(bookListAdapter);
    }

    private void getSearchResultData() {
        //请求服务器端搜索数据
        final int from = start;
        // startNumber and limits select the window of results, so the third page sends startNumber
        // 20 with limits 10.
        FormBody body = new FormBody.Builder()
                .add("param", search_text)
                .add("startNumber", String.valueOf(from))
                .add("limits", String.valueOf(limits))
                .add("type", String.valueOf(2))
                .build();
        OkHttpClient client = new OkHttpClient();
        // The Cookie and userId headers carry the saved login from SynUtils on every search.
        Request request = new Request.Builder()
                .header("Cookie", SynUtils.getLoginUserCookie(this))//登录保存的Cookie
                .header("userId", SynUtils.getLoginUserId(this))//登录者id
                .url("https://api.example/bookApp/selectObject")
                .post(body)
                .build();
        // enqueue runs these callbacks on a background thread, so each change to views or the
        // result list below is posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure shows the error footer with a tap-to-reload message; rows
                // already in the list stay.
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
                if (response.code() == 200) {
                    // The body is read once and parsed; the app-level statusCode inside it is
                    // checked separately from the HTTP code.
                    BookListItemModel bookListItemModel = new Gson().fromJson(response.body().string(), BookListItemModel.class);
                    if (bookListItemModel.getStatusCode() == 200) {
                        List<BookListItemModel.DataBean.ResultListBean> resultList = bookListItemModel.getData().getResultList();
                        if (resultList.size() != 0) {
                            // If a pull-down resets start to 0 while a page sent from 20 is
                            // pending, the late reply compares from 20 with start 0 and is
                            // ignored.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (from == start) {//刷新之后才到的旧请求结果不再加入
                                        // Advancing start here also stops two overlapping pull-ups
                                        // from 10 from appending one page twice: the first moves
                                        // start to 20, so the second fails the check.
                                        start += limits;
                                        resultListBeanList.addAll(resultList);
                                    }
                                    ll_error.setVisibility(View.GONE);
                                }
                            });
                        } else {
                            // An empty page at a non-zero offset means earlier pages exist and the
                            // end was reached; at offset 0 the query matched nothing, so the error
                            // footer says so.
                            if (start != 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //没有更多数据了
                                        Toast.makeText(SearchResultActivity.this, "没有更多数据了！", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(SearchResultActivity.this, "未查询到您要的书籍", Toast.LENGTH_SHORT).show();
                                        ll_error.setVisibility(View.VISIBLE);
                                        iv_error.setImageResource(R.mipmap.book_image);
                                        tv_error.setText("未查询到您要的书籍");
                                    }
                                });
                            }
                        }
                    } else if (bookListItemModel.getStatusCode() == 10) {
                        //用户Session过期,重新登录
                        SynUtils.outOfSession(SearchResultActivity.this);
                    } else {
                        // Any other app status shows the server's message both as a toast and on
                        // the error footer.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SearchResultActivity.this, bookListItemModel.getMessage(), Toast.LENGTH_SHORT).show();
                                ll_error.setVisibility(View.VISIBLE);
                                iv_error.setImageResource(R.mipmap.book_image);
                                tv_error.setText(bookListItemModel.getMessage());
                            }
                        });
                    }
                    // Posted after each branch's own runnable, so the main thread applies appended
                    // results before this adapter refresh; it runs for every HTTP 200 reply, the
                    // error statuses included.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bookListAdapter.updateData(resultListBeanList, search_text);
                        }
                    });
                } else {
                    // A non-200 reply is closed without reading its body, then reported on the
                    // footer the same way as a network failure.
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
}
