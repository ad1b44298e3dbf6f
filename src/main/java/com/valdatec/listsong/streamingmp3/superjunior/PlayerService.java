/*
 * Plays a list of tracks in a single MediaPlayer and keeps a foreground notification whose
 * previous, play, pause, next and close buttons drive playback. A starting intent supplies the
 * list, the start index and a mode string; onStartCommand builds the notification and loads the
 * first track. Button presses come back as broadcasts to playerReceiver, which toggles playback
 * through pauseTrack or switches track through changeTrack. When a track ends, onCompletion moves
 * to the next one. Playback state lives in static fields, so every track switch replaces the one
 * shared player. Bound clients reach the instance through PlayerBinder to seek and to read
 * position and duration.
 */
package com.valdatec.listsong.streamingmp3.superjunior;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Returned from every onBind call; its getService hands back this instance.
     */
    final IBinder mBinder = new PlayerBinder();
    /**
     * ACTION_PLAY_START is broadcast by onStartCommand, ACTION_PLAY_CHANGE by changeTrack and
     * ACTION_PLAY_COMPLETED by onCompletion, each with the index under "SELECT".
     */
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    public static final String ACTION_PLAY_START = "PLAY_START";
    public static final String INTENT_BASE_NAME = "com.valdatec.listsong.streamingmp3.superjunior.PlayerService";
    public static final String ACTION_PLAY_COMPLETED = INTENT_BASE_NAME + ".ACTION_PLAY_COMPLETED";
    /**
     * The NOTIFY_* actions are fired only by the notification buttons wired in setListeners and
     * are handled by playerReceiver.
     */
    public static final String NOTIFY_PREVIOUS = INTENT_BASE_NAME + "musicplayer.previous";
    public static final String NOTIFY_CLOSE = INTENT_BASE_NAME + "musicplayer.close";
    public static final String NOTIFY_PAUSE = INTENT_BASE_NAME + "musicplayer.pause";
    public static final String NOTIFY_NEXT = INTENT_BASE_NAME + "musicplayer.next";
    public static final String NOTIFY_PLAY = INTENT_BASE_NAME + "musicplayer.play";

    /**
     * Both are created in noti; the receiver dereferences not, which works because its broadcasts
     * come from buttons on that notification.
     */
    RemoteViews contentView;
    NotificationCompat.Builder not;
    /**
     * The one shared player, static so it outlives a service instance; it is null before the first
     * track loads and after release.
     */
    public static MediaPlayer mediaPlayer = null;
    /**
     * Index into songArray; next and previous wrap around at both ends of the list.
     */
    public static int currentSelected;
    /**
     * currentActivity selects the mode: "offline" uses track URLs as they are, "main" picks a
     * random track on each switch, and any other value plays in order with encoded URLs.
     */
    public static String track_url_start, currentActivity, trackID;
    public static ArrayList<ItemListTrack> songArray = new ArrayList<>();
    /**
     * Duration in milliseconds of the last prepared track; stays 0 until a track first prepares.
     */
    public static int durt = 0;
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public PlayerService() { }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFY_CLOSE);
        intentFilter.addAction(NOTIFY_NEXT);
        intentFilter.addAction(NOTIFY_PAUSE);
        intentFilter.addAction(NOTIFY_PLAY);
        intentFilter.addAction(NOTIFY_PREVIOUS);
        // On Android 13 and later a flag is required; RECEIVER_NOT_EXPORTED admits only broadcasts
        // sent under this app's identity, which includes its own notification PendingIntents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playerReceiver,intentFilter,Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playerReceiver,intentFilter);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        if (mp == mediaPlayer) {
            mediaPlayer.start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent must carry "SONGS" and "ACTIVITY". A missing index defaults to 0, but
        // ACTIVITY must be non-null because it is compared with equals below.
        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED",0);
        currentActivity = intent.getStringExtra("ACTIVITY");
        // Drops any earlier foreground notification before noti posts a new one for the new list.
        stopForeground(true);
        // Streamed URLs have each space encoded, so "my song.mp3" becomes "my%20song.mp3"; in
        // offline mode the next line restores the raw path.
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        if (currentActivity.equals("offline")){
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }
        Intent intents = new Intent();
        intents.setAction(ACTION_PLAY_START);
        intents.putExtra("SELECT",currentSelected);
        sendBroadcast(intents);
        // The notification is posted before playback is set up, so the service is in the
        // foreground while the track loads.
        noti(songArray,currentSelected);
        // Frees any earlier player so only one stream plays at a time.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        if (!mediaPlayer.isPlaying())
        {
            try {
                mediaPlayer.setDataSource(track_url_start);
                // prepareAsync returns at once; playback actually starts in the listener callback,
                // which also records the duration in durt.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        durt = mediaPlayer.getDuration();
                    }
                });
            } catch (Exception e) { release(); }
        }
        // The list arrives only in the starting intent, so the service is not recreated without
        // one after being killed.
        return START_NOT_STICKY;
    }

    /**
     * Play and pause both call pauseTrack, which toggles; they differ only in which button becomes
     * visible. Each branch re-posts notification id 5 so the edited RemoteViews take effect.
     */
    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(NOTIFY_PLAY)){
                not.getContentView().setViewVisibility(R.id.player_pause,View.VISIBLE);
                not.getContentView().setViewVisibility(R.id.player_play,View.GONE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name,songArray.get(currentSelected).getTrackName());
                startForeground(5,not.build());
            }else if (intent.getAction().equals(NOTIFY_PAUSE)){
                not.getContentView().setViewVisibility(R.id.player_pause,View.GONE);
                not.getContentView().setViewVisibility(R.id.player_play,View.VISIBLE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name,songArray.get(currentSelected).getTrackName());
                startForeground(5,not.build());


            }else if (intent.getAction().equals(NOTIFY_NEXT)){
                // With three tracks, index 2 wraps to 0; in "main" mode changeTrack then replaces
                // the index with a random one.
                if (currentSelected == songArray.size() - 1)
                {
                    currentSelected = 0;
                }else {
                    ++currentSelected;
                }
                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name,songArray.get(currentSelected).getTrackName());
                startForeground(5,not.build());
            }else if (intent.getAction().equals(NOTIFY_CLOSE)){
                // Ends the whole app process at once instead of stopping the service, so onDestroy
                // does not run.
                System.exit(0);
            }else if (intent.getAction().equals(NOTIFY_PREVIOUS)){
                // Wrap around to the last track when going back from the first one
                if (currentSelected == 0)
                {
                    // For example, with three tracks index 0 becomes 2.
                    currentSelected = songArray.size() - 1;
                }else {
                    --currentSelected;
                }
                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name,songArray.get(currentSelected).getTrackName());
                startForeground(5,not.build());
            }
        }};

    /**
     * Toggles playback through mPausePlay. True means playback just resumed, so the pause icon is
     * shown; false means it just paused, so the play icon is shown. The PreviewActivity button is
     * static and may be null when that screen is not open.
     */
    public void pauseTrack()
    {
        if (mediaPlayer != null)
        {
            if (mPausePlay(mediaPlayer.getCurrentPosition())){
                Resources res = getResources();
                Drawable drawable;
                // From API 21 the drawable is resolved against the app theme; older versions use
                // the theme-less overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.pausse);
                }
                if (PreviewActivity.playPauseButton != null){
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
                }
            }
            else {
                Resources res = getResources();
                Drawable drawable;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.playys,getApplicationContext().getTheme() );
                } else {
                    drawable = res.getDrawable(R.mipmap.playys);
                }
                if (PreviewActivity.playPauseButton != null){
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
                }
            }
        }
    }

    /**
     * Sets the index, then re-derives the URL, broadcasts the change, replaces the player and
     * refreshes the notification text. In "main" mode the requested position is overridden by a
     * random index. "SELECT" still carries the requested position, while TRACKID and LYRICS
     * describe the track actually chosen.
     */
    public void changeTrack(int position)
    {
        currentSelected = position;
        if (currentActivity.equals("main")) {
            // Random index in the range 0 to size minus 1, which can repeat the current track.
            currentSelected = new Random().nextInt(songArray.size());
        }

        if (currentActivity.equals("offline")){
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_CHANGE);
        intent.putExtra("SELECT",position);
        intent.putExtra("TRACKID",songArray.get(currentSelected).getTrackId());
        intent.putExtra("LYRICS",songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intent);

        // Stops and frees the old player before a new one takes the shared field.
        if(mediaPlayer!=null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying())
        {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        durt = mediaPlayer.getDuration();
                    }
                });
            } catch (Exception e) { release(); }
        }
        // not is still null if noti has not run yet, so only an existing notification is
        // refreshed.
        if (not != null){
            not.getContentView().setTextViewText(R.id.player_song_name,songArray.get(currentSelected).getTrackName());
            startForeground(5,not.build());

        }
    }

    /**
     * Returns true when it has just started playback and false when it has just paused. Seeking to
     * the position read right before resuming keeps playback where it stopped.
     */
    public boolean mPausePlay(int position){
        boolean value;
        if(mediaPlayer.isPlaying()){
            mediaPlayer.pause();
            value = false;
        }
        else{
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
            value = true;
        }
        return value;
    }

    /**
     * Starts playback after seeking even if the player was paused.
     */
    public void seekPosition(int position)
    {
        mediaPlayer.seekTo(position);
        mediaPlayer.start();
    }

    /**
     * Returns the last prepared track's duration, which still holds the previous track's value
     * while the next one loads.
     */
    public int maxDurations()
    {
        return durt;
    }

    /**
     * Requires a player to exist. Before onStartCommand, or once a track's source failed to set,
     * mediaPlayer is null.
     */
    public int currentPositions(){
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Advances with wrap-around, or picks a random track in "main" mode, then broadcasts the new
     * index and track id. It replaces the player the same way changeTrack does.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (currentSelected == songArray.size() - 1)
        {
            currentSelected = 0;
        }else {
            ++currentSelected;
        }

        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());
        }
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_COMPLETED);
        intent.putExtra("SELECT",currentSelected);
        intent.putExtra("TRACKID",songArray.get(currentSelected).getTrackId());
        sendBroadcast(intent);

        if(mediaPlayer!=null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying())
        {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        durt = mediaPlayer.getDuration();
                    }
                });
            } catch (Exception e) { release(); }
        }
    }


    /**
     * A client casts the IBinder from onBind to this class and calls getService to reach the
     * running instance.
     */
    public class PlayerBinder extends Binder {
        PlayerService getService() {
            // Return this service instance so clients can call public methods
            return PlayerService.this;
        }
    }

    /**
     * Stops only a playing player, since stop on an idle one is not needed, then releases it and
     * clears the shared field.
     */
    private void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        // Frees the player before unregistering the receiver that onCreate registered.
        if(mediaPlayer!=null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(playerReceiver!=null)
        {
            unregisterReceiver(playerReceiver);
        }

        super.onDestroy();
    }

    /**
     * The parameter list shadows the static songArray. Tapping the notification opens
     * PreviewActivity with the index, lyrics and a "notification" marker. Request code 0 with
     * FLAG_UPDATE_CURRENT makes each call overwrite the extras of the earlier pending intent.
     * Foreground id 5 is the same id the receiver re-posts.
     */
    public void noti(ArrayList<ItemListTrack>songArray,int position){
        Intent notificationIntent = new Intent(this, PreviewActivity.class);
        notificationIntent.putExtra("SELECT",position);
        notificationIntent.putExtra("LYRICS",songArray.get(position).getTrackLyrics());
        notificationIntent.putExtra("NOTI","notification");
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);
        not = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(songArray.get(position).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(intent)
                .setCustomContentView(contentView);
        not.getContentView().setTextViewText(R.id.player_song_name,songArray.get(position).getTrackName());

        setListeners(contentView);

        startForeground(5,not.build());

    }

    /**
     * Each button gets a broadcast PendingIntent. All of them share request code 0 but differ by
     * action, so they stay distinct PendingIntents. Any exception is only printed, leaving the
     * buttons unwired.
     */
    public void setListeners(RemoteViews view) {

        try {


            Intent previous = new Intent(NOTIFY_PREVIOUS);
            PendingIntent pendingPrevious = PendingIntent.getBroadcast(getApplicationContext(), 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, pendingPrevious);

//Close
            Intent close = new Intent(NOTIFY_CLOSE);
            PendingIntent pendingClose = PendingIntent.getBroadcast(getApplicationContext(), 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, pendingClose);

//Pause
            Intent pause = new Intent(NOTIFY_PAUSE);
            PendingIntent pendingPause = PendingIntent.getBroadcast(getApplicationContext(), 0, pause, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pendingPause);

//Next
            Intent next = new Intent(NOTIFY_NEXT);
            PendingIntent pendingNext = PendingIntent.getBroadcast(getApplicationContext(), 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, pendingNext);

//Play
            Intent play = new Intent(NOTIFY_PLAY);
            PendingIntent pendingPlay = PendingIntent.getBroadcast(getApplicationContext(), 0, play, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, pendingPlay);

        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
