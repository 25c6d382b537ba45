package com.mellevik.dushusheng.mine;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.activity.LoginNoActivity;
import com.mellevik.dushusheng.activity.MainActivity;
import com.mellevik.dushusheng.activity.SettingActivity;
import com.mellevik.dushusheng.host.Host;
import com.mellevik.dushusheng.standin.BookServer;
import com.mellevik.dushusheng.util.GlideCacheUtil;
import com.mellevik.dushusheng.util.SynUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

import static com.mellevik.dushusheng.mine.MineJobsTest.answer;
import static com.mellevik.dushusheng.mine.MineJobsTest.shown;
import static com.mellevik.dushusheng.mine.MineJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the mine jobs rest on: the cache size text and the mobile-data switches' rollback. */
@RunWith(RobolectricTestRunner.class)
public class MineRulesTest {

    /**
     * Creates f, with any missing folders, at exactly the given length by setting the file length,
     * so that sizes can be chosen to the byte.
     */
    private static void grow(File f, long bytes) throws Exception {
        f.getParentFile().mkdirs();
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.setLength(bytes);
        }
    }

    @Test
    public void cacheSizeAddsUpGlidesFolderInByteKbMb() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File dir = Glide.getPhotoCacheDir(app);
        GlideCacheUtil cache = new GlideCacheUtil();
        // An empty or missing folder reads "0.0Byte".
        assertEquals("0.0Byte", cache.getCacheSize(app));
        grow(new File(dir, "a.0"), 1023);
        // 1023 bytes is still below one KB, so it stays in Byte.
        assertEquals("1023.0Byte", cache.getCacheSize(app));
        // One more byte in a subfolder makes 1024, shown as 1.0KB, so nested folders count.
        grow(new File(dir, "sub/b.0"), 1);
        assertEquals("1.0KB", cache.getCacheSize(app));
        // 1023 + 1 + (1536 × 1024 − 1024) = 1536 × 1024 bytes, which is 1.5MB.
        grow(new File(dir, "c.0"), 1536 * 1024 - 1024);
        assertEquals("1.5MB", cache.getCacheSize(app));
    }

    /** Waits for the toast that answers a tap, then forgets it. */
    private static void waitAnswer(String toast) throws Exception {
        // The wait's result is ignored, so a timeout makes the assert report the toast that was
        // actually seen. reset then forgets it, so a later wait cannot match an old toast.
        Host.idle(5000, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    @Test
    public void mobileDataSwitchesGoBackWhenTheServerFailsOrRefuses() throws Exception {
        BookServer.reset();
        MainActivity main = Host.launchLoggedIn("13800000000", "123456").get();
        main.findViewById(R.id.rb_mine).performClick();
        Intent toSettings = tap(main.getSupportFragmentManager().findFragmentByTag("tag2").getView().findViewById(R.id.rl_settings));
        SettingActivity set = Robolectric.buildActivity(SettingActivity.class, toSettings).setup().get();
        ImageView play = set.findViewById(R.id.iv_allow_play);
        ImageView download = set.findViewById(R.id.iv_allow_download);

        // turning on asks first: "关闭" leaves it off
        play.performClick();
        // The negative button leaves the play switch off.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(R.mipmap.my_set_close, shown(play));
        // on, committed: the player is to warn once again on mobile data
        SynUtils.setPlayerNeedWarn(set, false);
        play.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.idle(5000, () -> SynUtils.isUserAllowFlowPlay(set) && SynUtils.isPlayerNeedWarn(set)));

        // off, the server fails: back on
        BookServer.failNext("/user/addOrUpdateObject");
        play.performClick();
        assertEquals(R.mipmap.my_set_close, shown(play));
        waitAnswer("请求服务器失败");
        assertEquals(R.mipmap.my_set_open, shown(play));
        assertTrue(SynUtils.isUserAllowFlowPlay(set));

        // on, the server fails: back off
        BookServer.failNext("/user/addOrUpdateObject");
        // Turned on through the dialog with a failing save, the download switch goes back to off,
        // both on screen and in storage.
        download.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitAnswer("请求服务器失败");
        assertEquals(R.mipmap.my_set_close, shown(download));
        assertFalse(SynUtils.isUserAllowFlowDownload(set));

        // the session ended on the server: it refuses, the login is dropped and the login page opens
        BookServer.reset();
        play.performClick();
        waitAnswer("登录已过期，请重新登录");
        // The refusal clears the login, and the settings page starts LoginNoActivity.
        assertFalse(Host.loggedIn());
        Intent login = shadowOf(set).getNextStartedActivity();
        assertEquals(LoginNoActivity.class.getName(), login.getComponent().getClassName());
    }
}
