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
 * Audio screen 352967: its track list with player controls, options menu and track menu, played
 * by AudioService and kept by Audio352967_PlaylistManager.
 */
public class Audio352967 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
  private int toolbarColor;

  private int displayRotation = -1;

  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  int appLabelId = -1;

  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private boolean cacheBound;

  private AudioService audioService;
  private AudioCacheService cacheService;
  private AudioCacheApi cacheBinding;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  private String statusText;
  private int primaryTint = 0xDFFFFFFF;
  private int secondaryTint = 0xDFFFFFFF;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  private PlayerType playerType = PlayerType.STREAM;

  private boolean blinkVisible = false;
  private final Handler handler = new Handler();

  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  private static boolean enabled = true;

  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;
  AudioItem trackInfoItem;
  volatile String lastBadStreamUri;
  MetadataTask trackInfoTask;

  private CacheSyncTask cacheSyncTask;

  private static final String PREFS_NAME = "com.galnevex.btsfakelovemv.AudioActivity";
  private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String REPEAT_MODE = "REPEAT_MODE";

  /**
   * These values serve both as runtime permission request codes and as pendingRequestCode values.
   */
  private static final int PENDING_REQUEST_RINGTONE = 1;
  private static final int PENDING_REQUEST_NOTIFICATION = 2;
  private static final int PENDING_REQUEST_ALARM = 3;
  /**
   * Activity result code for the write-settings screen, kept apart from the permission codes.
   */
  private static final int PENDING_REQUEST_WRITE_SETTINGS = 50;

  private static final int MENU_BASE_ITEM_ID = -1;
  /**
   * Group ids select the action in onContextItemSelected, so each must be unique.
   */
  private static final int RINGTONE_MENU_GROUP_ID = 1;
  private static final int NOTIFICATION_MENU_GROUP_ID = 2;
  private static final int ALARM_MENU_GROUP_ID = 3;
  private static final int SHARE_MENU_GROUP_ID = 4;
  private static final int TRACK_INFO_MENU_GROUP_ID = 6;
  private static final int PLAY_TRACK_MENU_GROUP_ID = 14;
  private static final int PLAY_TRACK_ALTERNATE_MENU_GROUP_ID = 15;
  private static final int PAUSE_TRACK_MENU_GROUP_ID = 16;
  private static final int STOP_TRACK_MENU_GROUP_ID = 17;
  private static final int REWIND_TRACK_MENU_GROUP_ID = 18;
  private static final int CACHE_MENU_GROUP_ID = 11;
  private static final int DOWNLOAD_MENU_GROUP_ID = 12;
  private static final int CANCEL_DOWNLOAD_MENU_GROUP_ID = 13;
  private static final int DELETE_CACHE_MENU_GROUP_ID = 19;

  /**
   * -1 means no permission request is waiting; it is always set and cleared together with
   * pendingItemIndex.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;

  private Playlist playlist;
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;

  private Toast toast = null;

  private boolean retainingConfig;

  private boolean autoPlayFirst;
  /**
   * Row to play once both the list and the service are ready, taken from the AutoPlayTrack extra;
   * -1 means none.
   */
  private int autoPlayTrack = -1;

  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareMenuItemShown = true;
  private boolean playlistExpandable;

  private MenuItem refreshItem;
  private boolean needRefreshAction;
  private boolean startProgressWhenReady;

  // Blinks the elapsed time while playback is paused.
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      // Each tick applies the current flag and then flips it, so the view alternates between
      // visible and invisible. stopBlinking forces it visible again.
      if(currentTimeView != null) {
        if(blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Updates the seek bar and elapsed time once, then reposts itself every 1000 ms only while the
   * service is playing, so pausing or stopping ends the loop. A position of -1 means none is known
   * and is shown as 0:00.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if(audioService != null) {
        if(seekBar != null) {
          int position = audioService.getPosition();
          if(position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if(audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
      }
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      cacheBound = true;
      cacheService.loadCache("audio_cache.dat");
      cacheService.preload(CACHE_FILE);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      cacheBinding = null;
    }
  };

  /**
   * Called from the metadata callbacks. It clears the pending task, then posts the switch from the
   * wait dialog to the info dialog.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    trackInfoItem = null;
    if(handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          differsFromLastBadStream(item.uri);
        }
      });
    }
  }

  /**
   * Clears the dialog fields before a new result fills them.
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
   * Ends the fetch, so onSaveInstanceState keeps the filled fields instead of the pending item.
   */
  void endTrackInfoFetch() {
    trackInfoTask = null;
    trackInfoItem = null;
  }

  /**
   * A new result opens dialog 2 scrolled to the top; onPrepareDialog fills its views.
   */
  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  /**
   * Fills the dialog fields. Example: an item titled Radio with song title Tune gives "Radio", two
   * line breaks, then "Tune". Artist, album and year are cleared; without stream info only the
   * item's title and description remain.
   */
  private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
    String metadataText;
    if(info != null && info != ShoutcastInfo.empty()) {
      String newline = System.getProperty("line.separator");
      trackInfoTitle = (info.getSongTitle().length() > 0) ?
          item.title + newline + newline + info.getSongTitle() : item.title;

      StringBuilder metadata = new StringBuilder();
      // A status of 0 reads as offline and any other value as online.
      metadata.append(getString((info.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
      metadata.append(newline);
      metadata.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
      metadata.append(newline);
      metadata.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
      metadata.append(newline);
      metadata.append(getString(R.string.metadata_max_listeners, info.maxListeners));
      metadata.append(newline);
      metadata.append(getString(R.string.metadata_bitrate, info.bitrate));

      metadataText = metadata.toString();
    }
    else {
      trackInfoTitle = item.title;
      metadataText = "";
    }
    trackInfoShoutcast = metadataText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Applies the mode to both the displayed list and the service's list, updates the icon, then
   * persists the mode.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessageOverride) {
    if(playlist != null) {
      playlist.shuffleMode = mode;
      if(mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist actualPlaylist = null;
    if(audioService != null) {
      actualPlaylist = audioService.getPlaylist();
    }
    if(actualPlaylist != null) {
      actualPlaylist.shuffleMode = mode;
      if(mode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's list is reshuffled only if it does not already share the displayed list's
        // order, so one shared list is not shuffled twice.
        boolean newShuffle = (playlist != null) ? !actualPlaylist.isSameOrderAs(playlist) : true;
        if(newShuffle) {
          actualPlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences prefs = getPrefs();
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString(PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }
    if(toastMessageOverride != null && toastMessageOverride.length() > 0) {
      showToast(toastMessageOverride);
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if(shuffleButton != null) {
      int color;
      switch(mode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryTint;
          break;
        case SHUFFLE:
          color = primaryTint;
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessageOverride) {
    if(audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if(playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences prefs = getPrefs();
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString(REPEAT_MODE, mode.name());
        editor.commit();
      }
    }
    if(toastMessageOverride != null && toastMessageOverride.length() > 0) {
      showToast(toastMessageOverride);
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if(repeatButton != null) {
      int color;
      switch(mode) {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = secondaryTint;
          break;
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = primaryTint;
          break;
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
          color = primaryTint;
          break;
        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * A missing TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE counts as
   * none.
   */
  private boolean hasPhoneService() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, onClickListener)
      .setNegativeButton(android.R.string.cancel, onClickListener)
      .setOnCancelListener(onCancelListener)
      .create()
      .show();
  }

  /**
   * Asks the user to open the system write-settings screen for this package. The request and the
   * row are kept in pendingRequestCode and pendingItemIndex so onActivityResult can resume;
   * declining or cancelling resets both to -1.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingItemIndex = position;
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int button) {
        switch(button) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.galnevex.btsfakelovemv"));
            startActivityForResult(intent, PENDING_REQUEST_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingItemIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
  }

  /**
   * Below API 23 there is no runtime check, so this returns true there.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * This is the step after write-settings access: it needs storage write permission before it
   * hands off to setPlaylistItemAs. When the permission is missing it returns early, and
   * onRequestPermissionsResult finishes the job.
   */
  private void setRingtoneWithPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingItemIndex = position;
    if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // A rationale dialog comes first when Android reports that the user declined before. Its
      // request then uses pendingRequestCode as the request code.
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int button) {
            switch(button) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio352967.this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
      }
      else {
        ActivityCompat.requestPermissions(this,
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
      return;
    }
    switch(requestCode) {
      case PENDING_REQUEST_RINGTONE:
        setPlaylistItemAs(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case PENDING_REQUEST_NOTIFICATION:
        setPlaylistItemAs(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case PENDING_REQUEST_ALARM:
        setPlaylistItemAs(position, RingtoneManager.TYPE_ALARM);
        break;
    }
    // -1 in either field means no request is pending.
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch(requestCode) {
      case PENDING_REQUEST_RINGTONE:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setPlaylistItemAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case PENDING_REQUEST_NOTIFICATION:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setPlaylistItemAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case PENDING_REQUEST_ALARM:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setPlaylistItemAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch(requestCode) {
      // Back from the write-settings screen, the permission is checked again because the result
      // code does not say whether it was granted. If it was granted and a request is pending, the
      // storage step runs with the saved row.
      case PENDING_REQUEST_WRITE_SETTINGS:
        if(canWriteSettings() ) {
          if(pendingRequestCode != -1 && pendingItemIndex != -1) {
            setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
          }
        }
        else {
          pendingRequestCode = -1;
          pendingItemIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Needs mounted external storage and a valid row. Live streams cannot be set, and a ringtone is
   * refused on devices without telephony. The work itself runs in SetRingtoneService.
   */
  private void setPlaylistItemAs(int position, int setRingtoneType) {
    String state = Environment.getExternalStorageState();
    if(Environment.MEDIA_MOUNTED.equals(state)) {
      AudioItem item = null;
      if(playlist != null) {
        if(playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if(item != null) {
          if(item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(setRingtoneType)), Toast.LENGTH_LONG).show();
          }
          else if(!hasPhoneService() && setRingtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.galnevex.btsfakelovemv.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.galnevex.btsfakelovemv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.galnevex.btsfakelovemv.SetRingtoneService.RINGTONE_TYPE", setRingtoneType);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(setRingtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types used here are accepted; any other type throws.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resId;
    switch(ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.galnevex.btsfakelovemv.SetRingtoneService.RINGTONE_SET".equals(action)) {

      }
      else if("com.galnevex.btsfakelovemv.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

  /**
   * Reacts to the service's local broadcasts. Every broadcast is ignored unless the displayed
   * playlist is the one the service is playing.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!isPlaylistPlaying()) {
        return;
      }
      if("com.galnevex.btsfakelovemv.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.galnevex.btsfakelovemv.extra.STATE");
        intent.getIntExtra("com.galnevex.btsfakelovemv.extra.PLAYER_TYPE", 0);
        // valueOf throws if the state extra is missing or not a known state.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch(state) {
          case Preparing:
            if(audioService != null) {
              setTrackTitle(audioService.getTrackTitle());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if(seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            // The title is cleared only when it does not already show the no-track text.
            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        // Rows show per-track state, so they are redrawn after every state change; recycler is
        // expected to be set.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if("com.galnevex.btsfakelovemv.broadcast.POSITION_CHANGED".equals(action)) {
        if(seekBar != null) {
          int position = intent.getIntExtra("com.galnevex.btsfakelovemv.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if("com.galnevex.btsfakelovemv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.galnevex.btsfakelovemv.extra.NOW_PLAYING_TEXT");
        if(nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else {
          // While the service is stopped, new text blanks the title unless the title already shows
          // no-track.
          if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      }
      else if("com.galnevex.btsfakelovemv.broadcast.TRACK_CHANGED".equals(action)) {

      }
      else if("com.galnevex.btsfakelovemv.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.galnevex.btsfakelovemv.extra.ERROR_MESSAGE");
        if(errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * False while the cache service is unbound or the path is null or empty.
   */
  private boolean isCachedFileAvailable(String path) {
    return cacheService != null && path != null && path.length() > 0
        && new File(cacheService.getCachePath(path)).exists();
  }

  /**
   * Background pass that reconciles each playlist row's cache record with the files on disk and
   * with what the service is playing. It returns true when any record changed, so the list redraws
   * once at the end rather than once per row.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio352967 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      // Reads the activity's fields from the background thread, so the activity field must be set
      // before execute is called.
      Playlist currentPlaylist = activity.playlist;
      boolean playlistChanged = false;
      if(currentPlaylist != null && activity.cacheService != null) {
        boolean cacheSettingEnabled = CachePolicy.isCacheEnabled();
        boolean retryEnabled = CachePolicy.isQueueEnabled();
        if(activity.audioService != null) {
          // When the service plays a different playlist, nowPlayingItem is the empty item, and
          // every later use of sameTrackPlaying is also gated on displayedPlaylistPlaying.
          boolean displayedPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem nowPlayingItem = displayedPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int playlistSize = activity.playlist.size();
          // isCancelled is checked before each row, so the cancel in onStop ends the pass between
          // rows.
          for(int i = 0; i < playlistSize && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if(item != null) {
              String fromUri = item.uri;
              boolean sameTrackPlaying = item.matches(nowPlayingItem);
              if(activity.cacheService.hasCacheItem(fromUri)) {
                CacheItem cacheInfo = activity.cacheService.getCacheItem(fromUri);
                if(cacheInfo.downloaded) {
                  // A cached flag survives only while caching is enabled and the file still exists
                  // at the recorded path; otherwise it is cleared.
                  if(!(cacheSettingEnabled && activity.isCachedFileAvailable(cacheInfo.path))) {
                    activity.cacheService.setDownloaded(fromUri, false);
                    playlistChanged = true;
                  }
                }
                else if(cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                  if(cacheSettingEnabled && activity.isCachedFileAvailable(cacheInfo.path)) {
                    activity.cacheService.setDownloaded(fromUri, true);
                  }
                  else {
                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                  playlistChanged = true;
                }

                CacheItem.CacheState state = cacheInfo.state;
                // Queued rows are sent to the downloader again only when retry is on, and never
                // for live streams or rows that are not cacheable.
                if(retryEnabled && state == CacheItem.CacheState.QUEUED) {
                  if(item.isDownloadable() && !item.type.isLive()) {
                    activity.cacheService.startDownload(item.uri);
                  }
                }
                else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!displayedPlaylistPlaying || !sameTrackPlaying)) {
                  activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                  playlistChanged = true;
                }
              }
              // The service's current track is re-marked from the live player state. A track that
              // is neither playing nor paused keeps its record.
              if(displayedPlaylistPlaying && sameTrackPlaying) {
                if(activity.audioService.isPlaying()) {
                  boolean streaming = activity.audioService.isStreaming();
                  activity.cacheService.setStatus(fromUri, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                  playlistChanged = true;
                }
                else if(activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                  playlistChanged = true;
                }
              }
            }
          }
        }
        else {
          // no audio service: only check that cached files still exist
          int playlistSize = activity.playlist.size();
          for(int i = 0; i < playlistSize && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if(item != null) {
              String fromUri = item.uri;
              if(activity.cacheService.hasCacheItem(fromUri)) {
                CacheItem cacheInfo = activity.cacheService.getCacheItem(fromUri);
                if(cacheInfo.downloaded) {
                  if(!(cacheSettingEnabled && activity.isCachedFileAvailable(cacheInfo.path))) {
                    activity.cacheService.setDownloaded(fromUri, false);
                    playlistChanged = true;
                  }
                }
                else if(cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                  if(cacheSettingEnabled && activity.isCachedFileAvailable(cacheInfo.path)) {
                    activity.cacheService.setDownloaded(fromUri, true);
                  }
                  else {
                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                  playlistChanged = true;
                }
              }
            }
          }
        }
      }
      // The boxed result is read back in onPostExecute. It is false when there is no playlist or
      // the cache service is unbound.
      return Boolean.valueOf(playlistChanged);
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean playlistChanged = (Boolean)result;
      // A cancelled task never touches the adapter, because the activity may already be stopped.
      if(!isCancelled() && playlistChanged && activity.recycler != null) {
        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {

    }
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.check(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio352967_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private void setTrackTitle(String nowPlaying) {
    statusText = nowPlaying;
    if(trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if(trackTitleView != null) {
      trackTitleView.setText(nowPlaying);
    }
  }

  private void setTotalTimeText(String totalTime) {
    if(totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if(totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  private void setCurrentTimeText(String elapsedTime) {
    if(currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if(currentTimeView != null) {
      currentTimeView.setText(elapsedTime);
    }
  }

  private void resetSeekBar() {
    if(seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if(seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Exactly one of play and pause is visible. Pause appears only while playing and only when the
   * displayed playlist is the one in the service.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlaylistPlaying();
    if(playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if(playButton != null) {
      if(showPause) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if(pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if(pauseButton != null) {
      if(showPause) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * PLAYLIST_CACHE_FILE is the playlist manager's file. CACHE_FILE is loaded by the cache service
   * when it connects.
   */
  private static final String PLAYLIST_CACHE_FILE = "Audio352967_playlist.json";
  private static final String CACHE_FILE = "Audio352967_cache.dat";

  private void loadPlaylistFromCache(long maxAge) {
    Intent intent = new Intent("com.galnevex.btsfakelovemv.Audio352967.PlaylistManager.action.LOAD", null, this, Audio352967_PlaylistManager.class);
    intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", Audio352967.PLAYLIST_CACHE_FILE);
    intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * The builder reaches the manager through a static setter, so setPlaylist must be called before
   * the service starts. The manager is told to save the result to PLAYLIST_CACHE_FILE.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.galnevex.btsfakelovemv.Audio352967.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio352967_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Audio352967/playlist_823929_702461_352967";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClass = getClass().getName();
    Audio352967_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio352967_track_files);
    intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio352967_track_titles);
    intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio352967_track_descriptions);
    intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio352967_track_types);
    intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", Audio352967.PLAYLIST_CACHE_FILE);
    intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Attaches or updates the adapter, restores the saved scroll row and runs any pending auto-play.
   * It does nothing until onCreate has set recycler.
   */
  private void refreshPlaylistView() {
    if(recycler == null) {
      return;
    }
    if(recycler.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio352967);
      recycler.setAdapter(adapter);
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
      if(adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if(prefs != null) {
      final String LAST_POSITION = "listIndex";
      // Same "listIndex" key that savePlaylistState writes. It lives in the activity's own
      // preferences, separate from getPrefs().
      int listPosition = prefs.getInt(LAST_POSITION, 0);
      if(layoutManager != null) {
        layoutManager.scrollToPosition(listPosition);
      }
    }
    // Auto-play needs both a playlist and a bound service; if the service is not bound yet,
    // playerConnection handles it on connect.
    if(playlist != null && audioService != null) {
      if(autoPlayTrack >= 0) {
        boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
        // Playback starts only if the service is stopped or paused on another playlist. Active
        // playback, and a paused track of this playlist, are never interrupted.
        if(audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if(autoPlayFirst) {
        boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
        if(audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
          playTrackAt(0);
        }
      }
      else {
        return;
      }
      autoPlayFirst = false;
    }
  }

  private static final String PLAYLIST_STATE = "playerState";
  private static final String CURRENT_TRACK = "currentTrack";

  /**
   * Stores the first fully visible row (0 when there is none), plus the playlist's state and
   * current index, in the activity's own preferences. Runs in onPause and before a refresh.
   */
  private void savePlaylistState() {
    if(layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if(listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if(settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if(editor != null) {
          final String LAST_POSITION = "listIndex";
          editor.putInt(LAST_POSITION, listIndex);
          if(playlist != null) {
            editor.putString(PLAYLIST_STATE, playlist.playbackState.name());
            editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private SharedPreferences getPrefs() {
    return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  }

  /**
   * Preferences take priority, with SEQUENTIAL as the default. valueOf throws if a stored name no
   * longer matches a constant. The playlist and service fallbacks are reached only when getPrefs()
   * returns null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode mode = (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.
        getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    if(mode == null)  {
      mode = (playlist != null) ? playlist.shuffleMode : (audioService != null) ?
          audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Same rules as getShuffleMode, with OFF as the default.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode mode = (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.
        getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    if(mode == null)  {
      mode = (playlist != null) ? playlist.repeatMode : (audioService != null) ?
          audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  private boolean isPlaylistPlaying() {
    return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Handles the playlist manager's load, expand, save and error broadcasts. It is registered in
   * onStart and removed in onStop, so results that arrive while stopped are missed; onRestart asks
   * again from the saved status.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.galnevex.btsfakelovemv.Audio352967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced. A service with no playlist counts as playing this
        // one, so it is handed the loaded list.
        boolean serviceReplace = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        // Modes come from preferences, so the user's current choice overrides whatever was saved
        // with the playlist.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio352967_PlaylistManager.getCurrentPlaylist();
        if(loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergeLoadedPlaylist(playlist);
          refreshPlaylistView();
          updateModeIcons();
          // Writes the loaded list back through the manager. The expanded branch below skips this
          // because expandPlaylist already asks the manager to save after expanding.
          savePlaylist();
          if(serviceReplace) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          refreshPlaybackUi();
          // refreshPlaybackUi never starts the blink, so a paused service needs it started here.
          if(audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      }
      else if("com.galnevex.btsfakelovemv.Audio352967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable cached playlist was found, so it is built again by expanding.
        expandPlaylist();
      }
      else if("com.galnevex.btsfakelovemv.Audio352967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean serviceReplace = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio352967_PlaylistManager.getCurrentPlaylist();
        if(loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergeLoadedPlaylist(playlist);
          refreshPlaylistView();
          updateModeIcons();
          if(serviceReplace) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        // The spinner stops even when the manager returned no playlist.
        stopRefreshAnimation();
      }
      else if("com.galnevex.btsfakelovemv.Audio352967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      }
      else if("com.galnevex.btsfakelovemv.Audio352967.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.STATUS");
        if(status != null) {
          PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
          switch(errorStatus) {
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              // Only an expand failure ends the refresh animation; load and save failures leave
              // the screen as it is.
              stopRefreshAnimation();
              break;
            case ERROR_SAVING:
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
   * Before the options menu exists there is no item to animate, so the request is remembered and
   * onCreateOptionsMenu starts it.
   */
  private void startRefreshAnimation() {
    if(refreshItem != null) {
      refreshItem.setActionView(R.layout.refresh_progress);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if(refreshItem != null) {
      refreshItem.setActionView(null);
    }
    startProgressWhenReady = false;
  }

  // Carries the current track and playback state of the service's playlist over to a newly loaded one.
  private void mergeLoadedPlaylist(Playlist otherPlaylist) {
    if(audioService != null && otherPlaylist != null) {
      Playlist actualPlaylist = audioService.getPlaylist();
      if(actualPlaylist != null) {
        Playlist.checkConsistency();
        // If the service is not playing the displayed playlist, the new list is taken only when it
        // is the same playlist. Any other playlist keeps playing untouched.
        if(!actualPlaylist.matches(playlist)) {
          if(!actualPlaylist.isSameAs(otherPlaylist)) {
            return;
          }
          // The service's current index is trusted only while it still points at the item being
          // played. Otherwise the playing item is looked up in the new list, first as an item and
          // then by uri.
          int index = actualPlaylist.getCurrentIndex();
          if(index == -1 || !AudioItem.areSame(actualPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem playingItem = audioService.getCurrentItem();
            if(playingItem != null) {
              index = otherPlaylist.indexOf(playingItem);
              if(index == -1) {
                index = otherPlaylist.indexOfUri(playingItem.uri);
              }
            }
            else {
              index = -1;
            }
          }
          // An index that was not found (-1) leaves the new list's current index unchanged.
          if(otherPlaylist.isValidIndex(index)) {
            otherPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's state onto the new list, which savePlaylistState later persists.
        otherPlaylist.playbackState = audioService.getState();
      }
      // Also reached when the service had no playlist, so the loaded list becomes the service's.
      audioService.setPlaylist(otherPlaylist);
      audioService.resumePosition = 0;
    }
  }

  private void startBlinking() {
    if(blinker != null) {
      blinker.start();
    }
  }

  private void stopBlinking() {
    if((blinker != null) && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Same static hand-off as expandPlaylist: the playlist is set before the save intent starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.galnevex.btsfakelovemv.Audio352967.PlaylistManager.action.SAVE", null, this, Audio352967_PlaylistManager.class);
    intent.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", Audio352967.PLAYLIST_CACHE_FILE);
    Audio352967_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Rebuilds the player controls from the service. seekBar is looked up on every call because
   * onStop drops the reference.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if(seekBar != null) {
      if(audioService != null && isPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if(audioService.hasTrack()) {
          // Max is set before progress so the position falls within the bar's range.
          seekBar.setMax(audioService.getDuration());
          // A title that came from a broadcast is kept. A new one is filled in only when none is
          // shown or it is the no-track text.
          if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getTrackTitle());
          }
          int elapsedTime = audioService.getPosition();
          String elapsedText;
          if(elapsedTime != -1) {
            seekBar.setProgress(elapsedTime);
            elapsedText = TimeFormatter.format(elapsedTime);
          }
          else {
            seekBar.setProgress(0);
            elapsedText = "0:00";
          }
          setCurrentTimeText(elapsedText);
          int duration = audioService.getDuration();
          setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
          // Starts the progress loop, which stops by itself once playback is no longer running.
          if(audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
            // Only user drags seek, and only while this playlist is the one playing; setProgress
            // calls from code are ignored.
            if(fromUser && (audioService != null)) {
              if(isPlaylistPlaying()) {
                audioService.seekTo(position);
              }
              setCurrentTimeText(TimeFormatter.format(position));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {

          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {

          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        // With no service, or with another playlist playing, the controls are reset and disabled.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Marks the row current, hands the playlist to the service and starts playback at that index. If
   * the service is not bound yet it is bound here, and the screen refreshes on connect.
   */
  private void playTrackAt(int index) {
    if(playlist != null) {
      playlist.setCurrentIndex(index);
    }
    // The current index has already moved even if the adapter yields no item, in which case
    // nothing starts.
    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
    AudioItem selectedItem = (adapter != null) ? adapter.getItem(index) : null;
    if(selectedItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.galnevex.btsfakelovemv.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropped so that setTrackTitle looks the view up again.
      trackTitleView = null;
      if(!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Connection to the player service. Auto-play requests that arrived before the service was bound
   * run in onServiceConnected.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      serviceBound = true;
      refreshPlaybackUi();
      if(audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if(playlist != null && audioService != null) {
        Playlist actualPlaylist = audioService.getPlaylist();
        // A service with no playlist, or an empty one, takes the displayed playlist without
        // auto-playing it.
        if(actualPlaylist == null || actualPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setAutoPlay(false);
        }
        else if(playlist.isSameAs(actualPlaylist)) {
          playlist = actualPlaylist;
          audioService.resumePosition = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
          if(adapter != null) {
            adapter.setPlaylist(actualPlaylist);
          }
        }
        // autoPlayTrack takes precedence over autoPlayFirst, and both are one-shot. Unlike
        // refreshPlaylistView, playback starts here whatever the service is doing.
        if(autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        }
        else if(autoPlayFirst) {
          playTrackAt(0);
          autoPlayFirst = false;
        }
      }
      updateModeIcons();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio352967_activity_title);
    ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
    if(musicStub != null) {
      musicStub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the id declared in the inflated layout instead of overriding it.
      musicStub.setInflatedId(View.NO_ID);
      if(musicStub.inflate() == null) {
        musicStub.setVisibility(View.GONE);
      }
    }
    if(playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if(playButton != null) {
      playButton.setOnClickListener(this);
    }
    if(pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if(pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if(prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if(nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shufflePlayListButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if(shufflePlayListButton != null) {
      shufflePlayListButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if(repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recycler = (RecyclerView)findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    if(appLabelId == -1) {
      appLabelId = AppNameResolver.getDefaultNameId(this);
    }

    Intent startupIntent = getIntent();
    autoPlayFirst = false;

    boolean refreshingTrackInfo = false;
    if(savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if(trackInfoItem != null) {
        refreshingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if(statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    if(startupIntent != null) {
      autoPlayTrack = startupIntent.getIntExtra("AutoPlayTrack", -1);
      startupIntent.getBooleanExtra("fromNotification", false);
    }

    // While the playlist manager is busy, no new load is started and its broadcast delivers the
    // result.
    if(!Audio352967_PlaylistManager.isBusyLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio352967_track_types, R.array.Audio352967_track_files);
      if(playlistExpandable) {
        needRefreshAction = true;
        // A cached playlist may be up to 24 * 3600 * 1000 = 86,400,000 ms (one day) old. When the
        // track info dialog is showing or being fetched, 0 is passed instead.
        long maxCacheAge = 0L;
        if(!showingTrackInfo && !refreshingTrackInfo) {
          maxCacheAge = 24 * 3600 * 1000L;
        }
        loadPlaylistFromCache(maxCacheAge);
      }
      else {
        // A playlist that is not expandable is built straight from the resource arrays, with no
        // service round trip.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio352967/playlist_823929_702461_352967";
        builder = builder.fromResources(this, R.array.Audio352967_track_files, R.array.Audio352967_track_titles, R.array.Audio352967_track_descriptions, R.array.Audio352967_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        playlist = builder.build();
        refreshPlaylistView();
      }
    }
    else {
      // After a configuration change the saved flags are kept; on a fresh start they are derived
      // again.
      if(savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio352967_track_types, R.array.Audio352967_track_files);
        needRefreshAction = playlistExpandable;
      }
      if(Audio352967_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if(display != null) {
      displayRotation = display.getRotation();
    }
    // -1 means there is no palette swatch yet, so the tints come from the toolbar theme.
    applyThemeColors(-1);
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  /**
   * These keys must match the ones onCreate reads, including "LastBad7Html". The scroll offset is
   * written only while the info dialog is showing; otherwise onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    if(trackInfoItem != null) {
      state.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    state.putString("LastBad7Html", lastBadStreamUri);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if(showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    state.putBoolean("NeedRefreshAction", needRefreshAction);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    state.putString("StatusText", statusText);
  }

  /**
   * Binds only once: serviceBindRequested keeps a bind still waiting for onServiceConnected from
   * being repeated. Receivers are created only when absent, matching the unregister calls in
   * onStop.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if(!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent = new Intent("com.galnevex.btsfakelovemv.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.galnevex.btsfakelovemv.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if(audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.galnevex.btsfakelovemv.broadcast.STATE_CHANGED");
      filter.addAction("com.galnevex.btsfakelovemv.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.galnevex.btsfakelovemv.broadcast.POSITION_CHANGED");
      filter.addAction("com.galnevex.btsfakelovemv.broadcast.TRACK_CHANGED");
      filter.addAction("com.galnevex.btsfakelovemv.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if(audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if(setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.galnevex.btsfakelovemv.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.galnevex.btsfakelovemv.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if(setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if(playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.galnevex.btsfakelovemv.Audio352967.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.galnevex.btsfakelovemv.Audio352967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.galnevex.btsfakelovemv.Audio352967.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.galnevex.btsfakelovemv.Audio352967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.galnevex.btsfakelovemv.Audio352967.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if(playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    refreshPlaybackUi();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();
    retainingConfig = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Mirrors onStart. It saves an expandable playlist unless a save is already running, cancels the
   * sync task, unbinds, unregisters the receivers and drops cached views so they are looked up
   * again after a restart.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if(playlistExpandable && !Audio352967_PlaylistManager.isBusySaving(this)) {
      savePlaylist();
    }
    if(cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if(serviceBound || serviceBindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if(audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if(setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if(playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {
    if(trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Only for expandable playlists: a last status of EXPANDED triggers a fresh expand, and SAVED a
   * reload that accepts a cache up to 86,400,000 ms (one day) old.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if(playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio352967_PlaylistManager.readStatus(this);
      if(status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if(status == PlaylistStatus.SAVED) {
        loadPlaylistFromCache(86400000L);
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * The item id carries the row so onContextItemSelected can recover it. The ringtone entry needs
   * phone service, and a row whose item is null still gets the setting entries under a generic
   * header.
   */
  @Override
  public void onCreateTrackMenu(ContextMenu menu, int position) {
    if(playlist != null) {
      if(playlist.isValidIndex(position)) {
        AudioItem item = playlist.getItem(position);
        if(item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(TRACK_INFO_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if(ringtoneMenuEnabled && hasPhoneService()) {
          menu.add(RINGTONE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
        }
        if(notificationMenuEnabled) {
          menu.add(NOTIFICATION_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmMenuEnabled) {
          menu.add(ALARM_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(shareMenuEnabled) {
          menu.add(SHARE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  /**
   * Track context menus encode the playlist row as the item id and the action as the group id, so
   * group ids must stay distinct. MENU_BASE_ITEM_ID and unknown groups go to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    int position = item.getItemId();
    if(position != MENU_BASE_ITEM_ID) {
      int menuGroup = item.getGroupId();
      Intent intent;
      switch(menuGroup) {
        case PLAY_TRACK_MENU_GROUP_ID:
        case PLAY_TRACK_ALTERNATE_MENU_GROUP_ID:
          handled = true;
          playTrackAt(position);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        case PAUSE_TRACK_MENU_GROUP_ID:
          handled = true;
          if((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())
              && playlist.isCurrent(position)) {
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        case STOP_TRACK_MENU_GROUP_ID:
          handled = true;
          if((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())
              && playlist.isCurrent(position)) {
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        case REWIND_TRACK_MENU_GROUP_ID:
          handled = true;
          if((audioService != null) && (playlist != null)) {
            boolean rewound = false;
            // For the current track the player seeks to 0. For any other row only the stored
            // resume position is cleared, and that needs the cache service.
            if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
              audioService.resumePosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if(cacheService != null) {
                cacheService.setProgress(playlist.getUri(position), 0);
              }
              rewound = true;
            }
            else if(cacheService != null) {
              cacheService.setProgress(playlist.getUri(position), 0);
              rewound = true;
            }
            if(rewound) {
              RecyclerView.Adapter adapter = recycler.getAdapter();
              if(adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case SHARE_MENU_GROUP_ID:
          handled = true;
          String shareText = null;
          if(shareMenuEnabled) {
            if(playlist != null) {
              AudioItem actualItem = playlist.getItem(position);
              if(actualItem != null) {
                shareText = buildNowPlayingText(actualItem);
                if(shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appLabelId));
                }
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          if(shareText != null) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
          }
          break;
        case ALARM_MENU_GROUP_ID:
          handled = true;
          if(alarmMenuEnabled) {
            // Write-settings access is checked before storage permission; both paths end in
            // setPlaylistItemAs.
            if(canWriteSettings()) {
              setRingtoneWithPermission(PENDING_REQUEST_ALARM, position);
            }
            else {
              requestWriteSettingsPermission(PENDING_REQUEST_ALARM, position);
            }
          }
          break;
        case NOTIFICATION_MENU_GROUP_ID:
          handled = true;
          if(notificationMenuEnabled) {
            if(canWriteSettings()) {
              setRingtoneWithPermission(PENDING_REQUEST_NOTIFICATION, position);
            }
            else {
              requestWriteSettingsPermission(PENDING_REQUEST_NOTIFICATION, position);
            }
          }
          break;
        case RINGTONE_MENU_GROUP_ID:
          handled = true;
          if(ringtoneMenuEnabled) {
            if(canWriteSettings()) {
              setRingtoneWithPermission(PENDING_REQUEST_RINGTONE, position);
            }
            else {
              requestWriteSettingsPermission(PENDING_REQUEST_RINGTONE, position);
            }
          }
          break;
        case TRACK_INFO_MENU_GROUP_ID:
          handled = true;
          if(playlist != null) {
            AudioItem actualItem = playlist.getItem(position);
            if(actualItem != null) {
              actualItem.type.isLive();
              // The item is stored before the wait dialog opens; onPrepareDialog picks it up and
              // starts the metadata task.
              this.trackInfoItem = actualItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        case CACHE_MENU_GROUP_ID:
          handled = true;
          if(playlist != null) {
            AudioItem actualItem = playlist.getItem(position);
            if(actualItem != null && actualItem.isDownloadable() && !actualItem.type.isLive()) {
              // Builds a play intent for this row and wraps it in a PendingIntent. It goes to the
              // downloader with autoplay on.
              int playRequestId = IdGenerator.nextId();
              String episodeTitle = actualItem.title;
              intent = new Intent("com.galnevex.btsfakelovemv.audio.action.PLAY", null, this, AudioService.class);
              intent.putExtra("com.galnevex.btsfakelovemv.extra.TRACK_INDEX", position);
              intent.putExtra("com.galnevex.btsfakelovemv.extra.PLAYER_TYPE", 0);
              if(playlist != null) {
                intent.putExtra("com.galnevex.btsfakelovemv.extra.PLAYLIST_ID", playlist.id);
              }
              intent.putExtra("com.galnevex.btsfakelovemv.extra.PLAYLIST_MANAGER_PREFIX", Audio352967_PlaylistManager.getPrefix());
              if(episodeTitle != null && !episodeTitle.isEmpty()) {
                intent.putExtra("com.galnevex.btsfakelovemv.extra.TITLE", episodeTitle);
              }
              Intent loadIntent = Audio352967_PlaylistManager.createLoadIntent(this, PLAYLIST_CACHE_FILE);
              // Each PendingIntent gets its own request code from IdGenerator, so an earlier one
              // with a matching intent is not returned in its place.
              intent.putExtra("com.galnevex.btsfakelovemv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                  this, IdGenerator.nextId(), loadIntent, 0));
              PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestId, intent, 0);
              if(autoplayIntent == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                break;
              }
              // Uses the bound cache service when there is one; otherwise the same request goes to
              // AudioCacheService as a started-service intent.
              if(cacheService != null) {
                cacheService.download(actualItem.uri, false, true, autoplayIntent);
              }
              else {
                intent = new Intent("com.galnevex.btsfakelovemv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.galnevex.btsfakelovemv.extra.FROM_URI", actualItem.uri);
                intent.putExtra("com.galnevex.btsfakelovemv.extra.AUTOPLAY", true);
                intent.putExtra("com.galnevex.btsfakelovemv.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(intent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        case DOWNLOAD_MENU_GROUP_ID:
          handled = true;
          if(playlist != null) {
            AudioItem actualItem = playlist.getItem(position);
            if(actualItem != null && actualItem.isDownloadable() && !actualItem.type.isLive()) {
              if(cacheService != null) {
                cacheService.startDownload(actualItem.uri);
              }
              else {
                intent = new Intent("com.galnevex.btsfakelovemv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.galnevex.btsfakelovemv.extra.FROM_URI", actualItem.uri);
                intent.putExtra("com.galnevex.btsfakelovemv.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        case CANCEL_DOWNLOAD_MENU_GROUP_ID:
          handled = true;
          if(playlist != null) {
            if (cacheService != null) {
              AudioItem actualItem = playlist.getItem(position);
              if(actualItem != null) {
                cacheService.cancelDownload(actualItem.uri);
              }
            }
          }
          break;
        case DELETE_CACHE_MENU_GROUP_ID:
          handled = true;
          if(playlist != null) {
            AudioItem actualItem = playlist.getItem(position);
            if(actualItem != null) {
              if(cacheService != null) {
                cacheService.deleteCache(actualItem.uri);
              }
              else {
                intent = new Intent("com.galnevex.btsfakelovemv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.galnevex.btsfakelovemv.extra.FROM_URI", actualItem.uri);
                startService(intent);
              }
            }
          }
          break;
        default:
          handled = super.onContextItemSelected(item);
          break;
      }
    }
    else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Builds the share text for a track: the title, then artist, album and year in brackets when
   * present, then the uri for web items. Example: title Song, artist Band, album Live and web uri
   * u give "Song (Band, Live) u" inside R.string.listening_to. Without a title only the uri is
   * used, and a null item fills the format with an empty string.
   */
  private String buildNowPlayingText(AudioItem playingItem) {
    String audioPlayed = "";
    String bracketContent;
    if(playingItem != null) {
      if(playingItem.title != null && playingItem.title.length() > 0) {
        audioPlayed = playingItem.title;
        String artist = playingItem.artist;
        String album = playingItem.album;
        String year  = playingItem.year;
        boolean artistSet = (artist != null && artist.length() > 0);
        boolean albumSet = (album != null && album.length() > 0);
        boolean yearSet = (year != null && year.length() > 0);
        if(artistSet || albumSet || yearSet) {
          bracketContent = audioPlayed + " (";
          if(artistSet) {
            bracketContent += artist;
            if(albumSet) {
              bracketContent += ", " + album;
            }
            if(yearSet) {
              bracketContent += ", " + year;
            }
          }
          else if(albumSet){
            bracketContent += album;
            if(yearSet) {
              bracketContent += ", " + year;
            }
          }
          else {
            bracketContent += year;
          }
          audioPlayed = bracketContent + ")";
        }
        if(playingItem.isRemote()) {
          if(audioPlayed.length() > 0) {
            audioPlayed += " ";
          }
          audioPlayed += playingItem.uri;
        }
      }
      else if(playingItem.uri != null && playingItem.uri.length() > 0) {
        audioPlayed = playingItem.uri;
      }
    }
    return getString(R.string.listening_to, audioPlayed);
  }

  @Override
  public void onItemClick(int position) {
    if(position < 0) {
      return;
    }
    playTrackAt(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onClick(View view) {
    if(view != null) {
      Intent intent;
      int id = view.getId();
      if(id == R.id.play) {
        if((audioService != null)) {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.galnevex.btsfakelovemv.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.galnevex.btsfakelovemv.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if(id == R.id.pause) {
        if((audioService != null)) {
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if(id == R.id.stop) {
        if((audioService != null)) {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if(id == R.id.prev) {
        // When this playlist is not the one playing, prev and next only move the list's cursor and
        // redraw it; nothing starts playing.
        if(isPlaylistPlaying()) {
          intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if(playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if(id == R.id.next) {
        if(isPlaylistPlaying()) {
          intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if(playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if(id == R.id.indicator_shuffle) {
        if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if(id == R.id.indicator_repeat) {
        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch(repeatMode) {
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            return;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            return;
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            return;
          default:
            return;
        }
      }
    }
  }

  /**
   * Reuses one Toast so quick toggles replace the text rather than queue up.
   */
  private void showToast(String message) {
    if(message != null && message.length() > 0) {
      if(toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if(toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /* Create our menu system. */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if(shareMenuItemShown) {
      MenuItem menuItemShare = menu.findItem(R.id.share);
      if(menuItemShare != null) {
        menuItemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if(menuItemShare != null) {
          menuItemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItemShare.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // refreshItem is kept only when the refresh action is wanted. A deferred animation starts now
    // that the item exists.
    if(needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if(startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch(item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position is saved first so the rebuilt list reopens at the same row.
        savePlaylistState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if(playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if(playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if(playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        else {
          handled = false;
        }
        break;
      case R.id.share: {
        String nowPlaying = "";
        // Prefers the service's live title when a track is prepared, and otherwise the playlist's
        // current row. Falls back to the app name when nothing is known.
        if(audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getTrackTitle();
          if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, trackTitle);
          }
          AudioItem playingItem = audioService.getCurrentItem();
          if(playingItem != null && playingItem.isRemote()) {
            if(nowPlaying.length() > 0) {
              nowPlaying = nowPlaying + " ";
            }
            nowPlaying = nowPlaying + playingItem.uri;
          }
        }
        else if(playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }
        String shareText = (nowPlaying.length() == 0) ?
            getString(R.string.listening_to, AppNameResolver.getAppName(this, appLabelId)) : nowPlaying;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // handled stays false, so the shuffle items are also passed to
        // super.onOptionsItemSelected.
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if(audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch(id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater factory = LayoutInflater.from(this);
        // The view is kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState
        // can read its scroll offset.
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(Audio352967.this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the wait drops both the task and the item, so the fetch is not restarted
            // after a configuration change.
            if(trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /* Prepare a menu for being shown. */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    int selectionResourceId = 0;

    MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
    if(shuffleModeMenu != null) {
      SubMenu shuffleSubmenu = shuffleModeMenu.getSubMenu();
      if(shuffleSubmenu != null) {
        selectionResourceId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem selection = shuffleSubmenu.findItem(selectionResourceId);
        if(selection != null) {
          selection.setChecked(true);
        }
      }
    }
    MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
    if(repeatModeMenu != null) {
      SubMenu repeatSubmenu = repeatModeMenu.getSubMenu();
      if(repeatSubmenu != null) {
        switch(getRepeatMode()) {
          case ONE_TRACK:
            selectionResourceId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            selectionResourceId = R.id.repeat_mode_all;
            break;
          case OFF:
          default:
            selectionResourceId = R.id.repeat_mode_off;
            break;
        }
        MenuItem selection = repeatSubmenu.findItem(selectionResourceId);
        if(selection != null) {
          selection.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch(id) {
      case DIALOG_GETTING_TRACK_INFO:
        // Starts the metadata fetch for trackInfoItem; whichever result arrives removes the wait
        // dialog.
        final AudioItem selectedItem = trackInfoItem;
        if(selectedItem != null) {
          if(selectedItem.type.isLive()) {
            // A live stream is queried only if its uri differs from lastBadStreamUri, the last stream
            // that answered with HTML. Otherwise empty stream info is shown at once.
            if(differsFromLastBadStream(selectedItem.uri)) {
              trackInfoItem = selectedItem;
              RemoteMetadataTask.Listener listener = new Audio352967_StreamInfoListener(this, selectedItem);
              RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
              trackInfoTask = remoteTask;
              remoteTask.execute(selectedItem.uri);
            }
            else {
              showTrackInfo(selectedItem, ShoutcastInfo.empty());
            }
          }
          else {
            trackInfoItem = selectedItem;
            DialogCallback listener = new Audio352967_TrackDetailsCallback(this, selectedItem);

            if(selectedItem.isAsset()) {
              AssetMetadataTask assetTask = new AssetMetadataTask(listener);
              trackInfoTask = assetTask;
              try {
                String assetName = selectedItem.uri;
                String assetFolder = playlist.folder;
                // Example: folder music and uri a.mp3 open music/a.mp3. A null or empty folder
                // opens the uri as it is.
                String fullName = (assetFolder != null && !"".equals(assetFolder)) ?
                    assetFolder + "/" + assetName : assetName;
                assetTask.execute(getAssets().openFd(fullName));
              } catch(IOException ioe) {
                ioe.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if(handler != null) {
                  handler.post(new Audio352967_ShowTrackInfoRunnable(this, selectedItem));
                }
              }
            }
            else {
              LocalMetadataTask localTask = new LocalMetadataTask(listener);
              trackInfoTask = localTask;
              localTask.execute(selectedItem.uri);
            }
          }
        }
        else {
          // With no item to fetch, the wait dialog is removed and the failure is told.
          if(handler != null) {
            handler.post(new Audio352967_TrackInfoErrorRunnable(this));
          }
        }
        break;
      case DIALOG_TRACK_INFO:
        // Each section is shown only when its text is non-empty, and its heading, line and text
        // are toggled together.
        if(showingTrackInfo && (trackInfoView != null)) {
          TextView textField = (TextView)trackInfoView.findViewById(R.id.title_text);
          if(textField != null) {
            String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                ? trackInfoTitle : getString(R.string.track_has_no_title);
            textField.setText(title);
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          textField = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if(artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if(artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if(textField != null) {
              textField.setText(trackInfoArtist);
              textField.setVisibility(View.VISIBLE);
            }
          }
          else {
            if(artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if(artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if(textField != null) {
              textField.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          textField = (TextView)trackInfoView.findViewById(R.id.album_text);
          if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if(albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if(albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if(textField != null) {
              textField.setText(trackInfoAlbum);
              textField.setVisibility(View.VISIBLE);
            }
          }
          else {
            if(albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if(albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if(textField != null) {
              textField.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          textField = (TextView)trackInfoView.findViewById(R.id.year_text);
          if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if(yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if(yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if(textField != null) {
              textField.setText(trackInfoYear);
              textField.setVisibility(View.VISIBLE);
            }
          }
          else {
            if(yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if(yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if(textField != null) {
              textField.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          textField = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if(shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if(shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if(textField != null) {
              textField.setText(trackInfoShoutcast);
              textField.setVisibility(View.VISIBLE);
            }
          }
          else {
            if(shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if(shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if(textField != null) {
              textField.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          textField = (TextView)trackInfoView.findViewById(R.id.description_text);
          if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if(descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if(descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if(textField != null) {
              textField.setText(trackInfoDescription);
              textField.setVisibility(View.VISIBLE);
              final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if(scroll != null) {
                // Posted so the scroll happens after layout. The offset is restored only when a
                // description is present.
                scroll.post(new Runnable() {
                  @Override
                  public void run() {
                    scroll.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if(descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if(descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if(textField != null) {
              textField.setVisibility(View.GONE);
            }
          }
        }
        break;
    }
  }

  @Override
  protected void onToolbarSwatchReady(int darkMutedSwatchRgb, int darkVibrantSwatchRgb) {
    // -1 means no muted swatch, so the controls keep their background.
    if(darkMutedSwatchRgb != -1) {
      toolbarColor = darkMutedSwatchRgb;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if(musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(darkVibrantSwatchRgb);
  }

  /**
   * -1 means no palette swatch, so the primary tint falls back to the toolbar theme; if that theme
   * attribute is 0 the previous tint stays. The secondary tint is derived from the primary and
   * used for shuffle and repeat.
   */
  private void applyThemeColors(int darkVibrantSwatchRgb) {
    if(darkVibrantSwatchRgb == -1) {
      int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0) {
        primaryTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    }
    else {
      primaryTint = darkVibrantSwatchRgb;
    }
    secondaryTint = primaryTint;
    int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if(toolbarTheme != 0) {
      secondaryTint = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryTint);
    }
    ImageView playIndicator = (ImageView)findViewById(R.id.play);
    if(playIndicator != null) {
      playIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIndicator = (ImageView)findViewById(R.id.pause);
    if(pauseIndicator != null) {
      pauseIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if(titleView != null) {
      titleView.setTextColor(primaryTint);
    }
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if(currentTimeView != null) {
      currentTimeView.setTextColor(primaryTint);
    }
    ImageView prevIndicator = (ImageView)findViewById(R.id.prev);
    if(prevIndicator != null) {
      prevIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIndicator = (ImageView)findViewById(R.id.next);
    if(nextIndicator != null) {
      nextIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
    if(shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if(repeatIndicator != null) {
      repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView)findViewById(R.id.time_total);
    if(totalTimeView != null) {
      totalTimeView.setTextColor(primaryTint);
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * True for any uri other than lastBadStreamUri; a null uri gives false.
   */
  private boolean differsFromLastBadStream(String trackUri) {
    return (trackUri != null && !trackUri.equals(lastBadStreamUri));
  }
}
