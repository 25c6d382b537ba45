package com.mellevik.dushusheng.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.mellevik.dushusheng.service.AudioPlayerService;
import com.mellevik.dushusheng.service.FileDownLoadService;
import com.mellevik.dushusheng.standin.BookServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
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
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlayerService.class), player.onBind(null));
        FileDownLoadService loader = Robolectric.buildService(FileDownLoadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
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
}
