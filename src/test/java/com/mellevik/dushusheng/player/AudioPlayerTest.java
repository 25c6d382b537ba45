/*
 * Plays chapters of 红楼梦 through the book detail page, the player screen, the playlist and
 * AudioPlayerService under Robolectric, with the network type set by BookDetailTest.network. Tests
 * open a book with BookDetailTest.openBook and keep it in detail, because play reads chapter taps
 * from it. showing polls until the title and the seek bar's maximum match a given chapter. Saved
 * progress is read back from PlaylistAudioInfo rows. One test binds the service directly to check
 * list stepping and the state of its MediaPlayer after destroy.
 */
package com.mellevik.dushusheng.player;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mellevik.dushusheng.R;
import com.mellevik.dushusheng.activity.AudioPlayerActivity;
import com.mellevik.dushusheng.activity.BookDetailActivity;
import com.mellevik.dushusheng.activity.PlaylistActivity;
import com.mellevik.dushusheng.host.Host;
import com.mellevik.dushusheng.model.PlaylistAudioInfo;
import com.mellevik.dushusheng.service.AudioPlayerService;
import com.mellevik.dushusheng.service.MyPlayerInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static com.mellevik.dushusheng.player.BookDetailTest.res;
import static com.mellevik.dushusheng.player.BookDetailTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    /**
     * Detail page of the open book. Each test sets it before calling play.
     */
    static BookDetailActivity detail;

    /** Taps chapter row i (0-based) of the open book and starts the player it asks for. */
    static AudioPlayerActivity play(int i) {
        ((ListView) detail.findViewById(R.id.lv_bookDetail)).performItemClick(null, i + 1, 0);
        // List position i + 1 skips the header row. The player is built from the intent that click
        // recorded on the detail page.
        return Robolectric.buildActivity(AudioPlayerActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
    }

    /** Waits until the player shows chapter n of 红楼梦's 4, prepared (the seek bar spans its length). */
    static boolean showing(AudioPlayerActivity p, int n) throws InterruptedException {
        // Expected seek bar maximum in ms for chapters 1 to 4; for example, chapter 2's 120000 ms
        // is the "02:00" the first test reads. An n outside 1..4 throws
        // ArrayIndexOutOfBoundsException.
        int ms = new int[]{162000, 120000, 258000, 216000}[n - 1];
        return Host.idle(5000, () -> text(p, R.id.tv_title).equals("正在播放" + n + "/4")
                && ((SeekBar) p.findViewById(R.id.seekBar)).getMax() == ms);
    }

    /**
     * Clicks a button on a framework AlertDialog, not the androidx dialog MineJobsTest.answer
     * takes, then runs the looper.
     */
    static void tap(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playerPlaysWrapsPausesSeeksSavesAndResumesTheLastChapter() throws Exception {
        BookDetailTest.network(TYPE_WIFI);
        detail = BookDetailTest.openBook(0);
        // Row index 1 is chapter 2.
        AudioPlayerActivity p = play(1);
        assertTrue(showing(p, 2));
        assertEquals("红楼梦", text(p, R.id.tv_bookName));
        assertEquals("02:00", text(p, R.id.tv_allDuration));
        // While playing, the button shows play_icon_suspend; when paused it shows play_icon, as
        // the pause step below checks.
        assertEquals(R.mipmap.play_icon_suspend, res(p.findViewById(R.id.iv_play)));
        SeekBar bar = p.findViewById(R.id.seekBar);
        assertTrue(Host.idle(3000, () -> bar.getProgress() > 0));

        View next = p.findViewById(R.id.iv_next);
        View last = p.findViewById(R.id.iv_last);
        // Two taps go from 2 to 4, a third wraps to 1, and last from 1 wraps back to 4.
        next.performClick();
        next.performClick();
        assertTrue(showing(p, 4));
        next.performClick();
        assertTrue(showing(p, 1));
        last.performClick();
        assertTrue(showing(p, 4));

        p.findViewById(R.id.iv_play).performClick();
        assertEquals(R.mipmap.play_icon, res(p.findViewById(R.id.iv_play)));
        // Chapter 4 is paused and sought to 60000 ms as a user change. Resuming must carry
        // playback from that point.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        p.findViewById(R.id.iv_play).performClick();
        assertEquals(R.mipmap.play_icon_suspend, res(p.findViewById(R.id.iv_play)));
        assertTrue(Host.idle(3000, () -> bar.getProgress() >= 60000));
        // leaving chapter 4 saves its progress on the row; coming back seeks there and plays
        last.performClick();
        assertTrue(showing(p, 3));
        // The row with id 101 must hold chapter 4's saved state: unfinish and a position of at
        // least 60000.
        PlaylistAudioInfo four = PlaylistAudioInfo.findById(PlaylistAudioInfo.class, 101);
        assertEquals("unfinish", four.getPlayState());
        assertTrue(four.getSeekPosition() >= 60000);
        next.performClick();
        assertTrue(showing(p, 4));
        assertTrue(bar.getProgress() >= 60000);

        // a player screen left while the chapter plays on: its seek bar is no longer driven
        ActivityController<AudioPlayerActivity> left = Robolectric.buildActivity(AudioPlayerActivity.class,
                new Intent(p, AudioPlayerActivity.class)).setup();
        // A second player screen on the same playback sees its bar pass 60000 while chapter 4
        // plays on.
        SeekBar leftBar = left.get().findViewById(R.id.seekBar);
        assertTrue(Host.idle(1000, () -> leftBar.getProgress() > 60000));
        left.pause().stop().destroy();
        // An idle whose condition is never true just runs the looper for that many ms. After
        // destroy, the bar must not move for a second.
        Host.idle(300, () -> false);
        int at = leftBar.getProgress();
        Host.idle(1000, () -> false);
        assertEquals(at, leftBar.getProgress());

        // a new process: fresh services; the home page's playing icon opens the player with no book
        Host.bindServices();
        BookDetailTest.main.findViewById(R.id.iv_playing).performClick();
        AudioPlayerActivity resumed = Robolectric.buildActivity(AudioPlayerActivity.class,
                shadowOf(BookDetailTest.main).getNextStartedActivity()).setup().get();
        // The player is opened with no book in the intent. It must show chapter 4 at its saved
        // position, paused.
        assertTrue(showing(resumed, 4));
        assertEquals("红楼梦", text(resumed, R.id.tv_bookName));
        assertTrue(((SeekBar) resumed.findViewById(R.id.seekBar)).getProgress() >= 60000);
        assertEquals(R.mipmap.play_icon, res(resumed.findViewById(R.id.iv_play)));
    }

    @Test
    public void mobileDataAsksBeforeStreamingAndWithoutNetworkOnlyWarns() throws Exception {
        BookDetailTest.network(TYPE_MOBILE);
        detail = BookDetailTest.openBook(0);
        AudioPlayerActivity p = play(0);
        // The wait's result is unchecked; the dialog read next must carry the mobile-data
        // question.
        Host.idle(2000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("非WiFi网络播放可能会产生流量费用,继续播放?", shadowOf(ask).getMessage().toString());
        // Declining finishes the player.
        tap(ask, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(p.isFinishing());

        AudioPlayerActivity p2 = play(1);
        // Waits for a dialog other than the declined one, then allows streaming.
        Host.idle(2000, () -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(showing(p2, 2));
        // asked once: the next chapter streams without asking
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        p2.findViewById(R.id.iv_next).performClick();
        assertTrue(showing(p2, 3));
        // The newest dialog is still the same one, so moving to chapter 3 asked nothing.
        assertEquals(second, ShadowAlertDialog.getLatestAlertDialog());

        BookDetailTest.network(-1);
        p2.findViewById(R.id.iv_next).performClick();
        assertEquals("请检查网络连接", ShadowToast.getTextOfLatestToast());
        // With no network the tap only toasts, and chapter 4 (216000 ms) is not prepared within a
        // second.
        assertFalse(Host.idle(1000, () -> ((SeekBar) p2.findViewById(R.id.seekBar)).getMax() == 216000));
    }

    @Test
    public void serviceWithAListButNoChapterYetStepsIntoItAndStopsCleanly() throws Exception {
        Host.registerAudio();
        List<PlaylistAudioInfo> list = new ArrayList<>();
        // Three rows with ids 201 to 203 and their URLs, with no chapter chosen yet.
        for (int id = 201; id <= 203; id++) {
            PlaylistAudioInfo a = new PlaylistAudioInfo();
            a.setId((long) id);
            a.setAudioUrl("http://cdn.example/audio/2/" + id + ".mp3");
            list.add(a);
        }
        MyPlayerInterface[] players = new MyPlayerInterface[3];
        List<ServiceController<AudioPlayerService>> services = new ArrayList<>();
        // Each of three services gets the same list through the binder its onBind returns.
        for (int i = 0; i < 3; i++) {
            services.add(Robolectric.buildService(AudioPlayerService.class).create());
            players[i] = (MyPlayerInterface) services.get(i).get().onBind(null);
            players[i].setAudioList(list);
        }
        // With no chapter chosen yet, next steps to the first index, 0, and last to the final
        // index, 2.
        players[0].next();
        assertEquals(0, players[0].getPlayPosition());
        players[1].last();
        assertEquals(2, players[1].getPlayPosition());
        services.get(2).destroy();
        // After destroy, the service's mediaPlayer field, read by reflection, must be in END, the
        // state a MediaPlayer enters after release().
        Field f = AudioPlayerService.class.getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) f.get(services.get(2).get())).getState());
    }

    @Test
    public void playlistShowsTheBookAndATapSwitchesChapter() throws Exception {
        BookDetailTest.network(TYPE_WIFI);
        detail = BookDetailTest.openBook(0);
        AudioPlayerActivity p = play(0);
        assertTrue(showing(p, 1));
        p.findViewById(R.id.iv_list).performClick();
        PlaylistActivity list = Robolectric.buildActivity(PlaylistActivity.class,
                shadowOf(p).getNextStartedActivity()).setup().get();
        ListView lv = list.findViewById(R.id.lv_playlist);
        // All 4 chapter rows must be laid out, with chapter 1 marked as playing.
        assertTrue(Host.idle(2000, () -> lv.getChildCount() == 4));
        assertTrue(lv.getChildAt(0).findViewById(R.id.iv_isPlaying).isShown());
        assertEquals("第三集", ((TextView) lv.getChildAt(2).findViewById(R.id.tv_audioName)).getText().toString());

        // Tapping row 2 switches playback to chapter 3, and the playing mark moves there.
        lv.performItemClick(lv.getChildAt(2), 2, 2);
        assertTrue(showing(p, 3));
        assertTrue(Host.idle(1000, () -> lv.getChildAt(2).findViewById(R.id.iv_isPlaying).isShown()
                && !lv.getChildAt(0).findViewById(R.id.iv_isPlaying).isShown()));
        // Chapter 1, left near its start, shows 已播0%.
        assertEquals("已播0%", ((TextView) lv.getChildAt(0).findViewById(R.id.tv_currentPercent)).getText().toString());
    }
}
