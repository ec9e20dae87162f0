/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every stage is recorded through setStatus, both
 * in a volatile field and in private shared preferences, so the static readStatus and isBusy
 * helpers can poll progress from other components. The static currentPlaylist is set by a
 * successful load or expansion and read by expand and save. Cancel requests are handled in
 * onStartCommand on the main thread, which marks the loader and builder cancelled. onHandleIntent
 * checks those marks only after the work returns.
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
 * Loads, expands and saves playlists off the main thread and broadcasts the results.
 */
public class Audio352967_PlaylistManager extends IntentService {

	/**
	 * Private preferences file where setStatus stores the status enum's name under PREFS_STATUS.
	 */
	static final String PL_PREFS = "com.galnevex.btsfakelovemv.Audio352967.PlaylistManager";
	static final String PREFS_STATUS = "STATUS";

	static final String ACTION_LOAD_PLAYLIST = "com.galnevex.btsfakelovemv.Audio352967.PlaylistManager.action.LOAD";
	/** Expand the current playlist. */
	static final String ACTION_EXPAND_PLAYLIST = "com.galnevex.btsfakelovemv.Audio352967.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST = "com.galnevex.btsfakelovemv.Audio352967.PlaylistManager.action.SAVE";
	/** Cancel loading, if possible.*/ 
	static final String ACTION_CANCEL_LOADING = "com.galnevex.btsfakelovemv.Audio352967.PlaylistManager.action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED = "com.galnevex.btsfakelovemv.Audio352967.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galnevex.btsfakelovemv.Audio352967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.galnevex.btsfakelovemv.Audio352967.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.galnevex.btsfakelovemv.Audio352967.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** 
	 * Issued when loading, expanding or saving fails or is cancelled.
	 */ 
	static final String BROADCAST_ERROR = "com.galnevex.btsfakelovemv.Audio352967.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys use a shorter prefix than actions and broadcasts, so they do not start with
	 * getPrefix().
	 */
	static final String EXTRA_STATUS = "com.galnevex.btsfakelovemv.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.galnevex.btsfakelovemv.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.galnevex.btsfakelovemv.PlaylistManager.extra.PLAYLIST_ID"; 
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galnevex.btsfakelovemv.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
	static final String EXTRA_FILES_RES_ID = "com.galnevex.btsfakelovemv.PlaylistManager.extra.FILES_RES_ID"; 
	static final String EXTRA_TITLES_RES_ID = "com.galnevex.btsfakelovemv.PlaylistManager.extra.TITLES_RES_ID"; 
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galnevex.btsfakelovemv.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.galnevex.btsfakelovemv.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
	
	/**
	 * Static, so it outlives each service instance, which stops once its queue is empty. It is
	 * written by broadcastPlaylistLoaded, by expansion and by setCurrentPlaylist, and read by
	 * expand and save requests.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and flag these while
	 * the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
    // Sends the local broadcasts
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status; the error and not-loaded broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set, nothing here clears it, so later load or expand requests in the same instance end
     * as cancelled.
     */
    private volatile boolean cancelled;
    

    public Audio352967_PlaylistManager() {
        // Names the worker thread.
        super("Audio352967_PlaylistManager");
    }

