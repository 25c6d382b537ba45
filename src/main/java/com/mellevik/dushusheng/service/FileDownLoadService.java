/*
 * A bound service that downloads audio files with the FileDownloader library and reports through
 * broadcasts. A single listener, built in onCreate, serves both single downloads and sequential
 * list downloads. Each task is tagged with its audio id, which the listener turns back into an int
 * to fill broadcast extras and to look up the PlaylistAudioInfo record. Progress and errors go out
 * as ACTION_DOWNLOADER_PROGRESS with a "percent" string. Completion stores the local file path in
 * the record and broadcasts ACTION_DOWNLOADER_COMPLETION.
 */
package com.mellevik.dushusheng.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;
import com.mellevik.dushusheng.model.DownloadInfoModel;
import com.mellevik.dushusheng.model.PlaylistAudioInfo;
import com.mellevik.dushusheng.util.Constants;
import com.mellevik.dushusheng.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class FileDownLoadService extends Service {

    private FileDownloadListener downloadListener;
    private FileDownloadQueueSet queueSet;
    private List<BaseDownloadTask> tasks;
    /**
     * Starts true. The value is only stored and returned through the binder, and nothing in this
     * service acts on it.
     */
    private boolean isNeverNoticed = true;

    @Override
    public IBinder onBind(Intent intent) {
        return new DownloadController();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built once, before any client can bind. Both download paths reuse it, so every callback
        // below covers single and list tasks alike.
        downloadListener = new FileDownloadListener() {
            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                Log.d("DownloadTrace", "pending: ");
            }

            @Override
            protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                Log.d("DownloadTrace", "connected: ");
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                Log.d("DownloadTrace", "progress: ");
                Intent intent = new Intent();
                intent.setAction(Constants.ACTION_DOWNLOADER_PROGRESS);
                // The cast needs the tag to be an Integer. downloadSingleFile and downloadListFile
                // set it from the model's audio id.
                intent.putExtra("audioId", (int) task.getTag());
                // Long math: 512 of 2048 bytes gives 25, sent as "25%"; an unknown (0 or less) total
                // sends "0%".
                intent.putExtra("percent", (totalBytes > 0 ? soFarBytes * 100L / totalBytes : 0) + "%");
                sendBroadcast(intent);
            }

            @Override
            protected void blockComplete(BaseDownloadTask task) {
                Log.d("DownloadTrace", "blockComplete: ");
            }

            @Override
            protected void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {
                Log.d("DownloadTrace", "retry: ");
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                Log.d("DownloadTrace", "completed: ");
                // The tag (audio id) is used as the record id to look up the PlaylistAudioInfo.
                PlaylistAudioInfo info = PlaylistAudioInfo.findById(PlaylistAudioInfo.class, (int) task.getTag());
                Log.d("DownloadTrace", "completed: task getTag" + task.getTag());
                if (info != null) {
                    // The stored path comes from the book and audio ids through FileUtils, not
                    // from the task. A player's setDataSource prefers this local file once it
                    // exists.
                    info.setAudioPath(FileUtils.getAudioFilePath(info.getBookId(), info.getAudioId()));
                    info.save();
                    Intent intent = new Intent();
                    intent.setAction(Constants.ACTION_DOWNLOADER_COMPLETION);
                    intent.putExtra("audioId", (int) task.getTag());
                    sendBroadcast(intent);

                } else {
                    // No record was found, but the completion broadcast is still sent with the
                    // same extras, so receivers are told either way.
                    Log.d("DownloadTrace", "completed: PlaylistAudioInfo == null");
                    Intent intent = new Intent();
                    intent.setAction(Constants.ACTION_DOWNLOADER_COMPLETION);
                    intent.putExtra("audioId", (int) task.getTag());
                    sendBroadcast(intent);

                }
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                Log.d("DownloadTrace", "paused: ");
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                Log.d("DownloadTrace", "error: ");
                Intent intent = new Intent();
                intent.setAction(Constants.ACTION_DOWNLOADER_PROGRESS);
                intent.putExtra("audioId", (int) task.getTag());
                // Errors reuse the progress action and put text in place of a percentage, so a
                // receiver of progress gets the failure through the same extra.
                intent.putExtra("percent", "下载出错");
                sendBroadcast(intent);
            }

            @Override
            protected void warn(BaseDownloadTask task) {
                Log.d("DownloadTrace", "warn: ");
            }
        };
    }

    public boolean isNeverNoticed() {
        return isNeverNoticed;
    }

    public void setNeverNoticed(boolean neverNoticed) {
        isNeverNoticed = neverNoticed;
    }

    class DownloadController extends Binder implements DownloaderInterface {

        @Override
        public void downloadSingleFile(DownloadInfoModel model) {
            FileDownLoadService.this.downloadSingleFile(model);
        }

        @Override
        public void downloadListFile(List<DownloadInfoModel> models) {
            FileDownLoadService.this.downloadListFile(models);
        }

        @Override
        public void setNeverNoticed(boolean neverNoticed) {
            FileDownLoadService.this.setNeverNoticed(neverNoticed);
        }

        @Override
        public boolean isNeverNoticed() {
            return FileDownLoadService.this.isNeverNoticed();
        }
    }

    /**
     * Starts one task right away. Its callbacks arrive at the shared listener, tagged with the
     * audio id.
     */
    private void downloadSingleFile(DownloadInfoModel model) {
        FileDownloader.getImpl().create(model.getUrl())
                .setPath(model.getPath())
                .setListener(downloadListener)
                .setTag(model.getAudioId())
                .start();
    }

    /**
     * Each call replaces queueSet and tasks. The tasks set no listener of their own, because the
     * queue set attaches downloadListener to all of them. Progress callbacks come at least 100 ms
     * apart, each task gets one automatic retry, and the files download one after another in list
     * order.
     */
    private void downloadListFile(List<DownloadInfoModel> models) {
        queueSet = new FileDownloadQueueSet(downloadListener);
        tasks = new ArrayList<>();
        for (DownloadInfoModel model : models) {
            Log.d("DownloadTrace", "downloadListFile: audioid = " + model.getAudioId());
            tasks.add(FileDownloader.getImpl().create(model.getUrl())
                    .setPath(model.getPath())
                    .setTag(model.getAudioId()));
        }
        queueSet.setCallbackProgressMinInterval(100);
        queueSet.setAutoRetryTimes(1);
        queueSet.downloadSequentially(tasks);
        queueSet.start();
    }

}
