/*
 * Checks the consent flow at first start with Robolectric. MainActivity opens two dialogs over its
 * tabs: refusing finishes the activity, and agreeing leads to LoginNoActivity. A successful login
 * there brings the same MainActivity back with consent stored, the dialogs gone and two services
 * bound. A second test clicks every SpanClickable in the consent dialog and on the login screen,
 * and checks which page title and asset URL each one opens. ShadowDialog keeps every dialog shown
 * during the test, so state is read only from those still showing.
 */
package com.mellevik.dushusheng.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.activity.LoginNoActivity;
import com.mellevik.dushusheng.activity.MainActivity;
import com.mellevik.dushusheng.activity.UserServiceAgreementActivity;
import com.mellevik.dushusheng.dialog.PrivacyNewDialog;
import com.mellevik.dushusheng.host.Host;
import com.mellevik.dushusheng.standin.BookServer;
import com.mellevik.dushusheng.util.Constants;
import com.mellevik.dushusheng.util.SpanClickable;
import com.mellevik.dushusheng.util.UtilsSharePre;
import com.mellevik.dushusheng.view.dialog.BaseDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Consent over the shade at the first start, and the agreement links. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    private static boolean showing(Class<?> cls) {
        boolean shown = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The class must match exactly, so a subclass dialog does not count. isShowing is
            // checked because the shown-dialog list keeps dismissed dialogs.
            shown |= d.getClass() == cls && d.isShowing();
        }
        return shown;
    }

    @Test
    public void consentOverTheShadeUntilLogin() throws Exception {
        // The reset comes first so that server data from other tests does not carry into the login
        // below.
        BookServer.reset();
        MainActivity first = Host.launch().get();
        // Idling the main looper lets posted work run before the tabs and dialogs are checked.
        shadowOf(Looper.getMainLooper()).idle();
        RadioGroup tabs = first.findViewById(R.id.radioGroup);
        assertEquals(3, tabs.getChildCount());
        assertEquals("首页", ((RadioButton) tabs.getChildAt(0)).getText().toString());
        assertEquals("书架", ((RadioButton) tabs.getChildAt(1)).getText().toString());
        assertEquals("我的", ((RadioButton) tabs.getChildAt(2)).getText().toString());
        assertTrue(showing(BaseDialog.class) && showing(PrivacyNewDialog.class));
        // refuse closes the app
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_efuse).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isFinishing());
        assertFalse(showing(PrivacyNewDialog.class));

        // agree opens the login screen, still without the third-party row
        ActivityController<MainActivity> main = Host.launch();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
        Intent toLogin = shadowOf(main.get()).getNextStartedActivity();
        // Main is paused and stopped as if the login screen covered it, so the later restart runs
        // its return path.
        main.pause().stop();
        LoginNoActivity l = Robolectric.buildActivity(LoginNoActivity.class, toLogin).setup().get();
        assertEquals(View.INVISIBLE, l.findViewById(R.id.three_login_layout).getVisibility());
        ((EditText) l.findViewById(R.id.et_phoneNumber)).setText("13800000000");
        ((EditText) l.findViewById(R.id.et_pwd)).setText("123456");
        ((CheckBox) l.findViewById(R.id.cb_agree)).setChecked(true);
        l.findViewById(R.id.tv_login).performClick();
        // Waits up to 5000 for the successful login to finish the screen.
        Host.idle(5000, l::isFinishing);
        // The login screen's next intent goes to the first controller's activity instead of a new
        // one. The checks below therefore see how that same instance reacts when it returns.
        main.newIntent(shadowOf(l).getNextStartedActivity()).restart().start().resume();
        Host.idle(1000, () -> false);

        // the same MainActivity records the consent, drops the dialogs and binds both services
        assertFalse(showing(BaseDialog.class) || showing(PrivacyNewDialog.class));
        assertEquals(1, UtilsSharePre.getPreferenceInt(l, Constants.SP_HAVE_SHOW_PRIVACY_DIALOG, 0));
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        // A fresh login screen with no intent now shows the third-party row and its description,
        // unlike the screen that agree opened above.
        LoginNoActivity again = Robolectric.buildActivity(LoginNoActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.three_login_layout).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_partyLoginDes).getVisibility());
    }

    /** Clicks every link of the text and returns "title url linked-text" of the pages it opens. */
    private static List<String> follow(Activity from, TextView text) {
        List<String> pages = new ArrayList<>();
        Spanned s = (Spanned) text.getText();
        // getNextStartedActivity consumes each intent, so every pass reads the one its own click
        // started. A text that is not Spanned fails the cast.
        for (SpanClickable link : s.getSpans(0, s.length(), SpanClickable.class)) {
            link.onClick(text);
            Intent i = shadowOf(from).getNextStartedActivity();
            assertEquals(UserServiceAgreementActivity.class.getName(), i.getComponent().getClassName());
            UserServiceAgreementActivity page = Robolectric.buildActivity(UserServiceAgreementActivity.class, i).setup().get();
            String title = ((TextView) page.findViewById(R.id.tv_title)).getText().toString();
            String url = shadowOf((WebView) page.findViewById(R.id.wv_agreement)).getLastLoadedUrl();
            // The linked words are cut out by the span's start and end, so each entry shows which
            // words carried which page.
            pages.add(title + " " + url + " " + s.subSequence(s.getSpanStart(link), s.getSpanEnd(link)));
        }
        return pages;
    }

    @Test
    public void agreementLinksOpenTheirAssetPages() {
        MainActivity main = Host.launch().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView consent = ShadowDialog.getLatestDialog().findViewById(R.id.text1);
        // The privacy entry is kept in a variable because the same title, page and link text
        // appear in both places.
        String privacy = "隐私政策 file:///android_asset/xueyuzheappyinsizhengce.html 《隐私政策》";
        assertEquals(Arrays.asList(privacy,
                "平台协议 file:///android_asset/dushusheng_agreement.html 《平台协议》"), follow(main, consent));

        ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
        LoginNoActivity l = Robolectric.buildActivity(LoginNoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // On the login screen the user-service link comes first. It opens the same asset page as
        // the platform link in the dialog, but under another title.
        assertEquals(Arrays.asList("用户服务协议 file:///android_asset/dushusheng_agreement.html 《用户服务协议》", privacy),
                follow(l, l.findViewById(R.id.tv_tips)));
    }
}
