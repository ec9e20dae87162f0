/*
 * Keeps an in-memory map of audio download records for one named cache file at a time, and drives
 * separate worker services for downloading, loading, saving and updating those records through
 * intents. Callers reach it through the bound API or through start intents handled in
 * onStartCommand. Workers reply with local broadcasts that the inner receivers turn into map
 * updates and AudioCache broadcasts for the rest of the app. The active map, currentFile, a static
 * registry of maps by filename and the loadingFile, savingFile and pendingFile markers are shared
 * by all of these paths, and the markers suppress duplicate work while a reply is outstanding.
 * onCreate must run before any other method because it sets broadcastManager and registers the
 * receivers every other path relies on.
 */
package com.galnevex.btsfakelovemv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Static registry of maps keyed by cache filename, shared by every instance; it stays null
	 * until the first registerCache call and keeps maps reachable after cacheMap switches to
	 * another file.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Name of the file whose records are in cacheMap; empty means no file has been chosen yet,
	 * which setCurrentFile treats as the first switch and handles with a merge.
	 */
	private String currentFile = "";
	/**
	 * Filename sent to the loader whose reply has not arrived yet; loadCache skips repeat requests
	 * for it and the loader receiver only reports replies that match it.
	 */
	private String loadingFile;
	/**
	 * Filename sent to the saver whose reply has not arrived yet; startSaver refuses to start a
	 * second save of the same name until the saver receiver clears it.
	 */
	private String savingFile;
	/**
	 * A filename waiting to be loaded once the current save reply arrives; the saver receiver
	 * passes it to loadCache and empties it.
	 */
	private String pendingFile = "";

	LocalBroadcastManager broadcastManager;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * URIs with an in-flight download; the set is created lazily and each removal path sets it
	 * back to null once empty, so membership must be checked through isPending.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Turns the map's delete results into a DELETED broadcast or an ERROR broadcast with a
	 * localized message; it is given to every map this service creates or adopts.
	 */
	private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
		@Override
		public void onDeleteResult(String key, String path, boolean result) {
			if (result) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Placeholder map used until onCreate, which keeps it unless it is null or the EMPTY sentinel
	 * and then attaches statusListener.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Number of downloads started here and not yet finished; each terminal event decrements it, it
	 * is clamped at zero, and reaching zero saves the map and leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * Millisecond stamps compared by isModified: lastChangeTime is set on every status change and
	 * load, lastSaveTime only when a save is confirmed.
	 */
	private long lastChangeTime, lastSaveTime;

	/**
	 * Optional extra receiver of status changes; statusListener forwards to it only when it is
	 * non-null.
	 */
	private AudioCacheApi.StatusListener listener;

	// Implement the API
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
		@Override
		public void setStatus(String key, CacheItem.CacheState status) {
			// Stamping the change time before broadcasting is what marks the map as unsaved, so
			// any status change later triggers saveIfModified when downloads drain or the service
			// is destroyed.
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.example.btsfakelovemv.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The state travels as its enum name, so a receiver can rebuild it with
			// CacheItem.CacheState.valueOf.
			intent.putExtra("com.example.btsfakelovemv.extra.STATUS", status.name());
			intent.putExtra("com.example.btsfakelovemv.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			if (listener != null)
				listener.setStatus(key, status);
		}
	};

	/**
	 * Each broadcast helper builds an intent with the default category and sends it through
	 * LocalBroadcastManager, so only receivers inside this process see it.
	 */
	final void broadcastLoaded(String key) {
		Intent intent = new Intent();
		intent.setAction("com.example.btsfakelovemv.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.btsfakelovemv.extra.FILENAME", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String key) {
		Intent intent = new Intent();
		intent.setAction("com.example.btsfakelovemv.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.btsfakelovemv.extra.FILENAME", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, for failures that have no key or
	 * detail; receivers must allow the message to be absent.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.example.btsfakelovemv.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.btsfakelovemv.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String message) {
		Intent intent = new Intent();
		intent.setAction("com.example.btsfakelovemv.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.btsfakelovemv.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.example.btsfakelovemv.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * DOWNLOADED and DELETED use the same extras, the source URI as FROM_URI and the local file as
	 * TO_PATH.
	 */
	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.example.btsfakelovemv.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.btsfakelovemv.extra.FROM_URI", key);
		intent.putExtra("com.example.btsfakelovemv.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.example.btsfakelovemv.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.btsfakelovemv.extra.FROM_URI", key);
		intent.putExtra("com.example.btsfakelovemv.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null for a null or empty name, before any registration, or for an unknown name;
	 * switchTo and mergeAndDelete treat null as "no map loaded under that name".
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}

		return null;
	}

	/**
	 * A null map unregisters the name instead of storing it, which is needed because
	 * ConcurrentHashMap rejects null values; an empty or null name is ignored.
	 */
	public static void registerCache(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() < 1)
			return;

		// Create cache maps container
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}

		if (cacheMaps == null)
			return;

		if (cacheMap != null) {
			cacheMaps.put(filename, cacheMap);
		} else {
			cacheMaps.remove(filename);
		}
	}

	/**
	 * The set absorbs duplicates, so repeated DOWNLOADING events for the same URI still leave a
	 * single entry.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}

		pendingDownloads.add(fromUri);
	}

	/**
	 * A null set is the emptied state, so this returns false rather than failing once every
	 * pending download has been removed.
	 */
	final boolean isPending(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * True only when a status change came after the last confirmed save; for example a change at
	 * 1000 and a save at 1200 gives false, and a further change at 1300 gives true again.
	 */
	private boolean isModified()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves under currentFile; startSaver ignores an empty name, so nothing is saved before a file
	 * has been chosen.
	 */
	private void saveIfModified()
	{
		if (isModified()) {
			saveFile(currentFile);
		}
	}

	/**
	 * Built once and reused for the foreground notification and every progress update; it uses the
	 * "audio_cache" channel that onCreate creates, and alert-once keeps progress updates from
	 * alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache");
			notificationBuilder.setContentTitle(getString(R.string.status_downloading));
			notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
			notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
			notificationBuilder.setTicker("");
			notificationBuilder.setOnlyAlertOnce(true);
			notificationBuilder.setOngoing(true);
			notificationBuilder.setShowWhen(false);
		}
		return notificationBuilder;
	}

	@Override
	public boolean startDownload(String fromUri) {
		// A plain start: no forced re-download, no autoplay and no intent to fire afterwards.
		return download(fromUri, false, false, null);
	}

	@Override
	public void cancelDownload(String fromUri) {
		// Only a QUEUED or DOWNLOADING item gets a CANCEL intent; the status, pending set and
		// counter are updated later when the downloader's CANCELLED broadcast reaches
		// FileDownloaderReceiver.
		if (cacheMap == null || fromUri == null || fromUri.length() < 1)
			return;

		CacheItem.CacheState status = cacheMap.getState(fromUri);
		if (status == CacheItem.CacheState.DOWNLOADING ||
				status == CacheItem.CacheState.QUEUED) {
			// Already downloading or queued
			Intent downloadIntent = new Intent("com.example.btsfakelovemv.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			downloadIntent.putExtra("com.example.btsfakelovemv.extra.FROM_URI", fromUri); // The original URL that we are downloading
			downloadIntent.putExtra("com.example.btsfakelovemv.extra.TIMESTAMP", System.currentTimeMillis());
			// Tagging the cancel with the current cache file lets the downloader's reply be
			// matched to this map through isThisFile.
			downloadIntent.putExtra("com.example.btsfakelovemv.extra.AUDIO_CACHE_FILENAME", currentFile);
			startService(downloadIntent);
		}
	}

	@Override
	public boolean download(String fromUri, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
		// An in-flight URI returns true at once, so a second request neither starts another worker
		// nor raises activeDownloads.
		if (isPending(fromUri)) // Already downloading
			return true;

		boolean result = false;
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// With force false and a record whose file still exists, the item is marked READY and
			// ALREADY_IN_CACHE is sent; a record whose file is missing leaves result false, so the
			// code below downloads it again.
			if (!force && cacheMap.isCached(fromUri)) {
				String path = cacheMap.getCachePath(fromUri);
				File file = new File(path);
				if (file.exists()) {
					// Already available
					result = true;
					// Set the cache map status to READY
					cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.example.btsfakelovemv.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.example.btsfakelovemv.extra.FROM_URI", fromUri);
					intent.putExtra("com.example.btsfakelovemv.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(intent);
				}
			}
			// Check if we are allowed to download
			if (!result && CachePolicy.canDownload()) {
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				// Each successful start raises the counter exactly once here; the receivers lower
				// it once per terminal event for a pending key.
				activeDownloads++;
				// Uses the same notification id as the progress updates in FileDownloaderReceiver,
				// so those updates replace this notification rather than adding new ones.
				startForeground(R.id.audio_download_notification, notification);
				cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

				// Create the directory
				File directory = new File(cacheMap.getDirectory());
				directory.mkdirs();
				// The path is stored in the map before the intent is built, so TO_PATH below reads
				// the value just set.
				String path = cacheMap.createFilePath(fromUri);
				cacheMap.setPath(fromUri, path);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.example.btsfakelovemv.extra.FROM_URI", fromUri); // The original URL that we are downloading
				downloadIntent.putExtra("com.example.btsfakelovemv.extra.TO_PATH", cacheMap.getCachePath(fromUri)); // The final destination file path
				downloadIntent.putExtra("com.example.btsfakelovemv.extra.ACCEPT_HEADER", "audio/*"); // Only accept audio mime type
				downloadIntent.putExtra("com.example.btsfakelovemv.extra.AUTOPLAY", autoplay); // Should we play the audio after downloading it
				// The receiver compares this name with currentFile to decide whether the reply
				// updates the live map or must be forwarded to AudioCacheUpdater.
				downloadIntent.putExtra("com.example.btsfakelovemv.extra.AUDIO_CACHE_FILENAME", currentFile); // The cache file this download belongs to
				downloadIntent.putExtra("com.example.btsfakelovemv.extra.TIMESTAMP", System.currentTimeMillis()); // The timestamp for matching any events
				if (autoplayIntent != null) {
					downloadIntent.putExtra("com.example.btsfakelovemv.extra.AUTOPLAY_INTENT", autoplayIntent); // An intent to fire after downloading
				}
				downloadIntent.putExtra("com.example.btsfakelovemv.extra.OVERWRITE", false); // Force overwrite the destination file (if it already exists)
				ArrayList<String> mime = new ArrayList<>();
				mime.add("text/html"); // Not allowed
				downloadIntent.putStringArrayListExtra("com.example.btsfakelovemv.extra.UNACCEPTABLE_MIME_TYPES", mime);
				startService(downloadIntent);

				// It is downloading
				result = true;
				// Marking the URI pending makes later download calls for it return early until a
				// terminal event removes it.
				addPendingDownload(fromUri);
			}
		}

		return result;
	}

	@Override
	public void setProgress(String key, int progress) {
		// Like setStatus and setDownloaded below, this silently does nothing once onDestroy has
		// set cacheMap to null.
		if (cacheMap != null)
			cacheMap.setProgress(key, progress);
	}

	@Override
	public void setStatus(String key, CacheItem.CacheState status) {
		if (cacheMap != null)
			cacheMap.setStatus(key, status);
	}

	@Override
	public void setDownloaded(String key, boolean downloaded) {
		if (cacheMap != null)
			cacheMap.setDownloaded(key, downloaded);
	}

	@Override
	public boolean deleteCache(final String fromUri) {
		// Also refused while CachePolicy forbids downloads; a true result means the item was
		// cached and the request was accepted, not that the file is already gone, since deletion
		// runs asynchronously.
		if (cacheMap == null || fromUri == null || fromUri.length() < 1 || !CachePolicy.canDownload())
			return false; // Must have a valid cacheMap and Uri
		// Get the cache path of the stored file
		if (cacheMap.isCached(fromUri)) {
			final String path = cacheMap.getCachePath(fromUri);
			if (path != null && path.length() > 0) {
				// Ensure we do have a file to delete
				File file = new File(path);
				// A record whose file is already missing is simply reset to not downloaded and
				// READY, without a DELETED broadcast.
				if (!file.exists()) {
					// File doesn't exist to delete
					cacheMap.setDownloaded(fromUri, false);

					// Reset the cache map status to READY
					cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
				} else {
					// Delete the file
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								cacheMap.setDownloaded(fromUri, false);

								// Reset the cache map status to READY
								cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

								broadcastDeleted(fromUri, path);
							} else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					deleteTask.execute(path);
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public CacheItem getCacheItem(String key) {
		// Returns CacheItem.empty() instead of null, so callers need no null check.
		if (cacheMap != null)
			return cacheMap.getItem(key);
		return CacheItem.empty();
	}

	@Override
	public boolean hasCacheItem(String key) {
		if (cacheMap != null)
			return cacheMap.hasCacheItem(key);
		return false;
	}

	@Override
	public boolean isCached(String key) {
		if (cacheMap != null)
			return cacheMap.isCached(key);
		return false;
	}

	@Override
	public String getCachePath(String key) {
		if (cacheMap != null)
			return cacheMap.getCachePath(key);
		// Returns an empty string rather than null when there is no map.
		return "";
	}

	@Override
	public void setCurrentFile(String filename) {
		// The name must be non-null. Three cases follow: the same name does nothing, no current
		// file switches with a merge of the initial map, and otherwise the current map is
		// registered and saved before switching without a merge; with no map at all it switches
		// directly.
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFile)) {
					// Already loaded
					return;
				}
				if (currentFile == null || currentFile.length() <= 0) {
					switchTo(filename, true);
					return;
				}
				// Save existing map
				registerCache(currentFile, cacheMap);
				saveFile(currentFile);
			}
			switchTo(filename, false);
		}
	}

	@Override
	public void preload(String filename) {
		// Skips names recorded as not found in shared preferences and the current file;
		// MERGE_AND_DELETE sends the reply down the preload branch of the loader receiver, and
		// loadingFile is left untouched so ordinary loads are not blocked.
		if (filename.length() > 0) {
			// Don't retry file loads that were not found
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (preferences != null) {
					notFound = preferences.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notFound && !filename.equals(currentFile)) {
				// Load a cache file
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.example.btsfakelovemv.extra.FILENAME", filename);
				loadIntent.putExtra("com.example.btsfakelovemv.extra.MERGE_AND_DELETE", true);
				startService(loadIntent);
			}
		}
	}

	/**
	 * A repeat request for the name already loading is dropped; loadingFile is cleared again by
	 * the loader's LOADED, CANCELLED, FILE_NOT_FOUND or ERROR replies.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
			// Load a cache file
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.example.btsfakelovemv.extra.FILENAME", filename);
			loadingFile = filename;
			startService(loadIntent);
			if (filename.equals(pendingFile))
				pendingFile = "";
		}
	}

	private void saveFile(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * The saver intent carries only the filename, so the map is registered under that name first,
	 * making it reachable through getCache.
	 */
	private void startSaver(String filename, AudioCacheMap existingMap) {
		if (filename != null && filename.length() > 0 && existingMap != null) {
			if (filename.equals(savingFile))
				return; // Already saving this file

			// Save the file
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, existingMap);

			saverIntent.putExtra("com.example.btsfakelovemv.extra.FILENAME", filename);
			savingFile = filename;

			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	/**
	 * An unknown name gets a fresh map that is registered and loaded from disk; a known name
	 * reuses its registered map, attaching this service's listeners and, when attemptLoad is set
	 * and the maps differ, merging the outgoing map into it. Either way currentFile becomes the
	 * new name.
	 */
	private void switchTo(String filename, boolean attemptLoad) {
		// Switch to a different cache map
		AudioCacheMap existingMap = getCache(filename);
		if (existingMap == null) {
			// No cache of this type is loaded, so create a new one.
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = statusListener;
			// Register the new map
			registerCache(filename, cacheMap);
			// Load the file
			loadCache(filename);
		} else {
			existingMap.listener = mapListener;
			// Use existing map
			existingMap.statusListener = statusListener;
			if (attemptLoad &&
					cacheMap != null &&
					existingMap != cacheMap) {
				// Merge the first cacheMap into the newly loaded one
				existingMap.mergeFrom(cacheMap);
			}
			cacheMap = existingMap;
		}
		currentFile = filename;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning true from onUnbind asks Android to call onRebind for later clients instead of
		// onBind.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set first because every broadcast helper and every receiver registration below uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		CachePolicy.init(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Create the notification channel on Oreo and newer
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel downloadChannel =
					new NotificationChannel("audio_cache",
							getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
			downloadChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			downloadChannel.setShowBadge(false);
			downloadChannel.enableLights(false);
			downloadChannel.enableVibration(false);
			notificationManager.createNotificationChannel(downloadChannel);
		}

		// Make sure a usable cache map exists
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = statusListener;

		// Register a receiver of FileDownloader events
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.btsfakelovemv.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.btsfakelovemv.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.btsfakelovemv.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.btsfakelovemv.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.btsfakelovemv.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// File saver events
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.btsfakelovemv.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.btsfakelovemv.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.btsfakelovemv.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
		}

		// File loader events
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.btsfakelovemv.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.btsfakelovemv.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.btsfakelovemv.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.btsfakelovemv.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		// File updater events
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.btsfakelovemv.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.btsfakelovemv.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.btsfakelovemv.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Handles each downloader action in its own independent branch; an event for another cache
	 * file is still applied when the current map already has a record for its key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.example.btsfakelovemv.extra.AUDIO_CACHE_FILENAME");
			// True when the event belongs to the map of the current file. Otherwise the event is
			// applied only if the current map already holds a record of the key.
			boolean isThisFile = filename != null && filename.equals(currentFile);
			if ("com.example.btsfakelovemv.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.example.btsfakelovemv.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isThisFile || cacheMap.hasCacheItem(key))) {
					String path = intent.getStringExtra("com.example.btsfakelovemv.extra.TO_PATH");
					cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
					// Marking the key pending here makes later download calls for it return early
					// even when the download was not started by this instance.
					addPendingDownload(key);
					Intent broadcast = new Intent();
					broadcast.setAction("com.example.btsfakelovemv.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.example.btsfakelovemv.extra.FROM_URI", key);
					broadcast.putExtra("com.example.btsfakelovemv.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(broadcast);
				}
			}

			if ("com.example.btsfakelovemv.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.example.btsfakelovemv.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isThisFile || cacheMap.hasCacheItem(key)) {
						String path = intent.getStringExtra("com.example.btsfakelovemv.extra.TO_PATH");

						// Both calls go through the map's status listener, which stamps
						// lastChangeTime so the change is saved when downloads drain.
						cacheMap.setDownloaded(key, true);
						cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.example.btsfakelovemv.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.btsfakelovemv.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									// A cancelled PendingIntent throws, and that case is ignored
									// so the rest of the bookkeeping still runs.
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// Nothing to play
								}
							}
						}

						// Computed before the key is removed below, since isPending would
						// otherwise always be false at the point where the counter is checked.
						boolean isPending = isThisFile || isPending(key);
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						// At zero the counter is clamped, the map is saved if changed, and
						// stopForeground(true) removes the download notification.
						if (isPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfModified();
								stopForeground(true);
							}
						}
					}
					// A download tagged with another cache file is forwarded to AudioCacheUpdater
					// with all original extras plus filename, key and path, so the map saved under
					// that name gets the result; this runs even when the live map also held the
					// key.
					if (!isThisFile) {
						// This was downloaded when in the wrong cache
						// Update the correct cache
						String path = intent.getStringExtra("com.example.btsfakelovemv.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() &&
								key != null && !key.isEmpty() &&
								path != null && !path.isEmpty()) {
							Intent updaterIntent = new Intent("com.example.btsfakelovemv.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.example.btsfakelovemv.extra.AUDIO_CACHE_FILENAME", filename); // The file in which the cache is located
							updaterIntent.putExtra("com.example.btsfakelovemv.extra.KEY", key); // The key within the cache map
							updaterIntent.putExtra("com.example.btsfakelovemv.extra.PATH", path); // The new disk path
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}

			if ("com.example.btsfakelovemv.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.example.btsfakelovemv.extra.FROM_URI");
				if (key != null && key.length() > 0 &&
						(isThisFile || cacheMap.hasCacheItem(key))) {
					long progressBytes = intent.getLongExtra("com.example.btsfakelovemv.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.example.btsfakelovemv.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.example.btsfakelovemv.extra.TO_PATH");
					// Shows only the file name; for example "/a/b/song.mp3" becomes "song.mp3", a
					// backslash is tried when there is no slash, and a path with neither is shown
					// whole.
					if (path == null) {
						path = "";
					} else {
						int slash = path.lastIndexOf('/');
						if (slash < 0)
							slash = path.lastIndexOf('\\');
						if (slash >= 0)
							path = path.substring(slash + 1);
					}
					Notification notification = getNotificationBuilder()
							.setContentText(path)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					// Same id as startForeground, so the foreground notification is updated in
					// place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if ("com.example.btsfakelovemv.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.example.btsfakelovemv.extra.FROM_URI");
				if (key != null && key.length() > 0 &&
						(isThisFile || cacheMap.hasCacheItem(key))) {
					// Marks the item CANCELLED, then releases the pending entry and the counter in
					// the same way as a completed download, but without autoplay or a broadcast.
					cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
					if (isThisFile || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.example.btsfakelovemv.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.example.btsfakelovemv.extra.FROM_URI");
				if (key != null && key.length() > 0 &&
						(isThisFile || cacheMap.hasCacheItem(key))) {
					// Forwards the downloader's message when it has one, otherwise falls back to
					// the generic error broadcast without a message.
					cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
					String message = intent.getStringExtra("com.example.btsfakelovemv.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.example.btsfakelovemv.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.example.btsfakelovemv.extra.ERROR_MESSAGE", message);
						broadcast.putExtra("com.example.btsfakelovemv.extra.FILE", key);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						broadcastError();
					}
					if (isThisFile || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Only replies naming the file in savingFile are handled; all three outcomes clear savingFile
	 * and start any waiting load, but only SAVED updates lastSaveTime, so a cancelled or failed
	 * save leaves the map counted as modified.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.btsfakelovemv.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.example.btsfakelovemv.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// Stamping the save time makes isModified false until the next status change.
					lastSaveTime = System.currentTimeMillis();
					// Broadcast it
					Intent broadcast = new Intent();
					broadcast.setAction("com.example.btsfakelovemv.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.example.btsfakelovemv.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					savingFile = "";
					// Load if needed
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}

			if ("com.example.btsfakelovemv.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.btsfakelovemv.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					// Load if needed
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}

			if ("com.example.btsfakelovemv.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.btsfakelovemv.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					// Load if needed
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles replies to the updater requests sent from the downloader receiver; SAVED fires any
	 * autoplay and always broadcasts DOWNLOADED, while CANCELLED and ERROR only release the
	 * pending entry and counter and send nothing.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// File save events
			if ("com.example.btsfakelovemv.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.example.btsfakelovemv.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.example.btsfakelovemv.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.example.btsfakelovemv.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.btsfakelovemv.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Nothing to play
							}
						}
					}

					// isPending returned true, so pendingDownloads is non-null inside this branch.
					if (isPending(key)) {
						// Remove the pending flag
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}

						broadcastDownloaded(key, path);

						// Stop downloading in the notification bar
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			}

			if ("com.example.btsfakelovemv.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.example.btsfakelovemv.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					// Remove the pending flag
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					// Stop downloading in the notification bar
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfModified();
						stopForeground(true);
					}
				}
			}

			if ("com.example.btsfakelovemv.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.example.btsfakelovemv.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					// Remove the pending flag
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					// Stop downloading in the notification bar
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfModified();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Plain load replies are applied only while their file is still current, and the matching
	 * switchTo adopts the registered map and merges the previously live map into it; preload
	 * replies go through mergeAndDelete instead.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.example.btsfakelovemv.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.example.btsfakelovemv.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.example.btsfakelovemv.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// Loaded a preload cache, merge it into existing and delete it
						if (mergeAndDelete(filename)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						if (filename.equals(currentFile)) {
							// Merge the first cacheMap into the newly loaded one
							// in case the same file was loaded multiple times
							switchTo(filename, true);
							if (filename.equals(pendingFile))
								pendingFile = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFile = "";
						}
					}
				}
			}

			if ("com.example.btsfakelovemv.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.btsfakelovemv.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}

			// A missing preload file is recorded so preload never asks for it again, while a
			// missing ordinary load is reported only if it is the load still awaited.
			if ("com.example.btsfakelovemv.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.example.btsfakelovemv.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.btsfakelovemv.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// File not found, store that marker
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFile)) {
					// Show error
					broadcastError();
					loadingFile = "";
				}
			}

			if ("com.example.btsfakelovemv.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.btsfakelovemv.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.btsfakelovemv.extra.MERGE_AND_DELETE", false);
				// Preload errors are dropped without a not-found marker, so a later preload may
				// try the same file again.
				if (mergeAndDelete) {
					// Ignore
				} else if (filename != null && filename.equals(loadingFile)) {
					// Show error
					broadcastError();
					loadingFile = "";
				}
			}
		}

		/**
		 * Merges the live map into the preloaded map, adopts the result as the map for
		 * currentFile, then deletes the preload file, marks it not found and drops it from the
		 * registry. Returns false when the name is empty or current, or when no map was registered
		 * under it.
		 */
		private boolean mergeAndDelete(String filename) {
			if (filename == null || filename.length() < 1 || filename.equals(currentFile))
				return false;

			boolean result = false;
			// Switch to a different cache map
			AudioCacheMap existingMap = getCache(filename);
			if (existingMap != null) {
				existingMap.listener = mapListener;
				// Use existing map
				existingMap.statusListener = statusListener;
				if (cacheMap != null &&
						existingMap != cacheMap) {
					// Merge the first cacheMap into the newly loaded one
					existingMap.mergeFrom(cacheMap);
				}
				cacheMap = existingMap;
				// Merge and save
				registerCache(currentFile, cacheMap);

				// Delete the cache file
				File file = getFileStreamPath(filename);
				final String path = file.getAbsolutePath();
				if (file.exists()) {
					// Delete the file, the result is not reported
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
						@Override
						public void onResult(boolean success) {
						}
					});
					deleteTask.execute(path);
				}

				// Remember that it was not found and remove from cache maps
				markNotFound(AudioCacheService.this, filename);
				if (filename != null && filename.length() > 0 && cacheMaps != null) {
					cacheMaps.remove(filename);
				}

				result = true;
			}
			return result;
		}
	}

	/**
	 * Writes "notfound_" plus the filename as true into the private "AudioCacheService"
	 * preferences; apply writes asynchronously, and preload reads the same key.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() < 1)
			return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Requires a non-null intent with an action; unknown actions fall through and only return
		// the start mode.
		String action = intent.getAction();
		if (action.equals("com.example.btsfakelovemv.AudioCache.action.START")) {
			// Nothing to do
		} else if (action.equals("com.example.btsfakelovemv.AudioCache.action.SAVE_CACHE")) {
			// Call back to save file
			String filename = intent.getStringExtra("com.example.btsfakelovemv.extra.FILENAME");
			// An empty or missing filename falls back to currentFile, here and for LOAD_CACHE
			// below.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.example.btsfakelovemv.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save runs only if a status change came after the last
			// confirmed save.
			if (!onlyIfChanged ||
					isModified()) {
				saveFile(filename);
			}
		} else if (action.equals("com.example.btsfakelovemv.AudioCache.action.LOAD_CACHE")) {
			// Call back to load file
			String filename = intent.getStringExtra("com.example.btsfakelovemv.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			loadCache(filename);
		} else if (action.equals("com.example.btsfakelovemv.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals("com.galnevex.btsfakelovemv.AudioCache.action.DOWNLOAD")) {
			// Call back to download
			String fromUri = intent.getStringExtra("com.galnevex.btsfakelovemv.extra.FROM_URI");
			// OVERWRITE becomes download's force flag, which skips the already-cached check.
			boolean overwrite = intent.getBooleanExtra("com.example.btsfakelovemv.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.galnevex.btsfakelovemv.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.galnevex.btsfakelovemv.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.galnevex.btsfakelovemv.AudioCache.action.DELETE")) {
			// Call back to delete
			String fromUri = intent.getStringExtra("com.galnevex.btsfakelovemv.extra.FROM_URI");
			deleteCache(fromUri);
		}
		// START_NOT_STICKY means Android does not recreate the service after killing it unless
		// start intents are still pending.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first so no worker reply reaches the map while it is being torn
		// down; the pending save is then started while cacheMap is still set.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save the cache if it changed
		saveIfModified();

		// Clear the map
		if (cacheMap != null) {
			// The map may stay in the static registry after this service is gone, so its listeners
			// are cleared to stop it calling back into the destroyed service; afterwards the API
			// methods fall back to their defaults.
			cacheMap.statusListener = null;
			cacheMap.listener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}
}
