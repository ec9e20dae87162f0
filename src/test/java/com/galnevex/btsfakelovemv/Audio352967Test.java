/*
 * Drives the Audio352967 activity end to end under Robolectric. The bundled ogg assets are
 * registered with the media player shadow as 90-second tracks, one AudioService instance is
 * created and handed to bindService, and the screen opens from the intent LauncherTest.open builds
 * for "Tracks". After each action, pump runs whatever services the screen started, AudioService
 * directly and the playlist manager as an intent service, idling the main looper between them so
 * posted work and broadcasts reach the screen. The tests cover the track list, playback controls,
 * repeat and shuffle modes, refresh, share text, the track info dialog for files and streams, and
 * the permission path of setting a sound.
 */
package com.galnevex.btsfakelovemv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio352967 screen as the launcher opens it, bound to a real AudioService, its playlist
 * expanded by Audio352967_PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio352967Test {

    /**
     * Asset folder holding track1.ogg to track4.ogg, each of which open registers with the media
     * player shadow.
     */
    private static final String FOLDER = "Audio352967/playlist_823929_702461_352967/";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio352967 screen;

    @Before
    public void open() throws Exception {
        for (String file : new String[] {"track1.ogg", "track2.ogg", "track3.ogg", "track4.ogg"}) {
            AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + file);
            // MediaInfo(90000, 0) gives each track a duration of 90 000 ms and no preparation
            // delay, which is why the total time later reads 1:30.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(90000, 0));
            // The descriptor is only used to build the data source key, so it is closed straight
            // after registering.
            fd.close();
        }
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.buildService(AudioService.class).create().get();
        // bindService hands the screen the binder of this same service instance, so the screen and
        // the assertions observe one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        screen = reopen();
    }

    @After
    public void resetTags() {
        // Clears the file descriptor transform that trackInfoShowsTheTagsOfABundledTrack installs,
        // so it does not carry over into later tests.
        DataSource.reset();
    }

    private Audio352967 reopen() {
        // Builds a new activity over the same bound service; tests call it to check that chosen
        // modes show again on a fresh screen.
        screen = Robolectric.buildActivity(Audio352967.class, LauncherTest.open("Tracks")).setup().get();
        pump();
        return screen;
    }

    /** Runs the services the screen started, then delivers their broadcasts; until none is left. */
    private Intent pump() {
        shadowOf(Looper.getMainLooper()).idle();
        // Started services are taken one at a time, and any a service starts in turn are picked up
        // on a later pass of the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(Audio352967_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio352967_PlaylistManager.class, intent).create().get()
                        .onHandleIntent(intent);
            } else {
                // The first service pump cannot run itself is left unrun and returned, so a menu
                // pick can report what it started, such as SetRingtoneService; null means the
                // queue emptied.
                return intent;
            }
            // Idling after each service delivers what it posted before the next queued service
            // runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring with unspecified specs and laying the list out at 480 by 800 creates its row
        // views, so getChildAt can reach them.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    private MenuItem option(int id) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // The screen's prepare step runs on the toolbar menu first, so checked states read from
        // the returned item match what the screen would show.
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    /** Long-presses a row and picks the track menu entry of the group; returns what it started. */
    private Intent track(int row, int group) {
        // Robolectric prepares a managed dialog only when it creates it (a device does at every
        // showDialog), so the track info dialog of an earlier pick is dropped first.
        screen.removeDialog(2);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row builds its context menu into the builder, giving the screen's track menu entries
        // with their group ids.
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Every entry of the matching group is selected, not only the first.
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        // Returns the first started service pump left unrun, or null when the pick started none.
        return pump();
    }

    private String dialogText(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field reads as null, so tests can assert that a missing tag was left out of the
        // dialog.
        return (view.getVisibility() == android.view.View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void listShowsTheExpandedTracksAndATapPlaysOne() {
        RecyclerView list = list();
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Track 4", ((TextView) list.getChildAt(3).findViewById(R.id.row_title)).getText().toString());
        // Tapping the second row plays it through the service; the 90 000 ms duration shows as
        // 1:30.
        list.getChildAt(1).performClick();
        pump();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
    }

    @Test
    public void controlsPauseResumeSkipSeekAndStop() {
        list().getChildAt(0).performClick();
        pump();
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        click(R.id.next);
        assertEquals("Track 2", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Track 1", service.getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Reports a user drag to 30 000 ms; after pumping, the service position and the current
        // time, 0:30, both follow it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        pump();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));
        screen.onOptionsItemSelected(option(R.id.stop));
        pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void repeatButtonCyclesAndTheModesAreRememberedFromButtonsAndMenu() {
        // Each press of the repeat button moves OFF to ONE_TRACK, then to ALL_TRACKS, then back to
        // OFF.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        screen.onOptionsItemSelected(option(R.id.repeat_mode_single));
        // The fresh screen over the same service still shows single repeat and shuffle on checked,
        // so both choices outlive the first activity.
        reopen();
        assertTrue(option(R.id.repeat_mode_single).isChecked());
        assertTrue(option(R.id.shuffle_mode_on).isChecked());
        screen.onOptionsItemSelected(option(R.id.shuffle_mode_off));
        reopen();
        assertTrue(option(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerShownMeanwhile() {
        MenuItem refresh = option(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The spinner action view is set as soon as refresh is picked and cleared only after pump
        // has run the playlist manager again.
        assertNotNull(refresh.getActionView());
        pump();
        assertNull(refresh.getActionView());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void shareSendsThePlayingTrackAndGotoTellsThereIsNone() {
        list().getChildAt(2).performClick();
        pump();
        screen.onOptionsItemSelected(option(R.id.share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Track 3", sent.getStringExtra(Intent.EXTRA_TEXT));
        screen.onOptionsItemSelected(option(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackShareTextNamesArtistAlbumAndYearThatAreSet() {
        AudioItem item = service.getPlaylist().getItem(0);
        // Each row gives artist, album, year and the expected title: the set fields follow the
        // title in parentheses in that order, separated by commas, and with none set the title
        // stands alone.
        String[][] cases = {
            {null, null, null, "Track 1"}, {"Band", "Live", "2018", "Track 1 (Band, Live, 2018)"},
            {"Band", null, "2018", "Track 1 (Band, 2018)"}, {null, "Live", "2018", "Track 1 (Live, 2018)"},
            {null, null, "2018", "Track 1 (2018)"},
        };
        for (String[] c : cases) {
            item.artist = c[0];
            item.album = c[1];
            item.year = c[2];
            // Group 4 of the track menu shares the row's track, starting one send activity per
            // case.
            track(0, 4);
            assertEquals("Listening to " + c[3], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() {
        // Every file descriptor source maps to the key "tagged", so the metadata added next is
        // what the retriever returns for any bundled track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tagged");
        ShadowMediaMetadataRetriever.addMetadata("tagged", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("tagged", MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        // Group 6 is track info; no album metadata was added, so the album field stays hidden.
        track(1, 6);
        waitForTask();
        assertEquals("Track 2", dialogText(R.id.title_text));
        assertEquals("Band", dialogText(R.id.artist_text));
        assertNull(dialogText(R.id.album_text));
        assertEquals("2018", dialogText(R.id.year_text));
        assertEquals("Second sample track", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoWithoutReadableDetailsShowsTitleAndDescriptionOrTellsItFailed() {
        // With an unreadable uri the dialog still shows the item's own title and description, and
        // the tag fields stay hidden.
        service.getPlaylist().getItem(0).uri = "missing.ogg";
        track(0, 6);
        assertEquals("Track 1", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.artist_text));
        assertEquals("First sample track", dialogText(R.id.description_text));
        // Showing the getting-info dialog by hand and idling the looper yields the failure toast.
        screen.showDialog(Audio352967.DIALOG_GETTING_TRACK_INFO);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streamInfoShowsTheServerStatusAndAFailedStreamIsNotAskedAgain() throws Exception {
        // page is a one-element array so the handler reads the current body; a body starting with
        // "<" is served with 200 and anything else with 500. Of its values, 3, 5, 100, 2, 128 and
        // Tune appear in the expected text as listeners, peak, maximum, unique, bitrate and title.
        final String[] page = {"<body>3,1,5,100,2,128,Tune</body>"};
        final int[] asked = {0};
        // Port 0 lets the system pick a free port, read back below to build the stream uri.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked[0]++;
            byte[] bytes = page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(page[0].startsWith("<") ? 200 : 500, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            AudioItem item = service.getPlaylist().getItem(0);
            item.type = AudioItem.Type.LIVE;
            // A LIVE item on this server makes track info request the server's /7.html page on the
            // same host.
            item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            track(0, 6);
            waitForTask();
            assertEquals("Track 1\n\nTune", dialogText(R.id.title_text));
            assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMaximum listeners: 100"
                    + "\nBitrate: 128 kbps", dialogText(R.id.shoutcast_text));
            // From here the page fails with 500; over two more picks only one request reaches the
            // server, so asked ends at 2: the first success and one failure.
            page[0] = "down";
            for (int i = 0; i < 2; i++) {
                track(0, 6);
                waitForTask();
                assertEquals("Track 1", dialogText(R.id.title_text));
                assertNull(dialogText(R.id.shoutcast_text));
            }
            assertEquals(2, asked[0]);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * Blocks on the screen's track info task when one was started, then idles so its result
     * reaches the dialog; any exception from the task fails the test.
     */
    private void waitForTask() {
        try {
            if (screen.trackInfoTask != null) {
                screen.trackInfoTask.get();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trackMenuSetsAnAlarmSoundThroughSetRingtoneService() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With write permission granted, group 3 starts SetRingtoneService, which pump leaves
        // unrun so track returns it for inspection.
        Intent started = track(2, 3);
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, started.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertEquals("Track 3", ((AudioItem) started.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
    }

    @Test
    public void aRefusedPermissionClearsThePendingRequest() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission denied, the pick starts no service.
        assertNull(track(0, 2));
        // Answering request 2 with a denial drops the pending request, so even after a later grant
        // and an activity result with code 50 nothing is started.
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onActivityResult(50, 0, null);
        assertNull(pump());
    }

    @Test
    public void upGoesBackToTheLauncher() {
        // A home item stands in for the toolbar's up arrow.
        screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
