/*
 * Checks PlayerService through Robolectric by acting as a user would: start sends a start command
 * with the shared songs list, press clicks a view inflated from the last foreground notification,
 * and openPreview fires the notification's content intent and builds the PreviewActivity it
 * starts. Assertions then read the static player, the notification's views, the recorded
 * broadcasts and the preview button. Because the player, durt and the preview button are static
 * and outlive a test, setUp resets them before each one. The main looper is idled after every
 * action so the work each action queues has run before anything is checked.
 */
package com.valdatec.listsong.streamingmp3.superjunior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /**
     * Every fake track is 180000 ms long, the value maxDurations and the end-of-track test expect.
     */
    static final int LENGTH = 180000;
    final Application app = RuntimeEnvironment.getApplication();
    final ArrayList<ItemListTrack> songs = new ArrayList<>();
    ServiceController<PlayerService> controller;
    PlayerService service;

    @Before
    public void setUp() {
        // Zero preparation delay for every source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        // Static state from an earlier test in the same JVM would leak into this one without these
        // resets.
        PlayerService.mediaPlayer = null;
        PlayerService.durt = 0;
        PreviewActivity.playPauseButton = null;
        for (int i = 0; i < 4; i++) {
            // The space in each URL lets tests check that online songs reach the player
            // percent-encoded.
            songs.add(new ItemListTrack("id" + i, "Song " + i, "http://songs.test/song " + i + ".mp3", "lyrics " + i));
        }
    }

    void start(String activity, int selected) {
        Intent intent = new Intent(app, PlayerService.class)
                .putExtra("SONGS", songs).putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
        // The service is created once per test, so a later start delivers a new start command to
        // the same instance, as a second start request would.
        if (controller == null) {
            controller = Robolectric.buildService(PlayerService.class, intent).create();
        }
        // withIntent swaps in this call's intent before the command is delivered.
        service = controller.withIntent(intent).startCommand(0, 1).get();
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    View notification() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Each call inflates a fresh copy of the posted RemoteViews under a throwaway parent, so
        // reads and clicks match the notification as it was last posted.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    void press(int button) {
        notification().findViewById(button).performClick();
        // Lets the click's broadcast and the service's response run before the caller asserts.
        idle();
    }

    String shownSong() {
        return ((TextView) notification().findViewById(R.id.player_song_name)).getText().toString();
    }

    Intent lastBroadcast(String action) {
        // The latest broadcast with this action, or null when none was sent.
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) last = intent;
        }
        return last;
    }

    boolean plays(String url) {
        // Both must hold: the player is playing and its data source equals the given URL.
        return PlayerService.mediaPlayer.isPlaying()
                && shadowOf(PlayerService.mediaPlayer).getDataSource().equals(DataSource.toDataSource(url));
    }

    PreviewActivity openPreview() throws Exception {
        // Sending the content intent records an activity start, which getNextStartedActivity hands
        // to the controller.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        return Robolectric.buildActivity(PreviewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    void assertPlaying(boolean playing) {
        assertEquals(playing, PlayerService.mediaPlayer.isPlaying());
        View view = notification();
        // Paused shows play and hides pause; playing does the opposite.
        assertEquals(playing ? View.GONE : View.VISIBLE, view.findViewById(R.id.player_play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, view.findViewById(R.id.player_pause).getVisibility());
        // The preview button is checked only while a preview is open.
        if (PreviewActivity.playPauseButton != null) {
            assertEquals(playing ? R.mipmap.pausse : R.mipmap.playys,
                    shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void startStreamsSelectedSongInForeground() {
        // Selecting 1 online: ACTION_PLAY_START carries SELECT=1, the foreground notification uses
        // id 5, and the spaced URL reaches the player with the space as %20.
        start("online", 1);
        assertEquals(1, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Song 1", shownSong());
        assertTrue(plays("http://songs.test/song%201.mp3"));
        assertEquals(LENGTH, service.maxDurations());

        // An offline path is expected to reach the player as given, space and all.
        songs.set(2, new ItemListTrack("id2", "Song 2", "/sdcard/song 2.mp3", "lyrics 2"));
        start("offline", 2);
        assertTrue(plays("/sdcard/song 2.mp3"));
    }

    @Test
    public void secondStartReplacesFirst() {
        // The second start must release the first player, leaving it in END, and play a new one.
        start("online", 0);
        MediaPlayer first = PlayerService.mediaPlayer;
        start("online", 0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        // Next from 0 must land on 1, so the second start set the selection afresh.
        press(R.id.player_next);
        assertEquals(1, PlayerService.currentSelected);
    }

    @Test
    public void resumeGoesOnWherePaused() {
        start("online", 0);
        // Moving the fake clock 30 s puts the position at 30000 ms; resuming must keep that, not
        // restart at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        press(R.id.player_pause);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        press(R.id.player_play);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(30000, service.currentPositions());
    }

    @Test
    public void playAndPauseButtonsToggle() throws Exception {
        start("online", 0);
        openPreview();
        press(R.id.player_pause);
        assertPlaying(false);
        press(R.id.player_play);
        assertPlaying(true);
    }

    @Test
    public void nextAndPreviousMoveOneAndWrap() {
        // With four songs, next from 3 wraps to 0, previous from 0 wraps to 3, and previous again
        // gives 2.
        start("online", 3);
        press(R.id.player_next);
        assertEquals(0, PlayerService.currentSelected);
        assertEquals("Song 0", shownSong());
        press(R.id.player_previous);
        assertEquals("Song 3", shownSong());
        press(R.id.player_previous);
        assertEquals(2, PlayerService.currentSelected);
        assertTrue(plays("http://songs.test/song%202.mp3"));

        start("main", 0);
        // Twenty presses run the list five times; at each step the shown name must match
        // currentSelected.
        for (int i = 0; i < 20; i++) {
            press(R.id.player_next);
            assertEquals(songs.get(PlayerService.currentSelected).getTrackName(), shownSong());
        }
    }

    @Test
    public void tappingNotificationOpensPreview() throws Exception {
        start("online", 2);
        PreviewActivity preview = openPreview();
        // The intent behind the notification opens PreviewActivity with the chosen song's name and
        // lyrics.
        assertEquals(PreviewActivity.class.getName(), preview.getIntent().getComponent().getClassName());
        assertEquals("Song 2", ((TextView) preview.findViewById(R.id.preview_song_name)).getText().toString());
        assertEquals("lyrics 2", ((TextView) preview.findViewById(R.id.preview_lyrics)).getText().toString());
    }

    @Test
    public void previewButtonTogglesPlayback() throws Exception {
        start("online", 0);
        openPreview();
        // The click only sends a broadcast; idling lets the service act on it before the check.
        PreviewActivity.playPauseButton.performClick();
        idle();
        assertPlaying(false);
        PreviewActivity.playPauseButton.performClick();
        idle();
        assertPlaying(true);
    }

    @Test
    public void boundCallsChangeSeekAndMeasure() {
        start("online", 0);
        // onBind returns a PlayerBinder, whose getService gives direct calls into the running
        // service.
        PlayerService bound = ((PlayerService.PlayerBinder) service.onBind(new Intent())).getService();
        MediaPlayer old = PlayerService.mediaPlayer;
        // changeTrack must broadcast the new index, id and lyrics and release the old player at
        // once; the new one is expected to play only after the looper idles.
        bound.changeTrack(2);
        Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals(2, change.getIntExtra("SELECT", -1));
        assertEquals("id2", change.getStringExtra("TRACKID"));
        assertEquals("lyrics 2", change.getStringExtra("LYRICS"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
        idle();
        assertTrue(plays("http://songs.test/song%202.mp3"));
        // A seek to 60000 ms must show up in currentPositions once the looper has run.
        bound.seekPosition(60000);
        idle();
        assertEquals(60000, bound.currentPositions());
        assertEquals(LENGTH, bound.maxDurations());
    }

    @Test
    public void endedTrackPlaysNext() {
        start("online", 3);
        // Idling LENGTH ms plays song 3 to its end; the completion broadcast must name the next
        // song, wrapping to index 0 and id "id0".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
        Intent completed = lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED);
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("id0", completed.getStringExtra("TRACKID"));
        assertTrue(plays("http://songs.test/song%200.mp3"));
    }

    @Test
    public void destroyReleasesPlayerAndReceiver() {
        start("online", 0);
        MediaPlayer player = PlayerService.mediaPlayer;
        // Destroy must release the player, clear the static field and unregister the receiver, so
        // a NOTIFY_NEXT intent finds no receiver.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(PlayerService.mediaPlayer);
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(PlayerService.NOTIFY_NEXT)).isEmpty());
    }
}
