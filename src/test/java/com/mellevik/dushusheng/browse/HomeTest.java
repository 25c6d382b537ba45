/*
 * Robolectric tests for MainActivity: tab switching and exiting with back pressed twice, the home
 * page's content and where each tap leads, the update dialog shown by the version check, and the
 * bookshelf. The file also provides started and opens, which BrowseTest uses too: started clears
 * pending start intents, runs a tap and polls up to 3 s for the intent it starts, and opens
 * compares that intent's target class. Later screens are built from captured intents. Leaving and
 * returning to MainActivity is modelled by pausing and stopping its controller, then restarting
 * it.
 */
package com.mellevik.dushusheng.browse;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.activity.AllClassiActivity;
import com.mellevik.dushusheng.activity.AudioPlayerActivity;
import com.mellevik.dushusheng.activity.BookDetailActivity;
import com.mellevik.dushusheng.activity.ClassiResultActivity;
import com.mellevik.dushusheng.activity.MainActivity;
import com.mellevik.dushusheng.activity.ScanActivity;
import com.mellevik.dushusheng.activity.SearchActivity;
import com.mellevik.dushusheng.host.Host;
import com.mellevik.dushusheng.model.BookInfoModel;
import com.mellevik.dushusheng.standin.BookServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tabs and back, the home page, the version check and the bookshelf. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Used for colors, permissions, the package manager and system services in the assertions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the tap and returns the activity it started (earlier ones dropped). */
    static Intent started(Runnable tap) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Drains intents left from earlier steps, so only one started by this tap can be returned.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        tap.run();
        // A one-element array lets the lambda store the intent it polls for.
        Intent[] i = {null};
        // Gives up after 3 s and returns null, which a test can use to show that a tap started
        // nothing.
        Host.idle(3000, () -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
        return i[0];
    }

    static void opens(Class<?> screen, Intent i) {
        // Compares class names only, not extras or actions.
        assertEquals(screen.getName(), i.getComponent().getClassName());
    }

    @Test
    public void tabsSwitchFragmentsAndBackTwiceExits() throws Exception {
        MainActivity main = Host.launchLoggedIn("13800000000", "123456").get();
        // The three fragments are found by the tags tag0, tag1 and tag2.
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("tag0");
        Fragment shelf = main.getSupportFragmentManager().findFragmentByTag("tag1");
        Fragment mine = main.getSupportFragmentManager().findFragmentByTag("tag2");
        RadioButton[] tabs = {main.findViewById(R.id.rb_homepage), main.findViewById(R.id.rb_bookshelf),
                main.findViewById(R.id.rb_mine)};
        assertTrue(home.isVisible() && shelf.isHidden() && mine.isHidden());

        // Visits each tab once and ends back on the home tab.
        for (int t : new int[]{2, 1, 0}) {
            tabs[t].performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment[] f = {home, shelf, mine};
            for (int i = 0; i < 3; i++) {
                // Only the tapped tab's fragment is visible; the other two are hidden.
                assertEquals(i != t, f[i].isHidden());
                // A selected home tab uses app_color, a selected bookshelf or mine tab uses
                // bar_selected_color, and unselected tabs use bar_unselected_color.
                assertEquals(i == t ? app.getColor(t == 0 ? R.color.app_color : R.color.bar_selected_color)
                        : app.getColor(R.color.bar_unselected_color), tabs[i].getCurrentTextColor());
            }
        }

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only shows a toast and leaves the activity running.
        main.dispatchKeyEvent(back);
        assertFalse(main.isFinishing());
        assertEquals("再按一次退出程序", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        Thread.sleep(2100); // the app reads the wall clock
        // After more than 2 s this counts as a first press again, so the activity still does not
        // finish.
        main.dispatchKeyEvent(back);
        assertFalse(main.isFinishing());
        // A press within the window right after the previous one finishes the activity.
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void homePageShowsTheStandInsDataAndOpensWhatIsTapped() throws Exception {
        ActivityController<MainActivity> controller = Host.launchLoggedIn("13800000000", "123456");
        MainActivity main = controller.get();
        GridView books = main.findViewById(R.id.gv_suggest_books);
        GridView hot = main.findViewById(R.id.gv_classify);
        // The recommended grid holds a header row of three cells plus nine books; the hot grid
        // holds eight categories.
        assertTrue(Host.idle(5000, () -> books.getCount() == 3 + 9 && hot.getCount() == 8));
        assertNull(BookServer.cleartext());

        // hot categories, "全部" last
        assertEquals("小说", ((TextView) hot.getAdapter().getView(0, null, hot).findViewById(R.id.tv_hot_category)).getText().toString());
        assertEquals("全部", ((TextView) hot.getAdapter().getView(7, null, hot).findViewById(R.id.tv_hot_category)).getText().toString());
        // Cell 2 opens the results screen for its category.
        Intent i = started(() -> hot.getAdapter().getView(2, null, hot).findViewById(R.id.rl_hot_category).performClick());
        opens(ClassiResultActivity.class, i);
        assertEquals("中国史", i.getStringExtra("category"));
        i = started(() -> hot.getAdapter().getView(7, null, hot).findViewById(R.id.rl_hot_category).performClick());
        opens(AllClassiActivity.class, i);

        // recommended books under the header row: position 3 is the first book, 4 the second
        Intent book = started(() -> books.performItemClick(null, 4, 4));
        opens(BookDetailActivity.class, book);
        BookInfoModel info = (BookInfoModel) book.getSerializableExtra("bookInfo");
        assertEquals(2, info.getId());
        assertEquals("西游记", info.getName());
        // The header cells do not respond to taps.
        assertFalse(books.getAdapter().isEnabled(2));

        // banner: the first advert opens its book, the second (status 2) its URL
        View banner = main.findViewById(R.id.banner);
        // The banner starts on the first advert, which opens its book by id.
        i = started(banner::performClick);
        opens(BookDetailActivity.class, i);
        assertEquals(2, i.getIntExtra("bookId", 0));
        // After 5 s the banner has moved on to the second advert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        i = started(banner::performClick);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://www.example.org/", i.getDataString());

        // search bar, playing icon
        opens(SearchActivity.class, started(() -> main.findViewById(R.id.rl_search).performClick()));
        ImageView playing = main.findViewById(R.id.iv_playing);
        opens(AudioPlayerActivity.class, started(playing::performClick));
        // Nothing is playing yet, so the playing icon does not animate.
        assertFalse(((AnimationDrawable) playing.getDrawable()).isRunning());

        // scan icon: asks for CAMERA; granted, opens the scanner
        main.findViewById(R.id.iv_qrcode).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Delivering the granted result for request 1 opens the scanner.
        i = started(() -> main.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED}));
        opens(ScanActivity.class, i);
        // Once the permission is held, a tap opens the scanner directly.
        i = started(() -> main.findViewById(R.id.iv_qrcode).performClick());
        opens(ScanActivity.class, i);

        // a chapter played from a book's page: back home, the playing icon animates
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // MainActivity is paused and stopped, as if the detail page covered it.
        controller.pause().stop();
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, book).setup().get();
        ListView chapters = detail.findViewById(R.id.lv_bookDetail);
        // The detail list holds a header, four chapters and a footer.
        assertTrue(Host.idle(5000, () -> chapters.getCount() == 1 + 4 + 1));
        // Position 1 is the first chapter; tapping it starts the audio player.
        Intent toPlayer = started(() -> chapters.performItemClick(null, 1, 1));
        ActivityController<AudioPlayerActivity> player = Robolectric.buildActivity(AudioPlayerActivity.class, toPlayer).setup();
        // Waits until MainActivity reports audio playing through the service it bound.
        assertTrue(Host.idle(5000, main::isAudioPlaying));
        player.pause().stop();
        // Returning to MainActivity starts the icon's animation because audio is playing.
        controller.restart().start().resume();
        assertTrue(((AnimationDrawable) playing.getDrawable()).isRunning());
    }

    @Test
    public void noRecommendedBooksShowANoDataRowThatOpensNothing() throws Exception {
        // The next recommended-books answer has an empty data list.
        BookServer.answerNext("/bookApp/selectHotBook", "{\"statusCode\":200,\"data\":[]}");
        GridView books = Host.launchLoggedIn("13800000000", "123456").get().findViewById(R.id.gv_suggest_books);
        // The adapter is null until the answer arrives; then the grid holds one header entry and
        // one no-data entry.
        assertTrue(Host.idle(5000, () -> books.getAdapter() != null && books.getCount() == 1 + 1));
        // Tapping the no-data entry starts nothing, so started returns null after its 3 s wait.
        assertNull(started(() -> books.performItemClick(null, 1, 1)));
    }

    /** A later start (consent given) with this version name: the update dialog it shows, or null. */
    private Dialog startWithVersion(String versionName) throws InterruptedException {
        // Overwrites the version name the package manager reports for the app.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
        // The previous dialog is remembered so that only a dialog from this start counts.
        Dialog before = ShadowDialog.getLatestDialog();
        // A plain launch: consent was stored by an earlier start, so no consent dialog appears.
        ActivityController<MainActivity> main = Host.launch();
        Host.idle(2000, () -> ShadowDialog.getLatestDialog() != before);
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no new dialog appeared within 2 s or when it is not showing.
        return d != before && d.isShowing() ? d : null;
    }

    @Test
    public void versionCheckOffersTheUpdateOnlyToAnOlderVersion() throws Exception {
        // A full first run records consent and login, then its activity is destroyed.
        Host.launchLoggedIn("13800000000", "123456").pause().stop().destroy();
        // 1.0.0 is older than the offered version, so the dialog appears with the update notes.
        Dialog update = startWithVersion("1.0.0");
        assertEquals("新增扫码查书\n优化播放体验\n修复已知问题\n",
                ((TextView) update.findViewById(R.id.tv_content)).getText().toString());
        // The update button opens the download URL in a viewer.
        Intent i = started(() -> update.findViewById(R.id.tv_update).performClick());
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://cdn.example/apk/dushusheng-1.1.0.apk", i.getDataString());
        // The close icon dismisses the dialog.
        update.findViewById(R.id.iv_cancel).performClick();
        assertFalse(update.isShowing());

        // 1.0.9 also gets the offer.
        assertTrue(startWithVersion("1.0.9") != null);
        // The same version gets no offer.
        assertNull(startWithVersion("1.1.0"));
        // 1.10.0 gets no offer, so it is not treated as older than 1.1.0.
        assertNull(startWithVersion("1.10.0"));
    }

    @Test
    public void bookshelfListsTheUsersShelfAndABookAddedOnItsDetailPage() throws Exception {
        // Resets the server's data so the shelf starts with its two initial books, whatever
        // earlier tests added.
        BookServer.reset();
        ActivityController<MainActivity> controller = Host.launchLoggedIn("13800000000", "123456");
        MainActivity main = controller.get();
        GridView shelf = main.findViewById(R.id.gv_bookshelf);
        main.findViewById(R.id.rb_bookshelf).performClick();
        assertTrue(Host.idle(3000, () -> shelf.getCount() == 2));
        // Position 1 is the second shelf book.
        Intent i = started(() -> shelf.performItemClick(null, 1, 1));
        opens(BookDetailActivity.class, i);
        assertEquals("呐喊", ((BookInfoModel) i.getSerializableExtra("bookInfo")).getName());

        // home tab, a recommended book, add it on its page, back to the shelf tab
        main.findViewById(R.id.rb_homepage).performClick();
        GridView books = main.findViewById(R.id.gv_suggest_books);
        assertTrue(Host.idle(5000, () -> books.getCount() == 3 + 9));
        // Position 4 is the second recommended book.
        i = started(() -> books.performItemClick(null, 4, 4));
        controller.pause().stop();
        ActivityController<BookDetailActivity> detail = Robolectric.buildActivity(BookDetailActivity.class, i).setup();
        ImageView add = detail.get().findViewById(R.id.iv_addToBookShelf);
        ListView chapters = detail.get().findViewById(R.id.lv_bookDetail);
        // Waits for the chapters, so the page has loaded its book before the add button is
        // pressed.
        assertTrue(Host.idle(5000, () -> chapters.getCount() == 1 + 4 + 1));
        add.performClick();
        // The button's icon changes to the added image once the server has accepted the book.
        assertTrue(Host.idle(3000, () -> shadowOf(add.getDrawable()).getCreatedFromResId() == R.mipmap.bookdetails_btn_ed));
        detail.get().finish();
        detail.pause().stop().destroy();
        // MainActivity comes back to the front, as after pressing back on the detail page.
        controller.restart().start().resume();
        main.findViewById(R.id.rb_bookshelf).performClick();
        // The shelf now holds three books, the added one last at position 2.
        assertTrue(Host.idle(3000, () -> shelf.getCount() == 3));
        assertEquals("西游记", ((TextView) shelf.getAdapter().getView(2, null, shelf).findViewById(R.id.tv_hot_book)).getText().toString());
    }
}
