/*
 * Runs an audio playlist screen that both drives and mirrors a separate playback service. In
 * onStart it binds to AudioService and hands it this screen's Playlist. Play, pause, stop, skip
 * and seek requests go to the service as intents, and the service's local broadcasts redraw the
 * seek bar, times, title and play/pause buttons. The Playlist is either built at once from four
 * resource arrays or, when expandable, loaded, expanded and saved by Audio354674_PlaylistManager,
 * whose broadcasts swap in the new instance and carry the service's playback state over to it.
 * Shuffle and repeat modes live in shared preferences and are pushed to both playlists and the
 * service, while a per-track context menu sets sounds, shares, shows metadata or drives the audio
 * cache. The binding and all three receivers exist only between onStart and onStop, so every
 * callback that relies on them runs inside that window.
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
 * Acts as its own click listener for the player buttons, and as the row-click and row-menu
 * listener that refreshPlaylistView passes to PlaylistAdapter.
 */
public class Audio354674 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener  {

	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it with the tag
	 * "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean enabled = true;

	/**
	 * Stays -1 until onCreate resolves the app label through AppNameResolver. Both share paths use
	 * it to build the fallback text when no track text exists.
	 */
	int appLabelId = -1;

	private int toolbarColor;

	/**
	 * Both colors are replaced in applyColorTheme, which runs from onCreate and again when the
	 * toolbar swatch arrives. updateShuffleIcon and updateRepeatIcon choose between them by mode.
	 */
	private int iconColor = 0xDFFFFFFF;    // player text color
	private int inactiveIconColor = 0xDFFFFFFF;    // color of inactive shuffle and repeat buttons

	/**
	 * Request codes for the storage permission step. The same values are kept in
	 * permissionRequestCode and mapped back to a RingtoneManager type in saveWithPermission and
	 * onRequestPermissionsResult, whose default branch hands any other code to the superclass.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * Together these hold one pending set-as-sound request while the user is in the write-settings
	 * screen or a permission prompt. A value of -1 in both means nothing is pending, and each
	 * outcome (grant, denial, cancel, dispatch) resets them.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * serviceBinding marks a bindService call whose connection has not arrived yet, so onStart and
	 * playTrack do not bind twice. onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the
	 * service after onStop unbinds. Nearly every use checks it for null rather than checking
	 * serviceBound.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private Audio354674.SetRingtoneReceiver setRingtoneReceiver;
	private Audio354674.PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop; the task checks isCancelled between playlist items.
	 */
	private Audio354674.CacheSyncTask cacheTask;
	private AudioCacheApi cacheBinding;
	/**
	 * The playlist shown in the list. It can be replaced by the service's own instance when the
	 * two are the same playlist, or by the instance the playlist manager publishes; the adapter is
	 * pointed at each new instance.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configurationChanging;
	/**
	 * Whether the track list must go through the playlist manager. It picks the load path in
	 * onCreate, triggers saving in onStop and reloading in onRestart, and is saved across
	 * recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * needRefreshAction keeps the refresh item in the options menu. progressWhenReady remembers a
	 * spinner request made before onCreateOptionsMenu set refreshMenuItem, and that method starts
	 * the spinner then.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	/**
	 * When true, track 0 is started once both the service and the playlist exist. onCreate resets
	 * it to false, and each auto-play path clears it after use.
	 */
	private boolean autoPlayPending;
	/**
	 * Vertical scroll offset of the track info dialog's scroll view, captured in
	 * onSaveInstanceState and reapplied after the description is laid out.
	 */
	int trackInfoScrollY;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * True while dialog 2 is meant to be on screen. Its OK button and cancel clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean blinkVisible = false;

	/**
	 * Created during construction on the main thread, so posted runnables run there; the metadata
	 * paths use it to show and remove dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second while it plays. It reschedules itself only when isPlaying()
	 * is true, so pausing or stopping ends the loop without an explicit cancel. A position of -1
	 * means the service has none, and the time then reads 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null && seekBar != null) {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Rotation of the default display, captured once in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * statusText is updated even when the view is missing, because onSaveInstanceState saves it
	 * and other methods compare it with the no_track string. The view is looked up again when
	 * null, which happens after onStop or playTrack clear it.
	 */
	private void setTrackTitleText(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Looks the view up on first use and caches it; a layout without this view turns the call into
	 * a no-op.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Same lazy lookup and no-op rule as setCurrentTimeText.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Each run flips the current-time view between visible and invisible. stopBlinking stops the
	 * controller and forces the view visible, so the time is not left hidden when playback
	 * resumes.
	 */
	private Runnable blinkUpdater = new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	};
	private BlinkController blinkTask = new BlinkController(blinkUpdater);

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
	 * whichever of onServiceConnected and refreshPlaylistView first finds both playlist and
	 * service, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Last text written to the title line. updatePlaybackUi only overwrites it when it is empty or
	 * the no_track string, and it is saved and restored across recreation.
	 */
	private String statusText;

