/*
 * Runs each screen's PlaylistManager IntentService through EXPAND, LOAD and CANCEL intents.
 * MANAGERS pairs each class with its screen name and with method references to its static setter,
 * getter and status reader, since these names differ between classes. handle() builds a new
 * service per intent, listens for the manager's five broadcast actions, invokes onHandleIntent by
 * reflection, drains the main looper and returns what was broadcast, in order. Expansion reads the
 * screen's arrays by resource name, and the saved JSON file is then reloaded and, in the last
 * test, edited to reach each load error.
 */
package com.galnevex.btsfakelovemv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Each screen's PlaylistManager through the intents and strings its screen sends: expand the
 * screen's track arrays and save, load the saved file back, and the load's error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    private static final String P = "com.galnevex.btsfakelovemv.";
    /**
     * Every extra key the managers read or send starts with this prefix.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private final ContextWrapper ctx = RuntimeEnvironment.getApplication();

    /** One manager with its statics, as its screen calls them. */
    private static class Manager {
        final Class<? extends IntentService> type;
        final String screen;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(Class<? extends IntentService> type, String screen, Consumer<Playlist> set,
                Supplier<Playlist> get, Function<ContextWrapper, PlaylistStatus> status) {
            this.type = type;
            this.screen = screen;
            this.set = set;
            this.get = get;
            this.status = status;
        }
    }

    /**
     * Tests pick entries by position; the fourth uses setLoadedPlaylist and getLoadedPlaylist, and
     * the last two read their status through getStatus.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audio352967_PlaylistManager.class, "Audio352967", Audio352967_PlaylistManager::setCurrentPlaylist,
                Audio352967_PlaylistManager::getCurrentPlaylist, Audio352967_PlaylistManager::readStatus),
        new Manager(Audio353997_PlaylistManager.class, "Audio353997", Audio353997_PlaylistManager::setCurrentPlaylist,
                Audio353997_PlaylistManager::getCurrentPlaylist, Audio353997_PlaylistManager::readStatus),
        new Manager(Audio354665_PlaylistManager.class, "Audio354665", Audio354665_PlaylistManager::setCurrentPlaylist,
                Audio354665_PlaylistManager::getCurrentPlaylist, Audio354665_PlaylistManager::readStatus),
        new Manager(Audio354667_PlaylistManager.class, "Audio354667", Audio354667_PlaylistManager::setLoadedPlaylist,
                Audio354667_PlaylistManager::getLoadedPlaylist, Audio354667_PlaylistManager::readStatus),
        new Manager(Audio354674_PlaylistManager.class, "Audio354674", Audio354674_PlaylistManager::setCurrentPlaylist,
                Audio354674_PlaylistManager::getCurrentPlaylist, Audio354674_PlaylistManager::getStatus),
        new Manager(Audio354676_PlaylistManager.class, "Audio354676", Audio354676_PlaylistManager::setCurrentPlaylist,
                Audio354676_PlaylistManager::getCurrentPlaylist, Audio354676_PlaylistManager::getStatus),
    };

    private List<Intent> handle(Manager m, String action, Object... extras) throws Exception {
        return handle(m, false, action, extras);
    }

    /**
     * Runs one intent through a new manager and returns the broadcasts it sent; with cancelFirst
     * the manager takes a CANCEL request first.
     */
    private List<Intent> handle(Manager m, boolean cancelFirst, String action, Object... extras) throws Exception {
        // An explicit intent to the manager class; for Audio352967 and EXPAND the action reads P +
        // "Audio352967.PlaylistManager.action.EXPAND".
        Intent intent = new Intent(P + m.screen + ".PlaylistManager.action." + action, null, ctx, m.type);
        // Extras come as key, value pairs, with each key prefixed by EXTRA; values other than
        // Integer, Long or Boolean are cast to String, so any other type throws
        // ClassCastException, and an odd count runs past the array.
        for (int i = 0; i < extras.length; i += 2) {
            String key = EXTRA + extras[i];
            if (extras[i + 1] instanceof Integer) intent.putExtra(key, (Integer) extras[i + 1]);
            else if (extras[i + 1] instanceof Long) intent.putExtra(key, (Long) extras[i + 1]);
            else if (extras[i + 1] instanceof Boolean) intent.putExtra(key, (Boolean) extras[i + 1]);
            else intent.putExtra(key, (String) extras[i + 1]);
        }
        List<Intent> sent = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // A filter must hold every category an intent carries, so DEFAULT is added for broadcasts
        // that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + m.screen + ".PlaylistManager.broadcast." + b);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                sent.add(received);
            }
        };
        // Registered only for this call and unregistered after the looper is drained, so each
        // returned list holds only this intent's broadcasts.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, filter);
        IntentService service = Robolectric.buildIntentService(m.type, intent).create().get();
        if (cancelFirst) {
            // Audio354676's manager answers its CANCEL under the com.example prefix.
            String prefix = "Audio354676".equals(m.screen) ? "com.example.btsfakelovemv." : P;
            // The cancel reaches onStartCommand before onHandleIntent runs the main request, so
            // the manager has been told to cancel before it starts expanding.
            service.onStartCommand(new Intent(prefix + m.screen + ".PlaylistManager.action.CANCEL", null, ctx, m.type), 0, 1);
        }
        // getDeclaredMethod needs onHandleIntent declared on the manager class itself;
        // setAccessible reaches it even when it is not public.
        Method onHandleIntent = m.type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // Local broadcasts are delivered from the main looper, so they arrive only here, before
        // the receiver is removed.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
        return sent;
    }

    private static String names(List<Intent> broadcasts) {
        StringBuilder names = new StringBuilder();
        for (Intent b : broadcasts) {
            // Keeps the text after the last dot of each action, so ".broadcast.PLAYLIST_SAVED"
            // becomes "PLAYLIST_SAVED"; the names are joined with spaces and trimmed.
            names.append(b.getAction().substring(b.getAction().lastIndexOf('.') + 1)).append(' ');
        }
        return names.toString().trim();
    }

    private int array(Manager m, String kind) {
        // Looks up an array resource such as "Audio352967_track_files" by name; getIdentifier
        // returns 0 when none exists.
        return ctx.getResources().getIdentifier(m.screen + "_track_" + kind, "array", ctx.getPackageName());
    }

    /** Gives the manager the screen's pending playlist, which holds no tracks yet. */
    private Playlist setPending(Manager m) {
        Playlist.PlaylistBuilder pending = new Playlist.PlaylistBuilder(ctx);
        // substring(5) drops the leading "Audio", so screen "Audio354665" gives folder
        // "Audio354665/playlist_823929_702461_354665".
        pending.folder = m.screen + "/playlist_823929_702461_" + m.screen.substring(5);
        pending.ownerClass = P + m.screen;
        Playlist playlist = pending.build();
        m.set.accept(playlist);
        return playlist;
    }

    /** Expands the current playlist from the screen's arrays and saves it. */
    private List<Intent> expand(Manager m, boolean cancelFirst) throws Exception {
        // SAVE_AFTER_EXPANDING set to true makes a successful expansion broadcast
        // PLAYLIST_EXPANDED and then PLAYLIST_SAVED, with the file named after the screen.
        return handle(m, cancelFirst, "EXPAND", "FILES_RES_ID", array(m, "files"), "TITLES_RES_ID", array(m, "titles"),
                "DESCRIPTIONS_RES_ID", array(m, "descriptions"), "TRACK_TYPES_RES_ID", array(m, "types"),
                "FILENAME", m.screen + "_playlist.json", "SAVE_AFTER_EXPANDING", true);
    }

    /** Expands the screen's pending playlist from its arrays, saves it, and loads it back. */
    private Playlist expandSaveAndLoad(Manager m) throws Exception {
        Playlist pending = setPending(m);
        String file = m.screen + "_playlist.json";
        List<Intent> sent = expand(m, false);
        assertEquals(m.screen, "PLAYLIST_EXPANDED PLAYLIST_SAVED", names(sent));
        assertEquals(PlaylistStatus.SAVED, m.status.apply(ctx));
        Playlist expanded = m.get.get();
        // Each screen's arrays hold four tracks; the third is titled "Track 3", the fourth's URI
        // is "track4.ogg", and the pending folder is kept.
        assertEquals(4, expanded.size());
        assertEquals("Track 3", expanded.getItem(2).title);
        assertEquals("track4.ogg", expanded.getUri(3));
        assertEquals(pending.folder, expanded.folder);
        // Opening the asset throws if the fourth track's file is missing from the folder, which
        // fails the test.
        ctx.getAssets().open(expanded.folder + "/" + expanded.getUri(3)).close();

        // Clearing the static playlist means the LOAD below can only get the playlist from the
        // saved file.
        m.set.accept(null);
        // 86400000 ms is a one-day maximum age; the file was just written, so it loads as FRESH,
        // and the broadcast names the owner class as PLAYLIST_ID.
        sent = handle(m, "LOAD", "FILENAME", file, "MAX_AGE_MILLISECS", 86400000L);
        assertEquals(m.screen, "PLAYLIST_LOADED", names(sent));
        assertEquals(P + m.screen, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, m.status.apply(ctx));
        assertTrue(m.get.get().matches(expanded));
        return expanded;
    }

    @Test
    public void manager352967ExpandsSavesAndLoads() throws Exception {
        expandSaveAndLoad(MANAGERS[0]);
    }

    @Test
    public void manager353997ExpandsSavesAndLoads() throws Exception {
        expandSaveAndLoad(MANAGERS[1]);
    }

    @Test
    public void manager354665ExpandsSavesAndLoads() throws Exception {
        expandSaveAndLoad(MANAGERS[2]);
    }

    @Test
    public void manager354667ExpandsSavesAndLoads() throws Exception {
        expandSaveAndLoad(MANAGERS[3]);
    }

    @Test
    public void manager354674ExpandsSavesAndLoads() throws Exception {
        expandSaveAndLoad(MANAGERS[4]);
    }

    @Test
    public void manager354676ExpandsSavesAndLoads() throws Exception {
        expandSaveAndLoad(MANAGERS[5]);
    }

    @Test
    public void expandHandsTheExpandedPlaylistToAudioService() throws Exception {
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        for (Manager m : MANAGERS) {
            // The player holds the pending playlist, and after expansion it holds the very
            // instance the manager now reports.
            player.get().setPlaylist(setPending(m));
            assertEquals(m.screen, "PLAYLIST_EXPANDED PLAYLIST_SAVED", names(expand(m, false)));
            assertSame(m.screen, m.get.get(), player.get().getPlaylist());
        }
        player.destroy();
    }

    @Test
    public void cancelBeforeExpandSendsOneErrorAndKeepsThePlaylist() throws Exception {
        for (Manager m : MANAGERS) {
            Playlist pending = setPending(m);
            // With a cancel queued first, expansion sends a single ERROR with STATUS
            // CANCELLED_EXPANDING and leaves the pending instance as the current playlist.
            List<Intent> sent = expand(m, true);
            assertEquals(m.screen, "ERROR", names(sent));
            assertEquals(m.screen, "CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(ctx));
            assertSame(m.screen, pending, m.get.get());
        }
    }

    @Test
    public void staleMissingAndUnreadableFilesAreNotLoaded() throws Exception {
        for (Manager m : MANAGERS) {
            // Each manager starts from a freshly saved, loadable file.
            expandSaveAndLoad(m);
            File file = new File(ctx.getFilesDir(), m.screen + "_playlist.json");
            // The first "timestamp":digits field is rewritten to now minus two days, 172800000 ms,
            // which is past the one-day limit, so the file loads as STALE.
            String twoDaysOld = "\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L);
            Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8")
                    .replaceFirst("\"timestamp\":\\d+", twoDaysOld).getBytes("UTF-8"));
            List<Intent> sent = handle(m, "LOAD", "FILENAME", file.getName(), "MAX_AGE_MILLISECS", 86400000L);
            assertEquals(m.screen, "PLAYLIST_NOT_LOADED", names(sent));
            assertEquals(m.screen, "STALE", sent.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.STALE, m.status.apply(ctx));

            // Deleting the file gives NOT_FOUND, and writing a cut-off JSON object after that
            // gives ERROR_LOADING.
            assertTrue(file.delete());
            sent = handle(m, "LOAD", "FILENAME", file.getName(), "MAX_AGE_MILLISECS", 86400000L);
            assertEquals(m.screen, "PLAYLIST_NOT_LOADED", names(sent));
            assertEquals(m.screen, "NOT_FOUND", sent.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.NOT_FOUND, m.status.apply(ctx));

            Files.write(file.toPath(), "{\"timestamp\":".getBytes("UTF-8"));
            sent = handle(m, "LOAD", "FILENAME", file.getName(), "MAX_AGE_MILLISECS", 86400000L);
            assertEquals(m.screen, "PLAYLIST_NOT_LOADED", names(sent));
            assertEquals(m.screen, "ERROR_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(ctx));
        }
    }
}
