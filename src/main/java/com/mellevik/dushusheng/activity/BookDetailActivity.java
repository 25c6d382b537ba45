/*
 * Shows one book's details and its audio list. The book id comes either from an int "bookId" extra
 * or from a serialized BookInfoModel, which also fills the header before the server replies. A
 * POST fetches the detail, each audio entry is stored as a PlaylistAudioInfo record on the OkHttp
 * thread, and the header and list adapter are then filled on the UI thread. The activity is the
 * ServiceConnection for both the player and the download service: the player binder supplies the
 * audio id and position the adapter highlights, and the downloader binder is handed to the
 * adapter. A broadcast receiver refreshes the list when playback is prepared or a download
 * completes.
 */
package com.mellevik.dushusheng.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.adapter.BookDetailListAdapter;
import com.mellevik.dushusheng.model.AddShelfModel;
import com.mellevik.dushusheng.model.BookDetailModel;
import com.mellevik.dushusheng.model.BookInfoModel;
import com.mellevik.dushusheng.model.PlaylistAudioInfo;
import com.mellevik.dushusheng.service.AudioPlayerService;
import com.mellevik.dushusheng.service.DownloaderInterface;
import com.mellevik.dushusheng.service.FileDownLoadService;
import com.mellevik.dushusheng.service.MyPlayerInterface;
import com.mellevik.dushusheng.util.AppDialogUtil;
import com.mellevik.dushusheng.util.Constants;
import com.mellevik.dushusheng.util.SynUtils;
import com.zhy.autolayout.AutoLayoutActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BookDetailActivity extends AutoLayoutActivity implements ServiceConnection{

    private ImageView iv_back;
    private ImageView iv_addToBookShelf;
    private ImageView iv_share;
    private ListView lv_bookDetail;
    private ImageView iv_bookCover;
    private TextView tv_bookName;
    private TextView tv_authorName;
    private TextView tv_publisherName;
    private TextView tv_batchDownload;
    private TextView tv_audioCount;
    private RelativeLayout rl_bookIntro;
    private View headView;
    private View footView;
    private LinearLayout ll_error;
    private ImageView iv_error;
    private TextView tv_error;
    private List<BookDetailModel.DataBean.BookResourceListBean> bookResourceList = new ArrayList<>();
    private BookDetailListAdapter bookDetailListAdapter;
    private MyPlayerInterface myPlayer;//播放器
    private DownloaderInterface downloader;//下载器
    private BroadcastReceiver myReceiver = null;

    /**
     * -1 means no int id was passed, so the id is taken from the "bookInfo" extra instead.
     */
    private int bookId = -1;
    private BookInfoModel bookInfo;
    private BookDetailModel bookDetail;
    private boolean isSaved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);

        bookId = getIntent().getIntExtra("bookId",-1);
        if(bookId==-1){
            // Read only when the int extra is missing; its id replaces bookId after the views
            // exist.
            bookInfo = (BookInfoModel) getIntent().getExtras().getSerializable("bookInfo");
        }

        // The service is started as well as bound, so it keeps running after this activity
        // unbinds.
        Intent serviceIntent = new Intent(BookDetailActivity.this, AudioPlayerService.class);
        startService(serviceIntent);
        bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);

        // Must run before setListener and initBookInfo, which both use the view fields it assigns.
        initView();// 加载views
        setListener();

        if(bookInfo!=null){
            bookId = bookInfo.getId();
            // Fills the header from the passed model at once; initUI later overwrites it with
            // server data.
            initBookInfo();
        }
        // Needs bookId to be final here, because the request reads it when built.
        initBookDetail();

        // The same connection object is used for both bindings, and onServiceConnected tells them
        // apart by class name.
        Intent intent = new Intent(BookDetailActivity.this, FileDownLoadService.class);
        startService(intent);
        bindService(intent, this, Context.BIND_AUTO_CREATE);

        initBroadcastManager();
    }

    private void initBookInfo() {
        Glide.with(this).load("http://cdn.example"+bookInfo.getFirstPageUrl()).into(iv_bookCover);
        tv_bookName.setText(bookInfo.getName());
        tv_authorName.setText(bookInfo.getAuthor());
        tv_publisherName.setText(bookInfo.getPublish());
        if (bookInfo.getIsAlreadyAdd() == 0) {
            iv_addToBookShelf.setImageResource(R.mipmap.bookdetails_btn_join);
        } else {
            iv_addToBookShelf.setImageResource(R.mipmap.bookdetails_btn_ed);
        }
    }

    @Override
    protected void onResume() {
        // Refreshes the highlighted entry on return, for example after the player screen switched
        // tracks; skipped until the list has loaded and the player is bound.
        if (bookResourceList!=null && bookResourceList.size()>0 && myPlayer!=null){
            bookDetailListAdapter.upDateData(bookResourceList,myPlayer.getAudioId(),myPlayer.getCurrentPosition());
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        unbindService(this);
        // Pairs with the registration in initBroadcastManager during onCreate.
        unregisterReceiver(myReceiver);
        super.onDestroy();
    }

    private void initBookDetail() {

        // The id is sent both as a form field and in the query string.
        FormBody formBody = new FormBody.Builder()
                .add("id", String.valueOf(bookId))
                .build();

        Request request = new Request.Builder()
                .url(String.format("https://api.example/bookApp/checkObject?id=%s", bookId))
                .header("Cookie", SynUtils.getLoginUserCookie(BookDetailActivity.this))
                .header("userId",SynUtils.getLoginUserId(BookDetailActivity.this))
                .post(formBody)
                .build();
        OkHttpClient okHttpClient = new OkHttpClient();
        // OkHttp runs these callbacks on a background thread, so every view change below goes
        // through runOnUiThread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                BookDetailActivity.this.runOnUiThread(new Runnable() {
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
                // Two levels of status: the HTTP code, then the statusCode in the JSON body, where
                // 200 is success and 10 hands over to SynUtils.outOfSession.
                if (response.code() == 200) {
                    Gson gson = new Gson();
                    bookDetail = gson.fromJson(response.body().string(), BookDetailModel.class);
                    if (bookDetail.getStatusCode() == 200) {

                        // Cleared so list taps are ignored while the records are being rewritten.
                        isSaved = false;

                        bookResourceList = bookDetail.getData().getBookResourceList();
                        if (bookResourceList != null && bookResourceList.size() > 0) {
                            PlaylistAudioInfo audioInfo;
                            for (int i = 0; i < bookDetail.getData().getBookResourceList().size(); i++) {

                                //之前保存更新过该书籍的音频信息
                                audioInfo = PlaylistAudioInfo.findById(PlaylistAudioInfo.class, Long.valueOf(bookDetail.getData().getBookResourceList().get(i).getId()));
                                // findById returns null when no record has this audio id;
                                // otherwise the stored record is updated in place, so the audio id
                                // acts as the record's primary key and repeated loads do not
                                // duplicate rows.
                                if (audioInfo == null) {
                                    audioInfo = new PlaylistAudioInfo();
                                    audioInfo.setId((long) bookDetail.getData().getBookResourceList().get(i).getId());
                                }
                                audioInfo.setBookId(bookDetail.getData().getId());
                                audioInfo.setCoverUrl(bookDetail.getData().getFirstPageUrl());
                                audioInfo.setBookName(bookDetail.getData().getName());
                                audioInfo.setAuthorName(bookDetail.getData().getAuthor());
                                audioInfo.setPublisherName(bookDetail.getData().getPublish());
                                audioInfo.setAudioId(bookDetail.getData().getBookResourceList().get(i).getId());
                                audioInfo.setAudioName(bookDetail.getData().getBookResourceList().get(i).getName());
                                audioInfo.setUpdateTime(bookDetail.getData().getBookResourceList().get(i).getCrateTime());
                                // The server gives a relative path, which is prefixed with the
                                // same host used for cover images.
                                audioInfo.setAudioUrl("http://cdn.example" + bookDetail.getData().getBookResourceList().get(i).getSoundUrl());
                                audioInfo.setAudioSize(String.valueOf(bookDetail.getData().getBookResourceList().get(i).getPalySize()));
                                // playTime arrives as a string; a non-numeric value throws
                                // NumberFormatException here on the callback thread.
                                audioInfo.setAudioDuration(Integer.parseInt(bookDetail.getData().getBookResourceList().get(i).getPlayTime()));
                                // Index within the book, matching the "position" extra the item
                                // click sends to the player screen.
                                audioInfo.setInBookPosition(i);
                                audioInfo.save();
                            }

                            // Set only after every record is saved, so the player screen finds all
                            // entries for this book.
                            isSaved = true;

                            BookDetailActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    initUI();
                                }
                            });


                        } else {
                            // A successful reply with an empty or absent list shows the "no audio"
                            // message in the footer.
                            BookDetailActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ll_error.setVisibility(View.VISIBLE);
                                    iv_error.setImageResource(R.mipmap.book_image);
                                    tv_error.setText("没有相关音频");
                                }
                            });
                        }

                    } else if (bookDetail.getStatusCode() == 10) {
                        SynUtils.outOfSession(BookDetailActivity.this);
                    }
                } else {
                    // The body is not read on this path, so the response is closed explicitly.
                    response.close();
                    BookDetailActivity.this.runOnUiThread(new Runnable() {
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

    /**
     * Runs on the UI thread after a successful load and repaints the header from the server data.
     */
    private void initUI(){
        Glide.with(this).load("http://cdn.example"+bookDetail.getData().getFirstPageUrl()).into(iv_bookCover);
        tv_bookName.setText(bookDetail.getData().getName());
        tv_authorName.setText(bookDetail.getData().getAuthor());
        tv_publisherName.setText(bookDetail.getData().getPublish());
        if (bookDetail.getData().getIsAlreadyAdd() == 0) {
            iv_addToBookShelf.setImageResource(R.mipmap.bookdetails_btn_join);
        } else {
            iv_addToBookShelf.setImageResource(R.mipmap.bookdetails_btn_ed);
        }

        // Before the player is bound, -1 and 0 mean no entry is highlighted.
        bookDetailListAdapter.upDateData(bookResourceList, myPlayer != null ? myPlayer.getAudioId() : -1,
                myPlayer != null ? myPlayer.getCurrentPosition() : 0);

        // For a book with 12 entries this shows the update text with 12 in it.
        tv_audioCount.setText("已更新" + bookDetail.getData().getBookResourceList().size() + "条音频");
        // Hides the error footer that an earlier failed load may have shown.
        ll_error.setVisibility(View.GONE);
        iv_error.setVisibility(View.GONE);
        tv_error.setVisibility(View.GONE);
    }

    private void setListener() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ll_error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The footer error panel doubles as the retry button; the list is emptied before
                // the new request.
                bookResourceList.clear();
                initBookDetail();
            }
        });
        iv_addToBookShelf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isAlreadyAdd 1 means the book is already on the shelf, so tapping does nothing.
                if (bookDetail != null && bookDetail.getData().getIsAlreadyAdd() != 1) {
                    addToBookShelf();
                }
            }
        });
        tv_batchDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bookDetail != null && bookDetail.getData().getBookResourceList().size() > 0) {
                    Intent intent = new Intent(BookDetailActivity.this, MultiTaskDownloadActivity.class);
                    Bundle bundle = new Bundle();
                    // The whole detail model is passed so the batch screen needs no second
                    // request.
                    bundle.putSerializable("bookDetail", bookDetail);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        lv_bookDetail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header view, so tapping position 3 opens the player at
                // resource index 2; isSaved ensures the stored records exist.
                if (position > 0 && bookDetail != null && bookDetail.getData().getBookResourceList().size() > 0 && isSaved) {
                    Intent intent = new Intent(BookDetailActivity.this, AudioPlayerActivity.class);
                    intent.putExtra("bookId",bookDetail.getData().getId());
                    intent.putExtra("position",position - 1);
                    startActivity(intent);
                }
            }
        });
        rl_bookIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bookDetail != null) {
                    Intent intent = new Intent(BookDetailActivity.this, BookIntroductionActivity.class);
                    intent.putExtra("notes", bookDetail.getData().getNotes());
                    startActivity(intent);
                }
            }
        });

        iv_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bookDetail!=null){
                    // Title is the book name, the description is author and publisher on two
                    // lines, then cover and page URL; the dialog's click callback does nothing.
                    AppDialogUtil.showShareDialog(BookDetailActivity.this, bookDetail.getData().getName(),
                            "作者 " + bookDetail.getData().getAuthor() + "\n出版社 " + bookDetail.getData().getPublish(),
                            "http://cdn.example" + bookDetail.getData().getFirstPageUrl(),
                            bookDetail.getData().getH5Url(), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            });
                }
            }
        });
    }

    /**
     * Loads every stored record for bookId and deletes each whose audioId is absent from the given
     * list; with stored ids 5, 6, 7 and list ids 5, 7, only 6 is deleted.
     */
    private void deleteInvalidAudioInfo(int bookId, List<BookDetailModel.DataBean.BookResourceListBean> bookResourceList) {
        List<PlaylistAudioInfo> audioInfoList = PlaylistAudioInfo.find(PlaylistAudioInfo.class, "book_id = " + bookId);
        if (audioInfoList != null && audioInfoList.size() > 0) {
            boolean isInvalid = true;
            for (int i = 0; i < audioInfoList.size(); i++) {
                // Reset for each stored record, so one match does not carry over to the next.
                isInvalid = true;
                checkbook:
                for (int j = 0; j < bookResourceList.size(); j++) {
                    if (audioInfoList.get(i).getAudioId() == bookResourceList.get(j).getId()) {
                        isInvalid = false;
                        // The label targets the inner loop, so this acts like a plain break and
                        // the outer scan continues.
                        break checkbook;
                    }
                }
                if (isInvalid) {
                    audioInfoList.get(i).delete();
                }
            }
        }
    }

    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        lv_bookDetail = (ListView) findViewById(R.id.lv_bookDetail);

        // The header holds the book info and actions, so the list rows start at position 1.
        headView = LayoutInflater.from(this).inflate(R.layout.head_book_detail, null);
        iv_bookCover = (ImageView) headView.findViewById(R.id.iv_bookCover);
        tv_bookName = (TextView) headView.findViewById(R.id.tv_bookName);
        tv_authorName = (TextView) headView.findViewById(R.id.tv_authorName);
        tv_publisherName = (TextView) headView.findViewById(R.id.tv_publisherName);
        iv_addToBookShelf = (ImageView) headView.findViewById(R.id.iv_addToBookShelf);
        rl_bookIntro = (RelativeLayout) headView.findViewById(R.id.rl_bookIntro);
        tv_audioCount = (TextView) headView.findViewById(R.id.tv_audioCount);
        tv_batchDownload = (TextView) headView.findViewById(R.id.tv_batchDownload);
        iv_share = (ImageView) findViewById(R.id.iv_share);


        // The adapter starts with the initial empty list and no highlighted audio id.
        bookDetailListAdapter = new BookDetailListAdapter(bookResourceList, -1,this);
        lv_bookDetail.setAdapter(bookDetailListAdapter);
        lv_bookDetail.addHeaderView(headView);

        // The footer hosts the error panel that load failures make visible.
        footView = LayoutInflater.from(this).inflate(R.layout.error_page, null);
        ll_error = (LinearLayout) footView.findViewById(R.id.ll_error);
        iv_error = (ImageView) footView.findViewById(R.id.iv_error);
        tv_error = (TextView) footView.findViewById(R.id.tv_error);
        lv_bookDetail.addFooterView(footView);
    }

    /**
     * Posts bookId to the shelf endpoint; on success only the icon changes, and a failed call
     * changes nothing.
     */
    private void addToBookShelf() {
        FormBody formBody = new FormBody.Builder()
                .add("bookId", String.valueOf(bookId))
                .build();

        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .header("Cookie", SynUtils.getLoginUserCookie(BookDetailActivity.this))
                .header("userId",SynUtils.getLoginUserId(BookDetailActivity.this))
                .url("https://api.example/bookApp/addBookshelves").post(formBody).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    Gson gson = new Gson();
                    AddShelfModel addShelfModel = gson.fromJson(response.body().string(), AddShelfModel.class);
                    if (addShelfModel.getStatusCode() == 200) {
                        //添加成功更新UI
                        BookDetailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                iv_addToBookShelf.setImageResource(R.mipmap.bookdetails_btn_ed);
                            }
                        });
                    } else if (addShelfModel.getStatusCode() == 10) {
                        SynUtils.outOfSession(BookDetailActivity.this);
                    }
                }
                // Closed on every onResponse path, after the body has been read when the code was
                // 200.
                response.close();
            }
        });
    }

    private void initBroadcastManager() {
        myReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Completion is received but needs no change here.
                if (action.equals(Constants.ACTION_PLAYER_COMPLETION)) {

                } else if (action.equals(Constants.ACTION_PLAYER_PREPARED)) {
                    // On prepared, the player now reports the new audio id, so the highlight moves
                    // to it.
                    if (myPlayer != null && bookResourceList.size()>0){
                        bookDetailListAdapter.upDateData(bookResourceList,myPlayer.getAudioId(),myPlayer.getCurrentPosition());
                    }
                } else if (action.equals(Constants.ACTION_DOWNLOADER_COMPLETION)) {
                    // Redraws rows so the adapter can show new download state through its
                    // downloader.
                    bookDetailListAdapter.notifyDataSetChanged();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.ACTION_PLAYER_COMPLETION);
        intentFilter.addAction(Constants.ACTION_PLAYER_PREPARED);
        intentFilter.addAction(Constants.ACTION_DOWNLOADER_COMPLETION);
        registerReceiver(myReceiver, intentFilter);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Short class names are relative to the app package, which is how the two bindings are
        // told apart.
        if (".service.AudioPlayerService".equals(componentName.getShortClassName())) {
            myPlayer = (MyPlayerInterface) iBinder;
        } else if (".service.FileDownLoadService".equals(componentName.getShortClassName())) {
            downloader = (DownloaderInterface) iBinder;
            // The adapter needs the downloader to show each entry's download state, and only gets
            // it once this binding connects.
            bookDetailListAdapter.setDownloader(downloader);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    }
    private void showShare() {

    }
}
