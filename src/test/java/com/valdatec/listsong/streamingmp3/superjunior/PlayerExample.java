/*
 * Runs one interactive session. JUnitCore.runClasses takes only classes, so main passes the
 * command-line words through a system property into a single run of run. run builds the song list
 * and starts the service once, then reads standard input, acting through the last foreground
 * notification's views and intents, and calls show after each known word. show drains the main
 * looper, prints service broadcasts not yet printed, then the state of the notification, the
 * player and, once opened, the preview. broadcastsShown is the state they share, so each broadcast
 * prints only once.
 */
package com.valdatec.listsong.streamingmp3.superjunior;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Runs the app as a device would, with Robolectric as the host: starts PlayerService with the
 * songs given as arguments (MODE SELECTED "name|url|lyrics"...), then reads one word a line and
 * does what a person would: press a notification button, open the notification, toggle on the
 * preview screen, or let the track play to its end. After each it prints what the person sees.
 * ShadowMediaPlayer stands in for the stream: each data source is a track of LENGTH ms. Not a
 * test (surefire leaves it out): close ends the process, as the button does.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    /**
     * Each fake track is 180000 ms, three minutes, long.
     */
    static final int LENGTH = 180000;
    static final String WORDS = "play, pause, next, previous, close, open, toggle, end";

    final Application app = RuntimeEnvironment.getApplication();
    PlayerService service;
    PreviewActivity preview;
    /**
     * Index of the first recorded broadcast that show has not yet printed.
     */
    int broadcastsShown;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("example.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(PlayerExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit status is 1 when run threw, after the traces above.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Splitting on newlines recovers main's arguments, so an argument that itself holds a
        // newline splits into two.
        String[] args = System.getProperty("example.args").split("\n");
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        // args[0] is the mode and args[1] the selected index; songs start at args[2], and each id
        // is the song's 0-based position, so the third argument gets id "0".
        for (int i = 2; i < args.length; i++) {
            // The limit of 3 keeps any further '|' in the lyrics: "A|u|x|y" gives lyrics "x|y".
            String[] song = args[i].split("\\|", 3);
            songs.add(new ItemListTrack(String.valueOf(i - 2), song[0], song[1], song[2]));
        }
        // Every data source gets a LENGTH ms track with 0 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        Intent intent = new Intent(app, PlayerService.class).putExtra("SONGS", songs)
                .putExtra("SELECTED", Integer.parseInt(args[1])).putExtra("ACTIVITY", args[0]);
        // Creates the service and delivers one start command with flags 0 and start id 1.
        service = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1).get();
        show("start");
        Map<String, Integer> buttons = Map.of("play", R.id.player_play, "pause", R.id.player_pause,
                "next", R.id.player_next, "previous", R.id.player_previous, "close", R.id.player_close);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The loop ends at end of input; main then exits with the run's status.
        for (String word; (word = in.readLine()) != null; ) {
            word = word.trim();
            // Read before each action so it acts on whatever notification and player are current.
            Notification notification = shadowOf(service).getLastForegroundNotification();
            MediaPlayer player = PlayerService.mediaPlayer;
            if (buttons.containsKey(word)) {
                // Inflates the notification's RemoteViews into a throwaway parent and clicks the
                // named button, which fires that button's own intent.
                notification.contentView.apply(app, new FrameLayout(app)).findViewById(buttons.get(word)).performClick();
                // Printed before show runs for this word.
                if (word.equals("close")) {
                    System.out.println("== close: the service ends the app's process");
                }
            } else if (word.equals("open")) {
                notification.contentIntent.send();
                // Sending the content intent records an activity start; getNextStartedActivity
                // takes that intent and setup runs the activity up to resumed, so onCreate reads
                // its extras.
                preview = Robolectric.buildActivity(PreviewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            } else if (word.equals("toggle") && preview != null) {
                PreviewActivity.playPauseButton.performClick();
            } else if (word.equals("end")) {
                // Advances the main looper's clock by the time left, so the fake track reaches its
                // end: at 30000 of 180000 ms it idles 150000 ms.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(player.getDuration() - player.getCurrentPosition()));
            } else {
                System.out.println("words: " + WORDS + " (toggle once the preview is open)");
                // Unknown words print usage and skip show.
                continue;
            }
            show(word);
        }
    }

    void show(String word) {
        // Runs pending main-thread work first, so broadcasts and notification changes caused by
        // the action are in place before printing.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + word);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The list keeps every broadcast since start, so only those past broadcastsShown are new.
        for (; broadcastsShown < broadcasts.size(); broadcastsShown++) {
            Intent broadcast = broadcasts.get(broadcastsShown);
            if (broadcast.getAction().startsWith(PlayerService.INTENT_BASE_NAME + "musicplayer.")) {
                continue; // a button's own broadcast, not the service's
            }
            StringBuilder line = new StringBuilder("broadcast " + broadcast.getAction());
            Bundle extras = broadcast.getExtras();
            // Keys are sorted so the same state always prints the same line.
            for (String key : new TreeSet<>(extras.keySet())) {
                line.append(' ').append(key).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
        View view = shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        // The pause button shows while playing and the play button while paused, so the label
        // names the button the person would see.
        boolean pauseShows = view.findViewById(R.id.player_pause).getVisibility() == View.VISIBLE;
        System.out.println("notification: " + ((TextView) view.findViewById(R.id.player_song_name)).getText()
                + " [" + (pauseShows ? "Pause" : "Play") + "]");
        MediaPlayer player = PlayerService.mediaPlayer;
        // Compares the player's data source with PlayerService.track_url_start; anything else
        // prints as "another source".
        boolean given = shadowOf(player).getDataSource().equals(DataSource.toDataSource(PlayerService.track_url_start));
        System.out.println("player: " + (given ? PlayerService.track_url_start : "another source")
                + (player.isPlaying() ? " playing" : " paused") + " at " + player.getCurrentPosition() + " ms");
        if (preview != null) {
            // The resource id the button's drawable was loaded from, printed by its entry name.
            int icon = shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId();
            System.out.println("preview: " + ((TextView) preview.findViewById(R.id.preview_song_name)).getText()
                    + " / " + ((TextView) preview.findViewById(R.id.preview_lyrics)).getText()
                    + " [" + app.getResources().getResourceEntryName(icon) + "]");
        }
    }
}
