/*
 * Shows the user's bookshelf as a grid. Each time the fragment becomes visible, it posts a request
 * with the login cookie and user id headers, replaces listBook with the returned books, and
 * toggles the empty-text view. listBook is the one list shared by the network update and the click
 * handler, so a tapped position is looked up there and copied into a BookInfoModel for
 * BookDetailActivity. The list is touched only on the UI thread, and an update is dropped once the
 * fragment has no activity.
 */
package com.mellevik.dushusheng.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.activity.BookDetailActivity;
import com.mellevik.dushusheng.adapter.RecomBooksGridAdapter;
import com.mellevik.dushusheng.model.BookInfoModel;
import com.mellevik.dushusheng.model.HotBookModel;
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
 * 书架
 */
public class BookshelfFragment extends BaseFragment {
    private GridView gv_bookshelf;
    private TextView tv_empty;
    private RecomBooksGridAdapter bookshelfAdapter;
    /**
     * Backs both the adapter contents and the click lookups; it is cleared and refilled in place
     * on each successful load.
     */
    private List<HotBookModel.DataBean> listBook = new ArrayList<>();

    /**
     * Empty public constructor, so the framework can recreate the fragment.
     */
    public BookshelfFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bookshelf, container, false);
        initView(v);
        setListener();
        return v;
    }

    @Override
    protected void initView(View v) {
        gv_bookshelf = (GridView) v.findViewById(R.id.gv_bookshelf);
        tv_empty = (TextView) v.findViewById(R.id.tv_empty);
        bookshelfAdapter = new RecomBooksGridAdapter(getActivity());
        gv_bookshelf.setAdapter(bookshelfAdapter);
    }

    @Override
    protected void setListener() {
        gv_bookshelf.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Builds a serializable BookInfoModel from the tapped book and passes it under the
                // "bookInfo" key; the position indexes listBook, the list last handed to the
                // adapter.
                Intent intent = new Intent(getActivity(), BookDetailActivity.class);
                Bundle bundle = new Bundle();
                BookInfoModel bookInfoModel = new BookInfoModel();
                bookInfoModel.setId(listBook.get(position).getId());
                bookInfoModel.setAuthor(listBook.get(position).getAuthor());
                bookInfoModel.setFirstPageUrl(listBook.get(position).getFirstPageUrl());
                bookInfoModel.setIsAlreadyAdd(listBook.get(position).getIsAlreadyAdd());
                bookInfoModel.setName(listBook.get(position).getName());
                bookInfoModel.setNotes(listBook.get(position).getNotes());
                bundle.putSerializable("bookInfo", bookInfoModel);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        //MainActivity用show/hide切换页签，隐藏时不加载
        if (!isHidden()) {
            getBookshelfData();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Together with onResume, this reloads whenever the tab is shown: onResume covers
        // returning to the activity, and onHiddenChanged covers switching tabs while the activity
        // is resumed.
        if (!hidden) {
            getBookshelfData();
        }
    }

    /**
     * Posts an empty form, so the user is identified by the cookie and userId headers; failures
     * are ignored and the grid keeps its previous contents.
     */
    private void getBookshelfData() {
        FormBody formBody = new FormBody.Builder().build();
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().header("Cookie", SynUtils.getLoginUserCookie(getActivity())).header("userId", SynUtils.getLoginUserId(getActivity())).
                url("https://api.example/bookApp/selectBookshelves").post(formBody).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    Gson gson = new Gson();
                    final HotBookModel bookshelfModel = gson.fromJson(response.body().string(), HotBookModel.class);
                    if (bookshelfModel.getStatusCode() == 200) {
                        // The response can arrive after the fragment is detached, when
                        // getActivity() returns null; the update is then dropped.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listBook.clear();
                                    // A null data field empties the shelf; for example, 0 books
                                    // makes tv_empty VISIBLE and 3 books makes it GONE.
                                    if (bookshelfModel.getData() != null) {
                                        listBook.addAll(bookshelfModel.getData());
                                    }
                                    bookshelfAdapter.updateDataChanged(listBook);
                                    tv_empty.setVisibility(listBook.size() == 0 ? View.VISIBLE : View.GONE);
                                }
                            });
                        }
                    } else if (bookshelfModel.getStatusCode() == 10) {
                        // Status 10 is passed to SynUtils.outOfSession.
                        SynUtils.outOfSession(getActivity());
                    }
                }
            }
        });
    }
}
