/*
 * Search entry screen where the user types a query or taps a hot word or history label. Each of
 * these paths opens SearchResultActivity with the text under "search_text". History is a per-user
 * list of strings kept as JSON in the "dataInfo" SharedPreferences under the login user id. It is
 * loaded into keyList in onCreate, edited in memory as searches happen, and written back in
 * onDestroy. Hot words are fetched once per creation with an asynchronous POST and laid out in a
 * second FlowLayout, and touches outside the focused EditText close the soft keyboard.
 */
package com.mellevik.dushusheng.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.model.HotKeyWordModel;
import com.mellevik.dushusheng.util.SynUtils;
import com.mellevik.dushusheng.view.FlowLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SearchActivity extends BaseActivity {

    private ImageView iv_back;
    private EditText et_Search;
    private LinearLayout ll_delete_search_history;
    private FlowLayout historyFlowLayout;
    private LayoutInflater mInflater;
    /**
     * In-memory history, newest first; it is the source both for the history labels and for what
     * onDestroy saves.
     */
    private List<String> keyList;
    private SharedPreferences dataSP;
    private SharedPreferences.Editor editor;
    /**
     * Key under which this user's history JSON is stored.
     */
    private String userId;
    private List<HotKeyWordModel.DataBean> listHotKey;
    private FlowLayout hotKeyFlowLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setColor(this, getResources().getColor(R.color.popup_hide_word));
        userId = SynUtils.getLoginUserId(SearchActivity.this);
        dataSP = getSharedPreferences("dataInfo", MODE_PRIVATE);
        editor = dataSP.edit();
        // Loads history before initData draws it; getKeyList needs dataSP and userId, which are
        // set just above.
        getKeyList();
        mInflater = LayoutInflater.from(this);
        initView();
        getHotKeys();
        setListener();
        // Runs after initView so that historyFlowLayout already exists.
        initData();
    }

    /**
     * Starts keyList as an empty list and replaces it only when stored JSON is present and
     * non-empty.
     */
    private void getKeyList() {
        keyList = new ArrayList<>();
        String keyListJson = dataSP.getString(userId, null);
        // 清空历史记录时保存的是空字符串
        if (keyListJson == null || "".equals(keyListJson)) {
            return;
        }
        Gson g = new Gson();
        keyList = g.fromJson(keyListJson, new TypeToken<List<String>>() {
        }.getType());
    }

    @Override
    protected void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        et_Search = (EditText) findViewById(R.id.et_Search);
        ll_delete_search_history = (LinearLayout) findViewById(R.id.ll_delete_search_history);
        historyFlowLayout = (FlowLayout) findViewById(R.id.id_flowlayout);
        hotKeyFlowLayout = (FlowLayout) findViewById(R.id.id_flowlayout2);
    }

    @Override
    protected void setListener() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ll_delete_search_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the memory list, the stored value and the drawn labels together; the
                // empty string is what getKeyList treats as no history.
                keyList.clear();
                editor.putString(userId, "");
                editor.commit();
                historyFlowLayout.removeAllViews();
            }
        });

        et_Search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Accepts the keyboard's search action or a hardware Enter key-down; keyEvent can
                // be null, hence the check.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    // Empty input is consumed without searching or recording it.
                    if (!"".equals(et_Search.getText().toString())) {
                        Intent intent = new Intent(SearchActivity.this, SearchResultActivity.class);
                        intent.putExtra("search_text", et_Search.getText().toString());
                        startActivity(intent);
                        // Recorded after the launch, so the history view is rebuilt with this
                        // query first.
                        addToSearchHistory();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Sends an empty form POST; failures are ignored, which leaves the hot word area empty.
     */
    private void getHotKeys() {
        RequestBody formBody = new FormBody.Builder()
                .build();

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .header("Cookie", SynUtils.getLoginUserCookie(SearchActivity.this))
                .url("https://api.bookapp.example/bookApp/selectHotWord")
                .post(formBody)
                .build();

        client.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Gson gson = new Gson();
                        HotKeyWordModel hotKeyWordModel = gson.fromJson(response.body().string(), HotKeyWordModel.class);
                        if (hotKeyWordModel.getStatusCode() == 200) {
                            listHotKey = hotKeyWordModel.getData();
                            final List<String> list = new ArrayList<String>();
                            // Only the names of the returned entries become labels.
                            for (int i = 0; i < listHotKey.size(); i++) {
                                list.add(listHotKey.get(i).getName());
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    initHotKeyWords(list);
                                }
                            });
                        } else if (hotKeyWordModel.getStatusCode() == 10) {
                            SynUtils.outOfSession(SearchActivity.this);
                        }
                    }
                });
    }

    /**
     * Appends one label per word; tapping one searches for it and copies it into the box, but
     * unlike history labels it does not add the word to history.
     */
    private void initHotKeyWords(List<String> list) {
        for (int i = 0; i < list.size(); i++) {
            LinearLayout layout = (LinearLayout) mInflater.inflate(
                    R.layout.search_label_tv, hotKeyFlowLayout, false);
            final TextView tv = (TextView) layout.findViewById(R.id.tv_search_label);
            tv.setText(list.get(i));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SearchActivity.this, SearchResultActivity.class);
                    intent.putExtra("search_text", tv.getText().toString());
                    startActivity(intent);
                    et_Search.setText(tv.getText().toString());
                }
            });
            hotKeyFlowLayout.addView(layout);
        }
    }

    private void initData() {
        // Draws at most the first 12 history entries without trimming keyList: with 15 entries, 12
        // labels appear and all 15 are kept.
        for (int i = 0; i < (keyList.size() <= 12 ? keyList.size() : 12); i++) {
            LinearLayout layout = (LinearLayout) mInflater.inflate(
                    R.layout.search_label_tv, historyFlowLayout, false);
            final TextView tv = (TextView) layout.findViewById(R.id.tv_search_label);
            tv.setText(keyList.get(i));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SearchActivity.this, SearchResultActivity.class);
                    intent.putExtra("search_text", tv.getText().toString());
                    startActivity(intent);
                    et_Search.setText(tv.getText().toString());
                    // Setting the text first lets addToSearchHistory move this entry to the front.
                    addToSearchHistory();
                }
            });
            historyFlowLayout.addView(layout);
        }
    }

    /**
     * Reads the current box text, removes the first equal entry, puts the text at index 0 and
     * redraws; for example, [b, a, c] with "a" becomes [a, b, c].
     */
    private void addToSearchHistory() {
        String s = et_Search.getText().toString();
        if (!"".equals(s)) {
            //若关键字已存在则先移除，再添加到最前面
            for (int i = 0; i < keyList.size(); i++) {
                if (s.equals(keyList.get(i))) {
                    keyList.remove(i);
                    break;
                }
            }
            keyList.add(0, s);
            // Redraws from scratch, since initData only appends.
            historyFlowLayout.removeAllViews();
            //调用初始化表格的方法
            initData();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Checks only on finger down; the event is always passed on, so the touched view still
        // receives it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 获得当前得到焦点的View
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                hideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isShouldHideInput(View v, MotionEvent event) {
        // Only a focused EditText can trigger hiding, when the touch falls outside its window
        // bounds; for example, left 20, top 100, width 300 and height 50 give right 320 and bottom
        // 150, so a touch at x 400 returns true.
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    private void hideSoftInput(IBinder token) {
        // A null token means there is no window to hide the keyboard from.
        if (token != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onDestroy() {
        // Saves keyList as JSON under the user id before teardown, including entries beyond the 12
        // shown.
        Gson g = new Gson();
        String keyListJson = g.toJson(keyList);
        editor.putString(userId, keyListJson);
        editor.commit();
        super.onDestroy();
    }
}
