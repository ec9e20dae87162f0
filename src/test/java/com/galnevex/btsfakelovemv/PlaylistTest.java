/*
 * Checks Playlist's navigation and persistence through small playlists built by one shared helper.
 * The first test walks advance and previous past both ends under each repeat mode. The second
 * shuffles eight tracks and follows the shuffled order to its end. The third saves a shuffled
 * playlist, loads it into a fresh loader and compares the two, then loads a truncated file to
 * check that the failure is reported.
 */
package com.galnevex.btsfakelovemv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Playlist's rules: moving at the ends under each repeat mode, shuffling around the current
 * track, and the JSON file round trip.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Track names run track1.ogg to trackN.ogg, so index i holds track(i+1).ogg. The last test
     * relies on track 1 being live and track 0 not.
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + (i + 1) + ".ogg";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio1", "Tracks");
        // The repeat mode goes on the builder before build so that the playlist starts in that
        // mode.
        builder.repeatMode = repeatMode;
        return builder.addTracks(files, files, new String[0], new String[] {"audio", "live"}).build();
    }

    @Test
    public void advanceAndPreviousAtTheEndsFollowTheRepeatMode() {
        // With OFF, neither end wraps: previous at 0 and advance at 2 both leave the index where
        // it was, for manual and completed advances alike.
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        off.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, off.getCurrentIndex());
        off.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(2, off.getCurrentIndex());

        // With ONE_TRACK, a completed track plays again (index stays 0). A manual advance still
        // moves on, and a manual advance at the last index stays at 2 instead of wrapping.
        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        one.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, one.getCurrentIndex());
        one.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, one.getCurrentIndex());
        one.setCurrentIndex(2);
        one.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());

        // With ALL_TRACKS, both ends wrap: previous from 0 goes to 2, and a completed advance from
        // 2 goes back to 0.
        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        all.previous();
        assertEquals(2, all.getCurrentIndex());
        all.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shuffleStartsAtTheCurrentTrackAndVisitsEachOnce() {
        Playlist playlist = playlist(8, Playlist.RepeatMode.OFF);
        // The index is set before shuffling so the test can check that the current track stays
        // current after the shuffle.
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertEquals(5, playlist.getCurrentIndex());
        Set<Integer> visited = new HashSet<>();
        visited.add(5);
        for (int i = 1; i < 8; i++) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            visited.add(playlist.getCurrentIndex());
        }
        // Seven advances plus the start give eight indices. A set of size 8 means every track came
        // once and none came twice.
        assertEquals(8, visited.size());
        int last = playlist.getCurrentIndex();
        // Under OFF, an advance at the end of the shuffled order stays put. Previous followed by
        // advance must land on that same track, so the shuffled order is kept.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(last, playlist.getCurrentIndex());
        playlist.previous();
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(last, playlist.getCurrentIndex());
    }

    @Test
    public void savedPlaylistLoadsBackWithItsOrderAndSaveTime() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Playlist playlist = playlist(5, Playlist.RepeatMode.ALL_TRACKS);
        playlist.folder = "Audio1/tracks";
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.save(ctx, "round_trip.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(ctx, "round_trip.json");
        Playlist loaded = loader.getPlaylist(ctx);
        assertEquals(saver.timestamp, loader.timestamp);
        // Same order after loading means the shuffled order itself was saved, not just the track
        // list.
        assertTrue(loaded.matches(playlist));
        assertTrue(loaded.isSameOrderAs(playlist));
        assertEquals(3, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.getItem(1).type.isLive());
        assertFalse(loaded.getItem(0).type.isLive());

        // The file is overwritten with cut-off JSON. Loading it must set the failed flag instead
        // of throwing.
        try (OutputStream out = ctx.openFileOutput("round_trip.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\":".getBytes());
        }
        loader = new Playlist.PlaylistLoader();
        loader.load(ctx, "round_trip.json");
        assertTrue(loader.hasFailed());
    }
}