    /*
     * Creates the intent that starts loading the given playlist file.
     * A max age of zero disables the age check.
     */
    static Intent createLoadIntent(Context context, final String nonNullFileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null /*uri*/, context, Audio352967_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, nonNullFileName);  
        // Without this extra, onHandleIntent falls back to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 
        return intent;
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored text is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PL_PREFS, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREFS_STATUS)) { 
        	status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
	 * @return the prefix of this service's actions and broadcasts<br>
	 * "com.galnevex.btsfakelovemv.Audio352967.PlaylistManager."
	 */
	public static String getPrefix() {
		return "com.galnevex.btsfakelovemv.Audio352967.PlaylistManager."; 
	} 
	

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty name, or an IOException from save, ends in ERROR_SAVING plus an error
	 * broadcast. The new loader also becomes the field that onDestroy and onStartCommand inspect.
	 */
	private void savePlaylist(Playlist playlist, final String fileName) {
		if(playlist != null && fileName != null && !("".equals(fileName))) {
			
            setStatus(PlaylistStatus.SAVING);
            
            loader = new Playlist.PlaylistLoader(playlist);
            
			if(loader != null) {

				try {
					loader.save(this, fileName); 
	                setStatus(PlaylistStatus.SAVED);
	                
	                // Broadcast that the playlist was saved
	                Intent intent = new Intent(); 
	                intent.setAction(Audio352967_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
	                intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Audio352967_PlaylistManager.EXTRA_FILENAME, fileName);
	                broadcastManager.sendBroadcast(intent);
	                return;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

    	
        // Set before broadcastError, because broadcastError reads the status field.
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * The field is updated first, then persisted with commit, which writes synchronously, so
	 * readStatus in another component sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PL_PREFS, Context.MODE_PRIVATE);
        if(prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
    		if(editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
    		}
        }
	}	

	private void broadcastError(String file, String playlistId) {
        Intent intent = new Intent(); 
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Reports the current field, so callers must call setStatus before this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(file != null) intent.putExtra(EXTRA_FILENAME, file);
        if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);

	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the last recorded stage even when
	 * the service is not running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return Audio352967_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusyLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio352967_PlaylistManager.readStatus(contextWrapper); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as busy for both loading and saving, since an expansion can save
	 * afterwards.
	 */
	static boolean isBusySaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio352967_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
	   super.onCreate();
       // onCreate runs before any onHandleIntent, so the broadcast helpers can rely on this being
       // set.
       broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a load's loader is marked cancelled.
		if(status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isRunning()  || expander.isPending())) expander.cancel();
	    super.onDestroy();
	}
    
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to 86400000 ms, which is one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				if(fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null/*playlistId*/);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked after loading returns and wins over a loaded
					// playlist, so a cancelled load never becomes current. A builder cancelled by
					// an earlier expand in this instance also counts.
					if(cancelled || (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null/*playlistId*/);
					} else if(playlist != null) {
						broadcastPlaylistLoaded(playlist, fileName);
					} else { 
						broadcastPlaylistNotLoaded(fileName);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Snapshot, so a concurrent setCurrentPlaylist does not change the playlist being
				// expanded.
				final Playlist old = currentPlaylist;
				
				if(old != null) {
					final String playlistId = old.id;
					// A missing id extra leaves 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty check. If the extra is true, savePlaylist
					// then reports ERROR_SAVING.
					final boolean save = !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, old.id);
						return;
					} else if(old != null) {
						Resources res = getResources();
						if(res != null) {
							// Keeps the old id and title; the tracks come from the four resource
							// arrays.
							expander = new Playlist.PlaylistBuilder(old.id, old.title);
							if(expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);  
	
								// Copy the playlist details into the builder
								expander.description = old.description;
	                            expander.source = old.source;
	                            expander.author = old.author;
	                            expander.genre = old.genre;
	                            expander.folder = old.folder;
											
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation takes precedence over a built playlist, so a cancelled
					// expansion is never published.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, old.id);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist; currentPlaylist still refers to the old
						// one at this point.
						AudioService.onPlaylistExpanded(playlist);
						if(playlist != null) {
				            Intent expandedIntent = new Intent();
		                    expandedIntent.setAction(Audio352967_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		                    // Replaced only after AudioService has been notified, and before the
		                    // broadcast, so receivers calling getCurrentPlaylist see the new list.
		                    currentPlaylist = playlist;  
	                        
		                    expandedIntent.putExtra(Audio352967_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		                    broadcastManager.sendBroadcast(expandedIntent);
						}		                    
						
						// Runs after the expanded broadcast, so listeners get EXPANDED first, then
						// SAVED or an error.
						if(save) savePlaylist(playlist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when no playlist is current, so no id is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null/*playlistId*/);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The status is set to SAVING here and again inside savePlaylist; a null current
				// playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_LOADING.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
    }

	/**
	 * Returns null in every outcome except FRESH, leaving the status to say why: ERROR_LOADING,
	 * STALE, NOT_FOUND, or unchanged after cancellation.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				// Captured before loading, so the time spent reading the file does not add to the
				// playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
		    	if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
		    	if(loader.isCancelled() || loader.hasFailed()) return playlist;

				// A max age of zero or less disables the age check
				final long playlistAgeMilliSecs = now - loader.timestamp;
				// For example, with maxAge 86400000 and a timestamp taken 90000000 ms before now,
				// the age exceeds the limit and the result is STALE. A timestamp in the future
				// gives a negative age and is also STALE.
				if (maxAgeMillisecs > 0
						&& (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace(); 
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}
	
	private void broadcastPlaylistLoaded(final Playlist playlist, final String fileName) {
		if(playlist != null) {
	        Intent loadedIntent = new Intent();
	        loadedIntent.setAction(Audio352967_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
	        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
	        // Set before sending, so receivers of the loaded broadcast read the new playlist from
	        // getCurrentPlaylist.
	        currentPlaylist = playlist;  
	        
	        loadedIntent.putExtra(Audio352967_PlaylistManager.EXTRA_FILENAME, fileName);
	        loadedIntent.putExtra(Audio352967_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(loadedIntent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(final String fileName) {
		Intent intent = new Intent();
        intent.setAction(Audio352967_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why loading failed, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);

	}
	

	/**
	 * Runs on the main thread as the intent arrives, so a cancel takes effect while the worker is
	 * still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& ACTION_CANCEL_LOADING.equals(intent.getAction())) {
			cancelled = true;
			
			// Abort any loading
			 if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			 if (expander != null) expander.cancel();

			// Cancel complete: stop the service
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	

}
