/*
 * Shows one playlist in a RecyclerView above a control bar and drives its playback through a bound
 * AudioService, using action intents and fields on the bound instance. The list is built at once
 * from resource arrays or, when expandable, loaded and expanded by Audio354665_PlaylistManager,
 * whose results arrive as local broadcasts in PlaylistManagerReceiver; AudioServiceReceiver keeps
 * the seek bar, times, title and buttons in step with the service. onStart binds the service and
 * registers three receivers, and onStop undoes both. Track context menus lead to info dialogs,
 * sharing, cache downloads and a two-step permission flow for setting system sounds.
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
 * The activity is the click listener for the control bar buttons and also receives row taps and
 * row context-menu creation from PlaylistAdapter, which setupAdapter creates with this activity
 * passed in for the context and listener arguments.
 */
public class Audio354665 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * The list shown and played from here. onCreate may build it from resources,
     * PlaylistManagerReceiver replaces it with the manager's loaded or expanded list, and
     * onServiceConnected swaps in the service's own instance when both describe the same list, so
     * later isSameAs checks and index changes act on the service's copy.
     */
    private Playlist playlist;

    /**
     * String resource id of the app name, resolved in onCreate while it is still -1; both share
     * actions fall back to "listening to" this name when no track text could be built.
     */
    int appLabelId = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored across recreation, and refreshPlaybackUi and the service receiver compare it with
     * the no_track string to decide whether the title may be replaced.
     */
    private String statusText;

    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;

    /**
     * -1 means nothing is pending. Between permission steps this holds the action id 1 to 3.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index that travels with pendingRequestCode through the write-settings screen and
     * the storage permission request; -1 means nothing is pending, and the flow clears both
     * together when it ends or is declined.
     */
    private int pendingTrackIndex = -1;

    /**
     * Receivers created and registered in onStart and unregistered and set to null in onStop, so a
     * null field means the receiver is not registered and the next onStart registers it again.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting colors for the control icons. applyThemeColors, called from onCreate and
     * onToolbarSwatchReady, replaces activeColor and derives inactiveColor from it, and the
     * shuffle and repeat indicators switch between the two.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound is set when playerConnection connects, while bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is pending
     * and onStop still unbinds a binding that never connected.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The bound player, reached through the binder's serviceReference; it is cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by cacheConnection. Several context actions call cacheService directly when it is
     * non-null and otherwise fall back to an intent for AudioCacheService; cancelling a download
     * and CacheSyncTask need the bound instance.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Background pass that reconciles cache records with files and playback; onStop cancels it and
     * clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Flags that gate the ringtone, notification, alarm and share entries both when the track menu
     * is built and when one of them is selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean showShareAction = true;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll position while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info view, saved while dialog 2 shows and reapplied after
     * layout when the description is filled; a new result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts for dialog 2, filled by fillTrackInfo or the metadata callbacks and kept across
     * recreation; a null or empty text hides its section in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3. It is saved as a parcelable, and a
     * non-null value on restore also makes onCreate load an expandable playlist with a max age of
     * 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Metadata task for the pending item; cancelling dialog 3, showTrackInfo, endTrackInfoFetch
     * and onDestroy drop it.
     */
    MetadataTask trackInfoTask;
    /**
     * A live stream whose URL equals this is not queried remotely (see differsFromLastBadStream).
     */
    volatile String lastBadStreamUri;

    /**
     * True when the resource arrays describe a list that needs expanding. It decides whether the
     * refresh action is shown, whether onStop saves the list through the manager and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the playlist and the service are present;
     * onCreate sets it false, and setupAdapter and onServiceConnected check it after
     * autoPlayTrack.
     */
    private boolean autoPlayPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * refreshSpinnerPending records a spinner request made before the refresh menu item existed,
     * and needRefreshAction says whether the menu keeps that item; both are saved so a restored
     * activity rebuilds the menu the same way.
     */
    private boolean refreshSpinnerPending;
    private boolean needRefreshAction; // Need to put the Refresh action on the toolbar.
    /**
     * True while dialog 2 is meant to show; onPrepareDialog fills the dialog only when it is set,
     * and because it is saved, onCreate keeps the loading max age at 0 after recreation.
     */
    boolean showingTrackInfo;

    private static boolean sessionFlag = true;

    /**
     * Phase of the blink: the next tick shows the current-time view when true and hides it when
     * false, then flips the flag.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from the metadata
     * callbacks open and remove dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * setupAdapter or onServiceConnected first has both a playlist and a service uses it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance, and the activity calls the
            // service directly through it for state queries and playlist hand-over.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshing first brings the controls in line with the service; refreshPlaybackUi
            // shows the live layout only when the service holds this playlist.
            refreshPlaybackUi();

            // A service paused on this playlist is shown by blinking the current time, the same
            // signal AudioServiceReceiver gives on a Paused broadcast.
            if( (audioService != null) && (isPlayingThisPlaylist()) ) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if( (playlist != null) && (audioService != null) ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, receives this playlist with resume
                // position 0 and auto-play turned off.
                if( (servicePlaylist == null) || (servicePlaylist.size() == 0) ) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else if( playlist.isSameAs(servicePlaylist) ) {
                    // When both describe the same list, the activity adopts the service's instance
                    // so its current index and playback state are what the adapter shows. A
                    // service holding a different list is left alone.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack index wins over the plain auto-play request, and both
                // are consumed here so setupAdapter does not start them again.
                if( autoPlayTrack >= 0 ) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if( autoPlayPending ) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the saved preferences, not the service's own modes.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it points the service at its current file and
     * preloads this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio354665_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A result held from the disconnected service is dropped with it.
            pendingResult = null;
        }
    };

    private AudioCacheApi pendingResult;

    /**
     * Each tick toggles the current-time view; stopBlinking later leaves the view visible, so
     * stopping during the hidden phase does not hide the time.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if( currentTimeView != null ) {
                currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: each run writes the position to the seek bar
     * and time text and reposts itself only if the service is still playing, so a pause ends the
     * loop and refreshPlaybackUi starts it again. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if( (audioService != null) && (seekBar != null) ) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio354665_activity_title);

        // The control bar is inflated from the stub. With the inflated id set to NO_ID the
        // inflated root keeps the id from its own layout, and if inflation yields nothing the stub
        // is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if( stub != null ) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if( stub.inflate() == null ) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility; the other controls need only the click listener, and any missing view is
        // skipped.
        if( playButton == null ) {
            playButton = findViewById(R.id.play);
        }
        if( playButton != null ) {
            playButton.setOnClickListener(this);
        }
        if( pauseButton == null ) {
            pauseButton = findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button;
        button = findViewById(R.id.prev);
        if( button != null ) button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if( button != null ) button.setOnClickListener(this);
        button = findViewById(R.id.indicator_shuffle);
        if( button != null ) button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if( button != null ) button.setOnClickListener(this);

        // The vertical LinearLayoutManager is also what savePlaybackPosition and setupAdapter use
        // to store and restore the first visible row.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if( appLabelId == -1 ) {
            appLabelId = AppNameResolver.getDefaultNameId(this);
        }

        boolean hasSavedState = (state != null);
        boolean gettingInfo = false;

        // Keys match those written in onSaveInstanceState; a missing scroll value reads as 0.
        if( state != null ) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = state.getString("LastBad7Html");
            pendingTrackInfoItem = state.getParcelable("GettingTrackInfo");
            gettingInfo = (pendingTrackInfoItem != null);
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            // Going through setTrackTitle restores both the view text and statusText.
            if( statusText != null ) {
                setTrackTitle(statusText);
            }
            refreshSpinnerPending = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        if( i != null ) {
            // -1 means no track was requested; a valid index is played once list and service are
            // both ready.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle the activity decides the list source itself; when it is already
        // loading or expanding, its result arrives through PlaylistManagerReceiver after onStart
        // registers it.
        if( ! Audio354665_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio354665_track_types, R.array.Audio354665_track_files);
            if( playlistExpandable ) {
                needRefreshAction = true;
                // Expandable lists come from the manager's saved copy. The max age is 0 while the
                // track-info dialog is showing or being fetched, and otherwise 86400000
                // milliseconds, the same 24 hours that onRestart uses.
                loadPlaylist( (showingTrackInfo || gettingInfo) ? 0 : 86400000 );
            } else {
                // A list without expandable entries is built synchronously from the four resource
                // arrays under a fixed asset folder, with the saved shuffle and repeat modes, and
                // the adapter is set at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio354665/playlist_823929_702461_354665";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio354665_track_files,
                        R.array.Audio354665_track_titles, R.array.Audio354665_track_descriptions,
                        R.array.Audio354665_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        } else {
            // On a fresh start the flags are recomputed here because no saved state carries them;
            // after recreation the restored values are kept. A running expansion restarts the
            // spinner, which waits for the menu if it does not exist yet.
            if( ! hasSavedState ) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio354665_track_types, R.array.Audio354665_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio354665_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));


        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if( display != null ) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the color from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds. The
     * outcome arrives as a broadcast: PLAYLIST_LOADED installs the list and PLAYLIST_NOT_LOADED
     * starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.galnevex.btsfakelovemv.Audio354665.PlaylistManager.action.LOAD", null, this, Audio354665_PlaylistManager.class);
        i.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", "Audio354665_playlist.json");
        i.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A color of -1 leaves the control bar background unchanged; the accent color goes to
     * applyThemeColors, which treats -1 the same way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if( controlLayout != null ) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio354665_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }



    /**
     * Builds the managed dialogs opened with showDialog: 2 shows gathered track info and 3 is the
     * progress dialog while it is fetched. The framework reuses a built dialog until removeDialog
     * discards it, and onPrepareDialog runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch( id ) {
            case 2: // Show track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so later preparations
                                // skip filling the dialog and saved state no longer reports it as
                                // showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3: // Get track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task, clears the pending item
                // and discards the dialog, so the next showDialog(3) builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if( trackInfoTask != null ) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch( id ) {
            case 2: // Dialog with track info
                // Each section below has a heading, a divider line and a text view; a null or
                // empty value hides all three, and any missing view is skipped. The title instead
                // falls back to the track_has_no_title text.
                if( showingTrackInfo && (trackInfoView != null) ) {
                    TextView tv;

                    tv = trackInfoView.findViewById(R.id.title_text);
                    if( tv != null ) {
                        tv.setText( (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title) );
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if( (trackInfoArtist != null) && ( trackInfoArtist.length() > 0) ) {
                        if( artistHeading != null ) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if( artistLine != null ) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if( tv != null ) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if( artistHeading != null ) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if( artistLine != null ) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if( tv != null ) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if( (trackInfoAlbum != null) && ( trackInfoAlbum.length() > 0) ) {
                        if( albumHeading != null ) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if( albumLine != null ) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if( tv != null ) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if( albumHeading != null ) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if( albumLine != null ) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if( tv != null ) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if( (trackInfoYear != null) && ( trackInfoYear.length() > 0) ) {
                        if( yearHeading != null ) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if( yearLine != null ) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if( tv != null ) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if( yearHeading != null ) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if( yearLine != null ) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if( tv != null ) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if( (trackInfoShoutcast != null) && ( trackInfoShoutcast.length() > 0) ) {
                        if( shoutcastHeading != null ) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if( shoutcastLine != null ) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if( tv != null ) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if( shoutcastHeading != null ) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if( shoutcastLine != null ) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if( tv != null ) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if( (trackInfoDescription != null) && ( trackInfoDescription.length() > 0) ) {
                        if( descriptionHeading != null ) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if( descriptionLine != null ) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if( tv != null ) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier would be clamped to the old content height. For
                            // example, a value of 240 saved before rotation is reapplied once the
                            // description has its full height.
                            final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                            if( scroll != null ) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if( descriptionHeading != null ) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if( descriptionLine != null ) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if( tv != null ) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: // Get track info
                // Every showing of dialog 3 starts a new fetch for pendingTrackInfoItem; a null
                // item posts the error runnable instead.
                final AudioItem item = pendingTrackInfoItem;
                if( item == null ) {
                    if( handler != null ) {
                        handler.post(new Audio354665_TrackInfoErrorRunnable(Audio354665.this));
                    }
                } else if( item.type.isLive() ) {
                    // A live stream is queried remotely unless its URL equals lastBadStreamUri. In that
                    // case the info shows at once, without station data.
                    if( differsFromLastBadStream(item.uri) ) {
                        // Live streams go to RemoteMetadataTask with the stream URL, and its
                        // listener delivers the station details.
                        pendingTrackInfoItem = item;
                        Audio354665_StreamInfoListener listener = new Audio354665_StreamInfoListener(Audio354665.this, item);
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else if( item.isAsset() ) {
                    // Bundled assets are opened as a file descriptor. The asset path is the
                    // playlist folder, "/" and the item URI, or the URI alone when the folder is
                    // null or empty: folder "f" and URI "t.mp3" give "f/t.mp3".
                    pendingTrackInfoItem = item;
                    Audio354665_TrackDetailsCallback listener = new Audio354665_TrackDetailsCallback(Audio354665.this, item);
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;
                    try {
                        String rawUrl = item.uri;
                        String folder = playlist.folder;
                        String assetPath = (folder == null || "".equals(folder) ? rawUrl : folder + '/' + rawUrl);
                        task.execute(getAssets().openFd(assetPath));
                    } catch( IOException e ) {
                        // If the asset cannot be opened, the fetch state is cleared and the dialog
                        // is shown from the item's own fields.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if( handler != null ) {
                            handler.post(new Audio354665_ShowTrackInfoRunnable(Audio354665.this, item));
                        }
                    }
                } else {
                    // Other items are read by LocalMetadataTask from their URI.
                    pendingTrackInfoItem = item;
                    Audio354665_TrackDetailsCallback listener = new Audio354665_TrackDetailsCallback(Audio354665.this, item);
                    LocalMetadataTask task = new LocalMetadataTask(listener);
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
                break;
        }
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // The fetch state is cleared at once, so a state save from here on no longer records a
        // fetch in progress; the dialogs change on the handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is discarded rather than dismissed, so a later fetch
                    // builds a new one.
                    removeDialog(3);
                    fillTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog(2) because onPrepareDialog
                    // fills the views only when it is true; resetting the scroll opens a new
                    // result at the top.
                    showingTrackInfo = true;

                    showDialog(2);

                    differsFromLastBadStream(item.uri);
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
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * A new result opens dialog 2 scrolled to the top; onPrepareDialog fills its views.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the dialog texts from the item and optional station data. With station data and a
     * non-empty song title, the title is the item title, two line breaks and the song title.
     * Artist, album and year are set empty, which hides those sections.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcast;
        // The instance returned by ShoutcastInfo.empty() is matched by reference and treated like
        // null.
        if( shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty() ) {
            String lineSeparator = System.getProperty("line.separator");
            if( shoutcastInfo.getSongTitle().length() > 0 ) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The station text has five lines: online or offline, current and unique listeners,
            // peak, maximum and bitrate. A non-zero streamStatus selects the online text and zero
            // the offline text.
            shoutcast = getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for any non-null URL other than lastBadStreamUri. A null URL never counts as new.
     */
    boolean differsFromLastBadStream(String url) {
        if( (url != null) && (! url.equals(lastBadStreamUri)) ) {
            return true;
        }
        return false;
    }

    /**
     * Returns "audio_event": the lower-cased type followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is promoted to an always-visible toolbar action with its icon when
        // showShareAction is set, and removed otherwise.
        if( showShareAction ) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept for the spinner. If startRefreshProgress ran before the menu
        // existed, refreshSpinnerPending carries that request and it is carried out here.
        if( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if( refreshSpinnerPending ) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries in the shuffle and repeat submenus from the saved preferences each
     * time the menu opens. SEQUENTIAL selects shuffle off and any other mode selects on; repeat
     * selects off unless the saved mode is ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        Playlist.ShuffleMode shuffleMode;

        item = menu.findItem(R.id.shuffle_mode);
        if( item != null ) {
            SubMenu sub = item.getSubMenu();
            if( sub != null ) {
                shuffleMode = getSavedShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = sub.findItem(id);
                if( item != null ) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if( item != null ) {
            SubMenu sub = item.getSubMenu();
            if( sub != null ) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch( repeatMode ) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = sub.findItem(id);
                if( item != null ) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only while a fetch is running, so a missing key on restore
        // means there is no fetch to resume.
        if( pendingTrackInfoItem != null ) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll position is read only while dialog 2 shows; otherwise no scroll key is
        // written and onCreate restores 0.
        if( showingTrackInfo && (trackInfoView != null) ) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if( scroll != null ) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are stored whenever the activity leaves the
        // foreground.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, in this activity's private
     * preferences, where setupAdapter reads it back to restore the scroll; the playlist's playback
     * state name and current index go in the same commit.
     */
    private void savePlaybackPosition() {
        if( layoutManager != null ) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( firstVisible == RecyclerView.NO_POSITION ) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if( preferences != null ) {
                SharedPreferences.Editor editor = preferences.edit();
                if( editor != null ) {
                    editor.putInt("listIndex", firstVisible);
                    if( playlist != null ) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing.
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already waiting for a connection. The start action and
        // player type 0 ride on the binding intent, and BIND_AUTO_CREATE creates the service when
        // needed.
        if( (! serviceBound) && (! bindRequested) ) {
            bindRequested = true;
            Intent i = new Intent("com.galnevex.btsfakelovemv.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.galnevex.btsfakelovemv.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, BIND_AUTO_CREATE);
        }

        // Receivers are registered with the local broadcast manager, so only broadcasts sent
        // through it inside this app reach them.
        if( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.galnevex.btsfakelovemv.broadcast.STATE_CHANGED");
            filter.addAction("com.galnevex.btsfakelovemv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galnevex.btsfakelovemv.broadcast.POSITION_CHANGED");
            filter.addAction("com.galnevex.btsfakelovemv.broadcast.TRACK_CHANGED");
            filter.addAction("com.galnevex.btsfakelovemv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.galnevex.btsfakelovemv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galnevex.btsfakelovemv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.galnevex.btsfakelovemv.Audio354665.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galnevex.btsfakelovemv.Audio354665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galnevex.btsfakelovemv.Audio354665.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galnevex.btsfakelovemv.Audio354665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galnevex.btsfakelovemv.Audio354665.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls in line with whatever service instance is known at this point.
        refreshPlaybackUi();
    }

    /**
     * Rebuilds the controls from the service. Without a seek bar nothing changes; the live branch
     * runs when the service holds this playlist, and otherwise the idle branch resets bar, times
     * and title and redraws the rows.
     */
    private void refreshPlaybackUi() {
        boolean showIdle = true;
        // Looked up on each call because onStop clears the cached field.
        seekBar = findViewById(R.id.seekbar);
        if( seekBar != null ) {
            if( (audioService != null) && (isPlayingThisPlaylist()) ) {
                seekBar.setEnabled(true);
                if( audioService.hasTrack() ) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when no title view is
                    // cached, no status is known or the status is the no_track text, so a
                    // broadcast now-playing text is not overwritten.
                    if( (titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))) ) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    String currentTimeString;
                    // -1 is the service's "no value" result and shows as 0:00; the duration below
                    // is handled the same way.
                    int position = audioService.getPosition();
                    if( position != -1 ) {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTimeText(currentTimeString);

                    String totalTimeString;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTimeString = TimeFormatter.format(duration);
                    } else {
                        totalTimeString = "0:00";
                    }
                    setTotalTimeText(totalTimeString);

                    if (audioService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every live refresh. Only user drags seek, and only
                // while the service still holds this playlist; the time text follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if( fromUser && (audioService != null) ) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons( audioService.isPlaying() );
                showIdle = false;
            }
            if( showIdle ) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons( false );
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved through the manager on stop, unless the manager is already
        // saving or expanding.
        if( playlistExpandable ) {
            if( ! Audio354665_PlaylistManager.isSavingOrExpanding(this) ) {
                savePlaylist();
            }
        }

        // A running cache pass is cancelled; it checks isCancelled between rows.
        if( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding covers both an established binding and one still pending, and both flags reset
        // so the next onStart binds again.
        if( serviceBound || bindRequested ) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if( ringtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if( playlistReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are cleared so later updates look them up again after a restart.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning, an expandable list follows the manager's last status: EXPANDED re-runs the
        // expansion and SAVED reloads the saved file; other statuses do nothing here.
        if( playlistExpandable ) {
            AdManager.refresh();
            PlaylistStatus status = Audio354665_PlaylistManager.readStatus(this);
            if( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if( status == PlaylistStatus.SAVED ) {
                loadPlaylist(86400000); // Milliseconds per 24 hours
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled and the pending item and service reference are dropped
        // with the activity.
        if( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // performed marks items fully handled here; the rest, including the shuffle items after
        // their mode change, go on to the superclass.
        boolean performed = true;
        int id = item.getItemId();
        switch( id ) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The list position is saved before the expansion replaces the adapter's list.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
            {
                // With a service track the text is "listening to" its title, unless the title is
                // empty or the no_track text, plus the URI for remote items after a space;
                // otherwise the playlist's current item through describeItem; if still empty, the
                // app name.
                String shareText = "";
                if( (audioService != null) && (audioService.hasTrack()) ) {
                    String title = audioService.getTrackTitle();
                    if( (title != null) && (title.length() > 0) && (! title.equals(getString(R.string.no_track))) ) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if( (currentItem != null) && (currentItem.isRemote()) ) {
                        if( shareText.length() > 0 ) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if( (playlist != null) && (playlist.getCurrentIndex() != -1) ) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if( shareText.length() == 0 ) {
                    shareText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appLabelId));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(i);
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                performed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                performed = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices apply only when a playlist exists; otherwise the superclass gets
                // the item.
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    performed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    performed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    performed = false;
                }
                break;

            case R.id.stop:
                // Stop is sent as a start-service intent carrying the service's own stop action.
                if( audioService != null ) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            default:
                performed = false;
                break;
        }
        boolean handled;
        if( performed ) {
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        if( v != null ) {
            int id = v.getId();
            if( id == R.id.play ) {
                // Play hands this playlist to the service with resume position 0 and sends the
                // play action for its current index, or 0 without a playlist. Without a service
                // instance the tap does nothing.
                if( audioService != null ) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.galnevex.btsfakelovemv.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    i.putExtra("com.galnevex.btsfakelovemv.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if( id == R.id.pause ) {
                if( audioService != null ) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if( id == R.id.stop ) {
                if( audioService != null ) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if( id == R.id.prev ) {
                // When the service holds this list it moves the track itself; otherwise only the
                // local selection moves and rows are redrawn, without starting playback, and with
                // no playlist a toast reports it.
                if( isPlayingThisPlaylist() ) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else if( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if( id == R.id.next ) {
                if( isPlayingThisPlaylist() ) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else if( playlist != null ) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if( id == R.id.indicator_shuffle ) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and confirms with a
                // toast.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if( id == R.id.indicator_repeat ) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch( repeatMode ) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items carry the track index as their item id and the action as their group id, as
        // added in onCreateTrackMenu; an id of -1 goes to the superclass. Groups handled here
        // return true even when a guard skipped the action.
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            if (group != 6) {
                switch (group) {
                    case 1: // Ringtone
                        if (ringtoneEnabled) {
                            // Groups 1 to 3 use their group number as the action id through the
                            // same steps: write-settings permission first when missing, then
                            // storage permission, then SetRingtoneService.
                            if (canWriteSettings()) {
                                setWithStoragePermission(1, index);
                            } else {
                                requestWriteSettingsPermission(1, index);
                            }
                        }
                        break;

                    case 2: // Notification sound
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setWithStoragePermission(2, index);
                            } else {
                                requestWriteSettingsPermission(2, index);
                            }
                        }
                        break;

                    case 3: // Alarm sound
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setWithStoragePermission(3, index);
                            } else {
                                requestWriteSettingsPermission(3, index);
                            }
                        }
                        break;

                    case 4: // Share
                        if (shareContextEnabled) {
                            // Sharing one row builds its text with describeItem and falls back to
                            // the app name; a missing playlist or item shows a toast instead.
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    String shareText = describeItem(audioItem);
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appLabelId));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;

                    default:
                        switch (group) {
                            case 11: // Play and Download
                                // Play and download skips missing, non-downloadable and live
                                // items. A play intent for AudioService is wrapped in a
                                // PendingIntent and handed to the download request.
                                if (playlist == null) {
                                    break;
                                }
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem == null) {
                                    break;
                                }
                                if (!audioItem.isDownloadable()) {
                                    break;
                                }
                                if (audioItem.type.isLive()) {
                                    break;
                                }

                                // Each PendingIntent gets a fresh request code from IdGenerator,
                                // so the system keeps separate entries instead of returning an
                                // earlier matching PendingIntent.
                                int requestId = IdGenerator.nextId();
                                Playlist currentPlaylist = this.playlist;
                                String title = audioItem.title;

                                Intent playIntent = new Intent("com.galnevex.btsfakelovemv.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.galnevex.btsfakelovemv.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.galnevex.btsfakelovemv.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.galnevex.btsfakelovemv.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                // Besides index and playlist id, the play intent carries the
                                // manager's action prefix, the title when present and a
                                // PendingIntent for loading this playlist's file.
                                playIntent.putExtra("com.galnevex.btsfakelovemv.extra.PLAYLIST_MANAGER_PREFIX", Audio354665_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.galnevex.btsfakelovemv.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio354665_PlaylistManager.createLoadIntent(this, "Audio354665_playlist.json");
                                playIntent.putExtra("com.galnevex.btsfakelovemv.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                                if (pendingIntent != null) {
                                    // With a bound cache service the download is requested
                                    // directly; otherwise a DOWNLOAD intent carries the URI,
                                    // auto-play true and the same PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.galnevex.btsfakelovemv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.galnevex.btsfakelovemv.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.galnevex.btsfakelovemv.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.galnevex.btsfakelovemv.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                                break;

                            case 12: // Download
                                // Download only has the same guards as play and download, with
                                // auto-play false in the fallback intent.
                                if (playlist == null) {
                                    break;
                                }
                                AudioItem audioItem2 = playlist.getItem(index);
                                if (audioItem2 == null) {
                                    break;
                                }
                                if (!audioItem2.isDownloadable()) {
                                    break;
                                }
                                if (audioItem2.type.isLive()) {
                                    break;
                                }
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem2.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.galnevex.btsfakelovemv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.galnevex.btsfakelovemv.extra.FROM_URI", audioItem2.uri);
                                    downloadIntent.putExtra("com.galnevex.btsfakelovemv.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                break;

                            case 13: // Cancel download
                                // Cancelling needs the bound cache service and has no intent
                                // fallback.
                                if (playlist == null || cacheService == null) {
                                    break;
                                }
                                AudioItem audioItem3 = playlist.getItem(index);
                                if (audioItem3 == null) {
                                    break;
                                }
                                cacheService.cancelDownload(audioItem3.uri);
                                break;

                            case 18: // Restart downloaded item
                                if (audioService != null && playlist != null) {
                                    boolean reset = false;
                                    // Restarting the track the service is on seeks it to 0 and
                                    // zeroes its cached progress; for another track only the
                                    // cached progress is zeroed, which needs the cache service.
                                    // Rows redraw when either reset happened.
                                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                                            playlist.isCurrent(index)) {
                                        audioService.resumePosition = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setProgress(playlist.getUri(index), 0);
                                        }
                                        reset = true;
                                    } else if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUri(index), 0);
                                        reset = true;
                                    }
                                    if (reset) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;

                            case 19: // Delete download
                                if (playlist == null) {
                                    break;
                                }
                                AudioItem audioItem4 = playlist.getItem(index);
                                if (audioItem4 == null) {
                                    break;
                                }
                                if (cacheService != null) {
                                    cacheService.deleteCache(audioItem4.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.galnevex.btsfakelovemv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.galnevex.btsfakelovemv.extra.FROM_URI", audioItem4.uri);
                                    startService(deleteIntent);
                                }
                                break;

                            // Groups 14 and 15 both play the row.
                            case 15:
                            case 14: // Play
                                playTrack(index);
                                getEventName();
                                getActivityTitleForAnalytics();
                                break;

                            case 16: // Pause
                                if (audioService != null && playlist != null) {
                                    // Pause and stop act only when the row is the current track of
                                    // the list the service holds, so they leave another list's
                                    // playback alone.
                                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                                            playlist.isCurrent(index)) {
                                        audioService.resumePosition = 0;
                                        audioService.setAutoPlay(false);
                                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                        startService(pauseIntent);
                                    }
                                }
                                break;

                            case 17: // Stop
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                                            playlist.isCurrent(index)) {
                                        audioService.resumePosition = 0;
                                        audioService.setAutoPlay(false);
                                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(stopIntent);
                                    }
                                }
                                break;

                            default:
                                return super.onContextItemSelected(item);
                        }
                        break;
                }
            } else if (playlist != null) {
                // Track info sets the pending item and opens dialog 3, whose preparation picks the
                // fetch for live or stored items, so both branches here do the same.
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3); // Get track info
                    } else {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3); // Get track info
                    }
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so the answer is true;
     * from API 23 it is Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            if( Settings.System.canWrite(this) ) {
                canWrite = true;
            } else {
                canWrite = false;
            }
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // cancel has its own listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First step: remembers the action and index, then asks the user to open the system screen
     * that grants write-settings to this package. Declining or cancelling clears both pending
     * values.
     */
    private void requestWriteSettingsPermission(int id, int index) {
        pendingRequestCode = id;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:" + getPackageName()));
                                // Request code 50 is the one onActivityResult checks for this
                                // screen.
                                startActivityForResult(i, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Second permission step: WRITE_EXTERNAL_STORAGE. If a rationale should be shown, a dialog
     * asks first. Otherwise the permission is requested directly, with the action id 1 to 3 as the
     * request code that onRequestPermissionsResult switches on. When the permission is already
     * held, the action maps to a ringtone type: 1 gives TYPE_RINGTONE, 2 gives TYPE_NOTIFICATION,
     * 3 gives TYPE_ALARM.
     */
    private void setWithStoragePermission(int id, int index) {
        pendingRequestCode = id;
        pendingTrackIndex = index;

        if( ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED ) {
            // When a rationale is due, the dialog's OK requests the permission with
            // pendingRequestCode, which holds the same id; declining or cancelling ends the flow.
            if( ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch( which ) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        String[] permission = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                        ActivityCompat.requestPermissions(Audio354665.this, permission, pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {
                String[] permission = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permission, id);
            }
        } else {
            switch( id ) {
                case 1:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // When storage permission is already held, the action runs at once and the pending
            // values are cleared.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch( requestCode ) {
            case 50:
                // The grant is decided by rechecking canWriteSettings, not by resultCode. When
                // granted and both pending values are set, the flow continues with the storage
                // step for the remembered action and index.
                if( canWriteSettings() ) {
                    if( (pendingRequestCode != -1) && (pendingTrackIndex != -1) ) {
                        setWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int id, String[] permission, int[] result) {
        // An empty result array means the request was interrupted, and it is treated as a denial.
        // Both pending values are cleared whatever the outcome.
        switch( id ) {
            case 1:
                // pendingTrackIndex is the index stored when the flow began, so the result applies
                // to the row the user chose.
                if( (result.length > 0) && (result[0] == PackageManager.PERMISSION_GRANTED) ) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if( (result.length > 0) && (result[0] == PackageManager.PERMISSION_GRANTED) ) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if( (result.length > 0) && (result[0] == PackageManager.PERMISSION_GRANTED) ) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Other request codes belong to the superclass.
                super.onRequestPermissionsResult(id, permission, result);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    // Starts the spinner later if the refresh item isn't available yet.
    private void startRefreshProgress() {
        if( refreshMenuItem != null ) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            refreshSpinnerPending = false;
        } else {
            refreshSpinnerPending = true;
        }
    }

    /**
     * Clearing refreshSpinnerPending keeps a later onCreateOptionsMenu from restarting the
     * spinner.
     */
    private void stopRefreshProgress() {
        if( refreshMenuItem != null ) {
            refreshMenuItem.setActionView(null);
        }
        refreshSpinnerPending = false;
    }

    /**
     * Builds the share text "listening to" a name. The name is the title with artist, album and
     * year joined by ", " in brackets when any is present, then a space and the URI for remote
     * items: title "T", artist "A", album "B" give "T (A, B)". Without a title the name is the
     * URI, and with neither it is empty.
     */
    private String describeItem(AudioItem item) {
        String trackName = "";
        if( item != null ) {
            String title = item.title;
            if( (title != null) && (title.length() > 0) ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ( (artist != null) && (artist.length() > 0) );
                boolean hasAlbum = ( (album != null) && (album.length() > 0) );
                boolean hasYear = ( (year != null) && (year.length() > 0) );

                String name = title;
                if( hasArtist || hasAlbum || hasYear ) {
                    name += " (";
                    if( hasArtist ) {
                        name += artist;
                        if( hasAlbum ) {
                            name += (", " + album);
                        }
                        if( hasYear ) {
                            name += (", " + year);
                        }
                    } else if( hasAlbum ) {
                        name += album;
                        if( hasYear ) {
                            name += (", " + year);
                        }
                    } else if( hasYear ) {
                        name += year;
                    }
                    name += ")";
                }
                if( (name.length() > 0) && (item.isRemote()) ) {
                    name += " ";
                }
                if( item.isRemote() ) {
                    name += item.uri;
                }

                trackName = name;
            } else {
                String name = item.uri;
                if( (name != null) && (name.length() > 0) ) {
                    trackName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    private void updatePlayPauseButtons( boolean playing ) {
        // Play and pause are shown alternately: pause shows only when playing is true and the
        // service holds this playlist.
        boolean showPause = playing && isPlayingThisPlaylist();
        if( playButton == null ) {
            playButton = findViewById(R.id.play);
        }
        if( playButton != null ) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if( pauseButton == null ) {
            pauseButton = findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if( button != null ) {
            int color;
            // SHUFFLE keeps the current image in the active color; SEQUENTIAL and any other mode
            // show the shuffle image in the inactive color.
            switch( shuffleMode ) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if( repeatButton != null ) {
            int color;
            // ONE_TRACK shows the repeat-one image and ALL_TRACKS the plain repeat image, both in
            // the active color; OFF shows the plain image in the inactive color.
            switch( repeatMode ) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the local list and on the service's list, shuffling them for SHUFFLE, then
     * updates the indicator, stores the mode name under PLAYLIST_MODE and toasts a non-empty
     * message. Menu choices pass null and show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
            if( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if( audioService != null ) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled separately unless isSameOrderAs reports it is the
            // list already shuffled above, so one list is not shuffled twice.
            if( shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameOrderAs(playlist)) ) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if( editor != null ) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service first and then on the local list, updates the indicator, stores
     * the name under REPEAT_MODE and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if( audioService != null ) {
            audioService.setRepeatMode(repeatMode);
        }
        if( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPrefs();
        if( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if( editor != null ) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode mode = null;
        if( preferences != null ) {
            // Defaults to the SEQUENTIAL name when nothing is stored; valueOf throws for a stored
            // name that is not a ShuffleMode constant. The playlist, service and SEQUENTIAL
            // fallbacks below run only when no preferences object is returned.
            String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if( mode == null ) {
            if( playlist != null ) {
                mode = playlist.shuffleMode;
            } else if( audioService != null ) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode mode = null;
        if( preferences != null ) {
            // Defaults to the OFF name when nothing is stored, with the same fallback chain as
            // getSavedShuffleMode.
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if( mode == null ) {
            if( playlist != null ) {
                mode = playlist.repeatMode;
            } else if( audioService != null ) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Named file shared by every instance of this activity, holding shuffle and repeat modes; the
     * list position uses getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galnevex.btsfakelovemv.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets the control colors. -1 takes the toolbar theme's text color when the theme attribute is
     * set and otherwise keeps the current activeColor. inactiveColor is a dimmed activeColor under
     * that theme, or equal to it without one; shuffle and repeat start inactive until their update
     * methods recolor them.
     */
    private void applyThemeColors(int color) {
        if( color == -1 ) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if( toolbarTheme != 0 ) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if( toolbarTheme != 0 ) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView play = findViewById(R.id.play);
        if( play != null ) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if( pause != null ) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if( trackTitle != null ) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if( timeCurrent != null ) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if( prev != null ) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if( next != null ) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if( shuffle != null ) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if( repeat != null ) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if( timeTotal != null ) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in this order, and each failure ends with a toast: external storage mounted,
     * playlist present, valid index, not a live stream, and for TYPE_RINGTONE a telephony radio.
     * Only after all of them is the service started with the item, its folder and the type.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if( ! Environment.MEDIA_MOUNTED.equals(state) ) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if( (playlist == null) ) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // isValidIndex turns a pending index of -1, or one from a replaced list, into the
        // could-not-get toast.
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if( item == null ) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if( item.type.isLive() ) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if( (! hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE) ) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.galnevex.btsfakelovemv.SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra("com.galnevex.btsfakelovemv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.galnevex.btsfakelovemv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(i);
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid, and any other value throws.
     * Callers pass only the types chosen in setWithStoragePermission and onRequestPermissionsResult.
     */
    private String getTypeLabel(int ringtoneType) {
        int resId;
        switch( ringtoneType ) {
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

    /**
     * These setters look the view up on first use and cache it; setTrackTitle records statusText
     * even when no title view exists.
     */
    private void setTotalTimeText(String text) {
        if( totalTimeView == null ) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if( totalTimeView != null ) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if( currentTimeView == null ) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if( currentTimeView != null ) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        statusText = text;
        if( titleView == null ) {
            titleView = findViewById(R.id.track_title);
        }
        if( titleView != null ) {
            titleView.setText(text);
        }
    }

    private void showToast(String message) {
        if( (message != null) && (message.length() > 0) ) {
            // One Toast is reused, so repeated indicator taps replace the text instead of queueing
            // new toasts.
            if( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager telephonyManager = (TelephonyManager) (getSystemService(TELEPHONY_SERVICE));
        // A missing telephony manager counts as telephony; only PHONE_TYPE_NONE reports false.
        if( telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ) {
            hasTelephony = true;
        } else {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    // Hands the new playlist to the player, keeping the track that is currently playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if( audioService != null && newPlaylist != null ) {
            Playlist current = audioService.getPlaylist();
            if( current != null ) {
                Playlist.checkConsistency();
                // Callers set the playlist field to newPlaylist first, so this compares the
                // service's list with the new one. When they match, only the playback state is
                // copied; when the service holds an unrelated list it is left untouched and
                // nothing is handed over.
                if( ! current.matches(playlist) ) {
                    if( ! current.isSameAs(newPlaylist) ) {
                        return;
                    }
                    // The service list's index is kept if its item is the one the service plays;
                    // otherwise the playing item is searched in the new list, first as an item,
                    // then by URI. Example: service on index 3 of its old list, item at index 5 in
                    // the new list, so 5 becomes current.
                    int currentTrack = current.getCurrentIndex();
                    if( currentTrack == -1 || ! AudioItem.areSame(current.getItem(currentTrack), audioService.getCurrentItem()) ) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if( playingItem != null ) {
                            currentTrack = newPlaylist.indexOf(playingItem);
                            if( currentTrack == -1 ) {
                                currentTrack = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index the new list rejects as invalid, such as a failed search, leaves
                    // its selection as it was.
                    if( newPlaylist.isValidIndex(currentTrack) ) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // resumePosition goes back to 0 whenever a list is handed to the service, as in every
            // other hand-over in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * True when the service holds a list that isSameAs this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return ( (audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())) );
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file at the cache
     * path for it exists.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    private void playTrack(int selectedIndex) {
        if( playlist != null ) {
            // The index is selected locally first. With both an adapter item and a service, the
            // list is handed over and the play action sent; without a service only the selection
            // moves.
            playlist.setCurrentIndex(selectedIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? adapter.getItem(selectedIndex) : null;

        if( (selectedItem != null) && (audioService != null) ) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.galnevex.btsfakelovemv.extra.TRACK_INDEX", selectedIndex);
            startService(i);

            // The title view is looked up again on the next title update.
            titleView = null;
            // If the service is not bound yet, the play intent doubles as the binding intent, and
            // onServiceConnected then refreshes the controls.
            if( ! serviceBound ) {
                bindRequested = true;
                bindService(i, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void startBlinking() {
        if( blinkTimer != null ) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if( blinkTimer != null ) {
            // Stopping needs the time view and leaves it visible.
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupAdapter() {
        if( recyclerView == null ) {
            return;
        }
        // The adapter is created on first call and later receives the new list, then the row saved
        // by savePlaybackPosition is scrolled into view, 0 when none was saved.
        if( recyclerView.getAdapter() == null ) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio354665);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if( preferences != null ) {
            int listIndex = preferences.getInt("listIndex", 0);
            if( layoutManager != null ) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play from here needs a connected service. Otherwise onServiceConnected handles it.
        // A track starts only when the service is stopped, or is paused on a different list.
        // autoPlayTrack is cleared whether or not it played.
        if( (playlist != null) && (audioService != null) ) {
            if( autoPlayTrack >= 0 ) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || ( audioService.isPaused() && (! isSamePlaylist) );
                if( canAutoPlay ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if( autoPlayPending ) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || ( audioService.isPaused() && (! isSamePlaylist) );
                if( canAutoPlay ) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // Reached only when one of the auto-play branches ran, so a plain refresh leaves
            // autoPlayPending as it was.
            autoPlayPending = false;
        }
    }

    /**
     * Starts a fresh expansion: the manager receives a list built with only folder, modes and
     * owner, plus the four resource arrays, the playlist file name and a request to save after
     * expanding. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    void expandPlaylist() {
        Intent i = new Intent("com.galnevex.btsfakelovemv.Audio354665.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio354665_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio354665/playlist_823929_702461_354665";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio354665_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio354665_track_files);
        i.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio354665_track_titles);
        i.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio354665_track_descriptions);
        i.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio354665_track_types);
        i.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", "Audio354665_playlist.json");
        i.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshProgress();
    }

    private void savePlaylist() {
        Intent i = new Intent("com.galnevex.btsfakelovemv.Audio354665.PlaylistManager.action.SAVE", null, this, Audio354665_PlaylistManager.class);
        i.putExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.FILENAME", "Audio354665_playlist.json");
        // The list is placed in the manager's static slot before the SAVE request is sent, so it
        // is there when the manager handles the intent.
        Audio354665_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        // Entries use the track index as item id and the action as group, which
        // onContextItemSelected decodes; an invalid index adds nothing, and track info needs a
        // non-null item.
        if( (playlist != null) && (playlist.isValidIndex(trackIndex)) ) {
            final AudioItem item = playlist.getItem(trackIndex);

            if( item != null ) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only when hasTelephony() is true, the same test
            // startSetRingtoneService applies to TYPE_RINGTONE.
            if( ringtoneEnabled && hasTelephony() ) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if( notificationEnabled ) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if( alarmEnabled ) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Share
            if( shareContextEnabled ) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions from the adapter are ignored.
        if( position < 0 ) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( "com.galnevex.btsfakelovemv.Audio354665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // serviceReplace is computed before the playlist field is replaced, so it compares
                // the service's list with the old one. It is also true when the service has no list
                // at all.
                boolean serviceReplace = (audioService != null) && (
                        (audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSameAs(playlist))
                );
                // Saved preference modes are applied to the loaded list, which is then saved again
                // through the manager.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio354665_PlaylistManager.getCurrentPlaylist();
                if( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may hand the list to the service; the serviceReplace
                    // step below also hands it over when the service held the old list or none.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    savePlaylist();
                    if( serviceReplace ) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    if( (audioService != null) && (isPlayingThisPlaylist()) ) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if( "com.galnevex.btsfakelovemv.Audio354665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // A load that yields nothing starts an expansion instead.
                expandPlaylist();
            } else if( "com.galnevex.btsfakelovemv.Audio354665.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                // Same steps as for a loaded list, without saving it here, since the request from
                // expandPlaylist asked the manager to save after expanding; the spinner stops even
                // when no list is available.
                boolean serviceReplace = (audioService != null) && (
                        (audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist))
                );
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio354665_PlaylistManager.getCurrentPlaylist();
                if( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if( serviceReplace ) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshProgress();
            } else if( "com.galnevex.btsfakelovemv.Audio354665.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            } else if( "com.galnevex.btsfakelovemv.Audio354665.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String statusString = intent.getStringExtra("com.galnevex.btsfakelovemv.PlaylistManager.extra.STATUS");
                if( statusString != null ) {
                    // The status name is turned back into a PlaylistStatus; only an expansion
                    // error stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch( status ) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( "com.galnevex.btsfakelovemv.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            } else if( "com.galnevex.btsfakelovemv.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this playlist.
            if( ! isPlayingThisPlaylist() ) {
                return;
            }

            if( "com.galnevex.btsfakelovemv.broadcast.STATE_CHANGED".equals(action) ) {
                String stateString = intent.getStringExtra("com.galnevex.btsfakelovemv.extra.STATE");
                intent.getIntExtra("com.galnevex.btsfakelovemv.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch( state ) {
                    // Stopped resets progress and time, shows play, ends blinking and blanks the
                    // title unless it already reads no_track.
                    case Stopped:
                        if( seekBar == null ) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons( false );
                        stopBlinking();

                        if( (statusText != null) && (! statusText.equals(getString(R.string.no_track))) ) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the pause button at once, with the new track's title and a
                    // zeroed position.
                    case Preparing:
                        if( audioService != null ) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        if( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing runs a full refresh, which also restarts the once-a-second progress
                    // updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }

                // Rows are redrawn after any state change so their per-track state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if( "com.galnevex.btsfakelovemv.broadcast.POSITION_CHANGED".equals(action) ) {
                if( seekBar != null ) {
                    int pos = intent.getIntExtra("com.galnevex.btsfakelovemv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if( "com.galnevex.btsfakelovemv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String nowPlaying = intent.getStringExtra("com.galnevex.btsfakelovemv.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. While the service is stopped, a
                // non-empty text blanks the title instead, unless it already reads no_track.
                if( (nowPlaying == null) || (nowPlaying.length() == 0) ) {
                    nowPlaying = getString(R.string.no_track);
                } else if( (audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (! statusText.equals(getString(R.string.no_track))) ) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if( "com.galnevex.btsfakelovemv.broadcast.TRACK_CHANGED".equals(action) ) {
            } else if( "com.galnevex.btsfakelovemv.broadcast.ERROR".equals(action) ) {
                // Service errors replace the title with their message.
                String msg = intent.getStringExtra("com.galnevex.btsfakelovemv.extra.ERROR_MESSAGE");
                if( msg != null ) {
                    setTrackTitle(msg);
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
     * Reconciles the cache service's records for the playlist with the files on disk and with the
     * player. It reads the activity through its activity field and returns a Boolean telling
     * whether any record changed, which onPostExecute turns into a row refresh.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio354665 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if( (currentPlaylist != null) && (activity.cacheService != null) ) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean queuedDownloadsEnabled = CachePolicy.isQueueEnabled();

                if( activity.audioService != null ) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, rows are compared with the empty item
                    // rather than a playing one.
                    AudioItem playingItem = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int n = activity.playlist.size();
                    for( int i = 0; i < n; i++ ) {
                        if( isCancelled() ) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if( item == null ) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean sameItem = item.matches(playingItem);

                        if( activity.cacheService.hasCacheItem(uri) ) {
                            CacheItem existingCacheItem = activity.cacheService.getCacheItem(uri);
                            // A pinned download loses its downloaded flag when its file is gone.
                            // Caching being disabled is treated the same as a missing file.
                            if (existingCacheItem.downloaded) {
                                boolean fileExists = cacheEnabled && activity.cachedFileExists(existingCacheItem.path);
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                            } else if ( existingCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A record in state DOWNLOADED without the flag gets the flag when
                                // the file exists and falls back to NONE otherwise.
                                boolean fileExists = cacheEnabled && activity.cachedFileExists(existingCacheItem.path);
                                if (fileExists) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheState cacheState = existingCacheItem.state;
                            // Queued downloads start when queueing is enabled and the item is
                            // downloadable and not live; a PLAYING or STREAMING record for a track
                            // other than the one the service plays is reset to STOPPED.
                            if( queuedDownloadsEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            } else if( ( (cacheState == CacheItem.CacheState.PLAYING) ||
                                            (cacheState == CacheItem.CacheState.STREAMING) ) && (
                                            (! playingThisPlaylist) || (! sameItem) )
                                    ) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The row the service plays gets STREAMING or PLAYING while it plays and
                        // PAUSED while paused; in other states nothing is written.
                        if( playingThisPlaylist && sameItem ) {
                            CacheItem.CacheState newState = null;
                            if( activity.audioService.isPlaying() ) {
                                if( activity.audioService.isStreaming() ) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else if( activity.audioService.isPaused() ){
                                newState = CacheItem.CacheState.PAUSED;
                            }

                            if( newState != null ) {
                                activity.cacheService.setStatus(uri, newState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run: downloads whose file exists are
                    // skipped and other flagged or DOWNLOADED records are reconciled as in the
                    // first loop.
                    int n = activity.playlist.size();
                    for( int i = 0; i < n; i++ ) {
                        if( isCancelled() ) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if( item == null ) {
                            continue;
                        }
                        String uri = item.uri;
                        if( activity.cacheService.hasCacheItem(uri) ) {
                            CacheItem existingCacheItem = activity.cacheService.getCacheItem(uri);
                            if (existingCacheItem.downloaded) {
                                boolean fileExists = cacheEnabled && activity.cachedFileExists(existingCacheItem.path);
                                if (fileExists) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(uri, false);
                            } else {
                                if ( existingCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean fileExists = cacheEnabled && activity.cachedFileExists(existingCacheItem.path);
                                if (fileExists) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            } else if( activity.playlist != null ) {
                AudioCacheService service = activity.cacheService;
            }

            return Boolean.valueOf(updated);
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean updated = (Boolean) o;
            // A cancelled task does not touch the list even if its pass finished.
            if( (! isCancelled()) && updated && (activity.recyclerView != null) ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
