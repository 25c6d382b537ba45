/*
 * Shows the tracks of the book currently loaded in the audio player service and lets the user jump
 * to one. The adapter is created empty in initView because the player binder is not there yet.
 * initPlayList fills it once onServiceConnected delivers the binder, and again on each
 * player-prepared broadcast. Tapping a row passes its index to the player as the new play
 * position.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.adapter.PlaylistAdapter;
import com.mellevik.dushusheng.model.PlaylistAudioInfo;
import com.mellevik.dushusheng.service.AudioPlayerService;
import com.mellevik.dushusheng.service.MyPlayerInterface;
import com.mellevik.dushusheng.util.Constants;

import java.util.List;

public class PlaylistActivity extends BaseActivity implements ServiceConnection {

	private ImageView iv_back;
	private ListView lv_playlist;
	private BroadcastReceiver myReceiver = null;
	/**
	 * Null until onServiceConnected.
	 */
	private MyPlayerInterface myPlayer;
	private PlaylistAdapter playlistAdapter;
	private List<PlaylistAudioInfo> audioList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playlist);
		initView();
		setListener();
		Intent audioIntent = new Intent(this, AudioPlayerService.class);
		// The service is started as well as bound, so it keeps running after this activity unbinds
		// in onDestroy.
		startService(audioIntent);
		bindService(audioIntent, this, Context.BIND_AUTO_CREATE);
		initBroadcastManager();
	}

	/**
	 * Queries stored PlaylistAudioInfo rows for the player's current book id, ordered by
	 * in_book_position, and passes them to the adapter with the playing audio id so that row can
	 * be marked. A null or empty result leaves the adapter's current data in place.
	 */
	private void initPlayList() {
		if (playlistAdapter != null) {
			int bookId = myPlayer.getBookId();
			audioList = PlaylistAudioInfo.find(PlaylistAudioInfo.class, "book_id = " + bookId, null, null, "in_book_position", null);
			if (audioList != null && audioList.size() > 0) {
				playlistAdapter.upDateData(audioList, myPlayer.getAudioId());
			}
		}
	}

	@Override
	protected void onDestroy() {
		unbindService(this);
		/* 注销广播接收者 */
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}

	@Override
	protected void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		lv_playlist = (ListView) findViewById(R.id.lv_playlist);
		// myPlayer is still null here, so the adapter starts with a null list and -1 as the
		// playing id.
		playlistAdapter = new PlaylistAdapter(audioList, myPlayer != null ? myPlayer.getAudioId() : -1, this);
		lv_playlist.setAdapter(playlistAdapter);
	}

	@Override
	protected void setListener() {
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PlaylistActivity.this.finish();
			}
		});
		lv_playlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Tapping the row already playing does nothing; any other row turns auto-play on
				// and moves the player to that index.
				if (i != myPlayer.getPlayPosition()) {
					myPlayer.setAutoPlay(true);
					myPlayer.setPlayPosition(i, false);
				}
			}
		});
	}

	private void initBroadcastManager() {
		myReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(Constants.ACTION_PLAYER_COMPLETION)) {

				} else if (action.equals(Constants.ACTION_PLAYER_PREPARED)) {
					// Each prepared broadcast reloads the list, so the shown book and the
					// highlighted track follow the player.
					if (myPlayer != null) {
						initPlayList();
					}
				}
			}
		};
		IntentFilter myfilter = new IntentFilter();
		myfilter.addAction(Constants.ACTION_PLAYER_COMPLETION);
		myfilter.addAction(Constants.ACTION_PLAYER_PREPARED);
		registerReceiver(myReceiver, myfilter);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		myPlayer = (MyPlayerInterface) service;
		initPlayList();
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {

	}

}
