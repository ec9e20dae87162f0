/*
 * Runs playlist jobs (load from a file, expand with tracks from string-array resources, save to a
 * file) on the IntentService worker thread, one intent at a time, and reports each outcome as a
 * LocalBroadcastManager broadcast. Every step writes a PlaylistStatus both to a field and to
 * SharedPreferences, so the static query methods can read progress from any component without a
 * service instance. The static currentPlaylist links the jobs: LOAD and a successful EXPAND
 * replace it, while EXPAND and SAVE read it. A CANCEL intent is intercepted in onStartCommand on
 * the main thread, which flags the running loader or expander and stops the service.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists in the
 * background and reports the results with {@link LocalBroadcastManager} broadcasts.
 */
public class Audio354676_PlaylistManager extends IntentService {
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, so volatile is needed for the write to be seen; once set, it stays set for
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Keeps the active load or save job reachable so onStartCommand and onDestroy can mark it
     * cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static so the playlist survives after the service is destroyed; a later EXPAND or SAVE
     * intent, possibly handled by a new instance, reads it from here.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio354676_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio354676_PlaylistManager");
    }


    /**
     * A max age of 0 disables the staleness check because loadPlaylist only tests age when
     * maxCacheAge > 0; an intent without this extra instead gets the one-day default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent("com.galnevex.btsfakelovemv.Audio354676.PlaylistManager.action.LOAD",
                                    null, context, Audio354676_PlaylistManager.class);
        intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", filename);
        //a maximum age of 0 means the file is never too old
        intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        0L);
        return intent;
    }

    /**
     * Returns the playlist, or null on cancel, failure, stale file, missing file or IO error; each
     * null case except a cancel leaves a status that the caller puts in the PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxCacheAge){
        loader = new Playlist.PlaylistLoader();
        if(loader != null){
        Playlist playlist = null;
        try{
            //read playlist from file
            long loadStartTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancel returns null without changing the status, which stays as the caller set
            // it; the caller uses loader.isCancelled() to report it. A failure is ERROR_LOADING.
            if(loader.isCancelled() || loader.hasFailed()){
                //loading cancelled or error occurred
                if(loader.hasFailed()){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Age is measured from when loading began; for example a start of 1,000,000 ms and a
            // file timestamp of 900,000 ms gives an age of 100,000 ms.
            long ageMillis = loadStartTimeMillis - loader.timestamp;
            // With the one-day default of 86,400,000 ms, an age of 100,000 ms passes, while
            // 90,000,000 ms is STALE; a negative age, meaning a timestamp after the load began, is
            // also STALE.
            if(maxCacheAge > 0
                    && (ageMillis < 0 ||
                        ageMillis > maxCacheAge)){
                //playlist file is older than the allowed maximum age
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // FRESH is stored and the audio service notified before this method returns, so both
            // happen before the PLAYLIST_LOADED broadcast sent by the caller.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            //hand loaded playlist to the audio service
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }catch (FileNotFoundException e){
            // FileNotFoundException is a subclass of IOException, so this catch must come first to
            // give a missing file its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        }catch (IOException e){
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        }
        // Reached only after one of the caught exceptions, whose handler has already set the
        // status.
        return null;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service; a missing key yields UNKNOWN, and a stored string that is not a constant name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context){
        //retrieve status
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusSp = context.getSharedPreferences(
                "com.example.btsfakelovemv.Audio354676.PlaylistManager", MODE_PRIVATE);
        if(statusSp != null && statusSp.contains("STATUS")){
            status = PlaylistStatus.valueOf(statusSp.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Callers can append a suffix such as broadcast.PLAYLIST_LOADED to build an action string
     * matching those sent here.
     */
    public static String getActionPrefix(){
        return "com.galnevex.btsfakelovemv.Audio354676.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename is reported through broadcastError, which leaves out the FILENAME
     * extra when it is null.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if(playlist == null || filename == null || "".equals(filename)){
            //nothing to save or no filename supplied
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set here as well as by the SAVE handler because the EXPAND path calls this method
        // directly after EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // Saving goes through the shared loader field, so onDestroy sees this job and, while the
        // status is SAVING, leaves it running.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null){
            return;
        }
        try {
            //save playlist to local disk
            loader.save(this, filename);
            // The early return keeps a successful save from falling through to the error tail
            // below, which runs only after an IOException.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.galnevex.btsfakelovemv.Audio354676.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            //send broadcast that playlist was saved
            intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the persisted status is updated before any broadcast that
     * follows, and a receiver calling getStatus sees the new value.
     */
    private void setStatus(PlaylistStatus status){
        //store status
        this.status = status;
        SharedPreferences statusSp = getSharedPreferences(
                "com.example.btsfakelovemv.Audio354676.PlaylistManager", MODE_PRIVATE);
        if(statusSp != null) {
            SharedPreferences.Editor statusEd = statusSp.edit();
            if(statusEd != null) {
                statusEd.putString("STATUS", status.name());
                statusEd.commit();
            }}}

    /**
     * Receivers tell the kind of error from the STATUS extra; the filename and playlist ID extras
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction("com.galnevex.btsfakelovemv.Audio354676.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.STATUS", status.name());
        if(filename!=null){
            intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId!=null){
            intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        //retrieve current playlist from static instance
        return currentPlaylist;
    }

    /**
     * Like isLoading and isSaving, this reads only the persisted value, so it reflects the last
     * step of the last job even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context){
        //check if the stored status is expanding
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, so a caller waiting for a playlist keeps waiting during
     * expansion.
     */
    static boolean isLoading(ContextWrapper context){
        //check if the stored status is loading or expanding
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expansion may end with a save.
     */
    static boolean isSaving(ContextWrapper context){
        //check if the stored status is saving or expanding
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled; every broadcast in this class depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //stop loading or expanding that is still running
        if(status != PlaylistStatus.SAVING){
            if(loader != null){
                if(loader.isLoading() || loader.isSaving()){
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if(expander != null){
            if(expander.isPending() || expander.isRunning()){
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if("com.galnevex.btsfakelovemv.Audio354676.PlaylistManager.action.LOAD".equals(action)){
                // Set before the filename is checked so isLoading reports true for the whole job.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                                        "com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME");
                //default maximum age is one day
                long maxCacheAgeInMillisec = intent.getLongExtra(
                                        "com.galnevex.btsfakelovemv.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if(filename == null || "".equals(filename)){
                    //no filename supplied -- cannot load playlist
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }else{
                    //trigger loading of playlist
                    Playlist playlist = loadPlaylist(filename,
                                        maxCacheAgeInMillisec);
                    // Checked before the null result because loadPlaylist returns null on cancel
                    // without changing the status; this branch replaces LOADING with
                    // CANCELLED_LOADING.
                    if(cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())){
                        //playlist loading cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }else if(playlist != null){
                        //playlist was successfully loaded
                        if(playlist != null){
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.galnevex.btsfakelovemv.Audio354676.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist gets the new one.
                            setCurrentPlaylist(playlist);
                            //send broadcast that playlist was loaded
                            broadcastIntent.putExtra(
                                            "com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra(
                                            "com.galnevex.btsfakelovemv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }else {
                        //playlist not loaded; the status was set by loadPlaylist
                        Intent broadcastIntent = new Intent();
                        // The STATUS extra carries what loadPlaylist stored: STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING if loading produced no playlist without any
                        // other status being set.
                        broadcastIntent.setAction(
                                "com.galnevex.btsfakelovemv.Audio354676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        //send broadcast of type of error
                        broadcastIntent.putExtra(
                                        "com.galnevex.btsfakelovemv.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra(
                                        "com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }else{
                if("com.galnevex.btsfakelovemv.Audio354676.PlaylistManager.action.EXPAND".equals(action)){
                    setStatus(PlaylistStatus.EXPANDING);
                    // Expansion works on the static playlist, so it needs an earlier successful
                    // LOAD or a setCurrentPlaylist call.
                    Playlist playlist = currentPlaylist;
                    Playlist expandedPlaylist = null;
                    if(playlist != null){
                        String playlistId = playlist.id;
                        // Each of the four extras must carry a string-array resource ID; an absent
                        // extra reads as 0.
                        int filesListResId = intent.getIntExtra(
                                "com.galnevex.btsfakelovemv.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesListResId = intent.getIntExtra(
                                "com.galnevex.btsfakelovemv.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsListResId = intent.getIntExtra(
                                "com.galnevex.btsfakelovemv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesListResId = intent.getIntExtra(
                                "com.galnevex.btsfakelovemv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String saveFilename = intent.getStringExtra(
                                "com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME");
                        // A null filename passes this test, because "".equals(null) is false; if
                        // the save flag is also true, savePlaylist then rejects the null name with
                        // ERROR_SAVING.
                        boolean saveAfterExpanding = !"".equals(saveFilename);
                        saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra(
                                "com.galnevex.btsfakelovemv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        // A cancel that arrived before expansion starts ends the job here, with no
                        // expander built and no status change after CANCELLED_EXPANDING.
                        if(cancelled){
                            //playlist expansion cancelled
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        }else{
                            if(playlist != null){
                            //create expander
                            Resources resources = getResources();
                            if(resources != null){
                            // The builder receives the ID and title here, and the other metadata
                            // is copied field by field below, so the expanded playlist keeps the
                            // original's metadata plus the tracks built from the four arrays.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if(expander != null){
                            //set resources for playlist expander
                            String [] playlistFiles = resources.getStringArray(filesListResId);
                            String [] playlistTitles = resources.getStringArray(titlesListResId);
                            String [] playlistDescriptions = resources.getStringArray
                                                    (descriptionsListResId);
                            String [] playlistTrackTypes = resources.getStringArray
                                                    (trackTypesListResId);

                            //expand playlist
                            expander.description = playlist.description;
                            expander.image = playlist.image;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.folder = playlist.folder;
                            expandedPlaylist = expander.addTracks(playlistFiles, playlistTitles,
                                    playlistDescriptions, playlistTrackTypes).build();
                            }
                            }
                            }
                        }

                        // A cancel during building takes precedence over any result the builder
                        // returned.
                        if(expander != null && expander.isCancelled()){
                            //playlist expansion cancelled
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }else{
                        // On success the order is EXPANDED, audio-service notification, replacing
                        // the current playlist, broadcast, then an optional save; a save then
                        // changes the stored status to SAVING and then SAVED or ERROR_SAVING.
                        if(expandedPlaylist != null){
                            //playlist successfully expanded
                            setStatus(PlaylistStatus.EXPANDED);
                            //notify the audio service with the expanded playlist
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if(expandedPlaylist != null){
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "com.galnevex.btsfakelovemv.Audio354676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                //send broadcast that playlist was expanded
                                broadcastIntent.putExtra(
                                        "com.galnevex.btsfakelovemv.PlaylistManager.extra.PLAYLIST_ID",
                                        expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            playlist = expandedPlaylist;
                            if(saveAfterExpanding){
                                //save expanded playlist
                                savePlaylist(playlist, saveFilename);
                            }
                        }else{
                            //playlist expansion failed
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            //send broadcast that playlist was not expanded
                            broadcastError(null, playlistId);
                        }
                        }
                    }else{
                        //playlist not present (could not be loaded)
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        //send broadcast that playlist is not present
                        broadcastError(null, null);
                    }
                }else {
                    // Saves whatever playlist is current in the static field; if none is,
                    // savePlaylist reports ERROR_SAVING.
                    if("com.galnevex.btsfakelovemv.Audio354676.PlaylistManager.action.SAVE".equals(action)){
                        setStatus(PlaylistStatus.SAVING);
                        savePlaylist(currentPlaylist,
                                intent.getStringExtra(
                                "com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME"));
                    }else {
                        // A CANCEL intent still reaches this queue because onStartCommand passes
                        // it to super, so here it is matched and ignored.
                        if("com.example.btsfakelovemv.Audio354676.PlaylistManager.action.CANCEL".equals(action)){
                            //handled in onStartCommand
                        }
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.btsfakelovemv.Audio354676.PlaylistManager.action.CANCEL".equals(action)) {
                //playlist cancellation requested
                cancelled = true;

                //best attempt to stop working on an existing task
                if(loader != null){
                    // The loader state is set directly; loadPlaylist notices it through
                    // isCancelled once load returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null){
                    expander.cancel();
                }

                //and self destruct
                stopSelf();
            }
        }

        // super queues every intent for onHandleIntent, including CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}
