/*
 * File helpers for downloaded audio: building its storage path, checking that it exists and
 * deleting it.
 */
package com.mellevik.dushusheng.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * 音频下载保存路径：dushusheng/audio/书id/音频id.mp3
     */
    public static String getAudioFilePath(int bookId, int audioId) {
        // For bookId 12 and audioId 345 this gives <external storage>/dushusheng/audio/12/345.mp3;
        // no folder is created here.
        return Environment.getExternalStorageDirectory() + "/dushusheng/audio/" + bookId + "/" + audioId + ".mp3";
    }

    public static boolean isFileExists(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.exists() && file.delete();
    }
}
