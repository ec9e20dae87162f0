/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts named under the action prefix. Each step
 * records a PlaylistStatus in the volatile field and in private shared preferences, so static
 * helpers such as getStatus and isLoading can read it from any Context. The last loaded or
 * expanded playlist is kept in a static field, which EXPAND builds on and SAVE writes out. CANCEL
 * is acted on in onStartCommand on the main thread, where it flags the service and cancels the
 * loader and builder that the worker is using.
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

public class Audio354674_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service and by the static accessors, and replaced only after
	 * a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns loader and expander while onStartCommand and
	 * onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent, and checked by LOAD and EXPAND after their work.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	public static String getActionPrefix() { return "com.galnevex.btsfakelovemv.Audio354674.PlaylistManager."; }
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio354674_PlaylistManager() {
		super("Audio354674_PlaylistManager");
	}

    /**
     * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no age limit, so
     * a stored playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio354674_PlaylistManager.class);
        intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * @return The loaded playlist, or null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMillis) {
        // Kept in the field rather than a local so that a CANCEL arriving on the main thread can
        // mark this loader cancelled in the middle of the load.
        loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;

        if (loader == null) {
            return null;
        }
        PlaylistStatus errorStatus;
        try {
            // The time is taken before loading, so the age is measured against the moment the
            // request started.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (loader.isCancelled() || loader.hasFailed()) {
                // A cancelled load returns null without changing the status, so it stays LOADING;
                // a failed one is ERROR_LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return loadedPlaylist;
            }
            long age = now - loader.timestamp;
            // A maximum age of 0 or less accepts any timestamp; otherwise the age must lie between
            // 0 and the limit. With a limit of 86400000, a playlist saved an hour ago has age
            // 3600000 and is FRESH, while one saved two days ago is STALE and yields null.
            if (maxAgeInMillis <= 0 || (age >= 0 && age <= maxAgeInMillis)) {
                loadedPlaylist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService learns of the playlist before onHandleIntent broadcasts it.
                AudioService.onPlaylistLoaded(loadedPlaylist);
                return loadedPlaylist;

            } else {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return loadedPlaylist;
    }


	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here rather than in onHandleIntent because the worker processes intents one by
		// one, so a queued CANCEL would run only after the load or expand it is meant to stop.
		if (intent != null && (getActionPrefix() + "action.CANCEL") //
		.equals(intent.getAction())) {

			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// stop a running load or save unless a save has been requested
		if (status != PlaylistStatus.SAVING && loader != null && //
		(loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if ((getActionPrefix() + "action.LOAD") //
		.equals(action)) {

			// LOADING is recorded before the file name is checked, so readers of getStatus see it
			// for the whole load.
			setStatus(PlaylistStatus.LOADING);

			String fileName = intent.getStringExtra( //
			"com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME");
			long maxAgeInMillis = intent.getLongExtra( //
			"com.galnevex.btsfakelovemv.PlaylistManager.extra.MAX_AGE_MILLISECS", //
			86400000L); // one day

			if (fileName == null || "" //
			.equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			Playlist newPlaylist = loadPlaylist(fileName,maxAgeInMillis);

			// Cancellation takes precedence over the result: even a playlist that did load is
			// dropped and reported as CANCELLED_LOADING.
			if (this.cancelled || loader != null && loader.isCancelled() || //
			this.expander != null && this.expander.isCancelled()) {

				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			if (newPlaylist != null) {
				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + //
					"broadcast.PLAYLIST_LOADED");

					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast, so receivers that call
					// getCurrentPlaylist see the new one.
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra( //
					"com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", fileName);
					broadcastIntent.putExtra( //
					"com.galnevex.btsfakelovemv.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + //
				"broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra( //
				"com.galnevex.btsfakelovemv.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra( //
				"com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", fileName);
				broadcaster.sendBroadcast(broadcastIntent);
			}

		} else if ((getActionPrefix() + "action.EXPAND") //
		.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// EXPAND builds on whatever the last LOAD or EXPAND left in currentPlaylist; with
			// none, it reports ERROR_EXPANDING.
			Playlist basePlaylist = currentPlaylist;
			boolean saveAfterExpanding;
			Playlist newPlaylist = null;
			int filesResId, titlesResId, descriptionResId, trackTypesResId;
			String fileName = null;
			String playlistId = null;
			if (basePlaylist != null) {
				playlistId = basePlaylist.id;
				// Each of the four resource ids defaults to 0 when its extra is missing, and all
				// four are passed to getStringArray.
				filesResId = intent.getIntExtra( //
				"com.galnevex.btsfakelovemv.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra( //
				"com.galnevex.btsfakelovemv.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionResId = intent.getIntExtra( //
				"com.galnevex.btsfakelovemv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra( //
				"com.galnevex.btsfakelovemv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				fileName = intent.getStringExtra( //
				"com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME");
				// Saving is requested only when the extra is true and the name is not empty; a
				// null name passes this test, and savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra( //
				"com.galnevex.btsfakelovemv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						// The builder takes the id and title from the base playlist and the other
						// metadata from the fields set below, then appends the tracks from the
						// four arrays.
						expander = new Playlist.PlaylistBuilder( //
						basePlaylist.id, basePlaylist.title);

						if (expander != null) {
							String[] filesArray = resources.getStringArray(filesResId);
							String[] titlesArray = resources.getStringArray(titlesResId);
							String[] descriptionsArray = resources.getStringArray(descriptionResId);
							String[] trackTypesArray = resources.getStringArray(trackTypesResId);

							expander.author = basePlaylist.author;
							expander.source = basePlaylist.source;
							expander.description = basePlaylist.description;
							expander.created = basePlaylist.created;
							expander.folder = basePlaylist.folder;
							newPlaylist = expander.addTracks(filesArray, titlesArray, //
							descriptionsArray, trackTypesArray).build();
						}
					}

				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Checked after build, so a CANCEL that reached the builder during addTracks discards
			// its result.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(newPlaylist);

				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + //
					"broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra( //
					"com.galnevex.btsfakelovemv.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}

				// The save runs after the EXPANDED broadcast, so receivers hear of the expansion
				// first and of the save in a separate broadcast.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, fileName);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if ((getActionPrefix() + "action.SAVE") //
		.equals(action)) {

			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; with none loaded, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(//
			"com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME"));

		} else if ((getActionPrefix() + "action.CANCEL") //
		.equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}

	/**
	 * Checks its inputs, writes the playlist through a new loader, and broadcasts PLAYLIST_SAVED
	 * on success, or an error with ERROR_SAVING for a null playlist, an empty or null name, or an
	 * I/O failure.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Stored in the loader field so that onStartCommand and onDestroy can reach the save in
		// progress.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, fileName);

			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + //
			"broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra( //
			"com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", fileName);
			broadcaster.sendBroadcast(broadcastIntent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Writes the status to the field and to the preferences file named by the action prefix
	 * without its trailing dot; commit blocks until the write finishes.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix() //
		.substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor == null) {
			return;
		}
		prefsEditor.putString("STATUS", status.name());

		prefsEditor.commit();
	}

	/**
	 * Reads the status field, so callers must set the failing status first; the file name and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + //
		"broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra( //
		"com.galnevex.btsfakelovemv.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra( //
			"com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra( //
			"com.galnevex.btsfakelovemv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Reads the same preferences file that setStatus writes, and returns UNKNOWN when no status
	 * has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxt) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxt.getSharedPreferences(getActionPrefix() //
		.substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", //
			PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper ctxt) {
		PlaylistStatus state = getStatus(ctxt);
		return (state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as saving too.
	 */
	static boolean isSaving(ContextWrapper ctxt) {
		PlaylistStatus state = getStatus(ctxt);
		return (state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctxt) {
		return getStatus(ctxt) == PlaylistStatus.EXPANDING;
	}

}
