/*
 * Shows the song chosen by the SELECT extra and the LYRICS extra's text, and makes its single
 * button send a play or pause broadcast to the service depending on whether the shared player is
 * playing at the moment of the click.
 */
package com.valdatec.listsong.streamingmp3.superjunior;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The screen that tapping the player's notification opens: the selected song, its lyrics and a
 * play/pause button that drives PlayerService like the notification's buttons do.
 */
public class PreviewActivity extends Activity {

    /**
     * Static so code outside the activity, such as the tests, can reach the button while a preview
     * is open; it is null when no preview exists, and callers check for that.
     */
    public static ImageButton playPauseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        // Defaults to 0 when there is no SELECT extra; the value then indexes
        // PlayerService.songArray, so that list must already be filled and the index must be in
        // range, or get throws.
        int selected = getIntent().getIntExtra("SELECT",0);
        ((TextView) findViewById(R.id.preview_song_name)).setText(PlayerService.songArray.get(selected).getTrackName());
        ((TextView) findViewById(R.id.preview_lyrics)).setText(getIntent().getStringExtra("LYRICS"));
        playPauseButton = findViewById(R.id.preview_play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null player counts as not playing, so the click asks to play.
                boolean playing = PlayerService.mediaPlayer != null && PlayerService.mediaPlayer.isPlaying();
                sendBroadcast(new Intent(playing ? PlayerService.NOTIFY_PAUSE : PlayerService.NOTIFY_PLAY));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cleared so the static field stops holding this destroyed activity's view and others see
        // that no preview is open.
        playPauseButton = null;
        super.onDestroy();
    }
}
