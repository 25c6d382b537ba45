/*
 * Robolectric tests that drive the browsing screens through taps, keyboard actions and finger
 * drags: the full category list, category results, search with its per-user history, search
 * results and barcode scanning. Each screen is reached from a logged-in MainActivity built by
 * Host.launchLoggedIn. HomeTest.started captures the intent a tap starts, and the next activity is
 * built from that intent. BookServer supplies the data and can be told to fail or answer the next
 * request to a path. Host.idle polls each expected state while the main looper and worker threads
 * run.
 */
package com.mellevik.dushusheng.browse;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.activity.AllClassiActivity;
import com.mellevik.dushusheng.activity.BookDetailActivity;
import com.mellevik.dushusheng.activity.ClassiResultActivity;
import com.mellevik.dushusheng.activity.MainActivity;
import com.mellevik.dushusheng.activity.ScanActivity;
import com.mellevik.dushusheng.activity.ScanResultActivity;
import com.mellevik.dushusheng.activity.SearchActivity;
import com.mellevik.dushusheng.activity.SearchResultActivity;
import com.mellevik.dushusheng.host.Host;
import com.mellevik.dushusheng.model.BookInfoModel;
import com.mellevik.dushusheng.standin.BookServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mellevik.dushusheng.browse.HomeTest.opens;
import static com.mellevik.dushusheng.browse.HomeTest.started;
import static org.robolectric.Shadows.shadowOf;

