/*
 * Drives the Acoustic screen as the launcher opens it, with one real AudioService bound and fed
 * start commands by run(), the playlist manager run in place, and other service intents kept in
 * started. The track menu is built from the row's own context menu and picked through
 * onContextItemSelected, and options are selected straight on the toolbar's item without a run.
 * Track info waits on the screen's trackInfoTask before its dialog is read. The stream test starts
 * a local HTTP server and stops it in a finally block.
 */
package com.galnevex.btsfakelovemv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The Acoustic screen (Audio354676) as the launcher opens it, with a real AudioService bound and
 * its playlist manager handed the intents it is sent. The tracks' media info (one minute each) and
 * a track's tags are the device's part, given to ShadowMediaPlayer and ShadowMediaMetadataRetriever.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio354676Test {

    /**
     * Prefix of the extra keys read from the ringtone request, followed by the service name and
     * the field name.
     */
    private static final String P = "com.galnevex.btsfakelovemv.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intents for services that run() does not handle itself, kept in start order.
     */
    private final List<Intent> started = new ArrayList<>();
    private AudioService service;
    private Audio354676 screen;

    @Before
    public void setUp() throws Exception {
        // The shadow player looks media info up by data source, so each key comes from the same
        // asset descriptor the screen plays; every track lasts 60000 ms.
        for (int i = 1; i <= 4; i++) {
            AssetFileDescriptor fd = app.getAssets().openFd("Audio354676/playlist_823929_702461_354676/track" + i + ".ogg");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(60000, 0));
            fd.close();
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        // Registered before open(), so the screen's binds during setup receive this service's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        screen = open();
    }

    private Audio354676 open() {
        // The Acoustic entry of the launcher's intent selects what the screen shows; run() lets
        // the playlist be expanded before tests read it.
        Audio354676 opened = Robolectric.buildActivity(Audio354676.class, LauncherTest.open("Acoustic")).setup().get();
        run();
        return opened;
    }

    /** Hands the started services their intents, as the system would, until none is left. */
    private void run() {
        idle();
        // The looper is idled after each intent, because handling one may post work or start more
        // services; the loop stops when none is queued.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = i.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(i, 0, 1);
            } else if (name.equals(Audio354676_PlaylistManager.class.getName())) {
                // onHandleIntent is called on the test thread, so the playlist is ready when run()
                // returns.
                Robolectric.buildIntentService(Audio354676_PlaylistManager.class, i).create().get().onHandleIntent(i);
            } else {
                // Other services are recorded and never run, so their intents can be inspected.
                started.add(i);
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private View row(int position) {
        // Returns the laid-out child view, whose position is counted among the rows on screen.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    /**
     * The item is selected before it is returned, so a caller can check its action view; no run()
     * follows, so callers that need services handled call it themselves.
     */
    private MenuItem option(int id) {
        MenuItem item = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
        screen.onOptionsItemSelected(item);
        return item;
    }

    /** Long-presses the row and picks the entry of its track menu. */
    private void trackMenu(int position, String title) {
        // Robolectric prepares a managed dialog only when it creates it (a device does at every
        // showDialog), so the track info dialog of an earlier pick is dropped first.
        screen.removeDialog(2);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row fills the menu as a long press would, and the matching entry goes to
        // onContextItemSelected directly.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError(title);
    }

    /** Opens the row's track info: the wait dialog, then the info dialog once the task is done. */
    private Dialog trackInfo(int position) throws Exception {
        trackMenu(position, "Track info");
        // The pick must show the wait dialog first; get() blocks until the task ends, and idle()
        // then shows the info dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        screen.trackInfoTask.get();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String infoText(Dialog info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    private String sharedText() {
        // Consumes the next started activity, so each share needs its own call.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void allowWriteSettings(boolean allowed) {
        // The app op is set by its string name for this app's uid: allowed, or errored when
        // refused.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void listShowsTheTracksOfItsExpandedPlaylist() {
        // Four rows: the expanded tracks of the screen's playlist.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Track 1", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Second sample track", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
        assertEquals("Track 3", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        // Before anything plays, the title reads No track.
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        row(1).performClick();
        run();
        assertTrue(service.isPlaying());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(R.id.time_current));
        // Integer division turns any progress from 2000 to 2999 ms into 2, which allows for tick
        // timing.
        assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlsPauseResumeStepAndStop() {
        row(0).performClick();
        run();
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));
        // option() does not run the queue, so run() follows to deliver the stop to the service.
        option(R.id.stop);
        run();
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        row(0).performClick();
        run();
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true, as a drag would report; 30000 ms shows as 0:30 once idle() has run.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        idle();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSetAndRemembered() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // A new screen replaces the field; onPrepareOptionsMenu must return true, and the menu
        // then shows the remembered modes checked.
        screen = open();
        assertTrue(screen.onPrepareOptionsMenu(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu()));
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void repeatButtonCyclesOffOneTrackAllTracks() {
        // Starting from OFF, three presses step through one track, all tracks and back to off,
        // each with a toast.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }
    }

    @Test
    public void refreshExpandsAgainWithTheIndicatorUntilDone() {
        // Read before run(): the item shows its action view while the manager's intent waits,
        // loses it once run() delivers it, and the list is back to four rows.
        MenuItem refresh = option(R.id.refresh);
        assertNotNull(refresh.getActionView());
        run();
        assertNull(refresh.getActionView());
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void shareSendsTheCurrentTracksText() {
        row(1).performClick();
        run();
        option(R.id.share);
        assertEquals("Listening to Track 2", sharedText());
    }

    @Test
    public void gotoCurrentTrackSaysNoneIsPlaying() {
        option(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheBundledTracksTags() throws Exception {
        // The transform ignores its arguments, so a source built even from a null descriptor gets
        // the key asset, the same key as the retriever's source, and the tags registered under it
        // match.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource tags = DataSource.toDataSource(null, 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        Dialog info = trackInfo(1);
        assertEquals("Track 2", infoText(info, R.id.title_text));
        assertEquals("Band", infoText(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("2018", infoText(info, R.id.year_text));
        assertEquals("Second sample track", infoText(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatusAndSkipsAStreamWithABadPage() throws Exception {
        // An array, so the handler lambda can see the status changed later in the test.
        final int[] status = {200};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The expected text takes 5 listeners, 9 peak, 100 maximum, 4 unique and 128 kbps from
            // the comma fields, and the last field as the song line.
            byte[] body = "<body>5,1,9,100,4,128,Tune</body>".getBytes("UTF-8");
            exchange.sendResponseHeaders(status[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        item.type = AudioItem.Type.LIVE;
        item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
            Dialog info = trackInfo(0);
            assertEquals("Track 1\n\nTune", infoText(info, R.id.title_text));
            assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps",
                    infoText(info, R.id.shoutcast_text));

            // With the page answering 404, the next track info still runs its task but shows only
            // the title; the pick after that starts no task, and its dialog shows without the
            // status text.
            status[0] = 404;
            assertEquals("Track 1", infoText(trackInfo(0), R.id.title_text));
            trackMenu(0, "Track info");
            assertNull(screen.trackInfoTask);
            idle();
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop(0);
        }
    }

    @Test
    public void settingASoundAsksForItsPermissionsThenSetsIt() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write settings refused, so the pick first asks the user before anything is set.
        allowWriteSettings(false);
        trackMenu(0, "Set as alarm sound");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button starts the manage write settings screen.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(true);
        // receiveResult delivers the result for the intent the screen started; with the op now
        // allowed, the screen asks for the storage permission next.
        shadowOf(screen).receiveResult(settings, 0, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Granting it and running the queue sends the pending request with the alarm type.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        Intent set = started.get(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Track 1", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void aRefusedPermissionClearsThePendingRequest() {
        trackMenu(0, "Set as notification sound");
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        screen.onActivityResult(50, 0, null);
        run();
        // The same request object shows the screen asked for no permission again after the denial
        // and the later result.
        assertSame(request, shadowOf(screen).getLastRequestedPermission());
        assertTrue(started.isEmpty());
    }

    @Test
    public void shareATrackNamesItsArtistAlbumAndYear() {
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        // Each case is artist, album, year and the expected text; absent parts are left out and
        // present ones are joined by comma and space in parentheses.
        String[][] cases = {
            {"Band", "Live", "2018", "Listening to Track 1 (Band, Live, 2018)"},
            {"Band", null, "2018", "Listening to Track 1 (Band, 2018)"},
            {null, "Live", "2018", "Listening to Track 1 (Live, 2018)"},
            {null, null, "2018", "Listening to Track 1 (2018)"},
            {null, null, null, "Listening to Track 1"},
        };
        for (String[] c : cases) {
            item.artist = c[0];
            item.album = c[1];
            item.year = c[2];
            trackMenu(0, "Share");
            assertEquals(c[3], sharedText());
        }
    }

    @Test
    public void upReturnsToTheLauncher() {
        // Home is passed as a bare menu item; it starts the launcher activity and finishes the
        // screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
