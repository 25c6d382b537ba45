package com.mellevik.dushusheng.mine;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.beizi.fusion.BeiZis;
import com.bumptech.glide.Glide;
import com.mellevik.dushusheng.MyApp;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.activity.AboutUsActivity;
import com.mellevik.dushusheng.activity.AudioPlayerActivity;
import com.mellevik.dushusheng.activity.EditInfoActivity;
import com.mellevik.dushusheng.activity.MainActivity;
import com.mellevik.dushusheng.activity.OpinionFeedbackActivity;
import com.mellevik.dushusheng.activity.PwdSetActivity;
import com.mellevik.dushusheng.activity.SettingActivity;
import com.mellevik.dushusheng.host.Host;
import com.mellevik.dushusheng.standin.BookServer;
import com.mellevik.dushusheng.util.Constants;
import com.mellevik.dushusheng.util.SynUtils;
import com.mellevik.dushusheng.util.UtilsSharePre;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mine tab and the pages it opens, logged in as user 1, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MineJobsTest {

    /**
     * The logged-in main screen, set by mineTab. Tests pause and resume it so the mine tab reads
     * its preferences and cache size again.
     */
    private ActivityController<MainActivity> main;
    /**
     * Root view of the fragment tagged "tag2", the one rb_mine brings up; every mine row is looked
     * up under it.
     */
    private View mine;

    /** Launcher start, login, then the mine tab. */
    private void mineTab() throws InterruptedException {
        BookServer.reset();
        Glide.tearDown(); // Glide is a singleton per JVM: it would keep the cache folder of an earlier test's app
        main = Host.launchLoggedIn("13800000000", "123456");
        main.get().findViewById(R.id.rb_mine).performClick();
        // Runs the queued main-looper work so that the tab switch is committed before the fragment
        // is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        mine = main.get().getSupportFragmentManager().findFragmentByTag("tag2").getView();
    }

    /** Taps a view and returns the intent it started. */
    static Intent tap(View v) {
        // The empty loop drains every intent started earlier. The intent returned below is then
        // the first one this click starts, or null if the click starts none.
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        v.performClick();
        // Idling runs the handlers the click posted, which includes any startActivity they make.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Taps a mine row and fails unless the started intent names cls. It then creates, starts and
     * resumes cls with that intent through setup() and returns the activity.
     */
    private <T extends Activity> T open(int row, Class<T> cls) {
        Intent i = tap(mine.findViewById(row));
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /**
     * Resource id the ImageView's drawable was inflated from, as Robolectric records it, so tests
     * can compare icons with R.mipmap ids.
     */
    static int shown(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /**
     * Clicks DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE on the newest androidx
     * AlertDialog. It then idles the looper so the button's listener work runs.
     */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Total bytes of the plain files under f, found by recursing into folders. A missing path
     * gives 0, because isFile is false and listFiles returns null. For example, a folder with a
     * 1023-byte file and a subfolder holding 1 byte gives 1024.
     */
    static long size(File f) {
        long n = f.isFile() ? f.length() : 0;
        File[] list = f.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            n += size(list[i]);
        }
        return n;
    }

    @Test
    public void mineTabShowsUserAndCacheSizeAndClearsTheCache() throws Exception {
        mineTab();
        Application app = RuntimeEnvironment.getApplication();
        TextView nickname = mine.findViewById(R.id.tv_nickname);
        TextView memory = mine.findViewById(R.id.tv_memory);
        ImageView avatar = mine.findViewById(R.id.iv_icon);
        assertEquals("读书人", nickname.getText().toString());
        // the avatar comes from the stand-in through Glide, which keeps it in its disk cache
        File cache = Glide.getPhotoCacheDir(app);
        // Waits up to 10 s both for Glide to write the avatar into its disk cache and for the icon
        // to leave the default my_img image.
        assertTrue(Host.idle(10000, () -> size(cache) > 0 && shown(avatar) != R.mipmap.my_img));
        // Pause and resume make the tab measure the cache again. The text must be a number with
        // one decimal in Byte or KB, and must not be zero.
        main.pause().resume();
        assertTrue(memory.getText().toString(), memory.getText().toString().matches("\\d+\\.\\d(Byte|KB)"));
        assertNotEquals("0.0Byte", memory.getText().toString());

        // The first popup is cancelled, and the cache must keep its files.
        mine.findViewById(R.id.rl_clear_memory).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.tv_cancel).performClick();
        assertFalse(popup.isShowing());
        assertTrue(size(cache) > 0);

        mine.findViewById(R.id.rl_clear_memory).performClick();
        popup = shadowOf(app).getLatestPopupWindow();
        // Clearing toasts at once. The folder and the size text are then polled rather than
        // checked straight after the click.
        popup.getContentView().findViewById(R.id.tv_clear).performClick();
        assertFalse(popup.isShowing());
        assertEquals("缓存清除中...", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.idle(5000, () -> size(cache) == 0));
        assertTrue(Host.idle(5000, () -> "0.0Byte".equals(memory.getText().toString())));

        // a user without a nickname
        app.getSharedPreferences("loginUser", Context.MODE_PRIVATE).edit().putString("nickName", "").commit();
        // Resume rereads the loginUser preferences, and an empty nickName must show as 未设置.
        main.pause().resume();
        assertEquals("未设置", nickname.getText().toString());

        Intent player = tap(mine.findViewById(R.id.iv_playing));
        assertEquals(AudioPlayerActivity.class.getName(), player.getComponent().getClassName());
    }

    @Test
    public void editInfoSavesTheNicknameThroughTheServer() throws Exception {
        mineTab();
        EditInfoActivity edit = open(R.id.rl_icon, EditInfoActivity.class);
        EditText name = edit.findViewById(R.id.et_nickname);
        assertEquals("读书人", name.getText().toString());

        // A name of only spaces is refused with a toast, and the page stays open.
        name.setText("  ");
        edit.findViewById(R.id.tv_save).performClick();
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        name.setText("听风的人");
        edit.findViewById(R.id.tv_save).performClick();
        assertTrue(Host.idle(5000, edit::isFinishing));
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        main.pause().resume();
        assertEquals("听风的人", ((TextView) mine.findViewById(R.id.tv_nickname)).getText().toString());
    }

    @Test
    public void settingsCommitDownloadSwitchAndPersonalisedAdsAndOpenChangePassword() throws Exception {
        mineTab();
        SettingActivity set = open(R.id.rl_settings, SettingActivity.class);
        ImageView download = set.findViewById(R.id.iv_allow_download);
        // The mobile-data download switch starts off, both on screen and in SynUtils.
        assertEquals(R.mipmap.my_set_close, shown(download));
        assertFalse(SynUtils.isUserAllowFlowDownload(set));

        download.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.idle(5000, () -> SynUtils.isUserAllowFlowDownload(set)));
        assertEquals(R.mipmap.my_set_open, shown(download));

        // Personalised ads start on. One tap turns them off in the BeiZis SDK and in
        // SP_AD_PERSONALIZED, whose default here is read as true.
        ImageView ads = set.findViewById(R.id.iv_allow_personalized);
        assertEquals(R.mipmap.my_set_open, shown(ads));
        ads.performClick();
        assertEquals(R.mipmap.my_set_close, shown(ads));
        assertFalse(BeiZis.isSupportPersonalized());
        assertFalse(UtilsSharePre.getPreferenceBoolean(set, Constants.SP_AD_PERSONALIZED, true));
        // next start: a new process's SDK is personalised until MyApp applies the preference
        BeiZis.setSupportPersonalized(true);
        // A new MyApp is attached by reflection to the running application's base context, because
        // attachBaseContext is protected. Its onCreate must copy the stored "off" into the SDK
        // that was just set back to on.
        MyApp next = new MyApp();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, next, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        next.onCreate();
        assertFalse(BeiZis.isSupportPersonalized());
        // A second tap turns personalisation back on in the SDK.
        ads.performClick();
        assertTrue(BeiZis.isSupportPersonalized());

        Intent pwd = tap(set.findViewById(R.id.rl_change_pwd));
        assertEquals(PwdSetActivity.class.getName(), pwd.getComponent().getClassName());
    }

    @Test
    public void feedbackRefusesEmptyTextAndSendsText() throws Exception {
        mineTab();
        OpinionFeedbackActivity page = open(R.id.rl_opinion_feedback, OpinionFeedbackActivity.class);
        // With an empty field, submitting toasts a prompt and keeps the page open.
        page.findViewById(R.id.iv_submit).performClick();
        assertEquals("请输入您的反馈内容，再提交", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());

        ((EditText) page.findViewById(R.id.et_feedback)).setText("希望多些评书");
        page.findViewById(R.id.iv_submit).performClick();
        assertTrue(Host.idle(5000, page::isFinishing));
        assertEquals("1: 希望多些评书", BookServer.lastFeedback());
        assertNull(BookServer.cleartext());
        // The success toast is polled for up to 2 s, because it is checked only after the page has
        // finished.
        assertTrue(Host.idle(2000, () -> "反馈提交成功，我们会尽快处理".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aboutUsShowsTheAppNameAndVersion() throws Exception {
        mineTab();
        AboutUsActivity about = open(R.id.rl_about_us, AboutUsActivity.class);
        // The about page shows the app name and "版本 " followed by the version name.
        assertEquals("读书声", ((TextView) about.findViewById(R.id.tv_app_name)).getText().toString());
        assertEquals("版本 1.0.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
    }
}
