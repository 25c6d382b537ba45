/*
 * Covers the account flows after login with Robolectric. next builds the activity that another one
 * started, fromMine logs in through Host and taps a row on the mine tab, and tapFor taps a view
 * and waits for a toast. The tests change the password through the captcha dialog and an SMS code
 * and then log in with the new one, let BookServer answer that the login has expired, and log out
 * from settings. The last two expect LoginNoActivity to open as a new, cleared task with the login
 * cookie emptied.
 */
package com.mellevik.dushusheng.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.activity.LoginNoActivity;
import com.mellevik.dushusheng.activity.MainActivity;
import com.mellevik.dushusheng.activity.OpinionFeedbackActivity;
import com.mellevik.dushusheng.activity.PwdSetActivity;
import com.mellevik.dushusheng.activity.SettingActivity;
import com.mellevik.dushusheng.host.Host;
import com.mellevik.dushusheng.standin.BookServer;
import com.mellevik.dushusheng.util.SynUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setting and changing the password, session expiry, logout. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /** Builds the activity the given one started last, checking its class. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Reading the intent consumes it, so successive calls see successive starts.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** Logged in as user 1, on the mine tab, taps one of its rows. */
    private static <T extends Activity> T fromMine(int row, Class<T> cls) throws Exception {
        // The mine tab is tapped first so that its rows are on screen for the row tap.
        MainActivity main = Host.launchLoggedIn("13800000000", "123456").get();
        main.findViewById(R.id.rb_mine).performClick();
        main.findViewById(row).performClick();
        return next(main, cls);
    }

    private static void text(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static void tapFor(String toast, View button) throws InterruptedException {
        // Reset before the tap so a toast from an earlier step cannot satisfy the wait.
        ShadowToast.reset();
        button.performClick();
        Host.idle(5000, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePasswordWithCaptchaAndSmsCode() throws Exception {
        BookServer.reset();
        SettingActivity s = fromMine(R.id.rl_settings, SettingActivity.class);
        s.findViewById(R.id.rl_change_pwd).performClick();
        PwdSetActivity p = next(s, PwdSetActivity.class);
        text(p, R.id.et_phonenumber, "13800000000");
        // Three passes through the captcha dialog: an empty entry and a wrong entry each get their
        // toast. The last pass (null) only opens a dialog and waits for its image, leaving it open
        // for the real captcha below.
        for (String captcha : new String[]{"", "0000", null}) {
            p.findViewById(R.id.tv_get_code).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            ImageView image = d.findViewById(R.id.iv_code);
            // The wait ends once the dialog's ImageView has a captcha drawable.
            Host.idle(5000, () -> image.getDrawable() != null);
            assertNotNull(image.getDrawable());
            if (captcha != null) {
                ((EditText) d.findViewById(R.id.et_imgCode)).setText(captcha);
                tapFor(captcha.isEmpty() ? "图形验证码不能为空" : "图形验证码错误", d.findViewById(R.id.tv_confirmImgCode));
            }
        }
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_imgCode)).setText(BookServer.lastCaptcha("13800000000"));
        d.findViewById(R.id.tv_confirmImgCode).performClick();
        // The code button locks once the SMS code has been sent, which shows that the captcha step
        // succeeded.
        Host.idle(5000, () -> !p.findViewById(R.id.tv_get_code).isClickable());
        assertFalse(p.findViewById(R.id.tv_get_code).isClickable());
        String code = BookServer.lastCode("13800000000");
        assertEquals(6, code.length());

        // The checks run in order: a 5-digit code fails on the device, then a 5-digit password,
        // and only after that does a wrong 6-digit code reach the server.
        text(p, R.id.et_vericode, "12345");
        tapFor("验证码错误", p.findViewById(R.id.tv_login_or_set));
        text(p, R.id.et_vericode, code.equals("111111") ? "222222" : "111111");
        text(p, R.id.et_newpwd, "12345");
        tapFor("密码不能少于6个字符", p.findViewById(R.id.tv_login_or_set));
        text(p, R.id.et_newpwd, "654321");
        tapFor("更新密码的验证码错误", p.findViewById(R.id.tv_login_or_set));
        text(p, R.id.et_vericode, code);
        // A canned reply for the next password request is reported as bad server data, and the
        // following tap gets the normal answer.
        BookServer.answerNext("/user/getBackPassword", "");
        tapFor("服务器返回数据异常", p.findViewById(R.id.tv_login_or_set));
        tapFor("设置密码成功", p.findViewById(R.id.tv_login_or_set));
        Host.idle(2000, p::isFinishing);
        Intent home = shadowOf(p).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The flags are compared exactly, so no other flag may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        assertTrue(Host.loggedIn());
        assertNull(BookServer.cleartext());

        // the new password is the one the login screen now takes; register and forgot open this screen
        LoginNoActivity l = Robolectric.buildActivity(LoginNoActivity.class).setup().get();
        ((CheckBox) l.findViewById(R.id.cb_agree)).setChecked(true);
        text(l, R.id.et_phoneNumber, "13800000000");
        text(l, R.id.et_pwd, "654321");
        // The typed phone and password stay in their fields across the two taps that open
        // PwdSetActivity. next consumes both of those intents before the login tap.
        l.findViewById(R.id.tv_register).performClick();
        next(l, PwdSetActivity.class);
        l.findViewById(R.id.tv_forgetPwd).performClick();
        next(l, PwdSetActivity.class);
        tapFor("登录成功", l.findViewById(R.id.tv_login));
        Host.idle(2000, l::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void statusCodeTenClearsTheLoginAndOpensTheLoginScreen() throws Exception {
        BookServer.reset();
        OpinionFeedbackActivity f = fromMine(R.id.rl_opinion_feedback, OpinionFeedbackActivity.class);
        // Reset again after logging in, so the submit gets the expired-login answer this test is
        // named for.
        BookServer.reset();
        text(f, R.id.et_feedback, "听书很好");
        tapFor("登录已过期，请重新登录", f.findViewById(R.id.iv_submit));
        Intent i = shadowOf(f).getNextStartedActivity();
        assertEquals(LoginNoActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
        assertFalse(Host.loggedIn());
        // The login cookie is cleared as well as the logged-in state.
        assertEquals("", SynUtils.getLoginUserCookie(f));
    }

    @Test
    public void logoutFromSettings() throws Exception {
        BookServer.reset();
        SettingActivity s = fromMine(R.id.rl_settings, SettingActivity.class);
        // The toast comes before the screen finishes, so the wait for it is followed by a second
        // wait for finishing.
        tapFor("退出登录成功", s.findViewById(R.id.iv_logout));
        Host.idle(2000, s::isFinishing);
        assertTrue(s.isFinishing());
        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals(LoginNoActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
        assertFalse(Host.loggedIn());
        assertNull(BookServer.cleartext());
        assertEquals("", SynUtils.getLoginUserCookie(s));
    }
}
