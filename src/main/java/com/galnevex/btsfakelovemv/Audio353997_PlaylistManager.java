/*
 * A background IntentService that loads, expands and saves playlists one request at a time on its
 * worker thread, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so other components can
 * poll it through readStatus and the isX helpers. A playlist that loads or expands successfully
 * goes into the static currentPlaylist, which EXPAND and SAVE then work on, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL is handled in onStartCommand on the main thread,
 * where it raises flags that the worker checks before it broadcasts.
 */
package com.galnevex.btsfakelovemv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background.
 */
public class Audio353997_PlaylistManager extends IntentService {

    /**
     * Name of the preferences file holding the status.
     */
    private static final String PREFERENCES_NAME = "com.example.btsfakelovemv.Audio353997.PlaylistManager";

    private static final String EXTRA_PREFIX = "com.galnevex.btsfakelovemv.PlaylistManager.extra.";
    /**
     * Resource ids of the four string arrays that EXPAND reads. Each one defaults to 0 when its
     * extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * These two keys are package-visible, unlike the other extras, so other classes in the package
     * can set or read them on intents.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Optional extra used to include the max age in milliseconds of the loaded file.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Suffix of the LOAD action, added to the action prefix.
     */
    private static final String ACTION_LOAD_SUFFIX = "action.LOAD";

