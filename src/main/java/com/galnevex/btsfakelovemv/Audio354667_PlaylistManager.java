/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by the intent action. Each step records its progress as a PlaylistStatus, both
 * in a field and in private shared preferences, so the static isLoading, isSaving and isExpanding
 * checks can read it from any context without a service instance. The last loaded or expanded
 * playlist is held in a static field that the get and set methods share with callers. Results and
 * errors go out as local broadcasts whose actions start with getActionPrefix(). A CANCEL intent
 * sets volatile flags from onStartCommand so the running work can see it.
 */
package com.galnevex.btsfakelovemv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.galnevex.btsfakelovemv.Playlist.PlaylistBuilder;
import com.galnevex.btsfakelovemv.Playlist.PlaylistLoader;
import com.galnevex.btsfakelovemv.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio354667_PlaylistManager extends IntentService {
    
	private static final String PREFS = "com.galnevex.btsfakelovemv.Audio354667.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
    /**
     * Mirrors the stored status. broadcastError and the not-loaded broadcast read it, so setStatus
     * must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, which is why it is volatile.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives each service instance and is shared through getLoadedPlaylist and
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    public Audio354667_PlaylistManager() {
        super("Audio354667_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved playlist however old it is, instead of
     * the one-day default that onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loaderIntent = new Intent(context, Audio354667_PlaylistManager.class);
        loaderIntent.setAction("com.galnevex.btsfakelovemv.Audio354667.PlaylistManager.action.LOAD");
        loaderIntent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", filename);
        loaderIntent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loaderIntent;
    }

    /**
     * Reads the file through a new PlaylistLoader, kept in the field so a cancel can reach it. It
     * returns the playlist only when the read succeeded and is fresh enough; every other outcome
     * returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
    	loader = new PlaylistLoader();
    	if (loader != null) {
    		try {
        		// Taken before the read, so the age is measured from the start of the load.
        		long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			
    			// If the loader ends cancelled without throwing, the status stays LOADING and null
    			// is returned; a failed read is ERROR_LOADING.
    			if (!loader.isCancelled() && !loader.hasFailed()) {
    				long age = now - loader.timestamp;
    				// A maxAge of 0 or less accepts any age. For example, maxAge 86400000 with a
    				// timestamp two hours before now gives an age of 7200000, which is FRESH; a
    				// timestamp later than now gives a negative age, which is STALE.
    				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
    					playlist = loader.getPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    					AudioService.onPlaylistLoaded(playlist);
    				} else {
        				setStatus(PlaylistStatus.STALE);
    				}
    			} else if (loader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }

    /**
     * Works without a running service. With no stored value it returns UNKNOWN; otherwise the
     * stored enum name is turned back into a constant with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE); 
    	if (prefs != null && prefs.contains(PREF_STATUS)) {
    		status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
	}
	
	public static String getActionPrefix() {
        return "com.galnevex.btsfakelovemv.Audio354667.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, skips the write and falls through to
     * ERROR_SAVING. A successful write returns early with SAVED and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
            	return;
            }
            try {
            	loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
    			Intent intent = new Intent();
    			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", filename);
    			broadcaster.sendBroadcast(intent);
            	return;
            } catch (IOException ex) {
            	ex.printStackTrace();
            }
        }

        // Reached on bad input or after an IOException. The status is set first so the error
        // broadcast carries ERROR_SAVING.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns already sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
		SharedPreferences prefs = this.getSharedPreferences(PREFS, MODE_PRIVATE);
       	if (prefs != null) {
       		SharedPreferences.Editor editor = prefs.edit();
       		if (editor != null) {
       			editor.putString(PREF_STATUS, status.name());
       			editor.commit();
       		}
       	}
    }

    /**
     * The STATUS extra comes from the current status field, so callers set the error status first.
     * Filename and playlist ID are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A busy loader is marked cancelled only when the status is not SAVING, so a save in
    	// progress is not cancelled by destruction.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
    		loader.state = LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.galnevex.btsfakelovemv.Audio354667.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAge = intent.getLongExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                // A null or empty filename gives ERROR_LOADING without creating a loader.
                if (filename != null && !"".equals(filename)) {
                	playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after the load returns, so a cancel that arrives during the load turns
                // the outcome into CANCELLED_LOADING whatever loadPlaylist returned.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
        			Intent broadcastIntent = new Intent();
        			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			// Stored before sending, so a receiver that calls getLoadedPlaylist sees this
        			// playlist.
        			loadedPlaylist = playlist;
        			broadcastIntent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", filename);
        			broadcastIntent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        			broadcaster.sendBroadcast(broadcastIntent);
                } else {
        			Intent broadcastIntent = new Intent();
        			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			// The status gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
        			broadcastIntent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.STATUS", status.name());
        			broadcastIntent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", filename);
        			broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if ("com.galnevex.btsfakelovemv.Audio354667.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a playlist from an earlier LOAD or setLoadedPlaylist. Without
                // one the result is ERROR_EXPANDING with no IDs in the broadcast.
                if (loadedPlaylist != null) {
                	Playlist playlist = null;
                	final String playlistId = loadedPlaylist.id;
                	// Each resource ID defaults to 0 when the extra is absent; each one names a
                	// string array read below.
                	final int filesResID = intent.getIntExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILES_RES_ID", 0);
                	final int titlesResID = intent.getIntExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.TITLES_RES_ID", 0);
                	final int descriptionsResID = intent.getIntExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	final int typesResID = intent.getIntExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                	final String filename = intent.getStringExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME");
                	// A null filename still passes the empty-string test, so with the flag set
                	// savePlaylist runs and reports ERROR_SAVING.
                	final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
    	    		if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
    	    		} else if (loadedPlaylist != null) {
    	            	Resources res = getResources();
    	            	if (res != null) {
    	            		// The builder keeps the loaded playlist's ID and title, and the path
    	            		// and folder fields are copied across so the built playlist points at
    	            		// the same places.
    	            		expander = new PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
    	            		if (expander != null) {
                            	final String[] files = res.getStringArray(filesResID);
                            	final String[] titles = res.getStringArray(titlesResID);
                            	final String[] descriptions = res.getStringArray(descriptionsResID);
                            	final String[] types = res.getStringArray(typesResID);
                            	expander.filesPath = loadedPlaylist.filesPath;
                            	expander.descriptionsPath = loadedPlaylist.descriptionsPath;
                            	expander.titlesPath = loadedPlaylist.titlesPath;
                            	expander.trackTypesPath = loadedPlaylist.trackTypesPath;
                            	expander.folder = loadedPlaylist.folder;
                            	playlist = expander.addTracks(files, titles, descriptions, types).build();
    	            		}
    	            	}
    	            }
    	            
    	            // A cancel during addTracks or build ends as CANCELLED_EXPANDING, even if a
    	            // playlist was built.
    	            if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
    	            	return;
    	            }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist; loadedPlaylist is replaced only
                        // below.
                        AudioService.onPlaylistExpanded(playlist);
                        
            			if (playlist != null) {
                			Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				// Replaced before the broadcast, so receivers that read
            				// getLoadedPlaylist get the expanded playlist.
            				loadedPlaylist = playlist;
            				broadcastIntent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                			broadcaster.sendBroadcast(broadcastIntent);
            			}
            			
    	            	// Saving runs after the EXPANDED broadcast and moves the status on to
    	            	// SAVING and then to SAVED or ERROR_SAVING.
    	            	if (save) {
    	            		savePlaylist(playlist, filename);
    	            	}
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.galnevex.btsfakelovemv.Audio354667.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no loaded playlist, savePlaylist ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME"));
            } else if ("com.galnevex.btsfakelovemv.Audio354667.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand handles cancel actions
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
        	if ("com.galnevex.btsfakelovemv.Audio354667.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                
                if (loader != null) {
                	loader.state = LoaderState.CANCELLED;
                }

                if (this.expander != null) {
                	this.expander.cancel();
                }

                stopSelf();
            }
        }
    	// The CANCEL intent is still queued as usual, and onHandleIntent then does nothing with
    	// it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
