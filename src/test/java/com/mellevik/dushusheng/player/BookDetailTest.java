/*
 * Opens books from the home page's recommended grid and checks BookDetailActivity. It covers
 * header fields, chapters saved as PlaylistAudioInfo rows, the shelf button, the introduction
 * page, sharing, and the error row that reloads after a failed or chapterless reply.
 * AudioPlayerTest reuses openBook, network, res, text and the main field. openBook logs in, keeps
 * main, taps a grid cell and waits for the chapter list, and network sets the active network the
 * player checks.
 */
package com.mellevik.dushusheng.player;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.activity.BookDetailActivity;
import com.mellevik.dushusheng.activity.BookIntroductionActivity;
import com.mellevik.dushusheng.activity.MainActivity;
import com.mellevik.dushusheng.host.Host;
import com.mellevik.dushusheng.model.PlaylistAudioInfo;
import com.mellevik.dushusheng.service.AudioPlayerService;
import com.mellevik.dushusheng.standin.BookServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {

    /**
     * Home screen from the latest openBook. AudioPlayerTest taps its playing icon and reads the
     * intents it started.
     */
    static MainActivity main;

    /** Logged in, taps the n-th recommended book on the home page (0: 红楼梦, 1: 西游记) and waits for its chapters. */
    static BookDetailActivity openBook(int n) throws InterruptedException {
        main = Host.launchLoggedIn("13800000000", "123456").get();
        GridView grid = main.findViewById(R.id.gv_suggest_books);
        // Grid position 3 + n is the n-th recommended book, so the wait asks for more than 3 + n
        // items. Its result is not checked.
        Host.idle(5000, () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 3 + n);
        grid.performItemClick(null, 3 + n, 0);
        return waitForChapters(Robolectric.buildActivity(BookDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get());
    }

    /**
     * Waits up to 5 s for more than two list items. The result is not checked, so callers assert
     * on the list themselves.
     */
    static BookDetailActivity waitForChapters(BookDetailActivity detail) throws InterruptedException {
        ListView list = detail.findViewById(R.id.lv_bookDetail);
        Host.idle(5000, () -> list.getAdapter().getCount() > 2);
        return detail;
    }

    /** Chapter row i of the detail list (row 0 of the list is the header). */
    static View row(BookDetailActivity detail, int i) {
        ListView list = detail.findViewById(R.id.lv_bookDetail);
        // Children are only the laid-out rows, so list position i + 1 (past the header) is shifted
        // by the first visible position. A row out of view gives null.
        return list.getChildAt(i + 1 - list.getFirstVisiblePosition());
    }

    /** The active network: ConnectivityManager.TYPE_WIFI, TYPE_MOBILE, or -1 for none. */
    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection; any other type is reported as connected.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Same as MineJobsTest.shown, but it takes any View and casts it to ImageView.
     */
    static int res(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void detailSavesChaptersAddsToShelfOpensIntroductionSharesAndRetries() throws Exception {
        BookServer.reset();
        BookDetailActivity detail = openBook(1);
        assertEquals("西游记", text(detail, R.id.tv_bookName));
        assertEquals("吴承恩", text(detail, R.id.tv_authorName));
        assertEquals("人民文学出版社", text(detail, R.id.tv_publisherName));
        assertEquals("已更新4条音频", text(detail, R.id.tv_audioCount));
        assertEquals("第一集", ((TextView) row(detail, 0).findViewById(R.id.tv_audioName)).getText().toString());
        // Chapter rows are stored by audio id. Row 202 must keep book id 2 and its URL.
        PlaylistAudioInfo info = PlaylistAudioInfo.findById(PlaylistAudioInfo.class, 202);
        assertEquals(202, info.getAudioId());
        assertEquals(2, info.getBookId());
        assertEquals("http://cdn.example/audio/2/202.mp3", info.getAudioUrl());

        View add = detail.findViewById(R.id.iv_addToBookShelf);
        assertEquals(R.mipmap.bookdetails_btn_join, res(add));
        add.performClick();
        assertTrue(Host.idle(5000, () -> res(add) == R.mipmap.bookdetails_btn_ed));

        detail.findViewById(R.id.rl_bookIntro).performClick();
        BookIntroductionActivity intro = Robolectric.buildActivity(BookIntroductionActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        assertTrue(text(intro, R.id.tv_introduction).startsWith("唐僧师徒四人西天取经"));

        // Sharing starts a chooser around an ACTION_SEND. Its subject is the book name, and its
        // text holds the author, the publisher and the book's page link on separate lines.
        detail.findViewById(R.id.iv_share).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("西游记", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("作者 吴承恩\n出版社 人民文学出版社\nhttp://cdn.example/h5/book/2.html",
                send.getStringExtra(Intent.EXTRA_TEXT));

        // the same book by id (as a banner opens it) while the server fails once: error row, tap reloads
        BookServer.failNext("/bookApp/checkObject");
        // Opening by bookId skips the grid. The failed first load must show the error row, and
        // tapping that row must load the full list of 6 items.
        BookDetailActivity again = Robolectric.buildActivity(BookDetailActivity.class,
                new Intent(detail, BookDetailActivity.class).putExtra("bookId", 2)).setup().get();
        assertTrue(Host.idle(5000, () -> again.findViewById(R.id.ll_error).isShown()));
        assertEquals("页面加载失败,请点击重新加载", text(again, R.id.tv_error));
        again.findViewById(R.id.ll_error).performClick();
        waitForChapters(again);
        assertEquals(6, ((ListView) again.findViewById(R.id.lv_bookDetail)).getAdapter().getCount());
        assertTrue(!again.findViewById(R.id.ll_error).isShown());
        // the stand-in's shelf now has the book
        assertEquals(R.mipmap.bookdetails_btn_ed, res(again.findViewById(R.id.iv_addToBookShelf)));

        // a book the server sends without its chapter list, while the player service never connects:
        // "no audio", and a tap reloads it
        Application app = RuntimeEnvironment.getApplication();
        // Making AudioPlayerService unbindable keeps the page from connecting to the player while
        // it loads.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioPlayerService.class));
        // The next detail reply has a name but no chapter list, so the page shows 没有相关音频; a tap
        // reloads the full list.
        BookServer.answerNext("/bookApp/checkObject", "{\"statusCode\":200,\"data\":{\"id\":2,\"name\":\"西游记\"}}");
        BookDetailActivity bare = Robolectric.buildActivity(BookDetailActivity.class,
                new Intent(detail, BookDetailActivity.class).putExtra("bookId", 2)).setup().get();
        assertTrue(Host.idle(5000, () -> "没有相关音频".equals(text(bare, R.id.tv_error))));
        bare.findViewById(R.id.ll_error).performClick();
        waitForChapters(bare);
        assertEquals(6, ((ListView) bare.findViewById(R.id.lv_bookDetail)).getAdapter().getCount());
        assertNull(BookServer.cleartext());
    }
}
