/*
 * Exercises AudioService's playback through its start intents. setUp registers one-second media
 * info for both asset tracks, builds a two-track playlist titled One and Two, records every local
 * broadcast of five kinds, and takes the service instance from its binder. send calls
 * onStartCommand and drains the main looper, while states() reads the STATE_CHANGED sequence and
 * clears the record, so each check sees only the states since the last call. Advancing the looper
 * clock with idleFor moves playback time forward, which drives track completion and the
 * repeat-mode logic.
 */
package com.galnevex.btsfakelovemv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService through its own intents and binder. The tracks' media info (one second each) is
 * registered with ShadowMediaPlayer, which stands in for the device's decoder.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.galnevex.btsfakelovemv.";
    private static final String FOLDER = "Audio354665/playlist_823929_702461_354665";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    /**
     * Kept so tests can read the playbackState and current index that the service writes into it.
     */
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        for (String file : new String[] {"track1.ogg", "track2.ogg"}) {
            AssetFileDescriptor fd = context.getAssets().openFd(FOLDER + "/" + file);
            // The DataSource built from the asset descriptor has to equal the one the player
            // builds for the same track; MediaInfo(1000, 0) gives a 1000 ms duration and no
            // preparation delay, so Preparing is followed at once by Playing.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(1000, 0));
            fd.close();
        }
        playlist = playlist("track1.ogg", "track2.ogg");
        IntentFilter filter = new IntentFilter();
        // A filter has to hold every category an intent carries, so DEFAULT is added for
        // broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        ServiceBinder<?> binder = (ServiceBinder<?>) created.onBind(new Intent(P + "audio.action.START"));
        service = (AudioService) binder.serviceReference.get();
        service.setPlaylist(playlist);
    }

    private Playlist playlist(String... files) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(P + "Audio354665", "Remixes");
        builder.folder = FOLDER;
        // Titles One and Two go to the files in order, with empty description and type arrays; a
        // single-file playlist takes only the first title.
        return builder.addTracks(files, new String[] {"One", "Two"}, new String[0], new String[0]).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action);
        // A negative index sends the action with no TRACK_INDEX extra, as pause, next, previous
        // and stop do here.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The STATE extras of the STATE_CHANGED broadcasts so far, then forgets all broadcasts. */
    private String states() {
        StringBuilder states = new StringBuilder();
        for (Intent intent : broadcasts) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                // Joins the states with single spaces, so playing from stopped reads "Preparing
                // Playing".
                states.append(states.length() > 0 ? " " : "").append(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        broadcasts.clear();
        return states.toString();
    }

    /**
     * Returns the string extra of the first matching broadcast, or null; unlike states(), it
     * leaves the list as it is.
     */
    private String extra(String action, String extra) {
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + action).equals(intent.getAction())) {
                return intent.getStringExtra(P + "extra." + extra);
            }
        }
        return null;
    }

    @Test
    public void playsTrackWithNotificationOpeningItsScreen() {
        send(service.getPlayAction(), 1);

        assertEquals("Two", extra("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals("Preparing Playing", states());
        assertTrue(service.isPlaying());
        assertEquals("Two", service.getTrackTitle());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent reopens the playlist's screen, P + "Audio354665",
        // marked with fromNotification.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Audio354665", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseThenPlayResumes() {
        send(service.getPlayAction(), 0);
        // 400 ms of playback moves the position forward before the pause; states() drops the
        // states seen so far.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        states();

        send(service.getPauseAction(), -1);
        assertEquals("Paused", states());
        assertTrue(service.isPaused());
        int position = service.getPosition();

        send(service.getPlayAction(), 0);
        assertEquals("Playing", states());
        // Resuming keeps at least the paused position instead of restarting the track.
        assertTrue(service.getPosition() >= position);
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            // Only ALL_TRACKS wraps: next from the last track "Two" goes to "One" with a new
            // Preparing Playing, and previous from "One" goes to "Two"; the other modes change no
            // state and stay at the ends.
            boolean wraps = mode == Playlist.RepeatMode.ALL_TRACKS;

            send(service.getPlayAction(), 1);
            states();
            send(service.getNextAction(), -1);
            assertEquals(mode.name(), wraps ? "Preparing Playing" : "", states());
            assertEquals(mode.name(), wraps ? "One" : "Two", service.getTrackTitle());

            send(service.getPlayAction(), 0);
            states();
            send(service.getPreviousAction(), -1);
            assertEquals(mode.name(), wraps ? "Two" : "One", service.getTrackTitle());
            assertTrue(service.isPlaying());
        }
        // After the loop, next from the first track moves to "Two" in whichever mode was set last,
        // since no end is reached.
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals("Two", service.getTrackTitle());
    }

    @Test
    public void completionAdvancesPerRepeatMode() {
        send(service.getPlayAction(), 0);
        // Advancing 1000 ms, one track's length, completes "One" and moves to index 1 under the
        // initial repeat mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Two", service.getTrackTitle());
        assertEquals(1, playlist.getCurrentIndex());
        states();

        // With ONE_TRACK the next completion restarts "Two", giving Preparing Playing again; with
        // OFF below, completing the last track stops playback.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Preparing Playing", states());
        assertEquals("Two", service.getTrackTitle());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Stopped", states());
        assertTrue(service.isStopped());
    }

    @Test
    public void stopReleasesTheTrack() {
        send(service.getPlayAction(), 0);
        states();

        send(service.getStopAction(), -1);
        assertEquals("Stopped", states());
        assertFalse(service.hasTrack());
        // With no track the position reads -1, and the foreground notification is removed.
        assertEquals(-1, service.getPosition());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void unplayableSourceBroadcastsError() {
        String uri = "http://127.0.0.1:1/missing.mp3";
        // Registering an IOException makes setDataSource fail for this URI, so the service goes
        // from Preparing to Stopped and broadcasts an error naming the track's title, One.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.parse(uri)), new IOException("not found"));
        service.setPlaylist(playlist(uri));

        send(service.getPlayAction(), 0);
        assertEquals("Unable to play One", extra("ERROR", "ERROR_MESSAGE"));
        assertEquals("Preparing Stopped", states());
    }

    @Test
    public void downloadedTrackPlaysOnceItsPlaylistLoads() {
        // With no playlist, the play request carries the playlist id and a PendingIntent that the
        // service fires to load it; the test sees the "load" start, then hands the playlist in
        // through the static onPlaylistLoaded, after which track 1, "Two", plays.
        service.setPlaylist(null);
        Intent play = new Intent(service.getPlayAction());
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0,
                new Intent("load").setClass(context, AudioService.class), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        assertEquals("load", shadowOf(context).getNextStartedService().getAction());

        AudioService.onPlaylistLoaded(playlist);
        idle();
        assertEquals("Preparing Playing", states());
        assertEquals("Two", service.getTrackTitle());
    }
}
