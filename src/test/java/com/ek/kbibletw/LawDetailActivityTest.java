/*
 * Tests LawDetailActivity's reading settings, audio playback, following and play history. The
 * settings are font size, follow offset and checkbox, and speed, kept in the "ek_config" shared
 * preferences. Audio comes from chapter entries in an OBB played through MediaPlayer. Each test
 * reaches the screen through Screens.openChapter. A ShadowMediaPlayer create listener records
 * every player, so a test can inspect the newest one's state and position. Playback time moves
 * only when a test advances the main looper's clock.
 */
package com.ek.kbibletw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.selvera.AppGlobals;

@RunWith(RobolectricTestRunner.class)
public class LawDetailActivityTest {
    /**
     * Players in creation order. JUnit makes a new test instance for each test, so the list starts
     * empty every time.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Context context;

    @Before
    public void recordPlayers() {
        context = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private static String text(LawDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(LawDetailActivity activity, int id) {
        activity.findViewById(id).performClick();
        Screens.idle();
    }

    private static void advance(int ms) {
        // Advancing the Robolectric clock runs due tasks and moves the shadow players' positions,
        // so advance(400) puts a started player at 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private State lastPlayerState() {
        // The newest player; throws if no player has been created yet.
        return shadowOf(players.get(players.size() - 1)).getState();
    }

    private static String title(LawDetailActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private static void answerPreviousPosition(LawDetailActivity activity) {
        // The previous button opens a confirmation dialog; its positive button chooses to play
        // from the saved position.
        click(activity, R.id.btnMusicPrivous);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    @Test
    public void readingSettingsAreSavedAndBackWhenTheScreenOpensAgain() {
        ActivityController<LawDetailActivity> first = Screens.openChapter(0, 0);
        LawDetailActivity activity = first.get();
        click(activity, R.id.btnFontAdd);
        click(activity, R.id.btnFollowAdd);
        click(activity, R.id.btnFollowAdd);
        click(activity, R.id.btnFollowSub);
        click(activity, R.id.chkFollow);
        click(activity, R.id.btnSpeedFast);
        click(activity, R.id.btnSpeedSlow);
        click(activity, R.id.btnSpeedSlow);
        // The first screen is fully torn down, so the reopened screen can only get these values
        // from what was stored. The net change is one font step up, one follow step up and one
        // speed step down.
        first.pause().stop().destroy();

        LawDetailActivity again = Screens.openChapter(0, 0).get();
        assertEquals("19", text(again, R.id.txtFontSize));
        assertEquals("5", text(again, R.id.txtFollow));
        assertTrue(((CheckBox) again.findViewById(R.id.chkFollow)).isChecked());
        assertEquals("0.9", text(again, R.id.edtPlaySpeed));
        ListView verses = again.findViewById(R.id.lvLawdetail);
        TextView content = verses.getAdapter().getView(0, null, verses).findViewById(R.id.txtDbLawDetailRow_Content_Text);
        // Verse rows are drawn at the saved font size.
        assertEquals(19f, content.getTextSize(), 0.01f);
    }

    @Test
    public void fontSizeStopsAt14AndSpeedStaysInItsRange() {
        // Preset at the edges: the font size does not go below 14, and the speed does not go above
        // 2.0.
        context.getSharedPreferences("ek_config", 0).edit().putString("font_size", "14").putString("speed", "2.0").commit();
        LawDetailActivity activity = Screens.openChapter(0, 0).get();
        click(activity, R.id.btnFontSub);
        assertEquals("14", text(activity, R.id.txtFontSize));
        click(activity, R.id.btnSpeedFast);
        assertEquals("2.0", text(activity, R.id.edtPlaySpeed));
        ((TextView) activity.findViewById(R.id.edtPlaySpeed)).setText("x");
        click(activity, R.id.btnSpeedSlow);
        assertEquals("x", text(activity, R.id.edtPlaySpeed));
        assertEquals("2.0", context.getSharedPreferences("ek_config", 0).getString("speed", ""));
    }

    @Test
    public void playPausesAndResumesTheChapterFromTheObbWithTheSeekBarFollowing() throws Exception {
        // Only chapter 1's entry, 5000 ms long, is written into the OBB.
        Screens.writeAudio(context, 5000, "1/1_001.mp3");
        LawDetailActivity activity = Screens.openChapter(0, 0).get();
        click(activity, R.id.btnMusicPlay);
        assertEquals(State.STARTED, lastPlayerState());
        assertEquals("停", text(activity, R.id.btnMusicPlay));
        SeekBar seekBar = activity.findViewById(R.id.playSeekBar);
        // The seek bar's maximum is the player's 5000 ms duration.
        assertEquals(5000, seekBar.getMax());
        advance(400);
        // The seek bar is updated off the test thread, so this polls for up to about two seconds
        // until the progress catches up.
        for (int i = 0; i < 100 && seekBar.getProgress() < 400; i++) {
            Thread.sleep(20);
        }
        assertEquals(400, seekBar.getProgress());

        click(activity, R.id.btnMusicPlay);
        assertEquals("播", text(activity, R.id.btnMusicPlay));
        // Play while playing ends the player rather than pausing it. The next play creates a
        // second player, players.get(1), which resumes at 400 ms.
        assertEquals(State.END, lastPlayerState());
        click(activity, R.id.btnMusicPlay);
        assertEquals(State.STARTED, lastPlayerState());
        assertEquals(400, players.get(1).getCurrentPosition());
    }

    @Test
    public void followingScrollsToThePlayingVerseShiftedByTheOffsetOnTheMainThread() throws Exception {
        context.getSharedPreferences("ek_config", 0).edit().putBoolean("followText", true).putString("follow", "1").commit();
        Screens.writeAudio(context, 3000, "1/1_001.mp3");
        LawDetailActivity activity = Screens.openChapter(0, 0).get();
        click(activity, R.id.btnMusicPlay);
        ListView verses = activity.findViewById(R.id.lvLawdetail);
        // Scrolling to 0 first makes the shadow record 0, so a later 1 can only come from
        // following.
        verses.smoothScrollToPosition(0);
        Thread.sleep(300);
        // Until the main thread runs, the timer's ticks leave the list as it is.
        assertEquals(0, shadowOf(verses).getSmoothScrolledPosition());
        for (int i = 0; i < 100 && shadowOf(verses).getSmoothScrolledPosition() != 1; i++) {
            Screens.idle();
            Thread.sleep(20);
        }
        // At the start the playing verse is row 0, and the follow offset of 1 from preferences
        // moves the scroll target to row 1.
        assertEquals(1, shadowOf(verses).getSmoothScrolledPosition());
    }

    @Test
    public void aChapterWithoutAudioShowsAToastAndPlaysNothing() throws Exception {
        LawDetailActivity activity = Screens.openChapter(0, 0).get();
        click(activity, R.id.btnMusicPlay);
        // With no OBB at all the load fails. With an OBB that lacks chapter 1's entry, reading the
        // entry fails. In neither case is a player created.
        assertEquals("語音檔案載入錯誤", ShadowToast.getTextOfLatestToast());

        Screens.writeAudio(context, 5000, "1/1_002.mp3");
        click(activity, R.id.btnMusicPlay);
        assertEquals("檔案下載錯誤(getInputStream)", ShadowToast.getTextOfLatestToast());
        assertTrue(players.isEmpty());
    }

    @Test
    public void theEndOfAChapterPlaysTheNextAndTheLastGoesBackToChapterOne() throws Exception {
        // Both chapters last 1000 ms. Play 300 ms, end it with play, then resume on a second
        // player at 300; 700 ms more reaches the end, and chapter 2 starts on a third player at 0.
        Screens.writeAudio(context, 1000, "1/1_001.mp3", "1/1_002.mp3");
        LawDetailActivity activity = Screens.openChapter(0, 0).get();
        click(activity, R.id.btnMusicPlay);
        advance(300);
        click(activity, R.id.btnMusicPlay);
        click(activity, R.id.btnMusicPlay);
        advance(700);
        assertEquals("舊約 創世記 - 第2章", title(activity));
        assertEquals(3, players.size());
        assertEquals(State.STARTED, lastPlayerState());
        assertEquals(0, players.get(2).getCurrentPosition());
        advance(1000);
        // Chapter 2 is Genesis's last chapter here, so its end after another 1000 ms wraps to
        // chapter 1 on a fourth player.
        assertEquals("舊約 創世記 - 第1章", title(activity));
        assertEquals(4, players.size());
        assertEquals(State.STARTED, lastPlayerState());
    }

    @Test
    public void theStopButtonPausesAndPlayResumes() throws Exception {
        Screens.writeAudio(context, 5000, "1/1_001.mp3");
        LawDetailActivity activity = Screens.openChapter(0, 0).get();
        click(activity, R.id.btnMusicPlay);
        click(activity, R.id.btnMusicPause);
        assertEquals(State.PAUSED, lastPlayerState());
        click(activity, R.id.btnMusicPlay);
        assertEquals(State.STARTED, lastPlayerState());
        // The pause button keeps the same player, and play resumes it, unlike play while playing,
        // which ends it.
        assertEquals(1, players.size());
    }

    @Test
    public void leavingSavesThePositionThatThePreviousButtonPlaysFrom() throws Exception {
        Screens.writeAudio(context, 5000, "1/1_001.mp3", "1/1_002.mp3");
        ActivityController<LawDetailActivity> first = Screens.openChapter(0, 0);
        click(first.get(), R.id.btnMusicPlay);
        // Closed at 0 ms of chapter 1; the second screen then plays chapter 2 for 700 ms before
        // closing.
        first.pause().stop().destroy();
        ActivityController<LawDetailActivity> second = Screens.openChapter(0, 1);
        click(second.get(), R.id.btnMusicPlay);
        advance(700);
        second.pause().stop().destroy();
        Cursor saved = AppGlobals.database.rawQuery("select chapter_no, seek_position from bible_play_his where passus_no = 1", null);
        // bible_play_his keeps one row for passus 1, holding the later save: chapter 2 at 700 ms.
        assertEquals(1, saved.getCount());
        saved.moveToFirst();
        assertEquals(2, saved.getInt(0));
        assertEquals(700, saved.getInt(1));
        saved.close();

        LawDetailActivity activity = Screens.openChapter(0, 0).get();
        answerPreviousPosition(activity);
        assertEquals("舊約 創世記 - 第2章", title(activity));
        assertEquals(State.STARTED, lastPlayerState());
        int position = players.get(players.size() - 1).getCurrentPosition();
        // From a chapter 1 screen, previous jumps to chapter 2 and starts at the saved 700 ms.
        assertTrue(position >= 700 && position < 1000);

        advance(200);
        answerPreviousPosition(activity);
        assertEquals(State.STARTED, lastPlayerState());
        position = players.get(players.size() - 1).getCurrentPosition();
        // After 200 ms more, previous again starts from 700, below 900, rather than carrying on
        // from the current position.
        assertTrue(position >= 700 && position < 900);
    }

    @Test
    public void thePreviousButtonWithoutASavedPositionSaysSo() {
        LawDetailActivity activity = Screens.openChapter(0, 0).get();
        answerPreviousPosition(activity);
        // With no bible_play_his row, previous shows the HAVE_NO_PRIVOUS_RECORD string.
        assertEquals(context.getString(R.string.HAVE_NO_PRIVOUS_RECORD), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAdAreaClosesWhenAdsAreRemoved() {
        View shown = Screens.openChapter(0, 0).get().findViewById(R.id.relDetailAd);
        assertTrue(shown.getLayoutParams().height != 0);
        // The flag is written before the second screen opens, and that screen shows the ad area
        // with zero height.
        context.getSharedPreferences("ek_config", 0).edit().putString("law_remove_ad", "Y").commit();
        View closed = Screens.openChapter(0, 0).get().findViewById(R.id.relDetailAd);
        assertEquals(0, closed.getLayoutParams().height);
    }
}
