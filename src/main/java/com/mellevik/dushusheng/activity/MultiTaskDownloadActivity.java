/*
 * Lets the user pick audio items of one book, hands them to the bound download service as a batch,
 * and then shows each item's progress. onCreate builds one DownloadListModel per book resource, in
 * the same order, with its status read from FileDownloader. It then starts and binds
 * FileDownLoadService and registers a receiver. The binder arrives later in onServiceConnected,
 * and until then the download button does nothing. Progress and completion broadcasts find the row
 * by audio id, update its state and percent, and refresh the adapter from the shared
 * downloadListModels list.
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
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.adapter.MultiDownloadAdapter;
import com.mellevik.dushusheng.model.BookDetailModel;
import com.mellevik.dushusheng.model.DownloadInfoModel;
import com.mellevik.dushusheng.model.DownloadListModel;
import com.mellevik.dushusheng.service.DownloaderInterface;
import com.mellevik.dushusheng.service.FileDownLoadService;
import com.mellevik.dushusheng.util.Constants;
import com.mellevik.dushusheng.util.FileUtils;
import com.mellevik.dushusheng.util.NetWorkUtils;
import com.mellevik.dushusheng.util.SynUtils;

import java.util.ArrayList;
import java.util.List;

public class MultiTaskDownloadActivity extends BaseActivity implements ServiceConnection {

	private ImageView iv_back;
	private TextView tv_selectAll;
	private ImageView iv_download;
	private ListView lv_multi_download;
	/**
	 * Comes from the launching intent under the key "bookDetail"; its resource list is the source
	 * for every row.
	 */
	private BookDetailModel bookDetail;
	/**
	 * Registered in initBroadcastManager and unregistered in onDestroy.
	 */
	private BroadcastReceiver myReceiver = null;
	/**
	 * Null until onServiceConnected casts the binder.
	 */
	private DownloaderInterface downloader;
	private MultiDownloadAdapter downloadAdapter;
	/**
	 * Holds one row per book resource, at the same index as in bookDetail's resource list; the
	 * adapter is given this list and is refreshed after each change.
	 */
	private List<DownloadListModel> downloadListModels = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multitask_download);
		setColor(this, getResources().getColor(R.color.popup_hide_word));
		// getExtras() is read without a null check, so the activity needs the "bookDetail" extra
		// to start.
		bookDetail = (BookDetailModel) getIntent().getExtras().getSerializable("bookDetail");
		// initView creates downloadAdapter, which initData then refreshes, so initView must run
		// first.
		initView();
		setListener();
		initData();
		Intent downloadIntent = new Intent(this, FileDownLoadService.class);
		// The service is started as well as bound, so it keeps running after this activity unbinds
		// in onDestroy.
		startService(downloadIntent);
		bindService(downloadIntent, this, Context.BIND_AUTO_CREATE);
		initBroadcastManager();
	}

	/**
	 * 初始化广播接收者,接收更新进度等
	 */
	private void initBroadcastManager() {
		myReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(Constants.ACTION_DOWNLOADER_PROGRESS)) {
					// -2 is the fallback when the extra is absent; if no row carries that id, the
					// loop changes nothing and the list is only redrawn.
					int audioId = intent.getIntExtra("audioId", -2);
					String percent = intent.getStringExtra("percent");
					updatePercentData(audioId, percent);
				} else if (action.equals(Constants.ACTION_DOWNLOADER_COMPLETION)) {
					int audioId = intent.getIntExtra("audioId", -2);
					// On completion, a fixed label is stored as the row's percent text.
					updateData(audioId, "已下载");
				}
			}
		};
		IntentFilter myfilter = new IntentFilter();
		myfilter.addAction(Constants.ACTION_DOWNLOADER_COMPLETION);
		myfilter.addAction(Constants.ACTION_DOWNLOADER_PROGRESS);
		registerReceiver(myReceiver, myfilter);
	}

	/**
	 * 更新下载完成后的数据
	 */
	private void updateData(int audioId, String percent) {
		for (int i = 0; i < downloadListModels.size(); i++) {
			if (downloadListModels.get(i).getAudioId() == audioId) {
				downloadListModels.get(i).setDownloadState(
						FileDownloader.getImpl().getStatus(bookDetail.getData().getBookResourceList().get(i).getSoundUrl(),
								FileUtils.getAudioFilePath(bookDetail.getData().getBookResourceList().get(i).getBookId(),
										bookDetail.getData().getBookResourceList().get(i).getId())));
				downloadListModels.get(i).setPercent(percent);
				break;
			}
		}
		downloadAdapter.updateData(downloadListModels);
	}

	/**
	 * 更新下载时候的进度
	 */
	private void updatePercentData(int audioId, String percent) {
		for (int i = 0; i < downloadListModels.size(); i++) {
			if (downloadListModels.get(i).getAudioId() == audioId) {
				downloadListModels.get(i).setDownloadState(FileDownloadStatus.progress);
				downloadListModels.get(i).setPercent(percent);
				break;
			}
		}
		downloadAdapter.updateData(downloadListModels);
	}

	@Override
	protected void onDestroy() {
		// Undoes both the bind and the receiver registration from onCreate.
		unbindService(this);
		/* 注销广播接收者 */
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}

	@Override
	protected void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_selectAll = (TextView) findViewById(R.id.tv_selectAll);
		iv_download = (ImageView) findViewById(R.id.iv_download);
		lv_multi_download = (ListView) findViewById(R.id.lv_multi_download);
		downloadAdapter = new MultiDownloadAdapter(this, downloadListModels);
		lv_multi_download.setAdapter(downloadAdapter);
	}

	@Override
	protected void setListener() {
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MultiTaskDownloadActivity.this.finish();
			}
		});
		/* 开始下载 */
		iv_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (downloader == null) {
					return;// 下载服务还没连上
				}
				// The network type decides the path: WiFi downloads at once, mobile data may ask
				// first, and anything else only shows a toast.
				if (NetWorkUtils.getNetworkType(MultiTaskDownloadActivity.this)
						.equals(NetWorkUtils.NetworkType.NETWORK_WIFI)) {
					downloadFiles();
				} else if (NetWorkUtils.getNetworkType(MultiTaskDownloadActivity.this)
						.equals(NetWorkUtils.NetworkType.NETWORK_MOBILE)) {
					// The dialog appears only when SynUtils reports that mobile-data downloads are
					// not allowed and the downloader's neverNoticed flag is still true. Continue
					// clears the flag, so later clicks skip the dialog while it stays false.
					// Cancel keeps it true, so the dialog comes back on the next click.
					if (!SynUtils.isUserAllowFlowDownload(MultiTaskDownloadActivity.this)
							&& downloader.isNeverNoticed()) {
						/* 通知用户流量问题,本次不再通知按钮 */
						new AlertDialog.Builder(MultiTaskDownloadActivity.this).setTitle("提示")
								.setMessage("非WiFi网络下载可能会产生流量费用,继续下载?")
								.setPositiveButton("继续下载", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										downloader.setNeverNoticed(false);
										downloadFiles();
									}
								}).setNegativeButton("取消下载", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										downloader.setNeverNoticed(true);
									}
								}).show();
					} else {
						Toast.makeText(MultiTaskDownloadActivity.this, "未连接WiFi,请注意流量消耗", Toast.LENGTH_LONG).show();
						downloader.setNeverNoticed(false);
						downloadFiles();
					}
				} else {
					Toast.makeText(MultiTaskDownloadActivity.this, "请检查网络连接", Toast.LENGTH_SHORT).show();
				}
			}
		});
		lv_multi_download.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Toggles the selection of any row, whatever its download state.
				if (downloadListModels.get(i).isSelected()) {
					downloadListModels.get(i).setSelected(false);
				} else {
					downloadListModels.get(i).setSelected(true);
				}
				downloadAdapter.updateData(downloadListModels);
			}
		});
		/* 全选 */
		tv_selectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for (int i = 0; i < downloadListModels.size(); i++) {
					// Only rows that FileDownloader reports as INVALID_STATUS are selected; other
					// rows keep their current selection.
					if (downloadListModels.get(i).getDownloadState() == FileDownloadStatus.INVALID_STATUS) {
						downloadListModels.get(i).setSelected(true);
					}
				}
				downloadAdapter.updateData(downloadListModels);
			}
		});
	}

	/**
	 * Builds one DownloadInfoModel per selected row, using the row's soundUrl behind a fixed host
	 * prefix and the target path from FileUtils.getAudioFilePath(bookId, audioId). Each row sent
	 * is set to pending and deselected, so a second click does not queue it again. The list goes
	 * to the service even when nothing was selected.
	 */
	private void downloadFiles() {
		List<DownloadInfoModel> downloadInfoModels = new ArrayList<>();
		for (int i = 0; i < downloadListModels.size(); i++) {
			if (downloadListModels.get(i).isSelected()) {
				downloadInfoModels.add(new DownloadInfoModel(downloadListModels.get(i).getAudioId(),
						"http://audio.example" + downloadListModels.get(i).getSoundUrl(),
						FileUtils.getAudioFilePath(downloadListModels.get(i).getBookId(),
								downloadListModels.get(i).getAudioId())));
				downloadListModels.get(i).setDownloadState(FileDownloadStatus.pending);
				downloadListModels.get(i).setSelected(false);
			}
		}
		downloader.downloadListFile(downloadInfoModels);
		downloadAdapter.updateData(downloadListModels);
	}

	/**
	 * Copies each book resource into a row with selection off and an empty percent. Its state
	 * comes from FileDownloader's status for that sound URL and file path, so rows already
	 * downloaded or in progress show that from the start.
	 */
	private void initData() {
		for (int i = 0; i < bookDetail.getData().getBookResourceList().size(); i++) {
			DownloadListModel downloadModel = new DownloadListModel();
			downloadModel.setAudioId(bookDetail.getData().getBookResourceList().get(i).getId());
			downloadModel.setBookId(bookDetail.getData().getBookResourceList().get(i).getBookId());
			downloadModel.setBookName(bookDetail.getData().getBookResourceList().get(i).getBookName());
			downloadModel.setCrateTime(bookDetail.getData().getBookResourceList().get(i).getCrateTime());
			downloadModel.setName(bookDetail.getData().getBookResourceList().get(i).getName());
			downloadModel.setPalySize(bookDetail.getData().getBookResourceList().get(i).getPalySize());
			downloadModel.setSoundUrl(bookDetail.getData().getBookResourceList().get(i).getSoundUrl());
			downloadModel.setSelected(false);
			downloadModel.setDownloadState(
					FileDownloader.getImpl().getStatus(bookDetail.getData().getBookResourceList().get(i).getSoundUrl(),
							FileUtils.getAudioFilePath(bookDetail.getData().getBookResourceList().get(i).getBookId(),
									bookDetail.getData().getBookResourceList().get(i).getId())));
			downloadModel.setPercent("");
			downloadListModels.add(downloadModel);
		}
		downloadAdapter.updateData(downloadListModels);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// getShortClassName gives the name relative to the package, so only the download service's
		// binder is cast to DownloaderInterface.
		if (".service.FileDownLoadService".equals(name.getShortClassName())) {
			downloader = (DownloaderInterface) service;
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {

	}
}
