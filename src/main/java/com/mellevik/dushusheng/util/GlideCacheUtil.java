/*
 * Measures and clears Glide's image caches. The size is the recursive byte total under Glide's
 * photo cache folder, shown in 1024-based units.
 */
package com.mellevik.dushusheng.util;

import android.content.Context;
import android.os.Looper;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Locale;

/**
 * Glide 图片缓存大小与清理
 */
public class GlideCacheUtil {

    /**
     * 图片磁盘缓存大小，如 "0.0Byte"、"12.3KB"、"1.2MB"
     */
    public String getCacheSize(Context context) {
        return formatSize(getFolderSize(Glide.getPhotoCacheDir(context)));
    }

    /**
     * 清除内存缓存(主线程)和磁盘缓存(子线程)
     */
    public void clearImageAllCache(Context context) {
        final Glide glide = Glide.get(context);
        // Glide requires clearMemory on the main thread and clearDiskCache off it. On the main
        // thread the disk work therefore moves to a new thread; from any other thread only the
        // disk cache is cleared.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            glide.clearMemory();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    glide.clearDiskCache();
                }
            }).start();
        } else {
            glide.clearDiskCache();
        }
    }

    private long getFolderSize(File file) {
        // A missing cache folder, or a null one from Glide, counts as 0 bytes.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        // listFiles returns null when a folder cannot be read, so such folders add nothing.
        if (files != null) {
            for (File f : files) {
                size += getFolderSize(f);
            }
        }
        return size;
    }

    private String formatSize(long size) {
        double kb = size / 1024.0;
        // For example, 1536 bytes gives 1.5 KB, shown as "1.5KB". Below 1024 bytes the raw count
        // is shown, as in "500.0Byte".
        if (kb < 1) {
            return String.format(Locale.US, "%.1fByte", (double) size);
        }
        double mb = kb / 1024;
        if (mb < 1) {
            return String.format(Locale.US, "%.1fKB", kb);
        }
        double gb = mb / 1024;
        if (gb < 1) {
            return String.format(Locale.US, "%.1fMB", mb);
        }
        return String.format(Locale.US, "%.1fGB", gb);
    }
}