    /**
     * Action used to create a LOAD Intent.
     */
    static final String ACTION_LOAD = getActionPrefix() + ACTION_LOAD_SUFFIX;
    /**
     * onHandleIntent handles LOAD, EXPAND and SAVE; CANCEL takes effect in onStartCommand.
     */
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Action to broadcast when PLAYLIST_LOADED.
     */
    static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Action to broadcast when PLAYLIST_NOT_LOADED.
     */
    static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Action to broadcast when PLAYLIST_EXPANDED.
     */
    static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Action to broadcast when ERROR.
     */
    static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Static, so it outlives a single service instance. It is set by a successful LOAD or EXPAND,
     * or by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * The current status of this Audio353997_PlaylistManager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to {@code true} if cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent uses them on the worker thread. Each request replaces them with a fresh
     * object.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Assigned in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Creates a new Audio353997_PlaylistManager.
     */
    public Audio353997_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio353997_PlaylistManager");
    }

    /**
     * Creates an Intent to load the specified playlistFileName.
     *
     * @param context Context of service
     * @param filename  the playlistFileName to load
     * @return LOAD Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio353997_PlaylistManager.class);
        // onHandleIntent reports ERROR_LOADING for a null or empty filename. Without the max-age
        // extra below, it would use its default of 86400000 ms.
        intent.putExtra(EXTRA_FILENAME, filename);

        // Set max age to 0 to always parse
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the parsed playlist only when the load neither failed nor was cancelled and the file
     * passes the age check; otherwise it returns null, and the status shows why (STALE,
     * ERROR_LOADING or NOT_FOUND). A cancelled load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        // Stored in the field so that a CANCEL or onDestroy can mark this loader cancelled
        // mid-load.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Captured before load, so the age is measured from the start of the request.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    final long age = now - playlistLoader.timestamp;
                    // The check runs only when maxAge > 0. Example: maxAge 86400000 and a
                    // timestamp 90000000 ms before now give age 90000000 > maxAge, so STALE and
                    // null. A timestamp later than now gives a negative age, which also counts as
                    // stale.
                    if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must precede the IOException one, since FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the Status of the Audio353997_PlaylistManager from the preferences.
     *
     * @param context Context of app
     * @return Status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when the key is absent. PlaylistStatus.valueOf throws
        // IllegalArgumentException if the stored string names no enum constant.
        PlaylistStatus status;
        String statusName = PlaylistStatus.UNKNOWN.name();

        final SharedPreferences preferences = context
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // "STATUS" must match the key that setStatus writes.
        if (preferences != null && preferences.contains("STATUS")) {
            statusName = preferences.getString("STATUS", statusName);
            status = PlaylistStatus.valueOf(statusName);
        } else {
            status = PlaylistStatus.UNKNOWN;
        }

        return status;
    }

    /**
     * A static method, so the static ACTION_* initializers above can use it; every action and
     * broadcast name starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.galnevex.btsfakelovemv.Audio353997.PlaylistManager.";
    }

    /**
     * Lets other classes supply the playlist that EXPAND and SAVE act on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * With a non-null playlist and a non-empty filename, sets SAVING and then either SAVED with a
     * PLAYLIST_SAVED broadcast or, after an IOException, falls through. A null playlist, null
     * filename, empty filename or failed save ends in ERROR_SAVING and an ACTION_ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (!((playlist == null) || (filename == null) || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy sees it; onDestroy leaves it alone while the status
            // is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);

                // Returning here keeps the error path below for invalid input and IOException
                // only.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the Status of the Audio353997_PlaylistManager and stores it in the preferences.
     *
     * @param status New Status value.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads this.status for its extra.
        this.status = status;
        final SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus callers in other components see the
                // new value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends ACTION_ERROR carrying the current status name, so receivers learn which kind of
     * failure happened. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status, not the field, so any component with a ContextWrapper can
     * query them without access to the running instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast after this uses this instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still loading or saving is marked cancelled, except while the status is
        // SAVING, so a save in progress is not interrupted. A running or pending expander is
        // cancelled either way.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the work starts, so isLoadingOrExpanding reports it
                // during the load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than 86400000 ms (one day) count as STALE.
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (!((filename == null) || "".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

                    // Check for cancellation (just in case) before sending notification
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent intentResponse = new Intent();
                            intentResponse.setAction(ACTION_PLAYLIST_LOADED);
                            intentResponse.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist changes before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            intentResponse.putExtra(EXTRA_FILENAME, filename);
                            intentResponse.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            localBroadcastManager.sendBroadcast(intentResponse);
                        }

                        return;
                    }

                    // No playlist and no cancellation. The status extra carries STALE, NOT_FOUND
                    // or ERROR_LOADING, or LOADING for a cancelled load that was not caught above.
                    final Intent intentResponse = new Intent();
                    intentResponse.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    intentResponse.addCategory(Intent.CATEGORY_DEFAULT);

                    intentResponse.putExtra(EXTRA_STATUS, status.name());
                    intentResponse.putExtra(EXTRA_FILENAME, filename);

                    localBroadcastManager.sendBroadcast(intentResponse);

                    return;
                }

                // Reached only when the filename is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static once, so a later setCurrentPlaylist cannot change which
                // playlist this request expands.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlistToExpand.id;
                // Resources.getStringArray throws NotFoundException for an id it cannot resolve,
                // and 0 is never a valid resource id.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Both the flag and a filename other than "" are needed. A null filename still
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfter = !"".equals(filename) && intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;

                // The cancelled flag is checked only here. A CANCEL that arrives during the build
                // is caught through playlistExpander.isCancelled below.
                if (!cancelled) {

                    if (playlistToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {

                            // The builder starts from the source's id and title. The paths and
                            // folder copied below carry over, so the expanded playlist keeps them.
                            playlistExpander = 
                                    new Playlist.PlaylistBuilder(
                                            playlistToExpand.id, playlistToExpand.title);
                            if (playlistExpander != null) {

                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                playlistExpander.filesPath = playlistToExpand.filesPath;
                                playlistExpander.descriptionsPath = playlistToExpand.descriptionsPath;
                                playlistExpander.titlesPath = playlistToExpand.titlesPath;
                                playlistExpander.trackTypesPath = playlistToExpand.trackTypesPath;
                                playlistExpander.folder = playlistToExpand.folder;

                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types.
                                playlist = playlistExpander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                }

                // Check for cancellation (just in case) before sending notification
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    // Success: EXPANDED is persisted, AudioService is notified, currentPlaylist is
                    // replaced and the id is broadcast. The optional save then moves the status on
                    // to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        final Intent intentResponse = new Intent();
                        intentResponse.setAction(ACTION_PLAYLIST_EXPANDED);
                        intentResponse.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;
                        intentResponse.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        localBroadcastManager.sendBroadcast(intentResponse);
                    }

                    if (saveAfter) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // The result is null, for example when getResources returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // For valid input, savePlaylist sets SAVING again before it writes.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }

            // A CANCEL intent still reaches this queue through super.onStartCommand, but nothing
            // is done here.
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Runs on the main thread, ahead of the worker queue. Nothing resets cancelled, so in
            // this instance any later EXPAND ends as CANCELLED_EXPANDING and any later LOAD as
            // CANCELLED_LOADING.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
