/*
 * Drives the Audio354667 screen under Robolectric against one AudioService object that the test
 * creates and binds for it, giving each of the four bundled tracks a one-minute duration. run
 * hands intents for AudioService and the PlaylistManager to those components directly and collects
 * every other started intent in started, so the ringtone tests inspect the SetRingtoneService
 * request instead of running it. Status pages for live streams come from a local HttpServer that
 * liveStream creates and tearDown stops. The click and menu helpers end with run so each assertion
 * sees the screen after the queued service work is done.
 */
package com.galnevex.btsfakelovemv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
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

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The "Instrumentals" screen as the launcher opens it. Its playlist expands through its
 * PlaylistManager (two tracks and a .m3u of two more); the decoder's media info and the tracks'
 * tags are given to ShadowMediaPlayer and ShadowMediaMetadataRetriever as the device's part.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio354667Test {

    /**
     * Prefix of the extra keys checked on the ringtone request, as in P +
     * "SetRingtoneService.RINGTONE_TYPE".
     */
    private static final String P = "com.galnevex.btsfakelovemv.";
    /**
     * No trailing slash: it is joined with "/track" here and compared as is with the request's
     * folder extra.
     */
    private static final String FOLDER = "Audio354667/playlist_823929_702461_354667";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Service intents that run did not handle, in start order; ringtoneRequest takes them out.
     */
    private final List<Intent> started = new ArrayList<>();
    private AudioService service;
    private Audio354667 screen;
    private RecyclerView list;
    /**
     * Set only by liveStream, so it stays null in tests without a stream.
     */
    private HttpServer server;
    /**
     * Counts hits on the status page, to show that a failed stream is not asked again.
     */
    private int statusRequests;

    @Before
    public void setUp() throws Exception {
        for (int i = 1; i <= 4; i++) {
            AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/track" + i + ".ogg");
            // 60000 ms with no preparation delay, shown as 1:00 and used as the seek bar's
            // maximum.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(60000, 0));
            fd.close();
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        // The screen's bindService receives this service's binder, so the screen and the
        // assertions share one service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        screen = open();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private Audio354667 open() {
        // setup() runs create, start and resume, and run then lets the PlaylistManager fill the
        // list; calling open again builds a second screen against the same service.
        Audio354667 opened = Robolectric.buildActivity(Audio354667.class, LauncherTest.open("Instrumentals")).setup().get();
        run();
        return opened;
    }

    /** Hands the started services their intents, as the system would, until none is left. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        // The main looper is idled after each handled intent, and intents started meanwhile are
        // taken in later rounds until the queue is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String name = i.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(i, 0, 1);
            } else if (name.equals(Audio354667_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio354667_PlaylistManager.class, i).create().get().onHandleIntent(i);
            } else {
                // Kept, not run, so a test can check the target component and the extras.
                started.add(i);
            }
        }
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Searches the whole window, not only the activity's content view.
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private Menu menu(Audio354667 of) {
        return ((Toolbar) of.findViewById(R.id.toolbar)).getMenu();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(menu(screen).findItem(id));
        run();
    }

    /** Long-presses a row and picks the track menu entry with the given title; returns the dialog it opens. */
    private Dialog trackMenu(int row, String title) {
        // The long-press opens a framework AlertDialog listing the track actions, matched here by
        // displayed title rather than by id.
        list.getChildAt(row).performLongClick();
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (title.equals(entries.getItemAtPosition(i).toString())) {
                shadowOf(entries).performItemClick(i);
                // Captured before run, so the caller gets the dialog the pick itself opened, such
                // as the track info progress dialog.
                Dialog opened = ShadowDialog.getLatestDialog();
                run();
                return opened;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    private String shared() {
        // Removes the intent it returns, so each call reads the next started activity.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private AudioItem item(int index) {
        return ((PlaylistAdapter) list.getAdapter()).getItem(index);
    }

    private View dialogView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Lookups stay inside the dialog's scroll view, after checking the dialog is still
        // showing.
        return dialog.findViewById(R.id.scrollview);
    }

    @Test
    public void listShowsTheExpandedTracksAndRefreshShowsItsIndicatorUntilDone() {
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Track 1", text(list.getChildAt(0), R.id.row_title));
        assertEquals("First sample track", text(list.getChildAt(0), R.id.row_description));
        assertEquals("Track 4", item(3).title);
        // The PlaylistManager records the result of the launch's expansion, read back here as
        // SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio354667_PlaylistManager.readStatus(screen));

        // Called without run, so the PlaylistManager has not run yet and the progress action view
        // is still set.
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.refresh));
        assertNotNull(menu(screen).findItem(R.id.refresh).getActionView());
        run();
        assertNull(menu(screen).findItem(R.id.refresh).getActionView());
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void tappingARowPlaysItAndTitleTimesAndSeekBarFollow() {
        list.getChildAt(1).performClick();
        run();
        assertTrue(service.isPlaying());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // Advancing the main looper's clock by 2.1 s runs the screen's scheduled update, which
        // shows 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));

        // fromUser true, as a user drag to 30000 ms, shown as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void playPauseStopPreviousAndNext() {
        // With no track picked, play starts the first one.
        click(R.id.play);
        assertEquals("Track 1", service.getCurrentItem().title);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Two steps forward from Track 1 reach Track 3; one step back gives Track 2.
        click(R.id.next);
        click(R.id.next);
        assertEquals("Track 3", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 2", service.getCurrentItem().title);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void repeatCyclesAndShuffleTogglesByButtonsAndMenuAndAreRemembered() {
        // From OFF, each repeat click moves one step and the third returns to OFF.
        list.getChildAt(0).performClick();
        run();
        Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        for (int i = 0; i < cycle.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(cycle[i], service.getRepeatMode());
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // A second screen against the same service; its menu must check the single-track repeat
        // and shuffle on set just above.
        Audio354667 again = open();
        assertTrue(menu(again).findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu(again).findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsTheCurrentTrackAndGotoCurrentTrackAnswers() {
        // Before any row is tapped, share names Track 1.
        menu(R.id.share);
        assertEquals("Listening to Track 1", shared());
        list.getChildAt(2).performClick();
        run();
        menu(R.id.share);
        assertEquals("Listening to Track 3", shared());
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedTrackTextNamesArtistAlbumAndYearThatItHas() {
        // Each case is artist, album, year and the expected text: null and empty tags are left
        // out, the rest join by commas in parentheses, and with none the title stands alone.
        String[][] cases = {
                {null, null, null, "Track 1"},
                {"A", null, "2001", "Track 1 (A, 2001)"},
                {"A", "Album", "2001", "Track 1 (A, Album, 2001)"},
                {"", "Album", null, "Track 1 (Album)"},
                {null, null, "2001", "Track 1 (2001)"},
        };
        for (String[] c : cases) {
            item(0).artist = c[0];
            item(0).album = c[1];
            item(0).year = c[2];
            trackMenu(0, "Share");
            assertEquals("Listening to " + c[3], shared());
        }
    }

    @Test
    public void trackInfoShowsTheBundledTracksTags() throws Exception {
        // Every descriptor source maps to the key "asset", so these tags apply to whichever
        // bundled track is read.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        assertTrue(trackMenu(1, "Track info") instanceof ProgressDialog);
        finishTrackInfo();

        View info = dialogView();
        assertEquals("Track 2", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("2018", text(info, R.id.year_text));
        assertEquals("Second sample track", text(info, R.id.description_text));
        // No album tag and no stream, so both lines are hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertNull(screen.trackInfoLoader);
        assertNull(screen.pendingTrackItem);
    }

    @Test
    public void trackInfoOfATrackThatCannotBeReadSaysSo() {
        // A uri naming no bundled asset cannot be read, so only a toast appears and no dialog with
        // id 3 is created.
        item(0).uri = "missing.ogg";
        trackMenu(0, "Track info");
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(screen.pendingTrackItem);
    }

    /** Makes row 0 a live stream on a local server whose status page answers as given. */
    private void liveStream(final int status, final String body) throws Exception {
        // Port 0 picks a free local port; only /7.html is served, so the status must come from
        // that path on the stream's host and port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests++;
            byte[] bytes = body.getBytes("UTF-8");
            // Sends the given status code with the body as given, so a test can serve an error
            // page.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        item(0).type = AudioItem.Type.LIVE;
        item(0).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void trackInfo() throws Exception {
        trackMenu(0, "Track info");
        finishTrackInfo();
    }

    /** Waits for the metadata task the track menu started, if it has not already reported. */
    private void finishTrackInfo() throws Exception {
        if (screen.trackInfoLoader != null) {
            // get() blocks until the background read ends; idling the main looper then lets the
            // result reach the screen.
            screen.trackInfoLoader.get();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trackInfoShowsTheStreamsStatus() throws Exception {
        // From 12,1,40,100,9,128 and the trailing text: 12 listeners with 9 unique, peak 40,
        // maximum 100, 128 kbps, and "Live Song" below the title after a blank line.
        liveStream(200, "<html><body>12,1,40,100,9,128,Live Song</body></html>");
        trackInfo();
        View info = dialogView();
        // Lines here join with the platform's line separator.
        String nl = System.getProperty("line.separator");
        assertEquals("Track 1" + nl + nl + "Live Song", text(info, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aStreamWithoutAStatusPageShowsItsTextsAndIsNotAskedAgain() throws Exception {
        // A 404 page carries no status, so the fetch fails once and the uri is remembered.
        liveStream(404, "<html>Not found</html>");
        trackInfo();
        assertEquals(1, statusRequests);
        assertEquals(item(0).uri, screen.lastBadStreamUri);
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals("Track 1", text(dialogView(), R.id.title_text));
        assertEquals(View.GONE, dialogView().findViewById(R.id.shoutcast_text).getVisibility());

        // Dismissing the first dialog and changing the description shows the second dialog is
        // built anew from the item.
        first.dismiss();
        item(0).description = "On the air";
        trackInfo();
        // Still one request: the remembered uri is not asked again.
        assertEquals(1, statusRequests);
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertEquals("On the air", text(dialogView(), R.id.description_text));
    }

    private Intent ringtoneRequest() {
        // Exactly one started intent is expected; removing it leaves the list empty for later
        // checks.
        assertEquals(1, started.size());
        Intent intent = started.remove(0);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals(FOLDER, intent.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        return intent;
    }

    private void writeSettings(int mode) {
        // MODE_ERRORED makes the screen's write-settings check fail and MODE_ALLOWED makes it
        // pass, for this app's own uid and package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneWhenAllowedStartsTheRingtoneService() {
        // With storage mounted, the permission granted and the op left at its default, the pick
        // starts the ringtone service without asking.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        trackMenu(1, "Set as ringtone");
        Intent request = ringtoneRequest();
        assertEquals(RingtoneManager.TYPE_RINGTONE, request.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Track 2", ((AudioItem) request.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void setAsSoundAsksForBothPermissionsFirst() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The denied op makes the screen ask first; its positive button opens the system settings
        // screen for a result.
        writeSettings(AppOpsManager.MODE_ERRORED);
        trackMenu(0, "Set as notification sound");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Result code 0 still leads on to the storage permission request asserted next.
        screen.onActivityResult(50, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The request code is read back rather than assumed.
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        screen.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtoneRequest().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void aRefusedPermissionClearsThePendingRequest() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Denying the storage permission drops the request, so a later activity result starts no
        // service.
        trackMenu(0, "Set as alarm sound");
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        screen.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        screen.onActivityResult(50, 0, null);
        run();
        assertTrue(started.isEmpty());

        writeSettings(AppOpsManager.MODE_ERRORED);
        // Declining the settings dialog also drops the request, even with the op allowed
        // afterwards.
        trackMenu(0, "Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run();
        writeSettings(AppOpsManager.MODE_ALLOWED);
        screen.onActivityResult(50, 0, null);
        run();
        assertTrue(started.isEmpty());
    }

    @Test
    public void upReturnsToTheLauncher() {
        // The home id is what the toolbar's up arrow sends.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
