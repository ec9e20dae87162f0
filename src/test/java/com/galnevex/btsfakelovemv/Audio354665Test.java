/*
 * Drives the Audio354665 screen under Robolectric against one AudioService object that the test
 * creates and also hands to the screen's bindService, so assertions on the service see exactly
 * what the screen controls. Setup gives ShadowMediaPlayer a duration for each of the four bundled
 * tracks, then launches the screen through the launcher's intent. Started services are not run by
 * the framework here: pump takes each started intent from the application shadow and calls
 * onStartCommand or onHandleIntent itself. The click, tap and select helpers therefore end with
 * pump, while a test that must see a state before the services finish calls the screen directly
 * and pumps afterwards.
 */
package com.galnevex.btsfakelovemv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio354665 screen as the launcher opens it, bound to a real AudioService, its playlist
 * expanded by its PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio354665Test {

    /**
     * The trailing slash lets track file names be appended directly.
     */
    private static final String FOLDER = "Audio354665/playlist_823929_702461_354665/";
    /**
     * Group ids of entries in a track's context menu, matched by trackMenu; RINGTONE and
     * NOTIFICATION also come back as the request codes of the storage permission requests.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created once per test, bound by the screen and started by pump, so the test and the screen
     * share this one instance.
     */
    private AudioService service;
    private Audio354665 screen;

    @Before
    public void open() throws Exception {
        for (int i = 1; i <= 4; i++) {
            AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "track" + i + ".ogg");
            // ShadowMediaPlayer only prepares sources it has info for; this one is keyed by a
            // DataSource built from the asset's descriptor and gets 90000 ms of duration and no
            // preparation delay, which the screen shows as 1:30.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(90000, 0));
            fd.close();
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        // Without this mapping the screen's bindService would get no binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        launch();
    }

    private void launch() {
        // setup() takes the activity through create, start and resume; the pump after it lets
        // AudioService and the PlaylistManager handle what the screen started, so the list is
        // filled before any test runs.
        screen = Robolectric.buildActivity(Audio354665.class, LauncherTest.open("Remixes")).setup().get();
        pump();
        // A RecyclerView creates row views only once laid out, so this is what lets getChildAt
        // return the rows used by tap and trackMenu.
        list().measure(0, 0);
        list().layout(0, 0, 480, 800);
    }

    /** Runs the services the screen started and delivers their broadcasts, until none is left. */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        // Handling one intent may start more services; those join the same queue and are taken in
        // later rounds, so the loop ends only when nothing is queued.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(Audio354665_PlaylistManager.class.getName())) {
                // A fresh IntentService per intent, run synchronously on the test thread instead
                // of on a worker thread.
                Robolectric.buildIntentService(Audio354665_PlaylistManager.class, intent).create().get()
                        .onHandleIntent(intent);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            }
            // Lets work posted by the handled intent reach the screen before the next intent is
            // taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioItem item(int row) {
        // Returns the adapter's own item objects, so tests can change their fields and the screen
        // then uses the changed values.
        return ((PlaylistAdapter) list().getAdapter()).getItem(row);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    private void tap(int row) {
        list().getChildAt(row).performClick();
        pump();
    }

    private MenuItem option(int id) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // Runs onPrepareOptionsMenu before each lookup so checked states match the current repeat
        // and shuffle modes.
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    private void select(int id) {
        screen.onOptionsItemSelected(option(id));
        pump();
    }

    /** Long-presses a row and picks the entry of the track menu group. */
    private void trackMenu(int row, int group) {
        // Robolectric prepares a managed dialog only when it creates it (a device does at every
        // showDialog), so the track info dialog of an earlier pick is dropped first.
        screen.removeDialog(2);
        // Collects the row's context menu as a long-press would, without showing anything.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        // The first entry in the wanted group goes to onContextItemSelected; nothing is pumped
        // here, so callers run pump or finishTrackInfo when they need the outcome.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no group " + group);
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so successive calls read the share
        // intents in start order.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Waits for the track info fetch, then lets the screen show dialog 2. */
    private void finishTrackInfo() throws Exception {
        // get() blocks until the background fetch ends; the result reaches the screen only when
        // the main looper runs.
        screen.trackInfoTask.get();
        pump();
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void canWriteSettings(boolean allowed) {
        // MODE_ERRORED makes the screen's write-settings check fail and MODE_ALLOWED makes it
        // pass, for this app's own uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void answer(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        pump();
    }

    @Test
    public void listShowsTheExpandedTracksAndATapPlaysOne() {
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Track 3", ((TextView) list().getChildAt(2).findViewById(R.id.row_title)).getText().toString());
        tap(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Track 2", text(R.id.track_title));
        // 90000 ms is 1 minute 30 seconds.
        assertEquals("1:30", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void controlsPlayPauseStepSeekAndStop() {
        tap(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Called as a user drag (fromUser true) to 30000 ms, which the service's position follows
        // and the screen shows as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        pump();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));
        select(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void repeatCyclesAndModesAreRemembered() {
        // The first click gives ONE_TRACK and the third returns to OFF, so the mode starts at OFF.
        Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(cycle[i], service.getRepeatMode());
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        select(R.id.shuffle_mode_off);
        select(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_shuffle);
        // A new screen against the same service; its menu must check the repeat mode set by the
        // menu and the shuffle mode set last by the indicator.
        launch();
        assertTrue(option(R.id.repeat_mode_all).isChecked());
        assertTrue(option(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void refreshShowsItsIndicatorUntilExpandedAgain() {
        // Called without pump, so the PlaylistManager has not run yet and the refresh item still
        // carries its progress action view.
        screen.onOptionsItemSelected(option(R.id.refresh));
        assertNotNull(option(R.id.refresh).getActionView());
        pump();
        assertNull(option(R.id.refresh).getActionView());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void shareSendsTheCurrentTrackAndGotoTellsWhenNoneIsPlaying() {
        // Nothing has been played yet, so going to the current track only toasts.
        select(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        tap(2);
        select(R.id.share);
        assertEquals("Listening to Track 3", sharedText());
    }

    @Test
    public void sharedTrackTextListsArtistAlbumAndYearItHas() {
        AudioItem full = item(0);
        full.artist = "Band";
        full.album = "Live";
        full.year = "2018";
        item(1).year = "2019";
        item(2).uri = "http://example.com/a.mp3";
        item(3).title = "";
        // All three tags join in parentheses after the title; a year alone gives "(2019)"; a web
        // address as uri follows the title; an empty title falls back to the file name.
        String[] expected = {"Track 1 (Band, Live, 2018)", "Track 2 (2019)", "Track 3 http://example.com/a.mp3", "track4.ogg"};
        for (int row = 0; row < 4; row++) {
            trackMenu(row, SHARE);
            assertEquals("Listening to " + expected[row], sharedText());
        }
    }

    @Test
    public void trackInfoShowsABundledTracksTagsOrJustItsTextWhenUnreadable() throws Exception {
        // Every descriptor source maps to the key "asset", so the tags added below apply to
        // whichever bundled track the retriever opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        trackMenu(0, TRACK_INFO);
        assertEquals("Getting track info…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        finishTrackInfo();
        assertEquals("Track 1", dialogText(R.id.title_text));
        assertEquals("Band", dialogText(R.id.artist_text));
        assertEquals("2018", dialogText(R.id.year_text));
        // No album tag was added, so the album line is hidden rather than shown empty.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());

        answer(DialogInterface.BUTTON_POSITIVE);
        // A uri naming no bundled asset cannot be read, yet the dialog still opens with the item's
        // own title and description and hides the artist line.
        item(1).uri = "missing.ogg";
        trackMenu(1, TRACK_INFO);
        pump();
        assertEquals("Track 2", dialogText(R.id.title_text));
        assertEquals("Second sample track", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
        assertNull(screen.pendingTrackInfoItem);
    }

    @Test
    public void trackInfoShowsAStreamsStatusAndAFailedStreamIsNotAskedAgain() throws Exception {
        // A one-element array lets the handler lambda, which can only capture effectively final
        // variables, read the body the test swaps in later.
        final String[] page = {"<body>12,1,40,100,9,128,Now on air</body>"};
        // Port 0 picks a free local port; only /7.html is served, so the status must come from
        // that path on the stream's host and port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        AudioItem stream = item(1);
        stream.type = AudioItem.Type.LIVE;
        stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
            trackMenu(1, TRACK_INFO);
            finishTrackInfo();
            // From 12,1,40,100,9,128 and the trailing text: 12 listeners with 9 unique, peak 40,
            // maximum 100, 128 kbps, and the text under the title after a blank line.
            assertEquals("Track 2\n\nNow on air", dialogText(R.id.title_text));
            assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\n"
                    + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
            answer(DialogInterface.BUTTON_POSITIVE);
            // A page without the status fields makes the next fetch fail for this uri.
            page[0] = "no status here";
            trackMenu(1, TRACK_INFO);
            finishTrackInfo();
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            server.stop(0);
        }
        assertEquals(stream.uri, screen.lastBadStreamUri);
        assertEquals("Track 2", dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        answer(DialogInterface.BUTTON_POSITIVE);
        trackMenu(1, TRACK_INFO);
        // For the remembered uri no fetch task is started; pump alone brings up the dialog.
        assertNull(screen.trackInfoTask);
        pump();
        assertEquals("Track 2", dialogText(R.id.title_text));
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsIt() {
        // External storage is mounted and the write-settings op denied, so picking the entry first
        // shows the explanation dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(false);
        trackMenu(0, RINGTONE);
        assertEquals("Permission to change system settings is needed to set this sound.", dialogText(android.R.id.message));
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        canWriteSettings(true);
        // Back from settings with the op allowed, the screen goes on to request the storage
        // permission under the ringtone group id.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertEquals(RINGTONE, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(WRITE);
        screen.onRequestPermissionsResult(RINGTONE, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Runs the SetRingtoneService that the grant started, which sets a default ringtone uri.
        pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aRefusedPermissionDropsThePendingRequest() {
        // No write-settings mode is set here, and the screen asks for the storage permission at
        // once.
        trackMenu(0, NOTIFICATION);
        assertEquals(NOTIFICATION, shadowOf(screen).getLastRequestedPermission().requestCode);
        // After a denial the pending request is gone, so a later grant and activity result set no
        // notification sound.
        screen.onRequestPermissionsResult(NOTIFICATION, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(app).grantPermissions(WRITE);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        pump();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        canWriteSettings(false);
        trackMenu(0, NOTIFICATION);
        // Declining the settings dialog also drops the request, even once the op is allowed and a
        // result arrives.
        answer(DialogInterface.BUTTON_NEGATIVE);
        canWriteSettings(true);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        pump();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void upReturnsToTheLauncher() {
        // The home id is what the toolbar's up arrow sends.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
