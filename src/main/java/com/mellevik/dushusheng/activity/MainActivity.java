/*
 * Hosts the app's three bottom-tab screens (home, bookshelf, mine), swapping them by showing one
 * fragment and hiding the other two whenever a radio button in the bottom bar is checked. Startup
 * work is gated on a privacy preference: onCreate starts the audio and download services, asks for
 * permissions and checks for a newer app version only once that flag is set, and otherwise
 * onResume shows a privacy dialog until the user is logged in. The bound audio service's binder is
 * kept so other code can ask whether audio is playing. A second back press within two seconds
 * finishes the activity.
 */
package com.mellevik.dushusheng.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.mellevik.dushusheng.MyApp;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.fragment.BookshelfFragment;
import com.mellevik.dushusheng.fragment.HomepageFragment;
import com.mellevik.dushusheng.fragment.MineFragment;
import com.mellevik.dushusheng.model.VersionInfoModel;
import com.mellevik.dushusheng.service.AudioPlayerService;
import com.mellevik.dushusheng.service.FileDownLoadService;
import com.mellevik.dushusheng.service.MyPlayerInterface;
import com.mellevik.dushusheng.util.AppDialogUtil;
import com.mellevik.dushusheng.util.Constants;
import com.mellevik.dushusheng.util.SynUtils;
import com.mellevik.dushusheng.util.UtilsSharePre;
import com.mellevik.dushusheng.view.dialog.BaseDialog;
import com.zhy.autolayout.utils.AutoUtils;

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

/**
 * @description: 底部导航
 */

public class MainActivity extends BaseActivity implements ServiceConnection {
    /**
     * Drives every show/hide transaction; set in onCreate before recoverFragments, which depends
     * on it.
     */
    private FragmentManager mSupportFragmentManager;
    /**
     * Always holds home, bookshelf and mine at indexes 0, 1 and 2; every tab switch and
     * backToHomepage index it that way.
     */
    private List<Fragment> mFragmentList;
    private HomepageFragment homePageFragment;
    private BookshelfFragment bookshelfFragment;
    private MineFragment mineFragment;
    /**
     * Made in every initView call; each activity instance shows its own toast and text view.
     */
    private Toast toast;
    private TextView textView;
    /**
     * Set once initService has bound both services, so onDestroy unbinds and stops them only in
     * that case.
     */
    private boolean isServiceBound = false;
    /**
     * Set by the first showToast and never cleared, so onPause cancels the toast from then on.
     */
    private boolean isShowToast = false;
    /**
     * Time in milliseconds of the last back press that showed the exit hint; 0 means no press yet.
     */
    private long exitTime = 0;
    /**
     * Null until the audio service connects; isAudioPlaying treats null as not playing.
     */
    private MyPlayerInterface myPlayer=null;
    /**
     * Created lazily in onResume and reused, so repeated resumes show the same privacy dialog
     * rather than stacking new ones.
     */
    private BaseDialog baseDialog = null;
    private SharedPreferences sp;
    private SharedPreferences bookDetailSP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setColor(this, getResources().getColor(R.color.popup_hide_word));
        mSupportFragmentManager = getSupportFragmentManager();
        // Holds the needOpenDetailPage flag read in onResume.
        bookDetailSP = getSharedPreferences("bookDetail", Context.MODE_PRIVATE);
        // Fragments must be in place before initView and setListener, since the tab listener
        // indexes mFragmentList.
        recoverFragments(savedInstanceState);
        initView();
        setListener();

