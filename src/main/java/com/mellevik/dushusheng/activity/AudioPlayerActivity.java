/*
 * Audio playback screen that starts and binds a player service and a download service, then builds
 * its UI once the player binding arrives. onServiceConnected decides whether to load the book's
 * audio list from the database or reuse the list the player already holds. Broadcasts from both
 * services drive later updates: the prepared event runs initPlayerUI, which also starts a
 * progress-polling thread, while download events refresh the download label for the current audio
 * only. Binding is asynchronous, so views and listeners are set up in onCreate before myPlayer
 * exists, and most handlers check myPlayer for null.
 */
package com.mellevik.dushusheng.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.model.DownloadInfoModel;
import com.mellevik.dushusheng.model.PlaylistAudioInfo;
import com.mellevik.dushusheng.service.AudioPlayerService;
import com.mellevik.dushusheng.service.DownloaderInterface;
import com.mellevik.dushusheng.service.FileDownLoadService;
import com.mellevik.dushusheng.service.MyPlayerInterface;
import com.mellevik.dushusheng.util.Constants;
import com.mellevik.dushusheng.util.FileUtils;
import com.mellevik.dushusheng.util.NetWorkUtils;
import com.mellevik.dushusheng.util.SynUtils;
import com.mellevik.dushusheng.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**音频播放页面*/
public class AudioPlayerActivity extends BaseActivity implements ServiceConnection {

    /**
     * Holds the most recently started progress poller; initPlayerUI replaces it each time, and
     * earlier pollers end on their own when their loop condition fails.
     */
    private Thread thread = null;
    /**
     * Registered in initBroadcastManager and unregistered in onDestroy, so it lives exactly as
     * long as the screen.
     */
    private BroadcastReceiver myReceiver = null;

    /**
     * Database record of the audio now loaded in the player, read by id in initPlayerUI and
     * re-read before a download; null until that lookup finds a record.
     */
    private PlaylistAudioInfo audioInfo;
    /**
     * Set only in onServiceConnected; null until the player binding completes, which is why click
     * handlers test it first.
     */
    private MyPlayerInterface myPlayer;
    private DownloaderInterface downloader;

    private ImageView iv_back;//自定义ActionBar   左侧返回
    private ImageView iv_list;//自定义ActionBar   右侧播放列表
    private TextView tv_title;//自定义ActionBar   正在播放xx/总共xx首

    private ImageView iv_bookCover;//专辑封面
    private TextView tv_bookName;//专辑名称
    private TextView tv_authorName;//作者名称
    private SeekBar seekBar;//进度条
    private ImageView iv_play;//播放按钮
    private ImageView iv_last;//上一首
    private ImageView iv_next;//下一首
    private RelativeLayout rl_downloadState;//下载按钮
    private TextView tv_downloadState;
    private ImageView iv_download;
    private ImageView iv_downloaded;
    private TextView tv_currentDuration;//当前已播放听了多久
    private TextView tv_allDuration;//总时长

    /**
     * Loaded by initAudioPaths and ordered by in_book_position, so a list index lines up with the
     * position passed in the intent.
     */
    private List<PlaylistAudioInfo> audioInfos = new ArrayList<>();

    /**
     * -1 means the intent carried no book, and initAudioPaths then falls back to the last book
     * stored in preferences.
     */
    private int bookId;//专辑id,用于获取数据库内容

    private int position;//音频在当前专辑的位置

    /**
     * Used as the SharedPreferences file name that holds the last played book id.
     */
    private String userId = "userId";//用户id,用于获取数据库对象

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each service is started before it is bound, so it keeps running after onDestroy unbinds
        // it; both bindings share this activity as the connection and are told apart in
        // onServiceConnected. initView must run before setListener because the listeners attach to
        // the views it looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        bookId = getIntent().getIntExtra("bookId",-1);
        position = getIntent().getIntExtra("position",0);
        Intent playerIntent = new Intent(this, AudioPlayerService.class);
        startService(playerIntent);
        bindService(playerIntent, this,Context.BIND_AUTO_CREATE);//开启并绑定播放器服务

