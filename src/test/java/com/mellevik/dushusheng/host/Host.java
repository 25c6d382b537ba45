package com.mellevik.dushusheng.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.activity.LoginNoActivity;
import com.mellevik.dushusheng.activity.MainActivity;
import com.mellevik.dushusheng.service.AudioPlayerService;
import com.mellevik.dushusheng.service.FileDownLoadService;
import com.mellevik.dushusheng.standin.BookServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, shared by the tests and the start example: the services the
 * system would create, FileDownloader's started service, and the media the shadow player knows.
 */
public final class Host {

    private static Application owner;
    private static ServiceController<FileDownloadService.SharedMainProcessService> downloader;

    private Host() {
    }

    /** Builds the app's real services and registers their binders for bindService. */
    public static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        AudioPlayerService player = Robolectric.buildService(AudioPlayerService.class).create().get();
        // Per intent: the plain setComponentNameAndServiceForBindService keeps only the last binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioPlayerService.class),
                new ComponentName(app, AudioPlayerService.class), player.onBind(null));
        FileDownLoadService loader = Robolectric.buildService(FileDownLoadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, FileDownLoadService.class),
                new ComponentName(app, FileDownLoadService.class), loader.onBind(null));
    }

    /** Runs the start commands FileDownloader sent to its service; other started intents are dropped. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        if (owner != app) {
            owner = app;
            downloader = null;
        }
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent() != null
                    && FileDownloadService.SharedMainProcessService.class.getName().equals(i.getComponent().getClassName())) {
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloadService.SharedMainProcessService.class).create();
                }
                downloader.withIntent(i).startCommand(0, 1);
            }
        }
    }

    /** Tells the shadow media player every chapter URL the stand-in serves (stream and batch hosts). */
    public static void registerAudio() {
        for (Map.Entry<String, Integer> e : BookServer.audioDurations().entrySet()) {
            for (String host : new String[]{"http://cdn.example", "http://audio.example"}) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host + e.getKey()),
                        new ShadowMediaPlayer.MediaInfo(e.getValue(), 0));
            }
        }
    }

    /**
     * Lets the main looper and the worker threads run, 50 ms at a time, until done says so or ms
     * have passed; runs FileDownloader's start commands on the way. Returns done's last answer.
     */
    public static boolean idle(long ms, BooleanSupplier done) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            if (done.getAsBoolean()) {
                return true;
            }
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    /** Starts MainActivity as the launcher would, with the host's part done: consent and login still to come. */
    public static ActivityController<MainActivity> launch() {
        bindServices();
        registerAudio();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /**
     * Starts the app as a user would and logs in: launcher start, consent agreed, phone and password
     * on the login screen, back on the same MainActivity, which records the consent and binds the services.
     */
    public static ActivityController<MainActivity> launchLoggedIn(String phone, String password) throws InterruptedException {
        ActivityController<MainActivity> main = launch();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
        Intent toLogin = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        ActivityController<LoginNoActivity> login = Robolectric.buildActivity(LoginNoActivity.class, toLogin).setup();
        LoginNoActivity l = login.get();
        ((EditText) l.findViewById(R.id.et_phoneNumber)).setText(phone);
        ((EditText) l.findViewById(R.id.et_pwd)).setText(password);
        ((CheckBox) l.findViewById(R.id.cb_agree)).setChecked(true);
        l.findViewById(R.id.tv_login).performClick();
        idle(5000, l::isFinishing);
        login.pause().stop().destroy();
        main.newIntent(shadowOf(l).getNextStartedActivity()).restart().start().resume();
        idle(1000, () -> false);
        return main;
    }

    public static boolean loggedIn() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("loginUser", Context.MODE_PRIVATE)
                .getBoolean("isLogin", false);
    }
}
