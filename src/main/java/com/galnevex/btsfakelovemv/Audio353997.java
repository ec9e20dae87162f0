/*
 * Drives an audio playlist screen: it builds a Playlist or gets one from a playlist-manager
 * service, shows it in a RecyclerView, and hands playback to a bound AudioService by starting it
 * with action intents. onStart binds the playback service and registers three local broadcast
 * receivers, and onStop unbinds and unregisters them again. Broadcasts from the manager replace
 * the shared playlist field and resync it with the service, while service broadcasts update the
 * seek bar, times, title and play/pause buttons. Long-press menu actions cover setting a track as
 * a sound after permission checks, sharing, cache downloads and a track-info dialog whose fetched
 * fields survive recreation. Shuffle and repeat modes are kept in shared preferences and mirrored
 * on both the local and the service playlist.
 */
package com.galnevex.btsfakelovemv;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks on the control buttons and both adapter callbacks: a row click starts that track,
 * and long-press menus are built in onCreateTrackMenu and dispatched in onContextItemSelected.
 */
public class Audio353997 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * Ids for the managed-dialog API: showDialog(3) shows a progress dialog while metadata is
	 * fetched, and the result path removes it and shows dialog 2 with the collected fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The three sound codes serve both as runtime permission request codes and as keys in
	 * setMediaWithPermission's switch; 50 is used only for the system write-settings screen, so
	 * its result never collides with them.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	private static final int REQUEST_CHANGE_SETTINGS = 50;

	/**
	 * Menu group ids. Each menu item carries the track position as its item id, so
	 * onContextItemSelected reads the action from getGroupId and the track from getItemId.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_GET_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_CACHE_DOWNLOAD_AUTO_PLAY = 11;
	private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CACHE_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY_CACHED_TRACK_NOW = 14;
	private static final int CONTEXT_MENU_PLAY_ONLINE_TRACK_NOW = 15;
	private static final int CONTEXT_MENU_PAUSE_TRACK_NOW = 16;
	private static final int CONTEXT_MENU_STOP_TRACK_NOW = 17;
	private static final int CONTEXT_MENU_SEEK_POSITION_START = 18;
	private static final int CONTEXT_MENU_CACHE_DELETE = 19;

	private static boolean enabled = true;
	/**
	 * Static and shared by every instance of this screen; isParentReachable delegates to it.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved in onSaveInstanceState and compared with the
	 * no_track string to decide whether a title may be replaced or cleared.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Track-info dialog content, filled by setShoutcastTrackInfo or the metadata callbacks and
	 * read by onPrepareDialog; all of them are saved and restored so the dialog can be rebuilt
	 * after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched; while non-null onSaveInstanceState stores it, and
	 * onCreate uses its presence to force a fresh playlist load.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	MetadataTask pendingTask;
	/**
	 * Live-stream URI for which a query returned no info; onPrepareDialog skips the network query
	 * when the same URI is asked for again. Volatile so a write from another thread is seen by the
	 * UI thread.
	 */
	volatile String lastBadStreamUri;
	/**
	 * True when the track resources must be expanded by the playlist-manager service instead of
	 * being built in place; it gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once service and playlist are both ready; onServiceConnected or
	 * refreshAdapter clears it after acting on it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu replays startRefreshProgress when it sees it.
	 */
	private boolean progressStartPending;
	/**
	 * Whether the refresh menu item is kept; onCreateOptionsMenu removes it from the menu when
	 * false.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Active playlist. After the service connects with the same list it is the very instance the
	 * service holds, so index changes on either side are shared.
	 */
	private Playlist playlist;
	private AudioCacheApi.StatusListener cacheListener;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 until onCreate resolves the default app name id, which the share text falls back
	 * to.
	 */
	int appLabelId = -1;
	/**
	 * Permission flow state: the sound request code and the track index waiting for a permission
	 * answer. -1 means nothing is pending, and each dialog exit and result callback resets both.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both start as white with alpha 0xDF, that is 223 of 255 or about 87% opacity;
	 * applyThemeColors replaces them with theme-derived colours.
	 */
	private int selectedColor = 0xDFFFFFFF;
	private int unselectedColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is set as soon as bindService is requested and serviceBound once the
	 * connection arrives; onStart checks both to avoid a second bind, and onStop unbinds when
	 * either is set, then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean timeHidden = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread; metadata results use it to reach dialog code.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 for none; consumed once by whichever of
	 * onServiceConnected and refreshAdapter first has both a service and a playlist.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Playback service connection. On connect it adopts the service's playlist when it is the same
	 * list, so index and state come from the service; otherwise it pushes the local playlist into
	 * the service, then runs any pending auto-play and redraws the mode icons.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The later null checks cover a binder whose reference yields no service.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Redraws seek bar, times and buttons first, so a paused service shows its saved
			// position before blinking starts.
			updatePlayerUi();
			// A service paused on this very list makes the current time blink.
			if ((audioService != null) && isPlayingThisPlaylist()
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// Adopting the service's instance leaves one shared Playlist object, so the
					// adapter lists exactly what the service plays.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// Wherever the activity hands the service a playlist, resumePosition is
						// reset to 0 and auto-play turned off.
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// The service has no tracks yet, so it takes this activity's playlist.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				}
				// An explicit AutoPlayTrack index wins over the generic auto-play flag; both are
				// cleared so a reconnect does not play again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	/**
	 * Cache service connection; on connect it tells the service which cache data files to use and
	 * keeps a reference for menu actions and cache checks.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Audio353997_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	//toggles the current time while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeHidden ? View.VISIBLE : View.INVISIBLE);
				timeHidden = !timeHidden;
			}
		}
	});

	/**
	 * Polls the service position once a second while it plays, rescheduling itself through
	 * seekBar.postDelayed; when playback is no longer running the chain ends, and updatePlayerUi
	 * starts a new one.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if ((audioService != null) && (seekBar != null)) {
				int position = audioService.getPosition();
				// -1 means the service reports no position; the seek bar clamps it to 0 and the
				// time shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the screen: inflates the music controls, wires the buttons, sets up the list,
	 * restores dialog, title and menu state, then either asks the manager service for an
	 * expandable playlist or builds a fixed playlist from resources and shows it at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio353997_activity_title);

		//inflate the contents of the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id instead of overriding it.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons absent from the layout are skipped, so the control bar may omit any of them.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		//initialize the track list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; unlike the buttons it is used without a null
		// check.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppNameResolver.getDefaultNameId(this);
		}

		// Set when a metadata fetch was in progress at save time; it forces a maximum age of 0 for
		// the playlist load below.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys must match the ones written in onSaveInstanceState exactly, or the value reads
			// back as null.
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last title back in the view before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		//check for auto-play parameter in intent
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play from the intent goes through autoPlayTrack; the generic flag always starts off
		// here.
		autoPlayPending = false;

		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new request is sent.
		if (!Audio353997_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio353997_track_types, R.array.Audio353997_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis;
				// Showing or fetching track info passes a maximum age of 0 instead of the one-day
				// value of 24*60*60*1000 = 86,400,000 ms.
				if (showingTrackInfo || gettingTrackInfo) {
					maxAgeMillis = 0L;
				}
				else {
					maxAgeMillis = 24 * 60 * 60 * 1000L;  //reload playlist if it was saved more than 24 hours ago
				}
				loadPlaylistService(maxAgeMillis);
			}
			else {
				// A non-expandable playlist is built synchronously from the four parallel resource
				// arrays; its folder is also used to resolve asset paths in onPrepareDialog and is
				// passed to the ringtone service.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio353997/playlist_823929_702461_353997";
				builder = builder.fromResources(this,
					R.array.Audio353997_track_files, R.array.Audio353997_track_titles,
					R.array.Audio353997_track_descriptions, R.array.Audio353997_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = this.getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		}
		else {
			// Fresh start while the manager is busy: expandability is computed since there is no
			// saved value, while a recreation keeps the restored flags.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
				   R.array.Audio353997_track_types, R.array.Audio353997_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the spinner now, or marks it pending until the menu is created.
			if (Audio353997_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}


		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		//initialize selected and unselected colors for audio player indicators
		applyThemeColors(-1);

	}

	/**
	 * Builds share text as title followed by the non-empty artist, album and year in parentheses,
	 * appends the URI for remote items, and uses the URI alone when there is no title. Example:
	 * title T, artist A, no album, year Y gives "T (A, Y)". The result is always wrapped in the
	 * listening_to string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					StringBuilder details = new StringBuilder(title).append(" (");
					// The separator stays empty until the first part is written, so no leading
					// comma appears.
					String separator = "";
					if (hasArtist) {
						details.append(artist);
						separator = ", ";
					}
					if (hasAlbum) {
						details.append(separator).append(album);
						separator = ", ";
					}
					if (hasYear) {
						details.append(separator).append(year);
					}
					title = details.append(")").toString();
				}
				// Remote items get a space and their URI added so the shared text carries the
				// stream address.
				description = audioItem.isRemote() ?
						((title.length() > 0) ? title + " " : title) + audioItem.uri : title;
			}
			else {
				// Without a title the URI alone is used; with neither, the description stays
				// empty.
				String uri = audioItem.uri;
				if ((uri != null) && (uri.length() > 0)) {
					description = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Records the request so the permission callbacks can resume it, then either explains and
	 * asks, asks directly, or, with storage permission already granted, sets the sound and clears
	 * the pending state.
	 */
	private void setMediaWithPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Rationale path: OK asks the system for the permission; the other button or a cancel
			// forgets the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Audio353997.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
						}
						else {
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// onRequestPermissionsResult finishes the job later using pendingTrackIndex.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// Request codes map to sound types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, the
		// only values getSoundTypeName accepts.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM_SOUND:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Cleared after a direct set so a later settings result cannot repeat it.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the manager service to load the saved JSON playlist no older than maxAgeMillis; the
	 * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the latter leading to
	 * expandPlaylist.
	 */
	private void loadPlaylistService(long maxAgeMillis) {
		Intent intent = new Intent("com.galnevex.btsfakelovemv.Audio353997.PlaylistManager.action.LOAD", null, this,
				Audio353997_PlaylistManager.class);
		intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", "Audio353997_playlist.json");
		intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the dialog fields for a live stream. With stream info, the title gains two line breaks
	 * and the current song, and the stats block lists status, current and unique, peak and maximum
	 * listeners and bitrate, one per line; without it only title and description are set. Artist,
	 * album and year are always blanked.
	 */
	private void setShoutcastTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
		String info;
		// Comparing with the shared empty() instance by reference treats it like null.
		if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0) ?
					audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() : audioItem.title;
			info = new StringBuilder()
					.append(getString((shoutcastInfo.streamStatus != 0) ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate))
					.toString();
		}
		else {
			trackInfoTitle = audioItem.title;
			info = "";
		}
		trackInfoShoutcast = info;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Entry point for metadata results: pending state is cleared at once, and all dialog work is
	 * posted through handler, so callers need not be on the UI thread.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog rather than dismiss, so the next fetch builds a fresh progress
					// dialog through onCreateDialog.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setShoutcastTrackInfo(audioItem, shoutcastInfo);
					// New info opens scrolled to the top; a saved offset only applies after
					// recreation.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBadStream(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Clears the track info fields before a new result fills them.
	 */
	void resetTrackInfo() {
		trackInfoTitle = null;
		trackInfoArtist = null;
		trackInfoAlbum = null;
		trackInfoYear = null;
		trackInfoShoutcast = null;
		trackInfoDescription = null;
	}

	/**
	 * Ends the fetch, so onSaveInstanceState keeps the track info fields instead of the pending
	 * item.
	 */
	void endTrackInfoFetch() {
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * A new result opens dialog 2 scrolled to the top; onPrepareDialog fills its views.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with selectedColor; SEQUENTIAL resets the
	 * icon and dims it; any other value dims it and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = unselectedColor;
					break;
				case SHUFFLE:
					color = selectedColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the local and the service playlist, redraws the icon, stores it
	 * under PLAYLIST_MODE and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service list is reshuffled only when its order differs from the freshly shuffled
			// local list or there is no local list, so a shared instance is not shuffled twice.
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
					&& ((playlist != null) ? !servicePlaylist.isSameOrderAs(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored by enum name and parsed back with valueOf, which throws on an unknown
				// name, so renaming a constant breaks stored values; commit writes synchronously.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
	 * differ only in tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = unselectedColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = selectedColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					color = selectedColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, repeat is pushed to the service through its setRepeatMode, then mirrored on
	 * the local playlist, the icon and the REPEAT_MODE preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; the cancel
	 * listener covers dismissal with the back key.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of the two buttons shows: pause only while playing with this playlist in the
	 * service, so playback of another list shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False without a cache service or with an empty path; otherwise tests whether the file the
	 * cache service maps the path to exists on disk.
	 */
	private boolean cacheFileExists(String path) {
		return (audioCacheService != null) && (path != null) && (path.length() > 0)
				&& new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * True only for a non-null URI that differs from the last stream that returned no info.
	 */
	private boolean differsFromLastBadStream(String uri) {
		return (uri != null) && !uri.equals(lastBadStreamUri);
	}

	/**
	 * Explains, then opens the system write-settings screen for this package; onActivityResult
	 * with code 50 re-checks and resumes through setMediaWithPermission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
				}
				else {
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping the track it is on.
	 * If the service's list differs from the activity's list, it must be the same list as the new
	 * one or nothing changes; the current index is then carried over and the service's state
	 * copied in.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's stored index counts only if it still points at the item the
					// service plays; otherwise the item is looked up in the new list, first as an
					// item, then by URI. Example: service on an item that sits at row 6 of the new
					// list gives index 6.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index that was not found, -1, leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state, which savePlaybackState
				// later writes to preferences.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Reuses one Toast, so rapid mode changes replace the text instead of queueing several toasts;
	 * empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 derives the selected colour from the toolbar theme's text colour, keeping the current one
	 * when no toolbar theme exists; any other value is used as given. The unselected colour is a
	 * dimmed copy when a toolbar theme exists, else equal. Main controls get the selected tint,
	 * shuffle and repeat the unselected one until their indicators are redrawn.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				selectedColor = color;
			}
		}
		else {
			selectedColor = color;
		}
		unselectedColor = selectedColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			unselectedColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), selectedColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(selectedColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(selectedColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(selectedColor);
		}
	}

	/**
	 * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
	 * for ringtones (TYPE_RINGTONE) a phone service. Each failure shows its own toast and stops.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		// Each failed check shows a toast and returns, so no service is started.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// The phone check applies to ringtones only; notification and alarm sounds
					// pass on any device.
					if (!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The copying and the system setting happen in SetRingtoneService, which
					// receives the item, its folder and the sound type; SetRingtoneReceiver is
					// registered for its result actions.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.galnevex.btsfakelovemv.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.galnevex.btsfakelovemv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.galnevex.btsfakelovemv.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks the view up once and caches it; a missing view is skipped silently.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Sets the local current index, then, if the adapter has that row and the service exists,
	 * gives the service this playlist and starts it with the play action and index. If not yet
	 * bound, a bind is requested and the UI updates on connect; otherwise it updates at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Without a service nothing plays, though the local index has already moved.
		if ((((adapter != null) ? adapter.getItem(index) : null) != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.galnevex.btsfakelovemv.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view lets updatePlayerUi take the service's new title.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		// Alarm is tested first; the switch handles the other two valid types.
		if (soundType != RingtoneManager.TYPE_ALARM) {
			switch (soundType) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * Records the text in statusText even when the view is missing, so it still reaches the saved
	 * state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Publishes a builder-made playlist carrying this screen's folder and modes to the manager,
	 * then asks the service to expand the four resource arrays into it and save the result;
	 * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING stops the spinner.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.galnevex.btsfakelovemv.Audio353997.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio353997_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio353997/playlist_823929_702461_353997";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		// Set before startService so the manager finds the target playlist when the intent
		// arrives.
		Audio353997_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio353997_track_files);
		intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio353997_track_titles);
		intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio353997_track_descriptions);
		intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio353997_track_types);
		intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", "Audio353997_playlist.json");
		intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates or refreshes the adapter on the current playlist, scrolls to the saved row, then
	 * handles auto-play: the requested track plays only if the service is stopped, or paused on a
	 * different list, so returning to this screen does not interrupt current playback.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio353997));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The requested index is dropped even when play was skipped, so it is tried only
				// once.
				autoPlayTrack = -1;
			}
			else {
				// No auto-play requested: returns before autoPlayPending is touched.
				if (!autoPlayPending) {
					return;
				}
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Modes live in a preference file opened by name rather than the activity's own preferences,
	 * so any code opening this name sees the same shuffle and repeat choice.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.galnevex.btsfakelovemv.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE with OFF as default. valueOf never returns null, so the fallbacks to
	 * playlist and service apply only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getModePreferences();
		Playlist.RepeatMode repeatMode;
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getModePreferences();
		Playlist.ShuffleMode shuffleMode;
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Writes the list's scroll row, playback state and current index to this activity's own
	 * preferences; refreshAdapter reads listIndex back.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// NO_POSITION means no row is fully visible. It is stored as 0 so the restore scrolls to
			// the top.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * False if either side is missing, true only when the service holds this same list.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * canWrite exists from API 23; earlier versions report true here.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means no
	 * phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Swaps the refresh item's action view for a progress layout; progressStartPending records
	 * whether that had to wait for the menu.
	 */
	private void startRefreshProgress() {
		boolean pending;
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			pending = false;
		}
		else {
			//the menu item is not ready yet
			pending = true;
		}
		progressStartPending = pending;
	}

	/**
	 * Zeroes the seek bar and the time text without touching the total time or title.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Also clears the pending flag, so a menu created later does not show the spinner.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressStartPending = false;
	}

	/**
	 * Re-reads the seek bar, then either binds it to the service's current track with maximum,
	 * position, times, drag listener and updater, or, when the service is missing or on another
	 * list, disables it, shows no_track and stops blinking.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the text only when no view is cached, nothing is
					// recorded, or no_track is shown, so a newer broadcast text is kept.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);
					int duration = audioService.getDuration();
					setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, since setProgress calls from code arrive with fromUser
				// false. Seeking needs this playlist in the service, but the time text follows the
				// drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Publishes the current playlist to the manager, then asks it to write
	 * Audio353997_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.galnevex.btsfakelovemv.Audio353997.PlaylistManager.action.SAVE", null, this,
				Audio353997_PlaylistManager.class);
		intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", "Audio353997_playlist.json");
		Audio353997_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops only when the time view exists, and then forces it visible so it is never left hidden.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Redraws both indicators from the stored modes.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Negative positions are ignored; any other row starts playback of that track.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for a row. Every item uses the row position as its id and the
	 * action as its group, which onContextItemSelected relies on.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Only rows with an item get the info entry; sound and share entries are added for
				// any valid index.
				menu.add(CONTEXT_MENU_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			//no ringtone on devices without phone service
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio353997_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
    protected boolean getHandleCustomWindowColor() {return false;}

	/**
	 * Parent class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentHelper.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only the write-settings screen is handled: if writing is now allowed and a request is
	 * pending, it continues with the storage step; otherwise pending state is cleared. Every code
	 * also goes to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CHANGE_SETTINGS:
				if (canWriteSettings()) {
					if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
						setMediaWithPermission(permissionRequestCode, pendingTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the control buttons. Play always hands this playlist to the service and starts at its
	 * current index, so pressing play switches the service to this list. Prev and next go through
	 * the service only when it holds this list; otherwise they just move the local current index
	 * and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist index 0 is sent; otherwise the current index is sent as the
				// playlist reports it.
				int index = (playlist != null)? playlist.getCurrentIndex(): 0;
				playIntent.putExtra("com.galnevex.btsfakelovemv.extra.TRACK_INDEX", index);
				playIntent.putExtra("com.galnevex.btsfakelovemv.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, judged from the stored mode.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Dispatches by group id, with the item id as the track index. Id -1 and unknown groups go to
	 * super; each handled group returns true even when its action was skipped.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			// pendingItem is set before showDialog(3) so onPrepareDialog can start the matching
			// metadata task.
			case CONTEXT_MENU_GET_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioItem.type.isLive();
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneMenuEnabled) {
					// When writing system settings is not yet allowed, the user is first sent to
					// the settings screen; the storage permission step follows in either case.
					if (canWriteSettings()) {
						setMediaWithPermission(REQUEST_SET_RINGTONE, id);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, id);
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setMediaWithPermission(REQUEST_SET_NOTIFICATION_SOUND, id);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, id);
					}
				}
				break;
			case CONTEXT_MENU_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setMediaWithPermission(REQUEST_SET_ALARM_SOUND, id);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, id);
					}
				}
				break;
			case CONTEXT_MENU_SHARE:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							String shareText = describeTrack(audioItem);
							// Falls back to "listening to" with the app name when the description
							// is empty.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appLabelId));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case CONTEXT_MENU_CACHE_DOWNLOAD_AUTO_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {

						//get pending intent to start playback when download completes
						int notificationId = IdGenerator.nextId();
						// The play intent carries track index, player type, playlist id, manager
						// action prefix, title and a pending load intent, so the service has what
						// it needs to load this playlist itself.
						Playlist currentPlaylist = playlist;
						String streamName = audioItem.title;
						Intent playIntent = new Intent("com.galnevex.btsfakelovemv.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.galnevex.btsfakelovemv.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.galnevex.btsfakelovemv.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.galnevex.btsfakelovemv.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.galnevex.btsfakelovemv.extra.PLAYLIST_MANAGER_PREFIX",
								Audio353997_PlaylistManager.getActionPrefix());
						if ((streamName != null) && !streamName.isEmpty()) {
							playIntent.putExtra("com.galnevex.btsfakelovemv.extra.TITLE", streamName);
						}
						Intent loadIntent = Audio353997_PlaylistManager.createLoadIntent(this, "Audio353997_playlist.json");
						// Separate IdGenerator ids keep the two PendingIntents from matching each
						// other, which would reuse one and keep its extras.
						playIntent.putExtra("com.galnevex.btsfakelovemv.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);

						if (pendingIntent != null) {
							// A bound cache service downloads directly; otherwise a DOWNLOAD
							// intent carries the URI, the auto-play flag and the pending play
							// intent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							else {
								//send an intent to download the file
								Intent downloadIntent = new Intent("com.galnevex.btsfakelovemv.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.galnevex.btsfakelovemv.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.galnevex.btsfakelovemv.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.galnevex.btsfakelovemv.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case CONTEXT_MENU_CACHE_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri);
						}
						else {
							//send an intent to download the file
							Intent downloadIntent = new Intent("com.galnevex.btsfakelovemv.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.galnevex.btsfakelovemv.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.galnevex.btsfakelovemv.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case CONTEXT_MENU_CACHE_CANCEL_DOWNLOAD:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case CONTEXT_MENU_PLAY_CACHED_TRACK_NOW:
			case CONTEXT_MENU_PLAY_ONLINE_TRACK_NOW:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_PAUSE_TRACK_NOW:
				// Pause and stop act only when the service holds this list and the row is its
				// current track.
				if ((audioService != null) && (playlist != null) &&
					(playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrent(id))) {
					audioService.resumePosition = 0;  //reset queue index
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case CONTEXT_MENU_STOP_TRACK_NOW:
				if ((audioService != null) && (playlist != null) &&
					(playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrent(id))) {
					audioService.resumePosition = 0;  //reset queue index
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			// On the current track, seek-to-start rewinds the service and the stored cache
			// progress; on another track only the cached progress is reset, which needs the cache
			// service. Rows are redrawn only when something changed.
			case CONTEXT_MENU_SEEK_POSITION_START:
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrent(id))) {
						audioService.resumePosition = 0;  //reset queue index
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(id), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(id), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_MENU_CACHE_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						//send an intent to delete the cached file
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						}
						else {
							Intent deleteIntent = new Intent("com.galnevex.btsfakelovemv.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.galnevex.btsfakelovemv.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds dialog 2 around an inflated view kept in trackInfoView for onPrepareDialog, and
	 * dialog 3 as an indeterminate progress dialog whose cancel stops the fetch. OK and cancel on
	 * dialog 2 clear showingTrackInfo so a recreation does not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
			dialog = builder.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Only a running task is cancelled; removeDialog then discards the dialog so
					// the next fetch builds a new one.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progress;
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Inflates the options menu, keeps or removes share and refresh, and replays a spinner
	 * requested before the menu existed. The refresh item is remembered so start and stop can swap
	 * its action view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running metadata task so its onPostExecute does not run on a destroyed activity;
	 * unbinding already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles share, stop, refresh and mode items; unhandled ids go to super. The shuffle items
	 * leave handled false, so super is consulted after the mode is applied.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share:
				// Share text prefers the service's title plus URI for remote items; without a
				// service track it describes the local current item, and finally falls back to the
				// app name.
				String shareText = "";
				if ((audioService != null) && (audioService.hasTrack())) {
					String trackTitle = audioService.getTrackTitle();
					if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && (audioItem.isRemote())) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					shareText = describeTrack(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appLabelId));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			// The scroll row is saved before expanding so refreshAdapter can restore it when the
			// new list arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saves list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, fills each section from the trackInfo fields and hides heading, line and text
	 * when a value is empty. For dialog 3, starts the metadata task that fits the pending item: a
	 * remote query for live streams, an asset task for assets, a local file task otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Views are filled only while showingTrackInfo is set.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText;

				titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing title shows the track_has_no_title text.
					titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				TextView artistText;
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				TextView albumText;
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				TextView yearText;
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				TextView shoutcastText;
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				final TextView descriptionText;
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Scroll is restored only with a description present, and posted so it
						// runs after layout, when the content height is known.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.type.isLive()) {
					// A stream whose URI matches lastBadStreamUri already returned no info once. The
					// network query is skipped and an empty info block is shown. A null URI also
					// takes this path.
					if (!differsFromLastBadStream(audioItem.uri)) {
						// The stream's URI matches the last one without info, so the result is
						// shown without a query.
						handler.post(new ShowTrackInfoRunnable(this, audioItem));
					}
					else
					{
						// The item stays pending while the task runs, so a save mid-fetch restarts
						// it after recreation.
						pendingItem = audioItem;

						RemoteMetadataTask.Listener listener = new TrackInfoLoadListener(this, audioItem);

						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						pendingTask = task;
						task.execute(audioItem.uri);
					}
				}
				else {
					pendingItem = audioItem;
					DialogCallback listener = new TrackInfoDialogCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						pendingTask = task;
						try {
							String assetPath = audioItem.uri;
							// Asset paths gain the playlist folder when one is set: folder F and
							// uri x.mp3 give F/x.mp3.
							String folder = playlist.folder;
							if ((folder != null) && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							task.execute(getAssets().openFd(assetPath));
						}
						catch (IOException e) {
							// A failed asset open clears the pending state and hands the failure
							// to TrackInfoErrorRunnable on the UI thread instead of leaving the
							// progress dialog up.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this));
							}
						}
					}
					else {
						LocalMetadataTask task = new LocalMetadataTask(listener);
						pendingTask = task;
						task.execute(audioItem.uri);
					}
				}
			}
			else {
				// No pending item: the progress dialog is removed and an error toast shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio353997.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current modes each time the menu is shown; any
	 * repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id     .shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int subItem = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)? R.id.shuffle_mode_off :R.id.shuffle_mode_on;
				item = subMenu.findItem(subItem);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int subItem;
				switch (mode) {
					case ONE_TRACK:
						subItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subItem = R.id.repeat_mode_all;
						break;
					default:
						subItem = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(subItem);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Resumes the pending sound request when storage permission is granted, using the index saved
	 * by setMediaWithPermission; denial or an empty result does nothing. Pending state is cleared
	 * for every code, including those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable lists, coming back from the background re-runs expansion if the manager's
	 * last status was EXPANDED, or reloads the saved file with a one-day maximum age if it was
	 * SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio353997_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is kept for a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog, fetch, title and menu flags that onCreate reads back. The scroll offset is
	 * captured only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the playback service unless a bind is already under way, registers each of the
	 * three local receivers once, and redraws the player. Each receiver field doubles as a
	 * registered flag that onStop clears.
	 */
	@Override
		protected void onStart() {
		super.onStart();

		//get current player type
		playerType = PodcastPreferences.getPlayerType(this);

		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;  //prevent multiple bind requests for same connection
			// BIND_AUTO_CREATE creates the service if needed; the START action travels on the bind
			// intent.
			Intent playIntent = new Intent("com.galnevex.btsfakelovemv.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.galnevex.btsfakelovemv.extra.PLAYER_TYPE", 0);
			bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		//register broadcast receivers
		if (audioServiceReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.galnevex.btsfakelovemv.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.galnevex.btsfakelovemv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.galnevex.btsfakelovemv.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.galnevex.btsfakelovemv.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.galnevex.btsfakelovemv.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.galnevex.btsfakelovemv.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.galnevex.btsfakelovemv.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.galnevex.btsfakelovemv.Audio353997.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.galnevex.btsfakelovemv.Audio353997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.galnevex.btsfakelovemv.Audio353997.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.galnevex.btsfakelovemv.Audio353997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.galnevex.btsfakelovemv.Audio353997.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		updatePlayerUi();

	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, unregisters the receivers and drops cached views so onStart looks them
	 * up again.
	 */
	@Override
		protected void onStop() {
		super.onStop();

		if ((playlistExpandable) && (!Audio353997_PlaylistManager.isSavingOrExpanding(this))) {
			//save playlist to JSON file
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		//unbind from service
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		//unregister broadcast receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * Colours the control bar with the toolbar colour unless it is -1, then retints the controls
	 * from the accent colour, where -1 means derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(accentColor);
	}


	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.galnevex.btsfakelovemv.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.galnevex.btsfakelovemv.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to manager results: loaded and expanded lists become the active playlist with the
	 * stored modes applied and are synced to the service; a failed load triggers expansion; an
	 * expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isCurrentPlaylist is computed before the playlist field is replaced, so it compares
			// the service with the old list; a service holding no list counts too.
			if ("com.galnevex.btsfakelovemv.Audio353997.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				//save the playlist in memory as our active playlist
				boolean isCurrentPlaylist = (audioService != null) &&
									((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Audio353997.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio353997.this.getShuffleMode();

				Playlist currentPlaylist = Audio353997_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					// The loaded list is written back through savePlaylist at once.
					savePlaylist();

					// A service that was on the old list, or on none, is switched to the new
					// instance.
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					Audio353997.this.updatePlayerUi();
					if ((audioService != null) && (Audio353997.this.isPlayingThisPlaylist())
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			}
			else if ("com.galnevex.btsfakelovemv.Audio353997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// could not load the playlist, so expand it (again)
				expandPlaylist();
			}
			else if ("com.galnevex.btsfakelovemv.Audio353997.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				//save the playlist in memory as our active playlist
				boolean isCurrentPlaylist = (audioService != null) &&
									((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				// Same steps as for a loaded list, but without saving or redrawing the player.
				Playlist.RepeatMode repeatMode = Audio353997.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio353997.this.getShuffleMode();

				Playlist currentPlaylist = Audio353997_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The spinner stops even when no playlist was returned.
				stopRefreshProgress();
			}
			else if (!"com.galnevex.btsfakelovemv.Audio353997.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.galnevex.btsfakelovemv.Audio353997.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws on an unknown status name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playback broadcasts to the controls, ignoring all of them unless the service holds
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.galnevex.btsfakelovemv.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.galnevex.btsfakelovemv.extra.STATE");
				intent.getIntExtra("com.galnevex.btsfakelovemv.extra.PLAYER_TYPE", 0);
				// Preparing shows pause and a reset position; Stopped resets and blanks the title
				// unless it already shows no_track; Playing rebuilds the player UI; Paused shows
				// play and blinks the time. valueOf throws if the STATE extra is missing or
				// unknown.
				switch (AudioService.PlaybackState.valueOf(playbackState)) {
					case Preparing:
						if (audioService != null) {
							Audio353997.this.setTrackTitle(audioService.getTrackTitle());
						}
						Audio353997.this.updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						Audio353997.this.setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						Audio353997.this.updatePlayPauseButtons(false);
						stopBlinking();

						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						Audio353997.this.updatePlayerUi();
						Audio353997.this.updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						Audio353997.this.updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Rows are redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.galnevex.btsfakelovemv.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when absent.
					int progress = intent.getIntExtra("com.galnevex.btsfakelovemv.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					Audio353997.this.setCurrentTime(TimeFormatter.format(progress));
				}
			}
			else if ("com.galnevex.btsfakelovemv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.galnevex.btsfakelovemv.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while stopped with a title shown, new text is
				// blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {

					nowPlayingText = "";
				}
				Audio353997.this.setTrackTitle(nowPlayingText);
			}
			else if (!"com.galnevex.btsfakelovemv.broadcast.TRACK_CHANGED".equals(action)
					&& "com.galnevex.btsfakelovemv.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.galnevex.btsfakelovemv.extra.ERROR_MESSAGE");
				if (msg != null) {
					Audio353997.this.setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's records with files on disk and with the
	 * playback service; activity must be set before execute since it is not passed in params. The
	 * returned flag says whether any record changed, which triggers an adapter refresh.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio353997 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {

				boolean cacheEnabled = CachePolicy.isCacheEnabled();
				boolean queueEnabled = CachePolicy.isQueueEnabled();

				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					AudioItem currentItem;
					if (isPlayingThisPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					}
					else {
						// When the service is on another list, isPlayingTrack has no effect, since
						// each use also needs isPlayingThisPlaylist.
						currentItem = AudioItem.empty();
					}

					// isCancelled is checked on each pass so onStop's cancel ends the loop early.
					for (int i = 0, n = activity.playlist.size(); (i < n) && (!isCancelled()); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;

							boolean isPlayingTrack = audioItem.matches(currentItem);

							if (activity.audioCacheService.hasCacheItem(uri)) {
								CacheItem item = activity.audioCacheService.getCacheItem(uri);
								if (item.downloaded) {
									// With caching disabled every downloaded record counts as
									// missing and is cleared.
									boolean exists = cacheEnabled && activity.cacheFileExists(item.path);
									if (!exists) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED state without the flag is settled either way:
									// flag set if the file exists, state reset to NONE if not.
									boolean exists = cacheEnabled && activity.cacheFileExists(item.path);
									if (exists) {
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = item.state;

								//check for downloads in the queue
								if (queueEnabled && (state == CacheItem.CacheState.QUEUED)) {
									if ((audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
										activity.audioCacheService.startDownload(audioItem.uri);
									}
								}
								//check for cached streams and downloads that are no longer playing
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))) {
									// A PLAYING or STREAMING record becomes STOPPED once the
									// service is on another list or another track.
									if (!isPlayingThisPlaylist || !isPlayingTrack) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							//update the state of the track the service is playing
							if (isPlayingThisPlaylist && isPlayingTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					//audio service is not bound, so handle only downloads and removed files
					for (int i = 0, n = activity.playlist.size(); (i < n) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (activity.audioCacheService.hasCacheItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean exists = cacheEnabled && activity.cacheFileExists(cacheItem.path);
									if (!exists) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = cacheEnabled && activity.cacheFileExists(cacheItem.path);
									if (exists) {
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Runs on the UI thread and redraws rows only when the pass changed something and was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object param) {
			Boolean changed = (Boolean)param;
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
