package com.galnevex.btsfakelovemv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays a screen's playlist with MediaPlayer: a bundled track from the playlist's asset folder, or
 * a remote file or stream by its URI. The screens bind it (audio.action.START), hand it their
 * Playlist and start it with the play / pause / stop / previous / next actions; it reports its
 * state, position, now-playing text, track changes and errors as local broadcasts, and shows a
 * notification while playing that opens the playing screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.galnevex.btsfakelovemv.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the PlaylistManagers' new playlists are handed to. */
    private static volatile AudioService instance;

    /** Track index that a PLAY request waiting for its playlist plays once the playlist loads. */
    public int resumePosition;
    /** Set while a PLAY request waits for the playlist {@link #pendingPlaylistId} to load. */
    private boolean autoPlay;
    private String pendingPlaylistId;

    private Playlist playlist;
    private AudioItem currentItem;
    private String trackTitle;
    private MediaPlayer player;
    private boolean prepared;
    private boolean startWhenPrepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private int playerType;

    /** Hands a PlaylistManager's freshly loaded playlist to the running service. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Hands a PlaylistManager's freshly expanded playlist to the running service. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    // The managers call from their worker thread; the service takes the playlist on the main thread.
    private static void handOver(final Playlist newPlaylist) {
        final AudioService service = instance;
        if (service != null && newPlaylist != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    service.adoptPlaylist(newPlaylist);
                }
            });
        }
    }

    /**
     * A playlist that a PLAY request waits for is played at its track; a new copy of the playlist
     * being played replaces it, pointing at the track that plays.
     */
    void adoptPlaylist(Playlist newPlaylist) {
        if (autoPlay && newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            autoPlay = false;
            playlist = newPlaylist;
            play(resumePosition);
            resumePosition = 0;
        } else if (playlist != null && playlist != newPlaylist && playlist.isSameAs(newPlaylist)) {
            int index = (currentItem != null ? newPlaylist.indexOf(currentItem) : -1);
            if (newPlaylist.isValidIndex(index)) {
                newPlaylist.setCurrentIndex(index);
            }
            newPlaylist.playbackState = state;
            playlist = newPlaylist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(playlistId, index, intent);
            } else if (playlist != null) {
                if (index == -1) {
                    index = Math.max(playlist.getCurrentIndex(), 0);
                }
                if (state != PlaybackState.Stopped && currentItem != null
                        && AudioItem.areSame(currentItem, playlist.getItem(index))) {
                    resume();
                } else {
                    play(index);
                }
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                int before = playlist.getCurrentIndex();
                playlist.previous();
                moveFrom(before);
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                int before = playlist.getCurrentIndex();
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                moveFrom(before);
            }
        }
        return START_NOT_STICKY;
    }

    // A finished download's PLAY names a playlist the service does not hold: the screen's manager
    // is asked to load it, and adoptPlaylist plays the track when it arrives.
    private void requestPlaylist(String playlistId, int index, Intent intent) {
        PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        if (loadIntent == null) {
            return;
        }
        pendingPlaylistId = playlistId;
        resumePosition = Math.max(index, 0);
        autoPlay = true;
        String title = intent.getStringExtra(PREFIX + "extra.TITLE");
        if (title != null) {
            sendNowPlayingText(title);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            autoPlay = false;
        }
    }

    // A manual move that stays on its track, at an end of the list, leaves playback as it is.
    private void moveFrom(int before) {
        if (playlist.getCurrentIndex() != before) {
            play(playlist.getCurrentIndex());
        }
    }

    private void play(int index) {
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            setState(PlaybackState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        trackTitle = (currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
        startWhenPrepared = true;
        setState(PlaybackState.Preparing);
        sendNowPlayingText(trackTitle);
        send(newBroadcast("TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    player.setDataSource(fd);
                } else {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                fd.close();
            } else {
                player.setDataSource(this, Uri.parse(currentItem.uri));
            }
            player.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            startWhenPrepared = true;
            setState(PlaybackState.Preparing);
        }
    }

    // A track still preparing stays paused once prepared.
    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            startWhenPrepared = false;
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent error = newBroadcast("ERROR");
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_service_error, trackTitle));
        send(error);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startWhenPrepared) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * The finished track advances through the playlist's rules for its repeat mode: ONE_TRACK plays
     * it again, ALL_TRACKS goes on from the first track after the last, and OFF stops at the end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
            return;
        }
        int before = playlist.getCurrentIndex();
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        if (playlist.getCurrentIndex() == before && playlist.repeatMode == Playlist.RepeatMode.OFF) {
            stop();
        } else {
            play(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent changed = newBroadcast("STATE_CHANGED");
        changed.putExtra(PREFIX + "extra.STATE", newState.name());
        changed.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        send(changed);
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    // The tap opens the playing screen: the playlist's id is that screen's class name.
    private Notification buildNotification() {
        Intent open = new Intent();
        if (playlist.id != null) {
            open.setClassName(this, playlist.id);
        }
        open.putExtra("fromNotification", true);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(trackTitle)
                .setContentText(playlist.title)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
                .setOngoing(true)
                .build();
    }

    private void sendNowPlayingText(String text) {
        Intent changed = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        changed.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        send(changed);
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Milliseconds into the track, or -1 when no track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent changed = newBroadcast("POSITION_CHANGED");
            changed.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            send(changed);
        }
    }

    public boolean hasTrack() {
        return prepared;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the track comes by network rather than from the app's assets or a file. */
    public boolean isStreaming() {
        return player != null && currentItem != null && currentItem.isRemote();
    }

    /** False cancels a PLAY request that waits for its playlist to load. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }
}
