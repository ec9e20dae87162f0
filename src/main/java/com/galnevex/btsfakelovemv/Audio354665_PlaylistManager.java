/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and the intent's action picks the branch in onHandleIntent. Each step records a PlaylistStatus
 * in the volatile status field and in private shared preferences, so readStatus and the isXxx
 * helpers can report progress to other components. Each outcome goes out as a local broadcast
 * whose extras carry the filename, the playlist id or the status. A successful load or expand
 * replaces the static currentPlaylist, which later expand and save requests use as their source.
 * Cancel intents act at once in onStartCommand on the main thread: they flag the running loader or
 * builder and stop the service, and onHandleIntent later ignores them.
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
 * Audio354665_PlaylistManager loads, expands and saves playlists in the background
 * and keeps the current playlist in a static cache, available via {@link #getCurrentPlaylist()}.
 * 
 * <p>Results are sent as local broadcasts. The current status is also stored in
 * preferences, so other activities or services can read it with
 * {@link #readStatus(ContextWrapper)}.</p>
 */
public class Audio354665_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.galnevex.btsfakelovemv.Audio354665.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.galnevex.btsfakelovemv.PlaylistManager.extra.";
	private static final String PREFS_NAME = "com.example.btsfakelovemv.Audio354665.PlaylistManager";
	
	/**
	 * Request actions are sent to this service; the broadcast actions below are the replies that
	 * receivers register for.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so the playlist outlives each service instance and any component in the process can
	 * read it through getCurrentPlaylist; expand and save take their source from it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrors the last value passed to setStatus, which the broadcasts read for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // state is used by broadcasters
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio354665_PlaylistManager() {
		super("Audio354665_PlaylistManager");
	}
	
	/**
	 * Builds a load request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist so a file of any age is accepted; without this extra, onHandleIntent would
	 * apply 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD, null, context, Audio354665_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads the file through a new PlaylistLoader kept in the loader field so a cancel can reach
	 * it, and returns the playlist or null; the status ends as FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		long lastModifiedMillis;
		long currentTimeMillis;
		long ageMillis;
		PlaylistStatus loadedStatus;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the load, so the time spent loading is not added to the
				// age.
				currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					lastModifiedMillis = loader.timestamp;
					ageMillis = currentTimeMillis - lastModifiedMillis;
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
					// the age is 90000000, so the result is STALE and null; a timestamp later than
					// now gives a negative age, which is also STALE. A maxAgeMillis of 0 or less
					// skips the check.
					if (maxAgeMillis > 0) {
						if (ageMillis < 0 || ageMillis > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// On cancel, null is returned without changing the status set by the caller.
				return playlist;
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				loadedStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				loadedStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(loadedStatus);
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist updatedPlaylist) {
		currentPlaylist = updatedPlaylist;
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 * 
	 * @param playlist the playlist to save
	 * @param path the file to save to
	 */
	private void savePlaylist(Playlist playlist, String path) {
		Intent intent;
		
		// A null playlist, a null path or an empty path skips straight to the ERROR_SAVING branch
		// below.
		if (!(playlist == null || path == null || "".equals(path))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field with a loader that wraps the playlist lets onStartCommand
			// cancel a save in progress.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, path);
				setStatus(PlaylistStatus.SAVED);
				intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, path);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid input or an IOException; the error broadcast carries the path, which
		// may be null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(path, null);
	}

	
	/**
	 * Update status in preferences, so that other activities can get the current status.
	 * 
	 * @param newStatus the new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// commit writes synchronously, so once this returns, readStatus in another component sees
		// the new value.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so each caller sets its error status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Get the currently loaded or expanded playlist.
	 * @return the playlist, or null if none is loaded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN until setStatus has stored a value; a stored value persists in preferences
	 * and always comes from name(), so valueOf gets a valid constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				value = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return value;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || 
				currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || 
				currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is loading or saving is flagged only when the status is not SAVING, so a
		// save in progress is not flagged here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
		String playlistId;
		String actionName;
		Resources res;
		long maxAgeMillis;
		Playlist playlist = null;
		Playlist sourcePlaylist;
		Intent broadcastIntent;
		int titlesResId, descriptionsResId, filesResId, typesResId;
		String[] titles;
		String[] descriptions;
		String[] hrefs;
		boolean saveAfterExpanding;
		String[] types;
		String path;
		
		if (intent != null) {
			actionName = intent.getAction();
			
			// load
			
			if (ACTION_LOAD.equals(actionName)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true while the file is
				// being read.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 86400000 ms (24 hours); createLoadIntent
				// always sets 0.
				maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancel flags, set from onStartCommand, turns the result
					// into CANCELLED_LOADING, even if a playlist was loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result carries the status loadPlaylist left, such as STALE or NOT_FOUND,
				// so receivers can tell why nothing was loaded.
				if (playlist == null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(
								ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The cache is set before sending, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				
			// expand

			} else if (ACTION_EXPAND.equals(actionName)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist already cached by a load or by an earlier expand.
				sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				saveAfterExpanding = false;
				playlist = null;
				
				playlistId = sourcePlaylist.id;
				
				// Each id must name a string-array resource, since getStringArray throws
				// Resources.NotFoundException for one that does not, including the default 0.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				path = intent.getStringExtra(EXTRA_FILENAME);
				// optionally save the expanded playlist afterwards
				if (!"".equals(path)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else {					
					if (sourcePlaylist != null) {
						res = getResources();
						if (res != null) {
							// The builder is created with the source's id and title, then receives
							// the tracks from the four arrays, read in parallel.
							expander = new Playlist.PlaylistBuilder(
									sourcePlaylist.id,
									sourcePlaylist.title);
							if (expander != null) {
								hrefs = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								types = res.getStringArray(typesResId);
								// copy the current playlist's metadata to the expander
								expander.title = sourcePlaylist.title;
								expander.author = sourcePlaylist.author;
								expander.description = sourcePlaylist.description;
								expander.image = sourcePlaylist.image;
								expander.folder = sourcePlaylist.folder;
								playlist = expander.addTracks(
										hrefs,
										titles, descriptions, types).build();
							}
						}
					}
				}
				
				// A cancel flagged on the builder during addTracks or build takes precedence over
				// any playlist that was produced.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist; the cache is replaced with it
					// just below.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(
								ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// update the current cached playlist as well
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs after the EXPANDED broadcast and moves the status on to SAVING,
					// then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, path);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			// save

			} else if (ACTION_SAVE.equals(actionName)) {
				setStatus(PlaylistStatus.SAVING);
				path = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is cached; if nothing is cached, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, path);
			} else {
				// cancel requests are handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a cancel takes effect while the worker thread is still
		// busy; super then queues the intent, which onHandleIntent ignores.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without an id stops the service whatever requests are still queued.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