	private ServiceConnection playerConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
									   IBinder binder) {
			// The binder is cast to ServiceBinder and its serviceReference dereferenced; get() can
			// yield null, so everything below guards audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			serviceBound = true;
			updatePlaybackUi();

			// Blink the current time while the service is paused on this playlist
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
			}

			// If the service holds no playlist, it receives this one with resume position 0 and
			// auto-play off. If it already plays the same playlist, this screen adopts the
			// service's instance instead, so the current index and playback state in the list
			// match what the service is doing.
			if (playlist != null && audioService != null) {

				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				// A specific track from the launching intent wins over the generic auto-play of
				// track 0. Both flags are cleared so the start happens once, even if the service
				// reconnects.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Icons follow the modes from preferences, which getShuffleMode and getRepeatMode
			// consult first.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last value, so code that checks
		// audioService for null still reaches the old object.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect it stores the cache service and points it at its data files. On disconnect it
	 * clears both the bound flag and cacheBinding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
									   IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");

			audioCacheService.preload("Audio354674_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * True only with a service, a playlist and isSameAs between them. It gates seeking, the
	 * play/pause state, prev/next routing and every AudioServiceReceiver broadcast.
	 */
	boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Built on every call: "Audio" lowercased plus "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Item whose metadata dialog 3 is fetching. It is saved in onSaveInstanceState, and a non-null
	 * value after recreation counts as restoring track info in onCreate.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared once a result or error is delivered.
	 */
	MetadataTask trackInfoLoader;
	/**
	 * Uri of a live stream whose remote metadata is skipped in onPrepareDialog. It is volatile so
	 * a write on any thread is seen by the main thread, and it is saved and restored with the
	 * instance state.
	 */
	volatile String lastBadStreamUri;
	/**
	 * Texts shown in dialog 2; a null or empty field hides its section. All of them are saved and
	 * restored, so a rotation redraws the same dialog.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	private View trackInfoDialogView;
	private Dialog trackInfoDialog;

	/**
	 * Preferences win. The stored name is parsed, OFF is used when nothing is stored, and an
	 * unknown stored name makes valueOf throw IllegalArgumentException. The playlist, service and
	 * OFF fallbacks below are reached only when getPrefs returns null. Example: REPEAT_MODE
	 * holding "ONE_TRACK" yields ONE_TRACK even if the playlist holds ALL_TRACKS.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL; setShuffleMode
	 * writes the key read here.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Writes to this activity's own getPreferences file, not the getPrefs file. It stores the
	 * first fully visible row (0 when none is fully visible) and, with a playlist, its playback
	 * state name and current index. Nothing is written without a layout manager, and commit writes
	 * synchronously. refreshPlaylistView reads listIndex back to restore the scroll.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						// index is reused here, so listIndex must be put before this line
						// overwrites it with the current track.
						index = playlist.getCurrentIndex();
						editor.putInt("currentTrack", index);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * If the menu item exists, the progress layout replaces its icon now. Otherwise the request is
	 * parked in progressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Also clears the parked request, so a spinner asked for before the menu existed does not
	 * start later.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressWhenReady = false;
	}

	/**
	 * Does nothing while currentTimeView has not been looked up yet.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Re-finds the seek bar when onStop has dropped it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Moves the playlist cursor first, so the list highlight changes even when no service is
	 * known. Playback starts only when the adapter has an item at that index and audioService is
	 * set. The playlist is handed over, and the play action goes through startService so playback
	 * is not tied to this binding.
	 */
	private void playTrack(int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// recyclerView is not checked for null; onCreate must have found R.id.recycler before any
		// track can be played.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem item = null;

		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio354674.this, audioService.getClass());
			intent.putExtra("com.galnevex.btsfakelovemv.extra.TRACK_INDEX", trackIndex);

			startService(intent);
			// Forces the next title write to look the view up again.
			trackTitleView = null;
			// After onStop, audioService can still be set while serviceBound is false. In that
			// case rebinding lets onServiceConnected refresh the UI; otherwise the UI is refreshed
			// right away.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Rebuilds the player bar from the service. When the service plays this playlist, the seek bar
	 * is enabled with its max set to the duration, and the position, total time, title and button
	 * state are copied. Otherwise every control is reset to its idle values. The seek bar is
	 * looked up on every call because onStop drops it.
	 */
	private void updatePlaybackUi() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {

			if (audioService != null && isPlayingThisPlaylist()) {

				seekBar.setEnabled(true);

				if (!audioService.hasTrack()) {
					seekBar.setProgress(0);
				} else {

					seekBar.setMax(audioService.getDuration());

					// The service title is written only when no title is shown yet or the no_track
					// placeholder is, so text from NOW_PLAYING_TEXT_CHANGED or an error is not
					// overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getTrackTitle());
					}

					String timeText = "0:00";
					int progress = audioService.getPosition();
					// Position and duration use -1 for unknown, and both fall back to 0:00.
					if (progress != -1) {
						seekBar.setProgress(progress);
						timeText = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeText);

					timeText = "0:00";
					int progressMax = audioService.getDuration();
					if (progressMax != -1) {
						timeText = TimeFormatter.format(progressMax);
					}
					setTotalTimeText(timeText);

					// Restarts the one-second progress loop, which ends by itself when playback
					// stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}

				// A new listener is set on each refresh. Only user drags act: they seek the
				// service only while it still plays this playlist, and the time label follows the
				// thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				// The adapter refresh drops any row highlight left from the service's playlist.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * playing is forced to false unless the service plays this playlist, so at most one of play
	 * and pause is visible: play when idle or on another playlist, pause while this one plays.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (!playing) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (!playing) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
	 * getPreferences file used by savePlaybackState.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.galnevex.btsfakelovemv.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * With lastBadStreamUri null, any non-null value counts as new.
	 */
	private boolean differsFromLastBadStream(String uri) {
		return (uri != null && !uri.equals(lastBadStreamUri));
	}

	/**
	 * False without a cache service or with a null or empty name. Otherwise the cache service
	 * turns the name into a path, which is checked on disk; CacheSyncTask calls this from its
	 * background thread.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null
				&& fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * One Toast object is reused and given new text for each message; null or empty messages are
	 * ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * From Build.VERSION_CODES.M on, the user-granted write-settings permission is required;
	 * earlier versions report true.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE disables the ringtone
	 * option.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, item found,
	 * not a live stream, and for ringtones a phone-capable device. Each failure shows a long
	 * toast. The actual write is done by SetRingtoneService, which receives the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void setAsSound(int itemIndex, int soundType) {

		String externalStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {

			AudioItem item = null;

			if (playlist.isValidIndex(itemIndex)) {
				item = playlist.getItem(itemIndex);
			}

			if (item != null) {

				if (item.type.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
				} else if (!isPhoneCapable() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.galnevex.btsfakelovemv.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.galnevex.btsfakelovemv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.galnevex.btsfakelovemv.SetRingtoneService.RINGTONE_TYPE", soundType);

					startService(intent);
				}

			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types used here to label strings. Any other value throws
	 * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getSoundTypeLabel(int soundType) {
		int typeLabelResId = 0;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeLabelResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabelResId
						= R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeLabelResId
						= R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(typeLabelResId);
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galnevex.btsfakelovemv.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.galnevex.btsfakelovemv.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Moves the service's playback state over to the new copy of this playlist
	private void copyPlaybackState(Playlist newPlaylist) {
		// Both callers assign playlist before calling, so playlist and newPlaylist are the same
		// object there. When the service has no playlist, only the hand-over at the end happens.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.checkConsistency();
				// When the service's old playlist matches this screen's, the index is left alone
				// and only the state is copied. Otherwise the new playlist must be the same as the
				// old one, or nothing is changed at all.
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = oldPlaylist.getCurrentIndex();
					// The old index is kept when it still points at the service's current item.
					// Example: old index 3 with the service on the item at 3 keeps 3. If the
					// service moved on, the item is looked up in the new playlist, then by uri,
					// and a miss gives -1, which leaves the new index unchanged.
					if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							trackIndex = newPlaylist.indexOf(serviceItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's state is copied before the service is handed the new instance with
				// resume position 0.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Applies playlist manager results. A loaded or expanded playlist replaces the current one, a
	 * missing saved playlist triggers expansion, and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galnevex.btsfakelovemv.Audio354674.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Decided before playlist is replaced: true when the service has no playlist or
				// plays the one being replaced, so the service also gets the new instance.
				boolean serviceReplace = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// Modes come from preferences, so the user's choice overrides whatever the loaded
				// file holds.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The playlist travels through the manager's static current playlist, not through
				// the intent.
				Playlist loadedPlaylist = Audio354674_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {

					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					copyPlaybackState(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saves right away so the file carries the modes just applied.
					savePlaylist();
					if (serviceReplace) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					// Redraws the player bar for the new instance and restarts the blink when the
					// service is paused on it.
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			} else if ("com.galnevex.btsfakelovemv.Audio354674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is built from resources through expansion.
				expandPlaylist();
			} else if ("com.galnevex.btsfakelovemv.Audio354674.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean serviceReplace = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio354674_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {

					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					copyPlaybackState(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (serviceReplace) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The spinner stops even when the manager reports no playlist.
				stopRefreshSpinner();
			} else if ("com.galnevex.btsfakelovemv.Audio354674.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.galnevex.btsfakelovemv.Audio354674.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS must be a PlaylistStatus name, or valueOf throws; only ERROR_EXPANDING
				// has a visible effect.
				String statusStr = intent.getStringExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	/**
	 * Seeds the manager with an empty playlist that carries folder, modes and owner class. It then
	 * asks the manager to fill it from the four resource arrays and save it to the JSON file
	 * afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR, and both stop the spinner
	 * started here.
	 */
	private void expandPlaylist() {
		Intent managerIntent = new Intent("com.galnevex.btsfakelovemv.Audio354674.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio354674_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio354674/playlist_823929_702461_354674";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio354674_PlaylistManager.setCurrentPlaylist(builder.build());
		managerIntent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio354674_track_files);
		managerIntent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio354674_track_titles);
		managerIntent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio354674_track_descriptions);
		managerIntent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio354674_track_types);
		managerIntent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", "Audio354674_playlist.json");
		managerIntent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(managerIntent);
		startRefreshSpinner();
	}

	/**
	 * Asks the manager to read the saved JSON file, passing maxAgeMillis as the MAX_AGE_MILLISECS
	 * extra; callers pass 86400000 (24 hours) or 0. The answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent managerIntent = new Intent("com.galnevex.btsfakelovemv.Audio354674.PlaylistManager.action.LOAD", null, this,
				Audio354674_PlaylistManager.class);
		managerIntent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", "Audio354674_playlist.json");
		managerIntent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(managerIntent);
	}

	/**
	 * The playlist to save is handed over through the manager's static current playlist, which is
	 * set before the service is started.
	 */
	private void savePlaylist() {
		Intent managerIntent = new Intent("com.galnevex.btsfakelovemv.Audio354674.PlaylistManager.action.SAVE", null, this,
				Audio354674_PlaylistManager.class);
		managerIntent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", "Audio354674_playlist.json");
		Audio354674_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	/**
	 * Stores the pending request, then offers to open the system write-settings screen for this
	 * package with request code 50, where onActivityResult resumes. The negative button or
	 * dismissing the dialog clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
		permissionRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.galnevex.btsfakelovemv"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				}
		);
	}

	/**
	 * Second step of setting a sound. Without storage permission it either explains first (when
	 * the platform asks for a rationale) or requests directly, and onRequestPermissionsResult
	 * finishes using pendingItemIndex. With the permission already granted, it sets the sound at
	 * once and clears the pending request.
	 */
	private void saveWithPermission(final int requestCode, final int itemIndex) {
		permissionRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(Audio354674.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio354674.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										pendingItemIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingItemIndex = -1;
							}
						}
				);

			} else {
				ActivityCompat.requestPermissions(Audio354674.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}

		} else {
			// A code outside the three constants sets nothing.
			switch (requestCode) {
				case PERMISSION_REQUEST_SET_RINGTONE:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_SET_ALARM_SOUND:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Creates the adapter on first use, with this activity as row-click and row-menu listener, and
	 * afterwards only swaps the playlist in. It then restores the scroll saved by
	 * savePlaybackState. Auto-play runs only when the service is stopped, or paused on a different
	 * playlist, so a service in any other state is left alone.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio354674);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Without a playlist or a service nothing is consumed, which leaves the auto-play request
		// for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playingThisPlaylist = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// Example: autoPlayTrack 2 while the service plays another list. Track 2 does not
				// start, yet the request is dropped here all the same.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playingThisPlaylist = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Shows dialog 2 for an item, with optional stream info. The pending fields are cleared first
	 * so onSaveInstanceState no longer restarts the fetch, and the dialog work is posted to the
	 * main-thread handler.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		pendingTrackItem = null;
		trackInfoLoader = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					// The progress dialog 3 is removed before dialog 2 is shown, so the two do not
					// overlap.
					removeDialog(3);
					String shoutcastInfo;
					// Stream info counts only when non-null and not the object returned by
					// empty(). A non-empty song title is then added under the item title after a
					// blank line: title Y and song X give Y, a blank line, then X. The status text
					// lists online state, listeners, peak, maximum and bitrate.
					if (info != null && info != ShoutcastInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						trackInfoTitle = (info.getSongTitle().length() > 0
								? item.title + newLine + newLine + info.getSongTitle() : item.title);
						shoutcastInfo =
								getString(info.streamStatus != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline) + newLine +
										getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
										getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
										getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
										getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBadStream(item.uri);
				}
			});
		}
	}

	/**
	 * Clears the track info fields before dialog 2 is filled again.
	 */
	void resetTrackInfo() {
		// Null rather than empty, so onPrepareDialog hides every optional section and shows the
		// no-title text.
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = null;
		trackInfoShoutcast = trackInfoDescription = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Marks the metadata request as finished once the fields hold its result, so
	 * onSaveInstanceState keeps the fields rather than the pending item.
	 */
	void applyTrackInfo() {
		pendingTrackItem = null;
		trackInfoLoader = null;
	}

	/**
	 * Redraws dialog 2's views from the fields once the dialog has been created.
	 */
	void refreshTrackInfoView() {
		// Has no effect while showingTrackInfo is false, since onPrepareDialog fills dialog 2 only
		// then.
		if (trackInfoDialog != null) {
			onPrepareDialog(2, trackInfoDialog);
		}
	}

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, or just the title
	 * when none are, then appends the uri for remote items; without a title it falls back to the
	 * uri. Example: title "Song" with album "B" and no artist or year gives "Song (B)". The text
	 * is always wrapped in the listening_to string, even when empty.
	 */
	private String describeNowPlaying(AudioItem item) {
		String text = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					text = name + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else {
						if (hasYear) {
							text += year;
						}
					}
					text += ")";
				} else {
					text = name;
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Mirrors service broadcasts into the player bar. Every broadcast, errors included, is ignored
	 * unless the service plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.galnevex.btsfakelovemv.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.galnevex.btsfakelovemv.extra.STATE");
				intent.getIntExtra("com.galnevex.btsfakelovemv.extra.PLAYER_TYPE", 0);
				// STATE must hold a PlaybackState name; a missing or unknown value makes valueOf
				// throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

				switch (state) {

					case Playing:
						// The full refresh also restarts the one-second progress loop.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;

					// Shows the pause button before audio starts and zeroes the position for the
					// new track.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Clears the title, but keeps the no_track placeholder when that is
						// showing.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;

					default:
						break;
				}

				// Every state change refreshes the rows, so the current-track marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.galnevex.btsfakelovemv.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					// A missing SEEK_POSITION reads as 0.
					int progress = intent.getIntExtra("com.galnevex.btsfakelovemv.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}

			} else if ("com.galnevex.btsfakelovemv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlayingTitleStr = intent.getStringExtra("com.galnevex.btsfakelovemv.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder.
				if (nowPlayingTitleStr == null || nowPlayingTitleStr.length() == 0) {
					nowPlayingTitleStr = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					// Clear the text once playback has stopped
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingTitleStr = "";
					}
				}
				setTrackTitleText(nowPlayingTitleStr);

			} else if ("com.galnevex.btsfakelovemv.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.galnevex.btsfakelovemv.broadcast.ERROR".equals(action)) {

				String error = intent.getStringExtra("com.galnevex.btsfakelovemv.extra.ERROR_MESSAGE");
				// Only a non-null error message replaces the title.
				if (error != null) {
					setTrackTitleText(error);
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
	 * Reconciles cache records with the files on disk and with the service's playback state on a
	 * background thread. It returns whether any record changed, so onPostExecute can refresh the
	 * list. activity must be assigned before execute, because every step reads that activity's
	 * fields.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio354674 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

			boolean modified = false;

			if (activity.playlist != null && activity.audioCacheService != null) {

				// Policy flags are read once per run.
				boolean cacheEnabled = CachePolicy.isCacheEnabled();
				boolean shouldDownload = CachePolicy.isQueueEnabled();

				// With a service, each item's record is also aligned with playback; without one,
				// only the downloaded flag is checked against the file.
				if (activity.audioService != null) {

					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem trackItem;
					// On another playlist, the comparison item for isServiceTrack is
					// AudioItem.empty().
					if (playingThisPlaylist) {
						trackItem = activity.audioService.getCurrentItem();
					} else {
						trackItem = AudioItem.empty();
					}
					int playlistLength = activity.playlist.size();
					// The loop stops early once the task is cancelled, which onStop does.
					for (int itemIndex = 0; itemIndex < playlistLength && !isCancelled(); itemIndex++) {

						AudioItem item = activity.playlist.getItem(itemIndex);
						if (item == null) {
							continue;
						}

						String fromUri = item.uri;
						boolean isServiceTrack = item.matches(trackItem);

						// Fix the cache status if the cached file is missing or the status is stale
						if (activity.audioCacheService.hasCacheItem(fromUri)) {

							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

							// A record marked downloaded is cleared when caching is off or its
							// file is gone. A record in state DOWNLOADED without the flag gets the
							// flag when the file exists, or drops back to NONE. Example: caching
							// disabled with downloaded true gives setDownloaded(false).
							if (cacheItem.downloaded) {
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem.path))) {
									activity.audioCacheService.setDownloaded(fromUri, false);
									modified = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.cachedFileExists(cacheItem.path)) {
									activity.audioCacheService.setDownloaded(fromUri, true);
								} else {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								modified = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// Start downloading queued items; mark items no longer playing as stopped
							if (shouldDownload && cacheState == CacheItem.CacheState.QUEUED) {
								// Queued items start only when downloading is enabled and the item
								// is downloadable and not live.
								if (item.isDownloadable() && !item.type.isLive()) {
									activity.audioCacheService.startDownload(item.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING)
									&& (!playingThisPlaylist || !isServiceTrack)) {
								// A row still marked PLAYING or STREAMING that is not the
								// service's current track on this playlist becomes STOPPED.
								activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
								modified = true;
							}
						}

						// Update cache status of the service's current track
						if (playingThisPlaylist && isServiceTrack) {
							CacheItem.CacheState newState;
							// Playing maps to STREAMING or PLAYING by isStreaming, and paused maps
							// to PAUSED. Any other service state leaves the record untouched and
							// skips setting modified.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setStatus(fromUri, newState);
							modified = true;
						}
					}

				} else {

					// Same downloaded-flag rules as above. Items needing no write are skipped, so
					// modified turns true only after a write.
					int playlistLength = activity.playlist.size();
					for (int itemIndex = 0; itemIndex < playlistLength && !isCancelled(); itemIndex++) {

						AudioItem item = activity.playlist.getItem(itemIndex);
						if (item == null) {
							continue;
						}

						String fromUri = item.uri;
						if (activity.audioCacheService.hasCacheItem(fromUri)) {

							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

							if (cacheItem.downloaded) {
								if (cacheEnabled && activity.cachedFileExists(cacheItem.path)) {
									continue;
								}
								activity.audioCacheService.setDownloaded(fromUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && activity.cachedFileExists(cacheItem.path)) {
									activity.audioCacheService.setDownloaded(fromUri, true);
								} else {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
							}
							modified = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return Boolean.valueOf(modified);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object returnValue) {

			Boolean modified = (Boolean) returnValue;

			// A cancelled task or an unchanged cache leaves the list as it is.
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * A color of -1 means no swatch color: the toolbar theme's text color is used if the theme
	 * defines one, otherwise iconColor keeps its value. Play, pause, skip and time views get
	 * iconColor; shuffle and repeat get the inactive color here and are retinted by mode in
	 * updateShuffleIcon and updateRepeatIcon.
	 */
	private void applyColorTheme(int color) {

		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			iconColor = color;
		}

		// inactiveIconColor starts equal to iconColor and is dimmed only when the activity theme
		// defines a toolbar theme.
		inactiveIconColor = iconColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveIconColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(iconColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(iconColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(iconColor);
		}
	}

	/**
	 * Called after each mode change, on service connect and whenever a new playlist arrives.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			int color = inactiveIconColor;
			// SHUFFLE keeps the current drawable and tints it with the full iconColor. Sequential
			// and unknown modes use inactiveIconColor, the dimmed variant computed in
			// applyColorTheme.
			switch (mode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveIconColor;
					break;
				case SHUFFLE:
					color = iconColor;
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveIconColor;
			}
			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; the other modes use the plain repeat
	 * drawable.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			int color = inactiveIconColor;
			// Repeat modes that are on (ONE_TRACK, ALL_TRACKS) tint with iconColor; OFF and
			// unknown modes tint with the dimmed inactiveIconColor.
			switch (mode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = iconColor;
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					color = iconColor;
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
			}
			repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and to this playlist, redraws the icon, then commits it to
	 * preferences, which getRepeatMode reads first. The toast is skipped for null or empty text,
	 * which the options menu passes.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * SHUFFLE reshuffles this playlist. The service's playlist gets the same mode and is shuffled
	 * only when isSameOrderAs reports a different order from this playlist's, or when this screen
	 * has none. The mode is then committed under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameOrderAs(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * Both buttons report to okListener, which tells them apart by button id; back or an outside
	 * touch goes to cancelListener.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener okListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Order matters here. Controls are inflated and wired before the list, saved state is restored
	 * before the playlist load picks its max age, and colors are applied last, once all views
	 * exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio354674_activity_title);

		// With NO_ID as the inflated id, the inflated controls keep the id set in their own
		// layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Missing buttons are skipped; each button that is present routes to onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Later methods call recyclerView.getAdapter() without a null check, so the layout must
		// provide R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppNameResolver.getDefaultNameId(this);
		}

		boolean restoringTrackInfo;
		// restoringTrackInfo is true when dialog 2 was showing or a metadata fetch was pending;
		// the playlist load below then passes 0 instead of 24 hours.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			// The menu and expansion flags come back, so a refresh spinner and the refresh item
			// survive recreation.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the manager is not already busy, an expandable playlist is loaded from its saved
		// file. A plain playlist is built at once from the four resource arrays and shown.
		if (!Audio354674_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio354674_track_types,
					R.array.Audio354674_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio354674/playlist_823929_702461_354674";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio354674_track_files,
						R.array.Audio354674_track_titles,
						R.array.Audio354674_track_descriptions,
						R.array.Audio354674_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClass = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// A load is already running, for example after recreation, so its broadcast will
			// deliver the playlist. On a fresh start the expandable flags are computed here, and
			// the spinner resumes if the manager is expanding.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio354674_track_types,
						R.array.Audio354674_track_files);
			}
			if (Audio354674_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 takes the text color from the toolbar theme.
		applyColorTheme(-1);
	}

	/**
	 * Play hands this playlist to the service and plays its current index (0 without a playlist);
	 * it does nothing until audioService is set. Prev and next move the service when it plays this
	 * playlist. Otherwise they only move this playlist's cursor and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.galnevex.btsfakelovemv.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galnevex.btsfakelovemv.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles only between SEQUENTIAL and SHUFFLE.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
				switch (getRepeatMode()) {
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
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens. Any shuffle
	 * mode other than SEQUENTIAL checks the on entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
			if (shuffleSubmenu != null) {
				MenuItem modeItem = shuffleSubmenu.findItem(
						(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on)
				);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubmenu = repeatItem.getSubMenu();
			if (repeatSubmenu != null) {
				MenuItem modeItem = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				modeItem = repeatSubmenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request 50 comes back from the write-settings screen. If the permission is now granted and a
	 * request is pending, the flow moves on to the storage permission step; if it is not granted,
	 * the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingItemIndex != -1) {
					saveWithPermission(permissionRequestCode, pendingItemIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A vibrant color of -1 means the swatch has none, so the controls keep their background. The
	 * title text color, which may itself be -1, then drives applyColorTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int titleTextColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(titleTextColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio354674_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Shuffle entries still return false to the superclass after changing the mode. Repeat entries
	 * act only with a playlist; otherwise the superclass gets them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio354674.this, audioService.getClass()));
				}
				break;

			case R.id.refresh:
				// Refresh saves the scroll and current track first, then rebuilds the playlist
				// through the manager.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// Prefers the service's current track title, plus the uri for remote items, whichever
			// playlist it comes from; otherwise this playlist's current item is described. With no
			// text at all it shares listening_to with the app name. Example: title "Song" from a
			// remote item gives the listening_to text, a space, then the uri.
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getTrackTitle();
					if (nowPlayingText != null && nowPlayingText.length() > 0
							&& !nowPlayingText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						shareText = describeNowPlaying(audioItem);
					}
				}
				shareText = (shareText.length() == 0
						? getString(R.string.listening_to, AppNameResolver.getAppName(this, appLabelId))
						: shareText);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;

			default:
				handled = false;
		}

		// Returns true for handled items, otherwise the superclass's answer.
		return (handled ? handled : super.onOptionsItemSelected(item));
	}

	/**
	 * Saving here keeps listIndex current for refreshPlaylistView on the next visit.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configurationChanging = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The group id picks the action and the item id is the track index, as onCreateTrackMenu adds
	 * them. An item id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1:  // Set as ringtone
				// Each set-as entry first secures write-settings access, then storage permission,
				// before setAsSound runs.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(PERMISSION_REQUEST_SET_RINGTONE, itemIndex);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, itemIndex);
					}
				}
				break;
			case 2:  // Set as notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
					}
				}
				break;
			case 3:  // Set as alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, itemIndex);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, itemIndex);
					}
				}
				break;
			case 4:  // Share
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(itemIndex);
						if (shareItem != null) {
							String songText = describeNowPlaying(shareItem);
							songText = (songText.length() == 0
									? getString(R.string.listening_to, AppNameResolver.getAppName(this, appLabelId))
									: songText);
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, songText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6: {  // TrackInfo
				// Showing dialog 3 starts the fetch: onPrepareDialog reads pendingTrackItem and
				// launches the matching metadata task.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioItem.type.isLive();
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
			}
			break;
			// Builds the PLAY intent the service should run once the file is cached. It carries
			// the track index, playlist id, manager prefix, an optional title and a PendingIntent
			// that loads the saved playlist. Fresh request ids keep each PendingIntent distinct.
			// The cache service is called directly when bound; otherwise it gets a DOWNLOAD intent
			// carrying the same autoplay intent.
			case 11: {  // Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						int requestId = IdGenerator.nextId();
						String title = audioItem.title;

						Intent audioIntent = new Intent("com.galnevex.btsfakelovemv.audio.action.PLAY", null, Audio354674.this, AudioService.class);
						audioIntent.putExtra("com.galnevex.btsfakelovemv.extra.TRACK_INDEX", itemIndex);
						audioIntent.putExtra("com.galnevex.btsfakelovemv.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							audioIntent.putExtra("com.galnevex.btsfakelovemv.extra.PLAYLIST_ID", playlist.id);
						}
						audioIntent.putExtra("com.galnevex.btsfakelovemv.extra.PLAYLIST_MANAGER_PREFIX", Audio354674_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							audioIntent.putExtra("com.galnevex.btsfakelovemv.extra.TITLE", title);
						}

						// PendingIntent the service can use to load the playlist
						Intent managerIntent = Audio354674_PlaylistManager.createLoadIntent(Audio354674.this, "Audio354674_playlist.json");
						PendingIntent loadIntent = PendingIntent.getService(Audio354674.this, IdGenerator.nextId(), managerIntent, 0);
						audioIntent.putExtra("com.galnevex.btsfakelovemv.extra.PLAYLIST_LOAD_INTENT", loadIntent);

						PendingIntent servicePlaybackIntent = PendingIntent.getService(Audio354674.this, requestId, audioIntent, 0);
						if (servicePlaybackIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, servicePlaybackIntent);
							} else {

								// Cache service not bound: send the download request as an intent

								Intent cacheIntent = new Intent("com.galnevex.btsfakelovemv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.galnevex.btsfakelovemv.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.galnevex.btsfakelovemv.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.galnevex.btsfakelovemv.extra.AUTOPLAY_INTENT", servicePlaybackIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
			// Download only: same bound-or-intent rule, with AUTOPLAY false.
			case 12:  // Download
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri);
						} else {

							// Cache service not bound: send the download request as an intent

							Intent cacheIntent = new Intent("com.galnevex.btsfakelovemv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.galnevex.btsfakelovemv.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.galnevex.btsfakelovemv.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
			}
			break;
			case 13:
			{
				// Cancelling needs the bound cache service; there is no intent path here.
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
			}
			break;
			// Group 15 shares group 14's play action.
			case 14:  // Play
			case 15:
				playTrack(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service plays this playlist and the row is its
			// current item.
			case 16:  // Pause if playing this list
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSameAs(servicePlaylist) && playlist.isCurrent(itemIndex)) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio354674.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:  // Stop if playing this list
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSameAs(servicePlaylist) && playlist.isCurrent(itemIndex)) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Audio354674.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// For the service's current item it also seeks to 0. For any other row only the cached
			// progress is reset, which needs the cache service. The list redraws only when
			// something changed.
			case 18:  // Reset position
				if (audioService != null && playlist != null) {
					boolean playlistUpdated = false;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSameAs(servicePlaylist) && playlist.isCurrent(itemIndex)) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						}
						playlistUpdated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						playlistUpdated = true;
					}
					if (playlistUpdated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletion goes to the bound cache service, or as a DELETE intent when it is not
			// bound.
			case 19:  // Remove from storage
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						} else {

							// Cache service not bound: send the delete request as an intent

							Intent cacheIntent = new Intent("com.galnevex.btsfakelovemv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.galnevex.btsfakelovemv.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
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
	 * Dialog 2 keeps its view and dialog in fields for onPrepareDialog, onSaveInstanceState and
	 * refreshTrackInfoView, and closing it either way clears showingTrackInfo. Dialog 3 is an
	 * indeterminate progress dialog whose cancel stops a running fetch and removes the dialog, so
	 * it is created anew next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:  // Track info
				trackInfoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoDialogView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int button) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				trackInfoDialog = dialog;
				return dialog;
			case 3:  // Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Each optional section (artist, album, year, stream status, description) shows its
		// heading, underline and text only when its field is non-empty. The title falls back to
		// track_has_no_title.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:  // Track info
				if (showingTrackInfo && trackInfoDialogView != null) {
					TextView titleText = (TextView) trackInfoDialogView.findViewById(R.id.title_text);
					if (titleText != null) {
						String title = trackInfoTitle;
						if (title == null || title.length() == 0) {
							title = getString(R.string.track_has_no_title);
						}
						titleText.setText(title);
					}
					View artistHeading = trackInfoDialogView.findViewById(R.id.artist_heading);
					View artistUnderline = trackInfoDialogView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoDialogView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistUnderline != null) {
							artistUnderline.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistUnderline != null) {
							artistUnderline.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoDialogView.findViewById(R.id.album_heading);
					View albumUnderline = trackInfoDialogView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoDialogView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumUnderline != null) {
							albumUnderline.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumUnderline != null) {
							albumUnderline.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoDialogView.findViewById(R.id.year_heading);
					View yearUnderline = trackInfoDialogView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoDialogView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearUnderline != null) {
							yearUnderline.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearUnderline != null) {
							yearUnderline.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoDialogView.findViewById(R.id.shoutcast_heading);
					View shoutcastUnderline = trackInfoDialogView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoDialogView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastUnderline != null) {
							shoutcastUnderline.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastUnderline != null) {
							shoutcastUnderline.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoDialogView.findViewById(R.id.description_heading);
					View descriptionUnderline = trackInfoDialogView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoDialogView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionUnderline != null) {
							descriptionUnderline.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoDialogView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the saved scroll is applied after the new text is laid
								// out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionUnderline != null) {
							descriptionUnderline.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:  // Getting track info
				AudioItem item = pendingTrackItem;
				if (item != null) {
					// Live streams fetch remote metadata unless the uri equals lastBadStreamUri; in
					// that case the dialog is shown without stream data. Other items read metadata
					// from an asset or a local file.
					if (item.type.isLive()) {
						if (differsFromLastBadStream(item.uri)) {
							pendingTrackItem = item;
							TrackInfoListener listener = new TrackInfoListener(this, item);
							RemoteMetadataTask trackInfoLoader = new RemoteMetadataTask(listener);
							this.trackInfoLoader = trackInfoLoader;
							trackInfoLoader.execute(item.uri);
						} else {
							// Show the track info dialog without stream metadata
							handler.post(new ShowTrackInfoTask(this, item));
						}
					} else {
						pendingTrackItem = item;

						TrackDetailsCallback listener = new TrackDetailsCallback(this, item);
						if (item.isAsset()) {
							AssetMetadataTask trackInfoLoader = new AssetMetadataTask(listener);
							this.trackInfoLoader = trackInfoLoader;
							try {
								String itemUri = item.uri;
								String folder = playlist.folder;
								// The asset path joins the playlist folder and the item uri:
								// folder "F" and uri "a.mp3" give "F/a.mp3", and an empty folder
								// gives "a.mp3".
								String filename = (folder != null && !"".equals(folder) ? folder + "/" + itemUri : itemUri);
								trackInfoLoader.execute(getAssets().openFd(filename));
							}
							catch (IOException e) {
								// If the asset cannot be opened, the fetch is abandoned and an
								// error task is posted.
								e.printStackTrace();
								this.trackInfoLoader = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new TrackInfoErrorTask(this));
								}
							}

						} else {
							LocalMetadataTask trackInfoLoader = new LocalMetadataTask(listener);
							this.trackInfoLoader = trackInfoLoader;
							trackInfoLoader.execute(item.uri);
						}
					}
				} else {
					// A null pending item closes the progress dialog and shows an error toast
					// through the handler.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(3);
								showToast(getString(R.string.error_could_not_get_selected_item));
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Cancels a running fetch and drops the service reference, so later code sees no service.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share is shown as an action with its icon unless disabled. The refresh item is kept only
	 * when needRefreshAction is set, and a spinner parked earlier starts now. Otherwise
	 * refreshMenuItem is null and spinner requests keep waiting.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (!shareActionEnabled) {
			menu.removeItem(R.id.share);
		} else {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * The pending item is saved only when non-null, so onCreate can tell a fetch was running. The
	 * scroll offset is read from the live dialog only while it shows; otherwise it is not saved
	 * and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (pendingTrackItem != null) {
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		state.putString("LastBad7Html", lastBadStreamUri);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoDialogView != null) {
				View view = trackInfoDialogView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					state.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Each result clears the pending request; a granted request first runs setAsSound with
	 * pendingItemIndex. An empty grantResults, as for an interrupted prompt, counts as denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Only expandable playlists refresh on return: an EXPANDED status re-runs the expansion, and
	 * SAVED reloads the file with the 24-hour value.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio354674_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Binds with the START action so onServiceConnected can fill the player bar, and registers
	 * each receiver once, since onStop nulls them. It then draws the bar from whatever service
	 * reference remains.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.galnevex.btsfakelovemv.audio.action.START", null, Audio354674.this, AudioService.class);
			intent.putExtra("com.galnevex.btsfakelovemv.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galnevex.btsfakelovemv.broadcast.STATE_CHANGED");
			filter.addAction("com.galnevex.btsfakelovemv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galnevex.btsfakelovemv.broadcast.POSITION_CHANGED");
			filter.addAction("com.galnevex.btsfakelovemv.broadcast.TRACK_CHANGED");
			filter.addAction("com.galnevex.btsfakelovemv.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio354674.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galnevex.btsfakelovemv.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galnevex.btsfakelovemv.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio354674.SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galnevex.btsfakelovemv.Audio354674.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galnevex.btsfakelovemv.Audio354674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galnevex.btsfakelovemv.Audio354674.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galnevex.btsfakelovemv.Audio354674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galnevex.btsfakelovemv.Audio354674.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio354674.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, then cancels cache work,
	 * unbinds and unregisters the receivers. View references are dropped so the next start looks
	 * them up again.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		if (playlistExpandable) {
			if (!Audio354674_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;

		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu with group ids matching onContextItemSelected and the track index as
	 * item id. An invalid index adds nothing, track info needs a real item, and the ringtone entry
	 * appears only on phone-capable devices.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index) {

		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		AudioItem item = playlist.getItem(index);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && isPhoneCapable()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}
}