        // 0 means the privacy dialog has not been accepted; services, permissions and the version
        // check then wait until onResume sees a login.
        int haveShow = UtilsSharePre.getPreferenceInt(this, Constants.SP_HAVE_SHOW_PRIVACY_DIALOG, 0);
        if (haveShow != 0) {
            checkPermissions();
            verifyVersion();
            initService();
        }
    }

    /**
     * Each service is both started and bound, so it runs on its own and still hands back a binder
     * through onServiceConnected; this activity is the connection for both.
     */
    private void initService() {
        Intent playIntent = new Intent(this, AudioPlayerService.class);
        startService(playIntent);
        bindService(playIntent, this, BIND_AUTO_CREATE);

        Intent fileDownLoadIntent = new Intent(this, FileDownLoadService.class);
        startService(fileDownLoadIntent);
        bindService(fileDownLoadIntent, this, BIND_AUTO_CREATE);
        isServiceBound = true;
    }


    /* 检查PERMISSIONS_STORAGE中的权限状态 */
    private void checkPermissions() {
        // 批量检测所需权限
        boolean isRejected = false;
        // Stops at the first permission not granted; one missing permission is enough to trigger
        // the request.
        for (String permission : PERMISSIONS_STORAGE) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                isRejected = true;
                break;
            }
        }

        // The whole array is requested, not just the missing entries.
        if (isRejected) {
            // 请求权限
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUESTCODE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(SynUtils.isLogined(this)){
            // Only when the flag is set and the user is logged in does the bookId extra of the
            // launching intent open the detail page.
            if (bookDetailSP.getBoolean("needOpenDetailPage", false)) {
                String bookId = getIntent().getStringExtra("bookId");
                if(bookId!=null && !"".equals(bookId)){
                    Intent intent = new Intent(this, BookDetailActivity.class);
                    // Integer.parseInt throws NumberFormatException if the bookId extra is not
                    // numeric.
                    intent.putExtra("bookId", Integer.parseInt(bookId));
                    startActivity(intent);
                }

                // The flag is cleared even when bookId is null or empty, so the detail page is
                // attempted at most once per setting of the flag.
                SharedPreferences.Editor editor = bookDetailSP.edit();
                editor.putBoolean("needOpenDetailPage", false);
                editor.commit();
            }
        }
        int haveShow = UtilsSharePre.getPreferenceInt(this, Constants.SP_HAVE_SHOW_PRIVACY_DIALOG, 0);
        sp =getSharedPreferences("loginUser", Context.MODE_PRIVATE);
        boolean isLogin = sp.getBoolean("isLogin", false);
        // Privacy not yet accepted and nobody logged in: keep showing the dialog on every resume.
        if (haveShow == 0 && !isLogin) {
            if (baseDialog == null) {
                baseDialog = AppDialogUtil.showPrivacyShadeDialog(this);
            }
            baseDialog.show();
        }
        // A live dialog plus a login means the user got past the privacy step; record that,
        // initialise the app, then request permissions and start the services as onCreate would
        // have.
        if (baseDialog != null && isLogin) {
            baseDialog.dismiss();
            baseDialog = null;
            UtilsSharePre.setPreferenceInt(this, Constants.SP_HAVE_SHOW_PRIVACY_DIALOG, 1);
            MyApp app = (MyApp) getApplication();
            app.init();
            checkPermissions();
            initService();
        }

    }

    @Override
    protected void onPause() {
        // The toast is only cancelled after one has been shown.
        if (isShowToast) {
            toast.cancel();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unbinds only when initService ran, whether or not the user is still logged in.
        if(isServiceBound){
            // A single unbind releases both bindings made with this connection in initService.
            unbindService(MainActivity.this);
            stopService(new Intent(MainActivity.this, AudioPlayerService.class));
            stopService(new Intent(MainActivity.this, FileDownLoadService.class));
        }
        super.onDestroy();
    }

    private void recoverFragments(Bundle savedInstanceState) {
        // Fresh start: create the fragments and add them under tags tag0 to tag2 so they can be
        // found again after recreation.
        if (savedInstanceState == null) {
            initFragment();    //Fragment界面
            FragmentTransaction beginTransaction = mSupportFragmentManager.beginTransaction();
            for (int i = 0; i < 3; i++) {
                beginTransaction.add(R.id.fragment_home, mFragmentList.get(i), "tag" + i);
            }
            beginTransaction.commit();
            // Runs as a separate transaction after the adds so only the home fragment is visible
            // at start.
            mSupportFragmentManager.beginTransaction().show(mFragmentList.get(0)).hide(mFragmentList.get(1)).hide(mFragmentList.get(2)).commit();
        } else {
            //获取在Activity销毁时保存在Bundle中的Fragment
            if (mFragmentList == null) {
                mFragmentList = new ArrayList<>();
            } else {
                mFragmentList.clear();
            }

            // After recreation the fragment manager has already restored the fragments; they are
            // recovered by tag, and the three typed fields stay null on this path.
            for (int i = 0; i < 3; i++) {
                mFragmentList.add(mSupportFragmentManager.findFragmentByTag("tag" + i));
            }
            mSupportFragmentManager.beginTransaction().show(mFragmentList.get(0)).hide(mFragmentList.get(1)).hide(mFragmentList.get(2)).commit();
        }
    }

    private void initFragment() {
        mFragmentList = new ArrayList<>();
        homePageFragment = new HomepageFragment();
        bookshelfFragment = new BookshelfFragment();
        mineFragment = new MineFragment();
        mFragmentList.add(homePageFragment);
        mFragmentList.add(bookshelfFragment);
        mFragmentList.add(mineFragment);
    }

    private RadioButton[] radioButtons;
    private RadioGroup radioGroup;


    @Override
    protected void initView() {
        // The toast uses this custom text view as its content; showToast only changes its text.
        toast = new Toast(this);
        textView = new TextView(this);
        textView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        textView.setTextColor(getResources().getColor(R.color.white));
        textView.setBackgroundResource(R.drawable.toast_bg);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(textView);

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        // Every child of radioGroup is cast to RadioButton, and the array order is the child order
        // that the tab listener and backToHomepage index.
        int rbCount =  radioGroup.getChildCount();
        radioButtons = new RadioButton[rbCount];
        for (int i = 0; i < radioButtons.length; i++) {
            radioButtons[i] = (RadioButton) radioGroup.getChildAt(i);
        }

        // Marks the home tab as selected to match the home fragment shown by recoverFragments.
        radioButtons[0].setChecked(true);
        radioButtons[0].setTextColor(getResources().getColor(R.color.bar_selected_color));
    }

    @Override
    protected void setListener() {
        // All tab labels are reset to the unselected colour first, then the checked tab gets its
        // selected colour and its fragment is shown while the other two are hidden.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                //校正颜色，将所有的RadioButton置为未选择状态
                for (int i = 0; i < group.getChildCount(); i++) {
                    radioButtons[i].setTextColor(getResources().getColor(R.color.bar_unselected_color));
                }
                // The home tab uses app_color while the other tabs use bar_selected_color; an id
                // matching no case leaves every label unselected and the fragments unchanged.
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.rb_homepage:
                        mSupportFragmentManager.beginTransaction().show(mFragmentList.get(0)).hide(mFragmentList.get(1)).hide(mFragmentList.get(2)).commit();
                        // 选择状态的颜色
                        radioButtons[0].setTextColor(getResources().getColor(R.color.app_color));
                        break;
                    case R.id.rb_bookshelf:
                        mSupportFragmentManager.beginTransaction().show(mFragmentList.get(1)).hide(mFragmentList.get(0)).hide(mFragmentList.get(2)).commit();
                        // 选择状态的颜色
                        radioButtons[1].setTextColor(getResources().getColor(R.color.bar_selected_color));
                        break;
                    case R.id.rb_mine:
                        mSupportFragmentManager.beginTransaction().show(mFragmentList.get(2)).hide(mFragmentList.get(0)).hide(mFragmentList.get(1)).commit();
                        // 选择状态的颜色
                        radioButtons[2].setTextColor(getResources().getColor(R.color.bar_selected_color));
                        break;
                }
            }
        });

    }

    /**
     * Returns false until the audio service has connected.
     */
    public boolean isAudioPlaying(){
        if(myPlayer!=null){
            return myPlayer.isPlaying();
        }else{
            return false;
        }
    }

    /**
     * Switches to home directly instead of relying on setChecked, because checking an
     * already-checked button fires no change callback.
     */
    public void backToHomepage(){
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            radioButtons[i].setTextColor(getResources().getColor(R.color.bar_unselected_color));
        }
        mSupportFragmentManager.beginTransaction().show(mFragmentList.get(0)).hide(mFragmentList.get(1)).hide(mFragmentList.get(2)).commit();
        radioButtons[0].setTextColor(getResources().getColor(R.color.app_color));
        radioButtons[0].setChecked(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled only by exit and not passed to super; other keys go to the
        // default handling.
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                exit();
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }

        return false;
    }

    public void exit(){
        // Example: exitTime starts at 0, so the first press always shows the hint and records the
        // time; a press 1500 ms later finishes, one 2500 ms later shows the hint again.
        if((System.currentTimeMillis()-exitTime) > 2000){
            showToast("再按一次退出程序");
            exitTime = System.currentTimeMillis();
        } else {
            toast.cancel();
            finish();
        }
    }

    public void showToast(String content) {
        textView.setText(content);
        toast.show();
        isShowToast = true;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only the audio player's binder is kept; the download service's connection reaches this
        // method too but is ignored.
        if(".service.AudioPlayerService".equals(name.getShortClassName())){
            this.myPlayer = (MyPlayerInterface) service;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {}

    /**
     * Posts the installed version name and asynchronously shows an update dialog when the server
     * reports a newer version.
     */
    private void verifyVersion(){
        Log.d("versionTag", "verifyVersion: "+SynUtils.getAppVersionName(this));
        RequestBody requestBody = new FormBody.Builder()
                .add("versionCode", SynUtils.getAppVersionName(this))
                .build();

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://app.bookservice.example/bookApp/isNewVersionAndroid")
                .post(requestBody)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {}
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on an OkHttp worker thread. Network failures and non-200 replies are
                // silently ignored (the reply is closed), and the dialog is only posted to the UI thread.
                if (response.code() == 200) {
                    Gson gson = new Gson();
                    VersionInfoModel versionInfo = gson.fromJson(response.body().string(), VersionInfoModel.class);
                    Log.i("===update v==" ,gson.toJson(versionInfo.getData()));
                    if (versionInfo.getStatusCode() == 200) {
                        if(versionInfo.getData().getFlag()==1){
                            // The content uses @ as a line separator; each piece gets a trailing
                            // newline, so "a@b" becomes "a\nb\n".
                            String[] strArray = versionInfo.getData().getVersionInfo().getContent().split("@");
                            StringBuffer contentStr = new StringBuffer();
                            for(int i=0; i< strArray.length; i++){
                                contentStr.append(strArray[i]);
                                contentStr.append("\n");
                            }
                            // Dialogs must be built on the UI thread, and the isFinishing check
                            // keeps it from being shown on an activity that is closing.
                            runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    if (!isFinishing()) showUpdateDialog(contentStr.toString(), versionInfo);
                                }
                            });
                        }
                    }
                }
                response.close();
            }
        });
    }

    private void showUpdateDialog(String updateInfo, VersionInfoModel versionInfo){
        // show() comes first, so the window's content view set afterwards replaces the default and
        // the findViewById calls below search update_dialog.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setContentView(R.layout.update_dialog);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_update_dialog);
        WindowManager.LayoutParams windowLayoutParams = dialog.getWindow().getAttributes();
        // The width is 614 layout units scaled by AutoUtils' per-pixel factor, and the height
        // follows the content.
        windowLayoutParams.width = (int) (614 * AutoUtils.getPercentHeight1px());
        windowLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(windowLayoutParams);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        ImageView cancel = dialog.findViewById(R.id.iv_cancel);
        TextView content = dialog.findViewById(R.id.tv_content);
        content.setText(updateInfo);
        TextView update = dialog.findViewById(R.id.tv_update);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // Opens the server-supplied download link with whatever app handles ACTION_VIEW;
                // the dialog stays open behind it.
                Uri downloadUri = Uri.parse(versionInfo.getData().getVersionInfo().getDownloadUrl());
                intent.setData(downloadUri);
                startActivity(intent);
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for REQUEST_EXTERNAL_STORAGE are handled: all granted opens the scan
        // screen, otherwise a toast explains and the app's system settings page opens.
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            if (hasAllPermissionsGranted(grantResults)) {
                toScan();
            } else {
                Toast.makeText(this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();

                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }
    }

    private void toScan() {
        startActivity(new Intent(this, ScanActivity.class));
    }

    /**
     * Returns true for an empty results array, since nothing in it is denied.
     */
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * All five permissions are checked together by checkPermissions and requested as one batch.
     */
    private String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA};

    /**
     * Request code passed to requestPermissions by checkPermissions.
     */
    private final int REQUESTCODE = 100;
    private final int REQUEST_EXTERNAL_STORAGE = 1;
}