        Intent downloaderIntent = new Intent(this, FileDownLoadService.class);
        startService(downloaderIntent);
        bindService(downloaderIntent, this,Context.BIND_AUTO_CREATE);//开启并绑定下载器服务
        initView();
        setListener();
        initBroadcastManager();
    }

    /**
     * Two paths: with no book id it restores the last book from preferences and lets the player
     * rebuild its own history; otherwise it turns on auto-play and jumps to the requested
     * position. For bookId 7 the query is "book_id = 7". If preferences hold no id either, bookId
     * stays -1 and the query runs with -1.
     */
    private void initAudioPaths(boolean isChangeBook) {
        if(bookId==-1){
            SharedPreferences userSettings = getSharedPreferences(userId, Context.MODE_PRIVATE);
            bookId = userSettings.getInt(Constants.PLAYER_BOOK_ID,-1);
            audioInfos = PlaylistAudioInfo.find(PlaylistAudioInfo.class,"book_id = "+bookId,null,null,"in_book_position",null);
            myPlayer.setAudioList(audioInfos);
            myPlayer.initHistory();
        }else {
            audioInfos = PlaylistAudioInfo.find(PlaylistAudioInfo.class,"book_id = "+bookId,null,null,"in_book_position",null);
            myPlayer.setAutoPlay(true);
            myPlayer.setAudioList(audioInfos);
            myPlayer.setPlayPosition(position,isChangeBook);
        }
    }

    /**
     * Dispatches service broadcasts by action string; the completion action is received but
     * nothing is done with it.
     */
    private void initBroadcastManager() {
        myReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action.equals(Constants.ACTION_PLAYER_COMPLETION)){
                    //用于处理播放完成广播，暂未处理

                }else if(action.equals(Constants.ACTION_PLAYER_PREPARED)){
                    // The player reports it is prepared, so duration and position are now valid
                    // for the UI.
                    initPlayerUI();
                }else if(action.equals(Constants.ACTION_PLAYER_NOTICE)){
                    // Mobile-data playback warning: continuing turns the warning off and asks the
                    // player to prepare again, while declining closes the screen.
                    new AlertDialog.Builder(AudioPlayerActivity.this)
                            .setTitle("提示")
                            .setMessage("非WiFi网络播放可能会产生流量费用,继续播放?")
                            .setPositiveButton("土豪请继续", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SynUtils.setPlayerNeedWarn(AudioPlayerActivity.this,false);
                                    myPlayer.prepareAsync();
                                }
                            })
                            .setNegativeButton("等会再听", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                }else if(action.equals(Constants.ACTION_DOWNLOADER_PROGRESS)){
                    // The -2 default keeps an intent without an audio id from matching the current
                    // audio, even when the player reports -1.
                    if(myPlayer!=null&&intent.getIntExtra("audioId",-2)==myPlayer.getAudioId())
                        tv_downloadState.setText(intent.getStringExtra("percent"));
                }else if(action.equals(Constants.ACTION_DOWNLOADER_COMPLETION)){
                    if(myPlayer!=null&&intent.getIntExtra("audioId",-2)==myPlayer.getAudioId()){
                        tv_downloadState.setText("已下载");
                        iv_downloaded.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(Constants.ACTION_PLAYER_COMPLETION);
        myIntentFilter.addAction(Constants.ACTION_PLAYER_PREPARED);
        myIntentFilter.addAction(Constants.ACTION_PLAYER_NOTICE);
        myIntentFilter.addAction(Constants.ACTION_DOWNLOADER_COMPLETION);
        myIntentFilter.addAction(Constants.ACTION_DOWNLOADER_PROGRESS);
        registerReceiver(myReceiver, myIntentFilter);
    }

    @Override
    protected void setListener() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        iv_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the playlist only when the bound player already has tracks; if the player
                // isn't bound yet the tap does nothing.
                if(myPlayer!=null){
                    if(myPlayer.getAudioList().size()>0){
                        Intent intent =  new Intent(AudioPlayerActivity.this, PlaylistActivity.class);
                        startActivity(intent);
                    }else {
                        Toast.makeText(AudioPlayerActivity.this,"没有播放过任何音乐",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        iv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(myPlayer!=null){
                    if(myPlayer.getAudioList()!=null&&myPlayer.getAudioList().size()>0){
                        myPlayer.setAutoPlay(true);
                        // Pausing only swaps the button icon, whereas resuming runs the full
                        // initPlayerUI, which starts a new poller because the previous one ended
                        // at the pause.
                        if(myPlayer.isPlaying()){
                            myPlayer.pause();
                            updatePlayerBtnUI();
                        }else{
                            myPlayer.play();
                            initPlayerUI();
                        }
                    }
                }
            }
        });
        iv_last.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(myPlayer!=null){
                    if(myPlayer.getAudioList()!=null&&myPlayer.getAudioList().size()>0){
                        myPlayer.setAutoPlay(true);
                        myPlayer.last();
                        // The title shows a 1-based index: position 0 in a 12-track list reads as
                        // 1/12.
                        tv_title.setText("正在播放"+(myPlayer.getPlayPosition()+1)+"/"+myPlayer.getAudioList().size());
                    }
                }
            }
        });
        iv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(myPlayer!=null){
                    if(myPlayer.getAudioList()!=null&&myPlayer.getAudioList().size()>0){
                        myPlayer.setAutoPlay(true);
                        myPlayer.next();
                        tv_title.setText("正在播放"+(myPlayer.getPlayPosition()+1)+"/"+myPlayer.getAudioList().size());
                    }
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player; the poller's setProgress calls also land here,
                // which is how the elapsed-time label refreshes every 200 ms.
                if(fromUser){
                    myPlayer.seekTo(progress);
                }
                tv_currentDuration.setText(TimeUtils.millis2MSString(myPlayer.getCurrentPosition()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        rl_downloadState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(audioInfo!=null){
                    // Re-reads the record because a finished download stores the file path in the
                    // database, and the cached audioInfo may predate it. A download starts only
                    // when no path is recorded, targeting a file path built from the player's book
                    // id and audio id.
                    PlaylistAudioInfo saved = PlaylistAudioInfo.findById(PlaylistAudioInfo.class, audioInfo.getId());
                    if(saved!=null) audioInfo = saved;//下载完成时路径已存入数据库
                    if(audioInfo.getAudioPath()==null||audioInfo.getAudioPath().length()==0){//没有下载，则去下载
                        downLoadFile(myPlayer.getAudioId(),audioInfo.getAudioUrl(),FileUtils.getAudioFilePath(myPlayer.getBookId(),myPlayer.getAudioId()));
                    }
                }
            }
        });
    }

    /**
     * WiFi downloads start at once and no network only shows a toast. On mobile, the dialog
     * appears only when the user setting disallows mobile downloads and the downloader's
     * isNeverNoticed flag is true. Accepting clears that flag, so later mobile downloads skip the
     * dialog and only show a toast; declining sets it, so the dialog returns next time.
     */
    private void downLoadFile(final int audioId, final String downLoadUrl, final String filePath) {
        if(NetWorkUtils.getNetworkType(this).equals(NetWorkUtils.NetworkType.NETWORK_WIFI)){//当前正在WIFI网络
            downloader.downloadSingleFile(new DownloadInfoModel(audioId,downLoadUrl,filePath));
        }else if(NetWorkUtils.getNetworkType(this).equals(NetWorkUtils.NetworkType.NETWORK_MOBILE)){
            if(SynUtils.isUserAllowFlowDownload(this)  || !downloader.isNeverNoticed()){
                Toast.makeText(this,"未连接WiFi,请注意流量消耗",Toast.LENGTH_LONG).show();
                downloader.setNeverNoticed(false);
                downloader.downloadSingleFile(new DownloadInfoModel(audioId,downLoadUrl,filePath));
            }else{
                new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("非WiFi网络下载可能会产生流量费用,继续下载?")
                        .setPositiveButton("继续下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloader.setNeverNoticed(false);
                                downloader.downloadSingleFile(new DownloadInfoModel(audioId,downLoadUrl,filePath));
                            }
                        })
                        .setNegativeButton("取消下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloader.setNeverNoticed(true);
                            }
                        })
                        .show();
            }
        }else {//如果没有网络,则不做处理
            Toast.makeText(this,"请检查网络连接",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_list = (ImageView) findViewById(R.id.iv_list);
        tv_title = (TextView) findViewById(R.id.tv_title);

        iv_bookCover = (ImageView) findViewById(R.id.iv_bookCover);
        tv_bookName = (TextView) findViewById(R.id.tv_bookName);
        tv_authorName = (TextView) findViewById(R.id.tv_authorName);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        iv_play = (ImageView) findViewById(R.id.iv_play);
        iv_last = (ImageView) findViewById(R.id.iv_last);
        iv_next = (ImageView) findViewById(R.id.iv_next);
        rl_downloadState = (RelativeLayout) findViewById(R.id.rl_downloadState);
        tv_downloadState = (TextView) findViewById(R.id.tv_downloadState);
        iv_download = (ImageView) findViewById(R.id.iv_download);
        iv_downloaded = (ImageView) findViewById(R.id.iv_downloaded);
        tv_currentDuration = (TextView) findViewById(R.id.tv_currentDuration);
        tv_allDuration = (TextView) findViewById(R.id.tv_allDuration);
    }

    //播放期间不断读取播放器的当前位置，更新进度条
    private class SeekBarThread implements Runnable{
        /**
         * Runs on a background thread and pushes progress to the UI thread every 200 ms. The loop
         * ends as soon as playback pauses or stops, or the screen is destroyed, so a new poller has
         * to be started after resuming.
         */
        @Override
        public void run() {
            // The condition is re-checked before every pass, so pausing, stopping or destroying
            // the screen ends the poller within about 200 ms.
            while (myPlayer!=null&&myPlayer.isPlaying()&&!isDestroyed()){
                try {
                    // Views may only be touched on the UI thread, so each progress update is
                    // posted there, while the loop itself runs on the background thread.
                    runOnUiThread(new Runnable(){//在这里进行UI操作，将SeekBar的进度改变，这两句相当于handler机制实现
                        @Override
                        public void run() {
                            seekBar.setProgress(myPlayer.getCurrentPosition());
                        }
                    });
                    // An interrupt is only logged; the loop ends solely through its while
                    // condition.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The short class name is the class name relative to the package, with a leading dot, and
        // it tells apart the two bindings that share this callback.
        if(".service.AudioPlayerService".equals(name.getShortClassName())){
            myPlayer = (MyPlayerInterface) service;
            // An empty list means the player has not loaded anything yet, so the list is built
            // from the database without counting as a book change.
            if(myPlayer.getAudioList()==null||myPlayer.getAudioList().size()==0){//初始化时播放器未播放过任何音频则需要初始化播放列表
                initAudioPaths(false);
            }else{
                // No book was requested, so the screen just shows whatever the player already has.
                if(bookId==-1){
                    initPlayerUI();//如果没有某一本书的播放对象，则回复上次播放进度
                }else {
                    // Same book: a different position is handed to the player, and this branch
                    // does not refresh the UI itself, leaving that to the prepared-broadcast
                    // handler that calls initPlayerUI; the same position refreshes at once.
                    if(bookId==myPlayer.getBookId()){//如果是同一本书，并且MP3播放位置与传递过来的位置相同，则直接刷新UI
                        if(position!=myPlayer.getPlayPosition()){
                            myPlayer.setPlayPosition(position,false);
                        }else {
                            initPlayerUI();
                        }
                    }else {//如果不是同一本书章节之间切换
                        // A different book replaces the player's list, passing true so the player
                        // treats it as a book change.
                        initAudioPaths(true);
                    }
                }
            }
        }else if(".service.FileDownLoadService".equals(name.getShortClassName())){
            downloader = (DownloaderInterface) service;
        }
    }

    @Override
    protected void onDestroy() {
        // The services keep running after unbinding because onCreate also started them; any
        // running poller stops once isDestroyed turns true.
        unbindService(this);//释放资源
        unregisterReceiver(myReceiver);
        super.onDestroy();
    }

    /**
     * Assumes the player is bound and has a non-empty list with a valid play position, since it
     * indexes the list without checks. The max is set before the progress so the progress is not
     * clamped to an old range: for a 180000 ms track, the max becomes 180000 and the progress is
     * the current millisecond offset. An audio id of -1 leaves the previous audioInfo in place.
     */
    private void initPlayerUI(){
        updatePlayerBtnUI();
        tv_title.setText("正在播放"+(myPlayer.getPlayPosition()+1)+"/"+myPlayer.getAudioList().size());
        seekBar.setMax(myPlayer.getDuration());
        seekBar.setProgress(myPlayer.getCurrentPosition());
        tv_allDuration.setText(TimeUtils.millis2MSString(myPlayer.getDuration()));
        if(myPlayer.getAudioId()!=-1){
            audioInfo = PlaylistAudioInfo.findById(PlaylistAudioInfo.class,myPlayer.getAudioId());
        }
        if(audioInfo!=null){
            // A recorded path whose file no longer exists is cleared and saved, so the download
            // button will fetch the file again.
            if(audioInfo.getAudioPath()!=null&&audioInfo.getAudioPath().length()>0){
                if(FileUtils.isFileExists(audioInfo.getAudioPath())){
                    tv_downloadState.setText("已下载");
                    iv_downloaded.setVisibility(View.VISIBLE);
                }else{
                    audioInfo.setAudioPath("");
                    audioInfo.save();
                    tv_downloadState.setText("未下载");
                    iv_downloaded.setVisibility(View.GONE);
                }
            }else {
                tv_downloadState.setText("未下载");
                iv_downloaded.setVisibility(View.GONE);
            }
        }
        // The cover address is the host string followed by the current track's cover path.
        Glide.with(this).load("http://audio-cdn.example"+myPlayer.getAudioList().get(myPlayer.getPlayPosition()).getCoverUrl()).into(iv_bookCover);
        tv_bookName.setText(myPlayer.getAudioList().get(myPlayer.getPlayPosition()).getBookName());
        tv_authorName.setText(myPlayer.getAudioList().get(myPlayer.getPlayPosition()).getAuthorName());
        //创建一个线程，不停判断是不停止播放，如果没有，则修改SeekBar;这里也可使用Timer定时器实现；
        thread = new Thread(new SeekBarThread());
        thread.start();
    }

    private void updatePlayerBtnUI() {
        // While audio plays, the button shows the pause icon, so its image always shows what a tap
        // will do.
        if(myPlayer.isPlaying()){
            iv_play.setImageResource(R.mipmap.play_icon_suspend);
        }else{
            iv_play.setImageResource(R.mipmap.play_icon);
        }
    }

    /**
     * Nothing is cleared here, so myPlayer and downloader stay set after a disconnect.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {

    }
}