/** All categories, category results, search, search results and scan. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Used for the loginUser preferences and for resolving colors in the assertions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Logged in on the home page, taps hot category cell n and opens what it starts. */
    private <T extends Activity> T fromHotCategory(int n, Class<T> cls) throws InterruptedException {
        MainActivity main = Host.launchLoggedIn("13800000000", "123456").get();
        GridView hot = main.findViewById(R.id.gv_classify);
        // The home grid fills in asynchronously, so this waits up to 5 s for all eight
        // hot-category cells before taking one.
        Host.idle(5000, () -> hot.getCount() == 8);
        // The cell comes straight from the adapter, so it is there even if the grid has not been
        // laid out; clicking its rl_hot_category layout is what starts the next screen.
        Intent i = started(() -> hot.getAdapter().getView(n, null, hot).findViewById(R.id.rl_hot_category).performClick());
        // setup() runs the whole create, start, resume sequence, so the returned screen has
        // already sent its first request.
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** Once the last refresh is done, a finger drag on the list from y0 to y1 (past the 60 dp pull threshold), then release. */
    private static void drag(ListView list, float y0, float y1) throws InterruptedException {
        // Waits up to 3 s for any earlier refresh to end, so this gesture is not mixed into a
        // refresh still running.
        Host.idle(3000, () -> !((PullToRefreshListView) list.getParent()).isRefreshing());
        // Every event shares the down time t, so the list sees one gesture; x stays at 100 and
        // only y moves.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
        // Four moves of a quarter of the distance, 20 ms apart; for pullUp (400 to 150) they land
        // at y 337.5, 275, 212.5 and 150.
        for (int s = 1; s <= 4; s++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + s * 20, MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) * s / 4, 0));
        }
        // The release comes 100 ms after the press, at the final y.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, y1, 0));
        // Runs whatever the release posted to the main thread, such as the refresh callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pullUp(ListView list) throws InterruptedException {
        // Jumps to the last row so the list sits at its end, where a pull from the bottom is
        // accepted.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // An upward drag of 250 px.
        drag(list, 400, 150);
    }

    private static void pullDown(ListView list) throws InterruptedException {
        // Jumps to the first row so the list sits at its top for a pull from the start.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // A downward drag of 250 px.
        drag(list, 100, 350);
    }

    /**
     * Pulls down twice, the second time while the first one's page is still on its way (a slow
     * answer outlasts the one-second refresh lock), then once more while the server fails: the page
     * shows once, then no rows are left to tap.
     */
    @SuppressWarnings("unchecked")
    private static void pullDownTwiceThenFail(ListView list, int page, View errorRow) throws Exception {
        PullToRefreshListView pull = (PullToRefreshListView) list.getParent();
        // The listener is read by reflection so the refresh can be fired directly, with no touch
        // gesture and no wait for a running refresh.
        Field f = PullToRefreshBase.class.getDeclaredField("onRefreshListener");
        f.setAccessible(true);
        PullToRefreshBase.OnRefreshListener2<ListView> refresh = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(pull);
        refresh.onPullDownToRefresh(pull);
        Thread.sleep(500);
        // Fired 500 ms after the first, while the first page is still loading.
        refresh.onPullDownToRefresh(pull);
        // The condition is never true, so this always lets 1.5 s pass for both answers to land.
        Host.idle(1500, () -> false);
        // Header, one page, two footers: with page 10 that is 13, so the page was shown once and
        // not appended twice.
        assertEquals(1 + page + 2, list.getCount());
        // Only the next request to this path fails; later ones are answered normally.
        BookServer.failNext("/bookApp/selectObject");
        refresh.onPullDownToRefresh(pull);
        assertTrue(Host.idle(3000, () -> errorRow.getVisibility() == View.VISIBLE));
        // After the failed reload only the header and the two footers are left: 3.
        assertEquals(1 + 2, list.getCount());
    }

    private static String name(ListView list, int position) {
        // Builds a fresh row for the position; position 0 is the pull header, so the first book is
        // at 1.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tv_book_name)).getText().toString();
    }

    @Test
    public void allCategoriesShowEachFirstLevelWithItsSecondLevelGrid() throws Exception {
        // Cell 7 is the last hot category, the one that opens the full category list rather than a
        // result list.
        AllClassiActivity all = fromHotCategory(7, AllClassiActivity.class);
        ListView list = all.findViewById(R.id.lv_all_classi);
        assertTrue(Host.idle(3000, () -> list.getCount() == 4));
        // Row 1 of the list, checked by its first-level title and its nested grid.
        View history = list.getAdapter().getView(1, null, list);
        assertEquals("历史", ((TextView) history.findViewById(R.id.tv_first_level)).getText().toString());
        GridView sub = history.findViewById(R.id.gv_second_level);
        // The nested grid holds two second-level cells; cell 1 is the one tapped.
        assertEquals(2, sub.getCount());
        View cell = sub.getAdapter().getView(1, null, sub);
        assertEquals("世界史", ((TextView) cell.findViewById(R.id.tv_second_level)).getText().toString());
        // The click goes to the cell's ll_second_level layout, whose handler starts the results
        // screen with the category name as an extra.
        Intent i = started(() -> cell.findViewById(R.id.ll_second_level).performClick());
        opens(ClassiResultActivity.class, i);
        assertEquals("世界史", i.getStringExtra("category"));
    }

    @Test
    public void categoryResultsReloadAfterAFailurePageByTenAndReloadOnPullDown() throws Exception {
        // The first request fails, so the results screen opens in its error state.
        BookServer.failNext("/bookApp/selectObject");
        ClassiResultActivity result = fromHotCategory(0, ClassiResultActivity.class);
        ListView list = ((PullToRefreshListView) result.findViewById(R.id.lv_classi_result)).getRefreshableView();
        TextView error = result.findViewById(R.id.tv_error);
        assertTrue(Host.idle(3000, () -> "页面加载失败,请点击重新加载".equals(error.getText().toString())));
        // Tapping the error layout sends the request again, this time answered.
        result.findViewById(R.id.ll_error).performClick();
        // rows sit between the pull header (position 0) and two footers
        assertTrue(Host.idle(3000, () -> list.getCount() == 1 + 10 + 2));
        assertEquals("红楼梦", name(list, 1));
        // Pulling up loads the next page, which has two rows, taking the list from 10 to 12 books.
        pullUp(list);
        assertTrue(Host.idle(3000, () -> list.getCount() == 1 + 12 + 2));
        // Position 12 holds the twelfth book, the last one.
        assertEquals("边城", name(list, 12));
        pullUp(list);
        // A third page is empty, which the screen reports by a toast.
        assertTrue(Host.idle(3000, () -> "没有更多数据了！".equals(ShadowToast.getTextOfLatestToast())));
        // Pulling down loads page one again and replaces the rows, so the count drops back to 10
        // books.
        pullDown(list);
        assertTrue(Host.idle(3000, () -> list.getCount() == 1 + 10 + 2));
        // After the reset, paging starts from page two again, giving 12 books.
        pullUp(list);
        assertTrue(Host.idle(3000, () -> list.getCount() == 1 + 12 + 2));

        // Position 2 is the second book, since the header takes position 0.
        Intent i = started(() -> list.performItemClick(null, 2, 2));
        opens(BookDetailActivity.class, i);
        assertEquals("西游记", ((BookInfoModel) i.getSerializableExtra("bookInfo")).getName());
        // Runs with a page size of 10, matching this screen's first page.
        pullDownTwiceThenFail(list, 10, result.findViewById(R.id.ll_error));
        assertNull(BookServer.cleartext());
    }

    /**
     * Returns the controller rather than the activity so a test can destroy the screen and build a
     * new one.
     */
    private ActivityController<SearchActivity> searchFromHome() throws InterruptedException {
        MainActivity main = Host.launchLoggedIn("13800000000", "123456").get();
        Intent i = started(() -> main.findViewById(R.id.rl_search).performClick());
        return Robolectric.buildActivity(SearchActivity.class, i).setup();
    }

    /** Types the word and presses the keyboard's search key; returns what that starts. */
    private Intent search(Activity screen, String word) throws InterruptedException {
        EditText box = screen.findViewById(R.id.et_Search);
        box.setText(word);
        // Calls the editor action handler with the search action, as the keyboard's search key
        // would.
        return started(() -> box.onEditorAction(EditorInfo.IME_ACTION_SEARCH));
    }

    private static TextView tag(Activity screen, int flowId, int i) {
        // Child i of the flow layout; each child holds its word in tv_search_label.
        return ((ViewGroup) screen.findViewById(flowId)).getChildAt(i).findViewById(R.id.tv_search_label);
    }

    /** The words of a tag list, comma-joined. */
    private static String tags(Activity screen, int flowId) {
        // An empty layout gives the empty string.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) screen.findViewById(flowId)).getChildCount(); i++) {
            b.append(i > 0 ? "," : "").append(tag(screen, flowId, i).getText());
        }
        return b.toString();
    }

    @Test
    public void searchShowsHotWordsKeepsHistoryAndClearsIt() throws Exception {
        ActivityController<SearchActivity> screen = searchFromHome();
        SearchActivity search = screen.get();
        // id_flowlayout2 holds the hot words loaded from the server; id_flowlayout holds the
        // user's history.
        assertTrue(Host.idle(3000, () -> "红楼梦,鲁迅,西游记,司马,童话,唐诗".equals(tags(search, R.id.id_flowlayout2))));

        Intent i = search(search, "红楼梦");
        opens(SearchResultActivity.class, i);
        assertEquals("红楼梦", i.getStringExtra("search_text"));
        // The newer word goes in front of the older one.
        search(search, "西游");
        assertEquals("西游,红楼梦", tags(search, R.id.id_flowlayout));
        // a history tag searches its word and moves it to the front
        i = started(tag(search, R.id.id_flowlayout, 1)::performClick);
        assertEquals("红楼梦", i.getStringExtra("search_text"));
        assertEquals("红楼梦,西游", tags(search, R.id.id_flowlayout));
        // a hot word searches its word and records nothing
        i = started(tag(search, R.id.id_flowlayout2, 1)::performClick);
        assertEquals("鲁迅", i.getStringExtra("search_text"));
        assertEquals("红楼梦,西游", tags(search, R.id.id_flowlayout));
        assertNull(BookServer.cleartext());

        // The delete button empties the history at once.
        search.findViewById(R.id.ll_delete_search_history).performClick();
        assertEquals("", tags(search, R.id.id_flowlayout));
        // The screen is destroyed and a new one built; an empty history there shows the clearing
        // was stored and not only shown.
        screen.pause().stop().destroy();
        assertEquals("", tags(Robolectric.buildActivity(SearchActivity.class).setup().get(), R.id.id_flowlayout));
    }

    @Test
    public void historyShowsTwelveNewestFirstPerUserAcrossRestarts() throws Exception {
        ActivityController<SearchActivity> screen = searchFromHome();
        // Thirteen different words, one more than the history shows.
        for (int w = 1; w <= 13; w++) {
            search(screen.get(), "w" + w);
        }
        // Repeating w5 moves it to the front instead of adding it a second time.
        search(screen.get(), "w5");
        // Thirteen distinct words, newest first, cut to twelve: w5, then w13 down to w6, then w4,
        // w3, w2; w1, the oldest, is dropped.
        String shown = "w5,w13,w12,w11,w10,w9,w8,w7,w6,w4,w3,w2";
        assertEquals(shown, tags(screen.get(), R.id.id_flowlayout));
        screen.pause().stop().destroy();

        SharedPreferences login = app.getSharedPreferences("loginUser", Context.MODE_PRIVATE);
        // Another userId in the login preferences gives an empty history, so history is kept per
        // user.
        login.edit().putInt("userId", 2).commit();
        screen = Robolectric.buildActivity(SearchActivity.class).setup();
        assertEquals("", tags(screen.get(), R.id.id_flowlayout));
        screen.pause().stop().destroy();
        // Back to user 1, a new screen shows the same twelve words, so the history survives a
        // restart.
        login.edit().putInt("userId", 1).commit();
        assertEquals(shown, tags(Robolectric.buildActivity(SearchActivity.class).setup().get(), R.id.id_flowlayout));
    }

    @Test
    public void searchResultsHighlightTheWordPageAndSearchAgain() throws Exception {
        Intent i = search(searchFromHome().get(), "三百首");
        SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class, i).setup().get();
        ListView list = ((PullToRefreshListView) result.findViewById(R.id.lv_result)).getRefreshableView();
        // Two matching books between the header and the two footers.
        assertTrue(Host.idle(3000, () -> list.getCount() == 1 + 2 + 2));
        assertEquals("唐诗三百首", name(list, 1));
        Spanned title = (Spanned) ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tv_book_name)).getText();
        // The first foreground color span on the second title marks the searched word.
        ForegroundColorSpan span = title.getSpans(0, title.length(), ForegroundColorSpan.class)[0];
        // The span runs from 2 to 5, covering the three characters of the word inside the title.
        assertEquals("宋词三百首 2-5", title + " " + title.getSpanStart(span) + "-" + title.getSpanEnd(span));
        // The highlight uses the app color resource.
        assertEquals(app.getColor(R.color.app_color), span.getForegroundColor());
        // Both results fit on one page, so pulling up reports no more data.
        pullUp(list);
        assertTrue(Host.idle(3000, () -> "没有更多数据了！".equals(ShadowToast.getTextOfLatestToast())));

        // A new search typed on the results screen reloads the same list in place.
        search(result, "鲁迅");
        assertTrue(Host.idle(3000, () -> list.getCount() == 1 + 3 + 2));
        assertEquals("呐喊,彷徨,朝花夕拾", name(list, 1) + "," + name(list, 2) + "," + name(list, 3));
        i = started(() -> list.performItemClick(null, 3, 3));
        assertEquals("朝花夕拾", ((BookInfoModel) i.getSerializableExtra("bookInfo")).getName());
        // This search has a page of 3 rows.
        pullDownTwiceThenFail(list, 3, result.findViewById(R.id.ll_error));
        assertNull(BookServer.cleartext());

        search(result, "没有这本书");
        assertTrue(Host.idle(3000, () -> "未查询到您要的书籍".equals(ShadowToast.getTextOfLatestToast())));
        // A search with no match leaves only the header and the two footers.
        assertEquals(1 + 0 + 2, list.getCount());
        TextView error = result.findViewById(R.id.tv_error);
        assertEquals("未查询到您要的书籍", error.getText().toString());
        // The error text is also shown on the screen, not only as a toast.
        assertTrue(error.isShown());
    }

    /** The scanner the intent opens, handed one 640x480 NV21 preview frame with this EAN-13 drawn in it. */
    private Intent scan(Intent toScan, String ean) throws Exception {
        int w = 640, h = 480;
        // The barcode is asked for at 400 by 160; the drawing loops use the matrix's own width and
        // height.
        BitMatrix m = new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, 400, 160);
        // NV21 is a full-size luminance plane followed by interleaved chroma at half size: 640*480
        // + 640*480/2 = 460800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // Luminance set to white.
        Arrays.fill(nv21, 0, w * h, (byte) 255);
        // Chroma set to the neutral value 128, so the frame has no color.
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) {
                    // Each dark module becomes black luminance, centred: rows offset by (480 -
                    // 160) / 2 = 160 for a 160-row matrix and columns by (640 - 400) / 2 = 120 for
                    // a 400-column one.
                    nv21[(y + (h - m.getHeight()) / 2) * w + x + (w - m.getWidth()) / 2] = 0;
                }
            }
        }
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, toScan).setup().get();
        // The scanner's camera field is private, so it is read by reflection.
        Field f = ScanActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(scanner);
        // Sets the preview size so the frame is read as 640x480.
        Camera.Parameters p = camera.getParameters();
        p.setPreviewSize(w, h);
        camera.setParameters(p);
        // Hands the frame to the scanner's preview callback and captures the activity it starts
        // after decoding.
        Intent i = started(() -> shadowOf(camera).invokePreviewCallback(nv21));
        // A decoded code makes the scanner finish itself.
        assertTrue(scanner.isFinishing());
        return i;
    }

    @Test
    public void scanningAnIsbnListsItsBookAndAnUnknownOneSaysSo() throws Exception {
        MainActivity main = Host.launchLoggedIn("13800000000", "123456").get();
        // With CAMERA already granted, the scan icon opens the scanner directly instead of asking
        // for permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent toScan = started(() -> main.findViewById(R.id.iv_qrcode).performClick());

        Intent i = scan(toScan, "9787020000074");
        assertEquals("9787020000074", i.getStringExtra("isbn"));
        ScanResultActivity result = Robolectric.buildActivity(ScanResultActivity.class, i).setup().get();
        ListView list = result.findViewById(R.id.lv_scanResult);
        // One book and one more list entry.
        assertTrue(Host.idle(3000, () -> list.getCount() == 1 + 1));
        // Position 0 is the book itself, because this list has no header in front.
        i = started(() -> list.performItemClick(null, 0, 0));
        opens(BookDetailActivity.class, i);
        assertEquals("红楼梦", ((BookInfoModel) i.getSerializableExtra("bookInfo")).getName());

        // A code the server does not know opens a results screen that shows the not-found toast
        // and error text.
        result = Robolectric.buildActivity(ScanResultActivity.class, scan(toScan, "978000000000")).setup().get();
        assertTrue(Host.idle(3000, () -> "未查询到您要的书籍".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("未查询到您要的书籍", ((TextView) result.findViewById(R.id.tv_error)).getText().toString());
        assertNull(BookServer.cleartext());
    }
}
