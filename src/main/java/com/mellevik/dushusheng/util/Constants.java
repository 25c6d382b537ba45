/*
 * Shared string constants: broadcast actions for player and downloader events, the two values of a
 * playlist audio's play state, and preference keys for playback history and app settings.
 */
package com.mellevik.dushusheng.util;

/**
 * 常量：广播 action、音频状态、SharedPreferences 键
 */
public class Constants {
    // 广播 action
    public static final String ACTION_PLAYER_COMPLETION = "com.mellevik.dushusheng.action.PLAYER_COMPLETION";
    public static final String ACTION_PLAYER_PREPARED = "com.mellevik.dushusheng.action.PLAYER_PREPARED";
    public static final String ACTION_PLAYER_NOTICE = "com.mellevik.dushusheng.action.PLAYER_NOTICE";
    public static final String ACTION_DOWNLOADER_PROGRESS = "com.mellevik.dushusheng.action.DOWNLOADER_PROGRESS";
    public static final String ACTION_DOWNLOADER_COMPLETION = "com.mellevik.dushusheng.action.DOWNLOADER_COMPLETION";

    // 音频播放状态
    public static final String AUDIO_STATE_FINISH = "finish";
    public static final String AUDIO_STATE_UNFINISH = "unfinish";

    // 播放历史(SharedPreferences 文件 "userId")
    public static final String PLAYER_LIST_ID = "player_list_id";
    public static final String PLAYER_BOOK_ID = "player_book_id";
    public static final String PLAYER_AUDIO_ID = "player_audio_id";
    public static final String PLAYER_AUDIO_URL = "player_audio_url";
    public static final String PLAYER_AUDIO_PATH = "player_audio_path";
    public static final String PLAYER_SEEK_POSITION = "player_seek_position";

    // UtilsSharePre 键
    public static final String SP_HAVE_SHOW_PRIVACY_DIALOG = "have_show_privacy_dialog";
    public static final String SP_AD_PERSONALIZED = "ad_personalized";
}
