/*
 * Drives the login screens with Robolectric against BookServer. It covers password login from the
 * screen that consent opens, the order of its field checks, the server's refusal messages, login
 * through a sticky PartyLoginEvent, and the separate password and SMS-code screens. tapFor fills
 * the fields, taps and waits until the expected toast is the latest one. assertOpened and the
 * prefs read through user() check where each screen goes and what it stored. Each test resets
 * BookServer first so that accounts and codes start out the same.
 */
package com.mellevik.dushusheng.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.activity.LoginNoActivity;
import com.mellevik.dushusheng.activity.LoginWithPwdActivity;
import com.mellevik.dushusheng.activity.LoginWithVeriActivity;
import com.mellevik.dushusheng.activity.MainActivity;
import com.mellevik.dushusheng.activity.PwdSetActivity;
import com.mellevik.dushusheng.activity.UserServiceAgreementActivity;
import com.mellevik.dushusheng.event.PartyLoginEvent;
import com.mellevik.dushusheng.host.Host;
import com.mellevik.dushusheng.standin.BookServer;
import com.mellevik.dushusheng.util.SynUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screens against the stand-in, their field checks and status branches. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The stored login fields (userId, nickName, cookie, sex) are read straight from this
     * preferences file.
     */
    private static SharedPreferences user() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("loginUser", Context.MODE_PRIVATE);
    }

    /** The login screen as the consent's "agree" opens it. */
    private static ActivityController<LoginNoActivity> loginScreen() {
        // Agreeing to consent does not tick cb_agree on the login screen, so tests that need it
        // tick it themselves.
        MainActivity main = Host.launch().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
        return Robolectric.buildActivity(LoginNoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** Types the texts into the fields (null leaves one as it is), taps and waits for the toast. */
    private static void tapFor(String toast, Activity a, int button, int[] ids, String... texts) throws InterruptedException {
        // Texts pair with ids by index. With fewer texts than ids the remaining fields are left
        // alone, with no texts the method only taps, and more texts than ids would overrun the
        // array.
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) {
                ((EditText) a.findViewById(ids[i])).setText(texts[i]);
            }
        }
        // Clearing first keeps an identical toast from an earlier step from satisfying the wait.
        ShadowToast.reset();
        a.findViewById(button).performClick();
        Host.idle(5000, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        // Repeated after the wait so that a timeout fails with both the expected and the actual
        // text.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static void assertOpened(Activity from, Class<?> cls) {
        // Consumes the next started intent, so two calls check two successive starts.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
    }

    @Test
    public void passwordLoginOnTheLoginScreen() throws Exception {
        BookServer.reset();
        LoginNoActivity l = loginScreen().get();
        ((CheckBox) l.findViewById(R.id.cb_agree)).setChecked(true);
        int[] f = {R.id.et_phoneNumber, R.id.et_pwd};
        tapFor("登录成功", l, R.id.tv_login, f, "13800000000", "123456");
        Host.idle(2000, l::isFinishing);
        assertTrue(l.isFinishing());
        assertOpened(l, MainActivity.class);
        assertEquals(1, user().getInt("userId", 0));
        assertEquals("读书人", user().getString("nickName", null));
        // Only the cookie's prefix is fixed, since the session value after it varies.
        assertTrue(user().getString("cookie", "").startsWith("JSESSIONID="));
        assertTrue(SynUtils.isLogined(l));
        assertNull(BookServer.cleartext());
    }

    @Test
    public void loginScreenChecksFieldsAndShowsTheServersRefusals() throws Exception {
        BookServer.reset();
        LoginNoActivity l = loginScreen().get();
        int[] f = {R.id.et_phoneNumber, R.id.et_pwd};
        String box = "请先阅读并勾选同意《用户服务协议》、《隐私政策》";
        // The checks run in order: a 10-digit phone fails first, then a 5-digit password. Only
        // when both are valid does the unticked agreement box stop the login.
        tapFor("请输入正确的手机号码", l, R.id.tv_login, f, "1380000000", "123456");
        tapFor("密码错误", l, R.id.tv_login, f, "13800000000", "12345");
        // Null keeps the valid phone from the previous step, so the box is the only check left to
        // fail.
        tapFor(box, l, R.id.tv_login, f, null, "123456");
        // Register and forgot-password are gated by the same box, and no fields are typed for
        // them.
        tapFor(box, l, R.id.tv_register, f);
        tapFor(box, l, R.id.tv_forgetPwd, f);
        ((CheckBox) l.findViewById(R.id.cb_agree)).setChecked(true);
        // A canned reply for the next login request makes the app report a failed login.
        BookServer.answerNext("/user/login", "");
        tapFor("登录失败", l, R.id.tv_login, f, "13800000000", "123456");
        // Null keeps 123456 in the password field, and each phone number draws a different refusal
        // from the server.
        tapFor("使用密码登录时该用户不存在", l, R.id.tv_login, f, "13700000000", null);
        tapFor("使用密码登录时该用户未设置密码", l, R.id.tv_login, f, "13900000000", null);
        tapFor("使用密码登录密码错误", l, R.id.tv_login, f, "13800000000", "1234567");
        // None of the refusals logged the user in or closed the screen.
        assertTrue(!SynUtils.isLogined(l) && !l.isFinishing());
        // the server keeps Base64 of the upper-case MD5 hex
        assertEquals("E10ADC3949BA59ABBE56E057F20F883E", SynUtils.textToMD5U32("123456"));
        assertEquals("RTEwQURDMzk0OUJBNTlBQkJFNTZFMDU3RjIwRjg4M0U=", SynUtils.getBase64(SynUtils.textToMD5U32("123456")));
    }

    @Test
    public void stickyPartyLoginEventLogsInThroughOAuth() throws Exception {
        BookServer.reset();
        ActivityController<LoginNoActivity> c = loginScreen();
        // the user leaves for the sign-in app, which posts the result before the screen comes back
        c.pause().stop();
        // Posted while the screen is stopped, so it can only arrive as a sticky event when the
        // screen resumes.
        EventBus.getDefault().postSticky(new PartyLoginEvent("wx-open-1", "微信读者", "http://img.example/img/avatar/3.png", "2"));
        c.restart().start().resume();
        LoginNoActivity l = c.get();
        Host.idle(5000, l::isFinishing);
        assertTrue(l.isFinishing());
        assertOpened(l, MainActivity.class);
        // The sticky event is removed once it is used, so a later start of the screen would not
        // log in again.
        assertNull(EventBus.getDefault().getStickyEvent(PartyLoginEvent.class));
        assertEquals("微信读者", user().getString("nickName", null));
        // The event's sex string "2" is stored as the int 2.
        assertEquals(2, user().getInt("sex", 0));
        // An id above 2 means this is neither account that the password and SMS tests log into.
        assertTrue(user().getInt("userId", 0) > 2 && SynUtils.isLogined(l));
        assertNull(BookServer.cleartext());
    }

    @Test
    public void passwordLoginScreenOverHttps() throws Exception {
        BookServer.reset();
        LoginWithVeriActivity veri = Robolectric.buildActivity(LoginWithVeriActivity.class).setup().get();
        // Switching to password login finishes this screen and starts the LoginWithPwdActivity
        // whose intent is read next.
        veri.findViewById(R.id.tv_pwd_login).performClick();
        assertTrue(veri.isFinishing());
        Intent toPwd = shadowOf(veri).getNextStartedActivity();
        LoginWithPwdActivity p = Robolectric.buildActivity(LoginWithPwdActivity.class, toPwd).setup().get();
        EditText pwd = p.findViewById(R.id.et_pwd);
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Each tap on the eye toggles between masked and plain text, so two taps restore the mask.
        p.findViewById(R.id.iv_eye).performClick();
        assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        p.findViewById(R.id.iv_eye).performClick();
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        p.findViewById(R.id.tv_forgetpwd).performClick();
        assertOpened(p, PwdSetActivity.class);

        int[] f = {R.id.et_phonenumber, R.id.et_pwd};
        // The field checks again come before the server: first a 3-digit phone, then a 3-digit
        // password.
        tapFor("请输入正确的手机号码", p, R.id.tv_login, f, "138", "123456");
        tapFor("密码错误", p, R.id.tv_login, f, "13800000000", "123");
        // Null keeps the valid phone, and the wrong 7-digit password reaches the server and is
        // refused.
        tapFor("使用密码登录密码错误", p, R.id.tv_login, f, null, "1234567");
        tapFor("登录成功", p, R.id.tv_login, f, null, "123456");
        Host.idle(2000, p::isFinishing);
        assertOpened(p, MainActivity.class);
        assertEquals(1, user().getInt("userId", 0));

        // Built without an intent; back finishes it and opens the SMS-code screen.
        LoginWithPwdActivity again = Robolectric.buildActivity(LoginWithPwdActivity.class).setup().get();
        again.findViewById(R.id.iv_back).performClick();
        assertTrue(again.isFinishing());
        assertOpened(again, LoginWithVeriActivity.class);
    }

    @Test
    public void smsCodeLoginOverHttps() throws Exception {
        BookServer.reset();
        LoginWithVeriActivity v = Robolectric.buildActivity(LoginWithVeriActivity.class).setup().get();
        TextView getCode = v.findViewById(R.id.tv_get_code);
        int[] f = {R.id.et_phonenumber, R.id.et_vericode};
        // The phone check runs before any code is requested.
        tapFor("请输入正确的手机号码", v, R.id.tv_get_code, f, "1380000", null);
        ((EditText) v.findViewById(R.id.et_phonenumber)).setText("13900000000");
        getCode.performClick();
        // sent: the button is locked and counts down from 60 s
        Host.idle(5000, () -> getCode.getText().toString().endsWith("s后再次获取"));
        assertTrue(getCode.getText().toString().matches("(60|59|58)s后再次获取"));
        assertTrue(!getCode.isClickable());
        // BookServer records the code it sent to this phone, so the test can type it.
        String code = BookServer.lastCode("13900000000");
        assertEquals(6, code.length());

        v.findViewById(R.id.tv_tips).performClick();
        UserServiceAgreementActivity page = Robolectric.buildActivity(UserServiceAgreementActivity.class,
                shadowOf(v).getNextStartedActivity()).setup().get();
        assertEquals("用户服务协议", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        // A 5-digit code fails on the device. A 6-digit code that differs from the one sent
        // (111111, or 222222 if 111111 was sent) reaches the server and is refused.
        tapFor("验证码错误", v, R.id.tv_login, f, null, "12345");
        tapFor("登录使用的验证码错误", v, R.id.tv_login, f, null, code.equals("111111") ? "222222" : "111111");
        // A zero lifetime plus a 5 ms sleep makes the sent code expired. Restoring the one-minute
        // lifetime then lets the same code log in.
        BookServer.setCodeTtlMs(0);
        Thread.sleep(5);
        tapFor("登录使用的验证码已经过期", v, R.id.tv_login, f, null, code);
        BookServer.setCodeTtlMs(60000);
        tapFor("登录成功", v, R.id.tv_login, f, null, code);
        Host.idle(2000, v::isFinishing);
        assertOpened(v, MainActivity.class);
        // This phone number is user 2.
        assertEquals(2, user().getInt("userId", 0));
        assertTrue(SynUtils.isLogined(v));
    }
}
