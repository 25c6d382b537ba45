/*
 * Reads and writes the login session kept in the "loginUser" SharedPreferences file. On session
 * expiry it ends the session by clearing that file and restarting at the login screen. It also
 * holds small helpers for hashing, encoding, the version name and JSON parsing.
 */
package com.mellevik.dushusheng.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mellevik.dushusheng.activity.LoginNoActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 登录用户信息与常用工具(SharedPreferences 文件 "loginUser")
 */
public class SynUtils {
    private static final String LOGIN_USER = "loginUser";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(LOGIN_USER, Context.MODE_PRIVATE);
    }

    public static String getLoginUserCookie(Context context) {
        return getSp(context).getString("cookie", "");
    }

    public static String getLoginUserId(Context context) {
        SharedPreferences sp = getSp(context);
        // The id is stored as an int, so its absence is checked first to return "" rather than
        // "0". A stored 42 returns "42".
        if (!sp.contains("userId")) {
            return "";
        }
        return String.valueOf(sp.getInt("userId", 0));
    }

    public static boolean isLogined(Context context) {
        return getSp(context).getBoolean("isLogin", false);
    }

    public static boolean isUserAllowFlowPlay(Context context) {
        // Only a stored value of 1 allows it; a missing key reads as 0.
        return getSp(context).getInt("flowPlay", 0) == 1;
    }

    public static boolean isUserAllowFlowDownload(Context context) {
        return getSp(context).getInt("flowDownLoad", 0) == 1;
    }

    /**
     * 非WiFi播放时是否需要提示
     */
    public static boolean isPlayerNeedWarn(Context context) {
        // Defaults to true, so the warning shows until setPlayerNeedWarn(false) is saved.
        return getSp(context).getBoolean("playerNeedWarn", true);
    }

    public static void setPlayerNeedWarn(Context context, boolean needWarn) {
        getSp(context).edit().putBoolean("playerNeedWarn", needWarn).commit();
    }

    /**
     * 登录过期：清除登录信息并打开登录页，可在子线程调用
     */
    public static void outOfSession(final Activity activity) {
        if (activity == null) {
            return;
        }
        // runOnUiThread runs the block at once on the UI thread and posts it from any other
        // thread, since the Toast and startActivity need the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears every key in "loginUser", including the cookie and the playerNeedWarn
                // choice, before the login screen opens.
                getSp(activity).edit().clear().commit();
                Toast.makeText(activity, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(activity, LoginNoActivity.class);
                // NEW_TASK together with CLEAR_TASK removes all existing activities in the task,
                // so Back cannot return to the logged-in screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * MD5 加密，32位大写
     */
    public static String textToMD5U32(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff and formatting with %02X gives two uppercase hex digits per
                // byte, so the 16-byte digest yields 32 characters.
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getBase64(String text) {
        // NO_WRAP keeps the output on one line with no trailing newline.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 解析服务器返回的JSON，内容为空或不是该类型的JSON时返回null
     */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return new Gson().fromJson(json, type);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }
}
