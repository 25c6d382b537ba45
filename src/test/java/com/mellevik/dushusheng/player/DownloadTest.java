/*
 * Robolectric tests that drive chapter audio downloads through the app's screens: a book detail's
 * row menu, the audio player's download button, the batch download screen and the prompt shown on
 * mobile data, plus a direct check of how the batch adapter renders each download-state code. The
 * tests share three helpers: operate triggers a row's download or delete, saved checks the stored
 * record and the file on disk, and prepared checks that the player has loaded a given chapter.
 * Network type, opening a book and row lookups come from BookDetailTest. Toasts and dialogs are
 * read as the latest one shown, so each assertion depends on the step just before it.
 */
package com.mellevik.dushusheng.player;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.activity.AudioPlayerActivity;
import com.mellevik.dushusheng.activity.BookDetailActivity;
import com.mellevik.dushusheng.activity.MultiTaskDownloadActivity;
import com.mellevik.dushusheng.adapter.MultiDownloadAdapter;
import com.mellevik.dushusheng.host.Host;
import com.mellevik.dushusheng.model.DownloadListModel;
import com.mellevik.dushusheng.model.PlaylistAudioInfo;
import com.mellevik.dushusheng.standin.BookServer;
import com.mellevik.dushusheng.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static com.mellevik.dushusheng.player.BookDetailTest.res;
import static com.mellevik.dushusheng.player.BookDetailTest.row;
import static com.mellevik.dushusheng.player.BookDetailTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall screen qualifier gives the lists room to lay out the rows the tests reach through
 * getChildAt, up to index 3 of the batch list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DownloadTest {

    /** Taps the menu of chapter row i of the detail, then its download/delete button. */
    static void operate(BookDetailActivity detail, int i) {
        // The menu has to be opened first to expose iv_operate. Its icon is the download button
        // until the chapter is saved and the delete button after that, as the first test shows.
        row(detail, i).findViewById(R.id.iv_menu).performClick();
        row(detail, i).findViewById(R.id.iv_operate).performClick();
    }

    static boolean saved(int audioId) throws InterruptedException {
        // The 2 is the same folder number as in the server path /audio/2/203.mp3 used below. The
        // stored audio path must equal this exact string, and the file's length is only checked
        // once Host.idle has reported that the record matched.
        String path = FileUtils.getAudioFilePath(2, audioId);
        return Host.idle(10000, () -> path.equals(PlaylistAudioInfo.findById(PlaylistAudioInfo.class, audioId).getAudioPath()))
                && new File(path).length() > 0;
    }

    static boolean prepared(AudioPlayerActivity p, int n, int ms) throws InterruptedException {
        // The title counts chapters out of 4, and the seek bar's maximum is the duration in ms the
        // shadow player reports. For example, prepared(p, 1, 204000) matches the media info
        // registered for chapter 1's file.
        return Host.idle(5000, () -> text(p, R.id.tv_title).equals("正在播放" + n + "/4")
                && ((SeekBar) p.findViewById(R.id.seekBar)).getMax() == ms);
    }

    @Test
    public void chapterDownloadsFromRowMenuAndPlayerResumesFromItsFileAndIsDeleted() throws Exception {
        // Wi-Fi, so the download is queued at once, without the confirmation dialog the
        // mobile-data test meets.
        BookDetailTest.network(TYPE_WIFI);
        BookDetailActivity detail = BookDetailTest.openBook(1);
        row(detail, 0).findViewById(R.id.iv_menu).performClick();
        assertEquals(R.mipmap.bookdetails_btn_download, res(row(detail, 0).findViewById(R.id.iv_operate)));
        row(detail, 0).findViewById(R.id.iv_operate).performClick();
        assertEquals("已加入下载队列", ShadowToast.getTextOfLatestToast());
        // Rows 0 to 3 hold audio ids 201 to 204, as the saved calls across these tests show.
        assertTrue(saved(201));
        assertTrue(Host.idle(1000, () -> row(detail, 0).findViewById(R.id.iv_download).isShown()));
        String path = FileUtils.getAudioFilePath(2, 201);
        // ShadowMediaPlayer needs media info for a data source. Giving the downloaded file a
        // 204000 ms duration is what lets the player below load chapter 1 from disk.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(204000, 0));

        // the player shows it downloaded; its own button downloads the next chapter
        ((ListView) detail.findViewById(R.id.lv_bookDetail)).performItemClick(null, 1, 0);
        // Item position 1 opens chapter 1, as prepared(p, 1, ...) confirms. The player is built
        // from the intent the detail screen started, so it receives the extras the app passes.
        AudioPlayerActivity p = Robolectric.buildActivity(AudioPlayerActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        assertTrue(prepared(p, 1, 204000));
        assertEquals("已下载", text(p, R.id.tv_downloadState));
        p.findViewById(R.id.iv_next).performClick();
        assertTrue(prepared(p, 2, 162000));
        assertEquals("未下载", text(p, R.id.tv_downloadState));
        // The player's download button acts on the chapter now playing, chapter 2, whose audio id
        // is 202.
        p.findViewById(R.id.rl_downloadState).performClick();
        assertTrue(saved(202));
        assertTrue(Host.idle(1000, () -> text(p, R.id.tv_downloadState).equals("已下载")));
        assertTrue(p.findViewById(R.id.iv_downloaded).isShown());
        // a download the server fails says so
        p.findViewById(R.id.iv_next).performClick();
        assertTrue(prepared(p, 3, 120000));
        // Making the server fail chapter 3's file request turns the player's state text into the
        // error label instead of producing a saved file.
        BookServer.failNext("/audio/2/203.mp3");
        p.findViewById(R.id.rl_downloadState).performClick();
        assertTrue(Host.idle(5000, () -> text(p, R.id.tv_downloadState).equals("下载出错")));
        // Stepping back to chapter 1 makes it the last chapter played, which the resumed player
        // below is expected to open.
        p.findViewById(R.id.iv_last).performClick();
        assertTrue(prepared(p, 2, 162000));
        p.findViewById(R.id.iv_last).performClick();
        assertTrue(prepared(p, 1, 204000));

        // a new process, offline: the player resumes the last chapter from its file
        BookDetailTest.network(-1);
        Host.bindServices();
        // The main screen's playing button reopens the player without a chapter being chosen here,
        // so the player has to restore chapter 1 and, while offline, read its saved file.
        BookDetailTest.main.findViewById(R.id.iv_playing).performClick();
        AudioPlayerActivity resumed = Robolectric.buildActivity(AudioPlayerActivity.class,
                shadowOf(BookDetailTest.main).getNextStartedActivity()).setup().get();
        assertTrue(prepared(resumed, 1, 204000));

        // Chapter 1 is saved now, so the same two taps delete it: the file, the stored path and
        // the row's downloaded mark all go.
        operate(detail, 0);
        assertEquals("删除文件成功", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(path).exists());
        assertNull(PlaylistAudioInfo.findById(PlaylistAudioInfo.class, 201).getAudioPath());
        assertTrue(Host.idle(1000, () -> !row(detail, 0).findViewById(R.id.iv_download).isShown()));
    }

    @Test
    public void batchDownloadSelectsNotDownloadedRowsAndDownloadsThem() throws Exception {
        BookDetailTest.network(TYPE_WIFI);
        BookDetailActivity detail = BookDetailTest.openBook(1);
        // Saving row 1 first leaves the batch screen with one downloaded row among four, and that
        // row must not be selectable.
        operate(detail, 1);
        assertTrue(saved(202));
        // Robolectric keeps FileDownloader's statics between tests, so its once-a-process database
        // check, which marks file names converted (getStatus then trusts existing files), ran for
        // another test's files folder: redo its effect here.
        Field converted = FileDownloadUtils.class.getDeclaredField("filenameConverted");
        converted.setAccessible(true);
        converted.set(null, null);
        FileDownloadUtils.markConverted(detail);
        detail.findViewById(R.id.tv_batchDownload).performClick();
        MultiTaskDownloadActivity batch = Robolectric.buildActivity(MultiTaskDownloadActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        ListView lv = batch.findViewById(R.id.lv_multi_download);
        // The result is not asserted. The getChildAt checks after it fail if the rows are not
        // there yet.
        Host.idle(1000, () -> lv.getChildCount() == 4);
        assertTrue(lv.getChildAt(1).findViewById(R.id.iv_download).isShown());
        assertFalse(lv.getChildAt(1).findViewById(R.id.iv_selectIcon).isShown());

        lv.performItemClick(lv.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.mipmap.batch_icon_selected, res(lv.getChildAt(0).findViewById(R.id.iv_selectIcon)));
        // Select all is pressed while row 0 is already selected and still leaves rows 0, 2 and 3
        // selected, so it does not toggle a selected row back off.
        batch.findViewById(R.id.tv_selectAll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 is left out because it is downloaded and shows no select icon.
        for (int i : new int[]{0, 2, 3}) {
            assertEquals(R.mipmap.batch_icon_selected, res(lv.getChildAt(i).findViewById(R.id.iv_selectIcon)));
        }
        // the button under the list (its rows have views with the same id)
        ViewGroup screen = (ViewGroup) lv.getParent();
        screen.getChildAt(screen.indexOfChild(lv) + 1).findViewById(R.id.iv_download).performClick();
        for (int i = 0; i < 4; i++) {
            DownloadListModel m = (DownloadListModel) lv.getAdapter().getItem(i);
            // Right after the tap, the downloaded row keeps state -3 and the three chosen rows are
            // at 1, which the adapter test shows as 待下载. Every selection is cleared.
            assertEquals(i == 1 ? -3 : 1, m.getDownloadState());
            assertFalse(m.isSelected());
        }
        assertTrue(saved(201) && saved(203) && saved(204));
        assertTrue(Host.idle(2000, () -> lv.getChildAt(0).findViewById(R.id.iv_download).isShown()
                && lv.getChildAt(2).findViewById(R.id.iv_download).isShown()
                && lv.getChildAt(3).findViewById(R.id.iv_download).isShown()));
    }

    @Test
    public void mobileDataDownloadsAskUntilConfirmedAndNeedANetwork() throws Exception {
        // The network is cut after the book opens, so the first tap only produces the
        // no-connection toast and saves nothing.
        BookDetailActivity detail = BookDetailTest.openBook(1);
        BookDetailTest.network(-1);
        operate(detail, 0);
        assertEquals("请检查网络连接", ShadowToast.getTextOfLatestToast());

        BookDetailTest.network(TYPE_MOBILE);
        operate(detail, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("非WiFi网络下载可能会产生流量费用,继续下载?", shadowOf(ask).getMessage().toString());
        // Cancelling is not remembered: the next tap builds a new dialog, which the following
        // check confirms is a different one and showing.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        operate(detail, 0);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != ask && again.isShowing());
        // Confirming queues the download and is remembered for the next download.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已加入下载队列", ShadowToast.getTextOfLatestToast());
        assertTrue(saved(201));
        // confirmed once: the next one only warns
        operate(detail, 1);
        // No new dialog appears, since the latest one is still the dialog that was confirmed.
        assertEquals(again, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("未连接WiFi,请注意流量消耗", ShadowToast.getTextOfLatestToast());
        assertTrue(saved(202));
    }

    @Test
    public void batchRowsShowEachDownloadStateCode() {
        List<DownloadListModel> rows = new ArrayList<>();
        // Codes 0, 1, 3, -1, 5 and -3 map by index to the texts below. State 3 shows the row's
        // percent, and states 0 and -3 hide the label.
        for (int state : new int[]{0, 1, 3, -1, 5, -3}) {
            DownloadListModel m = new DownloadListModel();
            m.setName("第" + state + "集");
            m.setDownloadState(state);
            m.setPercent("37%");
            rows.add(m);
        }
        // The adapter is driven directly with the application context, so no activity or list is
        // needed.
        MultiDownloadAdapter adapter = new MultiDownloadAdapter(RuntimeEnvironment.getApplication(), rows);
        String[] texts = {null, "待下载", "37%", "下载出错", "正在重试", null};
        for (int i = 0; i < rows.size(); i++) {
            // With no recycled view passed in, each call returns a row built for that position
            // alone.
            View v = adapter.getView(i, null, null);
            TextView state = v.findViewById(R.id.tv_downloadState);
            assertEquals(texts[i] != null, state.getVisibility() == View.VISIBLE);
            if (texts[i] != null) {
                assertEquals(texts[i], state.getText().toString());
            }
            // Only state 0 shows the select icon, and only -3, the state of an already downloaded
            // chapter in the batch test, shows the download mark.
            assertEquals(i == 0, v.findViewById(R.id.iv_selectIcon).getVisibility() == View.VISIBLE);
            assertEquals(i == 5, v.findViewById(R.id.iv_download).getVisibility() == View.VISIBLE);
        }
    }
}
