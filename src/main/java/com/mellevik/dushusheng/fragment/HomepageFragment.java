/*
 * Builds the home tab: a header with an advert banner and a category grid sits above a grid of
 * recommended books, with entry points to search, QR scanning and the audio player. onCreateView
 * creates the two lists, then runs initView, setListener and initData in that order, because the
 * listeners and requests use the views and adapters that the earlier steps set up. Each of the
 * three data requests posts an empty form through OkHttp and parses the body with Gson on the
 * callback thread. It touches views only through runOnUiThread, and only while the fragment still
 * has an activity. A status code of 10 in any response is passed to SynUtils.outOfSession.
 */
package com.mellevik.dushusheng.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.activity.AllClassiActivity;
import com.mellevik.dushusheng.activity.AudioPlayerActivity;
import com.mellevik.dushusheng.activity.BookDetailActivity;
import com.mellevik.dushusheng.activity.MainActivity;
import com.mellevik.dushusheng.activity.ScanActivity;
import com.mellevik.dushusheng.activity.SearchActivity;
import com.mellevik.dushusheng.adapter.ErrorPageAdapter;
import com.mellevik.dushusheng.adapter.HomeClassGridAdapter;
import com.mellevik.dushusheng.adapter.RecomBooksGridAdapter;
import com.mellevik.dushusheng.model.Advert;
import com.mellevik.dushusheng.model.BookInfoModel;
import com.mellevik.dushusheng.model.HotBookModel;
import com.mellevik.dushusheng.model.HotCategoryModel;
import com.mellevik.dushusheng.util.Glide2ImageLoader;
import com.mellevik.dushusheng.util.SynUtils;
import com.mellevik.dushusheng.view.HeaderGridView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HomepageFragment extends BaseFragment {
    /**
     * Permissions checked before the scanner opens; the array holds only the camera permission.
     */
    private String[] PERMISSIONS_STORAGE = {Manifest.permission.CAMERA};
    /**
     * Request code passed to requestPermissions when a permission is missing.
     */
    private final int REQUEST_EXTERNAL_STORAGE = 1;
    private ImageView iv_qrcode,iv_playing;
    private Banner banner;
    private RelativeLayout rl_search;
    private GridView gv_classify;
    private HeaderGridView gv_suggest_books;
    /**
     * Header layout holding the banner and the category grid. It is added as a header of the
     * recommended-books grid, not to the fragment layout.
     */
    private View headView;
    private HomeClassGridAdapter homeClassGridAdapter;
    private RecomBooksGridAdapter recomBooksGridAdapter;
    private ErrorPageAdapter errorPageAdapter;
    /**
     * Filled by the category response. Its last entry is treated as the link to all categories.
     */
    private List<HotCategoryModel.DataBean> listHotCategory;
    /**
     * Filled by the recommendation response. Grid positions map to it with an offset of 3.
     */
    private List<HotBookModel.DataBean> listHotBook;
    /**
     * Null until the advert response arrives, so banner taps before then do nothing.
     */
    private List<Advert.DataBean> adverts;
    /**
     * Frame animation on the playing icon, started or stopped in onResume to match the host's
     * audio state.
     */
    private AnimationDrawable animationDrawable;

    public HomepageFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_homepage, container, false);
        // The lists must exist before initData starts the requests, because the callbacks add to
        // them. Each new view starts them empty again.
        listHotCategory = new ArrayList<>();
        listHotBook = new ArrayList<>();

        initView(v);
        setListener();
        initData();

        return v;
    }

    @Override
    protected void initView(View v) {
        iv_playing = (ImageView) v.findViewById(R.id.iv_playing);
        iv_playing.setImageResource(R.drawable.play_animlist_white);
        // The drawable is kept so onResume can start it. It is stopped here so it stays still
        // until the audio state is known.
        animationDrawable = (AnimationDrawable) iv_playing.getDrawable();
        animationDrawable.stop();

        rl_search = (RelativeLayout) v.findViewById(R.id.rl_search);
        iv_qrcode = (ImageView) v.findViewById(R.id.iv_qrcode);
        gv_suggest_books = (HeaderGridView) v.findViewById(R.id.gv_suggest_books);
        // Inflated without a parent, so the banner and category grid below are looked up in this
        // header, not in v.
        headView = LayoutInflater.from(getActivity()).inflate(R.layout.homepage_head,null);
        banner = (Banner) headView.findViewById(R.id.banner);
        gv_classify = (GridView) headView.findViewById(R.id.gv_classify);
    }

    @Override
    protected void setListener() {
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                // Taps are ignored until adverts holds at least one item.
                if(adverts!=null && adverts.size()>0){
                    // Status 2 opens the advert's store link with ACTION_VIEW in whatever app
                    // handles it. Any other status opens the book detail screen, passing
                    // getVersion() as the bookId extra.
                    if(adverts.get(position).getStatus()==2){
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri advertUri = Uri.parse(adverts.get(position).getStoreOnlineUrl());
                        intent.setData(advertUri);
                        startActivity(intent);
                    }else {
                        Intent intent = new Intent(getActivity(), BookDetailActivity.class);
                        intent.putExtra("bookId",adverts.get(position).getVersion());
                        startActivity(intent);
                    }
                }
            }
        });
        iv_qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissions();
            }
        });
        rl_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });
        gv_classify.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the last cell reacts, opening the full category list; other cells do
                // nothing. With an empty list, size()-1 is -1, which no position matches.
                if(position == listHotCategory.size()-1){
                    Intent intent = new Intent(getActivity(),AllClassiActivity.class);
                    startActivity(intent);
                }
            }
        });
        gv_suggest_books.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listHotBook.size() == 0) {
                    return;//单列的暂无数据页，没有书可打开
                }
                // Positions are shifted down by 3 before indexing, so position 3 opens listHotBook
                // index 0 and position 5 opens index 2. The chosen book's fields are copied into a
                // BookInfoModel sent as the bookInfo extra.
                Intent intent = new Intent(getActivity(),BookDetailActivity.class);
                Bundle bundle = new Bundle();
                BookInfoModel bookInfoModel = new BookInfoModel();
                bookInfoModel.setId(listHotBook.get(position-3).getId());
                bookInfoModel.setAuthor(listHotBook.get(position-3).getAuthor());
                bookInfoModel.setFirstPageUrl(listHotBook.get(position-3).getFirstPageUrl());
                bookInfoModel.setIsAlreadyAdd(listHotBook.get(position-3).getIsAlreadyAdd());
                bookInfoModel.setName(listHotBook.get(position-3).getName());
                bookInfoModel.setNotes(listHotBook.get(position-3).getNotes());
                bundle.putSerializable("bookInfo",bookInfoModel);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        iv_playing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),AudioPlayerActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initData() {
        // The advert request goes first; its callback builds the banner on its own.
        initAdvertisingData();//获取更新广告数据
        // The adapter is created before its request is sent, because the callback calls
        // updateDataChanged on it.
        homeClassGridAdapter = new HomeClassGridAdapter(getActivity());
        getHomepageClassifyData();
        gv_classify.setAdapter(homeClassGridAdapter);
        // The header is attached before any adapter is set on the book grid. The adapter is set
        // later, in the recommendation callback.
        gv_suggest_books.addHeaderView(headView);
        recomBooksGridAdapter = new RecomBooksGridAdapter(getActivity());
        // recomBooksGridAdapter was created on the line above, so it exists before this request's
        // callback can use it.
        getRecommendData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Casts the host to MainActivity, so this fragment must be placed in that activity.
        if (((MainActivity)getActivity()).isAudioPlaying()){
            animationDrawable.start();
        }else {
            animationDrawable.stop();
        }
    }

    /**
     * Loads the recommended books. On success the grid switches to three columns with the book
     * adapter. If no books are held, it switches to one column with the empty-page adapter
     * instead. A network failure or a non-200 HTTP code leaves the grid as it was.
     */
    private void getRecommendData(){
        //推荐图书
        FormBody formBody = new FormBody.Builder().build();
        OkHttpClient client_book = new OkHttpClient();
        // Sends the logged-in user's cookie and id as headers.
        Request request_book = new Request.Builder().header("Cookie",SynUtils.getLoginUserCookie(getActivity())).header("userId",SynUtils.getLoginUserId(getActivity())).
                url("https://api.example/bookApp/selectHotBook").post(formBody).build();

        Call call_book = client_book.newCall(request_book);

        call_book.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.code()==200){
                    Gson gson_book = new Gson();
                    HotBookModel hotBookModel = gson_book.fromJson(response.body().string(),HotBookModel.class);
                    if (hotBookModel.getStatusCode() == 200){
                        List<HotBookModel.DataBean> data = hotBookModel.getData();
                        // Books are appended, so the list keeps any entries it already held.
                        if(data!=null && data.size()!=0){
                            listHotBook.addAll(data);
                        }
                        if(listHotBook.size()!=0){
                            if(getActivity()!=null){
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        gv_suggest_books.setNumColumns(3);
                                        gv_suggest_books.setAdapter(recomBooksGridAdapter);
                                        recomBooksGridAdapter.updateDataChanged(listHotBook);
                                    }
                                });
                            }
                        }else if(getActivity()!=null){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    gv_suggest_books.setNumColumns(1);
                                    errorPageAdapter = new ErrorPageAdapter(getActivity());
                                    gv_suggest_books.setAdapter(errorPageAdapter);
                                }
                            });
                        }
                    }
                    else if (hotBookModel.getStatusCode() == 10){
                        SynUtils.outOfSession(getActivity());
                    }
                }
                // Closed after both the success path and the non-200 path.
                response.close();
            }
        });
    }

    /**
     * Loads the category cells shown in the header grid. On success the adapter is refreshed with
     * listHotCategory even when the response had no items. Failures leave the grid unchanged.
     */
    private void getHomepageClassifyData(){
        //图书分类数据
        FormBody formBody = new FormBody.Builder().build();
        OkHttpClient client_class = new OkHttpClient();
        Request request_class = new Request.Builder().header("Cookie",SynUtils.getLoginUserCookie(getActivity())).header("userId",SynUtils.getLoginUserId(getActivity())).
                url("https://api.example/bookApp/selectHotCategorySub").post(formBody).build();

        Call call_class = client_class.newCall(request_class);

        call_class.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.code()==200){
                    Gson gson_class = new Gson();
                    HotCategoryModel hotCategoryModel = gson_class.fromJson(response.body().string(),HotCategoryModel.class);
                    if (hotCategoryModel.getStatusCode() == 200){
                        List<HotCategoryModel.DataBean> data = hotCategoryModel.getData();
                        if(data!=null && data.size()!=0){
                            // Appended, not replaced, so the last-cell check in the click listener
                            // uses the combined size.
                            listHotCategory.addAll(data);
                        }
                        if(getActivity()!=null){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    homeClassGridAdapter.updateDataChanged(listHotCategory);
                                }
                            });
                        }
                    }else if (hotCategoryModel.getStatusCode() == 10){
                        SynUtils.outOfSession(getActivity());
                    }
                }
                response.close();
            }
        });
    }

    /**
     * Builds one full image URL per advert by prefixing the image host to its relative path. The
     * URLs keep the order of adverts, so banner position i matches the adverts index i that the
     * click listener reads. Rotation advances every 5000 ms.
     */
    private void initAdvertsImage(){
        List<String> urls = new ArrayList<>();
        for(int i=0;i<adverts.size();i++){
            urls.add("http://img.example" + adverts.get(i).getUrl());
        }
        //设置banner样式
        banner.setBannerStyle(1);
        //设置Banner图片加载器
        banner.setImageLoader(new Glide2ImageLoader());
        //设置图片集合
        banner.setImages(urls);
        //设置banner动画效果
        banner.setBannerAnimation(Transformer.CubeOut);
        //设置自动轮播
        banner.isAutoPlay(true);
        //设置轮播时间
        banner.setDelayTime(5000);
        //设置指示器位置（当banner模式中有指示器时）
        banner.setIndicatorGravity(7);
        //banner设置方法全部调用完毕时最后调用
        banner.start();

    }

    /**
     * Loads the banner adverts. Unlike the other two requests, it sends only the cookie header.
     */
    private void initAdvertisingData(){
        //轮播广告数据
        FormBody formBody = new FormBody.Builder().build();
        OkHttpClient client_advert = new OkHttpClient();
        Request request_advert = new Request.Builder().header("Cookie",SynUtils.getLoginUserCookie(getActivity())).
                url("https://api.example/user/selectWheelImage").post(formBody).build();

        Call call_advert = client_advert.newCall(request_advert);

        call_advert.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.code()==200){
                    Gson gson_advert = new Gson();
                    Advert advert = gson_advert.fromJson(response.body().string(), Advert.class);
                    if (advert.getStatusCode() == 200){
                        // adverts is replaced, not appended. The banner is built only when the
                        // data is non-null.
                        adverts = advert.getData();
                        if(getActivity()!=null && adverts!=null){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    initAdvertsImage();
                                }
                            });
                        }
                    }
                    else if (advert.getStatusCode() == 10){
                        SynUtils.outOfSession(getActivity());
                    }
                }
                response.close();
            }
        });
    }

    /**
     * Opens the scanner only when every listed permission is already granted. The loop stops at
     * the first missing one. The request then covers the whole array, and the scanner is not
     * opened on that tap.
     */
    private void checkPermissions() {
        boolean missingPermission = false;
        for(int i=0;i<PERMISSIONS_STORAGE.length;i++){
            if (ActivityCompat.checkSelfPermission(getActivity(),PERMISSIONS_STORAGE[i]) != PackageManager.PERMISSION_GRANTED){
                missingPermission =true;
                break;
            }
        }
        if(missingPermission){
            ActivityCompat.requestPermissions(getActivity(),PERMISSIONS_STORAGE,REQUEST_EXTERNAL_STORAGE);
        }else {
            toScan();
        }
    }

    private void toScan() {
        Intent intent = new Intent(getActivity(), ScanActivity.class);
        startActivity(intent);
    }

}
